/*
 * Resolves the launcher activity from the merged manifest through the package manager, builds it
 * with the launch intent, and then advances the main looper a second at a time until it asks for
 * another activity. It builds that activity from the very intent it asked with, runs its pending
 * tasks and prints its class name.
 */
package com.ck.commlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The README's start command, not a test: does the host's part of a launch under Robolectric. It
 * starts the manifest's launcher activity, runs the main looper until an activity is asked to
 * start, starts that one too, and prints Logcat to the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends every Log call to stdout as it happens, so Logcat output shows while the launch
        // runs.
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Throws if the manifest declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // At most thirty one-second steps, so a three-second splash ad is caught on the third
        // step. If no activity is requested by then, next stays null and building the main
        // activity throws NullPointerException.
        for (int s = 0; s < 30 && next == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + main.getClass().getName());
    }
}
