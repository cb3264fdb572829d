/*
 * Base activity for screens with a navigation drawer: onCreate inflates the drawer layout, sets
 * which drawer items are visible, sets the action-bar title and uses a saved counter to decide
 * whether to load a full-screen interstitial ad. Drawer clicks go through
 * onNavigationItemSelected. It logs an analytics event with sendEvent and then opens another
 * activity, a store page, or a nearby city that confDrawerMenu stored in otherCities. Subclasses
 * supply setTag, which runs in onCreate before the layout is set, and setActionBarTitle, which
 * runs only when the intent has no "title" extra. onStart and onStop open and close a Flurry
 * session.
 */
package com.beldario.appid0.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid0.AboutActivity;
import com.beldario.appid0.R;
import com.beldario.appid0.billing.BillingActivity;
import com.beldario.appid0.binder_module.BindHelper;
import com.beldario.appid0.binder_module.NewBindActivity;
import com.beldario.appid0.binder_module.RegionBindActivity;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.helper.LangHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.helper.SubInterface;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.HashMap;
import java.util.Locale;

public abstract class DrawerActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AnalyticsSender, SubInterface {
    /**
     * Drawer root; onNavigationItemSelected closes it toward the start edge after every click.
     */
    public DrawerLayout mDrawer;
    final String LOG_TAG = "SubActivity";

    /**
     * Position in the five-step interstitial cycle, loaded from "ads_counter" and saved back to it
     * in onCreate.
     */
    private int adsCounter;
    /**
     * Count of onCreate calls across launches, kept in "sub_activity_counter" and raised by one
     * per creation.
     */
    private int activityCounter = 0;
    private int isNeedAskRateApp;
    /**
     * Created only on the ad pass of onCreate; displayInterstitial reads it once the ad has
     * loaded.
     */
    private InterstitialAd interstitial;
    private String tempAdmobNumber = "YOUR_TEMP_AD_UNIT_ID";
    private String admobNumberForSingleGuide = "YOUR_SINGLE_GUIDE_AD_UNIT_ID";
    public String TAG = "SubActivity";
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Maps a closest-city menu item resource id to the city shown on that item; confDrawerMenu
     * fills it and onNavigationItemSelected reads it on a click.
     */
    private HashMap<Integer, CityEntry> otherCities = new HashMap<>();
    public MyPreferencesManager myPreferencesManager;

    /**
     * Pairs a city id with the name used as the menu title; both are passed on to
     * BindHelper.openRegion.
     */
    private class CityEntry {
        private String cityId = "";
        private String cityName = "";

        public CityEntry(String id, String name) {
            this.cityId = id;
            this.cityName = name;
        }

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        myPreferencesManager = new MyPreferencesManager(this);
        setTag();

