/*
 * Returns one of three fixed key strings, picked uniformly at random on each call.
 */
package com.beldario.appid0.helper;

import java.util.Random;

public class BingKeys {

    private final static String key1 = "YOUR_BING_MAPS_KEY_1";
    private final static String key2 = "YOUR_BING_MAPS_KEY_2";
    private final static String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    public static String getKey(){
        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();

        // For (0, 2), nextInt(3) yields 0, 1 or 2, each a valid index into keys.
        return rand.nextInt((max - min) + 1) + min;
    }
}
