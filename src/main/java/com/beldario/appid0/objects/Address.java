/*
 * A holder of a name and a position, filled through setters. The coordinates are boxed Doubles, so
 * each reads null until it is set, and unboxing an unset one into a double throws
 * NullPointerException.
 */
package com.beldario.appid0.objects;

/**
 * Address found in the offline address table, with its position.
 */
public class Address {

    private String name;

    private Double latitude;

    private Double longitude;

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }

}
