/*
 * An abstract base activity that wraps a map screen in a navigation drawer. onCreate inflates the
 * map overlay into the drawer layout, makes the toolbar the action bar, finds the overlay controls
 * and styles them with the stored primary colour and icons that depend on API level. The drawer
 * menu is shaped by device language and by a JSON list of nearby cities kept in preferences. Those
 * cities are cached in a map keyed by menu item id, so onNavigationItemSelected can open the
 * chosen region. Other items start activities, open store pages, show the premium dialog or
 * compose a support email, and each selection closes the drawer. Subclasses drive the overlay
 * through the protected show, hide, icon and margin helpers. The show and hide helpers skip views
 * the layout lacks, but the margin helpers assume their containers exist.
 */
package com.beldario.appid0.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid0.AboutActivity;
import com.beldario.appid0.R;
import com.beldario.appid0.ads.PromoHelper;
import com.beldario.appid0.binder_module.BindHelper;
import com.beldario.appid0.binder_module.NewBindActivity;
import com.beldario.appid0.binder_module.RegionBindActivity;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.appid0.map_module.CircleView;
import com.beldario.appid0.map_module.CircleSmallView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fields such as binderManager, langHelper, preferences, billingManager, appId and the pixel
 * offsets are inherited and are used here only through the calls shown.
 */
public abstract class MapDrawerActivity extends BaseControlActivity implements NavigationView.OnNavigationItemSelectedListener, AnalyticsSender {
    private NavigationView navigationView;
    protected CircleSmallView poiButton;
    protected Toolbar toolbar;
    protected CoordinatorLayout mainLayout;
    protected DrawerLayout drawerLayout;
    protected CircleSmallView compassButton;
    protected CircleSmallView threeDButton;
    protected CircleSmallView closeAdsButton;
    protected CircleView bigCircle;
    protected CircleView zoomInButton;
    protected CircleView zoomOutButton;
    protected CircleView myPositionButton;
    protected FrameLayout adsContainer;
    protected LinearLayout relationsContainer;
    protected LinearLayout backContainer;
    protected Button relationsButton;
    private LinearLayout zoomContainer;
    /**
     * Title colour read from TitleColorStore in onCreate before any setup method runs. It fills
     * the action bar background and, below KitKat, the pressed background of the circle buttons.
     */
    protected int primaryColor;
    private LinearLayout touristContainer;
    private LinearLayout bigCirclesContainer;

    private TextView relationsName;

    /**
     * Holds the argument of the most recent showTopButtons or hideTopButtons call.
     */
    protected boolean topCirclesVisible = false;
    protected boolean extraFlag = false;

    /**
     * Maps a closest_city_N menu item id to the city shown in that slot. updateClosestCitiesMenu
     * fills it and onNavigationItemSelected reads it. Entries are overwritten slot by slot but
     * never removed.
     */
    private HashMap<Integer, CityEntry> closestCities = new HashMap<>();

    protected TextView licenseText;

    protected android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    protected boolean modeFlag = false;
    protected boolean stateFlag = false;

    /**
     * Pairs a region id with its display name for one drawer slot; the id and name are what
     * openRegion receives.
     */
    private class CityEntry {
        private String id = "";
        private String name = "";

