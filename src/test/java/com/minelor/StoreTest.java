/*
 * Tests the store from the engine's side, and also the order database and nonce logging. Products
 * and purchases are seeded into BillingClient's static lists, and StoreUtils calls are queued on
 * the GL thread. Results are read from the engine-call record, the client's launched, consumed and
 * acknowledged lists, and the activity's mConfirmList.
 */
package com.minelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.minelor.engine.GameActivity;
import com.minelor.engine.consts.GameConfig;
import com.minelor.engine.consts.PaymentChannel;
import com.minelor.engine.utils.db.DBUtils;
import com.minelor.engine.utils.gl.GL2JNILib;
import com.minelor.engine.utils.store.OrderInfo;
import com.minelor.engine.utils.store.StoreUtils;
import com.minelor.engine.utils.store.util.BillingClientLifecycle;
import com.minelor.reignofwar.CustomGameActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StoreTest extends GameTestBase {
	static final String GOLD = "com.minelor.reignofwar.gold_0.99", CARD = "com.minelor.reignofwar.monthly_card_4.99";
	/**
	 * Engine call that counts one failed transaction. Each flow answered unpaid adds one, and so
	 * does each refused buy.
	 */
	static final String FAILED = "StoreUtils.transactionFailed(true)";

	/**
	 * BillingClient keeps its seeds and records in static lists, so without this reset one test's
	 * purchases would answer the next test's queries.
	 */
	@After
	public void clearBilling() {
		BillingClient.reset();
	}

	/** Runs the call on the engine's thread, as the engine makes it. */
	private static void onEngine(Runnable call) {
		GameActivity.gameActivity.uGLThread.queueEvent(call);
		drainGL();
		// Billing answers are posted on the main Looper, so it is idled after the GL work. Without
		// this, the unpaid answer to a launched flow would arrive after the asserts.
		ShadowLooper.idleMainLooper();
	}

	private static int count(String call) {
		return Collections.frequency(engineCalls(), call);
	}

	private void details(String sku, String type, String price) throws Exception {
		// The client returns only seeded details whose sku is in the list the activity asks for.
		// Idling delivers that posted answer.
		BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\",\"type\":\"" + type + "\"}"));
		activity.querySkuDetails();
		ShadowLooper.idleMainLooper();
	}

	private static Purchase purchase(String type, String sku, String token, int state) throws Exception {
		// In the json, state 1 is purchased and 2 is pending. A null type leaves the purchase
		// unregistered, so only a direct purchases update can report it.
		Purchase p = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}", "sig-" + token);
		if (type != null) {
			BillingClient.addPurchase(type, p);
		}
		return p;
	}

	private static String verify(Purchase p) {
		return "StoreUtils.verifyPurchase(" + p.getOriginalJson() + ", " + p.getSignature() + ", " + p.getProducts().get(0) + ")";
	}

	@Test
	public void priceComesFromDetailsOnceAnswered() throws Exception {
		assertEquals("Billing not supported", StoreUtils.getProductPrice(GOLD));
		details(GOLD, "inapp", "$0.99");
		assertEquals("$0.99", StoreUtils.getProductPrice(GOLD));
	}

	@Test
	public void buyStartsBillingFlowAndUnpaidReachesEngine() throws Exception {
		details(GOLD, "inapp", "$0.99");
		details("com.minelor.reignofwar.gold_4.99", "inapp", "$4.99");
		onEngine(() -> StoreUtils.buy(GOLD, 0));
		assertEquals(Arrays.asList(GOLD), BillingClient.launched);
		// The client answers every flow USER_CANCELED, so the one launch also gives one failure.
		assertEquals(1, count(FAILED));
		onEngine(() -> StoreUtils.buy("com.minelor.reignofwar.gold_4.99", 2));
		onEngine(() -> StoreUtils.buy(GOLD));
		onEngine(() -> StoreUtils.Pay("productId|#|" + GOLD + "|#|isSub|#|0"));
		// The unknown sku launches no flow but still fails. Four launches plus this refusal give
		// the five failures below.
		onEngine(() -> StoreUtils.buy("com.minelor.reignofwar.none", 0));
		assertEquals(Arrays.asList(GOLD, "com.minelor.reignofwar.gold_4.99", GOLD, GOLD), BillingClient.launched);
		assertEquals(5, count(FAILED));
		// gold_4.99, bought with 2, lands in subList. GOLD does not, whether bought with 0, with
		// no second argument, or through Pay with isSub 0.
		assertTrue(activity.subList.contains("com.minelor.reignofwar.gold_4.99"));
		assertFalse(activity.subList.contains(GOLD));

		GameConfig.setSupportGoogleBilling(false);
		onEngine(() -> StoreUtils.buy(GOLD, 0));
		onEngine(() -> StoreUtils.buy(GOLD));
		onEngine(() -> StoreUtils.Pay("productId|#|" + GOLD));
		// With billing off, the three calls add three failures (5 to 8) and launch nothing; a
		// dialog shows instead.
		assertEquals(8, count(FAILED));
		assertEquals(4, BillingClient.launched.size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Billing not supported", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void purchasedItemsReachEngineOnceForVerification() throws Exception {
		Purchase paid = purchase(BillingClient.SkuType.INAPP, GOLD, "t1", 1);
		Purchase pending = purchase(BillingClient.SkuType.INAPP, GOLD, "t2", 2);
		onEngine(StoreUtils::queryNotFinishItem);
		assertTrue(waitForEngineCall(verify(paid)));
		// A second query must not send the already-sent paid purchase again.
		onEngine(StoreUtils::queryNotFinishItem);
		Purchase bought = purchase(null, GOLD, "t3", 1);
		// The update reports the unregistered purchase together with paid again. Paid still
		// reaches the engine once, and mConfirmList holds paid then bought with no duplicate.
		BillingClientLifecycle.getInstance(activity.getApplication()).onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Arrays.asList(bought, paid));
		assertEquals(1, count(verify(paid)));
		assertEquals(1, count(verify(bought)));
		// The pending purchase (state 2) is never sent for verification or kept for confirmation.
		assertEquals(0, count(verify(pending)));
		assertEquals(Arrays.asList(paid, bought), activity.mConfirmList);
	}

	@Test
	public void purchaseReportedAtStartReachesEngineOnceItRuns() throws Exception {
		Purchase paid = purchase(BillingClient.SkuType.INAPP, GOLD, "t1", 1);
		// The first activity is fully taken down and a new one is built, so billing connects and
		// queries again at start.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(CustomGameActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertTrue(GameConfig.isSupportGoogleBilling()); // a new client after the last one was closed
		// Polls up to 100 times with 20 ms sleeps (about 2 s), idling the Looper each time so the
		// startup billing answers can land.
		for (int i = 0; i < 100 && activity.mConfirmList.isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList(paid), activity.mConfirmList); // billing has reported it before the engine runs
		// The purchase already sits in mConfirmList before the engine view exists. It reaches the
		// engine only after createView, and only once.
		GL2JNILib.createView();
		assertTrue(waitForEngineCall(verify(paid)));
		onEngine(StoreUtils::queryNotFinishItem);
		assertEquals(1, count(verify(paid)));
		onEngine(StoreUtils::ConfirmTransactionCompleted);
		assertEquals(Arrays.asList("t1"), BillingClient.consumed);
		onEngine(StoreUtils::queryNotFinishItem);
		assertTrue(activity.mConfirmList.isEmpty()); // consumed: billing no longer reports it
	}

	@Test
	public void confirmConsumesInAppAndAcknowledgesSubscriptions() throws Exception {
		Purchase gold = purchase(BillingClient.SkuType.INAPP, GOLD, "t1", 1);
		Purchase card = purchase(BillingClient.SkuType.SUBS, CARD, "t2", 1);
		onEngine(StoreUtils::queryNotFinishItem);
		assertTrue(waitForEngineCall(verify(gold)) && waitForEngineCall(verify(card)));
		onEngine(StoreUtils::ConfirmTransactionCompleted);
		ShadowLooper.idleMainLooper();
		// Confirmation splits by type: the in-app t1 is consumed and the subscription t2 is
		// acknowledged, and neither token gets both.
		assertEquals(Arrays.asList("t1"), BillingClient.consumed);
		assertEquals(Arrays.asList("t2"), BillingClient.acknowledged);
		assertTrue(activity.mConfirmList.isEmpty());
	}

	private static OrderInfo order(String id, String user, String name) {
		// Every order is for GOLD through Google Play; only the id, user and name vary. The serial
		// comes from the id, so o1 gives serial-o1.
		OrderInfo o = new OrderInfo();
		o.setOrderId(id);
		o.setItemId(GOLD);
		o.setUserName(user);
		o.setPaymentChannel(PaymentChannel.GOOGLE_PLAY);
		o.setItemName(name);
		o.setSerialNum("serial-" + id);
		return o;
	}

	private static List<String> unclosed(String user) {
		List<String> ids = new ArrayList<String>();
		for (OrderInfo o : DBUtils.getUnclosedOrder(user)) {
			ids.add(o.getOrderId());
		}
		return ids;
	}

	@Test
	public void orderRecordsOnTheDatabase() {
		DBUtils.saveOrderInfo(order("o1", "ann", "Gold"));
		DBUtils.saveOrderInfo(order("o2", "ann", "Card"));
		// The same id o1 is saved for a second user, so the lookups below are keyed by user and id
		// together.
		DBUtils.saveOrderInfo(order("o1", "bob", "Gems"));
		assertTrue(DBUtils.isOrderSaved("o2"));
		assertFalse(DBUtils.isOrderSaved("o3"));
		assertEquals("Gems", DBUtils.getOrderItemName("bob", "o1"));
		assertNull(DBUtils.getOrderItemName("bob", "o2"));
		assertEquals(Arrays.asList("o1", "o2"), unclosed("ann"));
		OrderInfo o = DBUtils.getUnclosedOrder("ann").get(0);
		assertEquals(GOLD, o.getItemId());
		assertEquals(PaymentChannel.GOOGLE_PLAY, o.getPaymentChannel());
		assertEquals("serial-o1", o.getSerialNum());
		assertNotNull(o.getCreateDate());
		assertFalse(o.isClosed() || o.isSucceeded());
		// Closing ann's o1 leaves bob's o1 open, because closing is per user.
		DBUtils.closeOrder("ann", "o1", true);
		assertEquals(Arrays.asList("o2"), unclosed("ann"));
		assertEquals(Arrays.asList("o1"), unclosed("bob"));
	}

	@Test
	public void pendingTransactionAndPurchaseInformation() {
		assertTrue(StoreUtils.hasPendingTransaction());
		StoreUtils.getPurchaseInformation("");
		StoreUtils.getPurchaseInformation("12345678901");
		StoreUtils.getPurchaseInformation("x");
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StoreUtils")) {
			logs.add(item.msg);
		}
		// Of the three StoreUtils lines, the first carries the 11-digit id unchanged and the last
		// shows 0 for the non-numeric x. Nothing is logged ahead of them for the empty id.
		assertEquals("native get sercure nonce: 12345678901", logs.get(0));
		assertEquals("native get sercure nonce: 0", logs.get(logs.size() - 1));
		assertEquals(3, logs.size());
	}
}
