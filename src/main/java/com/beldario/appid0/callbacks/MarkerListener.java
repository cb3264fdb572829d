package com.beldario.appid0.callbacks;

import android.util.SparseArray;

import com.beldario.appid0.objects.Marker;

import java.util.HashMap;

/**
 * Marker operations; getMarkerData returns per-marker string maps keyed by int.
 */
public interface MarkerListener {
      void clearOverlays();

    void resetMarkers();

    void hideInfo();

    void hideInfoWindow();

    void showInfo();

    void addMarker(Marker place_marker);

    void clearSelection();

    SparseArray<HashMap<String, String>> getMarkerData();

    void refreshMarkers();
}
