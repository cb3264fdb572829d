/*
 * Stand-in for Google Mobile Ads' AdView (its client needs other Play services versions than the
 * location 16 this app uses): a banner slot that asks the no-fill ad service and so stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private final AdService.ListenerHolder listener = new AdService.ListenerHolder();
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        AdService.load("banner " + adSize + " for unit " + adUnitId, request, listener);
    }
}
