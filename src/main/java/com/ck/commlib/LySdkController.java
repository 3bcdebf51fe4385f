/*
 * Wraps the static LySdk API in one shared controller that the game calls to start the SDK, log
 * in, load and save game records, send logs, and cache and show four kinds of ads. initLySdk
 * registers a listener that routes each SDK event to a private handler. A successful init marks
 * LyConfig initialized and, when started from MainActivity, asks MainActivity to cache ads. Each
 * ad type runs the same cycle: its ready check returns true if a controller is cached, false while
 * a load is pending, and otherwise starts a load guarded by an AtomicBoolean flag and a 10 s timed
 * release. The show methods pass the cached controller to MainActivity and clear it, so the next
 * ready check loads a fresh ad.
 */
package com.ck.commlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ck.commlib.util.ToastUtils;
import com.lygame.wrapper.interfaces.IBannerAdController;
import com.lygame.wrapper.interfaces.IBannerAdLoadCallback;
import com.lygame.wrapper.interfaces.IFullScreenVideoController;
import com.lygame.wrapper.interfaces.IFullScreenVideoLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdController;
import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.ILyEventListener;
import com.lygame.wrapper.interfaces.IRewardVideoController;
import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;
import com.lygame.wrapper.interfaces.LySdkEvent;
import com.lygame.wrapper.sdk.LySdk;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LySdkController {
    /**
     * Written only by handleInstalled from the SDK's installed event, and read by
     * isLocalGameInstall; it stays false until that event arrives.
     */
    private boolean isLocalAppInstalled = false;
    private boolean isSdkInitialed = false;
    private boolean isDebug = false;
    /**
     * Kept so unregisterLySdkEventListener can pass LySdk.unregisterCallback the same instance
     * that LySdk.init received; it is null until initLySdk runs, and each initLySdk call replaces
     * it.
     */
    private ILyEventListener iLyEventListener;

    // 激励广告
    private IRewardVideoController rewardVideoController;
    /**
     * True from the start of a reward load until onLoaded, onFailed or the 10 s release runs,
     * whichever comes first; while it is true, isRewardVideoReady returns false without starting
     * another load.
     */
    private AtomicBoolean mIsRewardVideoCaching = new AtomicBoolean(false);
    // 全屏广告
    private IFullScreenVideoController iFullScreenVideoController;
    /**
     * Same role as mIsRewardVideoCaching, for full-screen loads started by isFullScreenAdReady.
     */
    private AtomicBoolean mIsFullScreenAdCaching = new AtomicBoolean(false);
    // 插屏广告
    private IInterstitialAdController interstitialAdController;
    /**
     * Same role as mIsRewardVideoCaching, for interstitial loads started by isInterstitialAdReady.
     */
    private AtomicBoolean mIsInterstitialAdCaching = new AtomicBoolean(false);
    // Banner广告
    private AtomicBoolean mIsBannerAdCaching = new AtomicBoolean(false);
    /**
     * An AtomicReference, so showBannerAd can take the cached banner and empty the slot in one
     * getAndSet while isBannerReady and the load callback read and write it.
     */
    private AtomicReference<IBannerAdController> bannerControllerRef = new AtomicReference<>();
    private IBannerAdController iBannerVideoController;
    // Carries the 10 s releases of the caching flags. A new load drops its type's earlier release,
    // which is posted with that type's flag as its token.
    private final Handler mReleaseHandler = new Handler(Looper.getMainLooper());

    /**
     * Private, so the only instance is the one the holder class creates.
     */
    private LySdkController() {
        isLocalAppInstalled = false;
        isSdkInitialed = false;
    }

    /**
     * The JVM runs this holder's static initializer once, on the first getInstance call, so every
     * caller gets the same controller and its cached ads and flags.
     */
    private static class SingletonInner {
        private static LySdkController singletonStaticInner = new LySdkController();
    }

    static LySdkController getInstance() {
        return SingletonInner.singletonStaticInner;
    }

    /**
     * The listener captures TAG and context, so handleInit later checks this same context to
     * decide whether to cache ads. LyConfig is built from the context before LySdk.init so the
     * config exists when the init result arrives.
     */
    public void initLySdk(final String TAG, final Activity context) {
        LyConfig.getInstance(context);
        iLyEventListener = new ILyEventListener() {
            @Override
            public void onReceiveEvent(LySdkEvent event, String actionTag, boolean isSuccess, String msg) {
                Log.d(TAG, "onReceiveEvent: " + event.toString() + " -- " + actionTag + " -- " + isSuccess + " -- " + msg);
                // Events without a case here are only logged.
                switch (event) {
                    case EVENT_INIT_RESULT:
                        handleInit(TAG, context, actionTag, isSuccess, msg);
                        break;
                    case EVENT_GET_GAME_RECORD:
                        handleGetGameRecord(TAG, actionTag, isSuccess, msg);
                        break;
                    case EVENT_SAVE_GAME_RECORD:
                        handleSaveGameRecord(TAG, actionTag, isSuccess, msg);
                        break;
                    case EVENT_INSTALLED:
                        handleInstalled(TAG, actionTag, isSuccess, msg);
                        break;
                    case EVENT_LOGIN:
                        handleLogin(TAG, actionTag, isSuccess, msg);
                }
            }
        };
        LySdk.init(context, iLyEventListener);
    }

    public void sendDownloadAppCmd() {
        LySdk.sendDownloadAppCmd();
    }

    public void sendOpenAppCmd() {
        LySdk.sendOpenAppCmd();
    }

    public void getGameRecord(String key, String showFlag) {
        LySdk.getGameRecord(key, showFlag);
    }

    public void loginLySDK(String token) {
        LySdk.login(token);
    }

    /**
     * Maps the SDK's boolean to 1 or 0; reportLog compares against 1 to decide whether to drop an
     * event.
     */
    public int isCloudDevice() {
        return LySdk.isCloudDevice() ? 1 : 0;
    }

    /**
     * Reports the last EVENT_INSTALLED result as 1 or 0, and 0 if that event has not arrived yet.
     */
    public int isLocalGameInstall() {
        return isLocalAppInstalled ? 1 : 0;
    }

    public void saveGameRecord(String key, String value, String showFlag) {
        LySdk.saveGameRecord(key, value, showFlag);
    }

    /**
     * Saves each top-level key of a JSON object as its own record, with the value's toString as
     * the text. For example {"level":3,"coins":"50"} becomes saveGameRecord("level","3",flag) and
     * saveGameRecord("coins","50",flag). If the text is not valid JSON, the constructor throws
     * before any save, so nothing is written and the error is only logged.
     */
    public void saveGameDataBatch(String TAG, String gameData, String showFlag) {
        Log.d(TAG, "saveGameDataBatch: raw gamedata is " + gameData);
        try {
            JSONObject jsonObject = new JSONObject(gameData);
            Iterator iterator = jsonObject.keys();
            while( iterator.hasNext() ){
                // 获取key
                String key = iterator.next().toString();
                Log.d(TAG, "saveGameDataBatch: " + key);
                Log.d(TAG, "saveGameDataBatch: " + jsonObject.get(key).toString());
                // A nested object or array is stored as its JSON text, since get returns the
                // JSONObject or JSONArray itself and toString serialises it.
                saveGameRecord(key, jsonObject.get(key).toString(), showFlag);
            }
        } catch (JSONException e) {
            Log.e(TAG, "saveGameDataBatch: " + e.toString());
            e.printStackTrace();
        }
    }

    public void saveUserInfo(String username, String account) {
        LySdk.saveUserInfo(username, account);
    }

    /**
     * Logs the outcome only: it changes no state and sends nothing to Unity.
     */
    private void handleLogin(String TAG, String actionTag, boolean isLoginSuc, String loginMsg) {
        if (isLoginSuc) {
            Log.d(TAG, "handleLogin: login success; msg is " + loginMsg);
        } else {
            Log.d(TAG, "handleLogin: login failed; msg is " + loginMsg);
        }
    }

    /**
     * Called from the listener with the context given to initLySdk. A failed init is only logged
     * and shown in a debug toast: there is no retry, and LyConfig is not marked initialized.
     */
    private void handleInit(String TAG, Activity context, String actionTag, boolean isInitSuc, String initMsg) {
        Log.d(TAG, "handleInit: deal with --actionTag-- " + actionTag + " --msg-- " + initMsg + " --isSuccess--" + isInitSuc);
        if (isInitSuc) {
            // On success the config is marked initialized. Only MainActivity's own init caches
            // the ads: the splash's init result arrives before MainActivity exists.
            LyConfig.getInstance(context).setInitialized(true);
            Log.v(TAG, "init ly sdk ok");
            ToastUtils.ShowDebugToast(context, " Ly Sdk初始化成功", true);
            if (context instanceof MainActivity) {
                MainActivity.instance.cacheAds();
            }
            // action_game_start is the one event reportLog still sends on cloud devices; its value
            // is the current wall-clock time in milliseconds, as text.
            reportLog("action_game_start", "/", String.valueOf(System.currentTimeMillis()));
        } else {
            Log.v(TAG, "init ly sdk failed");
            ToastUtils.ShowDebugToast(context, " Ly Sdk初始化失败", true);
        }
    }

    /**
     * The parameter shadows the field, which is why the assignment uses this. The toast uses
     * MainActivity.instance, not the init context, so it depends on that instance being set.
     */
    public void handleInstalled(String TAG, String actionTag, boolean isLocalAppInstalled, String showFlag){
        Log.d(TAG, "handleInstalled: actionTag --" + actionTag + "--" + isLocalAppInstalled + "--" + showFlag);
        ToastUtils.ShowDebugToast(MainActivity.instance, " 已接收游戏已安装信息", true);
        this.isLocalAppInstalled = isLocalAppInstalled;
    }

    /**
     * Returns true only when a controller is already cached. While a load is pending it returns
     * false at once, and otherwise it starts a load and, in the usual case, returns false, so
     * callers have to poll until the callback has stored the controller.
     */
    public boolean isRewardVideoReady(final String TAG, final Activity context) {
        final LyConfig lyInstance = LyConfig.getInstance(context);
        Log.v(TAG, "isRewardVideoReady(); reward_id = " + lyInstance.getRewardId());
        boolean isRewardVideoReady;
        if (mIsRewardVideoCaching.get()) {
            // 正在拉取，直接返回
            Log.d(TAG, "isRewardVideoReady: reward video is caching, please wait");
            return false;
        } else {
            if (rewardVideoController != null) {
                // 检测缓存中是否有激励视频
                Log.d(TAG, "isRewardVideoReady: reward video is cached");
                return true;
            } else {
                // 需要拉取广告
                // 清除去抖的计时器
                mReleaseHandler.removeCallbacksAndMessages(mIsRewardVideoCaching);
                // The release clears the flag 10 s later even if the SDK never calls back, so a
                // later check can retry. For example, a load started at uptime 5000 ms releases at
                // 15000: a check at 12000 with no callback returns false, while one at 15001
                // starts a new load.
                mReleaseHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mIsRewardVideoCaching.set(false);
                    }
                }, mIsRewardVideoCaching, SystemClock.uptimeMillis() + 10000);
                Log.d(TAG, "isRewardVideoReady: no reward video cached, ready to get one");
                mIsRewardVideoCaching.set(true);
                // 拉取广告
                // 埋点 -> 激励视频拉新
                reportLog("action_game_ad_req", "jl", lyInstance.getRewardId());
                // The callbacks do not cancel the timed release. If it runs later, it only sets an
                // already cleared flag to false again.
                LySdk.loadRewardVideo(context, lyInstance.getRewardId(), new IRewardVideoLoadCallback() {
                    @Override
                    public void onFailed(int errorCode, String msg) {
                        ToastUtils.ShowDebugToast(context, " 激励广告缓存失败", true);
                        Log.v(TAG, "isRewardVideoReady : rewardAd onAdLoadFailed msg = " + msg);
                        // 拉取失败，重置拉取开关
                        mIsRewardVideoCaching.set(false);
                        // Failure is reported to Unity as a showHint message with code 9999, built
                        // and sent through MainActivity.instance, which must be set by then.
                        String jsonMsg = MainActivity.instance.genRewardVideoJsonStr("showHint", 9999, false);
                        MainActivity.instance.notifyUnity(jsonMsg);
                        Log.v(TAG, jsonMsg);
                        Log.d(TAG, "isRewardVideoReady : onFailed: " + errorCode + " " + msg);
                    }

                    @Override
                    public void onLoaded(IRewardVideoController iRewardVideoController) {
                        ToastUtils.ShowDebugToast(context, " 激励广告已缓存", true);
                        rewardVideoController = iRewardVideoController;
                        mIsRewardVideoCaching.set(false);
                        Log.v(TAG, "isRewardVideoReady : rewardAd onAdLoaded");
                    }
                });
                // 检测正在拉取广告，返回未准备完成
                Log.d(TAG, "isRewardVideoReady: " + (rewardVideoController != null));
                // This is true only if onLoaded ran before loadRewardVideo returned.
                isRewardVideoReady = (rewardVideoController != null);
            }
        }
        return isRewardVideoReady;
    }

    /**
     * Does nothing when no reward ad is cached. Otherwise it logs the play, hands the controller
     * to MainActivity and clears the cache, so each loaded ad is shown at most once and the next
     * isRewardVideoReady starts a new load.
     */
    public void showRewardVideo(final String TAG, final String showFlag) {
        Log.v(TAG, "showRewardVideo(). showFlag=" + showFlag);
        if (rewardVideoController != null) {
            // 埋点 -> 激励视频播放
            reportLog("action_game_ad_play", "jiplay", "/");
            MainActivity.instance.showRewardVideo(rewardVideoController, TAG, showFlag);
            rewardVideoController = null;
        }
    }

    /**
     * 插屏广告是否缓存成功，若存在缓存中则返回true；
     * 当缓存中不存在时，则自行拉取本条shell插屏广告，并返回缓存结果
     */
    public boolean isInterstitialAdReady(final String TAG, final Activity context) {
        // Same load cycle as isRewardVideoReady, with its own flag, release token and cached
        // controller.
        final LyConfig lyInstance = LyConfig.getInstance(context);
        Log.v(TAG, "isInterstitialAdReady(); reward_id = " + lyInstance.getInterId());
        boolean isInterstitialAdReady;
        if (mIsInterstitialAdCaching.get()) {
            // 正在拉取，直接返回
            Log.d(TAG, "isInterstitialAdReady: reward video is caching, please wait");
            return false;
        } else {
            if (interstitialAdController != null) {
                // 检测缓存中是否有插屏广告
                Log.d(TAG, "isInterstitialAdReady: reward video is cached");
                return true;
            } else {
                // 需要拉取广告
                // 清除去抖的计时器
                mReleaseHandler.removeCallbacksAndMessages(mIsInterstitialAdCaching);
                mReleaseHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mIsInterstitialAdCaching.set(false);
                    }
                }, mIsInterstitialAdCaching, SystemClock.uptimeMillis() + 10000);
                Log.d(TAG, "isInterstitialAdReady: no InterstitialAd cached, ready to get one");
                mIsInterstitialAdCaching.set(true);
                // 拉取广告
                // 埋点 -> 插屏视频拉新
                reportLog("action_game_ad_req", "cp", lyInstance.getInterId());
                LySdk.loadInterstitialAd(context, lyInstance.getInterId(), 720, 1280, new IInterstitialAdLoadCallback() {
                    @Override
                    public void onFailed(int errorCode, String msg) {
                        ToastUtils.ShowDebugToast(context, " 插屏广告缓存失败", true);
                        Log.v(TAG, "isInterstitialAdReady : InterstitialAd onAdLoadFailed msg = " + msg);
                        // 拉取失败，重置拉取开关
                        mIsInterstitialAdCaching.set(false);
                        // The failure message is built with genInterstitialJsonStr, which takes no
                        // third argument, unlike the reward version.
                        String jsonMsg = MainActivity.instance.genInterstitialJsonStr("showHint", 9999);
                        MainActivity.instance.notifyUnity(jsonMsg);
                        Log.v(TAG, jsonMsg);
                        Log.d(TAG, "isInterstitialAdReady : onFailed: " + errorCode + " " + msg);
                    }

                    @Override
                    public void onLoaded(IInterstitialAdController iInterstitialAdController) {
                        ToastUtils.ShowDebugToast(context, " 插屏广告已缓存", true);
                        interstitialAdController = iInterstitialAdController;
                        mIsInterstitialAdCaching.set(false);
                        Log.v(TAG, "isInterstitialAdReady : InterstitialAd onAdLoaded");
                    }
                });
                // 检测正在拉取广告，返回未准备完成
                Log.d(TAG, "isInterstitialAdReady: " + (interstitialAdController != null));
                // This is true only if onLoaded ran before loadInterstitialAd returned.
                isInterstitialAdReady = (interstitialAdController != null);
            }
        }
        return isInterstitialAdReady;
    }

    /**
     * Like showRewardVideo: it logs the play, hands the controller to MainActivity and clears the
     * cache so the next check loads a new interstitial.
     */
    public void showInterstitialAd(final String TAG, final String showFlag) {
        Log.v(TAG, "showInterstitialAd(). showFlag=" + showFlag);
        if (interstitialAdController != null) {
            // 埋点 -> 插屏视频播放
            reportLog("action_game_ad_play", "cpplay", "/");
            MainActivity.instance.showInterstitialAd(interstitialAdController, TAG, showFlag);
            interstitialAdController = null;
        }
    }

    /**
     * 全屏广告是否缓存成功，若存在缓存中则返回true；
     * 当缓存中不存在时，则自行拉取本条shell全屏广告，并返回缓存结果
     */
    public boolean isFullScreenAdReady(final String TAG, final Activity context) {
        // Same load cycle as isRewardVideoReady, for full-screen video, with its own flag, release
        // token and cached controller.
        final LyConfig lyInstance = LyConfig.getInstance(context);
        Log.v(TAG, "isFullScreenAdReady(); fullscreen_id = " + lyInstance.getFullScreenId());
        boolean isFullScreenAdReady;
        if (mIsFullScreenAdCaching.get()) {
            // 正在拉取，直接返回
            Log.d(TAG, "isFullScreenAdReady: fullscreen video is caching, please wait");
            return false;
        } else {
            if (iFullScreenVideoController != null) {
                // 检测缓存中是否有全屏视频
                Log.d(TAG, "isFullScreenAdReady: fullscreen video is cached");
                return true;
            } else {
                // 需要拉取广告
                // 清除去抖的计时器
                mReleaseHandler.removeCallbacksAndMessages(mIsFullScreenAdCaching);
                mReleaseHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mIsFullScreenAdCaching.set(false);
                    }
                }, mIsFullScreenAdCaching, SystemClock.uptimeMillis() + 10000);
                Log.d(TAG, "isFullScreenAdReady: no fullscreen video cached, ready to get one");
                mIsFullScreenAdCaching.set(true);
                // 拉取广告
                // 埋点 -> 全屏视频拉新
                reportLog("action_game_ad_req", "qp", lyInstance.getFullScreenId());
                LySdk.loadFullScreenVideo(context, lyInstance.getFullScreenId(), new IFullScreenVideoLoadCallback() {
                    @Override
                    public void onFailed(int errorCode, String msg) {
                        ToastUtils.ShowDebugToast(context, " 全屏广告缓存失败", true);
                        Log.v(TAG, "isFullScreenAdReady : fullscreenAd onAdLoadFailed msg = " + msg);
                        // 拉取失败，重置拉取开关
                        mIsFullScreenAdCaching.set(false);
                        String jsonMsg = MainActivity.instance.genFullScreenJsonStr("showHint", 9999);
                        MainActivity.instance.notifyUnity(jsonMsg);
                        Log.v(TAG, jsonMsg);
                        Log.d(TAG, "isFullScreenAdReady : onFailed: " + errorCode + " " + msg);
                    }

                    @Override
                    public void onLoaded(IFullScreenVideoController fullScreenVideoController) {
                        ToastUtils.ShowDebugToast(context, " 全屏广告已缓存", true);
                        iFullScreenVideoController = fullScreenVideoController;
                        mIsFullScreenAdCaching.set(false);
                        Log.v(TAG, "isFullScreenAdReady : fullscreenAd onAdLoaded");
                    }
                });
                // 检测正在拉取广告，返回未准备完成
                Log.d(TAG, "isFullScreenAdReady: " + (iFullScreenVideoController != null));
                // This is true only if onLoaded ran before loadFullScreenVideo returned.
                isFullScreenAdReady = (iFullScreenVideoController != null);
            }
        }
        return isFullScreenAdReady;
    }

    /**
     * Shows the cached full-screen video through MainActivity once, then clears it, so a later
     * isFullScreenAdReady has to load another.
     */
    public void showFullScreenAd(final String TAG, final String showFlag) {
        Log.v(TAG, "showFullScreenAd(). showFlag=" + showFlag);
        if (iFullScreenVideoController != null) {
            // 埋点 -> 全屏视频播放
            reportLog("action_game_ad_play", "qpplay", "/");
            MainActivity.instance.showFullScreenAd(iFullScreenVideoController, TAG, showFlag);
            iFullScreenVideoController = null;
        }
    }

    /**
     * banner广告是否缓存成功，若存在缓存中则返回true；
     * 当缓存中不存在时，则自行拉取本条shell banner广告，并返回缓存结果
     */
    public boolean isBannerReady(final String TAG, final Activity context, final FrameLayout bannerADContainer) {
        // Same load cycle as the other ads, except that the SDK receives the container and a
        // bottom, horizontally centred gravity, no ad request log is sent, and the loaded
        // controller goes into bannerControllerRef.
        final LyConfig lyInstance = LyConfig.getInstance(context);
        Log.v(TAG, "isBannerReady(); banner_id = " + lyInstance.getBannerId());
        boolean isBannerReady;
        if (mIsBannerAdCaching.get()) {
            // 正在拉取，直接返回
            Log.d(TAG, "isBannerReady: bannerAd is caching, please wait");
            return false;
        } else {
            if (bannerControllerRef.get() != null) {
                // 检测缓存中是否有banner广告
                Log.d(TAG, "isBannerReady: bannerAd is cached");
                return true;
            } else {
                // 需要拉取广告
                // 清除去抖的计时器
                mReleaseHandler.removeCallbacksAndMessages(mIsBannerAdCaching);
                mReleaseHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mIsBannerAdCaching.set(false);
                    }
                }, mIsBannerAdCaching, SystemClock.uptimeMillis() + 10000);
                Log.d(TAG, "isBannerReady: no banner cached, ready to get one");
                mIsBannerAdCaching.set(true);
                // 拉取广告
                LySdk.loadBannerAd(context, bannerADContainer, lyInstance.getBannerId(), new IBannerAdLoadCallback() {
                    @Override
                    public void onFailed(int errorCode, String msg) {
                        ToastUtils.ShowDebugToast(context, " banner广告缓存失败", true);
                        Log.v(TAG, "isBannerReady : bannerAd onFailed msg = " + msg);
                        // 拉取失败，重置拉取开关
                        mIsBannerAdCaching.set(false);
                        String jsonMsg = MainActivity.instance.genBannerJsonStr("showHint", 9999);
                        MainActivity.instance.notifyUnity(jsonMsg);
                        Log.v(TAG, jsonMsg);
                        Log.d(TAG, "isBannerReady : onFailed: " + lyInstance.getBannerId() + " " + errorCode + " " + msg);
                    }

                    @Override
                    public void onLoaded(IBannerAdController bannerAdController) {
                        ToastUtils.ShowDebugToast(context, " banner广告已缓存", true);
                        bannerControllerRef.set(bannerAdController);
                        mIsBannerAdCaching.set(false);
                        Log.v(TAG, "isBannerReady : bannerAd onLoaded");
                    }
                }, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // 检测正在拉取广告，返回未准备完成
                Log.d(TAG, "isBannerReady: " + (bannerControllerRef.get() != null));
                // This is true only if onLoaded ran before loadBannerAd returned.
                isBannerReady = (bannerControllerRef.get() != null);
            }
        }
        return isBannerReady;
    }

    // 展示banner时取出并清空缓存的controller
    public int showBannerAd(final String tag, String showFlag, int location) {
        // Taking and clearing the controller in one step means two calls can't both get the same
        // banner: the second sees null and returns 1.
        IBannerAdController controller = bannerControllerRef.getAndSet(null);
        if (controller != null) {
            // The result is whatever MainActivity.showBannerAd returns; 1 is returned only when no
            // banner is cached.
            return MainActivity.instance.showBannerAd(controller, tag, location, showFlag);
        }
        return 1;
    }

    public void resetBannerController() {
        iBannerVideoController = null;
    }

    /**
     * Forwards the record lookup to Unity: success becomes error 0 with the data, and failure
     * becomes error 1 without it. The showFlag is always sent empty.
     */
    private void handleGetGameRecord(String TAG, String actionTag, boolean isGetRecordSuc, String gameData) {
        Log.d(TAG, "handleGetGameRecord: " + gameData);
        String jsonMsg = genGameDataJsonStr("", gameData, isGetRecordSuc ? 0 : 1);
        Log.d(TAG, "handleGetGameRecord: game save data" + jsonMsg);
        MainActivity.instance.notifyUnity(jsonMsg);
    }

    /**
     * Logs the result only; unlike record loads, nothing is sent to Unity.
     */
    private void handleSaveGameRecord(String TAG, String actionTag, boolean isSaveRecordSuc, String errMsg) {
        Log.d(TAG, "handleSaveGameRecord: " + errMsg);
    }

    /**
     * Builds the gameSaveData message. For example, code 0 with data "abc" gives msgType
     * gameSaveData, error 0, gameData "abc" and showFlag "", while code 1 gives error 1 and no
     * gameData key. If building the JSON fails, it returns "{}".
     */
    private String genGameDataJsonStr(String showFlag, String gameData, int code) {
        try {
            JSONObject json = new JSONObject();
            json.put("msgType", "gameSaveData");
            if (code == 0) {
                json.put("error", 0);
                json.put("gameData", gameData);
            } else {
                json.put("error", code);
            }
            json.put("showFlag", showFlag);
            return json.toString();
        } catch (JSONException e) {
        }
        return "{}";
    }

    /**
     * Does nothing before initLySdk has created the listener.
     */
    public void unregisterLySdkEventListener() {
        if (iLyEventListener != null) {
            LySdk.unregisterCallback(iLyEventListener);
        }
    }

    /**
     * On a cloud device only action_game_start is sent, and every other event is dropped;
     * elsewhere all events are sent. For example, on a cloud device an action_game_ad_req log
     * never reaches LySdk.sendLog.
     */
    public void reportLog(String event, String type, String value) {
        if (isCloudDevice() == 1 && !event.equals("action_game_start")) {
            return;
        }
        LySdk.sendLog(event, type, value);
    }
}
