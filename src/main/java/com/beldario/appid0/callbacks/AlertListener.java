package com.beldario.appid0.callbacks;

/**
 * Hooks of the single popup: its buy button, and hiding it.
 */
public interface AlertListener {
    void onAlert();
    void hidePopup(boolean isClicked);
}
