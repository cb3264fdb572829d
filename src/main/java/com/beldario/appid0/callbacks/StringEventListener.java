package com.beldario.appid0.callbacks;

/**
 * Receives the region (name and id) found around a point.
 */
public interface StringEventListener {
    void onRegionFound(String name, String id);
}
