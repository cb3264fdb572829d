/*
 * Gives GraphHopper Russian instruction text for six turn keys: left and right, each plain, sharp
 * or slight. tr logs every key and ignores params. asMap, getLanguage and getLocale all return
 * null, so callers get no map, language or locale from this object.
 */
package com.beldario.appid0.helper;

import android.util.Log;

import com.graphhopper.util.Translation;

import java.util.Locale;
import java.util.Map;

public class DirectionsLang implements Translation {

    private final String TAG = "DirectionsLang";

    @Override
    public Map<String, String> asMap() {
        return null;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public String tr(String key, Object... params) {
        Log.d(TAG, "key: " + key);

        // The null test on each branch keeps a null key from throwing; such a key, like any
        // unknown one, falls through to null.
        if (key != null && key.equals("turn_left")) {
            return "Поверните налево";
        } else if (key != null && key.equals("turn_sharp_left")) {
            return "Поверните резко налево";
        } else if (key != null && key.equals("turn_slight_left")) {
            return "Поверните плавно налево";
        } else if (key != null && key.equals("turn_right")) {
            return "Поверните направо";
        } else if (key != null && key.equals("turn_sharp_right")) {
            return "Поверните резко направо";
        } else if (key != null && key.equals("turn_slight_right")) {
            return "Поверните плавно направо";
        }

        return null;
    }

}
