// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): a purchase read from the json a test gives.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
        private PurchaseState() {}
    }

    private final String json, signature;
    private final JSONObject o;

    public Purchase(String json, String signature) throws JSONException { this.json = json; this.signature = signature; this.o = new JSONObject(json); }

    public List<String> getProducts() { return Collections.singletonList(o.optString("productId")); }
    public String getPurchaseToken() { return o.optString("purchaseToken"); }
    public int getPurchaseState() { return o.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }
    public boolean isAcknowledged() { return o.optBoolean("acknowledged", false); }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    @Override public String toString() { return "Purchase: " + json; }
}
