/*
 * Stand-in for Google Mobile Ads' InterstitialAd (its client needs other Play services versions
 * than the location 16 this app uses): a full-screen ad that asks the no-fill ad service, so it
 * never loads and its listener hears that loading failed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private final AdService.ListenerHolder listener = new AdService.ListenerHolder();
    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        listener.listener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdService.load("interstitial for unit " + adUnitId + " in " + context.getClass().getSimpleName(),
                request, listener);
    }

    /** The no-fill service never serves an ad, so none is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Showing with no ad loaded shows nothing. */
    public void show() {
        Log.w("Ads", "interstitial for unit " + adUnitId + " not shown: no ad loaded");
    }
}
