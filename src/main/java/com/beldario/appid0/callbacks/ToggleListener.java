package com.beldario.appid0.callbacks;

/**
 * Toggles and resets for screen state, title, animation and sound.
 */
public interface ToggleListener {
    void onClear();

    void setVisible2(boolean visible2);

    void showNotice();

    void finishSearch();

    void setLocked(boolean locked);

    void onTitle(String name);

    void setAnimated(boolean enable);

    void setMuted(boolean enable);

    void onReset();
}
