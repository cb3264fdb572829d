/*
 * Two no-argument hooks, onResume and downloadJSON, whose behaviour implementers supply.
 */
package com.beldario.appid0.helper;

public interface ActivityInterface {
    void onResume();
    void downloadJSON();

}
