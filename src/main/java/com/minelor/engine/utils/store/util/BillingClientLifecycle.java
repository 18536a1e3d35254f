/*
 * Wraps one Play Billing client for the app. startSetup builds and connects it, and
 * onBillingSetupFinished records in GameConfig whether billing works and starts SKU and purchase
 * queries. create and onResume re-query purchases, and destroy closes a ready connection. SKU
 * prices are copied into GameActivity's maps for StoreUtils.getProductPrice. Purchases from
 * queries and from the purchase flow both pass through processPurchases, which sends each new
 * purchased item to native verification on the GL thread and records it in
 * GameActivity.mConfirmList so it is sent once. consume acknowledges or consumes a purchase
 * depending on GameActivity.subList, and failures reach native code through
 * StoreUtils.transactionFailed.
 */
package com.minelor.engine.utils.store.util;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minelor.engine.GameActivity;
import com.minelor.engine.consts.GameConfig;
import com.minelor.engine.utils.store.StoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,BillingClientStateListener, SkuDetailsResponseListener {
	private static final String TAG = "BillingLifecycle";

	/**
	 * Hold the values of the purchase currently being processed and are overwritten on each pass
	 * of processPurchases; verification uses final copies, so later passes do not change what an
	 * already queued job sends.
	 */
	String purchaseData = "";
	String dataSignature = "";
	String productID = "";

	private Application app;
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile BillingClientLifecycle INSTANCE;
	/**
	 * BillingClient
	 */
	private BillingClient billingClient;
	
	public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<List<Purchase>>();

	/**
	 * Only the first caller's app is stored; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static BillingClientLifecycle getInstance(Application app) {

		if (INSTANCE == null) {
			synchronized (BillingClientLifecycle.class) {
				if (INSTANCE == null) {
					INSTANCE = new BillingClientLifecycle(app);
				}
			}
		}
		return INSTANCE;
	}

	private BillingClientLifecycle(Application app) {
		this.app = app;

	}
	
	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void create() {
		Log.d(TAG, "BillingClient create step 1");
		// No client exists until startSetup has run, so an early ON_CREATE queries nothing.
		// Otherwise the query runs on the ThreadPoolUtils pool, and queryPurchases still returns
		// early if the connection is not ready.
		if (billingClient == null) {
			return;
		}
		Log.d(TAG, "BillingClient create step 2");
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			public void run() {
				queryPurchases();
			}
		});
	}
	/**
	 * 初始化BillingClient
	 */
	public void startSetup() {
		Log.d(TAG, "BillingLifecycle startSetup");

		// A client is built when there is none: at the first setup and after destroy closed the
		// last one. If the builder throws, billingClient stays null and every method that checks
		// for null returns early.
		if (billingClient == null) {
			try {
				billingClient = BillingClient.newBuilder(app)
					    .setListener(this)
					    .enablePendingPurchases()
					    .build();
			}catch (IllegalArgumentException e )
			{
				e.printStackTrace();
			}
		}

		// BillingClient is not connected yet, start the connection
		if (billingClient != null && !billingClient.isReady()) {
			Log.d(TAG, "BillingClient: Start connection...");
			billingClient.startConnection(this);
		}
		
	}

	/**
	 * 关闭BillingClient的连接。
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void destroy() {
		Log.d(TAG, "BillingLifecycle ON_DESTROY");
		if (billingClient == null) {
			return;
		}
		// A client that is not ready is kept, not closed, so the next startSetup reuses it and
		// only calls startConnection again.
		if (billingClient.isReady()) {
			Log.d(TAG, "BillingClient can only be used once -- closing connection");
			// BillingClient can only be used once.
			// After calling endConnection(), we must create a new BillingClient.
			billingClient.endConnection();
			billingClient = null;
		}
	}
	
	public void onResume()
	{
		Log.d(TAG, "BillingClient onResume step 1");
		if (billingClient == null) {
			return;
		}
		// Unlike create, this also needs a ready connection before queueing the purchase query on
		// the pool.
		if (billingClient.isReady()) {
			Log.d(TAG, "BillingClient onResume step 2");
			ThreadPoolUtils.getInstance().execute(new Runnable() {
				public void run() {
					queryPurchases();
				}
			});
		}
	}

	
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "onBillingSetupFinished responseCode: " + responseCode + ", debugMessage: " + debugMessage);
		// GameConfig's billing flag is set only here. onBillingServiceDisconnected just logs, so
		// after a disconnect the flag keeps its last value until a setup finishes again.
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// 开始收集项目详情。
			GameConfig.setSupportGoogleBilling(true);
			if (GameActivity.gameActivity != null) {
				// SKU details are requested through the activity and existing purchases on the
				// pool, both right after a successful connection.
				GameActivity.gameActivity.querySkuDetails();
			}
			ThreadPoolUtils.getInstance().execute(new Runnable() {
				public void run() {
					queryPurchases();
				}
			});
		}else{
			GameConfig.setSupportGoogleBilling(false);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.d(TAG, "onBillingServiceDisconnected");
	}


	/**
	 * Empty, so the expected count in onSkuDetailsResponse is 0. A result of e.g. 3 details is
	 * logged as a mismatch, yet those details are still stored and posted.
	 */
	private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>());

	public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<Map<String, SkuDetails>>();
	/**
	 * 在收集到商品信息后收到通知。
	 * 注意，不管返回的应答码如何，都将调用此监听器。
	 * 应检查应答码以确定是否处理返回值。
	 * 
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
		if (billingResult == null) {
			Log.wtf(TAG, "onSkuDetailsResponse: null billingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.i(TAG, "onSkuDetailsResponse " + "responseCode:" + responseCode + ",debugMessage: " + debugMessage);
		// The listed error codes are dropped after the log line above; only OK stores data, and an
		// unlisted code is logged as unexpected.
		switch (responseCode) {
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
		case BillingClient.BillingResponseCode.USER_CANCELED:
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
		case BillingClient.BillingResponseCode.ERROR:
			break;
		case BillingClient.BillingResponseCode.OK:
			int expectedSkuDetailsCount = LIST_OF_SKUS.size();
			if (skuDetailsList == null) {
				// A null list still posts an empty map, so observers of skusWithSkuDetails always
				// get a value on OK.
				skusWithSkuDetails.postValue(Collections.<String, SkuDetails> emptyMap());
				Log.e(TAG, "onSkuDetailsResponse: " + "Expected " + expectedSkuDetailsCount
						+ ", Found null SkuDetails. "
						+ "Check to see if the SKUs you requested are correctly published "
						+ "in the Google Play Console.");
			} else {
				Map<String, SkuDetails> newSkusDetailList = new HashMap<>();
				for (SkuDetails skuDetails : skuDetailsList) {
					// Keyed by SKU, so a SKU listed twice keeps its last details. The same price
					// and details go into GameActivity's mHashMap, which
					// StoreUtils.getProductPrice reads, and into mSkuMap; with no activity only
					// the posted map gets them.
					newSkusDetailList.put(skuDetails.getSku(), skuDetails);
					String sku = skuDetails.getSku();
					String price = skuDetails.getPrice();
					if (GameActivity.gameActivity != null) {
						GameActivity.gameActivity.mHashMap.put(sku, price);
						GameActivity.gameActivity.mSkuMap.put(sku, skuDetails);
					}
				}
				skusWithSkuDetails.postValue(newSkusDetailList);
				int foundSkuDetailsCount = newSkusDetailList.size();
				if (foundSkuDetailsCount == expectedSkuDetailsCount ) {
					Log.i(TAG, "onSkuDetailsResponse: " + "Found " + newSkusDetailList.size() + " SkuDetails");
				} else {
					Log.e(TAG, "onSkuDetailsResponse: " + "Expected " + expectedSkuDetailsCount
							+ ", Found " + foundSkuDetailsCount
							+ " SkuDetails. "
							+ "Check to see if the SKUs you requested are correctly published "
							+ "in the Google Play Console.");
				}
			}
			break;
		default:
			Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + ", " + debugMessage);
		}
	}

	/**
	 * 查询已有的购买交易（inapp和subs），结果交给processPurchases()处理。
	 */
	public void queryPurchases() {
		// billingClient is null again once destroy has closed it, until the next startSetup.
		if (billingClient == null || !billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
			return;
		}

		List<String> types = new ArrayList<String>();
		// Each product type is queried on its own, and each callback runs processPurchases
		// separately, so one-time items and subscriptions arrive in two batches in no fixed order.
		types.add(BillingClient.SkuType.INAPP);
		types.add(BillingClient.SkuType.SUBS);
		for (int  i = 0; i < types.size();i ++) {
			String skt = types.get(i);
			Log.i(TAG, "queryPurchases begin, skt: " + skt);
			billingClient.queryPurchasesAsync(skt, new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
					Log.i(TAG, "queryPurchases null result，skt:" + skt);
					// OK forwards the list, and FEATURE_NOT_SUPPORTED only logs. Any other code
					// calls processPurchases(null), which logs and returns.
					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.d(TAG, "queryPurchases: 支持支付");
						processPurchases(purchases);
					}
					else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
						Log.d(TAG, "onQueryPurchasesResponse: 不支持支付");
					}
					else
					{
					processPurchases(null);
					}
				}
			});
		}
	}

	/**
	 * 购买交易更新的回调。
	 * 应答码不为OK时，通知native交易失败。
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
		if (billingResult == null) {
			Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();

		Log.d(TAG, "onPurchasesUpdated responseCode：" + responseCode);
		Log.d(TAG, "onPurchasesUpdated debugMessage：" + debugMessage);

		switch (responseCode) {
		case BillingClient.BillingResponseCode.OK:
			// An OK update with a null list goes through processPurchases(null), which returns
			// after logging.
			if (purchases == null) {
				Log.d(TAG, "onPurchasesUpdated: null purchase list");
				processPurchases(null);
			} else {
				processPurchases(purchases);
			}
			break;
		default:
			// Every non-OK code, a user cancel included, is reported to native code as a cancelled
			// transaction. The job is built on the UI thread and queued to each GL event queue
			// that exists; with no activity nothing is reported.
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						Runnable failJob = new Runnable() {
							public void run() {
								StoreUtils.transactionFailed(true);
							}
						};
						if (GameActivity.gameActivity.uGLThread != null) {
							GameActivity.gameActivity.uGLThread.queueEvent(failJob);
						}

						if (GameActivity.gameActivity.mGLView != null) {
							GameActivity.gameActivity.mGLView.queueEvent(failJob);
						}
					}
				});
			}
		}
	}



	private boolean isUnchangedPurchaseList(List<Purchase> purchases) {
		return false;
	}

	/**
	 * 处理购买交易，访问Google Play Billing返回的Purchase列表。
	 * 已购买且不在待确认列表中的交易交给native进行验证。
	 */
	private void processPurchases(List<Purchase> purchasesResult) {
		// A null list ends here, before the acknowledgement log.
		if (purchasesResult != null) {
			Log.d(TAG, "processPurchases: " + purchasesResult.size() + " purchase(s)");
		} else {
			Log.d(TAG, "processPurchases: with no purchases");
			return;
		}

		if (isUnchangedPurchaseList(purchasesResult)) {
			Log.d(TAG, "processPurchases: Purchase list has not changed");
			return;
		}
		for (Purchase purchase : purchasesResult) {
			int state = purchase.getPurchaseState();
			purchaseData = purchase.getOriginalJson();
			dataSignature = purchase.getSignature();
			Log.d(TAG, "processPurchases one ---------------------");
			Log.d(TAG, "processPurchases state:" + state);
			Log.d(TAG, "processPurchases sku:" + purchase.getProducts().get(0)); 
			Log.d(TAG, "processPurchases purchaseData:" + purchaseData);
			Log.d(TAG, "processPurchases dataSignature:" + dataSignature);
			// Only PURCHASED items go on to verification; items in other states, such as pending,
			// are only logged.
			if (state == Purchase.PurchaseState.PURCHASED) {
				// A token already in mConfirmList has been sent for verification, so it is not sent
				// again.
				boolean isInList = checkIsInConfirmList(purchase.getPurchaseToken());
				if (isInList) {
					continue;
				}
				Log.d(TAG, "processPurchases go to confirm");
				purchaseData = purchase.getOriginalJson();
				dataSignature = purchase.getSignature();
				try {
					// If the JSON cannot be parsed, productID keeps the value left by an earlier
					// purchase.
					JSONObject toJSON = new JSONObject(purchaseData);
					productID = toJSON.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Keep this purchase's values for the job queued below
				final String verifyData = purchaseData;
				final String verifySignature = dataSignature;
				final String verifyProductID = productID;
				if (GameActivity.gameActivity != null) {
					GameActivity.gameActivity.runOnUiThread(new Runnable() {

						public void run() {
							// mConfirmList is changed on the UI thread. The token recorded here is
							// what checkIsInConfirmList later matches to skip this purchase.
							GameActivity.gameActivity.mConfirmList.add(purchase);
							Runnable verifyJob = new Runnable() {

								public void run() {
									StoreUtils.verifyPurchase(verifyData, verifySignature, verifyProductID);
								}

							};
							// The verify job is queued to each GL event queue that exists, so
							// native verification runs on the GL thread rather than the UI thread.
							if (GameActivity.gameActivity.uGLThread != null) {
								GameActivity.gameActivity.uGLThread.queueEvent(verifyJob);
							}

							if (GameActivity.gameActivity.mGLView != null) {
								GameActivity.gameActivity.mGLView.queueEvent(verifyJob);
							}
						}
					});
				}
			}
		}
		// Counts every purchase in the list, not only the ones forwarded above.
		logAcknowledgementStatus(purchasesResult);
	}

	/**
	 * Log the number of purchases that are acknowledge and not acknowledged.
	 */
	private void logAcknowledgementStatus(List<Purchase> purchasesResult) {
		int ack_yes = 0;
		int ack_no = 0;
		for (Purchase purchase : purchasesResult) {
			if (purchase.isAcknowledged()) {
				ack_yes++;
			} else {
				ack_no++;
				Log.d(TAG, "logAcknowledgementStatus, unacknowledged sku:"
						+ purchase.getProducts().get(0));
			}
		}
		Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
	}

	/**
	 * 获取商品详情列表。
	 * 
	 */
	public void querySkuDetails(/** BillingClient.SkuType */String skuType, List<String> skuList) {
		// Unlike queryPurchases this does not check isReady. The result arrives in
		// onSkuDetailsResponse because this object is passed as the listener.
		if (billingClient == null) {
			Log.d(TAG, "querySkuDetails: null billingClient");
			return;
		}
		Log.d(TAG, "querySkuDetails skuType:" + skuType);
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
		Log.i(TAG, "querySkuDetailsAsync");
		billingClient.querySkuDetailsAsync(params, this);
	}
	
	/**
	 * 启动购买流程。
	 * 
	 * @return 返回BillingResponseCode
	 *         调用者可以获取应答码，根据应答码采取适当的措施。
	 */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		// Returns -1 when no client was built and -2 when it is not connected. Otherwise it
		// returns the library's response code, e.g. OK when the purchase screen was launched.
		if (billingClient == null) {
			Log.d(TAG, "launchBillingFlow: null billingClient");
			return -1;
		}

		if (!billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
			// A not-ready client starts a reconnection, and native code immediately gets a
			// cancelled-transaction report; this purchase is not retried here.
			startSetup();
			Runnable failJob = new Runnable() {

				public void run() {
					StoreUtils.transactionFailed(true);
				}

			};

			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(failJob);
			}

			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(failJob);
			}

			return -2;
		}
		BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "launchBillingFlow: BillingResponse responseCode:" + responseCode + ",debugMessage: " + debugMessage);
		return responseCode;
	}

	/**
	 * 确认订阅类商品的购买交易。
	 * 
	 * @param purchaseToken
	 *            待确认的购买交易的token。
	 */
	public void acknowledgePurchase(String purchaseToken) {
		if (billingClient == null) {
			Log.d(TAG, "acknowledgePurchase: null billingClient");
			return;
		}

		Log.d(TAG, "acknowledgePurchase");
		// The result is only logged; a failed acknowledgement is neither retried nor reported to
		// native code.
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
		billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				Log.d(TAG, "acknowledgePurchase responseCode : " + responseCode + ", debugMessage:" + debugMessage);
			}
		});
	}

	/**
	 * 异步消耗非订阅类商品的购买交易。
	 * 
	 */
	public void consumeAsync(Purchase purchase) {
		if (billingClient == null) {
			Log.d(TAG, "consumeAsync: null billingClient");
			return;
		}
		// The listener only logs, and the log after the call runs before consumption finishes.
		ConsumeParams	consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {

			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				Log.d(TAG, "onConsumeResponse ResponseCode: " + billingResult.getResponseCode());
				Log.d(TAG, "onConsumeResponse DebugMessage: " + billingResult.getDebugMessage());
				Log.d(TAG, "onConsumeResponse purchaseToken: " + purchaseToken);
			}
		};

		billingClient.consumeAsync(consumeParams, listener);
		Log.d(TAG, "onConsumeResponse call");
	}

	public void consume(Purchase purchase)
	{
		// Only the first product of the purchase decides. A SKU listed in subList is acknowledged
		// and kept, and anything else is consumed so it can be bought again.
		boolean isSub = checkIsSub(purchase.getProducts().get(0));
		if (isSub) {
			acknowledgePurchase(purchase.getPurchaseToken());
		}else{
			consumeAsync(purchase);
		}
	}

	public boolean checkIsSub(String sku)
	{
		if (GameActivity.gameActivity == null) {
			return false;
		}
		// Exact match by linear scan; with no activity every SKU counts as a non-subscription and
		// is consumed.
		for (int i = 0; i < GameActivity.gameActivity.subList.size();i ++) {
			if (TextUtils.equals(sku, GameActivity.gameActivity.subList.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否在待确认列表中，若是，则直接跳过
	 * 
	 */
	public boolean checkIsInConfirmList(String purchaseToken) {

		// With no activity this returns false, but processPurchases then forwards nothing anyway
		// because it needs the activity too. Tokens match by exact value.
		if (GameActivity.gameActivity == null) {
			return false;
		}

		for (int i = 0; i < GameActivity.gameActivity.mConfirmList.size(); i++) {
			if (TextUtils.equals(GameActivity.gameActivity.mConfirmList.get(i).getPurchaseToken(), purchaseToken)) {
				return true;
			}
		}
		return false;
	}
}
