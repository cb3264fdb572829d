/*
 * Hosts the premium purchase flow, which a BillingHelper drives. onCreate builds the helper with
 * the caller's from extra, schedules its premium check and opens its dialog. Results for request
 * code 1001 go back to the helper, and onDestroy unbinds the helper's connection if a service was
 * bound. Flurry sessions follow onStart and onStop.
 */
package com.beldario.appid0.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends Activity {

    BillingHelper billingHelper;
    private final String logTag = "BillingActivity";

    /**
     * Logs one Flurry event under category with action as the key; a null or empty label becomes
     * load, e.g. ("buy", "tap", null) logs {tap=load}.
     */
    public void logEventWithParam(String category, String action, String label) {
        String flurryValue = "load";
        if(label != null && label.isEmpty() == false) flurryValue = label;
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put(action, flurryValue);
        FlurryAgent.logEvent(category, eventMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 reaches the helper; other results are dropped.
        if(requestCode == 1001) {
            billingHelper.onActivityResult(resultCode, data);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String state = intent.getStringExtra("from");

        billingHelper = new BillingHelper(this, true, state);
        billingHelper.checkPremiumLater();
        billingHelper.showPremiumDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding only when billingService is set avoids unbindService on a connection that was
        // never bound, which would throw.
        if(billingHelper.billingService != null) unbindService(billingHelper.connection);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Begin a new session.
        FlurryAgent.onStartSession(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        // End the session.
        FlurryAgent.onEndSession(this);
    }
}
