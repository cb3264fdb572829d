package com.beldario.appid0.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.billing.BillingHelper;
import com.beldario.appid0.binder_module.BindHelper;
import com.beldario.appid0.callbacks.LifecycleCallbacks;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.LangHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.objects.MyGeoPoint;

import java.io.File;
import java.util.HashMap;

/**
 * Region state, helpers, analytics and billing shared by the map screen. onCreate does not set a
 * layout; MapDrawerActivity does that after it.
 */
public abstract class BaseControlActivity extends BaseDownloadActivity implements LifecycleCallbacks {

    protected String appId = "";
    protected MyPreferencesManager preferences;
    protected LangHelper langHelper;
    protected Helper helper;
    protected BindHelper binderManager;
    protected BillingHelper billingManager;
    protected FirebaseAnalytics analytics;
    protected FragmentManager fragmentManager;

    // Set once the set-mark fragment was offered or the screen was opened with a point.
    protected boolean firstLaunchHandled = false;
    // True while the offline map download runs.
    protected boolean downloadStarted = false;

    protected int smallMarginPx;
    protected int mediumMarginPx;
    protected int fabOffsetPx;
    protected int bottomOffsetPx;
    protected int largeOffsetPx;

    protected TextView downloadSizeText;

    // Point the screen was opened with (SplashActivity extras); 0, 0 means none.
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        langHelper = new LangHelper(preferences);
        helper = new Helper(this);
        binderManager = new BindHelper(preferences);
        // After a purchase BillingHelper calls refreshView and dispose on this screen.
        billingManager = new BillingHelper(this, false, "map");
        billingManager.setListener(this);
        analytics = FirebaseAnalytics.getInstance(this);
        fragmentManager = getSupportFragmentManager();

        smallMarginPx = (int) helper.dipToPixel(8);
        mediumMarginPx = (int) helper.dipToPixel(16);
        bottomOffsetPx = (int) helper.dipToPixel(56);
        fabOffsetPx = (int) helper.dipToPixel(72);
        largeOffsetPx = (int) helper.dipToPixel(88);

        readIntentExtras();
    }

    /**
     * Reads the point the screen was opened with: the coordinates, zoom and label that
     * SplashActivity puts, or a MyGeoPoint passed on from a region change.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        zoom = intent.getIntExtra("zoom", 0);
        label = intent.getStringExtra("label");
        MyGeoPoint geoPoint = (MyGeoPoint) intent.getSerializableExtra("my_geo_point");
        if (geoPoint != null) {
            latitude = geoPoint.getLatitude();
            longitude = geoPoint.getLongitude();
            zoom = geoPoint.getZoom();
            label = geoPoint.getLabel();
        }
        if (label == null) {
            label = "";
        }
    }

    protected boolean hasMapTarget() {
        return latitude != 0 || longitude != 0;
    }

    protected String getOfflineMapName() {
        return "offlineMap" + appId;
    }

    /**
     * The layout that UnZipService leaves and OfflineMapInstaller.isMapDownloaded checks.
     */
    @Override
    public String getOfflineMapPath() {
        return helper.getMobotexFolder() + getOfflineMapName() + "-gh/" + getOfflineMapName() + ".map";
    }

    protected boolean isOfflineMapDownloaded() {
        return new File(getOfflineMapPath()).exists();
    }

    protected boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void sendEvent(final String category, final String action, String label) {
        // As in DrawerActivity: an empty label is logged as "load", on the UI thread.
        if (label == null || label.isEmpty()) {
            label = "load";
        }
        final HashMap<String, String> flurryEventParams = new HashMap<>();
        flurryEventParams.put(action, label);
        runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.logEvent(category, flurryEventParams);
            }
        });
    }

    public void sendFirebaseEvent(String name) {
        analytics.logEvent(name, new Bundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The buy flow started by BillingHelper comes back with request code 1001.
        if (requestCode == 1001) {
            billingManager.onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.disconnect();
    }
}
