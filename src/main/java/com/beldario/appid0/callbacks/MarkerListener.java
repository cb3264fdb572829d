package com.beldario.appid0.callbacks;

import android.util.SparseArray;

import com.beldario.appid0.objects.Marker;

import java.util.HashMap;

/**
 * Marker hooks of the map screen: favourites, marker data, the info window and point editing.
 */
public interface MarkerListener {
    void showNoInternetSnackbar();

    void resetMarkers();

    void clearFavoriteLayer();

    void hideInfoWindow();

    void clearMarkersData();

    void editMarker(Marker marker);

    void refreshAllMarkers();

    SparseArray<HashMap<String, String>> loadFavoriteMarkers();

    void addFavoritesToMap();
}
