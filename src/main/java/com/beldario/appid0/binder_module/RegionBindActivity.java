/*
 * Adapts the region picker from RegionHelperActivity to this app. It supplies the current app id,
 * the last known location, the binder database file and the work folder, and it routes events to
 * Flurry and Firebase. onCreate sets the database file, work folder, action bar color and
 * analytics before super.onCreate, and creates the location manager after it. The location manager
 * updates only while the activity is resumed and disconnects in onStop. Choosing a region hands
 * off to BindHelper.openRegion.
 */
package com.beldario.appid0.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.MyLocationManager;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.region.RegionHelperActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends RegionHelperActivity implements AnalyticsSender {

    private MyPreferencesManager prefs;
    private MyLocationManager locationManager;
    private FirebaseAnalytics analytics;

    @Override
    public String getCurrentRegionId() {
        return new Settings().getAppId(this);
    }

    @Override
    protected void logAction(String name) {
        Bundle b = new Bundle();
        analytics.logEvent(name, b);
    }

    @Override
    public void selectRegion(String id, String filename) {
        // Builds a new BindHelper on each selection and tags the click as coming from the binder
        // module.
        BindHelper helper = new BindHelper(prefs);
        helper.openRegion(this, this, id, filename, null, BindHelper.ClickSource.BinderModule);
    }

    @Override
    protected void logEvent(final String eventName, String paramName, String paramValue) {

        // Null or empty values are replaced with "load", so every event carries a value.
        if(paramValue == null || paramValue.isEmpty()) {
            paramValue = "load";
        }

        // Load parameters to tracker
        final Map<String,String> params = new HashMap<String,String>();
        params.put(paramName, paramValue);

        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent(eventName, params);
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // attachBaseContext runs before onCreate, so preferences are read here from the raw base
        // context; a non-empty saved language wraps the context with that locale, and an empty one
        // keeps the system locale.
        prefs = new MyPreferencesManager(newBase);
        String lang = prefs.loadStringPreferences("user_lang_pref");

        if(!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }

    }

    @Override
    protected Location getLastLocation() {
        // Returns null until onCreate has created the location manager.
        if ( locationManager != null ) {
            return locationManager.getLocation();
        }
        return null;
    }

    @Override
    protected boolean hasDatabase(String dbFilename) {
        // The database is not checked
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Helper helper = new Helper(this);
        String binderDbPath = helper.getMobotexFolder();

        String binderDbFileName = new Settings().getDbFileName(this, "binder");
        // Only the folder of the user database is used, as the place for a binder database name
        // that is not already a path.
        String userDbFilePath = getDatabasePath("user_db.sqlite").getParent();

        String binderDbFileFullPath;
        // A name that Settings.isDbPath accepts is used as it is; otherwise "b.db", for example,
        // becomes that databases folder plus "/b.db".
        if(!Settings.isDbPath(binderDbFileName)) {
            binderDbFileFullPath = userDbFilePath + "/" + binderDbFileName;
        } else {
            binderDbFileFullPath = binderDbFileName;
        }
        setDbFile(new File(binderDbFileFullPath));
        setWorkDir(binderDbPath);
        prefs = new MyPreferencesManager(this);

        TitleColorStore colorStore = new TitleColorStore(this);
        actionBarColor = colorStore.getTitleColor();

        analytics = FirebaseAnalytics.getInstance(this);

        // Runs after the file, folder, color and analytics are set, while locationManager is still
        // null, so getLastLocation returns null for any call made during the base setup.
        super.onCreate(savedInstanceState);

        locationManager = new MyLocationManager(this,"");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.d("RegionBindActivity", "home click");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while the activity is in the background and restart in onResume.
        if ( locationManager != null ) {
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( locationManager != null ) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( locationManager != null ) {
            locationManager.disconnectClient();
        }
    }

    /**
     * Reuses logEvent, so values sent through the AnalyticsSender interface get the same "load"
     * default.
     */
    @Override
    public void sendEvent(String event, String param, String value) {
        logEvent(event, param, value);
    }

    @Override
    public void sendFirebaseEvent(String event) {
        analytics.logEvent(event, new Bundle());
    }
}
