/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 2.x/3.x API) with only what
 * InAppBilling calls; see BillingClient, which is the store.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * Unlike the library's PurchasesResult, this stub holds only the list and has no BillingResult
     * or response code.
     */
    public static class PurchasesResult {
        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }

    private final String mSku;
    private final int mPurchaseState;
    private final boolean mAcknowledged;
    private final String mPurchaseToken;

    Purchase(String sku, int purchaseState, boolean acknowledged, String purchaseToken) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mAcknowledged = acknowledged;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
