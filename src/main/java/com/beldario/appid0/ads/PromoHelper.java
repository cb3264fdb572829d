/*
 * Supplies the promotion list and the intents behind promo buttons, plus two checks that each read
 * one stored preference. getPromoApps merges items stored in preferences with two fixed store
 * entries. openMarket and openLink start views for those items' targets. applyBannerAdUnit sets a
 * stored banner unit id, and isOnlineMapAllowed combines a stored status with the network state.
 */
package com.beldario.appid0.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.start.PopUpItem;

import java.util.ArrayList;
import java.util.Arrays;

public class PromoHelper {

    public enum PromoAction {
        ROUTE,
        GALLERY
    }

    // Action type 0 opens the package in the market. The items of the region's config
    // (pop_up_items, stored by JsonStorage) come first.
    public ArrayList<PopUpItem> getPromoApps(Context context, MyPreferencesManager preferences) {
        // Stored items come first, then the two fixed entries, so the list always holds at least
        // two items.
        ArrayList<PopUpItem> promoApps = new ArrayList<>();
        PopUpItem[] configItems = (PopUpItem[]) preferences.loadSerializable("pop_up_items", PopUpItem[].class);
        if (configItems != null) {
            promoApps.addAll(Arrays.asList(configItems));
        }
        promoApps.add(new PopUpItem(context.getString(R.string.trip_planner), context.getString(R.string.trip_planner), "com.example.tripplanner", 0, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));
        promoApps.add(new PopUpItem(context.getString(R.string.city_guides), context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app), "com.example.cityguides", 0, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
        return promoApps;
    }

    /**
     * Tries the market: scheme first; if no activity handles it, the same package id is opened as
     * a web store page instead.
     */
    public void openMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Sets the stored banner unit id and returns true; an empty stored value leaves the view
     * unchanged and returns false.
     */
    public boolean applyBannerAdUnit(AdView adView, MyPreferencesManager preferences, PromoHelper.PromoAction action) {
        String adUnitId = preferences.loadStringPreferences("admob_number_banner");
        if(!adUnitId.isEmpty()) {
            adView.setAdUnitId(adUnitId);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Any exception while starting the view, such as a link no app can open, ends in a toast
     * instead.
     */
    public void openLink(Context context, String urlLink) {
        try{
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink)));
        }catch(Exception ex){
            Toast.makeText(context,"Error. Wrong link.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Online maps need both a status other than 1 and a connection: status 0 while online gives
     * true, and status 1 gives false whatever the network.
     */
    public boolean isOnlineMapAllowed(Context context, MyPreferencesManager preferences) {
        int offlineMapAccessStatus = preferences.loadIntPreferences("offline_map_access");
        boolean isInternet = new Helper(context).isInternetAvailable();
        return offlineMapAccessStatus != 1 && isInternet;
    }
}
