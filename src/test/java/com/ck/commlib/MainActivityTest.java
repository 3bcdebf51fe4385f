/*
 * Robolectric tests that call MainActivity's public methods as Unity would. LySdk answers on the
 * main looper after each call returns, so a test must idle the looper before it checks a result.
 * Results sent to Unity are read back from Logcat lines tagged "Unity", which UnityPlayer writes,
 * and SDK calls are read from lines tagged "LySdk". The system properties ly.cloudDevice and
 * ly.adNoFill switch LySdk's behaviour.
 */
package com.ck.commlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs 2 to 20: MainActivity's public methods, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * System properties are JVM-wide and outlive a test. A leftover ly.adNoFill would make every
     * later load fail, so both properties are cleared after each test.
     */
    @After
    public void tearDown() {
        System.clearProperty("ly.cloudDevice");
        System.clearProperty("ly.adNoFill");
    }

    private static void idle() {
        // Runs every task that is due now, including tasks those tasks post with no delay. Delayed
        // tasks, such as the repeating banner, need idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity as the splash does and lets the SDK's init result arrive. */
    private static MainActivity start() {
        // setup() drives the activity to resumed. The init answer is only posted at that point, so
        // the idle that follows is what delivers it and lets the first ad loads finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The last message of this type that Unity's NativeCallReceiver received, or null. */
    private static JSONObject lastToUnity(String msgType) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Walks from the newest line back, so the latest matching message wins.
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            // Every "Unity" line must hold a JSON object from its first '{' onward. This parse
            // runs before the receiver check, so a line without one throws.
            JSONObject json = new JSONObject(msg.substring(msg.indexOf('{')));
            // UnityPlayer writes "gameObject.method", so this keeps only messages to the
            // NativeCallReceiver object's onNativeMsg method.
            if (msg.contains("NativeCallReceiver.onNativeMsg") && msgType.equals(json.optString("msgType"))) {
                return json;
            }
        }
        return null;
    }

    private static boolean logged(String tag, String text) {
        // A substring match, so a shorter text such as "handleLogin: login" would match both the
        // success and the failure lines.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static long bannerShows() {
        // An exact match, so each banner shown adds exactly one to the count.
        return ShadowLog.getLogsForTag("LyMainActivity").stream().filter(item -> item.msg.equals("onAdShow: banner")).count();
    }

    @Test
    public void initResultCachesEveryAdAndLogsGameStart() {
        MainActivity activity = start();
        assertTrue(ShadowToast.showedToast(" Ly Sdk初始化成功"));
        assertTrue(logged("LySdk", "sendLog: action_game_ad_req banner"));
        assertTrue(logged("LySdk", "sendLog: action_game_start"));
        // The ready checks return ints, 1 for ready and 0 for not ready.
        assertEquals(1, activity.isRewardVideoReady());
        assertEquals(1, activity.isInterstitialAdReady());
        assertEquals(1, activity.isFullScreenAdReady());
        assertEquals(1, activity.isBannerReady());
    }

    @Test
    public void rewardVideoRewardsAndLoadsTheNext() throws Exception {
        MainActivity activity = start();
        activity.showRewardVideo("coin");
        // Showing takes the cached ad at once, so readiness drops to 0 before the looper runs.
        // After idle, the play callbacks and the next load have finished, and readiness returns to
        // 1.
        assertEquals(0, activity.isRewardVideoReady());
        idle();
        JSONObject result = lastToUnity("rewardVideoResult");
        assertEquals(0, result.getInt("error"));
        assertTrue(result.getBoolean("isReward"));
        // The result carries the showFlag passed in, so Unity can tell which placement the reward
        // belongs to.
        assertEquals("coin", result.getString("showFlag"));
        assertEquals(1, activity.isRewardVideoReady());
    }

    @Test
    public void interstitialReportsItsClose() throws Exception {
        MainActivity activity = start();
        activity.showInterstitialAd("lv_end");
        assertEquals(0, activity.isInterstitialAdReady());
        idle();
        JSONObject result = lastToUnity("interstitialResult");
        assertEquals(0, result.getInt("error"));
        assertEquals("lv_end", result.getString("showFlag"));
        assertEquals(1, activity.isInterstitialAdReady());
    }

    @Test
    public void fullScreenReportsItsClose() throws Exception {
        MainActivity activity = start();
        activity.showFullScreenAd("pause");
        assertEquals(0, activity.isFullScreenAdReady());
        idle();
        JSONObject result = lastToUnity("fullScreenResult");
        assertEquals(0, result.getInt("error"));
        assertEquals("pause", result.getString("showFlag"));
        assertEquals(1, activity.isFullScreenAdReady());
    }

    @Test
    public void adLoadFailureSends9999AndNextCallLoadsAgain() throws Exception {
        MainActivity activity = start();
        activity.showRewardVideo("coin");
        // The property is set only after showRewardVideo returns. LySdk reads it when each load is
        // requested, so the ad already shown plays while every load requested later fails.
        System.setProperty("ly.adNoFill", "true");
        assertEquals(0, activity.isRewardVideoReady());
        idle();
        JSONObject reward = lastToUnity("rewardVideoResult");
        // A failed load reaches Unity as error 9999 with showFlag "showHint", not as LySdk's own
        // failure code.
        assertEquals(9999, reward.getInt("error"));
        assertFalse(reward.getBoolean("isReward"));
        assertEquals("showHint", reward.getString("showFlag"));

        // A second activity started under no-fill shows that the banner load at start also reports
        // 9999.
        MainActivity noBanner = start();
        JSONObject banner = lastToUnity("bannerResult");
        assertEquals(9999, banner.getInt("error"));
        assertEquals("showHint", banner.getString("showFlag"));

        System.clearProperty("ly.adNoFill");
        // These return values are ignored. The calls exist to start fresh loads now that fills
        // succeed, and the idle after them completes those loads.
        activity.isRewardVideoReady();
        noBanner.isBannerReady();
        idle();
        assertEquals(1, activity.isRewardVideoReady());
        assertEquals(1, noBanner.isBannerReady());
    }

    @Test
    public void bannerShowsAtTheBottomAndHides() {
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is the first child of the content view, laid out at the bottom.
        FrameLayout container = (FrameLayout) content.getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);

        assertEquals(1, activity.showBannerAd(1, "home"));
        // The view is added only when the posted show runs, so the child count is checked after
        // idle. showBannerAd(0, …) then empties the container.
        idle();
        assertEquals(1, container.getChildCount());
        assertEquals(1, activity.isBannerReady());

        activity.showBannerAd(0, "home");
        idle();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void repeatingBannerShowsEveryTenSecondsUntilSwitchedOff() {
        MainActivity activity = start();
        activity.switchRepeatBannerAd(1);
        idle();
        assertEquals(1, bannerShows());
        // Switching on a second time while repeating is already on starts no second cycle, so the
        // count stays at 1.
        activity.switchRepeatBannerAd(1);
        idle();
        assertEquals(1, bannerShows());

        // Advancing the clock by ten seconds fires the timed repeat. The test asserts only that
        // the count grew, not by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long afterTick = bannerShows();
        assertTrue(afterTick > 1);

        activity.switchRepeatBannerAd(0);
        // After switching off, thirty more seconds add no shows. Switching on again shows one
        // banner at once: afterTick + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(afterTick, bannerShows());

        activity.switchRepeatBannerAd(1);
        idle();
        assertEquals(afterTick + 1, bannerShows());
    }

    @Test
    public void savedRecordIsReadBack() throws Exception {
        MainActivity activity = start();
        activity.saveGameRecord("flag", "lv", "3");
        // The save answer is posted, so the looper runs before the read. The read answer needs its
        // own idle.
        idle();
        activity.getGameRecord("flag", "lv");
        idle();
        JSONObject record = lastToUnity("gameSaveData");
        assertEquals(0, record.getInt("error"));
        assertEquals("3", record.getString("gameData"));

        // A key never saved comes back with error 1 and no gameData field.
        activity.getGameRecord("flag", "never_saved");
        idle();
        record = lastToUnity("gameSaveData");
        assertEquals(1, record.getInt("error"));
        assertFalse(record.has("gameData"));
    }

    @Test
    public void batchSavesEachKeyAsText() throws Exception {
        MainActivity activity = start();
        // Text that is not JSON saves nothing, so no handleSaveGameRecord line is logged.
        activity.saveGameDataBatch("flag", "not json");
        idle();
        assertFalse(logged("LyMainActivity", "handleSaveGameRecord"));

        // Each top-level key is saved separately, and the number 3 reads back as the text "3".
        activity.saveGameDataBatch("flag", "{\"level\":3,\"coin\":\"10\"}");
        idle();
        activity.getGameRecord("flag", "level");
        idle();
        assertEquals("3", lastToUnity("gameSaveData").getString("gameData"));
        activity.getGameRecord("flag", "coin");
        idle();
        assertEquals("10", lastToUnity("gameSaveData").getString("gameData"));
    }

    @Test
    public void loginAnswerIsLogged() {
        MainActivity activity = start();
        activity.loginLySDK("token");
        // An empty token gives the failure line. The test checks the login outcome only through
        // LyMainActivity's log.
        idle();
        assertTrue(logged("LyMainActivity", "handleLogin: login success"));
        activity.loginLySDK("");
        idle();
        assertTrue(logged("LyMainActivity", "handleLogin: login failed"));
    }

    @Test
    public void userInfoReachesTheSdk() {
        start().saveUserInfo("{\"name\":\"p1\"}", "u1");
        // No idle is needed here because this call is logged synchronously.
        assertTrue(logged("LySdk", "saveUserInfo: {\"name\":\"p1\"} u1"));
    }

    @Test
    public void cloudPhoneCommandsReachTheSdk() {
        MainActivity activity = start();
        activity.sendOpenAppCmd();
        assertTrue(logged("LySdk", "sendOpenAppCmd"));
        activity.sendDownloadAppCmd();
        // The installed answer arrives only after idle, and only then does isLocalGameInstall
        // return 1.
        idle();
        assertEquals(1, activity.isLocalGameInstall());
    }

    @Test
    public void cloudDeviceFollowsTheSdk() {
        MainActivity activity = start();
        assertEquals(0, activity.isCloudDevice());
        // The property is set after the activity started and still takes effect, so the cloud
        // check is read on each call, not cached.
        System.setProperty("ly.cloudDevice", "true");
        assertEquals(1, activity.isCloudDevice());
    }

    @Test
    public void reportLogFillsAnEmptyExtWithTheAdId() {
        MainActivity activity = start();
        // An empty ext is filled by type: "cp" gets the interstitial id and "jl" gets the reward
        // id. The exact match on "other" shows that any other type stays empty.
        activity.reportLog("ev", "cp", "");
        activity.reportLog("ev", "jl", "");
        activity.reportLog("ev", "other", "");
        assertTrue(logged("LySdk", "sendLog: ev cp ly_inter_001"));
        assertTrue(logged("LySdk", "sendLog: ev jl ly_reward_001"));
        assertTrue(ShadowLog.getLogsForTag("LySdk").stream().anyMatch(item -> item.msg.equals("sendLog: ev other ")));
    }

    @Test
    public void cloudPhoneSendsOnlyGameStart() {
        MainActivity activity = start();
        System.setProperty("ly.cloudDevice", "true");
        // On a cloud phone, ordinary events are dropped and only action_game_start reaches the
        // SDK.
        activity.reportLog("ev_cloud", "cp", "x");
        activity.reportLog("action_game_start", "/", "42");
        assertFalse(logged("LySdk", "ev_cloud"));
        assertTrue(logged("LySdk", "sendLog: action_game_start / 42"));
    }

    @Test
    public void channelIsTheAssetText() {
        assertEquals("official", start().getChannelString());
    }

    @Test
    public void debugToastShowsTitleAndJson() {
        start().showDebugToast("title", "{\"a\":1}");
        idle();
        // The toast text is the title, one space, then the JSON exactly as passed.
        assertEquals("title {\"a\":1}", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyIsSwallowed() {
        MainActivity activity = start();
        // Back is consumed at the key-event level, and onBackPressed does not finish the activity
        // either.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersTheSdkListener() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // After destroy, the SDK listener is gone. The record answer is dropped whether or not the
        // key exists, so nothing reaches Unity.
        controller.destroy();
        controller.get().getGameRecord("flag", "lv");
        idle();
        assertEquals(null, lastToUnity("gameSaveData"));
    }
}
