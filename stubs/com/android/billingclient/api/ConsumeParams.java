// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): the token of a purchase to consume.
package com.android.billingclient.api;

public class ConsumeParams {
    private final String purchaseToken;
    private ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public String getPurchaseToken() { return purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String purchaseToken;
        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return new ConsumeParams(purchaseToken); }
    }
}
