/*
 * Gives the Facebook code the application context and the game activity, read straight from the
 * static fields MyApplication.m_instance and GameActivity.gameActivity.
 */
package com.minelor.facebook;

import android.app.Activity;
import android.content.Context;

import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.engine.GameActivity;

public class GameAppInfo {
	public static Context getAppContext() {
		return MyApplication.m_instance;
	}

	public static Activity getMainActivity() {
		return GameActivity.gameActivity;
	}
}
