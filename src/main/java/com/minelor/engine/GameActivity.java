/*
 * Hosts the game. onCreate stores the activity in a static field and builds a never-started
 * UnityGLThread whose queue holds engine jobs until the engine's thread takes it over. It then
 * lets the parent create the Unity player, moves the player into a MyRelativeLayout, and starts
 * the helper classes, Google Play billing and two connectivity probes. Public methods start
 * purchases, drive the accelerometer, dialogs and brightness, and send tracking events. Results
 * meant for the engine, such as a failed purchase or an accelerometer reading, go back through
 * queueOnGLThread. Lifecycle callbacks pass resume, pause, back, activity results and destroy on
 * to the helpers.
 */
package com.minelor.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.google.fcm.InvasionFirebaseMessagingService;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.db.DBUtils;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.socail.FacebookInterface;
import com.minelor.engine.utils.store.StoreUtils;
import com.minelor.engine.utils.store.util.BillingClientLifecycle;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.view.MyRelativeLayout;
import com.mobileapptracker.MobileAppTracker;
import com.umeng.analytics.MobclickAgent;
import com.wizzo.sdk.WizzoTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's activity: shows the Unity player inside the game layout, starts the engine's helpers,
 * billing and the connectivity probes, and passes the activity's moments on to the engine.
 */
public class GameActivity extends UnityPlayerNativeActivity {
	private static final String TAG = "GameActivity";

	/**
	 * Preference keys whose stored URL overrides the matching probe URL string resource; see
	 * startProbe.
	 */
	public static final String KEY_GOOGLE_PROBE_URL = "GOOGLE_PROBE_URL";
	public static final String KEY_GATEWAY_PROBE_URL = "GATEWAY_PROBE_URL";
	/**
	 * Dialog id that onCreateDialog turns into the billing-not-supported dialog.
	 */
	public static final int DIALOG_BILLING_NOT_SUPPORTED = 6;

	/**
	 * Set at the start of onCreate and never cleared in this class. gameHandler and UnityGLThread
	 * read it, so both see null until the first onCreate has run.
	 */
	public static GameActivity gameActivity;
	public static int googleStatus = 0;
	public static int gatewayStatus = 0;
	public static Boolean sGameRestart = false;
	public static Boolean sTextInputInited = false;

	static {
		// Runs once when the class loads, before any activity instance exists. If the native
		// library is missing, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("game");
	}

	/**
	 * queueOnGLThread writes here, and also into mGLView's queue when that is set.
	 */
	public UnityGLThread uGLThread;
	public GLSurfaceView mGLView;
	public HashMap<String, String> mHashMap = new HashMap<String, String>();
	/**
	 * BuyItem needs an entry for the sku; without one the purchase fails at once.
	 */
	public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * Purchases waiting for the game's verdict. ConfirmOrder either consumes them or drops them,
	 * and empties the list in both cases.
	 */
	public List<Purchase> mConfirmList = new ArrayList<Purchase>();
	/**
	 * Subscription skus: the subs_skus resource read at startup, plus any sku bought through
	 * BuyItem with isSub true.
	 */
	public List<String> subList = new ArrayList<String>();

	private MyRelativeLayout mGameLayout;
	private BillingClientLifecycle mBillingClientLifecycle;
	private SensorEventListener mAccelerometerListener;

