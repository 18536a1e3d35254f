/*
 * Adds a full-screen splash to the game activity until HideSplash hides it. A battery receiver
 * keeps batteryLevel as a percentage. clickedPushID holds the push id from the launch intent or
 * any later intent. Other code reads these static fields. Permission results go back to the engine
 * on its GL thread, one call per permission.
 */
package com.minelor.reignofwar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.notification.NotificationUtils;

/**
 * The launcher activity: the game with its splash, the battery level, the notification that
 * opened it, permissions and vibration.
 */
public class CustomGameActivity extends GameActivity {
	private static final String TAG = "CustomGameActivity";
	private static final int PERMISSION_REQUEST_CODE = 26001;

	public static CustomGameActivity sInstance;
	/**
	 * Stays -1 until the first battery broadcast with a usable level and scale arrives.
	 */
	public static int batteryLevel = -1;
	public static String clickedPushID;

	private ImageView mSplash;

	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// With level 30 and scale 60 the level is 30*100/60 = 50. Integer division floors, so
			// 2 of 3 gives 66. A missing level (-1) or a zero scale leaves the last value in
			// place.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				batteryLevel = level * 100 / scale;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class's setup can already reach this instance.
		sInstance = this;
		super.onCreate(savedInstanceState);
		keepClickedPushID(getIntent());

		mSplash = new ImageView(this);
		mSplash.setBackgroundColor(Color.BLACK);
		mSplash.setImageResource(ResUtil.getDrawableId(this, "icon"));
		// Added after the existing children, so it is drawn above them and covers the game.
		getGameLayout().addView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this newer intent rather than the launch one.
		setIntent(intent);
		keepClickedPushID(intent);
	}

	private void keepClickedPushID(Intent intent) {
		String pushID = intent.getStringExtra(NotificationUtils.PUSH_KEY_TYPE);
		// The stored id is only overwritten when the intent carries one; an intent without it
		// keeps the earlier id.
		if (pushID != null) {
			clickedPushID = pushID;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBatteryReceiver);
		// Cleared only when it still points here, so a newer instance created before this
		// onDestroy keeps its reference.
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	public void HideSplash() {
		runOnUiThread(new Runnable() {
			public void run() {
				mSplash.setVisibility(View.GONE);
			}
		});
	}

	public void GoToPermissionSet() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	public int checkPermission(String permission) {
		// Returns 0 when the permission is granted and -1 when it is denied.
		return checkSelfPermission(permission);
	}

	public void requestPermission(String permission) {
		requestPermissions(new String[] { permission }, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Bounded by both array lengths. An empty result, as from a cancelled request, makes no
		// callbacks.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			final String permission = permissions[i];
			final int result = grantResults[i];
			queueOnGLThread(new Runnable() {
				public void run() {
					CommonUtils.PermissionResultCallback(permission, result);
				}
			});
		}
	}

	public void vibrateFeedback(long[] pattern, int repeat) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// The pattern alternates off and on times in ms, starting with off. "100,200,300" with
			// repeat -1 waits 100, vibrates 200, waits 300, and plays once.
			vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
		}
	}
}
