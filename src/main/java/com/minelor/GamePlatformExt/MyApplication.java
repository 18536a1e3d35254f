package com.minelor.GamePlatformExt;

import android.app.Application;

/**
 * The application; keeps itself where the engine's helpers can reach it.
 */
public class MyApplication extends Application {
	public static MyApplication m_instance;

	@Override
	public void onCreate() {
		super.onCreate();
		m_instance = this;
	}
}
