/*
 * Bridges a Unity game to the Ly SDK. Unity calls the public methods, most of which forward to the
 * LySdkController singleton. Results go back to Unity as JSON strings that notifyUnity sends to
 * the NativeCallReceiver object's onNativeMsg method. Each ad type has two steps: an is...Ready
 * call returns 1 or 0 and may start caching, and a show call displays the ad. The
 * controller-taking show overloads run the SDK's show on the UI thread and report close or reward
 * events. Banner state is shared through a caching flag, a cached controller reference and a
 * release timer, so isBannerReady must load a banner before showBannerAd can display it.
 */
package com.ck.commlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ck.commlib.util.ToastUtils;
import com.lygame.wrapper.interfaces.IBannerAdCallback;
import com.lygame.wrapper.interfaces.IBannerAdController;
import com.lygame.wrapper.interfaces.IBannerAdLoadCallback;
import com.lygame.wrapper.interfaces.IFullScreenVideoAdCallback;
import com.lygame.wrapper.interfaces.IFullScreenVideoController;
import com.lygame.wrapper.interfaces.IInterstitialAdController;
import com.lygame.wrapper.interfaces.IInterstitialAdPlayCallback;
import com.lygame.wrapper.interfaces.IRewardVideoController;
import com.lygame.wrapper.interfaces.IRewardVideoPlayCallback;
import com.lygame.wrapper.sdk.LySdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Set in onCreate, so it holds the most recently created activity; the reward and banner
	 * callbacks reach notifyUnity and the JSON builders through it.
	 */
	public static MainActivity instance;

	private static final String TAG = "Ly" + MainActivity.class.getSimpleName();

	//banner部分内容
	private FrameLayout mBannerContainer;
	/**
	 * True while a banner load is in flight. While it is set, isBannerReady returns 0 without
	 * starting another load. It is cleared by either load callback or by the release timer.
	 */
	private AtomicBoolean mIsBannerAdCaching = new AtomicBoolean(false);
	/**
	 * Main-thread handler that holds only the timer clearing the caching flag. isBannerReady
	 * removes all of its pending work before posting a new timer.
	 */
	private final Handler mBannerReleaseHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the loaded banner controller until it is shown. onAdShow clears it, so each loaded
	 * banner is displayed once and the next show needs a fresh load.
	 */
	private AtomicReference<IBannerAdController> bannerControllerRef = new AtomicReference<>();

	LyConfig lyConfig;
	/**
	 * Set by switchRepeatBannerAd and read by each tick of the repeating banner loop to decide
	 * whether to continue.
	 */
	private boolean isCanRepeatBanner = false;
	// True from the start of the repeating banner loop until a tick finds it switched off.
	private boolean isRepeatBannerLooping = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// BannerContainer 初始化
		initBannerContainer();
		// lyConfig must be assigned before any Unity call reaches reportLog or isBannerReady,
		// since both read ad ids from it.
		lyConfig = LyConfig.getInstance(this);
		initLySdk(LyConfig.getInstance(this).appName());
	}

	private void initLySdk(String appName) {
		Log.d(TAG, "initLySdk: ly init start");
		LySdkController.getInstance().initLySdk(TAG, this);
		Log.d(TAG, "initLySdk: "+appName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LySdk.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LySdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, 10 dp gives 27.5 +
	 * 0.5 = 28.0, which is cast to 28.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Creates the banner host only once. isBannerReady passes it to the SDK as the parent for
	 * loaded banners, and closeBanner empties it.
	 */
	private void initBannerContainer() {
		if (mBannerContainer == null) {
			mBannerContainer = new FrameLayout(this);
			Display display = getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			int w = point.x;
			// Height keeps a 600:90 ratio to the full width, in integer math: a 1080-pixel width
			// gives 1080 * 90 / 600 = 162.
			int bannerHeight = w * 90 / 600;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, bannerHeight);
			lp.gravity = Gravity.BOTTOM;
			addContentView(mBannerContainer, lp);
		}
	}

	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * An empty ext is filled with the configured ad id for the labels "cp", "qp", "banner" and
	 * "jl". Other labels are sent with ext still empty, and a non-empty ext passes unchanged. ext
	 * must not be null, because equals is called on it.
	 */
	public void reportLog(String eventId, String eventLabel, String ext) {
		if (ext.equals("")) {
			switch (eventLabel) {
				case "cp":
					ext = lyConfig.getInterId();
					break;
				case "qp":
					ext = lyConfig.getFullScreenId();
					break;
				case "banner":
					ext = lyConfig.getBannerId();
					break;
				case "jl":
					ext = lyConfig.getRewardId();
					break;
			}
		}
		LySdkController.getInstance().reportLog(eventId, eventLabel, ext);
	}

	//-----------------------------------------------LY User service----------------------------------------------

	public void loginLySDK(String sToken){
		Log.d(TAG, "loginLySDK: login sdk");
		LySdkController.getInstance().loginLySDK(sToken);
	}

	//用户是否点击了下载游戏按钮
	public void sendDownloadAppCmd() {
		LySdkController.getInstance().sendDownloadAppCmd();
	}

	//用户是否点击了打开游戏按钮
	public void sendOpenAppCmd() {
		LySdkController.getInstance().sendOpenAppCmd();
	}

	//尝试保存用户信息
	public void saveUserInfo(String userInfoJsonStr, String cpUserId) {
		LySdkController.getInstance().saveUserInfo(userInfoJsonStr, cpUserId);
	}
	//-----------------------------------------------LY User service----------------------------------------------

	//-----------------------------------------------云手机部分 定义----------------------------------------------
	public int isCloudDevice() {
		return LySdkController.getInstance().isCloudDevice();
	}
	//-----------------------------------------------云手机部分 定义-----------------------------------------------

	//-----------------------------------------------LY ad service----------------------------------------------

	//查询是否有全屏广告
	public int isFullScreenAdReady() {
		// Unity receives readiness as 1 or 0 rather than as a boolean.
		return (LySdkController.getInstance().isFullScreenAdReady(TAG, this)) ? 1 : 0;
	}

	//显示全屏广告
	public void showFullScreenAd(IFullScreenVideoController fullController, final String TAG, String jsCallbackStr) {
		Log.v(TAG, "showFullScreenAd. showFlag=" + jsCallbackStr);
		runOnUiThread(() -> {
			fullController.show(new IFullScreenVideoAdCallback() {
				//view state event listener
				@Override
				public void onAdShow() {
					Log.v(TAG, "onAdShow: ");
				}

				@Override
				public void onAdClick() {
					Log.v(TAG, "onAdClick: ");
				}

				@Override
				public void onAdClose() {
					Log.v(TAG, "onAdClose: ");
					String jsonStr = genFullScreenJsonStr(jsCallbackStr, 0);
					notifyUnity(jsonStr);
					Log.v(TAG, jsonStr);
					// The 1 or 0 result is discarded; the readiness check is called for its
					// effect, so the next ad starts caching.
					isFullScreenAdReady();
				}
			});
		});
	}

	public void showFullScreenAd(String jsShowFlag) {
		LySdkController.getInstance().showFullScreenAd(TAG, jsShowFlag);
	}

	//查询是否有插屏广告
	public int isInterstitialAdReady() {
		return (LySdkController.getInstance().isInterstitialAdReady(TAG, this)) ? 1 : 0;
	}

	//显示插屏广告
	public void showInterstitialAd(IInterstitialAdController interController, final String TAG, final String jsCallbackStr) {
		Log.v(TAG, "showInterstitialAd. showFlag=" + jsCallbackStr);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				interController.show(new IInterstitialAdPlayCallback() {
					@Override
					public void onAdShow() {
						Log.d(TAG, "onAdShow: ");
					}

					@Override
					public void onAdClick() {
						Log.d(TAG, "onAdClicked: ");
					}

					@Override
					public void onAdClose() {
						Log.d(TAG, "onAdClose: ");
						String jsonStr = genInterstitialJsonStr(jsCallbackStr, 0);
						notifyUnity(jsonStr);
						Log.v(TAG, jsonStr);
						isInterstitialAdReady();//插屏观看后重新刷新缓存
					}
				});

			}
		});
	}

	public void showInterstitialAd(String jsShowFlag) {
		LySdkController.getInstance().showInterstitialAd(TAG, jsShowFlag);
	}

	//查询是否有激励广告
	public int isRewardVideoReady() {
		return (LySdkController.getInstance().isRewardVideoReady(TAG, this)) ? 1 : 0;
	}

	//显示激励广告
	public void showRewardVideo(String jsShowFlag) {
		LySdkController.getInstance().showRewardVideo(TAG, jsShowFlag);
	}

	/**
	 * Unity is notified only from onRewarded, with a rewardVideoResult of error 0 and isReward
	 * true. Closing the video without a reward sends nothing to Unity; close only starts caching
	 * the next video.
	 */
	public void showRewardVideo(IRewardVideoController rewardController, final String TAG, final String jsCallbackStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rewardController.show(new IRewardVideoPlayCallback() {
					@Override
					public void onAdShow() {
						Log.v(TAG, "rewardAd onAdShow");
					}

					@Override
					public void onInterTriggered() {
						Log.v(TAG, "rewardAd onInterTriggered");
					}

					@Override
					public void onAdClose() {
						Log.v(TAG, "rewardAd onAdClose + ");
						isRewardVideoReady();//激励观看后重新刷新缓存
					}

					@Override
					public void onVideoComplete() {
						Log.v(TAG, "rewardAd onVideoComplete");
					}

					@Override
					public void onRewarded() {
						Log.d(TAG, "onRewarded: ");
						String jsonStr = genRewardVideoJsonStr(jsCallbackStr, 0, true);
						instance.notifyUnity(jsonStr);
						Log.v(TAG, jsonStr);
					}
				});
			}
		});
	}

	//获取游戏存档
	public void getGameRecord(String triggerFlag, String key) {
		Log.d(TAG, "getGameRecord: request incoming");
		LySdkController.getInstance().getGameRecord(key, triggerFlag);
	}

	//保存游戏存档
	public void saveGameRecord(String triggerFlag, String key, String value) {
		// Reordered the same way: the controller takes key, value, then triggerFlag.
		LySdkController.getInstance().saveGameRecord(key, value, triggerFlag);
	}

	//批量保存游戏存档
	public void saveGameDataBatch(String triggerFlag, String record) {
		Log.v(TAG, "saveGameDataBatch " + triggerFlag);
		LySdkController.getInstance().saveGameDataBatch(TAG, record, triggerFlag);
	}

	//加载并显示Banner广告
	private void loadAndShowBanner(IBannerAdController bannerAdController) {
		if (bannerAdController == null) {
			Log.d(TAG, "loadAndShowBanner: controller is null");
			return;
		}
		bannerAdController.show(new IBannerAdCallback() {
			@Override
			public void onAdClick() {
				Log.v(TAG, "onAdClick: banner");
			}

			@Override
			public void onAdShow() {
				Log.v(TAG, "onAdShow: banner");
				clearBannerController();
				isBannerReady();
			}
		});
	}

	/**
	 * A value of 1 turns auto-repeat on; any other value turns it off.
	 */
	public void switchRepeatBannerAd(int isCanAutoShow) {
		isCanRepeatBanner = (isCanAutoShow == 1);
		// 开启时只启动一次循环；关闭后循环在下一次计时到达时停止
		if (isCanRepeatBanner && !isRepeatBannerLooping) {
			isRepeatBannerLooping = true;
			runOnUiThread(() -> repeateShowBannerAd());
		}
	}

	/**
	 * Shows the cached banner now, then every 10000 ms closes it and shows again, rescheduling
	 * itself while isCanRepeatBanner stays true. The Handler uses the calling thread's looper,
	 * which is the main thread: switchRepeatBannerAd starts the loop through runOnUiThread, and
	 * later ticks run on that handler.
	 */
	private void repeateShowBannerAd() {
		showBannerAd(1, "");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isCanRepeatBanner) {
					// The show after the close succeeds only if a new banner has finished loading
					// since the previous one was displayed. Otherwise it returns 0 and starts or
					// waits on a load.
					showBannerAd(0, "");
					showBannerAd(1, "");
					repeateShowBannerAd();
				} else {
					isRepeatBannerLooping = false;
				}
			}
		}, 1000 * 10);
	}

	//查询是否有Banner广告
	public int isBannerReady() {
		Log.v(TAG, "isBannerReady(); banner_id = " + lyConfig.getBannerId());
		if (mIsBannerAdCaching.get()) {
			Log.d(TAG, "isBannerReady: bannerAd is caching, please wait");
			return 0;
		}
		if (bannerControllerRef.get() != null) {
			Log.d(TAG, "isBannerReady: bannerAd is cached");
			return 1;
		}
		// This timer clears the caching flag after 10 s, so a load that never calls back cannot
		// block later requests. A new load drops the earlier load's timer.
		mBannerReleaseHandler.removeCallbacksAndMessages(null);
		mBannerReleaseHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsBannerAdCaching.set(false);
			}
		}, 1000 * 10);
		Log.d(TAG, "isBannerReady: no banner cached, ready to get one");
		// The flag is set before loadBannerAd, so a callback that clears it during the call is not
		// overwritten afterward.
		mIsBannerAdCaching.set(true);
		reportLog("action_game_ad_req", "banner", lyConfig.getBannerId());
		LySdk.loadBannerAd(MainActivity.this, mBannerContainer, lyConfig.getBannerId(), new IBannerAdLoadCallback() {
			@Override
			public void onFailed(int bannerError, String msg) {
				ToastUtils.ShowDebugToast(MainActivity.this, " banner广告缓存失败", true);
				Log.v(TAG, "isBannerReady : bannerAd onFailed msg = " + msg);
				mIsBannerAdCaching.set(false);
				// A failed load is reported to Unity as a bannerResult with error 9999 and
				// showFlag "showHint"; no retry is made here.
				String jsonStr = instance.genBannerJsonStr("showHint", 9999);
				instance.notifyUnity(jsonStr);
				Log.v(TAG, jsonStr);
				Log.d(TAG, "isBannerReady : onFailed: " + lyConfig.getBannerId() + " " + bannerError + " " + msg);
			}

			@Override
			public void onLoaded(IBannerAdController bannerAdController) {
				ToastUtils.ShowDebugToast(MainActivity.this, " banner广告已缓存", true);
				bannerControllerRef.set(bannerAdController);
				mIsBannerAdCaching.set(false);
				Log.v(TAG, "isBannerReady : bannerAd onLoaded");
			}
		}, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		return (bannerControllerRef.get() != null) ? 1 : 0;
	}

	/**
	 * Flag 1 reports a play event with ext "/" and tries to show the cached controller, read
	 * before the long form's readiness check runs. Any other flag empties the container and
	 * returns 1.
	 */
	public int showBannerAd(int iShowFlag, String jsShowFlag) {
		Log.d(TAG, "showBannerAd Short: " + iShowFlag + " " + jsShowFlag);
		if (iShowFlag == 1) {
			reportLog("action_game_ad_play", "bannerplay", "/");
			return showBannerAd(bannerControllerRef.get(), TAG, iShowFlag, jsShowFlag);
		} else {
			closeBanner();
			return 1;
		}
	}


	/**
	 * Returns 0 when no banner is cached, and that readiness check may start a load. Otherwise it
	 * returns 1 and either shows on the UI thread (flag 1) or closes.
	 */
	public int showBannerAd(IBannerAdController bannerController, final String TAG, int iShowFlag, final String jsShowFlag) {
		Log.d(TAG, "showBannerAd Long: " + iShowFlag + " " + jsShowFlag);
		if (isBannerReady() != 1) {
			// 不显示失败回调
			return 0;
		}
		if (iShowFlag == 1) {
			runOnUiThread(() -> {
				loadAndShowBanner(bannerController);
			});
		} else {
			closeBanner();
		}
		return 1;
	}

	private void clearBannerController() {
		bannerControllerRef.set(null);
	}

	/**
	 * Removes only the banner views. The cached controller is left in place, so a banner that was
	 * loaded but not yet shown stays available.
	 */
	private void closeBanner() {
		if (mBannerContainer != null) {
			runOnUiThread(() -> {
				mBannerContainer.removeAllViews();
			});
		}

	}


	/**
	 * Reads the ck_channel asset with a single read of at most 128 bytes, decoded with the
	 * platform default charset, so longer content is cut. A missing asset ends in the catch and
	 * yields "". An empty asset also yields "", because read returns -1 and the String constructor
	 * rejects that length.
	 */
	public String getChannelString() {
		try (InputStream inputStream = getAssets().open("ck_channel")) {
			byte[] byteStream = new byte[128];
			int len = inputStream.read(byteStream);
			return new String(byteStream, 0, len);
		} catch (Exception e) {
			Log.w(TAG, "getChannelString: " + e.getMessage());
			return "";
		}
	}

	public void showDebugToast(String title, String jsonStr) {
		ToastUtils.ShowDebugToast(this, title + " " + jsonStr, true);
	}

	//----------------------------------Unity调用接口-----------------------------------------------
	//调用UnitySDK端的函数
	public void callUnityFunc(String unityObject, String method, String parameter) {
		Log.d(TAG, "callUnityFunc: " + unityObject + "  " + method + "  " + parameter);
		UnityPlayer.UnitySendMessage(unityObject, method, parameter);
	}

	/**
	 * Every result JSON reaches Unity through this fixed receiver object and method name.
	 */
	public void notifyUnity(String jsonStr) {
		callUnityFunc("NativeCallReceiver", "onNativeMsg", jsonStr);
	}

	//生成notifyUnity所需的JsonStr
	public String genRewardVideoJsonStr(String showFlag, int errorCode, boolean isReward) {
		JSONObject reward = new JSONObject();
		try {
			reward.put("msgType", "rewardVideoResult");
			if (errorCode == 0) {
				reward.put("error", 0);
				reward.put("isReward", isReward);
			} else {
				reward.put("error", errorCode);
				reward.put("isReward", false);
			}
			reward.put("showFlag", showFlag);
		} catch (JSONException e) {
			return "{}";
		}
		return reward.toString();
	}

	/**
	 * Same shape as the reward message but without isReward: msgType, error and showFlag, or "{}"
	 * on JSONException. The full-screen and banner builders below differ only in msgType.
	 */
	public String genInterstitialJsonStr(String showFlag, int errorCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("msgType", "interstitialResult");
			if (errorCode == 0) {
				json.put("error", 0);
			} else {
				json.put("error", errorCode);
			}
			json.put("showFlag", showFlag);
		} catch (JSONException e) {
			return "{}";
		}
		return json.toString();
	}

	public String genFullScreenJsonStr(String showFlag, int errorCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("msgType", "fullScreenResult");
			if (errorCode == 0) {
				json.put("error", 0);
			} else {
				json.put("error", errorCode);
			}
			json.put("showFlag", showFlag);
		} catch (JSONException e) {
			return "{}";
		}
		return json.toString();
	}

	public String genBannerJsonStr(String showFlag, int errorCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("msgType", "bannerResult");
			if (errorCode == 0) {
				json.put("error", 0);
			} else {
				json.put("error", errorCode);
			}
			json.put("showFlag", showFlag);
		} catch (JSONException e) {
			return "{}";
		}
		return json.toString();
	}


	public int isLocalGameInstall() {
		return LySdkController.getInstance().isLocalGameInstall();
	}

	public void closeGame() {
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());

		System.exit(0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed for both press and release, so it reaches neither Unity's view
		// nor onBackPressed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		//do nothing
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LySdkController.getInstance().unregisterLySdkEventListener();
	}

	/**
	 * Warms all four ad types by calling each readiness check and ignoring the 1 or 0 results.
	 */
	public void cacheAds() {
		isInterstitialAdReady();
		isRewardVideoReady();
		isBannerReady();
		isFullScreenAdReady();
	}

	/**
	 * Returns a constant empty string, as splashAdSuccess returns a constant 1; neither reads any
	 * state.
	 */
	public String getGameConfig() {
		return "";
	}

	public int splashAdSuccess() {
		return 1;
	}
}
