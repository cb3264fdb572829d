package com.beldario.appid0.activities;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid0.R;
import com.beldario.appid0.ads.PromoHelper;
import com.beldario.appid0.database.UserTable;

import java.util.Random;

/**
 * Search state of the map screen, the banner, and the hooks that clear the map for the
 * full-screen search.
 */
public abstract class BaseActivity extends BaseDirectionsActivity {

    // Server id of the point that search opened, and map id of the category shown.
    protected String fromSearchServerId;
    protected String mapId;
    // Hidden once a search result is shown on the map.
    protected View searchPanel;
    protected View categoryPanel;
    private AdView adView;

    /**
     * True while the catalog fragment is shown.
     */
    protected abstract boolean isCatalogAdded();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPanel = findViewById(R.id.search_container);
        categoryPanel = findViewById(R.id.open_gl_results_container);
        // The close button of the banner offers premium, which removes the ads.
        closeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.showPremiumDialog();
            }
        });
        showBanner();
    }

    /**
     * Takes the banner away, before a sheet, popup or catalog covers the bottom of the map, and
     * after a purchase.
     */
    @Override
    public void dispose() {
        adsContainer.setVisibility(View.GONE);
        closeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Shows the banner again, unless the user has premium, ads are off for this region or a sent
     * point is shown. The ad itself is loaded once.
     */
    @Override
    public void showBanner() {
        boolean showAds = preferences.loadStringPreferences("is_show_ads").equals("1");
        if (!showAds || adsSuppressed || preferences.loadIntPreferences("offline_map_access") == 1) {
            dispose();
            return;
        }
        if (adView == null) {
            AdView banner = new AdView(this);
            banner.setAdSize(AdSize.BANNER);
            if (!promoHelper.applyBannerAdUnit(banner, preferences, PromoHelper.PromoAction.ROUTE)) {
                dispose();
                return;
            }
            adView = banner;
            adsContainer.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        adsContainer.setVisibility(View.VISIBLE);
        closeAdsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Also forgets the point and the category that search opened, before the next one is set.
     */
    @Override
    public void clearSearchState() {
        super.clearSearchState();
        fromSearchServerId = null;
        mapId = null;
    }

    protected void removeCatalog() {
        // The catalog was added on the back stack (showCatalog).
        fragmentManager.popBackStack();
    }

    @Override
    public void onBackPressed() {
        // Closing the catalog brings back the banner that showCatalog took away.
        if (isCatalogAdded()) {
            removeCatalog();
            showBanner();
        } else {
            super.onBackPressed();
        }
    }

    protected void hideInfoPanel() {
        removeInfoWindowIfAdded();
        clearSelectedMarker();
    }

    protected void hideMapButtons() {
        hideTopButtons(true);
        hidePoiButton();
    }

    protected void hideLocationButtons() {
        hideMyPositionButton();
    }

    /**
     * A search from the toolbar is a plain search: results open on the map instead of becoming a
     * route point, as setTraffic sets them up.
     */
    protected void setSearchMode(boolean plainSearch) {
        searchHelper.setMapMode(!plainSearch);
        toolbarSearch.setKeepOpen(!plainSearch);
    }

    protected void hideBottomPanel() {
        dispose();
    }

    protected void setMapControlsVisible(boolean visible) {
        if (visible) {
            showZoomButtons();
        } else {
            hideZoomButtons();
        }
    }

    /**
     * A result row was tapped: the keyboard of the search field goes away.
     */
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A result without a server id (an address) is saved as a user point, like a long press does,
     * and its new server id returned, so that it can be opened by id.
     */
    public String saveAsUserPoint(String serverId, String name, String address, String latitude, String longitude) {
        String newServerId = String.valueOf(new Random().nextInt());
        UserTable userTable = new UserTable(this);
        userTable.createTableIfNotExists();
        ContentValues contentValues = new ContentValues();
        contentValues.put("server_id", newServerId);
        contentValues.put("name", name);
        contentValues.put("address", address);
        contentValues.put("latitude", latitude);
        contentValues.put("longitude", longitude);
        contentValues.put("icon_url", "");
        contentValues.put("more_info_url", "");
        contentValues.put("description", "");
        contentValues.put("favorite", 0);
        contentValues.put("user_point", 1);
        userTable.insert(contentValues);
        userTable.closeDatabase();
        return newServerId;
    }
}
