/*
 * Stand-in for Google Maps' MapsInitializer (only AndroidX builds of the Maps client are served,
 * and they clash with the support library). The stand-in map needs no client code loaded, so
 * initialising only records that the maps client is in use.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        Log.d("GoogleMap", "maps client initialised for " + context.getPackageName());
    }
}
