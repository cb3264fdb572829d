package com.beldario.appid0.callbacks;

/**
 * Tracking and prompt hooks; unique marks an event that counts once.
 */
public interface TrackingListener {
    void trackEvent(String category, String name, String id, boolean unique);

    void showHelp();

    void startSearch();

    void showWelcome();

    void showRating();

    void onPermission(boolean granted, String requested);

    void onError(String tag);

    void onWarning(String tag);
}
