/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 2.x/3.x API) with only what
 * InAppBilling calls; see BillingClient, which is the store.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
