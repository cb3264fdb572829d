package com.beldario.appid0.map_module.search;

/**
 * One row of the search results. Unset strings stay null and unset coordinates stay 0.
 */
public class PointItem {

    private String name;

    private String address;

    private String serverId;

    private String mapId;

    // "coordinates", "category", "hotel", "name", "address offline" or "address online".
    private String type;

    private double latitude;

    private double longitude;

    // Stored as "is_history"; 0 for a new result.
    private int history;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getServerId() {
        return serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public String getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getHistory() {
        return history;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public void setMapId(final String mapId) {
        this.mapId = mapId;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

}
