/*
 * Declares only signatures, so the implementing screen owns all behaviour. Most calls push search
 * state, results or route endpoints to the screen. isSearchEnabled and getSearchQuery read state
 * back, and saveAsUserPoint returns a String for a point given with string coordinates.
 */
package com.beldario.appid0.callbacks;

/**
 * Map screen hooks the search helper calls: search state and query, results on the map, route endpoints and analytics.
 */
public interface AnalyticsCallback {

    String saveAsUserPoint(String serverId, String name, String address, String latitude, String longitude);

    void setRoutePoint(String latitude, String longitude, String name, boolean easySearch);

    void enterResultsMode(boolean isSearch, String query);

    void clearSearchState();

    void disableTouristMode();

    boolean isSearchEnabled();

    String getSearchQuery();

    void closeSearchView();

    void showAllSearchResults();

    void refreshMapForOnePoint();

    void refreshMapForCategory(boolean isSearch, String title);

    void setSearchProgressVisibility(int visibility);

    void setSearchQuery(String query);

    void setMapId(String mapId);

    void setFromSearchServerId(String serverId);

    void searchByAddress(String address);

    void hideKeyboard();

    /**
     * Takes the same category, action and label strings as AnalyticsSender.sendEvent.
     */
    void sendEvent(String category, String action, String label);

}
