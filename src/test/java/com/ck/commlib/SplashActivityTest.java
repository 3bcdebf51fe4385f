/*
 * Tests the launch path. SplashActivity shows the splash ad in R.id.container and starts
 * MainActivity when the ad's three seconds end, or at once on a cloud phone or after a failed
 * load. A splash opened later in the same process skips the ad. The static launch flags outlive
 * each test, so setUp clears them first.
 */
package com.ck.commlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the launch, from the launcher SplashActivity to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A fresh process: no splash has run yet and no MainActivity exists. */
    @Before
    public void setUp() {
        LyConfig.isSplashStarted = false;
        // Static fields persist between tests that share the class loader. Without this reset, an
        // earlier launch would send the splash straight to main.
        MainActivity.instance = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("ly.cloudDevice");
        System.clearProperty("ly.adNoFill");
    }

    private static void assertStartsMain(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // It leaves the back stack, so it never resumes and starts the main screen again.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchShowsSplashAdThenStartsMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = splash.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        // After idle the ad view is in place but no activity has been started. Only advancing the
        // clock three seconds ends the ad and starts MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertStartsMain(splash);
    }

    @Test
    public void cloudPhoneGoesToMainWithoutAd() {
        // Set before the splash is built, so the splash already sees a cloud phone when it is
        // created and adds no ad view.
        System.setProperty("ly.cloudDevice", "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsMain(splash);
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void splashAdLoadFailureGoesToMain() {
        System.setProperty("ly.adNoFill", "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsMain(splash);
    }

    @Test
    public void laterSplashGoesStraightToMain() {
        // Running a full launch first sets the process-wide flag. The second splash is only
        // created, yet it starts main with no container inflated, so findViewById returns null.
        launchShowsSplashAdThenStartsMain();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertStartsMain(again);
        assertNull(again.findViewById(R.id.container));
    }
}
