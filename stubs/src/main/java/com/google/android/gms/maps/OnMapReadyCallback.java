/*
 * Stand-in for Google Maps' OnMapReadyCallback (only AndroidX builds of the Maps client are served,
 * and they clash with the support library): told when a SupportMapFragment's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
