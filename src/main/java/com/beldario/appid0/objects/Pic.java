/*
 * Immutable record of a picture's URL, owner, licence and original picture; there are no setters,
 * so the values are fixed once built.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * Picture of the object.
 */
public class Pic implements Serializable {

    private String url;

    private String owner;

    private String licence;

    private String originPic;

    /**
     * The arguments are stored as given, with no null checks.
     */
    public Pic(final String url, final String owner, final String licence, final String originPic) {
        this.url = url;
        this.owner = owner;
        this.licence = licence;
        this.originPic = originPic;
    }

    public String getLicence() {
        return licence;
    }

    public String getOriginPic() {
        return originPic;
    }

    public String getOwner() {
        return owner;
    }

    public String getUrl() {
        return url;
    }

}
