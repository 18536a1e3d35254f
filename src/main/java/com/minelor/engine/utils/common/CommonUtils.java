package com.minelor.engine.utils.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.MyUnityPlayer;
import com.minelor.engine.UnityPlayerNativeActivity;
import com.minelor.engine.utils.alert.CustomAlertDialog;
import com.minelor.engine.utils.camera.MyCameraActivity;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.scancode.QRCodeScanActivity;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.engine.utils.view.MyRelativeLayout;
import com.minelor.engine.utils.webview.WebViewUtils;
import com.minelor.facebook.FacebookAppEventLogger;
import com.minelor.reignofwar.CustomGameActivity;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import diff.strazzere.anti.emulator.FindEmulator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	private static final boolean DEBUG = true;
	

	private static final String TAG = "CommonUtils";
	
	public static final int SCAN_QR_REQUEST_CODE = 25001;
	public static final int NO_WEIXIN_SDK_SHARE_REQUEST_CODE = 25002;

	private static final long REGISTER_XG_DELAY = 120000L;


	private static HashMap<String, Object> customMetadata = new HashMap<String, Object>();

	private static String GLThreadLock = "";
	private static volatile boolean isMainThreadFinished = false;

	private static DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, final int which) {
			// click ok to dismiss ,think not continue in C++ thread
			final CustomAlertDialog alert = (CustomAlertDialog) dialog;
			final int alertTag = alert.getAlertTag();
			Runnable tmp = new Runnable() {
				public void run() {
					if (which == DialogInterface.BUTTON_POSITIVE)// call GE to execute
						// lua code
						callLuaOnAlertViewCanceled(alertTag);
					else if (which == DialogInterface.BUTTON_NEUTRAL)
						callLuaSendReport(alertTag);
				}
			};
			if (null != GameActivity.gameActivity) {
				if (null != GameActivity.gameActivity.uGLThread)
					GameActivity.gameActivity.uGLThread.queueEvent(tmp);
				if (null != GameActivity.gameActivity.mGLView)
					GameActivity.gameActivity.mGLView.queueEvent(tmp);
			    }			
		}
	};

	public static void init() {
		initJNI();
	}

	public static void EnableCleanEvent(boolean enable) {
		if (UnityPlayerNativeActivity.UnityPlayerInstance != null) {
			MyUnityPlayer.IsEnableCleanEvent = enable;
		}
	}

	public static void OpenMuper(final String param) {
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					Map<String, String> config = new HashMap<String, String>();
					
					String[] params = param.split("\\|#\\|");
					for (int i = 0; i < params.length; i += 2) {
						config.put(params[i], params[i + 1]);
						Log.v(TAG, params[i] + " : " + params[i + 1]);
					}
					String pkgName = config.get("pkgName");

					boolean success = isAppInstalled(pkgName);

					if (success) {
						TelephonyManager TelephonyMgr;
						TelephonyMgr = (TelephonyManager) GameActivity.gameActivity.getSystemService(Context.TELEPHONY_SERVICE);
						String szImei = TelephonyMgr.getDeviceId();
						if (szImei == null) {
							szImei = "";
						}
						Log.v(TAG, "szImei : " + szImei);
						String welcomeActivity = config.get("WelcomeActivity");
						ComponentName comp = new ComponentName(pkgName,	welcomeActivity);
						Intent intent = new Intent();
						intent.setComponent(comp);
						intent.setAction("android.intent.action.VIEW");
						String version = config.get("version");
						intent.putExtra("version", version);
						String merId = config.get("merId");
						intent.putExtra("merId", merId);
						String merSerialNum = config.get("merSerialNum");
						intent.putExtra("merSerialNum", merSerialNum);
						String merUserId = config.get("merUserId");
						intent.putExtra("merUserId", merUserId);
						intent.putExtra("facilityId", szImei);
						String operateType = config.get("operateType");
						intent.putExtra("operateType", operateType) ;
						String operateId = config.get("operateId");
						intent.putExtra("operateId", operateId) ;

						GameActivity.gameActivity.startActivity(intent);
						
					} else {
						boolean debugDownLoad = false;
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						TelephonyManager TelephonyMgr;
						TelephonyMgr = (TelephonyManager) GameActivity.gameActivity.getSystemService(Context.TELEPHONY_SERVICE);
						String szImei = TelephonyMgr.getDeviceId();
						if (szImei == null) {
							szImei = "";
						}
						Log.v(TAG, "szImei : " + szImei);
						String lastJumpStr = config.get("lastJumpStr");
						StringBuilder urlSB = new StringBuilder();
						
						if (debugDownLoad) {
							String urlD = config.get("urlD");
							urlSB.append(urlD);
						} else {
							String url = config.get("downLoadUrl") + szImei + lastJumpStr;
							urlSB.append(url);
						}
						Uri content_url = Uri.parse(urlSB.toString());
						Log.v(TAG, "content_url: " + content_url);
						intent.setData(content_url);
						GameActivity.gameActivity.startActivity(intent);
					}
				}
			});
		}
	}

	public static boolean isAppInstalled(String packageName) {
		if (GameActivity.gameActivity != null) {
			PackageManager packageManager = GameActivity.gameActivity.getPackageManager();
			List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
			if (pinfo != null) {
				for (int i = 0; i < pinfo.size(); i++) {
					String pn = pinfo.get(i).packageName;
					if (pn.equals(packageName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void ShowFAQSection(final int publishId) {
		Log.d(TAG, "ShowFAQSection publishId: " + publishId);
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					Support.showFAQSection(GameActivity.gameActivity, ""
							+ publishId);
				}
			});
		}
	}

	public static void ShowSingleFAQ(final int publishId) {
		Log.d(TAG, "ShowSingleFAQ publishId: " + publishId);
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					Support.showSingleFAQ(GameActivity.gameActivity, ""
							+ publishId);
				}
			});
		}
	}

	/**
	 * @param param
	 *            key|#|value pairs, keys: userid, username, vip_level,
	 *            feed_back, publish_id
	 */
	public static void ContactUs(final String param) {
		Log.d(TAG, "ContactUs param: " + param);
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					HashMap<String, Object> config = new HashMap<String, Object>();

					int vip = 0;
					int feed_back = 0;
					int publishId = -1;
					String[] params = param.split("\\|#\\|");
					for (int i = 0; i < params.length; i += 2) {
						if (params[i] != null
								&& params[i].compareToIgnoreCase("vip_level") == 0) {
							try {
								vip = Integer.parseInt(params[i + 1]);
							} catch (NumberFormatException e) {
							}
						}
						if (params[i] != null
								&& params[i].compareToIgnoreCase("feed_back") == 0) {
							try {
								feed_back = Integer.parseInt(params[i + 1]);
							} catch (NumberFormatException e) {
							}
						}
						if (params[i] != null
								&& params[i].compareToIgnoreCase("publish_id") == 0) {
							try {
								publishId = Integer.parseInt(params[i + 1]);
							} catch (NumberFormatException e) {
								publishId = -1;
							}
						}
					}
					String userid = "";// id,
					String username = "";// name
					for (int i = 0; i < params.length; i += 2) {
						if (params[i] != null
								&& params[i].compareToIgnoreCase("userid") == 0) {
							userid = params[i + 1];
						}
						if (params[i] != null
								&& params[i].compareToIgnoreCase("username") == 0) {
							username = params[i + 1];
						}
					}
					Log.d(TAG, "Core.login param: " + userid + "<>" + username);
					Core.login(userid, username, "");
					Core.setNameAndEmail(username, "");

					Log.d(TAG, "vip: " + vip);
					if (vip > 0)
						config.put("enableContactUs",
								Support.EnableContactUs.ALWAYS);
					else
						config.put("enableContactUs",
								Support.EnableContactUs.AFTER_VIEWING_FAQS);
					config.put("gotoConversationAfterContactUs", true);
					config.put("showConversationResolutionQuestion", false);
					config.put("showSearchOnNewConversation", true);
					// add metadata
					config.put("hs-custom-metadata", customMetadata);

					if (publishId >= 0)
						Support.showSingleFAQ(GameActivity.gameActivity, ""
								+ publishId, config);
					else if (feed_back > 0)
						Support.showConversation(GameActivity.gameActivity,
								config);
					else
						Support.showFAQs(GameActivity.gameActivity, config);
				}
			});
		}
	}

	public static void SetContactParam(String param) {
		Log.d(TAG, "SetContactParam param: " + param);
		String[] params = param.split("\\|#\\|", -1);
		if (params == null)
			return;
		customMetadata.clear();
		for (int i = 0; i < params.length; i += 2) {
			Log.d(TAG,
					"addMetadata param: " + params[i] + "===" + params[i + 1]);

			if (params[i].compareToIgnoreCase("hs_tags") == 0) {
				String[] tags = params[i + 1].split(",");
				customMetadata.put("hs-tags", tags);
			} else
				customMetadata.put(params[i], params[i + 1]);
		}
	}

	public static void killSelf() {
		try {
			DebugUtil.LogErr(TAG, "Some error occured, kill self");
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		} catch (Exception e) {
		}
	}

	public static String getAppVersion() {
		if (CustomGameActivity.sInstance != null)
			CustomGameActivity.sInstance.HideSplash();

		return DeviceInfo.getVersionName();
	}

	public static String getTimeZone() {
		return DeviceInfo.getTimeZone();
	}

	public static String getUDID() {
		return DeviceInfo.getUdid();
	}

	public static String getAndroidID() {
		return DeviceInfo.getAndroidId();
	}

	public static String getADID() {
		return DeviceInfo.getAdid();
	}

	public static String getDeviceID() {
		return DeviceInfo.getDeviceID();
	}

	public static String getMacAddress() {
		return DeviceInfo.getMacAddress().replace(":", "-");
	}
	
	public static String GetManufacturer() {
		System.out.println("getManufacturer: " + Build.MANUFACTURER);
		return Build.MANUFACTURER;
	}

	public static void GoToPermissionSet() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (CustomGameActivity.sInstance != null)
					CustomGameActivity.sInstance.GoToPermissionSet();
				System.out.println("GoToPermissionSet............");
			}
			
		});
		
	}

	public static int checkPermission(String permission) {
		int result = PackageManager.PERMISSION_DENIED;
		if (CustomGameActivity.sInstance != null)
			result = CustomGameActivity.sInstance.checkPermission(permission);
		System.out.println("checkPermission............permission: " + permission + " result: " + result);
		return result;
	}

	public static void requestPermission(String permission) {
		System.out.println("requestPermission............permission: " + permission);
		if (CustomGameActivity.sInstance != null)
			CustomGameActivity.sInstance.requestPermission(permission);		
	}

	public static void vibrateFeedback(String patternStr, String repeatStr) {
		if (CustomGameActivity.sInstance != null) {
			String []strs = patternStr.split(",");
			int repeat = Integer.parseInt(repeatStr);
			long []pattern = new long[strs.length];
			for (int i = 0; i < strs.length; i++) {
				pattern[i] = Integer.parseInt(strs[i]);
			}
			CustomGameActivity.sInstance.vibrateFeedback(pattern, repeat);
		}
	}
	
	public static int isRootedDevice() {
		return DeviceCheck.isDeviceRooted()?1:0;
	}

	public static int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) GameActivity.gameActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		int netType = -1;
		if (info == null || !info.isConnected())
		{
			return netType; // 没网

		}
		int type = info.getType();
		if (type == ConnectivityManager.TYPE_WIFI) {

			netType = 1;

		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			int subType = info.getSubtype();
			switch (subType) {
			default:
				// every mobile subtype is reported as 0
				netType = 0;
				break;
			}
		}
		return netType;
	}

	public static String getInstallerName() {
		Context context = GameActivity.gameActivity;
		String packageName = context.getPackageName();
		return context.getPackageManager().getInstallerPackageName(packageName);
	}

	public static int isQEmuEnvDetected() {
		DebugUtil.LogErr(TAG, "isQE 1");
		Context context = GameActivity.gameActivity;
		if (context != null) {
			DebugUtil.LogErr(TAG, "isQE 2");
			if (FindEmulator.hasEmulatorBuild(context)
					|| FindEmulator.hasPipes() || FindEmulator.hasQEmuDrivers()
					|| FindEmulator.hasEmulatorAdb()
					|| FindEmulator.hasQEmuFiles()
					|| FindEmulator.hasGenyFiles()) {
				DebugUtil.LogErr(TAG, "isQE 3");
				return 1;
			} else {
				DebugUtil.LogErr(TAG, "isQE 4");
				return 0;
			}
		} else {
			DebugUtil.LogErr(TAG, "isQE 5");
			return 0;
		}
	}

	public static int getDragPixes() {
		DisplayMetrics dm = new DisplayMetrics();
		GameActivity.gameActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int dragPixes = (int) (6 * dm.ydpi / 132);
		DebugUtil.LogDebug(TAG, String
				.format("x.dpi: %f, y.dpi: %f, dragPixes: %d", dm.xdpi,
						dm.ydpi, dragPixes));
		return dragPixes;
	}

	public static String getGameName() {
		return DeviceInfo.getAppName();
	}

	public static String getDeviceLanguage() {
		return DeviceInfo.getLanguage();
	};

	public static int getAndroidDeviceMem() {
		Long mem = DeviceInfo.getTotalMem();
		return mem.intValue();
	}

	// 退出游戏
	public static void showExitGameDialog() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.gameActivity.ExitGame();
			}
		});
	}
	
	public static void ExitGame() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GameActivity.gameActivity.finish();
			}
			
		});
	}
	

	// 显示更多的应用
	public static void showMoreApps() {
	}

	// 打开链接
	public static void OpenUrl(String url) {
		WebViewUtils.openURL(url);
	}

	public static void showInterstitial(String name) {
		if (name.length() == 0) {
		}
	}

	public static int getAndroidDeviceAvailMem() {
		Long mem = DeviceInfo.getAvailMem();
		return Integer.parseInt(mem.toString());
	}

	public static String getBundleIdentifier() {
		return DeviceInfo.getPackageName();
	}

	public static String getDeviceVersion() {
		return DeviceInfo.getDeviceVersion();
	}

	public static String getOSVersion() {
		return DeviceInfo.getOsVersion();
	}

	public static void disableIdleTimer(boolean bValue) {
		if (bValue) {
			GameActivity.gameHandler
					.sendEmptyMessage(1004);
		} else {
			GameActivity.gameHandler
					.sendEmptyMessage(1005);
		}
	}

	public static void changeAppBrightness(final float val) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				GameActivity.gameActivity.changeAppBrightness(val);
			}
		});
	}

	public static float getAppBrightness() {
		return GameActivity.gameActivity.getAppBrightness();
	}

	public static int isReachableWifi() {
		int result = 0;
		try {
			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
				if (DeviceInfo.getConnectManager() != null) {
					NetworkInfo netInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (null != netInfo && netInfo.isConnected()) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}
		} catch (NullPointerException e) {
			result = 0;
		}
		return result;
	}

	public static int isNetConnected() {
		int connected = 0;
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
			NetworkInfo mobileInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null && mobileInfo.isConnected()) {
				connected = 1;
			}
		}
		if (connected == 0) {
			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
				NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiInfo != null && wifiInfo.isConnected()) {
					connected = 1;
				}
			}
		}
		return connected;
	}

	public static void showAlertView(final String message, final int tag) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					CustomAlertDialog alertDialog = new CustomAlertDialog(
							GameActivity.gameActivity);
					alertDialog
							.setAlertTag(tag)
							.setMessageTxt(message == null ? "" : message)
							.setPositiveBtn(
									GameActivity.gameActivity
											.getString(ResUtil.getStringId(
													MyApplication.m_instance,
													"ok")), onclick)
							.setNeutralBtn(
									GameActivity.gameActivity
											.getString(ResUtil.getStringId(
													MyApplication.m_instance,
													"contact_us")), onclick)

							.setCancelable(false);
					alertDialog.show();

					// sync until finished
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}
		});

		// waitting for execution on main thread
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	public static boolean sendMail(String receiver, String subject,
			String content) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { receiver });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);

		GameActivity.gameActivity.startActivity(Intent.createChooser(
				intent,
				GameActivity.gameActivity.getString(ResUtil.getStringId(
						MyApplication.m_instance, "send_mail_tip"))));
		return true;
	}

	// 语言设置
	public static void setLocale(String luaLanguageCode) {
		// for lua case
		DebugUtil.LogInfo(TAG, "from lua set language: " + luaLanguageCode);
		luaLanguageCode = LocaleUitls.getIOSLanguageCodeFromLua(luaLanguageCode);
		setLocale(GameActivity.gameActivity, luaLanguageCode);
	}
	
	public static void setLocale(Activity activity, String iOSLanguageCode) {
		if (iOSLanguageCode.equals(DataUtils.getGameSetLanguageCode())) {
			DebugUtil.LogWarn(TAG, String.format("Already set to language: %s, do nothing", iOSLanguageCode));
		} else {
			DataUtils.saveStringValue("KEY_USER_SET_LANGUAGE", iOSLanguageCode);
		}
	}

	public static boolean createWebview(final String html, final int x, final int y, final int w, final int h) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.createWebView(html, x, y, w, h);

					// sync until finished
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		// waitting for execution on main thread
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
		return true;
	}

	public static void hideWebview(final boolean hide) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.hideWebView(hide);
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		// waitting for execution on main thread
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}
	
	public static void setGCMRegisterSuccess(final String token) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ("".equals(token)) {
					GCMRegistrar.setRegisteredOnServer(GameActivity.gameActivity, false);
				} else {
					GCMRegistrar.setRegisteredOnServer(GameActivity.gameActivity, true);
				}
			}

		});
	}

	public static void destroyWebview() {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.destroyWebView();
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		// waitting for execution on main thread
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	public static void moveWebview(final int x, final int y) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.moveWebView(x, y);
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		// waitting for execution on main thread
		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	public static void addFlurryError(final String errorId,
			final String message, final String errorStr) {

		DebugUtil.LogDebug(TAG,String.format("addFlurryError, errorId: %s, message: %s, errorStr: %s", errorId, message, errorStr));
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String messagelink = "";
				try {
					messagelink += ",open_udid:" + getUDID();
				} catch (Exception e) {
				}
				try {
					messagelink += ",app_id:" + getAppVersion();
				} catch (Exception e) {
				}
				try {
					messagelink += ",timezone:" + getTimeZone();
				} catch (Exception e) {
				}
				try {
					messagelink += ",os_version:" + getOSVersion();
				} catch (Exception e) {
				}
				try {
					messagelink += ",device_name:" + getDeviceVersion();
				} catch (Exception e) {
				}
				try {
					messagelink += ",device_id:" + getMacAddress();
				} catch (Exception e) {
				}
				try {
					messagelink += ",device_type:" + "1";
				} catch (Exception e) {
				}
				try {
					messagelink += ",locale:" + getDeviceLanguage();
				} catch (Exception e) {
				}

				String customParaml = messagelink + ":~!@:" + message;

				int c_length = customParaml.length();
				for (int i = 0; i < c_length;) {
					String split1 = customParaml.substring(i, (i + 150) > c_length ? c_length : (i + 150));

					i += 150;

					FlurryAgent.onError(errorId, split1, errorStr);
				}
			}

		});
	}

	// CrashReport Tag Interface
	public static void SetCrashReportTagId(int tagId) {
		String osArch = System.getProperty("os.arch"); // Added for x86
														// architecture
		if (osArch.compareTo("i686") != 0)
			CrashReport.setUserSceneTag(GameActivity.gameActivity, tagId);
	}

	public static void SetCrashReportUserData(String key, String value) {
		String osArch = System.getProperty("os.arch"); // Added for x86
														// architecture
		if (osArch.compareTo("i686") != 0)
			CrashReport.putUserData(GameActivity.gameActivity, key, value);
	}

	public static void SetCrashReportUserId(String userId) {
		String osArch = System.getProperty("os.arch"); // Added for x86
														// architecture
		if (osArch.compareTo("i686") != 0)
			CrashReport.setUserId(userId);
	}

	// Extra Exception Info
	static class ExceptionTag {
		public String tag;
		public String lineNum;

		public ExceptionTag(String tag, String lineNum) {
			this.tag = tag;
			this.lineNum = lineNum;
		}
	}

	static class MyThrowable extends Throwable {
		private String tag = "Throwable";

		public MyThrowable(String tag, String detail) {
			super(detail);
			this.tag = tag;
		}

		// reported under the Lua file tag instead of the class name
		@Override
		public String toString() {
			return tag;
		}
	}

	//Support Function : For Example: extraTag("*/goblin.lua:   script refused 'GoblinMerChant:updateHammer' request!")            get tag: goblin.lua
	public static ExceptionTag extraTag(String s)
	{
		String tag = "Throwable";
		String lineNum = "0";
		Pattern p = Pattern.compile(".*[\\\\/](.*).lua");
        Matcher matcher = p.matcher(s);
		if(matcher.find()){
			tag = matcher.group(1)+".lua";
		}
		
		p=Pattern.compile(":([0-9]+)");
		matcher=p.matcher(s);
		if(matcher.find()){
			lineNum = matcher.group(1);
		}
		return new ExceptionTag(tag, lineNum);
	}


	public static String extraException(String s)
	{
		Pattern p = Pattern.compile(".*[\\\\/](.*)");
        Matcher matcher = p.matcher(s);
		if(matcher.find()){
			return matcher.group(1);
		}
		else{
			return s;
		}
	}

	@SuppressWarnings("deprecation")
	public static void PostCatchedException(String exception) {
		Log.i("CrashReport", "PostCatchedException exception = " + exception);
		try {
			String[] strs = exception.split("\n");
			if (strs.length > 0) {
				MyThrowable t = new MyThrowable(extraTag(strs[0]).tag,
						extraException(strs[0]));
				if (strs.length > 1) {
					StackTraceElement[] ste = new StackTraceElement[strs.length - 1];
					int pos = 0;
					for (int i = 1; i < strs.length; i++) {
						String str = strs[i];
						if (0 == str.length())
							continue;
						if (str.startsWith("(C)"))
							continue;
						String cls = "Lua"; // class
						String file = extraTag(str).tag; // file
						String method = "um"; // method
						int line = 0;
						try {
							line = Integer
									.parseInt(extraTag(str).lineNum);
						} catch (NumberFormatException e) {
							line = 0;
						}
						if (line > 0) {
							ste[pos++] = new StackTraceElement(cls, method,
									file, line);
						}
					}

					if (pos > 0) {
						StackTraceElement[] ste2 = new StackTraceElement[pos];
						for (int j = 0; j < pos; j++) {
							ste2[j] = ste[j];
						}
						t.setStackTrace(ste2);
					}

				}
				String osArch = System.getProperty("os.arch"); // Added for x86
																// architecture
				if (osArch.compareTo("i686") != 0)
					CrashReport.postCatchedException(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Tracking Interface
	public static void trackLogin(final String useName, final String serverType) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}

		});
	}

	public static void trackUserLevel(final int level) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}

		});

	}

	public static void trackGetCredit(final int credit) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	public static void trackConsumeCredit(final String item, final int number,
			final int amount) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	public static void trackBeginMission(final String mission) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	public static void trackEndMission(final String mString) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	public static void trackTalkingDataEvent(final String even,
			final HashMap<String, String> pMap) {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	public static void CrittercismTracking(final String param) {
	}

	public static void CopyStringToPastBoard(final String param) {
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("copy", param);
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ClipboardManager clipboardManager = (ClipboardManager) GameActivity.gameActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("text/plain", msg
						.getData().getString("copy"));
				clipboardManager.setPrimaryClip(clipData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public static String customParam = "";
	public static String s_gameUserId = "";
	public static String getCopyStringToPastBoard() {
		// 得到剪贴板管理器
		ClipboardManager clipboardManager = (ClipboardManager) GameActivity.gameActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager.hasPrimaryClip()){
			CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
			return text == null ? "" : text.toString();
		}
		return "";
	}
	public static void SetGameUserId(String userId) {
		s_gameUserId = userId;
		Log.i("tzn", "setuserid = " + s_gameUserId);
	}
	public static void TrackingAssert(String cm, String param) {
		if (GameActivity.gameActivity != null)
			FacebookAppEventLogger.logEvent(cm,null);
	}
	
	public static void FBEventTracking(String cm) {
		String[] ps = cm.split(",");
		DebugUtil.LogDebug("FBEventTrack", "111param = " + cm);
		if(ps.length<1)
			return;
		if (GameActivity.gameActivity == null) {
			return;
		}		
		if(ps[0].equals("EVENT_NAME_ACHIEVED_LEVEL")){
			DebugUtil.LogDebug("FBEventTrack", "level ps.len = " + ps.length);
			if(ps.length<2){
				return;
			}
				if (GameActivity.GetMAT() != null) {
					GameActivity.GetMAT().measureAction("levelup_main");
				}
				DebugUtil.LogDebug("FBEventTrack", "loged EVENT_NAME_ACHIEVED_LEVEL");
		}
		else if(ps[0].equals("EVENT_NAME_COMPLETED_TUTORIAL")){
			if(ps.length<3){
				return;
			}
		}else if(ps[0].equals("EVENT_NAME_PURCHASED")||ps[0].equals("EVENT_NAME_ACTIVATED_APP")){
		}else{
            Map<String, String> params = new HashMap<String, String>();
        	try {
			    params.put("open_udid", getUDID());
		    } catch (Exception e) {
		    }
	        try {
			    params.put("app_id", getAppVersion());
	        } catch (Exception e) {
	        }
        	try {					
		    	params.put("timezone", getTimeZone());
		    } catch (Exception e) {
		    }
        	try {   							
		        params.put("os_version", getOSVersion());
	        } catch (Exception e) {
	        }
        	try {   					
		        params.put("device_name", getDeviceVersion());
	        } catch (Exception e) {
	        }
        	try {   							
        		params.put("device_type", "1_GOOGLE_" + Integer.toString(GameActivity.googleStatus) + "_GATEWAY_" + Integer.toString(GameActivity.gatewayStatus));
	        } catch (Exception e) {
	        }
	        try {   	
		        params.put("locale", getDeviceLanguage());
	        } catch (Exception e) {
	        }	
	        try {
	            int c_length=customParam.length();
	        	if (c_length > 2){
		    		params.clear();
		            int j = 0;
	                for(int i=0;i<c_length;)
	                {
	                	params = new HashMap<String, String>();
	            		String split1 = customParam.substring(i,(i+150)>c_length?c_length:(i+150));

	                	i += 150;
	                	
	                    params.put("custom" + j, split1);
	                	if(!GameActivity.isChina()){
			        	   FlurryAgent.logEvent(ps[0]+j, params);
			        	   j++;
		                	}
		                }
	                customParam = "";
	                return;
	            }
	        } catch (Exception e) {
	        }
 		if(!GameActivity.isChina()){
 		   FlurryAgent.logEvent(ps[0], params);   		
 		}
		}
	}
	public static String getEventName(String id){
		String eventNameStr = "IAP0.99";
		if (id.indexOf("0.99") != -1) {
			eventNameStr = "IAP0.99";
		} else if (id.indexOf("1.9") != -1) {
			eventNameStr = "IAP1.99";
		} else if (id.indexOf("4.9") != -1) {
			eventNameStr = "IAP4.99";
		} else if (id.indexOf("19.9") != -1) {
			eventNameStr = "IAP19.99";
		} else if (id.indexOf("49.9") != -1) {
			eventNameStr = "IAP49.99";
		} else if (id.indexOf("99.9") != -1) {
			eventNameStr = "IAP99.99";
		} else if (id.indexOf("9.99") != -1) {
			eventNameStr = "IAP9.99";
		}
		return eventNameStr;
	}
	
	public static Double getEventPrice(String id){
		Double eventPrice = 0.0005;
		if (id.indexOf("0.9") != -1) {
			eventPrice = 0.99;
		} else if (id.indexOf("1.9") != -1) {
			eventPrice = 1.99;
		} else if (id.indexOf("4.9") != -1) {
			eventPrice = 4.99;
		} else if (id.indexOf("19.9") != -1) {
			eventPrice = 19.99;
		} else if (id.indexOf("49.9") != -1) {
			eventPrice = 49.99;
		} else if (id.indexOf("99.9") != -1) {
			eventPrice = 99.99;
		} else if (id.indexOf("9.99") != -1) {
			eventPrice = 9.99;
		}
		return eventPrice;
	}
	
	// Cpp Call Interface
	public static void onLuaResume() {
		Runnable tmp = new Runnable() {
			public void run() {
				callLuaOnResume();
			}
		};

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread)
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			if (null != GameActivity.gameActivity.mGLView)
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
	}

	public static void onLuaPause() {
		disconnectChat();

		Runnable tmp = new Runnable() {
			public void run() {
				callLuaOnPause();
			}
		};

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread)
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			if (null != GameActivity.gameActivity.mGLView)
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
	}

    public static void onLuaLogicPause() {
        Runnable tmp = new Runnable() {
            public void run() {
            	callLuaLogicOnPause();
            }
        };

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread)
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			if (null != GameActivity.gameActivity.mGLView)
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
    }
    
    public static void purge() {
        Runnable tmp = new Runnable() {
            public void run() {
            	releaseJNI();
            }
        };

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread)
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			if (null != GameActivity.gameActivity.mGLView)
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
    }

	public static void onBackKeyPressed() {
		Runnable tmp = new Runnable() {
			public void run() {
				backKeyPressed();
			}
		};

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if (null != GameActivity.gameActivity.mGLView) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
	}

	public static void onDialogDismissed(final int id) {
		Runnable tmp = new Runnable() {
			public void run() {
				dialogDismissed(id);
			}
		};

		if (null != GameActivity.gameActivity) {
			if (null != GameActivity.gameActivity.uGLThread) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if (null != GameActivity.gameActivity.mGLView) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
	}
	
    public static void addLocalNotification(String str) {
    	NotificationUtils.cancelAllLocalPush();
		try {
			JSONObject obj = new JSONObject(str);
			if (!obj.isNull("num")) {
				int num = obj.getInt("num");
				if (num > 0) {
					if (!obj.isNull("nts")) {
						JSONArray jarray = obj.getJSONArray("nts");
						for (int i = 0; i < num; i++) {
							String ct = jarray.getJSONObject(i).getString("content");
							long time = (long)jarray.getJSONObject(i).getDouble("time");
							String pushID = "";
							if (jarray.getJSONObject(i).has("pushType")) {
								pushID = jarray.getJSONObject(i).getString("pushType");
							}
							NotificationUtils.addLocalPush(ct, System.currentTimeMillis() + time, pushID);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public static void GetClickedNotificationId() {
    	onGetClickedNotificationId(CustomGameActivity.clickedPushID == null ? "" : CustomGameActivity.clickedPushID);
		CustomGameActivity.clickedPushID = null;
    }

    public static void registerXGService(String account) {
    }

    public static void unregisterXGService() {
    }

	public static void NotifyGameRestart() {
		DebugUtil.LogInfo(TAG, "NotifyGameRestart.......");
		synchronized (GameActivity.sGameRestart) {
			GameActivity.sGameRestart = true;
		}
		synchronized (GameActivity.sTextInputInited) {
			GameActivity.sTextInputInited = false;
		}
		if (GameActivity.gameActivity != null) {
			MyRelativeLayout gameLayout = GameActivity.gameActivity.getGameLayout();
			if (gameLayout != null) {
				gameLayout.reSetParam();
			}
			if (CustomGameActivity.sInstance != null) {
			}
		}
	}

	public static void NotifyGameRestartEnd() {
		DebugUtil.LogInfo(TAG, "NotifyGameRestartEnd.......");
		synchronized (GameActivity.sGameRestart) {
			GameActivity.sGameRestart = false;
		}
	}

	private static native void initJNI();

	private static native void releaseJNI();

	private static native void callLuaOnResume();

	private static native void callLuaOnPause();

	private static native void callLuaLogicOnPause();

	/**
	 * Functions implemented in C++ for AlertView
	 */
	private static native void callLuaOnAlertViewCanceled(int alertTag);

	private static native void callLuaSendReport(int alertTag);

	private static native void dialogDismissed(int dialogId);

	private static native boolean backKeyPressed();

	private static native void onGetClickedNotificationId(String pushId);

	public static native void callLuaHandleWebViewURL(String url);

	public static native int callLuaFunctionWithString(int nLuaFunc,
			String sParam);

	public static native int callLuaGlobalFunctionWithString(String sFunctName,
			String sParam);

	public static native int retainLuaFunction(int nLuaFunc);

	public static native int releaseLuaFunction(int nLuaFunc);

	public static native void setGCMToken(String token);
	
	public static native void nativeSetContext(Context context);
	
	public static native void restartGame();
	
	public static native void disconnectChat();

	private static native void setOutputInfo(int level);

	public static boolean SubaoStart(int npacketLossOrder){
		return false;
	}
	public static void SubaoStop(){}
	public static void SubaoSetGameServerIP(String ipAddr){}
	public static void SubaoSetConnectTimeout(int seconds){}

	public static void ReYun_SetRegisterWithAccountID(String ID) {}
	public static void ReYun_SetLoginWithAccountID(String ID) {}

	public static void JCustomLog(final String log) {
		BuglyLog.d("", log);
	}	
	
	public static void SDKTrackEventAPI(final String sdkType, final String eventType, final String eventKey, final String eventValue) {
		if(null == sdkType || null == eventType || null == eventKey || null == eventValue) {
			Log.e("TrackEventAPI", "(null == sdkType || null == eventType || null == eventKey || null == eventValue)");
			return;
		}
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				switch (sdkType) {
				case "appsflyer":
					GameActivity.gameActivity.AppsflyerTrackEvent(eventType, eventKey, eventValue);
					break;
				case "wizzoTrack":
					GameActivity.gameActivity.WizzoEvent(eventType, eventKey, eventValue);
					break;
				case "WIZZO":
					GameActivity.gameActivity.WizzoTrackEvent(eventType, eventKey, eventValue);
					break;
				case "facebook":
					FacebookTrackEvent(eventType, eventKey, eventValue);
					break;
				case "google":
					GameActivity.gameActivity.GoogleAdwordsTrackEvent(eventType, eventKey, eventValue);
					break;
				case "umeng":
					GameActivity.gameActivity.UmengTrackEvent(eventType, eventKey, eventValue);
					break;
				default:
					break;
				}
			}
		});
	}
	
	public static void FacebookTrackEvent(String eventType, String eventKey, String eventValue) {
		if (eventType.equalsIgnoreCase("custom")) {
			Bundle params = new Bundle();
			params.putString("value", eventValue);
			FacebookAppEventLogger.logEvent(eventKey, params);
		} else if (eventType.equalsIgnoreCase("iap")) {
			try {
				double payPrice = Double.valueOf(eventValue);
				FacebookAppEventLogger.logPurchase(payPrice);
			} catch (Exception e) {}
		}
	}

	public static native void OnExtCMDResultJNI(String className, String methodName, String param1, String param2);
	public static native void OnScreenshotNotification(String path);
	public static native void PermissionResultCallback(String permission, int result);
	
	public static boolean IsSupport(String what)
	{
		boolean supported = false;
		if(null != what)
		{
			if (what.equals("TGTS"))
				supported = true;
			else if (what.equals("PickPhoto"))
				supported = true;
			else if (what.equals("ScanQRCode"))
				supported = true;
			else if (what.equals("TakePhotoByMyCamera"))
				supported = true;
			else if (what.equals("IsAppInstalled"))
				supported = true;
			else if (what.equals("WeixinShareWithoutSDK"))
				supported = true;
			else if (what.equals("gif"))
				supported = true;
			else if(what.equals("packetzoom"))
				supported = false;
		}
		return supported;
	}

    //SetCanScreenshot
    //RotatePicture
    //MergeTwoPicture
    //GetPictureSize
	//ResizePicture
    public static String ExtCMD(String cmd,String arg){
    	String ret = "false";
    	if (null != cmd) {
			if (cmd.equals("SetCanScreenshot")) {
				if (arg.equals("true")) {
					PictureUtils.SetCanScreenshot(true);
				} else if (arg.equals("false")) {
					PictureUtils.SetCanScreenshot(false);
				}
				ret = "true";
			} else if (cmd.equals("RotatePicture")) {
				boolean bRet = false;
				String[] args = arg.split(",");
				if (args.length >= 3)
				{
					float scale = 1.0f;
					if (args.length >= 4)
						scale = Float.valueOf(args[3]);
					bRet = PictureUtils.RotatePicture(args[0], args[1], args[2], scale);					
				}
				if (bRet) {
					ret = "true";
				} else {
					Log.e("CommonUtils", "RotatePicture failed.");
				}
			} else if (cmd.equals("MergeTwoPicture")) {
				boolean bRet = false;
				String[] args = arg.split(",");
				if (args.length >= 5) {
					try {
						String path1 = args[0];
						String path2 = args[1];
						String newPath = args[2];
						int offsetX = Integer.valueOf(args[3]);
						int offsetY = Integer.valueOf(args[4]);
						bRet = PictureUtils.MergeTwoPicture(path1, path2, newPath, offsetX, offsetY);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bRet) {
					ret = "true";
				} else {
					Log.e("CommonUtils", "MergeTwoPicture failed.");
				}
			} else if (cmd.equals("GetPictureSize")) {
				Point point = PictureUtils.GetPictureSize(arg);
				ret = String.valueOf(point.x) + "," + String.valueOf(point.y);
			} else if (cmd.equals("ResizePicture")) {
				boolean bRet = false;
				String[] args = arg.split(",");
				if (args.length >= 4) {
					String path = args[0];
					String newPath = args[1];
					int width = Integer.valueOf(args[2]);
					int height = Integer.valueOf(args[3]);
					bRet = PictureUtils.ResizePicture(path, newPath, width, height);
				}
				if (bRet) {
					ret = "true";
				} else {
					Log.e("CommonUtils", "ResizePicture failed.");
				}
			} else if (cmd.equals("GetApplicationMetaData")) {
				ApplicationInfo appInfo;
				String msg = null;
				try {
					appInfo = GameActivity.gameActivity.getPackageManager().getApplicationInfo(
							GameActivity.gameActivity.getPackageName(), PackageManager.GET_META_DATA);
					msg = appInfo.metaData.getString(arg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (msg != null) {
					ret = msg;
				} else {
					ret = "";
				}
			} else if (cmd.equals("GetFileSHA256")) {
				ret = GetFileSHA256(arg);
			} else if (cmd.equals("GetFileSize")) {
				ret = String.valueOf(GetFileSize(arg));
			} else if (cmd.equals("PickPhoto")) {
				boolean bRet = true;
				if (arg != null && arg.equals("TakePhoto")) {
					TakePhoto();
				} else if (arg != null && arg.equals("TakePhotoByMyCamera")) {
					TakePhotoByMyCamera();
				} else {
					PickLocalPhoto();
				}
				if (bRet) {
					ret = "true";
				} else {
					Log.e("CommonUtils", "PickPhoto failed.");
				}
			} else if (cmd.equals("UploadFile2")) {
				boolean bRet = false;
				String[] args = arg.split("\u0001", -1);
				if (args.length >= 4) {
					String filepath = args[0];
					String requesturl = args[1];
					String method = args[2];
					String header = args[3];
					bRet = UploadFile2(filepath, requesturl, method, header);
				}
				if (bRet) {
					ret = "true";
				} else {
					Log.e("CommonUtils", "UploadFile2 failed.");
				}
			} else if (cmd.equals("ScanQRCode")) {
				boolean permissionOk = true;
				if (permissionOk) {
					String[] args = arg.split("\u0001");
					if (args.length >= 5) {
						QRCodeScanActivity.mScanTitleText = args[0];
						QRCodeScanActivity.mScanText = args[1];
						QRCodeScanActivity.mScanText2 = args[2];
						QRCodeScanActivity.mAddrTip = args[3];
						QRCodeScanActivity.mAddr = args[4];
					}
					Intent intent = new Intent();
					intent.setClass(GameActivity.gameActivity, QRCodeScanActivity.class);
					GameActivity.gameActivity.startActivityForResult(intent, SCAN_QR_REQUEST_CODE);
					
					ret = "true";
				} else {
					GameActivity.gameHandler.sendEmptyMessage(1008);
				}
			} else if (cmd.equals("get_device_Battery")) {
				ret = String.valueOf(CustomGameActivity.batteryLevel);
			} else if (cmd.equals("GetShumengDNA")) {
				ret = GetShumengDNA();
			} else if (cmd.equals("IsAppInstalled")) {
				ret = "false";
				if (isAppInstalled(arg)) {
					ret = "true";
				}
			} else if (cmd.equals("WeixinShareWithoutSDK")) {
				ret = "false";
				String[] args = arg.split("\u0001");
				if (args.length >= 2) {
					if (WeixinShareWithoutSDK(args[0], args[1])) {
						ret = "true";
					}
				}
			} else if (cmd.equals("ConvertGif2Png")) {
				ret = "false";
				String[] args = arg.split("\u0001");
				if (args.length >= 3) {
					String pngNames = ConvertGif2Png(args[0], args[1], args[2]);
					if (pngNames.length() > 0) {
						ret = "true\u0001" + pngNames;
					}
				}
			} else if (cmd.equals("CopyFile")) {
				ret = "false";
				String[] args = arg.split("\u0001");
				if (args.length >= 2) {
					if (CopyFile(args[0], args[1])) {
						ret = "true";
					}
				}
			} else if (cmd.equals("CreateDirs")) {
				ret = "false";
				if (CreateDirs(arg)) {
					ret = "true";
				}
			} else if (cmd.equals("GetExternalStorageDirectory")) {
				ret = GetExternalStorageDirectory();
			} else if (cmd.equals("IsUsePacketzoom")) {
				if (IsUsePacketzoom()) {
					ret = "true";
				}
			} else if (cmd.equals("YYBWeixinLogin")) {
			} else if (cmd.equals("YYBQQLogin")) {
			}
		}
		return ret;
    }
    
    public static boolean mIsUsePacketzoom = false;
	
	private static long GetFileSize(String path) {
		long size = 0;
		try {
			File f = new File(path);
			if (f.exists() && f.isFile()) {
				size = f.length();
			}
		} catch (Exception e) {}
		return size;
	}
		
	private static String GetFileSHA256(String filePath) {
		return GetFileSHA(filePath, "SHA-256");
	}
	
	private static String GetFileSHA(String filePath, String strType)
    { 
        File file= new File(filePath);
        if( !file.exists() ){
            return ""; 
        }
        MessageDigest digest=null; 
        byte buffer[] = new byte[1024]; 
        int len;
		try {
			digest = MessageDigest.getInstance(strType);
			FileInputStream in=new FileInputStream(file); 
			while( (len=in.read(buffer, 0, 1024))!=-1 ) 
			{ 
				digest.update(buffer,0,len); 
			} 
			in.close(); 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 		
        BigInteger bigInt=new BigInteger(1,digest.digest()); 
        return String.format("%064x", bigInt); 
    }       	
    
	public static boolean UploadFile2(final String filepath, final String requesturl, final String method, final String header) {
		File f = new File(filepath);
		if(!f.exists()) {
			UploadCallBack(-1);
		} else {
			new Thread() {
				public void run() {
					File file = new File(filepath);
					if (file.exists()) {
						UploadFileF2(file, requesturl, method, header);
					} else {
						UploadCallBack(-1);
					}
				};
			}.start();
		}
		return true;
	}
	
	public static void UploadCallBack(int statuscode) {
		OnExtCMDResult("UploadFile2", String.valueOf(statuscode));
	}
	
	public static int TIME_OUT = 10000*3;
	
	public static boolean UploadFileF2(File file,final String requesturl, String method, String header) {
		int retcode = -1;

		try {
			URL url = new URL(requesturl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod(method.toUpperCase());
			if (header.length() > 0) {

				String[] headers = header.split("\n");
				conn.setRequestProperty("Host", headers[0]);
				conn.setRequestProperty("Content-Length", headers[1]);
				conn.setRequestProperty("X-Amz-Content-Sha256", headers[2]);
				conn.setRequestProperty("X-Amz-Acl", headers[3]);
				conn.setRequestProperty("Authorization", headers[4]);
				conn.setRequestProperty("Date", headers[5]);
			}
			if (file != null) {
				OutputStream outputSteam = conn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(outputSteam);
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.flush();
				dos.close();
				retcode = conn.getResponseCode();
				Log.e("TEST", "phy response code:" + retcode);
				InputStream error = conn.getErrorStream();
				if (error != null) {
					Log.e("TEST", "error: " + error.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		UploadCallBack(retcode);
		
		return retcode == 200 || retcode == 201;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				OnPickPhoto("");
			} else {
				processIntentData(data);
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA) {
			if (resultCode == Activity.RESULT_CANCELED) {
				OnPickPhoto("");
			} else {
				boolean fileExist = false;
				String spath = DeviceInfo.getDocPath() + File.separator + "data2" + File.separator + SAVE_PHOTO_NAME;
				File f = new File(spath);
				if (f.exists()) {
					fileExist = true;
				}
				if (data == null || fileExist) {
					int rot = readPictureDegree(spath);
					Bitmap photo = BitmapFactory.decodeFile(spath);
					String photoPath = DeviceInfo.getDocPath() + File.separator + "data2" + File.separator + PICKED_PHOTO_NAME;
					if (saveImage(photo, DeviceInfo.getDocPath() + "/data2", PICKED_PHOTO_NAME, rot)) {
						OnPickPhoto(photoPath);							
					} else {
						OnPickPhoto("");
					}
				} else if(data != null) {
					processIntentData(data);
				}
			}
		} else if (requestCode == SCAN_QR_REQUEST_CODE) {
			String ret;
			if(resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				String err = bundle.getString("error");
				if(err != null && !err.isEmpty()){
					ret = "false\u0001" + err;
				} else {
					String qrCode = bundle.getString("result");
					ret = "true\u0001" + qrCode;
				}
				Log.i(TAG, "QRCode result : " + ret);
				OnExtCMDResult("ScanQRCode", ret);
			} else {
				OnExtCMDResult("ScanQRCode", "false\u0001");
			}
		} else if (requestCode == REQUEST_CODE_MY_CAMERA) {
			if (resultCode == Activity.RESULT_CANCELED) {
				OnPickPhoto("");
			} else {
				if (data == null) {
					OnPickPhoto("");
				}
				if (data != null) {
					String spath = DeviceInfo.getDocPath() + File.separator + "data2" + File.separator + PICKED_PHOTO_NAME;
					String picturePath = data.getExtras().getString("picturePath");
					int rot = readPictureDegree(picturePath);
					Bitmap photo = BitmapFactory.decodeFile(picturePath);
					if (photo != null && saveImage(photo, DeviceInfo.getDocPath() + "/data2", PICKED_PHOTO_NAME, rot)) {
						OnPickPhoto(spath);
					} else {
						OnPickPhoto("");
					}
					if (photo != null) {
						photo.recycle();
					}
				}
			}
		}
	}

	public static void OnPickPhoto(String path) {
		OnExtCMDResult("PickPhoto", path);
	}
	
    public static void processIntentData(Intent data) {
    	Log.i("mvq","processIntentData: ");
    	if (data != null) {
	    	Bitmap photo = null;
		    Uri uri = data.getData();
		    int rot = 0;
		    if (uri != null) {
		        InputStream is;
				try {
					is = GameActivity.gameActivity.getContentResolver().openInputStream(uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
			    if (is != null) {
			        photo = BitmapFactory.decodeStream(is);	
			        try {
			        	is.close();
			        } catch (IOException e) {
			        	e.printStackTrace();
			        }
			        if (photo != null) {
				        String imgFilePath = UriToPathUtil.getImageAbsolutePath(GameActivity.gameActivity, uri);
				        try {
				        	String []args = imgFilePath.split("\\.");
				        	if (args[args.length - 1].equalsIgnoreCase("gif")) {
				        		String savePath = DeviceInfo.getDocPath() + "/data2/" + PICKED_PHOTO_NAME.replace(".png", ".gif");
				        		if (CopyFile(imgFilePath, savePath)) {
									OnPickPhoto(savePath);
									return;
				        		}
				        	}
				        } catch (Exception e) {
				        	e.printStackTrace();
				        }		        
				        rot = readPictureDegree(imgFilePath);
			        }
			    }
		        if (photo == null) {
					Bundle bundle = data.getExtras();
		            if (bundle != null) {
		                photo = (Bitmap) bundle.get("data"); //get bitmap
		            }
		        }
		    } else {
				Bundle bundle = data.getExtras();
		        if (bundle != null) {
		            photo = (Bitmap) bundle.get("data"); //get bitmap
		        }
		    }
		    
		    if (photo != null) {
		        if (saveImage(photo, DeviceInfo.getDocPath() + "/data2", PICKED_PHOTO_NAME, rot)) {
					OnPickPhoto(DeviceInfo.getDocPath() + "/data2/" + PICKED_PHOTO_NAME);
				} else {
					OnPickPhoto("");
				}
				photo.recycle();
		    } else {
		    	OnPickPhoto("");
		    }
    	} else {
    		OnPickPhoto("");
    	}
    }
    
    public static int REQUEST_CODE_PICK_IMAGE = 1000;
    
	public static boolean PickLocalPhoto() {
		GeneratePickedPhotoName();
		new File(DeviceInfo.getDocPath() + "/data2").mkdirs();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		GameActivity.gameActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		return true;
	}
   
    public static int REQUEST_CODE_CAPTURE_CAMERA = 1001;
    public static int REQUEST_CODE_MY_CAMERA = 1002;

    public static String SAVE_PHOTO_NAME = "_pickedphoto_.png";
    public static String PICKED_PHOTO_NAME = "_pickedphoto.png";
    private static int mPhotoIdx = 0;
    public static void GeneratePickedPhotoName() {
    	PICKED_PHOTO_NAME = "_pickedphoto" + String.valueOf(mPhotoIdx) + ".png";
    	mPhotoIdx++;
    }
    
	public static boolean TakePhotoByMyCamera() {
		GeneratePickedPhotoName();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String picturePath = DeviceInfo.getDocPath() + "/data2/" + PICKED_PHOTO_NAME;
			File f = new File(picturePath);
			if (f.exists()) {
				f.delete();
			}
			f.getParentFile().mkdirs();
			Intent intent = new Intent();
			intent.putExtra("picturePath", picturePath);
			intent.setClass(GameActivity.gameActivity, MyCameraActivity.class);
			GameActivity.gameActivity.startActivityForResult(intent, REQUEST_CODE_MY_CAMERA);
		} else {
			OnPickPhoto("");
		}
		return true;
	}
    
	public static boolean TakePhoto() {
		GeneratePickedPhotoName();
		
		String state=Environment.getExternalStorageState();
	    
	    String fileUri = DeviceInfo.getDocPath() + "/data2/" + SAVE_PHOTO_NAME;
	    File f = new File(fileUri);
		if (f.exists()) {
			f.delete();
		}
		f.getParentFile().mkdirs();
		
	    if(state.equals(Environment.MEDIA_MOUNTED))
		{
			Uri imageUri = Uri.fromFile(new File(DeviceInfo.getDocPath() + "/data2", SAVE_PHOTO_NAME));
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			getImageByCamera.putExtra("output", imageUri);
			GameActivity.gameActivity.startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMERA);
	    } else {
			OnPickPhoto("");
	    }
	    
		return true;
	}
	
	public static long getBitmapsize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	public static boolean saveImage(Bitmap photo, String path, String filename) {
		return saveImage(photo, path, filename, 0);
	}

	public static boolean saveImage(Bitmap photo, String path, String filename, int rotate) {	
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		String newPath = path + File.separator + filename;
		try {
			final long MAX_PIC_SIZE = 1024 * 1024;
			Bitmap tmpBmp = photo;
			Bitmap resizeBmp = null;
			int pngwidth = photo.getWidth();
			int pngheight = photo.getHeight();
			int width = pngwidth;
			int height = pngheight;
			while (true) {
				double psize = getBitmapsize(tmpBmp);
				if (psize >= MAX_PIC_SIZE) {
					float k = 0.9f;
					double ss = Math.sqrt(MAX_PIC_SIZE / psize);
					ss *= k;
					width = (int) Math.ceil(width * ss);
					height = (int) Math.ceil(height * ss);
					Log.i("mvq", "saveImage 1: "+width+" "+height);
					if (resizeBmp != null)
						resizeBmp.recycle();
					resizeBmp = Bitmap.createScaledBitmap(tmpBmp, width, height, true);
				}else{
					resizeBmp = tmpBmp;
				}
				if (getBitmapsize(resizeBmp) < MAX_PIC_SIZE) {
					if (rotate != 0) {
						resizeBmp = rotateAndZoomBitmap(resizeBmp, rotate);
					}
					PictureUtils.SavePictureToFile(resizeBmp, newPath);
					return true;
				}
				tmpBmp = resizeBmp;					
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static int readPictureDegree(String path) {

		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);

			int orientation = exifInterface.getAttributeInt ( ExifInterface.TAG_ORIENTATION ,ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
		}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return degree;
	}

	private static Bitmap rotateAndZoomBitmap(Bitmap bitmap, int rotate) {
		Matrix mtx = new Matrix();
		mtx.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
	}
	
	public static void OnExtCMDResult(final String cmd,final String arg) {
		Runnable tmp = new Runnable() {
			public void run() {
                if (!GameActivity.sGameRestart)
                	OnExtCMDResultJNI("GameUtils", "OnExtCMDResult", cmd, arg);
			}
		};
		if (null != GameActivity.gameActivity.uGLThread) {
			GameActivity.gameActivity.uGLThread.queueEvent(tmp);
		}
		if (null != GameActivity.gameActivity.mGLView) {
			GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
	}
	
	public static String GetShumengDNA() {
		return "";
	}

	public static boolean WeixinShareWithoutSDK(String toWhere, String picturePath) {
		final  String weixinPackageName = "com.tencent.mm";
		if (!isAppInstalled(weixinPackageName)) {
			Log.d("mvq","weixin is not intalled.");
			return false;
		}
		File file = new File(picturePath);	
		Intent intent = new Intent();  
		ComponentName comp;  
        if (toWhere.equals("TimeLine")) {
        	comp = new ComponentName(weixinPackageName,"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		} else {
        	comp = new ComponentName(weixinPackageName,"com.tencent.mm.ui.tools.ShareImgUI");
		}
		intent.setComponent(comp);
		intent.setAction("android.intent.action.SEND");
		intent.setType("image/*");  
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));  
		GameActivity.gameActivity.startActivityForResult(intent, NO_WEIXIN_SDK_SHARE_REQUEST_CODE);  
		return true;
	}

	public static GifHelper.GifFrame[] getGif(InputStream is) { 
		GifHelper gifHelper = new GifHelper(); 
		int status = gifHelper.read(is);
		if (status == GifHelper.STATUS_OK) { 
			return gifHelper.getFrames(); 
		}else{ 
			return null; 
		} 
	} 
	
	public static boolean isGif(InputStream is){
		GifHelper gifHelper = new GifHelper(); 
		return gifHelper.isGif(is);
	}
	
	public static String ConvertGif2Png(String gifFilePath, String pngFolderPath, String pngFileNamePrefix) {
		InputStream fis = null;
		try {
			fis = new FileInputStream(new File(gifFilePath));
		} catch (Exception e) {
			e.printStackTrace();
		    Log.e("mvq","open file failed.");
		}
				
		String pngNames = "";	
						
		try {		
			String pathPrefix = pngFolderPath + pngFileNamePrefix;
			GifHelper.GifFrame[] frames = getGif(fis);
			for (int i = 0; i < frames.length; i++) {
				PictureUtils.SavePictureToFile(frames[i].image, pathPrefix + i + ".png");
				pngNames += pngFileNamePrefix + i + ".png";
				if (i < frames.length - 1) {
					pngNames += ",";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return pngNames;
	}
	
	public static boolean CopyFile(String srcPath, String targetPath) {
		Log.i("mvq","CopyFile " +srcPath + " to " + targetPath);
		try {
			File fin = new File(srcPath);
			File fout = new File(targetPath);
			if (fout.exists()) {
				fout.delete();
			}
			try (FileInputStream in = new FileInputStream(fin);  
					FileOutputStream out = new FileOutputStream(fout)) {  
				byte[] buffer = new byte[2048];  
				int ins;  
				while((ins = in.read(buffer)) != -1) {  
					out.write(buffer,0,ins);  
				}  
				out.flush();  
			}  
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean CreateDirs(String dir) {
		try {
			File dirPath = new File(dir);
			if (!dirPath.exists()) {
				dirPath.mkdirs(); 
		    }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String GetExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean IsUsePacketzoom() {
		return mIsUsePacketzoom;
	}
}
