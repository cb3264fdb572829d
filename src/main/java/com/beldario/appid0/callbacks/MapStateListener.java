package com.beldario.appid0.callbacks;

/**
 * Map state hooks; isLoaded and isVisible let callers check state before acting on the map.
 */
public interface MapStateListener {
    void onReady();

    void dispose();

    void setNightMode(boolean enable);

    void onLocationSelected(double lat, double lng, String address);

    void setCompass(boolean enable);

    void setTraffic(boolean enable);

    void setZoomControls(boolean enable);

    void setScaleBar(boolean enable);

    void onQuit();

    void onDirectionsStop();

    void onTilt();

    void onUpdate();

    void onWait();

    boolean isLoaded();

    boolean isVisible();
}
