/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 2.x/3.x API) with only what
 * InAppBilling calls; see BillingClient, which is the store.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String mPurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mPurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
