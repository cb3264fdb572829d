/*
 * Keeps the title colour in memory and in preferences under titleColor, and turns JSON RGB triples
 * into colour ints.
 */
package com.beldario.appid0.theme;

import android.content.Context;
import android.graphics.Color;

import com.beldario.appid0.helper.MyPreferencesManager;

import org.json.simple.JSONArray;

public class TitleColorStore {

    Context context;
    int titleColorCache;

    public TitleColorStore(Context context) {
        this.context = context;
        this.titleColorCache = 0;
    }

    /**
     * colorObj must be a JSONArray whose first three entries print as integers; [255, 128, 0] with
     * alpha 255 gives Color.argb(255, 255, 128, 0).
     */
    public static int parseColor(Object colorObj, int alpha){

        JSONArray values = (JSONArray)colorObj;

        return Color.argb(
                alpha,
                Integer.valueOf(values.get(0).toString()),
                Integer.valueOf(values.get(1).toString()),
                Integer.valueOf(values.get(2).toString()));

    }

    public int getTitleColor() {
        if (titleColorCache != 0) {
            return titleColorCache;
        }

        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        titleColorCache = myPreferencesManager.loadIntPreferences("titleColor");

        // A stored 0 yields Color.BLUE and leaves the cache at 0, so the next call reads
        // preferences again; a colour whose int is 0 is never cached.
        if (titleColorCache == 0) {
            return Color.BLUE;
        } else {
            return titleColorCache;
        }
    }

    public void setTitleColor(int color) {
        titleColorCache = color;
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        myPreferencesManager.saveIntPreferences("titleColor", titleColorCache);
    }
}
