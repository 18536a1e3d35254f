// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): product details read from the json a test gives.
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
