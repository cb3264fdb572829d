/*
 * Stand-in for Google Analytics' Tracker (its served client needs other Play services versions
 * than the location 16 this app uses): logs each hit it is given instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", trackingId + " hit: " + params);
    }
}
