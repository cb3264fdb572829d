/*
 * Stand-in for Google Maps' GoogleMap (only AndroidX builds of the Maps client are served, and they
 * clash with the support library): holds the UI settings, markers and camera it is given and logs
 * them; nothing is drawn.
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final String TAG = "GoogleMap";

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraUpdate camera;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        Log.i(TAG, "marker " + markers.size() + ": " + options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        Log.i(TAG, "camera: " + camera);
    }
}
