package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * Base of the points a user can keep as favourites. Marker fills these fields from the offline
 * data base or from its data constructor.
 */
public abstract class Favorite implements Serializable {

    protected String serverId;

    protected String name;

    protected int type;

    protected double latitude;

    protected double longitude;

    public abstract String getIconUrl();

    public abstract void setIconUrl(final String iconUrl);

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getServerId() {
        return serverId;
    }

    public void setName(final String name) {
        this.name = name;
    }

}
