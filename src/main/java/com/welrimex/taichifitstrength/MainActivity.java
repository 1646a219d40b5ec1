/*
 * The single product id in R.string.inapp_product_id links every billing step: it is registered
 * with InAppBilling before init(), sent as the buy request on each click and used to look up the
 * price shown on the button. Billing follows the activity's lifecycle through onResume and
 * onDestroy. The public callbacks onInAppDetailsFetched and onTransactionComplete carry the
 * results back to the screen.
 */
package com.welrimex.taichifitstrength;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cynetix.framework.InAppBilling;

/**
 * The app's start: shows the buy button, sets up in-app billing for the app's product and asks
 * for the user's email.
 */
public class MainActivity extends Activity {

    /**
     * Set in each onCreate, so it refers to the most recently created activity.
     */
    public static MainActivity CurrentInstance;

    public enum TransactionState { Success, Failed, Canceled, NotReady }

    InAppBilling mInAppBilling;
    Button mBuyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentInstance = this;
        setContentView(R.layout.activity_main);

        mBuyButton = (Button) findViewById(R.id.buy);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mInAppBilling is assigned a few lines below, but a click can only arrive after
                // onCreate has returned.
                mInAppBilling.addInappBuyRequest(getString(R.string.inapp_product_id));
            }
        });

        mInAppBilling = new InAppBilling(this);
        mInAppBilling.addInAppProductId(getString(R.string.inapp_product_id), true);
        mInAppBilling.init();

        new EmailAggregator(this).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInAppBilling.onResume();
    }

    @Override
    protected void onDestroy() {
        mInAppBilling.onDestroy();
        super.onDestroy();
    }

    public void onInAppDetailsFetched() {
        // The price string fills the buy_price format; MainActivityTest expects "Buy for $4.99"
        // here.
        mBuyButton.setText(getString(R.string.buy_price,
                mInAppBilling.getProductPrice(getString(R.string.inapp_product_id))));
    }

    public void onTransactionComplete(String productId, TransactionState state) {
        // The enum value is formatted in by name, which gives texts such as "Purchase: Success" or
        // "Purchase: NotReady" in the tests.
        Toast.makeText(this, getString(R.string.transaction_complete, state), Toast.LENGTH_LONG).show();
    }
}
