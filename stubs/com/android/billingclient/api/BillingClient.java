// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): it connects, holds
// no products or purchases unless a test puts them in, and answers every purchase flow unpaid (USER_CANCELED).
// A client closed by endConnection can't connect again (SERVICE_DISCONNECTED).
// Every answer is posted on the main Looper; every call is logged (tag BillingClient, "method(args)").
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, FEATURE_NOT_SUPPORTED = -2, OK = 0, USER_CANCELED = 1,
                SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp", SUBS = "subs";
        private SkuType() {}
    }

    // Test hooks and records.
    private static final List<SkuDetails> skuDetails = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, List<Purchase>> purchases = Collections.synchronizedMap(new HashMap<>());
    /** Tokens consumed / acknowledged, and the sku of every launched purchase flow, in call order. */
    public static final List<String> consumed = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> acknowledged = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> launched = Collections.synchronizedList(new ArrayList<>());

    public static void addSkuDetails(SkuDetails details) { skuDetails.add(details); }
    public static void addPurchase(String skuType, Purchase purchase) {
        synchronized (purchases) { purchases.computeIfAbsent(skuType, k -> new ArrayList<>()).add(purchase); }
    }
    public static void reset() { skuDetails.clear(); purchases.clear(); consumed.clear(); acknowledged.clear(); launched.clear(); }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready, closed;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * This stub does nothing here, and build succeeds without this call. In the Play Billing
         * library, build throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static void log(String m) { Log.i("BillingClient", m); }
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    private static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        log("startConnection()");
        // This stub reports ready as soon as the connection starts, before the setup answer is
        // posted. The Play library's isReady stays false until setup has finished.
        ready = !closed;
        post(() -> l.onBillingSetupFinished(result(closed ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK)));
    }

    public void endConnection() { log("endConnection()"); ready = false; closed = true; }

    /**
     * This stub answers OK here, and in the queries, acknowledge and consume calls below, even
     * when the client is not connected. The library answers SERVICE_DISCONNECTED when it is not
     * ready.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        log("queryPurchasesAsync(" + skuType + ")");
        List<Purchase> found;
        synchronized (purchases) { found = new ArrayList<>(purchases.getOrDefault(skuType, Collections.emptyList())); }
        post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        log("querySkuDetailsAsync(" + params.getSkuType() + ", " + params.getSkusList() + ")");
        List<SkuDetails> found = new ArrayList<>();
        synchronized (skuDetails) { for (SkuDetails d : skuDetails) if (params.getSkusList().contains(d.getSku())) found.add(d); }
        post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails() == null ? null : params.getSkuDetails().getSku();
        log("launchBillingFlow(" + sku + ")");
        launched.add(sku);
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        log("acknowledgePurchase(" + params.getPurchaseToken() + ")");
        acknowledged.add(params.getPurchaseToken());
        post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        log("consumeAsync(" + params.getPurchaseToken() + ")");
        consumed.add(params.getPurchaseToken());
        synchronized (purchases) { for (List<Purchase> list : purchases.values()) list.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken())); }
        post(() -> l.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
    }
}
