/*
 * Stand-in for Google Maps' SupportMapFragment: only AndroidX builds of the Maps client are served,
 * and they clash with the support library this app uses. This fragment shows an empty view where
 * the map would be and hands out a GoogleMap stand-in that holds what it is given; nothing is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /** The map's place in the layout; a <fragment> tag needs the fragment to make a view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map is handed over later on the main thread, never within this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
