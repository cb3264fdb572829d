/*
 * Main screen built on DrawerActivity. onCreate inflates activity_main into mDrawer, wires the
 * drawer toggle, sizes and loads the top banner, sets the action bar title from stored
 * preferences, and may open the map screen (SearchGlActivity, the PopupActivity that can be
 * launched) with its promo pop-up to offer offline maps. setActionBarTitle builds its
 * preference key from appId, and appId is only filled by setTag. The MyLocationManager it holds
 * follows the lifecycle: onResume starts periodic updates, onPause stops them, and onStop
 * disconnects its client.
 */
package com.beldario.appid0;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.activities.PopupActivity;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.images.PicassoCache;
import com.beldario.appid0.map_module.MyLocationManager;

public class MainActivity extends DrawerActivity {

    String appId = "";
    /**
     * This flag is static, so it is shared by every MainActivity instance. Once set, it keeps the
     * offline prompt from opening again while the class stays loaded, even after the activity is
     * recreated.
     */
    static public boolean offlineActivityLaunched = false;

    protected ActionBarDrawerToggle drawerToggle;
    MyLocationManager locationManager;

    @Override
    public void setTag() {
        appId = new Settings().getAppId(this);
        // Appending appId keeps log tags distinct per app id, for example "MainActivity3".
        TAG = "MainActivity" + appId;
    }

    private void setupDrawerToggle() {
        // The action_settings string serves as both the open and the close accessibility
        // description.
        drawerToggle = new ActionBarDrawerToggle(this,  mDrawer, R.string.action_settings, R.string.action_settings);
        mDrawer.setDrawerListener(drawerToggle);
    }

    private void showOfflineMapPromptIfNeeded() {
        boolean dontShowPopup = myPreferencesManager.loadBooleanPreferences(PopupActivity.popUpDontShowKey);
        boolean internetAvailable = new Helper(this).isInternetAvailable();
        int has_offline_map = myPreferencesManager.loadIntPreferences("offline_map_access");
        // The prompt needs all four conditions: the user has not chosen "don't show", it has not
        // been launched in this process, the internet is reachable, and offline_map_access reads
        // 0.
        if (    dontShowPopup == false &&
                offlineActivityLaunched == false &&
                internetAvailable == true &&
                has_offline_map == 0) {

            // The flag is set before startActivity, so a recreated MainActivity does not launch a
            // second popup.
            offlineActivityLaunched = true;
            Intent intent = new Intent(this, SearchGlActivity.class);
            intent.putExtra(PopupActivity.showPopUpKey, true);
            startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    public void loadTopBanner() {
        // Set banner author
        TextView banner_author = (TextView)findViewById(R.id.main_banner_author);
        if (banner_author != null) {
            banner_author.setText(myPreferencesManager.loadStringPreferences("banner_author"));
        }

        // check screen size
        Point size = new Point();
        int screenWidth = 0;
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from Honeycomb on. Older releases fall back to the deprecated
        // getWidth.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();
        }

        // check banner image
        ImageView imageView = (ImageView) findViewById(R.id.main_banner);
        // The banner height is half the screen width, giving a 2:1 banner. For example, a 1080 px
        // wide screen gives a 540 px tall banner.
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 2);
        imageView.setLayoutParams(l);
        String top_banner_url = myPreferencesManager.loadStringPreferences("top_banner_url");
        // With an empty URL no image is requested, and the view keeps its size with no picture.
        if (!top_banner_url.equals("")) {
            PicassoCache.getPicassoInstance(this)
                    .load(top_banner_url)
                    .into(imageView);
        }
    }

    @Override
    public void setActionBarTitle() {

        String appNameKey = "region_bind_activity_name_" + appId;
        // The key depends on appId. For example, appId "7" reads "region_bind_activity_name_7".
        String title = myPreferencesManager.loadStringPreferences(appNameKey);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationManager = new MyLocationManager(this, "");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_main, null, false);
        // The content is inserted at index 0, ahead of any children mDrawer already holds.
        mDrawer.addView(contentView, 0);

        // Drawer
        setupDrawerToggle();

        loadTopBanner();

        setActionBarTitle();

        // This runs last, so the popup opens only after the main UI has been built.
        showOfflineMapPromptIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean drawerToggleSelected = false;
        // The drawer toggle gets the first chance to consume the tap. When it handles the item,
        // the menu event stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && drawerToggle != null)
            drawerToggleSelected = drawerToggle.onOptionsItemSelected(item);
        if (drawerToggleSelected)
            return true;

        // Handle your other action bar items...
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (locationManager != null) {
            locationManager.disconnectClient();
        }
    }


}
