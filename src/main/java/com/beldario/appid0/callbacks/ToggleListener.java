package com.beldario.appid0.callbacks;

/**
 * Toolbar search hooks of the map screen: the home icon, the search menu item, the catalog,
 * tourist mode, the 3D and compass buttons and the route info.
 */
public interface ToggleListener {
    void showMenuIcon();

    void setSearchMenuVisible(boolean visible);

    void showBackIcon();

    void finishSearch();

    void showCatalog(boolean pickerMode);

    void showTouristMode(String mode);

    void showTopButtons(boolean triggered);

    void hideTopButtons(boolean triggered);

    void restoreRouteInfo();
}
