package com.beldario.appid0.callbacks;

/**
 * Answers of the rating prompt: later, a low rating, or a high one that opens the store page.
 */
public interface PlacesListener {
    void closeRatePrompt();

    void sendSupportEmail();

    void openStorePage(String packageName);
}
