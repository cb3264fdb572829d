/*
 * Data for a marker on the offline map, extending Favorite. It can be built empty, from explicit
 * values, or from a database row given as a map of column names to strings. The type, name,
 * latitude, longitude and serverId fields it assigns are not declared here and come from Favorite.
 * Both filled constructors set type to 1.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class describes a marker object on offline map.
 */
@SuppressWarnings({"SuspiciousMethodCalls", "UnusedDeclaration"})
public class Marker extends Favorite implements Serializable {

    // Properties getting from offline data base.
    private String mapId;

    private String address;

    private String author;

    private String userPoint;

    private String telExt;

    private String email;

    private String website;

    private String openingHours;

    private String description;

    private String descriptionAuthor;

    private String descriptionUrl;

    private String moreInfoUrl;

    private String iconUrl;

    private String galleryAuthor;

    // galleryAuthor is not set here and stays null, unlike the other string fields, which start
    // empty.
    public Marker() {
        mapId = "";
        address = "";
        author = "";
        userPoint = "";
        telExt = "";
        email = "";
        website = "";
        openingHours = "";
        description = "";
        descriptionAuthor = "";
        descriptionUrl = "";
        moreInfoUrl = "";
        iconUrl = "";
    }

    // this() runs first, so the marker fields not passed in keep their empty-string defaults.
    public Marker(final String name, final double latitude,
                  final double longitude, final String mapId, final String serverId) {
        this();
        type = 1;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapId = mapId;
        this.serverId = serverId;
    }

    /**
     * Use it for creating marker object from data base queries results.
     */
    public Marker(final HashMap<String, String> map) {
        // Defaults are set first, but every string field below is then replaced by map.get, which
        // gives null for an absent key. mapId and userPoint are not read from the map and stay
        // empty.
        this();
        double lat;
        try {
            // Double.parseDouble throws NullPointerException, not NumberFormatException, when the
            // key is absent, so both are caught.
            lat = Double.parseDouble(map.get("latitude"));
        } catch (NumberFormatException | NullPointerException e) {
            // Position will be setted to Zero.
            lat = 0;
        }
        double lon;
        try {
            lon = Double.parseDouble(map.get("longitude"));
        } catch (NumberFormatException | NullPointerException e) {
            // Position will be setted to Zero.
            lon = 0;
        }
        // Coordinates that are missing or not numeric become 0. For example, "abc" gives a
        // latitude of 0, while "48.1" gives 48.1.
        type = 1;
        iconUrl = map.get("icon_url");
        moreInfoUrl = map.get("more_info_url");
        serverId = map.get("server_id");
        name = map.get("name");
        latitude = lat;
        longitude = lon;
        address = map.get("address");
        author = map.get("author");
        telExt = map.get("tel_ext");
        email = map.get("email");
        website = map.get("website");
        openingHours = map.get("opening_hours");
        description = map.get("description");
        // These two keys are read in camelCase, while the other keys use underscores.
        descriptionAuthor = map.get("descriptionAuthor");
        descriptionUrl = map.get("descriptionUrl");
        galleryAuthor = map.get("gallery_author");
    }

    public String getAddress() {
        return address;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionAuthor() { return descriptionAuthor; }

    public String getDescriptionUrl() { return descriptionUrl; }

    public String getEmail() {
        return email;
    }

    public String getGalleryAuthor() {
        return galleryAuthor;
    }

    // The overridden getters return the fields this class assigns, including those that come from
    // Favorite.
    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getMapId() {
        return mapId;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public String getTelExt() {
        return telExt;
    }

    public String getUserPoint() {
        return userPoint;
    }

    public String getWebsite() {
        return website;
    }

    // None of the setters check for null.
    public void setAddress(final String address) {
        this.address = address;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDescriptionAuthor(final String descriptionAuthor) {
        this.descriptionAuthor = descriptionAuthor;
    }

    public void setDescriptionUrl(final String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setGalleryAuthor(final String galleryAuthor) {
        this.galleryAuthor = galleryAuthor;
    }

    @Override
    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setMoreInfoUrl(final String moreInfoUrl) {
        this.moreInfoUrl = moreInfoUrl;
    }

    public void setOpeningHours(final String openingHours) {
        this.openingHours = openingHours;
    }

    public void setTelExt(final String telExt) {
        this.telExt = telExt;
    }

    public void setUserPoint(final String userPoint) {
        this.userPoint = userPoint;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }

}
