/*
 * Launch screen that shows a splash ad, then starts MainActivity and finishes. onCreate sets up
 * the layout and SDK and posts MSG_INIT_SPLASH_AD, whose handler calls initLySplashAd after
 * onCreate returns. There, a cloud device skips the ad; otherwise a timeout is posted and the ad
 * is requested. Ad callbacks, the timeout and onResume all lead to enterMainAndExit, coordinated
 * by three flags: isCallback tells the timeout a callback already acted, isRunningBackground is
 * true between onPause and onResume, and mForceGoMain makes the next onResume enter the game.
 */
package com.ck.commlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ck.commlib.util.ToastUtils;
import com.lygame.wrapper.ad.LySplashAdBuilder;
import com.lygame.wrapper.interfaces.ISplashAdCallback;
import com.lygame.wrapper.sdk.LySdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {
    //Used to set splash ad contents
    private ViewGroup mContainer;

    public static SplashActivity instance;
    private static final String TAG = "SplashActivity";
    private static final int MSG_INIT_SPLASH_AD = 123;
    private static final int MSG_EXIT = 124;
    /**
     * Total splash budget in milliseconds; the timeout fires one second before it runs out.
     */
    private static final long SPLASH_AD_TIMEOUT_TS = 10 * 1000;

    private List<String> mNeedRequestPMSList = new ArrayList<>();
    private static final int PERMISSIONS_REQUEST_CODE = 1001;
    private static final int SETTING_ACTIVITY_REQUEST_CODE = 1002;

    private static boolean isEntered;
    /**
     * Static, so it outlives the activity; reset in onCreate and set once the ad is visible.
     */
    static boolean splashAdShown = false;
    static int splashAdErrorCount = 0;
    //广告展示或被点击后，回到前台时直接进入主界面
    private boolean mForceGoMain = false;
    /**
     * Set by callbacks that have handled the outcome; the timeout enters the game only while this
     * is still false.
     */
    private AtomicBoolean isCallback = new AtomicBoolean(false);

    /**
     * True from onPause until onResume; paths that would leave the screen check it so the switch
     * waits for the foreground.
     */
    private boolean isRunningBackground;

    /**
     * Separate from handler: it carries only the delayed entry after a click. onPause empties it,
     * so a click that backgrounds the app cancels that entry, and onResume takes over through
     * mForceGoMain.
     */
    private Handler mHandler;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_SPLASH_AD:
                    initLySplashAd();
                    break;
                case MSG_EXIT:
                    Log.d(TAG, "handleMessage: enterMainAndExit");
                    enterMainAndExit();
                    break;
                default:
                    break;
            }
        }
    };
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts every creation, including repeat ones that skip straight to the game.
        LyConfig.splashCount++;
        Log.d(TAG, "onCreate: enter on create");
        ToastUtils.ShowDebugToast(this,"经历的开屏次数:"+ LyConfig.splashCount+" 开屏界面: onCreate",true);
        // LyConfig.isSplashStarted is static and set by enterMainAndExit, so once the game has
        // been entered in this process, a new splash instance forwards at once without a layout or
        // ad.
        if (LyConfig.isSplashStarted) {
            ToastUtils.ShowDebugToast(this,"经历的开屏次数:"+ LyConfig.splashCount+" 重复进入开屏界面，直接进入游戏主界面",true);
            enterMainAndExit();
            return;
        }
        instance = this;
        splashAdShown = false;
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mContainer = findViewById(R.id.container);
        imageView = findViewById(R.id.splash_holder);
        destroyed=false;
        mHandler = new Handler(Looper.getMainLooper());
        LyConfig.getInstance(this).checkConfig(this);
        initLySdk(LyConfig.getInstance(this).appName());
        // Posting instead of calling directly runs the ad setup on a later main-loop turn, after
        // onCreate has returned.
        handler.sendEmptyMessage(MSG_INIT_SPLASH_AD);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LySdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initLySdk(String appName) {
        Log.d(TAG, "initLySdk: ly init start");
        LySdkController.getInstance().initLySdk(TAG, this);
        Log.d(TAG, "initLySdk: " + appName);
    }

    public void enterMainAndExit() {
        // Set first, so any later splash creation forwards immediately.
        LyConfig.isSplashStarted = true;
        ToastUtils.ShowDebugToast(this,"准备进入游戏主界面",true);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // The splash leaves the back stack, so it never resumes and starts the main screen again.
        finish();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 重复进入开屏时未加载布局
                if (mContainer != null) {
                    mContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public void initLySplashAd() {
        Log.d(TAG, "initLySplashAd: start initial");
        // When isCloudDevice returns 1, no splash ad is loaded at all.
        if(LySdkController.getInstance().isCloudDevice()==1){
            Log.d(TAG, "initLySplashAd: enterMainAndExit");
            ToastUtils.ShowDebugToast(this,"当前为云端环境，不准备初始化开屏广告",true);
            enterMainAndExit();
            return;
        }
        ToastUtils.ShowDebugToast(this,"当前为本地环境，准备初始化开屏广告",true);
        LyConfig lyConfig = LyConfig.getInstance(this);
        LySplashAdBuilder splashAdBuilder = new LySplashAdBuilder(mContainer,lyConfig.getSplashId());
        // 为了防止出现意外的情况，设置一个超时时间，防止故障的产生
        // Fires at SPLASH_AD_TIMEOUT_TS - 1000 = 9000 ms. It is posted on the activity's handler,
        // so onDestroy cancels it and onPause does not. In the background it leaves the entry to
        // onResume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCallback.get()) {
                    if (isRunningBackground) {
                        mForceGoMain = true;
                        return;
                    }
                    Log.d(TAG, "initLySplashAd-run: enterMainAndExit");
                    enterMainAndExit();
                }
            }
        }, SPLASH_AD_TIMEOUT_TS - 1000);
        LySdk.loadAndShowSplashAd(SplashActivity.this, splashAdBuilder, new ISplashAdCallback() {
            @Override
            public void onLoadFail(int code, String msg) {
                ToastUtils.ShowDebugToast(SplashActivity.this,"开屏广告缓存失败",true);
                Log.d(TAG, "onAdsFailure: " + msg + " " + code);
                isCallback.set(true);
                // 失败后进入主页面
                enterMainAndExit();
            }

            @Override
            public void onAdClick() {
                Log.d(TAG, "onAdsClick: ");
                mForceGoMain = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCallback.set(true);
                        enterMainAndExit();
                    }
                }, 800);
            }

            @Override
            public void onAdShow() {
                // Marking the callback here stops the timeout from cutting the visible ad short,
                // and mForceGoMain makes a return from the background go straight to the game.
                isCallback.set(true);
                mForceGoMain = true;
                Log.d(TAG, "onAdsPresent: ");
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
                SplashActivity.this.handler.removeMessages(MSG_EXIT);
                splashAdShown = true;
            }

            @Override
            public void onAdSkip() {
                Log.d(TAG, "onAdsDismissed: ");
                isCallback.set(true);
                enterMainAndExit();
            }

            @Override
            public void onAdTimeOver() {
                Log.d(TAG, "onAdTimeOver: splash ad end");
                // 如果已经将软件中断，需要判断是否在后台
                if (isRunningBackground) {
                    return;
                }
                isCallback.set(true);
                enterMainAndExit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LySdk.onActivityResult(requestCode, resultCode, data);
    }

    private boolean destroyed = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(MSG_EXIT);
        handler.removeMessages(MSG_INIT_SPLASH_AD);
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onResume() {
        // After the ad has shown or been clicked, or the timeout fired in the background,
        // returning to the foreground goes straight to the main screen.
        if (mForceGoMain) {
            enterMainAndExit();
        }
        super.onResume();
        isRunningBackground = false;
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Cancels only the post-click entry on mHandler. After a click, mForceGoMain is already
        // set, so onResume replaces that entry.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
        isRunningBackground = true;
    }
}
