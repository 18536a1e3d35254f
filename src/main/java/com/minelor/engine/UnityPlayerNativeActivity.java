/*
 * Keeps the player in the static UnityPlayerInstance, where subclasses pick it up after
 * super.onCreate. The no-title feature is requested before any content view is set, as Android
 * requires.
 */
package com.minelor.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Creates the Unity player and shows it.
 */
public class UnityPlayerNativeActivity extends Activity {
	public static MyUnityPlayer UnityPlayerInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		UnityPlayerInstance = new MyUnityPlayer(this);
		setContentView(UnityPlayerInstance);
		UnityPlayerInstance.requestFocus();
	}
}
