// Stand-in for the Google Play Billing library (outside code, not served by any registry): a listener interface.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener { void onAcknowledgePurchaseResponse(BillingResult billingResult); }
