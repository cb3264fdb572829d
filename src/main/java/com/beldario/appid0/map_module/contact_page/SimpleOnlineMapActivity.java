/*
 * Shows one place on a Google Map. onCreate requests the map asynchronously, then reads the
 * coordinates and name from the intent sent by the contact page. onMapReady uses those fields to
 * add a titled marker and centre the camera on it at zoom 12, with the built-in map controls
 * turned off.
 */
package com.beldario.appid0.map_module.contact_page;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;

public class SimpleOnlineMapActivity extends DrawerActivity implements OnMapReadyCallback {

    double latitude = 0;
    double longitude = 0;
    String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_online_map);

        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.simple_online_map_google);
        mMapFragment.getMapAsync(this);

        // Defaults of 0 put the marker at latitude 0, longitude 0 when an extra is missing. A
        // missing name leaves the title null, giving a marker without a title.
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);
        title = getIntent().getStringExtra("name");

    }

    @Override
    public void setActionBarTitle() {
        // The action bar always shows the fixed online-map string, not the place name.
        String title = getString(R.string.map_online_map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setTag() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null){
            MapsInitializer.initialize(this);
            // Turns off the zoom buttons, indoor level picker, map toolbar and my-location button,
            // leaving gestures as the only controls.
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            LatLng loc = new LatLng(latitude,longitude);
            googleMap.addMarker(new MarkerOptions().position(loc).title(title));
            // Zoom 12 is applied together with the centre in a single camera move.
            float currentZoom = 12;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc,currentZoom));
        }
    }
}
