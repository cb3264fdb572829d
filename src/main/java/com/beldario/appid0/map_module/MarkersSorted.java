package com.beldario.appid0.map_module;

import java.util.HashMap;

/**
 * Sort key for markers, meant to be sorted in reverse order.
 */
public class MarkersSorted implements Comparable {

    final String LOG_TAG = "MarkersSorted";
    public HashMap<String, String> item;
    public float distance = 0.0f;
    private boolean isRecommended = false;
    /**
     * Set by MapHelper.sortData before each sort; 1 means sort by name.
     */
    public static int sortType = 0;

    public MarkersSorted(HashMap<String, String> item, float distanceFromUser, boolean isRecommended) {
        this.item = item;
        this.distance = distanceFromUser;
        this.isRecommended = isRecommended;
    }

    @Override
    public int compareTo(Object another) {
        MarkersSorted anotherItem = (MarkersSorted)another;

        // A recommended item compares greater than one that is not, so after the reverse sort it
        // comes first. Two recommended items are ordered like any other pair.
        if (isRecommended != anotherItem.isRecommended) {
            return isRecommended ? 1 : -1;
        } else {
            if (sortType == 1) {
                // sort by name
                if ((anotherItem.item.get("name") != null) && (item.get("name") != null)) {
                    return anotherItem.item.get("name").compareToIgnoreCase(item.get("name"));
                }
            }
        }

        // Also used when names are missing. The arguments are reversed, so nearer items compare
        // greater.
        return Float.compare(anotherItem.distance, distance);
    }
}
