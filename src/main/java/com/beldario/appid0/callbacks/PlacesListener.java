package com.beldario.appid0.callbacks;

/**
 * Attach, detach and name-change notifications for places.
 */
public interface PlacesListener {
    void onAttach();

    void onDetach();

    void onChange(String name);
}
