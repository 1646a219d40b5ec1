/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 2.x/3.x API) with only what
 * InAppBilling calls; see BillingClient, which is the store.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    public BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
