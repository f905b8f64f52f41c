package com.android.billingclient.api;

/**
 * Stand-in (see BillingClient): a product that the stand-in knows by its id.
 */
public class SkuDetails {
    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }
}