	/**
	 * Bound to the main looper, so its messages are handled on the UI thread whichever thread
	 * sends them.
	 */
	public static Handler gameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1000 to 1003 only log the unzip state; 1002 carries the progress in arg1.
			case 1000:
				DebugUtil.LogInfo(TAG, "unzip started");
				break;
			case 1001:
				DebugUtil.LogErr(TAG, "unzip failed");
				break;
			case 1002:
				DebugUtil.LogInfo(TAG, "unzip progress: " + msg.arg1);
				break;
			case 1003:
				DebugUtil.LogInfo(TAG, "unzip done");
				break;
			// 1004 keeps the screen on and 1005 lets it sleep again. Both do nothing when no
			// activity has been created.
			case 1004:
				if (gameActivity != null) {
					gameActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			case 1005:
				if (gameActivity != null) {
					gameActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first because UnityGLThread's constructor reads gameActivity.uGLThread to find the
		// waiting queue, so every engine thread made from now on can take it over.
		gameActivity = this;
		// keeps what is queued for the engine until its first call makes its thread
		uGLThread = new UnityGLThread(false);
		// The parent requests no title and creates UnityPlayerInstance, which must exist before
		// the next lines add it to the game layout.
		super.onCreate(savedInstanceState);

		// the player goes from the content view into the game layout
		mGameLayout = new MyRelativeLayout(this);
		setContentView(mGameLayout);
		mGameLayout.addView(UnityPlayerInstance, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The last four helpers are purged in onDestroy in this same order, after billing is
		// destroyed.
		DataUtils.initGameSettings();
		CommonUtils.init();
		StoreUtils.init();
		NotificationUtils.init();
		DBUtils.init();

		// The array is looked up by name. If it is missing, getArrayId returns 0 and
		// getStringArray throws Resources.NotFoundException.
		subList.addAll(Arrays.asList(getResources().getStringArray(ResUtil.getArrayId(this, "subs_skus"))));
		// This same object is resumed in onResume and destroyed in onDestroy.
		mBillingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
		mBillingClientLifecycle.startSetup();
		mBillingClientLifecycle.create();

		if (DataUtils.isAppVersionExpired()) {
			DataUtils.unzipGameData();
		}

		// Both probes start at once and run independently.
		startProbe(KEY_GOOGLE_PROBE_URL, "google_probe_url", "Google");
		startProbe(KEY_GATEWAY_PROBE_URL, "gateway_probe_url", "GateWay");
	}

	/**
	 * The probe's URL is a setting: the preference under key, else the string resource.
	 */
	private void startProbe(String key, String resName, String flag) {
		// For example, with no GOOGLE_PROBE_URL preference stored, the URL comes from the
		// google_probe_url string.
		String url = DataUtils.getSharedPreferences().getString(key, getString(ResUtil.getStringId(this, resName)));
		httpTask task = new httpTask();
		task.setUrl(url, flag);
		// THREAD_POOL_EXECUTOR lets the two probes run in parallel instead of one after the other
		// on AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is true exactly between onResume and onPause.
		InvasionFirebaseMessagingService.foreground = true;
		CommonUtils.onLuaResume();
		mBillingClientLifecycle.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		InvasionFirebaseMessagingService.foreground = false;
		CommonUtils.onLuaPause();
	}

	@Override
	protected void onDestroy() {
		mBillingClientLifecycle.destroy();
		// Removes the sensor listener, so no further readings are queued for a destroyed activity.
		enableAccelerometer(false, 0);
		CommonUtils.purge();
		StoreUtils.purge();
		NotificationUtils.purge();
		DBUtils.purge();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never finishes the activity here; CommonUtils decides what
		// it does.
		CommonUtils.onBackKeyPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both handlers receive every result, whatever the request code.
		CommonUtils.onActivityResult(requestCode, resultCode, data);
		FacebookInterface.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only this id is built here: a title and an OK button that just closes the dialog. Any
		// other id goes to the parent.
		if (id == DIALOG_BILLING_NOT_SUPPORTED) {
			return new AlertDialog.Builder(this)
					.setTitle(ResUtil.getStringId(this, "dialog_title_billing_not_supported"))
					.setPositiveButton(ResUtil.getStringId(this, "ok"), null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	public static boolean isChina() {
		// Decided by the default locale's country, not by network or SIM. For example, a zh_CN
		// locale gives true and zh_TW gives false.
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}

	public static MobileAppTracker GetMAT() {
		return MobileAppTracker.getInstance();
	}

	public MyRelativeLayout getGameLayout() {
		return mGameLayout;
	}

	public int getAppVersionCode() {
		try {
			// Returns 0 when the package cannot be found.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
			return 0;
		}
	}

	// Store
	public void BuyItem(String sku) {
		BuyItem(sku, false);
	}

	public void BuyItem(String sku, boolean isSub) {
		// HashMap.get(null) returns null, so a call from Pay with no productId also lands in this
		// failure branch.
		SkuDetails skuDetails = mSkuMap.get(sku);
		if (skuDetails == null) {
			DebugUtil.LogErr(TAG, "BuyItem: no details for " + sku);
			// The failure is reported on the engine's thread, not on the caller's.
			queueOnGLThread(new Runnable() {
				public void run() {
					StoreUtils.transactionFailed(true);
				}
			});
			return;
		}
		// Records the sku as a subscription, so the next querySkuDetails also asks for it as SUBS.
		// A sku already in the list is not added twice.
		if (isSub && !subList.contains(sku)) {
			subList.add(sku);
		}
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		mBillingClientLifecycle.launchBillingFlow(this, params);
	}

	/**
	 * params: key|#|value pairs, keys productId and isSub (0 or 1).
	 */
	public void Pay(String params) {
		// The separator is the literal |#|. For example, productId|#|gem_100|#|isSub|#|1 splits
		// into productId, gem_100, isSub, 1, giving sku gem_100 and isSub true.
		String[] pairs = params.split("\\|#\\|");
		String sku = null;
		boolean isSub = false;
		// Keys sit at even indexes. A trailing key with no value is dropped by the i + 1 bound,
		// unknown keys are skipped, and a repeated key keeps its last value. Any isSub value other
		// than 0 means true.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i].equals("productId")) {
				sku = pairs[i + 1];
			} else if (pairs[i].equals("isSub")) {
				isSub = !pairs[i + 1].equals("0");
			}
		}
		BuyItem(sku, isSub);
	}

	public void queryItem() {
		mBillingClientLifecycle.queryPurchases();
	}

	public void querySkuDetails() {
		// In-app skus come from the inapp_skus resource. Subscriptions come from a copy of
		// subList, so later additions do not change the list already handed over.
		List<String> inapp = Arrays.asList(getResources().getStringArray(ResUtil.getArrayId(this, "inapp_skus")));
		mBillingClientLifecycle.querySkuDetails(BillingClient.SkuType.INAPP, inapp);
		mBillingClientLifecycle.querySkuDetails(BillingClient.SkuType.SUBS, new ArrayList<String>(subList));
	}

	/**
	 * The game has confirmed the purchases sent for verification: consume them (acknowledge the
	 * subscriptions) when confirmed, and clear the list.
	 */
	public void ConfirmOrder(boolean confirmed) {
		if (confirmed) {
			for (Purchase purchase : mConfirmList) {
				mBillingClientLifecycle.consume(purchase);
			}
		}
		// The list is cleared even when not confirmed, so a later call never consumes these
		// purchases.
		mConfirmList.clear();
	}

	/**
	 * Posts the same job to each queue that exists; when neither is set, the job is dropped.
	 */
	protected void queueOnGLThread(Runnable job) {
		if (uGLThread != null) {
			uGLThread.queueEvent(job);
		}
		if (mGLView != null) {
			mGLView.queueEvent(job);
		}
	}

	// Device
	public void enableAccelerometer(boolean enable, float updateRate) {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Any earlier listener is removed first, so repeated calls never leave two listeners, and
		// enable false only removes it.
		if (mAccelerometerListener != null) {
			sm.unregisterListener(mAccelerometerListener);
			mAccelerometerListener = null;
		}
		if (!enable) {
			return;
		}
		mAccelerometerListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Copied into finals because the job runs later on another thread and needs this
				// event's values.
				final float x = event.values[0];
				final float y = event.values[1];
				final float z = event.values[2];
				queueOnGLThread(new Runnable() {
					public void run() {
						com.minelor.engine.utils.gl.GL2JNILib.accelerometerEvent(x, y, z);
					}
				});
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// updateRate is in updates a second
		int period = updateRate > 0 ? (int) (1000000 / updateRate) : SensorManager.SENSOR_DELAY_GAME;
		// registerListener takes either a period in microseconds or a SENSOR_DELAY constant. For
		// updateRate 50 the period is 1000000 / 50 = 20000 µs; a rate of 0 or less falls back to
		// SENSOR_DELAY_GAME.
		sm.registerListener(mAccelerometerListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), period);
	}

	public void ExitGame() {
		new AlertDialog.Builder(this)
				.setMessage(getString(ResUtil.getStringId(this, "exit_game_tip")))
				.setPositiveButton(ResUtil.getStringId(this, "ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button finishes the activity; the negative one just
						// closes the dialog.
						finish();
					}
				})
				.setNegativeButton(ResUtil.getStringId(this, "no"), null)
				.show();
	}

	public void changeAppBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Range 0 to 1. A negative value such as BRIGHTNESS_OVERRIDE_NONE (-1) goes back to
		// following the system setting.
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	public float getAppBrightness() {
		// Gives -1 (BRIGHTNESS_OVERRIDE_NONE) until changeAppBrightness sets a value, since that
		// is the window's default.
		return getWindow().getAttributes().screenBrightness;
	}

	// Tracking
	public void AppsflyerTrackEvent(String type, String key, String value) {
		// key is the event name, and the single event value is stored under type.
		AppsFlyerLib.getInstance().trackEvent(this, key, Collections.<String, Object>singletonMap(type, value));
	}

	public void WizzoEvent(String type, String key, String value) {
		WizzoTracker.event(this, type, key, value);
	}

	public void WizzoTrackEvent(String type, String key, String value) {
		WizzoTracker.trackEvent(this, type, key, value);
	}

	public void GoogleAdwordsTrackEvent(String type, String key, String value) {
		AdWordsConversionReporter.reportWithConversionId(this, key, type, value, true);
	}

	public void UmengTrackEvent(String type, String key, String value) {
		// type is not used for Umeng.
		MobclickAgent.onEvent(this, key, value);
	}
}
