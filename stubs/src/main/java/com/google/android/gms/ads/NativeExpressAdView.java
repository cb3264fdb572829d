/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView (its client needs other Play services
 * versions than the location 16 this app uses): a native ad slot that asks the no-fill ad service,
 * so it stays empty and its listener hears that loading failed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class NativeExpressAdView extends FrameLayout {

    private final AdService.ListenerHolder listener = new AdService.ListenerHolder();
    private AdSize adSize;
    private String adUnitId;

    public NativeExpressAdView(Context context) {
        super(context);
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
        AdService.load("native ad " + adSize + " for unit " + adUnitId, request, listener);
    }
}
