/*
 * Stand-in for Google Maps' UiSettings (only AndroidX builds of the Maps client are served, and
 * they clash with the support library): holds which map controls are switched on.
 */
package com.google.android.gms.maps;

import android.util.Log;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean indoorLevelPickerEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        log();
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
        log();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        log();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        log();
    }

    private void log() {
        Log.d("GoogleMap", "controls: zoom " + zoomControlsEnabled + ", indoor levels "
                + indoorLevelPickerEnabled + ", toolbar " + mapToolbarEnabled
                + ", my location " + myLocationButtonEnabled);
    }
}
