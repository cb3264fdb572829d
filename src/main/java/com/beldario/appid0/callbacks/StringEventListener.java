package com.beldario.appid0.callbacks;

/**
 * Receives a text event together with the place it concerns.
 */
public interface StringEventListener {
    void onEvent(String eventMessage, String placeID);
}
