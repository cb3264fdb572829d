package com.beldario.appid0.helper;

// interface to set title and menu when we go from the main fragments to any other
public interface SubInterface {

    /**
     * Called when leaving a main fragment, so the screen shown next sets its own menu and title.
     */
    void loadLeftMenu();
    void setActionBarTitle();
}
