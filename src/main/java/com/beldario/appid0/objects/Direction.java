/*
 * A holder filled through setters that can go into an intent or bundle as Serializable. The
 * coordinates default to 0, so an unset point reads 0/0, and myPosition defaults to false.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * Start or end point of a route. 0/0 means that the point is not set yet.
 */
public class Direction implements Serializable {

    private String name;

    private double latitude;

    private double longitude;

    /**
     * This flag is only stored; nothing here ties it to the coordinates, which keep whatever the
     * setters put.
     */
    private boolean myPosition;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public void setMyPosition(final boolean myPosition) {
        this.myPosition = myPosition;
    }

}
