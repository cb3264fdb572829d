/*
 * Stand-in for Google Mobile Ads' AdView (its client needs other Play services versions than the
 * location 16 this app uses): a banner slot that asks the no-fill ad service and so stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final AdService.ListenerHolder listener = new AdService.ListenerHolder();
    private final String kind;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        this(context, "banner");
    }

    AdView(Context context, String kind) {
        super(context);
        this.kind = kind;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        listener.listener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdService.load(kind + " " + adSize + " for unit " + adUnitId, request, listener);
    }
}
