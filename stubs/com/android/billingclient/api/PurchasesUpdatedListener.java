// Stand-in for the Google Play Billing library (outside code, not served by any registry): a listener interface.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases); }
