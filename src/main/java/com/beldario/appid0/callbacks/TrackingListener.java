package com.beldario.appid0.callbacks;

/**
 * Map screen hooks the catalog calls to show a category or one point, or to use a point as a route endpoint.
 */
public interface TrackingListener {
    void setRoutePoint(String latitude, String longitude, String name, boolean easySearch);

    void clearSearchState();

    void disableTouristMode();

    void closeSearchView();

    void refreshMapForOnePoint();

    void refreshMapForCategory(boolean isSearch, String title);

    void setMapId(String mapId);

    void setFromSearchServerId(String serverId);
}
