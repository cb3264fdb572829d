/*
 * Offers to move the user to another app from the store, or to carry on into this one. The update
 * button logs Flurry and Firebase click events, records renewClickedPref as true and opens the
 * store page for the package id given. The open button restarts the normal launch through
 * SplashActivity, and the close button only finishes.
 */
package com.beldario.appid0.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.ads.PromoHelper;

import java.util.HashMap;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Public preference key; the update button stores true under it.
     */
    public static String renewClickedPref = "renew_clicked_pref";
    /**
     * Created in attachBaseContext, which runs before onCreate, so it is already set when the
     * update button's click handler uses it.
     */
    private MyPreferencesManager preferences;

    private void logFlurryEvent(final String name, final String appId, final String part) {
        String resultPart = "";
        // A null or empty part is logged as "load", and the app id is the map key rather than a
        // value; for example, ("renew_to_alone", id, null) logs {id: "load"}.
        if (part == null || part.isEmpty()) {
            resultPart = "load";
        } else {
            resultPart = part;
        }
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(appId, resultPart);
        FlurryAgent.logEvent(name, map);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        preferences = new MyPreferencesManager(newBase);
        // An empty language preference keeps the system locale, and the same preferences object is
        // kept for the click handler.
        String locale = preferences.loadStringPreferences("user_lang_pref");
        if (!locale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("renew_activity", new Bundle());

        final PromoHelper promoHelper = new PromoHelper();

        Button updateBtn = findViewById(R.id.update_button);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Settings settings = new Settings();
                final String appId = settings.getAppId(UpdateActivity.this);
                logFlurryEvent("renew_to_alone", appId, null);
                analytics.logEvent("renew_click", new Bundle());

                preferences.saveBooleanPreferences(renewClickedPref, true);

                promoHelper.openMarket(UpdateActivity.this, "com.beldario.appid0");
            }
        });

        Button openBtn = findViewById(R.id.update_open);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                // Finishing here leaves SplashActivity to choose the next screen, without this
                // update screen staying beneath it.
                finish();
            }
        });

        Button closeBtn = findViewById(R.id.update_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
