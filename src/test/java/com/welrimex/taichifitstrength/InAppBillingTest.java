/*
 * Exercises InAppBilling through MainActivity's buy button against the BillingClient on the test
 * classpath. That client keeps purchases in shared preferences and leaves each new purchase
 * PENDING until a test calls BillingClient.payPendingPurchase. Every outcome is read from the
 * toast that onTransactionComplete shows, and assertToast resets the toast record so that each
 * check counts from zero.
 */
package com.welrimex.taichifitstrength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cynetix.framework.InAppBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    ActivityController<MainActivity> mController;
    MainActivity mActivity;
    String mProductId;

    @Before
    public void start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mProductId = mActivity.getString(R.string.inapp_product_id);
    }

    @Test
    public void buyLeavesPendingPurchaseAndReportsNothing() {
        buy();

        assertEquals(0, ShadowToast.shownToastCount());
        // The tests buy a single product, so the store's first purchase is this product's.
        assertEquals(Purchase.PurchaseState.PENDING, storePurchase().getPurchaseState());
    }

    @Test
    public void purchasePaidMeanwhileIsReportedOnResumeAndAcknowledged() {
        buy();
        BillingClient.payPendingPurchase(mActivity, mProductId);
        // Pausing and resuming drives MainActivity.onResume into InAppBilling; idling then
        // delivers whatever the resume posted to the main looper.
        mController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Purchase: Success", ShadowToast.getTextOfLatestToast());
        assertTrue(storePurchase().isAcknowledged());
    }

    @Test
    public void buyingAPaidProductIsReportedFromTheStorePurchases() {
        buy();
        BillingClient.payPendingPurchase(mActivity, mProductId);
        // This second buy finds a purchase already stored, and the store refuses it with
        // ITEM_ALREADY_OWNED. The test expects Success, taken from the store's purchase list.
        buy();

        assertEquals("Purchase: Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notReadyBeforeDetailsForUnlistedProductAndAfterDestroy() {
        InAppBilling early = new InAppBilling(mActivity);
        early.addInAppProductId(mProductId, true);
        early.init();
        // The store posts its setup callback to the main looper, and nothing idles it here, so
        // this fresh instance is not set up when the buy arrives.
        early.addInappBuyRequest(mProductId);
        assertToast("Purchase: NotReady");

        // The activity's billing is set up, but this id was never registered or priced.
        mActivity.mInAppBilling.addInappBuyRequest("not_in_catalog");
        assertToast("Purchase: NotReady");

        mController.pause().stop().destroy();
        // The controller's destroy() ran MainActivity.onDestroy, which shut this billing down.
        mActivity.mInAppBilling.addInappBuyRequest(mProductId);
        assertToast("Purchase: NotReady");
    }

    @Test
    public void storeOutcomesOtherThanAPurchase() {
        InAppBilling billing = mActivity.mInAppBilling;
        // Store outcomes are fed in directly. USER_CANCELED maps to Canceled, while OK with a null
        // list and ITEM_NOT_OWNED with an empty list both map to Failed.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertToast("Purchase: Canceled");

        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), null);
        assertToast("Purchase: Failed");

        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
                Collections.<Purchase>emptyList());
        assertToast("Purchase: Failed");
    }

    private void buy() {
        mActivity.findViewById(R.id.buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Purchase storePurchase() {
        // A new client reads the same shared preferences as the app's client, so it sees the app's
        // purchases.
        return BillingClient.newBuilder(mActivity).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0);
    }

    private static void assertToast(String text) {
        // Exactly one toast must have appeared since the last reset.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
