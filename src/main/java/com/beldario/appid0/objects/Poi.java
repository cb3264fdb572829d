/*
 * POI category with a type id, map id, name, activation flag and optional zoom ranges kept in an
 * inner Zoom object. The zoom getters fall back to 30 when no zoom is set or the stored value is
 * 0.
 */
package com.beldario.appid0.objects;

/**
 * Describes poi type object.
 */
@SuppressWarnings("UnusedDeclaration")
public class Poi {

    /**
     * Type id strings that callers can compare against getTypeId.
     */
    public final static String MARKET_TYPE_ID = "1";

    public final static String ATTRACTION_TYPE_ID = "4";

    public final static String PHARMA_TYPE_ID = "6";

    public final static String METRO_TYPE_ID = "8";

    public final static String CAFE_TYPE_ID = "11";

    public final static String REST_TYPE_ID = "16";

    public final static String RAILWAY_TYPE_ID = "18";

    public final static String AIRPORT_TYPE_ID = "19";

    public final static String BEACH_TYPE_ID = "20";

    public final static String AZS_TYPE_ID = "27";

    public final static String STATION_TYPE_ID = "51";

    public final static String FERRY_TYPE_ID = "103";

    public final static String BUS_TYPE_ID = "105";

    public static final String TAG = "Poi";

    /**
     * These constants are not read anywhere in this class.
     */
    public static final int ACCURACY_ZERO = 0;

    public static final int ACCURACY_ONE = 1;

    public static final int ACCURACY_TWO = 2;

    public static final int ACCURACY_ALL = -1;

    private String typeId;

    private Zoom zoom;

    private String mapId;

    private boolean activated;

    private String name;

    /**
     * With the no-argument constructor, zoom stays null, so all four zoom getters return 30. New
     * POIs start activated.
     */
    public Poi() {
        typeId = "";
        zoom = null;
        mapId = "";
        activated = true;
        name = "";
    }

    /**
     * The arguments are passed to Zoom in the same from, to, fromL, toL order.
     */
    public Poi(final String typeId, final int from, final int to, final int fromL, final int toL) {
        this();
        this.typeId = typeId;
        zoom = new Zoom(from, to, fromL, toL);
    }

    /**
     * A zero value counts as unset. For example, new Poi("4", 0, 15, 10, 0) gives getFrom 30,
     * getTo 15, getFromL 10 and getToL 30.
     */
    public int getFrom() {
        int from = 30;
        if (zoom != null) {
            from = zoom.from != 0 ? zoom.from : from;
        }
        return from;
    }

    public int getFromL() {
        int from = 30;
        if (zoom != null) {
            from = zoom.from_l != 0 ? zoom.from_l : from;
        }
        return from;
    }

    public String getMapId() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public int getTo() {
        int to = 30;
        if (zoom != null) {
            to = zoom.to != 0 ? zoom.to : to;
        }
        return to;
    }

    public int getToL() {
        int toL = 30;
        if (zoom != null) {
            toL = zoom.to_l != 0 ? zoom.to_l : toL;
        }
        return toL;
    }

    public String getTypeId() {
        return typeId;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(final boolean activated) {
        this.activated = activated;
    }

    public void setMapId(final String mapId) {
        this.mapId = mapId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTypeId(final String typeId) {
        this.typeId = typeId;
    }

    /**
     * An inner, non-static class whose fields are read only through the Poi getters.
     */
    private class Zoom {

        private int from;

        private int from_l;

        private int to_l;

        private int to;

        Zoom(final int from, final int to, final int fromL, final int toL) {
            this.from = from;
            this.to = to;
            from_l = fromL;
            to_l = toL;
        }

    }

}
