// Stand-in for Play Billing's product details: the product id and type asked for, with no price known (empty price strings).
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }

    public String getOriginalPrice() {
        return "";
    }

    public long getOriginalPriceAmountMicros() {
        return 0;
    }

    public String getPriceCurrencyCode() {
        return "";
    }

    @Override
    public String toString() {
        return sku + " (" + type + ")";
    }
}
