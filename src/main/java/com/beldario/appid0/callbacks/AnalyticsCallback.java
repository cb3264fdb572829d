package com.beldario.appid0.callbacks;

/**
 * Analytics, consent and prompt hooks, plus URL building and connectivity checks.
 */
public interface AnalyticsCallback {

    String buildUrl(String type, String id, String property1, String property2, String property3);

    void trackEvent(String category, String name, String id, boolean unique);

    void onConsent(boolean show, String message);

    void showHelp();

    void startSearch();

    boolean isConnected();

    String getToken();

    void showWelcome();

    void showFeedback();

    void showRating();

    void onPermission(boolean unique, String requested);

    void setLevel(int level);

    void setFilter(String place_id);

    void onError(String tag);

    void onWarning(String tag);

    void onNotice(String tag);

    void showRemainingTries();

    void sendEvent(String category, String action, String label);

}
