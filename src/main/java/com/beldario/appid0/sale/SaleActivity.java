/*
 * Screen that offers a purchase. onCreate inflates the sale layout, makes this activity the sale
 * button's click listener, creates a BillingHelper and asks it to check premium status later. A
 * click on the button logs an analytics event and starts the purchase through that helper. The
 * billing result that comes back with request code 1001 goes to the same helper. Flurry sessions
 * open in onStart and close in onStop, so events logged while the screen is visible fall inside a
 * session.
 */
package com.beldario.appid0.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.billing.BillingHelper;

import java.util.HashMap;
import java.util.Map;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener {

    BillingHelper billingHelper;


    private void startPurchase() {
        billingHelper.purchase(true);
    }

    public void logFlurryEvent(String eventName, String param, String paramValue) {
        // A null or empty value is replaced by "load", so every event carries a non-empty value
        // for its single parameter.
        if (paramValue == null || paramValue.isEmpty()) {
            paramValue = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(param, paramValue);
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 reaches the billing helper; results for any other code return
        // here.
        if (!(requestCode == 1001)) {
            return;
        }
        billingHelper.onActivityResult(resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sale_button: {
                logFlurryEvent("sale", "buy click", "loads");
                startPurchase();
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);

        Button startButton = (Button) findViewById(R.id.sale_button);
        if (startButton != null) {
            startButton.setOnClickListener(this);
        }

        // The helper must exist before any click or activity result arrives, because both paths
        // use it without a null check.
        billingHelper = new BillingHelper(this, true, "sale");

        logFlurryEvent("buy", "sale", "show");

        // chekPremium
        billingHelper.checkPremiumLater();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
