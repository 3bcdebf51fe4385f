/*
 * Loads the app name and five Ly ad ids from string resources once, on the first getInstance call,
 * and serves them through getters for the rest of the process. checkConfig then reports any id
 * left empty. The two public static splash fields are process-wide state that any class can read
 * or write, and SplashActivityTest resets isSplashStarted before each test so that it starts as a
 * fresh process would.
 */
package com.ck.commlib;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ck.commlib.util.ToastUtils;

/**
 * The app's Ly SDK settings: the app name and the ad ids, read from the string resources. One
 * instance serves the whole process.
 */
public class LyConfig {
    private static final String TAG = "LyConfig";
    /**
     * Built lazily and never cleared, so the ids read on first use are the ones every later caller
     * sees.
     */
    private static LyConfig instance;

    // 开屏界面创建的次数，以及开屏是否已经进入过游戏主界面
    public static int splashCount = 0;
    public static boolean isSplashStarted = false;

    private final String appName;
    private final String splashId;
    private final String rewardId;
    private final String interId;
    private final String fullScreenId;
    private final String bannerId;
    private boolean initialized = false;

    private LyConfig(Context context) {
        appName = context.getString(R.string.app_name);
        splashId = context.getString(R.string.ly_splash_id);
        rewardId = context.getString(R.string.ly_reward_id);
        interId = context.getString(R.string.ly_inter_id);
        fullScreenId = context.getString(R.string.ly_fullscreen_id);
        bannerId = context.getString(R.string.ly_banner_id);
    }

    public static synchronized LyConfig getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context instead of the caller's Activity stops the singleton
            // from holding a finished Activity. The first caller's context fixes every value, and
            // contexts passed later are ignored.
            instance = new LyConfig(context.getApplicationContext());
        }
        return instance;
    }

    public String appName() {
        return appName;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getInterId() {
        return interId;
    }

    public String getFullScreenId() {
        return fullScreenId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Reports each ad id that is left empty through a log line and a debug toast.
     */
    public void checkConfig(Activity activity) {
        // Each row pairs a resource name with its value, so the report names the exact key to fill
        // in. TextUtils.isEmpty treats null and zero-length values the same.
        String[][] ids = {{"ly_splash_id", splashId}, {"ly_reward_id", rewardId}, {"ly_inter_id", interId},
                {"ly_fullscreen_id", fullScreenId}, {"ly_banner_id", bannerId}};
        for (String[] id : ids) {
            if (TextUtils.isEmpty(id[1])) {
                Log.e(TAG, "checkConfig: " + id[0] + " is empty");
                ToastUtils.ShowDebugToast(activity, " 广告id未配置: " + id[0], true);
            }
        }
    }
}
