/*
 * Keeps at most one web view in the game layout, held in mWebView. createWebView first destroys
 * any earlier view, then builds the new one, loads the HTML, places it by margins and records it.
 * hideWebView, moveWebView and destroyWebView act on that recorded view and do nothing when there
 * is none. openURL instead hands a URL to an outside activity.
 */
package com.minelor.engine.utils.webview;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DebugUtil;

/**
 * One web view at a time inside the game layout; all methods run on the UI thread. Tapped links
 * are not loaded but handed to the engine on its GL thread.
 */
public class WebViewUtils {
	private static final String TAG = "WebViewUtils";
	private static WebView mWebView;

	public static void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			GameActivity.gameActivity.startActivity(intent);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	public static void createWebView(String html, int x, int y, int w, int h) {
		destroyWebView();
		WebView webView = new WebView(GameActivity.gameActivity);
		// Colour 0 is fully transparent, so the game shows through around the HTML.
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				DebugUtil.LogDebug(TAG, "link tapped: " + url);
				Runnable tmp = new Runnable() {
					public void run() {
						CommonUtils.callLuaHandleWebViewURL(url);
					}
				};
				// The callback is queued on each of uGLThread and mGLView that is non-null, and on
				// both when both exist.
				if (null != GameActivity.gameActivity) {
					if (null != GameActivity.gameActivity.uGLThread)
						GameActivity.gameActivity.uGLThread.queueEvent(tmp);
					if (null != GameActivity.gameActivity.mGLView)
						GameActivity.gameActivity.mGLView.queueEvent(tmp);
				}
				// Returning true stops the web view from navigating, so the loaded HTML stays on
				// screen.
				return true;
			}
		});
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		// x and y become the left and top margins, and w and h the size in pixels; (10, 20, 300,
		// 200) puts a 300×200 view 10 px from the left and 20 px from the top.
		params.leftMargin = x;
		params.topMargin = y;
		GameActivity.gameActivity.getGameLayout().addView(webView, params);
		mWebView = webView;
	}

	public static void hideWebView(boolean hide) {
		if (mWebView != null) {
			mWebView.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	public static void moveWebView(int x, int y) {
		if (mWebView != null) {
			// This cast holds because createWebView added the view with RelativeLayout params.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			params.leftMargin = x;
			params.topMargin = y;
			mWebView.setLayoutParams(params);
		}
	}

	public static void destroyWebView() {
		if (mWebView != null) {
			// The view is detached before destroy(), and the field is cleared so later calls do
			// nothing.
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			if (parent != null) {
				parent.removeView(mWebView);
			}
			mWebView.destroy();
			mWebView = null;
		}
	}
}
