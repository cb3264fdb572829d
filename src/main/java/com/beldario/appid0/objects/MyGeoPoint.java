/*
 * The three constructors chain, each adding one field to the one before, so the two-argument form
 * leaves the zoom at 0 and the label null. Only the zoom can change after construction.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * A map position that can travel in an intent or a bundle. The zoom level is kept in the
 * altitude field.
 */
public class MyGeoPoint implements Serializable {

    private double latitude;

    private double longitude;

    private int altitude;

    private String label;

    public MyGeoPoint(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * For example, new MyGeoPoint(48.1, 11.5, 14) runs the two-argument constructor first, then
     * stores 14 as the zoom.
     */
    public MyGeoPoint(final double latitude, final double longitude, final int zoom) {
        this(latitude, longitude);
        this.altitude = zoom;
    }

    public MyGeoPoint(final double latitude, final double longitude, final int zoom, final String label) {
        this(latitude, longitude, zoom);
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return altitude;
    }

    /**
     * Null unless the four-argument constructor set it.
     */
    public String getLabel() {
        return label;
    }

    public void setZoom(final int zoom) {
        this.altitude = zoom;
    }

}
