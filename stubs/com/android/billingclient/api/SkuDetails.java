// Stand-in for the Google Play Billing library (outside code, not served by any registry): product details read from the json a test gives.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject o;

    public SkuDetails(String json) throws JSONException { this.json = json; this.o = new JSONObject(json); }

    public String getSku() { return o.optString("productId"); }
    public String getPrice() { return o.optString("price"); }
    public String getType() { return o.optString("type"); }
    public String getOriginalJson() { return json; }
    @Override public String toString() { return "SkuDetails: " + json; }
}
