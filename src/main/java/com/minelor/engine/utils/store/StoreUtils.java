/*
 * Static store helpers that hand price lookups, purchases, payments and order confirmation to
 * GameActivity.gameActivity and report failures back through native methods. Buying and paying go
 * ahead only on the gp_android channel with GameConfig reporting billing support. Otherwise native
 * code gets transactionFailed(true) at once and a billing-not-supported dialog is queued on the UI
 * thread. Activity calls are posted with runOnUiThread, so each entry point returns before its
 * work is done. init sets up the native side and purge queues its release on the GL event queues.
 */
package com.minelor.engine.utils.store;

import android.util.Log;

import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.consts.GameConfig;
import com.minelor.engine.consts.PlatformChannel;
import com.minelor.engine.utils.system.DebugUtil;

public class StoreUtils {
	private static final String TAG = "StoreUtils";
	private static final boolean DEBUG = true;

	/**
	 * Set when queryNotFinishItem queues a query and cleared inside that queued job, so calls made
	 * before the UI thread runs it return without queueing another.
	 */
	private static Boolean isStart = false;
	/**
	 * 进行一些初始化
	 */
	public static void init(){
		initJNI();
	}
	
	private static native void initJNI();
	private static native void releaseJNI();
	public static native void verifyPurchase(String purchaseData, String dataSignature,String productID);

	/**
	 * 获取指定商品的价格
	 * @param productname 商品ID
	 * @return 商品价格
	 */
	public static String getProductPrice(String productname) {
		String strPrice;

		try {
			// mHashMap is filled with prices by BillingClientLifecycle.onSkuDetailsResponse. A SKU
			// that the details query did not return yields the localized billing-not-supported
			// text instead of null.
			if (GameActivity.gameActivity.mHashMap.get(productname) != null) {
				strPrice = GameActivity.gameActivity.mHashMap.get(productname);
			}
			else {
				strPrice = GameActivity.gameActivity.getString(ResUtil.getStringId(MyApplication.m_instance, "dialog_title_billing_not_supported"));
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			strPrice = "Price not defined";
		}
		Log.v("guo", "getProductPrice "+ "product: " + productname + " price: " + strPrice);
		return strPrice;
	}

	/**
	 * 购买指定商品
	 * @param productName 商品ID
	 */
	public static void buy(final String productName,final int isSub) {
		if(DEBUG)
		{
			Log.v("guo", "Buy "+ "product: " + productName + " isSub: " + isSub);
		}

		// On any other channel the call does nothing, and native code gets no failure report
		// either.
		if(GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android)) {
			if (GameConfig.isSupportGoogleBilling()) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Any nonzero isSub, e.g. 1, passes true to BuyItem; 0 passes false.
					GameActivity.gameActivity.BuyItem(productName, isSub != 0);
				}
            });
			} else {
					// Native code is told the transaction was cancelled before the billing dialog is queued
					// on the UI thread.
					StoreUtils.transactionFailed(true);


				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						GameActivity.gameActivity.showDialog(GameActivity.DIALOG_BILLING_NOT_SUPPORTED);
					}
				});
			}
		}
	}

	/**
	 * 购买指定商品
	 * @param productName 商品ID
	 */
	public static void buy(final String productName) {
		if(DEBUG)
		{
			Log.v("guo", "Buy "+ "product: " + productName);
		}

		if(GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android)) {
			if (GameConfig.isSupportGoogleBilling()) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {

						// Same flow as the two-argument buy, but BuyItem gets no subscription
						// flag.
						GameActivity.gameActivity.BuyItem(productName);
					}
				});
			} else {
				StoreUtils.transactionFailed(true);


				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						GameActivity.gameActivity.showDialog(GameActivity.DIALOG_BILLING_NOT_SUPPORTED);
					}
				});

			}
		}
	}

	public static void Pay(final String params) {
		Log.e("yl", "StoreUtils Pay params: " + params);
		if (GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android)) {
			if (GameConfig.isSupportGoogleBilling()) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {

						// params goes to GameActivity.Pay unchanged; nothing here parses it.
						GameActivity.gameActivity.Pay(params);
					}
				});
			} else {
				StoreUtils.transactionFailed(true);


				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						GameActivity.gameActivity.showDialog(GameActivity.DIALOG_BILLING_NOT_SUPPORTED);
					}
				});

			}
		}
	}

	/**是否具有未完成的交易
	 * @return 是否具有未完成的交易
	 */
	public static boolean hasPendingTransaction() {
		
		if(GameConfig.getPlatformChannel().equals(PlatformChannel.gp_android))
		{
			// True on every gp_android call, whether or not a transaction is actually pending;
			// other channels get false.
			return true;
		}
		return false;
	}
	
	/**
	 * 在UI线程查询未完成的交易，isStart防止重复进入
	 */
	public static void queryNotFinishItem(){
		Log.d("yl", "storeUtils queryItem "+ "\t1");
		synchronized (isStart){
			if(isStart){
				return;
			}else{
				isStart = true;
			}
		}
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("yl", "storeUtils queryItem "+ "\t2");
				// Billing support is checked when the job runs, not when it is queued, and the
				// flag below is reset either way.
				if (GameConfig.isSupportGoogleBilling()) {
					Log.d("yl", "storeUtils queryItem "+ "\t3");
					GameActivity.gameActivity.queryItem();
				}

				synchronized (isStart) {
					isStart = false;
				}
			}
		});
	}

	public static native void transactionFailed(boolean bCancelled);

	/**
	 * 获取SecureNonce
	 */
	public static native void getSecureNonce(boolean secureNonce);
	
	public static void getPurchaseInformation(String secureNonce)
	{
		// Null or empty input returns at once. A non-numeric value such as "abc" is logged as an
		// exception and reported as 0, while "42" logs 42; the nonce is only logged.
		if(secureNonce == null|| secureNonce.length() == 0)
		{
			return ;
		}

		long nonce = 0;
		try
		{
			nonce = Long.parseLong(secureNonce);
		}catch(Exception e)
		{
			DebugUtil.LogException(TAG, e);
		}
		DebugUtil.LogInfo(TAG, "native get sercure nonce: " + nonce);
	}

	/**确认交易已完成
	 */
	public static void ConfirmTransactionCompleted() {
		// Returns before ConfirmOrder(true) runs on the UI thread.
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {

				GameActivity.gameActivity.ConfirmOrder(true);
			}
		});
	}

	public static void purge()
	{
		// The release job is queued to each GL event queue that exists; if gameActivity is null
		// nothing is queued and releaseJNI does not run.
		Runnable releaseJob = new Runnable(){

			public void run() {
				releaseJNI();
			}
			
		};
		
		if(GameActivity.gameActivity != null)
		{
			if(GameActivity.gameActivity.uGLThread != null )
			{
				GameActivity.gameActivity.uGLThread.queueEvent(releaseJob);
			}
			
			if(GameActivity.gameActivity.mGLView != null)
			{
				GameActivity.gameActivity.mGLView.queueEvent(releaseJob);
			}
		}
	}
}
