// Stand-in for the Ly SDK (see stubs/com/lygame/wrapper/sdk/LySdk.java): only the members the app calls.
package com.lygame.wrapper.interfaces;

public enum LySdkEvent {
    EVENT_INIT_RESULT,
    EVENT_LOGIN,
    EVENT_GET_GAME_RECORD,
    EVENT_SAVE_GAME_RECORD,
    EVENT_INSTALLED
}
