/*
 * Stand-in for the Google Mobile Ads service behind AdView, NativeExpressAdView and InterstitialAd:
 * its client needs other Play services versions than the location 16 this app uses. This service
 * serves no ad: every request is logged and answered "no fill" later on the main thread.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class AdService {

    /** The error code a listener gets when there is no ad to serve. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdService() {
    }

    /**
     * Logs the request and tells the listener the load failed. The listener is read when the answer
     * is delivered, so one set just after loadAd still hears it.
     */
    static void load(String what, AdRequest request, final ListenerHolder holder) {
        Log.i("Ads", what + " " + request + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = holder.listener;
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** The listener an ad object has at the moment. */
    static final class ListenerHolder {
        AdListener listener;
    }
}
