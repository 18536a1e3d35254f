package com.minelor.engine.utils.view;

import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.minelor.engine.utils.webview.WebViewUtils;

/**
 * The game layout holding the player view; on a game restart reSetParam drops the web view the
 * game added (on the UI thread) and leaves the player view in place.
 */
public class MyRelativeLayout extends RelativeLayout {
	public MyRelativeLayout(Context context) {
		super(context);
	}

	public void reSetParam() {
		Runnable reset = new Runnable() {
			public void run() {
				WebViewUtils.destroyWebView();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			reset.run();
		} else {
			post(reset);
		}
	}
}
