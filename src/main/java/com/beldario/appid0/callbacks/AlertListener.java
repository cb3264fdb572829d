package com.beldario.appid0.callbacks;

/**
 * Raises an alert and switches alerting on or off.
 */
public interface AlertListener {
    void onAlert();
    void setEnabled(boolean enable);
}
