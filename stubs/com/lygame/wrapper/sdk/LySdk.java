/*
 * Stand-in for the Ly SDK, an outside ad, sign-in and cloud-save service that no registry serves.
 * It shows no real ads and reaches no server: it answers on the main looper, after the call
 * returns, as the SDK does. Game records are kept in memory. Two system properties set it:
 * ly.cloudDevice=true makes this a cloud phone, ly.adNoFill=true makes every ad load fail.
 */
package com.lygame.wrapper.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lygame.wrapper.ad.LySplashAdBuilder;
import com.lygame.wrapper.interfaces.IBannerAdLoadCallback;
import com.lygame.wrapper.interfaces.IFullScreenVideoLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.ILyEventListener;
import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;
import com.lygame.wrapper.interfaces.ISplashAdCallback;
import com.lygame.wrapper.interfaces.LySdkEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class LySdk {
    private static final String TAG = "LySdk";
    private static final int NO_FILL = 20001;
    private static final long SPLASH_AD_DURATION_MS = 3000;

    private static ILyEventListener listener;
    private static final Map<String, String> records = new HashMap<>();

    public static void init(Activity activity, ILyEventListener eventListener) {
        listener = eventListener;
        answer(LySdkEvent.EVENT_INIT_RESULT, "init", true, "init success");
    }

    public static void unregisterCallback(ILyEventListener eventListener) {
        if (listener == eventListener) {
            listener = null;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void login(String token) {
        boolean ok = token != null && !token.isEmpty();
        answer(LySdkEvent.EVENT_LOGIN, "login", ok, ok ? "login success" : "token is empty");
    }

    public static void saveUserInfo(String userInfo, String cpUserId) {
        Log.d(TAG, "saveUserInfo: " + userInfo + " " + cpUserId);
    }

    public static void saveGameRecord(String key, String value, String showFlag) {
        records.put(key, value);
        answer(LySdkEvent.EVENT_SAVE_GAME_RECORD, showFlag, true, "saved " + key);
    }

    public static void getGameRecord(String key, String showFlag) {
        if (records.containsKey(key)) {
            answer(LySdkEvent.EVENT_GET_GAME_RECORD, showFlag, true, records.get(key));
        } else {
            answer(LySdkEvent.EVENT_GET_GAME_RECORD, showFlag, false, "no record for " + key);
        }
    }

    // The cloud phone has the game installed on the local phone.
    public static void sendDownloadAppCmd() {
        answer(LySdkEvent.EVENT_INSTALLED, "installed", true, "");
    }

    public static void sendOpenAppCmd() {
        Log.d(TAG, "sendOpenAppCmd");
    }

    public static boolean isCloudDevice() {
        return Boolean.getBoolean("ly.cloudDevice");
    }

    public static void sendLog(String event, String type, String value) {
        Log.d(TAG, "sendLog: " + event + " " + type + " " + value);
    }

    public static void loadRewardVideo(Activity activity, String adId, IRewardVideoLoadCallback callback) {
        load(adId, callback::onFailed, () -> callback.onLoaded(play -> post(() -> {
            play.onAdShow();
            play.onVideoComplete();
            play.onRewarded();
            play.onAdClose();
        })));
    }

    public static void loadInterstitialAd(Activity activity, String adId, int width, int height,
                                          IInterstitialAdLoadCallback callback) {
        load(adId, callback::onFailed, () -> callback.onLoaded(play -> post(() -> {
            play.onAdShow();
            play.onAdClose();
        })));
    }

    public static void loadFullScreenVideo(Activity activity, String adId, IFullScreenVideoLoadCallback callback) {
        load(adId, callback::onFailed, () -> callback.onLoaded(play -> post(() -> {
            play.onAdShow();
            play.onAdClose();
        })));
    }

    public static void loadBannerAd(Activity activity, ViewGroup container, String adId,
                                    IBannerAdLoadCallback callback, int gravity) {
        load(adId, callback::onFailed, () -> callback.onLoaded(play -> post(() -> {
            container.removeAllViews();
            container.addView(placeholder(activity, Color.rgb(255, 160, 0)));
            play.onAdShow();
        })));
    }

    public static void loadAndShowSplashAd(Activity activity, LySplashAdBuilder builder, ISplashAdCallback callback) {
        load(builder.getAdId(), callback::onLoadFail, () -> {
            builder.getContainer().addView(placeholder(activity, Color.rgb(46, 125, 50)));
            callback.onAdShow();
            new Handler(Looper.getMainLooper()).postDelayed(callback::onAdTimeOver, SPLASH_AD_DURATION_MS);
        });
    }

    // A plain solid block standing for the ad's picture.
    private static View placeholder(Activity activity, int color) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    // Answers a load after the call returns: it fails when ly.adNoFill is set, else it loads.
    private static void load(String adId, BiConsumer<Integer, String> onFailed, Runnable onLoaded) {
        boolean fill = !Boolean.getBoolean("ly.adNoFill");
        post(() -> {
            if (fill) {
                onLoaded.run();
            } else {
                onFailed.accept(NO_FILL, "no fill for " + adId);
            }
        });
    }

    // Answers go to the callback that is registered when they are delivered.
    private static void answer(LySdkEvent event, String actionTag, boolean ok, String msg) {
        post(() -> {
            if (listener != null) {
                listener.onReceiveEvent(event, actionTag, ok, msg);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
