// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): a listener interface.
package com.android.billingclient.api;

public interface ConsumeResponseListener { void onConsumeResponse(BillingResult billingResult, String purchaseToken); }
