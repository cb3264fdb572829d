/*
 * Stand-in for Google Mobile Ads' AdListener (its client needs other Play services versions than
 * the location 16 this app uses): told how an ad load ended. An event a subclass does not
 * override is ignored.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
        // Ignored unless overridden.
    }

    public void onAdFailedToLoad(int errorCode) {
        // Ignored unless overridden.
    }
}