        setContentView(R.layout.drawer_n_activity);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        confDrawerMenu(navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // The ad needs both "1" in is_show_ads and a zero offline_map_access, and both are checked
        // only on the fifth pass of the counter below.
        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        int isOfflineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The intent's "title" extra takes priority over the subclass title, so a caller
                // can name the screen without subclassing.
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    actionBar.setTitle(title);
                } else {
                    setActionBarTitle();
                }
            }
        }

        // The count is raised and written back on every creation, so it counts created screens
        // rather than app sessions.
        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        // A stored 0 (never saved) is treated as 1. Each creation moves the value on by one until
        // it reads 5. For example, the first four creations save 2, 3, 4 and 5, and the fifth
        // loads 5, tries the ad and saves 1, so an ad is attempted on every fifth creation.
        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        if (adsCounter == 0) {
            adsCounter = 1;
        }
        if (adsCounter == 5) {
            // If either gate fails, the counter still resets to 1 below, so that chance is skipped
            // until the next cycle.
            if (isShowAds.equals("1") && isOfflineMapAccess == 0) {
                Log.d("SubActivity", "Показ рекламы включен");
                // The ad is shown as soon as it loads, from onAdLoaded. A failed load is sent as
                // an "errors" event whose value joins the app id and the SDK error code.
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(admobNumber);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        String appId = new Settings().getAppId(DrawerActivity.this);
                        sendEvent("errors", "ad main", appId + ": " + String.valueOf(errorCode));
                    }

                });

            }
            adsCounter = 1;
        } else {
            if (adsCounter == 9) {
            }
            adsCounter++;
        }
        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }

    /**
     * A phrasebook item appears only when the device language is one of the two others and
     * langHelper confirms the phrasebook's language as the default. For example, a German device
     * with "en" shows the English phrasebook. Offline maps are always hidden here and city guides
     * always shown.
     */
    private void confDrawerMenu(NavigationView navigationView) {
        LangHelper langHelper = new LangHelper(myPreferencesManager);
        if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de")) && langHelper.isLangDefLang("en")) {
            navigationView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
        }
        if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("en")) && langHelper.isLangDefLang("de")) {
            navigationView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
        }
        navigationView.getMenu().findItem(R.id.nav_offline_maps).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_city_guides).setVisible(true);

        // Any exception below hides the closest-cities header. Causes include malformed JSON, an
        // element that is not an object, or a missing "id" or "name". Slots filled before the
        // failure keep their title and their otherCities entry.
        try {
            String otherCitiesGuide = myPreferencesManager.loadStringPreferences("other_cities_guide");
            // An empty string skips the section and leaves the closest-cities items as the layout
            // defines them.
            if (!otherCitiesGuide.isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonElement citiesJson = parser.parse(otherCitiesGuide);
                if (citiesJson != null && citiesJson.isJsonArray()) {
                    JsonArray citiesArray = citiesJson.getAsJsonArray();
                    navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(true);
                    // At most eight cities are shown, one per fixed menu slot. With 3 cities
                    // showCities becomes 3 and slots 4 to 8 are left alone; with 12 cities only
                    // the first 8 are used.
                    int showCities = 8;
                    int citiesSize = citiesArray.size();
                    if (citiesSize < showCities) {
                        showCities = citiesSize;
                    }
                    for (int i = 0; i < showCities; i++) {
                        JsonObject cityObject = citiesArray.get(i).getAsJsonObject();
                        String cityId = cityObject.get("id").getAsString();
                        String cityName = cityObject.get("name").getAsString();
                        // Index i fills slot i+1. The same resource id keys otherCities, so the
                        // click handler finds this entry.
                        switch (i) {
                            case 0:
                                navigationView.getMenu().findItem(R.id.closest_city_1).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_1, new CityEntry(cityId, cityName));
                                break;
                            case 1:
                                navigationView.getMenu().findItem(R.id.closest_city_2).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_2, new CityEntry(cityId, cityName));
                                break;
                            case 2:
                                navigationView.getMenu().findItem(R.id.closest_city_3).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_3, new CityEntry(cityId, cityName));
                                break;
                            case 3:
                                navigationView.getMenu().findItem(R.id.closest_city_4).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_4, new CityEntry(cityId, cityName));
                                break;
                            case 4:
                                navigationView.getMenu().findItem(R.id.closest_city_5).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_5, new CityEntry(cityId, cityName));
                                break;
                            case 5:
                                navigationView.getMenu().findItem(R.id.closest_city_6).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_6, new CityEntry(cityId, cityName));
                                break;
                            case 6:
                                navigationView.getMenu().findItem(R.id.closest_city_7).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_7, new CityEntry(cityId, cityName));
                                break;
                            case 7:
                                navigationView.getMenu().findItem(R.id.closest_city_8).setTitle(cityName).setVisible(true);
                                otherCities.put(R.id.closest_city_8, new CityEntry(cityId, cityName));
                                break;
                        }

                    }
                }
            }

        } catch (Exception e) {
            navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(false);
        }
    }

    /**
     * Shows the ad only when loading has finished; it is called from the ad listener.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The action-bar up button, enabled in onResume, finishes the activity instead of going to
        // a parent screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("SubActivity", "home click");
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Colour and up arrow are applied on every resume, so a colour stored in TitleColorStore
        // while this screen was in the background shows when it returns.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                TitleColorStore titleColorStore = new TitleColorStore(this);
                actionBar.setBackgroundDrawable(new ColorDrawable(titleColorStore.getTitleColor()));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

    }

    /**
     * Does nothing here; the drawer content is set up by confDrawerMenu during onCreate.
     */
    @Override
    public void loadLeftMenu() {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.d("SubActivity", "id = " + id);
        // Each branch logs a "drawer" event before acting. An id that matches no branch does
        // nothing, and the drawer still closes.
        if (id == R.id.nav_about) {
            sendEvent("drawer", "about");
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_change_city) {
            Log.d(TAG, "Change city");
            sendEvent("drawer", "change_city");
            Intent intent = new Intent(this, RegionBindActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_offline_maps) {
            sendEvent("drawer", "offline maps");
            Intent intent = new Intent(this, NewBindActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_city_guides) {
            sendEvent("drawer", "city guides");
            openAppInStore("com.beldario.cityguides");
        } else if (id == R.id.nav_premium) {
            sendEvent("drawer", "premium");
            Intent intent = new Intent(this, BillingActivity.class);
            intent.putExtra("from", "drawer");
            startActivity(intent);
        } else if (id == R.id.nav_hotels) {
            sendEvent("drawer", "hotels");
            openAppInStore("com.inicall.myhotels");
        } else if (id == R.id.nav_trip_planner) {
            sendEvent("drawer", "trip planner");
            openAppInStore("com.beldario.tripplanner");
        } else if (id == R.id.nav_en_phrasebook) {
            sendEvent("drawer", "en phrasebook");
            openAppInStore("com.mobokids.phrasebook");
        } else if (id == R.id.nav_de_phrasebook) {
            sendEvent("drawer", "de phrasebook");
            openAppInStore("com.mobokids.phrasebookde");
        } else if (id == R.id.nav_settings) {
            sendEvent("drawer", "settings");
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.closest_city_1) {
            openOtherCities(otherCities.get(R.id.closest_city_1));
        } else if (id == R.id.closest_city_2) {
            openOtherCities(otherCities.get(R.id.closest_city_2));
        } else if (id == R.id.closest_city_3) {
            openOtherCities(otherCities.get(R.id.closest_city_3));
        } else if (id == R.id.closest_city_4) {
            openOtherCities(otherCities.get(R.id.closest_city_4));
        } else if (id == R.id.closest_city_5) {
            openOtherCities(otherCities.get(R.id.closest_city_5));
        } else if (id == R.id.closest_city_6) {
            openOtherCities(otherCities.get(R.id.closest_city_6));
        } else if (id == R.id.closest_city_7) {
            openOtherCities(otherCities.get(R.id.closest_city_7));
        } else if (id == R.id.closest_city_8) {
            openOtherCities(otherCities.get(R.id.closest_city_8));
        }
        // Returning true marks the clicked item as selected. The drawer closes for every item,
        // handled or not.
        mDrawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Tries the store app's market scheme first. When no activity handles it,
     * ActivityNotFoundException opens the same page as a web URL.
     */
    private void openAppInStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Logs the click, then passes the stored city id and name to BindHelper.openRegion with the
     * drawer as the click source.
     */
    private void openOtherCities(CityEntry cityEntry) {
        sendEvent("drawer", "other_city");
        BindHelper bindHelper = new BindHelper(myPreferencesManager);
        bindHelper.openRegion(
                this,
                this,
                cityEntry.getCityId(),
                cityEntry.getCityName(),
                null,
                BindHelper.ClickSource.Drawer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session covers the period between onStart and onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Shorthand for the three-argument form with no value, which is logged as "load".
     */
    public void sendEvent(String page, String key) {
        sendEvent(page, key, null);
    }

    @Override
    public void sendEvent(final String page, final String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final HashMap<String, String> flurryEventParams = new HashMap<>();
        flurryEventParams.put(key, value);
        runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.logEvent(page, flurryEventParams);
            }
        });
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        // Logs a Firebase event with an empty parameter bundle.
        firebaseAnalytics.logEvent(eventName, new Bundle());
    }

    /**
     * Called from onCreate only when an action bar exists and the intent has no "title" extra.
     */
    @Override
    public abstract void setActionBarTitle();

    /**
     * Runs in onCreate after analytics and preferences are ready and before setContentView.
     */
    public abstract void setTag();

}
