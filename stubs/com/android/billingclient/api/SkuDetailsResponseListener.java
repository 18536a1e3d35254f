// Stand-in for the Google Play Billing library (outside code, not served by any registry): a listener interface.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener { void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList); }
