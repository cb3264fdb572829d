package com.beldario.appid0.callbacks;

/**
 * Route hooks of the map screen: the banner, the directions sheet, its start and end points and the travel mode.
 */
public interface MapStateListener {
    void showBanner();

    void dispose();

    void openDirectionFragment(boolean loadHistory);

    void setToLocation(double lat, double lng, String name);

    void setWalkMode(boolean walk);

    void pickPointFromCatalog(boolean isStart);

    void useMyPosition(boolean isStart);

    void pickFavoritePoint(boolean isStart);

    void swapDirections();

    void onSheetClosed();

    void loadFromDirection();

    void loadToDirection();

    void closeDirectionFragment();

    boolean isWalkMode();

    boolean isVisible();
}
