/*
 * Stand-in for Google Maps' MarkerOptions (only AndroidX builds of the Maps client are served, and
 * they clash with the support library): where a marker goes and its title.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        return "\"" + title + "\" at " + position;
    }
}