        public CityEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }

    }

    protected PromoHelper promoHelper;

    /**
     * Builds the toggle that ties the toolbar's home button to the drawer. It needs drawerLayout
     * and the support action bar, so onCreate calls it after both exist. One string resource
     * serves as both the open and the close description.
     */
    private void setupDrawerToggle() {

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.our_other_apps, R.string.our_other_apps) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the drawer listener lets the indicator follow the drawer as it
        // slides. syncState then matches the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Logs the drawer event first, then hands the slot's id and name to binderManager, tagged with
     * the Drawer click source.
     */
    private void openCityFromDrawer(CityEntry city) {
        trackEvent("drawer", "other_city");
        binderManager.openRegion(this, this, city.getId(), city.getName(), null, BindHelper.ClickSource.Drawer);
    }


    /**
     * Tries the store app through a market: URI first. If no installed activity handles that
     * scheme, ActivityNotFoundException sends the same package id to the store's web page instead.
     */
    private void openMarketPage(String packageId) {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    private void setupPoiButton() {
        poiButton = (CircleSmallView) findViewById(R.id.open_gl_poi);

        if (poiButton != null) {
            poiButton.setPressedBackground(Color.WHITE);
        }
    }

    /**
     * Moves the relations bar below the status bar by adding the status bar height to the top
     * margin the layout already gives it; for example, 16 px plus 72 px gives 88 px. Each call
     * adds the height again, and onCreate runs it once. The cast requires the container to be a
     * direct child of a CoordinatorLayout.
     */
    private void applyStatusBarOffset() {
        if (relationsContainer != null) {
            int statusBarHeight = getStatusBarHeight();
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) relationsContainer.getLayoutParams();
            layoutParams.setMargins(0, statusBarHeight + layoutParams.topMargin, 0, 0);
            relationsContainer.setLayoutParams(layoutParams);
        }
    }


    private void setupThreeDButton() {
        threeDButton = (CircleSmallView) findViewById(R.id.open_gl_3d);

        if (threeDButton != null) {
            threeDButton.setPressedBackground(Color.WHITE);
            setThreeDIcon(R.drawable.ic_3d);
        }
    }

    private void setupCompassButton() {
        compassButton = (CircleSmallView) findViewById(R.id.open_gl_compass);

        if (compassButton != null) {
            compassButton.setPressedBackground(Color.WHITE);
            compassButton.setImageResource(R.drawable.ic_compass);
        }
    }

    /**
     * Below KitKat the pressed background is the primary colour and the icon is white; from KitKat
     * up the background is white and the icon black. The plus, minus and my-position setups follow
     * the same split, so primaryColor must be loaded before any of them runs.
     */
    private void setupCloseAdsButton() {
        closeAdsButton = (CircleSmallView) findViewById(R.id.open_gl_close_ads);

        if (closeAdsButton != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                closeAdsButton.setPressedBackground(primaryColor);
                closeAdsButton.setImageResource(R.drawable.ic_close_white_24dp);
            } else {
                closeAdsButton.setPressedBackground(Color.WHITE);
                closeAdsButton.setImageResource(R.drawable.ic_close_black_24dp);
            }

        }
    }

    private void setupPlusButton() {
        zoomInButton = (CircleView) findViewById(R.id.open_gl_plus);

        if (zoomInButton != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                zoomInButton.setPressedBackground(primaryColor);
                zoomInButton.setImageResource(R.drawable.ic_add_white_24dp);
            } else {
                zoomInButton.setPressedBackground(Color.WHITE);
                zoomInButton.setImageResource(R.drawable.ic_add_black_24dp);
            }
        }
    }

    private void setupMinusButton() {
        zoomOutButton = (CircleView) findViewById(R.id.open_gl_minus);

        if (zoomOutButton != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                zoomOutButton.setPressedBackground(primaryColor);
                zoomOutButton.setImageResource(R.drawable.ic_remove_white_24px);
            } else {
                zoomOutButton.setPressedBackground(Color.WHITE);
                zoomOutButton.setImageResource(R.drawable.ic_remove_black_24dp);
            }
        }
    }

    private void setupMyPositionButton() {
        myPositionButton = (CircleView) findViewById(R.id.open_gl_my_position);

        if (myPositionButton != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                myPositionButton.setPressedBackground(primaryColor);
                myPositionButton.setImageResource(R.drawable.ic_my_location_white_24dp);
            } else {
                myPositionButton.setPressedBackground(Color.WHITE);
                myPositionButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            }
        }
    }

    /**
     * Swaps the home indicator to the menu icon only when the action bar title is not null.
     * setupActionBarStyle sets the title to an empty string, which still passes this check.
     */
    public void showMenuIcon() {
        Log.d("Test", "setDefIconToBar");

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {

            if (supportActionBar.getTitle() != null) {
                supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            }
        }
    }

    public void hideTouristContainer() {
        if (touristContainer != null) {
            touristContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the premium purchase entry and shows the entry for owners. Unlike onCreate it does not
     * check navigationView, so it must run only after onCreate has found that view.
     */
    public void refreshView() {
        navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_premium_have).setVisible(true);
    }

    protected void hidePoiButton() {
        if (poiButton != null) {
            poiButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the change to the UI thread, so it may be called from any thread, as may
     * setRelationsName. The other show and hide helpers touch their views directly and belong on
     * the UI thread.
     */
    protected void showRelationsContainer() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (relationsContainer != null) {
                    relationsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void hideRelationsContainer() {
        if (relationsContainer != null) {
            relationsContainer.setVisibility(View.GONE);
        }
    }

    protected void hideBackContainer() {
        if (backContainer != null) {
            backContainer.setVisibility(View.GONE);
        }
    }

    protected void showBackContainer() {
        if (backContainer != null) {
            backContainer.setVisibility(View.VISIBLE);
        }
    }


    protected void hideThreeDButton() {
        if (threeDButton != null) {
            threeDButton.setVisibility(View.GONE);
        }
    }

    protected void showThreeDButton() {
        if (threeDButton != null) {
            threeDButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCompassButton() {
        if (compassButton != null) {
            compassButton.setVisibility(View.GONE);
        }
    }

    protected void showCompassButton() {
        if (compassButton != null) {
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. getIdentifier returns 0 when the
     * resource is absent, which leaves the result at 0. For example, 24 dp on a density-3 screen
     * gives 72 px.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gives the action bar a home button, a flat background in the primary colour with zero
     * elevation, and an empty title.
     */
    public void setupActionBarStyle() {
        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            supportActionBar.setTitle("");
            supportActionBar.setElevation(0f);
        }
    }


    /**
     * Uses the same null-title check as showMenuIcon, but sets the back-arrow indicator.
     */
    public void showBackIcon() {
        Log.d("Test", "setDefIconToBar");

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {

            if (supportActionBar.getTitle() != null) {
                supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
    }

    /**
     * Sets the optional drawer entries: phrasebook items by device language, the guides item shown
     * and offline maps hidden. It then fills up to eight closest-city items from the JSON array
     * stored under other_cities_guide, where each element must be an object with string fields id
     * and name.
     */
    protected void updateClosestCitiesMenu() {

        String def_lang = Locale.getDefault().getLanguage();


        // The English phrasebook entry is offered only to Russian or German device locales, and
        // only when the langHelper check passes. Nothing here hides it again.
        if (def_lang.equals("ru") || def_lang.equals("de")) {
            if (langHelper.isLangDefLang("en")) {
                navigationView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
            }
        }

        if (def_lang.equals("ru") || def_lang.equals("en")) {
            if (langHelper.isLangDefLang("de")) {
                navigationView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
            }
        }

        navigationView.getMenu().findItem(R.id.nav_city_guides).setVisible(true);
        navigationView.getMenu().findItem(R.id.nav_offline_maps).setVisible(false);

        // Holds the 1-based slot number of the current element, so array element i goes to
        // closest_city_(i+1).
        int city_to_show = -1;


        try {
            String other_cities_guide_str = preferences.loadStringPreferences("other_cities_guide");
            // An empty string leaves the closest-cities group untouched, and so does a parsed
            // value that is not a JSON array.
            if (!other_cities_guide_str.isEmpty()) {

                JsonParser parser = new JsonParser();
                JsonElement city_guides_jsone = parser.parse(other_cities_guide_str);

                if (city_guides_jsone != null) {

                    if (city_guides_jsone.isJsonArray()) {

                        JsonArray city_guides_json_array = city_guides_jsone.getAsJsonArray();

                        // The group header is shown as soon as an array is found, even when the
                        // array is empty and no city slot gets filled.
                        navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(true);


                        // At most eight cities fit into the drawer menu
                        for (int i = 0; i < city_guides_json_array.size(); i++) {

                            // Elements past the eighth are skipped. With ten cities, i runs from 0
                            // to 9 but only 0 to 7 fill slots 1 to 8. With three cities, slots 1
                            // to 3 are set and slots 4 to 8 keep whatever state they had.
                            if (i < 8) {

                                city_to_show = i + 1;

                                // getAsJsonObject and getAsString throw, directly or through a
                                // null, when an element is not an object or a field is missing or
                                // not a primitive. That ends the loop in the catch below.
                                JsonObject city_guide_json_object = city_guides_json_array.get(i).getAsJsonObject();

                                String city_id = city_guide_json_object.get("id").getAsString();
                                String city_name = city_guide_json_object.get("name").getAsString();

                                switch (city_to_show) {
                                    case 1:
                                        navigationView.getMenu().findItem(R.id.closest_city_1).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_1, new CityEntry(city_id, city_name));
                                        break;
                                    case 2:
                                        navigationView.getMenu().findItem(R.id.closest_city_2).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_2, new CityEntry(city_id, city_name));
                                        break;
                                    case 3:
                                        navigationView.getMenu().findItem(R.id.closest_city_3).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_3, new CityEntry(city_id, city_name));
                                        break;
                                    case 4:
                                        navigationView.getMenu().findItem(R.id.closest_city_4).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_4, new CityEntry(city_id, city_name));
                                        break;
                                    case 5:
                                        navigationView.getMenu().findItem(R.id.closest_city_5).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_5, new CityEntry(city_id, city_name));
                                        break;
                                    case 6:
                                        navigationView.getMenu().findItem(R.id.closest_city_6).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_6, new CityEntry(city_id, city_name));
                                        break;
                                    case 7:
                                        navigationView.getMenu().findItem(R.id.closest_city_7).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_7, new CityEntry(city_id, city_name));
                                        break;
                                    case 8:
                                        navigationView.getMenu().findItem(R.id.closest_city_8).setTitle(city_name).setVisible(true);
                                        closestCities.put(R.id.closest_city_8, new CityEntry(city_id, city_name));
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON from parse, hides the group header. City items
            // made visible before the failure stay visible.
            navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(false);
        }
    }

    /**
     * Builds a support email whose subject and body are in Russian when the device language is ru
     * and in English otherwise. The subject ends with the app id in braces; for example, an app id
     * of 42 gives "The app does not work correctly {42}".
     */
    protected void sendSupportEmail() {
        String to_email = "info@support.example";

        String default_title = "The app does not work correctly";

        String def_lang = Locale.getDefault().getLanguage();

        if (def_lang.equals("ru")) {
            default_title = "Приложение работает неправильно";
        }

        default_title += " {" + appId + "}";


        String def_desc = "Please describe the problem";

        if (def_lang.equals("ru")) {
            def_desc = "Пожалуйста, опишите проблему.";
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // Lists every activity that accepts this send intent. The loop below keeps the last match,
        // and when there is one the intent is pinned to it with setClassName; otherwise the system
        // resolves the intent.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;

        // Prefer the Gmail client when it is installed
        for (ResolveInfo info : list)
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        // The recipient goes in EXTRA_EMAIL as a one-element array because that extra takes a
        // String array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to_email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, default_title);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, def_desc);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException anfe) {
            // No app on the device can send the mail; the screen stays as it is.
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Forwards the category and action to sendEvent with a null third argument.
     */
    public void trackEvent(String category, String action) {
        sendEvent(category, action, null);
    }

    /**
     * A value of 0 selects the cafe icon, and any other value selects the numbered icon.
     */
    protected void setPoiIcon(int poiEnabled) {
        if (poiButton != null) {
            if (poiEnabled == 0) {
                poiButton.setImageResource(R.drawable.ic_local_cafe_black_24dp);
            } else {
                poiButton.setImageResource(R.drawable.ic_looks_4_black_24dp);
            }
        }
    }

    protected void setThreeDIcon(int icon) {
        if (threeDButton != null) {
            threeDButton.setImageResource(icon);
        }
    }

    /**
     * The mode is only logged; any call makes the tourist container visible.
     */
    public void showTouristMode(String mode) {
        Log.d("Test", "showTouristMode: " + mode);

        if (touristContainer != null) {
            touristContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The text is only logged; the call just makes the POI button visible.
     */
    protected void showPoiOrHouseNumbers(String text) {
        Log.d("UiGlActivity", "showPoiOrHouseNumbers: " + text);

        if (poiButton != null) {
            poiButton.setVisibility(View.VISIBLE);
        }
    }

    public void showTopButtons(boolean triggered) {
        Log.d("Test", "showTopCircles");
        // The flag is stored exactly as passed, but the buttons are always shown whatever its
        // value. hideTopButtons likewise always hides them.
        topCirclesVisible = triggered;
        showThreeDButton();
        showCompassButton();
    }

    /**
     * Sets the label on the UI thread, capturing name as final for the Runnable. Nothing happens
     * if the layout has no label view.
     */
    protected void setRelationsName(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (relationsName != null) {
                    relationsName.setText(name);
                }
            }
        });
    }

    public void hideTopButtons(boolean triggered) {
        Log.d("Test", "hideTopCircles");
        topCirclesVisible = triggered;

        hideThreeDButton();
        hideCompassButton();

    }

    /**
     * A null text leaves the current title unchanged.
     */
    protected void setActionBarTitle(String text) {

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {

            if (text != null) {
                supportActionBar.setTitle(text);
            }
        }
    }

    /**
     * Changes only the bottom margin and keeps the other three: largeOffsetPx in the extended
     * state and mediumMarginPx otherwise. backContainer must exist and sit directly in a
     * CoordinatorLayout, since neither is checked.
     */
    protected void setBackContainerBottomMargin(boolean toExtended) {

        if (toExtended) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) backContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, largeOffsetPx);
            backContainer.setLayoutParams(layoutParams);
        } else {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) backContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, mediumMarginPx);
            backContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * The bottom margin becomes fabOffsetPx when extended and 0 otherwise, and the side and top
     * margins are kept. Like the back container, bigCirclesContainer has no null check.
     */
    protected void setBigCirclesBottomMargin(boolean toExtended) {

        if (toExtended) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bigCirclesContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, fabOffsetPx);
            bigCirclesContainer.setLayoutParams(layoutParams);
        } else {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bigCirclesContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
            bigCirclesContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Unlike the other margin setters, this one rewrites all four margins. When extended the
     * bottom becomes bottomOffsetPx; otherwise every margin is zero, which discards any side or
     * top margin from the layout.
     */
    protected void setZoomContainerBottomMargin(boolean toExtended) {

        if (toExtended) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) zoomContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, bottomOffsetPx);
            zoomContainer.setLayoutParams(layoutParams);
        } else {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) zoomContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            zoomContainer.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. primaryColor is read before the action bar and buttons are styled, the
     * toolbar becomes the action bar before the toggle is built, and the views are found before
     * the setup methods style them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_n_activity);

        TitleColorStore titleColorStore = new TitleColorStore(this);
        promoHelper = new PromoHelper();

        primaryColor = titleColorStore.getTitleColor();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The map overlay layout is inflated without a parent and inserted at index 0. That makes
        // it the drawer layout's first child, which DrawerLayout treats as the main content
        // beneath the drawer.
        View mediaController = inflater.inflate(R.layout.open_gl, null, false);

        drawerLayout.addView(mediaController, 0);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The menu is filled before the listener is set, and both steps are skipped when the
        // layout has no navigation view.
        if (navigationView != null) {

            updateClosestCitiesMenu();
            navigationView.setNavigationItemSelectedListener(this);
        }

        toolbar = (Toolbar) findViewById(R.id.open_gl_toolbar);

        // The toolbar must become the support action bar before showMenuIcon, setupDrawerToggle and
        // setupActionBarStyle run, because they all call getSupportActionBar.
        setSupportActionBar(toolbar);

        showMenuIcon();
        setupDrawerToggle();
        setupActionBarStyle();
        mainLayout = (CoordinatorLayout) findViewById(R.id.map_main);
        licenseText = (TextView) findViewById(R.id.license_text);

        if (licenseText != null) {
            licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        adsContainer = (FrameLayout) findViewById(R.id.open_gl_ads_container);
        bigCircle = (CircleView) findViewById(R.id.open_gl_circle);
        backContainer = (LinearLayout) findViewById(R.id.open_gl_back);
        relationsContainer = (LinearLayout) findViewById(R.id.open_gl_relations);
        relationsName = (TextView) findViewById(R.id.open_gl_relations_name);
        relationsButton = (Button) findViewById(R.id.open_gl_relations_btn);
        bigCirclesContainer = (LinearLayout) findViewById(R.id.open_gl_big_circles);
        zoomContainer = (LinearLayout) findViewById(R.id.open_gl_zoom_container);

        // In landscape the zoom buttons are hidden from the start. zoomContainer is assumed
        // present here, as it is in setZoomContainerBottomMargin.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            zoomContainer.setVisibility(View.GONE);
        }

        downloadSizeText = (TextView) findViewById(R.id.open_gl_download_size);
        touristContainer = (LinearLayout) findViewById(R.id.map_tourist_container);

        // Each setup method finds its own button and checks it for null, so these calls work on a
        // layout where some buttons are missing.
        setupCloseAdsButton();

        setupPoiButton();
        applyStatusBarOffset();
        setupMyPositionButton();
        setupPlusButton();
        setupMinusButton();
        setupCompassButton();
        setupThreeDButton();
    }

    /**
     * Dispatches on the selected item's id. City slots look up the CityEntry that
     * updateClosestCitiesMenu stored for that id. Whatever is chosen, the drawer closes and true
     * marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        Log.d("UiGlActivity", "id = " + id);

        if (id == R.id.nav_about) {
            trackEvent("drawer", "about");
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_change_city) {
            trackEvent("drawer", "change_city");
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.nav_offline_maps) {
            trackEvent("drawer", "offline maps");
            startActivity(new Intent(this, NewBindActivity.class));
        } else if (id == R.id.nav_city_guides) {
            trackEvent("drawer", "city guides");
            openMarketPage("com.beldario.cityguides");
        } else if (id == R.id.nav_premium) {
            trackEvent("drawer", "premium");
            billingManager.showPremiumDialog();
        } else if (id == R.id.nav_hotels) {
            trackEvent("drawer", "hotels");
            openMarketPage("com.inicall.myhotels");
        } else if (id == R.id.nav_trip_planner) {
            trackEvent("drawer", "trip planner");
            openMarketPage("com.beldario.tripplanner");
        } else if (id == R.id.nav_en_phrasebook) {
            trackEvent("drawer", "en phrasebook");
            openMarketPage("com.mobokids.phrasebook");
        } else if (id == R.id.nav_de_phrasebook) {
            trackEvent("drawer", "de phrasebook");
            openMarketPage("com.mobokids.phrasebookde");
        } else if (id == R.id.nav_settings) {
            trackEvent("drawer", "settings");
            // Request code 242 lets the settings screen's result be recognised when it comes back
            // to this activity.
            startActivityForResult(new Intent(this, SettingsActivity.class), 242);
        } else if (id == R.id.nav_support) {
            sendSupportEmail();
        } else if (id == R.id.closest_city_1) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_1));
        } else if (id == R.id.closest_city_2) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_2));
        } else if (id == R.id.closest_city_3) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_3));
        } else if (id == R.id.closest_city_4) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_4));
        } else if (id == R.id.closest_city_5) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_5));
        } else if (id == R.id.closest_city_6) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_6));
        } else if (id == R.id.closest_city_7) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_7));
        } else if (id == R.id.closest_city_8) {
            openCityFromDrawer(closestCities.get(R.id.closest_city_8));
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Syncs the toggle again after the activity has restored its state, so the indicator matches a
     * drawer that was open before recreation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

}
