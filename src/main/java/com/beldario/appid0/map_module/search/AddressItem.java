/*
 * A holder filled field by field through its setters, with no constructor arguments and no checks.
 * An address not yet set reads null, and unset coordinates read 0.0 because they are primitive
 * doubles.
 */
package com.beldario.appid0.map_module.search;

/**
 * One geocoded address (online Bing/Yandex or offline search) with its position.
 */
public class AddressItem {

    private String address;

    private double latitude;

    private double longitude;

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

}
