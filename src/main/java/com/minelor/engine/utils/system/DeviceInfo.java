/*
 * Answers the engine's questions about the device and the app. Each static method reads from the
 * context in MyApplication.m_instance, or from Build, Locale, TimeZone or the external storage
 * root. Several lookups turn a missing or failing result into "" instead of null or an exception.
 * getUdid is the only method that writes anything: it keeps a random id in preferences. The two
 * memory getters each make their own MemoryInfo query and report whole megabytes.
 */
package com.minelor.engine.utils.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minelor.GamePlatformExt.MyApplication;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device and app facts the engine asks for, and the game's folders under external storage.
 */
public class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	/**
	 * Each folder sits under the external storage root; with a root of /storage/emulated/0,
	 * getAppPath gives /storage/emulated/0/minelor/app.
	 */
	public static final String APP_SUB_PATH = "/minelor/app";
	public static final String DOC_SUB_PATH = "/minelor/Documents";
	public static final String LOG_SUB_PATH = "/minelor/log";

	private static Context getContext() {
		return MyApplication.m_instance;
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getAppPath() {
		return getExternalStoragePath() + APP_SUB_PATH;
	}

	public static String getDocPath() {
		return getExternalStoragePath() + DOC_SUB_PATH;
	}

	public static String getLogPath() {
		return getExternalStoragePath() + LOG_SUB_PATH;
	}

	public static String getVersionName() {
		try {
			return getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package info is logged and reported as "" rather than thrown.
			DebugUtil.LogException(TAG, e);
			return "";
		}
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * An id made once on this install and kept in the app's preferences.
	 */
	public static String getUdid() {
		SharedPreferences sp = getContext().getSharedPreferences("device_info", Context.MODE_PRIVATE);
		String udid = sp.getString("udid", null);
		// On the first call the id is generated and committed. Later calls read the same string
		// back until the app's preferences are cleared.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is already on disk when it is returned.
			sp.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public static String getAndroidId() {
		String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The platform can hand back null here; callers get "" instead.
		return id == null ? "" : id;
	}

	/**
	 * The advertising id from Google Play services, "" where it can't be had; not on the main thread.
	 */
	public static String getAdid() {
		try {
			// Any failure of the lookup, such as Play services being absent, is logged and turned
			// into "".
			return AdvertisingIdClient.getAdvertisingIdInfo(getContext()).getId();
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return "";
		}
	}

	public static String getDeviceID() {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// If the telephony lookup throws or gives null, the result falls back to the Android
			// id, so this method never returns null.
			id = tm.getDeviceId();
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return id == null ? getAndroidId() : id;
	}

	public static String getMacAddress() {
		WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The manager and its connection info are both null-checked, and a missing address becomes
		// "".
		String mac = wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
		return mac == null ? "" : mac;
	}

	public static String getAppName() {
		return getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Total memory in MB.
	 */
	public static Long getTotalMem() {
		// Long division truncates: 3072 << 20 bytes gives 3072, and 1.5 MB gives 1.
		return getMemoryInfo().totalMem / (1024 * 1024);
	}

	/**
	 * Available memory in MB.
	 */
	public static Long getAvailMem() {
		return getMemoryInfo().availMem / (1024 * 1024);
	}

	/**
	 * A fresh MemoryInfo is filled on every call, so the total and available figures come from
	 * separate queries.
	 */
	private static ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info;
	}

	public static String getPackageName() {
		return getContext().getPackageName();
	}

	public static String getDeviceVersion() {
		// This returns the model string, not an OS version; getOsVersion gives the release.
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static ConnectivityManager getConnectManager() {
		return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
