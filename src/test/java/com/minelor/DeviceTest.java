package com.minelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.view.MyRelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceTest extends GameTestBase {
	/** Runs job on the engine's thread, as the engine calls, while the main looper serves it. */
	private void onGL(final Runnable job) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.uGLThread.queueEvent(() -> {
			job.run();
			done.countDown();
		});
		for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		assertEquals("the engine's thread is still held", 0, done.getCount());
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void deviceInfo() {
		MyRelativeLayout layout = activity.getGameLayout();
		assertEquals("1.0", CommonUtils.getAppVersion());
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, layout.getChildAt(layout.getChildCount() - 1).getVisibility());
		assertEquals(TimeZone.getDefault().getID(), CommonUtils.getTimeZone());
		String udid = CommonUtils.getUDID();
		assertTrue(udid.length() > 0 && udid.equals(CommonUtils.getUDID()));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", CommonUtils.getAndroidID());
		assertEquals("", CommonUtils.getADID()); // no Play services
		AdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
		try {
			assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", CommonUtils.getADID());
		} finally {
			AdvertisingIdClient.id = null;
		}
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35824005");
		assertEquals("35824005", CommonUtils.getDeviceID());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("02-1a-2b-3c-4d-5e", CommonUtils.getMacAddress());
		ShadowBuild.setManufacturer("Acme");
		assertEquals("Acme", CommonUtils.GetManufacturer());
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setXdpi(100f);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setYdpi(264f);
		assertEquals(12, CommonUtils.getDragPixes());
		assertEquals("Reign of War", CommonUtils.getGameName());
		assertEquals("en", CommonUtils.getDeviceLanguage());
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.totalMem = 3072L << 20;
		mem.availMem = 1024L << 20;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		assertEquals(3072, CommonUtils.getAndroidDeviceMem());
		assertEquals(1024, CommonUtils.getAndroidDeviceAvailMem());
		assertEquals("com.minelor.reignofwar", CommonUtils.getBundleIdentifier());
		assertEquals(Build.MODEL, CommonUtils.getDeviceVersion());
		assertEquals(Build.VERSION.RELEASE, CommonUtils.getOSVersion());
		activity.getPackageManager().setInstallerPackageName("com.minelor.reignofwar", "com.android.vending");
		assertEquals("com.android.vending", CommonUtils.getInstallerName());

		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
		ShadowLooper.idleMainLooper();
		assertEquals("50", CommonUtils.ExtCMD("get_device_Battery", ""));
		assertEquals("false", CommonUtils.ExtCMD("IsAppInstalled", "com.other.game"));
		install("com.other.game");
		assertEquals("true", CommonUtils.ExtCMD("IsAppInstalled", "com.other.game"));
		assertTrue(CommonUtils.IsSupport("gif") && CommonUtils.IsSupport("IsAppInstalled"));
		assertFalse(CommonUtils.IsSupport("packetzoom") || CommonUtils.IsSupport(null));
	}

	@Test
	public void networkType() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false);
		NetworkInfo mobileOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, true);
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, false);
		cm.setActiveNetworkInfo(null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
		assertEquals("-1 0 0", CommonUtils.getNetworkType() + " " + CommonUtils.isReachableWifi() + " " + CommonUtils.isNetConnected());
		cm.setActiveNetworkInfo(wifiOn);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
		assertEquals("1 1 1", CommonUtils.getNetworkType() + " " + CommonUtils.isReachableWifi() + " " + CommonUtils.isNetConnected());
		cm.setActiveNetworkInfo(mobileOn);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOn);
		assertEquals("0 0 1", CommonUtils.getNetworkType() + " " + CommonUtils.isReachableWifi() + " " + CommonUtils.isNetConnected());
	}

	@Test
	public void rootAndEmulatorChecks() {
		ShadowBuild.setTags("release-keys");
		assertEquals(0, CommonUtils.isRootedDevice());
		ShadowBuild.setTags("test-keys");
		assertEquals(1, CommonUtils.isRootedDevice());
		ShadowBuild.setFingerprint("acme/phone/phone:15/AP1/1:user/release-keys");
		assertEquals(0, CommonUtils.isQEmuEnvDetected());
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/AP1/1:userdebug/test-keys");
		assertEquals(1, CommonUtils.isQEmuEnvDetected());
	}

	@Test
	public void permissions() {
		assertEquals(-1, CommonUtils.checkPermission(Manifest.permission.CAMERA));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(0, CommonUtils.checkPermission(Manifest.permission.CAMERA));
		CommonUtils.requestPermission(Manifest.permission.RECORD_AUDIO);
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { -1 });
		assertTrue(engineCalls().contains("CommonUtils.PermissionResultCallback(android.permission.RECORD_AUDIO, -1)"));
		CommonUtils.GoToPermissionSet();
		ShadowLooper.idleMainLooper();
		Intent intent = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(Uri.parse("package:com.minelor.reignofwar"), intent.getData());
	}

	@Test
	public void vibrationScreenAndExitDialog() {
		CommonUtils.vibrateFeedback("100,200,300", "-1");
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 100, 200, 300 }, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
		CommonUtils.disableIdleTimer(true);
		ShadowLooper.idleMainLooper();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		CommonUtils.disableIdleTimer(false);
		ShadowLooper.idleMainLooper();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		CommonUtils.changeAppBrightness(0.25f);
		ShadowLooper.idleMainLooper();
		assertEquals(0.25f, CommonUtils.getAppBrightness(), 0);

		CommonUtils.showExitGameDialog();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		CommonUtils.showExitGameDialog();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitGameFinishes() {
		CommonUtils.ExitGame();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clipboardKeepsCopiedText() throws Exception {
		onGL(() -> CommonUtils.CopyStringToPastBoard("copied text"));
		assertEquals("copied text", CommonUtils.getCopyStringToPastBoard());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("t", new SpannableString("styled")));
		assertEquals("styled", CommonUtils.getCopyStringToPastBoard());
		clipboard.setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://media/1")));
		assertEquals("", CommonUtils.getCopyStringToPastBoard());
	}

	@Test
	public void alertButtonsReachEngine() throws Exception {
		for (final int tag : new int[] { 5, 6 }) {
			onGL(() -> CommonUtils.showAlertView("Server error " + tag, tag));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Server error " + tag, shadowOf(dialog).getMessage().toString());
			assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Contact us", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			dialog.getButton(tag == 5 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		String calls = engineCalls().toString();
		assertTrue(calls, calls.contains("CommonUtils.callLuaOnAlertViewCanceled(5)") && calls.contains("CommonUtils.callLuaSendReport(6)"));
		assertFalse(calls, calls.contains("CommonUtils.callLuaSendReport(5)") || calls.contains("CommonUtils.callLuaOnAlertViewCanceled(6)"));
	}

	@Test
	public void sendMailOpensChooser() {
		assertTrue(CommonUtils.sendMail("help@minelor.com", "Bug", "It broke"));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@minelor.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webViewInGameLayout() throws Exception {
		final MyRelativeLayout layout = activity.getGameLayout();
		// the first web-view call of a new process, before any web view: it returns
		ReflectionHelpers.setStaticField(CommonUtils.class, "isMainThreadFinished", false);
		onGL(() -> CommonUtils.destroyWebview());
		onGL(() -> CommonUtils.createWebview("<b>news</b>", 10, 20, 300, 200));
		WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("<b>news</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals("10 20 300 200", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
		ReflectionHelpers.setStaticField(CommonUtils.class, "isMainThreadFinished", false);
		onGL(() -> {
			CommonUtils.hideWebview(true);
			CommonUtils.moveWebview(30, 40);
		});
		assertEquals(View.GONE, web.getVisibility());
		lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals("30 40", lp.leftMargin + " " + lp.topMargin);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://minelor.com/event"));
		assertTrue(engineCalls().contains("CommonUtils.callLuaHandleWebViewURL(https://minelor.com/event)"));
		onGL(() -> CommonUtils.destroyWebview());
		assertEquals(-1, layout.indexOfChild(web));

		CommonUtils.OpenUrl("https://minelor.com/");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://minelor.com/"), intent.getData());
	}

	@Test
	public void otherApps() {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35824005");
		String params = "pkgName|#|com.muper|#|WelcomeActivity|#|com.muper.Welcome|#|version|#|2|#|merId|#|m1|#|merSerialNum|#|s1|#|merUserId|#|u1"
				+ "|#|operateType|#|pay|#|operateId|#|o1|#|downLoadUrl|#|http://dl.muper.com/?imei=|#|lastJumpStr|#|&from=game";
		CommonUtils.OpenMuper(params);
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("http://dl.muper.com/?imei=35824005&from=game"), started().getData());
		install("com.muper");
		CommonUtils.OpenMuper(params);
		ShadowLooper.idleMainLooper();
		Intent intent = started();
		assertEquals(new ComponentName("com.muper", "com.muper.Welcome"), intent.getComponent());
		assertEquals("2 m1 s1 u1 35824005 pay o1", intent.getStringExtra("version") + " " + intent.getStringExtra("merId") + " "
				+ intent.getStringExtra("merSerialNum") + " " + intent.getStringExtra("merUserId") + " " + intent.getStringExtra("facilityId")
				+ " " + intent.getStringExtra("operateType") + " " + intent.getStringExtra("operateId"));

		String share = "TimeLine\u0001/sdcard/minelor/Documents/shot.png";
		assertEquals("false", CommonUtils.ExtCMD("WeixinShareWithoutSDK", share));
		install("com.tencent.mm");
		assertEquals("true", CommonUtils.ExtCMD("WeixinShareWithoutSDK", share));
		intent = started();
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), intent.getComponent());
		assertEquals(Uri.parse("file:///sdcard/minelor/Documents/shot.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
