// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): a listener interface.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases); }
