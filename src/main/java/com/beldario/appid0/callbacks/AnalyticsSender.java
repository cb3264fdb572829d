/*
 * Declares two event sinks: one with category, action and label, one with a label only.
 */
package com.beldario.appid0.callbacks;

public interface AnalyticsSender {

    void sendEvent(String category, String action, String label);

    void sendFirebaseEvent(String label);

}
