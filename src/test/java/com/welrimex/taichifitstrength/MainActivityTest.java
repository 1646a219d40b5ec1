/*
 * Checks the state of a fresh MainActivity after setup: it is stored as CurrentInstance, the email
 * prompt is open and the buy button carries the product's price.
 */
package com.welrimex.taichifitstrength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startStandIn() throws Exception {
        // so that the email prompt shown at start can be answered
        StandInServer.start();
    }

    @Test
    public void startShowsEmailPromptAndPricedBuyButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling delivers the billing setup and product-detail callbacks that were posted to the
        // main looper; only then does the price reach the button.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, MainActivity.CurrentInstance);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Please confirm your email:", shadowOf(prompt).getMessage());
        // The price comes from play-store-catalog.properties, which the classpath BillingClient
        // reads for this product id.
        assertEquals("Buy for $4.99", ((Button) activity.findViewById(R.id.buy)).getText().toString());
    }
}
