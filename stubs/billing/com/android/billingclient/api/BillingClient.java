/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, 2.x/3.x API)
 * with only the members that InAppBilling calls. No Play Store runs here, so this class is the
 * store: its catalog is play-store-catalog.properties (product id = price) and it keeps one
 * purchase a product on the device, in the "billing_stand_in" preferences. It answers unpaid:
 * buying leaves a PENDING purchase, and only a test's own call to payPendingPurchase pays it.
 * Like the library, it calls its listeners on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        // Pending purchases are the only kind this store makes.
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted here, and so is a missing enablePendingPurchases call;
         * the library's build() throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private final SharedPreferences mPurchases;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler;
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPurchases = purchases(context);
        mListener = listener;
        mMainHandler = new Handler(Looper.getMainLooper());
        mReady = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: the user pays the product's pending purchase outside the app.
     */
    public static void payPendingPurchase(Context context, String sku) {
        SharedPreferences purchases = purchases(context);
        Purchase purchase = read(purchases, sku);
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            write(purchases, sku, Purchase.PurchaseState.PURCHASED, false, purchase.getPurchaseToken());
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        Properties catalog = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/play-store-catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("the store's catalog can't be read", e);
        }
        final List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            String price = catalog.getProperty(sku);
            if (price != null)
                skuDetailsList.add(new SkuDetails(sku, price));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
            }
        });
    }

    /**
     * skuType is ignored here and every kept purchase is returned; the library returns only
     * purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchasesList = new ArrayList<Purchase>();
        for (String sku : mPurchases.getAll().keySet())
            purchasesList.add(read(mPurchases, sku));
        return new Purchase.PurchasesResult(purchasesList);
    }

    /**
     * The store's buy flow: a product that already has a purchase is refused as owned; otherwise
     * the store keeps a new PENDING purchase. The outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        if (mPurchases.contains(sku)) {
            notifyPurchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        } else {
            write(mPurchases, sku, Purchase.PurchaseState.PENDING, false, UUID.randomUUID().toString());
            notifyPurchasesUpdated(BillingResponseCode.OK, Collections.singletonList(read(mPurchases, sku)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (String sku : mPurchases.getAll().keySet()) {
            Purchase purchase = read(mPurchases, sku);
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken()) &&
                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                write(mPurchases, sku, Purchase.PurchaseState.PURCHASED, true, purchase.getPurchaseToken());
                responseCode = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(responseCode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private void notifyPurchasesUpdated(int responseCode, final List<Purchase> purchases) {
        final BillingResult result = new BillingResult(responseCode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, purchases);
            }
        });
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    // A purchase is kept under its product id as "<state> <acknowledged> <token>".
    private static Purchase read(SharedPreferences purchases, String sku) {
        String record = purchases.getString(sku, null);
        if (record == null)
            return null;
        String[] fields = record.split(" ");
        return new Purchase(sku, Integer.parseInt(fields[0]), Boolean.parseBoolean(fields[1]), fields[2]);
    }

    private static void write(SharedPreferences purchases, String sku, int state, boolean acknowledged, String token) {
        purchases.edit().putString(sku, state + " " + acknowledged + " " + token).commit();
    }
}
