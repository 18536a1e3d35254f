// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): a response code and message.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) { this.responseCode = responseCode; this.debugMessage = debugMessage; }

    public int getResponseCode() { return responseCode; }
    public String getDebugMessage() { return debugMessage; }
    @Override public String toString() { return "BillingResult(" + responseCode + ", " + debugMessage + ")"; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private int code;
        private String message = "";
        public Builder setResponseCode(int code) { this.code = code; return this; }
        public Builder setDebugMessage(String message) { this.message = message; return this; }
        public BillingResult build() { return new BillingResult(code, message); }
    }
}
