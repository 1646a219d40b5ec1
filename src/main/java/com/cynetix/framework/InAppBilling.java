/*
 * Connects to Google Play Billing for one activity and reports purchase outcomes back to it
 * through onTransactionComplete with a TransactionState. Callers register product IDs with
 * addInAppProductId, then call init, which builds the client and connects. When setup succeeds,
 * the registered IDs are queried as in-app SKUs and their details are stored by SKU; the activity
 * is then notified, and existing purchases are processed. Every purchase in the PURCHASED state,
 * whether from a query or an update, is reported as Success and acknowledged if it is not already.
 */
package com.cynetix.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welrimex.taichifitstrength.MainActivity;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * taichi app Specific billing implementation
 */

public class InAppBilling implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private static final String TAG = "InAppBilling";

    private final MainActivity mActivity;
    private BillingClient mBillingClient;
    private BillingClientStateListener mBillingClientStateListener;
    /**
     * Read when the SKU query is built, so IDs added after setup finishes are not queried until a
     * reconnection triggers a new query.
     */
    private final List<String> mProductIds;         // list of non-unique and unique product ids
    private final Map<String,Boolean> mProductUniqueness;   // map of uniqueness flags indexed by product ID
    private Map<String, SkuDetails> mSkuDetails;    // hash table containing all product details read from the Android store
    /**
     * Set only in the SKU details callback and never reset; isInitialized adds live checks so a
     * destroyed or disconnected client still reads as not ready.
     */
    private boolean mInitialized;   // true if billing is successfully initialized

    public InAppBilling(MainActivity activity) {
        mActivity = activity;
        mBillingClient = null;
        mBillingClientStateListener = null;
        mInitialized = false;
        mProductIds = new LinkedList<String>();
        mProductUniqueness = new Hashtable<String,Boolean>();
        mSkuDetails = null;
    }

    public void init() {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // setup listener
        mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup leads on to the product query; other setup results leave the
                // object uninitialised.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query product details here.
                    fetchProductsInfo();
                }
            }
            // Reconnects with the same listener, so a successful reconnection runs the product
            // query again and rebuilds mSkuDetails.
            @Override
            public void onBillingServiceDisconnected() {
                // restart the connection
                mBillingClient.startConnection(mBillingClientStateListener);
            }
        };
        // attach billing client listener
        mBillingClient.startConnection(mBillingClientStateListener);
    }

    public boolean isInitialized() {
        // All four must hold. For example, after onDestroy mInitialized is still true but
        // mBillingClient is null, so this returns false.
        return mInitialized && mBillingClient != null && mBillingClient.isReady() &&
                mSkuDetails != null;
    }

    private void fetchProductsInfo() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(mProductIds).setType(BillingClient.SkuType.INAPP);
        // The response arrives asynchronously; a non-OK code or a null list re-issues the same
        // query from inside the callback.
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // check result code
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                skuDetailsList != null) {
                            // process the Sku details
                            mInitialized = true;
                            // Each successful response replaces the whole table, so a product ID
                            // the store did not return has no entry and later lookups give null.
                            mSkuDetails = new Hashtable<String, SkuDetails>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetails.put(skuDetails.getSku(), skuDetails);
                            }
                            // notify mainActivity for in-app details available
                            mActivity.onInAppDetailsFetched();
                            // process existing purchases
                            fetchPurchases();
                        } else {
                            // try again...
                            fetchProductsInfo();
                        }
                    }
                });
    }

    /**
     * Synchronous query of owned in-app purchases. It returns false only when the list is null; an
     * empty list returns true and reports nothing.
     */
    private boolean fetchPurchases() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases == null)
            return false;
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        return true;
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Already acknowledged purchases are skipped; the result of a new acknowledgement arrives
        // in onAcknowledgePurchaseResponse on this object.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are not reported here. They are seen
        // again on a later fetchPurchases, for example from onResume, once they become PURCHASED.
        // An acknowledged purchase is reported as Success again on every fetch.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mActivity.onTransactionComplete(purchase.getSku(), MainActivity.TransactionState.Success);
            acknowledgePurchase(purchase);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // called after purchases are acknowledged
        // nothing to do.
    }

    // called when purchases are updated
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Maps the billing result to a transaction state: OK handles each purchase, USER_CANCELED
        // gives Canceled, and any unlisted code gives Failed. Only the per-purchase path carries a
        // SKU; the other paths pass null.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list == null)
                    mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
                else {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                mActivity.onTransactionComplete(null, MainActivity.TransactionState.Canceled);
                break;
            // Owned items are re-reported as Success by re-reading all purchases; Failed is sent
            // only if that query returns a null list.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // process all existing purchases
                if (!fetchPurchases())
                    mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
                break;
            default:
                mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
                break;
        }
    }

    /**
     * Picks up purchases that completed or changed state while the activity was paused, but only
     * once SKU details are loaded.
     */
    public void onResume() {
        // check for pending transactions
        if (isInitialized()) {
            // for each purchase call handlePurchase
            fetchPurchases();
        }
    }

    public void onDestroy() {
        // destroy billing client
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            // Clearing the reference makes isInitialized false and keeps later calls from using a
            // closed client.
            mBillingClient = null;
        }
    }

    // add product IDs for In-App purchases registration
    public void addInAppProductId(String productId, boolean unique) {
        mProductIds.add(productId);
        // Registering the same ID twice adds it to the list twice, but the uniqueness map keeps
        // only the latest flag.
        mProductUniqueness.put(productId, unique);
    }
    public boolean isInAppUnique(String productId) {
        Boolean isUnique = mProductUniqueness.get(productId);
        // An ID that was never registered counts as not unique.
        return isUnique != null && isUnique.booleanValue() == true;
    }

    /**
     * Returns the store's formatted price string, or null when billing is not ready or the store
     * returned no details for this ID.
     */
    public String getProductPrice(String productId) {
        if (!isInitialized())
            return null;
        SkuDetails details = mSkuDetails.get(productId);
        if (details != null)
            return details.getPrice();
        return null;
    }

    public void addInappBuyRequest(String productId) {
        // Both the not-ready case and an unknown product are reported as NotReady with the
        // requested ID.
        if (!isInitialized()) {
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
            return;
        }
        SkuDetails details = mSkuDetails.get(productId);
        if (details == null) {
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        // An OK launch only opens the purchase screen; the outcome arrives later through
        // onPurchasesUpdated.
        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.Failed);
    }
}
