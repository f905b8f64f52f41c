package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in (see BillingClient): a purchase set by a test.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mPurchaseToken;
    private final long mPurchaseTime;

    /**
     * Takes its fields directly, whereas the library's Purchase parses them from purchase JSON.
     */
    Purchase(String orderId, String sku, String purchaseToken, long purchaseTime) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<String>(Collections.singletonList(mSku));
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
