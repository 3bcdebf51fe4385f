// Stand-in for Unity's player activity: a plain Activity with no game engine behind it.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, it creates no player view and forwards no lifecycle events.
 */
public class UnityPlayerActivity extends Activity {
}
