/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 2.x/3.x API) with only what
 * InAppBilling calls; see BillingClient, which is the store.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final List<String> mSkusList;

    private SkuDetailsParams(List<String> skusList) {
        mSkusList = skusList;
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkusList;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
            return this;
        }

        // The stand-in's catalog holds in-app products only.
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList);
        }
    }
}
