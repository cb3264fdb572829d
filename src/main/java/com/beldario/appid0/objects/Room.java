/*
 * Serializable record of one hotel room offer, holding price, booking URL, agent, description,
 * type id, and wifi and breakfast flags.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * Describes room object from hotellook api.
 */
public class Room implements Serializable {

    private int price;

    private String fullBookingUrl;

    private String agentName;

    private String description;

    private int internalTypeId;

    private boolean wifi;

    private boolean breakfast;

    /**
     * Creates an empty room of the hotel.
     */
    public Room() {
        // Only these three fields are initialized here. description stays null, internalTypeId
        // stays 0, and wifi and breakfast stay false.
        price = 0;
        fullBookingUrl = "";
        agentName = "";
    }

    public String getAgentName() {
        return agentName;
    }

    public boolean getBreakfast() {
        return breakfast;
    }

    public String getDescription() {
        return description;
    }

    public String getFullBookingUrl() {
        return fullBookingUrl;
    }

    public int getInternalTypeId() {
        return internalTypeId;
    }

    public int getPrice() {
        return price;
    }

    public boolean getWifi() {
        return wifi;
    }

    /**
     * A null agent name is ignored, so agentName stays non-null. The other setters store whatever
     * they are given.
     */
    public void setAgentName(final String agentName) {
        if (agentName != null) {
            this.agentName = agentName;
        }
    }

    public void setBreakfast(final boolean breakfast) {
        this.breakfast = breakfast;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setFullBookingUrl(final String fullBookingUrl) {
        this.fullBookingUrl = fullBookingUrl;
    }

    public void setInternalTypeId(final int internalTypeId) {
        this.internalTypeId = internalTypeId;
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    public void setWifi(final boolean wifi) {
        this.wifi = wifi;
    }

}
