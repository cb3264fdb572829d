/*
 * Serializable hotel record holding pricing, ratings, location, booking data and a list of Room
 * objects. String fields start as empty strings, and most string setters ignore null, so those
 * fields stay non-null. Ordering in compareTo depends on one static sort mode shared by all
 * instances. setSort must therefore be called before sorting, and it affects every sort that runs
 * at the same time.
 */
package com.beldario.appid0.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Describes hotel poi object from hotellook api.
 */
public class Hotel implements Serializable, Comparable {

    /**
     * Sort mode, one of the SORT_BY_* values.
     */
    private static int sort = Hotel.SORT_BY_PRICE;

    /**
     * The sort mode values read by compareTo. Any other value makes all hotels compare as equal.
     */
    public final static int SORT_BY_PRICE = 0;

    public final static int SORT_BY_POPULARITY = 1;

    public final static int SORT_BY_DISTANCE = 2;

    public final static int SORT_BY_SCORE = 3;

    final static String TAG = "Hotel";

    private long hotelLookId;

    private String iconUrl;

    private double latitude;

    private double longitude;

    private String address;

    private String name;

    private int price;

    private int score;

    private int popularity;

    private int stars;

    private double distance;

    private int photoCount;

    private ArrayList<Room> rooms;

    private String fullBookingUrl;

    private String agentName;

    public Hotel() {
        hotelLookId = 0;
        iconUrl = "";
        latitude = 0;
        longitude = 0;
        address = "";
        name = "";
        price = 0;
        score = 0;
        popularity = 0;
        stars = 0;
        distance = 0;
        photoCount = 0;
        rooms = new ArrayList<>();
        fullBookingUrl = "";
        agentName = "";
    }

    /**
     * Calls this() first so that the rooms list and the remaining defaults are set before the
     * given values are applied.
     */
    public Hotel(String name, String address, double latitude, double longitude, String imgUrl) {
        this();
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        iconUrl = imgUrl;
    }

    public static void setSort(final int sort) {
        Hotel.sort = sort;
    }

    /**
     * A null room is dropped, so the list never holds null entries.
     */
    public void addRoom(final Room room) {
        if (room != null) {
            rooms.add(room);
        }
    }

    @Override
    public int compareTo(final Object another) {
        // Price and distance sort ascending, while popularity and score sort descending. For
        // example, with prices 100 and 80 the result is 1, so the cheaper hotel comes first. With
        // popularity 5 and 3, 5 <= 3 is false, so the result is -1 and the more popular hotel
        // comes first.
        int result = -1;
        // The cast throws ClassCastException if the argument is not a Hotel.
        Hotel hotel = (Hotel) another;
        if (sort == SORT_BY_PRICE) {
            result = getPrice() >= hotel.getPrice() ? (getPrice() == hotel.getPrice() ? 0 : 1) : -1;
        } else if (sort == SORT_BY_POPULARITY) {
            result = getPopularity() <= hotel.getPopularity() ? (getPopularity() == hotel.getPopularity() ? 0 : 1) : -1;
        } else if (sort == SORT_BY_DISTANCE) {
            result = getDistance() < hotel.getDistance() ? -1 : (getDistance() == hotel.getDistance() ? 0 : 1);
        } else if (sort == SORT_BY_SCORE) {
            result = getScore() <= hotel.getScore() ? (getScore() == hotel.getScore() ? 0 : 1) : -1;
        } else {
            result = 0;
        }
        return result;
    }

    public String getAddress() {
        return address;
    }

    public String getAgentName() {
        return agentName;
    }

    public double getDistance() {
        return distance;
    }

    public String getFullBookingUrl() {
        return fullBookingUrl;
    }

    public long getHotelLookId() {
        return hotelLookId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getPopularity() {
        return popularity;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Returns the list held by this object, so changes a caller makes to it change the hotel.
     */
    public ArrayList<Room> getRooms() {
        return rooms;
    }

    public int getScore() {
        return score;
    }

    public int getStars() {
        return stars;
    }

    public void setAddress(final String address) {
        if (address != null) {
            this.address = address;
        }
    }

    public void setAgentName(final String agentName) {
        this.agentName = agentName;
    }

    public void setDistance(final double distance) {
        this.distance = distance;
    }

    public void setFullBookingUrl(final String fullBookingUrl) {
        if (fullBookingUrl != null) {
            this.fullBookingUrl = fullBookingUrl;
        }
    }

    public void setHotelLookId(final long hotelLookId) {
        this.hotelLookId = hotelLookId;
    }

    public void setIconUrl(final String imgUrl) {
        if (imgUrl != null) {
            this.iconUrl = imgUrl;
        }
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public void setName(final String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public void setPhotoCount(final int photoCount) {
        this.photoCount = photoCount;
    }

    public void setPopularity(final int popularity) {
        this.popularity = popularity;
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    public void setScore(final int score) {
        // Every score that is set is logged.
        Log.d(TAG, "score = " + score);
        this.score = score;
    }

    public void setStars(final int stars) {
        this.stars = stars;
    }

}
