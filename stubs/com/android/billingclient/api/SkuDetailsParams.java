// Stand-in for the Google Play Billing library (the Play billing service it talks to can't be reached here): a product type and list of skus to ask about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final String type;
    private final List<String> skus;
    private SkuDetailsParams(String type, List<String> skus) { this.type = type; this.skus = skus; }
    public String getSkuType() { return type; }
    public List<String> getSkusList() { return skus; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String type;
        private List<String> skus = new ArrayList<>();
        public Builder setType(String type) { this.type = type; return this; }
        public Builder setSkusList(List<String> skus) { this.skus = new ArrayList<>(skus); return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(type, skus); }
    }
}
