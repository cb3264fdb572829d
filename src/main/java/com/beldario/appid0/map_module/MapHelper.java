/*
 * Reads marker coordinates out of string maps, resolves a marker's map type through two database
 * tables, tests whether a location lies inside map borders stored in preferences, and turns marker
 * rows into MarkersSorted entries ordered for display. sortData is the main path. It parses each
 * marker's coordinates, measures the marker's distance from the user, flags recommended markers,
 * and sorts the array by the ordering in MarkersSorted. The sort mode travels through the static
 * MarkersSorted.sortType, so every comparison in the process shares it, and it is set here just
 * before sorting.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {

    /**
     * Null when built with the no-argument constructor. sortData then falls back to sort type 0,
     * while isUserInMapLocation needs it set.
     */
    MyPreferencesManager myPreferencesManager;
    private final int LIMIT_GOOGLE = 100;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Returns 0 when the map is null, has no "latitude" entry, or the entry does not parse. For
     * example "48.85" gives 48.85 and "n/a" gives 0.
     */
    public static double getLatitudeFromHashMap(HashMap<String, String> object) {
        double value = 0;
        String latitude;
        if (object != null) {
            latitude = object.get("latitude");
            if (latitude != null) {
                try {
                    value = Double.parseDouble(latitude);
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Same rules as getLatitudeFromHashMap, applied to the "longitude" entry.
     */
    public static double getLongitudeFromHashMap(HashMap<String, String> object) {
        double value = 0;
        String longitude;
        if (object != null) {
            longitude = object.get("longitude");
            if (longitude != null) {
                try {
                    value = Double.parseDouble(longitude);
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Makes two lookups. The marker table maps serverId to a map_id, then the map list table is
     * read for the column "map_name_" plus the language argument, so "de" reads map_name_de.
     * Returns "" when serverId is null or empty, when no row matches, or when the map list table
     * does not exist.
     */
    public String getPointTypeByServerId(Context context, String serverId, String defaultSearchLanguageNoDashes) {
        String mapType = "";

        Settings settings = new Settings();
        String currentFileName = settings.getDbFileName(context, "MapHelper");

        MarkersTable markersTable = new MarkersTable(context, currentFileName);
        String mapId = "";
        if (serverId != null && !serverId.equals("")) {
            SparseArray<HashMap<String, String>> mapIdKey = markersTable.select(new String[]{"map_id"}, "server_id=?", new String[]{serverId});
            if (mapIdKey.size() > 0) {
                mapId = mapIdKey.get(0).get("map_id");
                if (!mapId.equals("")) {
                    MapList mapListDB = new MapList(context, currentFileName);
                    if (mapListDB.isTableExists()) {
                        SparseArray<HashMap<String, String>> mapTypes = mapListDB.select(new String[]{"map_name_" + defaultSearchLanguageNoDashes}, "map_id=?", new String[]{mapId}, null, null, null, null);
                        if (mapTypes.size() > 0) {
                            mapType = mapTypes.get(0).get("map_name_" + defaultSearchLanguageNoDashes);
                        }
                    }
                    mapListDB.closeDatabase();
                }
            }
        }
        // Reached on every return path, so the marker table helper opened above is closed.
        markersTable.closeDatabase();
        return mapType;
    }

    /**
     * True only when the longitude lies strictly between the left and right borders and the
     * latitude strictly between bottom and top. With borders 10, 20, 40, 50, a point at longitude
     * 15, latitude 45 is inside, but longitude exactly 10 is not. A missing or unparseable border
     * counts as 0, so when none is stored no location can pass.
     */
    public boolean isUserInMapLocation(Location userLocation) {

        boolean result = false;
        if (userLocation != null) {
            String mapBorderLeftString = myPreferencesManager.loadStringPreferences("map_border_left");
            String mapBorderBottomString = myPreferencesManager.loadStringPreferences("map_border_bottom");
            String mapBorderRightString = myPreferencesManager.loadStringPreferences("map_border_right");
            String mapBorderTopString = myPreferencesManager.loadStringPreferences("map_border_top");

            double mapBorderLeft = 0;
            if (mapBorderLeftString != null && !mapBorderLeftString.equals("")) {
                try {
                    mapBorderLeft = Double.parseDouble(mapBorderLeftString);
                } catch (NumberFormatException e) {
                    mapBorderLeft = 0;
                }
            }

            double mapBorderBottom = 0;
            if (mapBorderBottomString != null && !mapBorderBottomString.equals("")) {
                try {
                    mapBorderBottom = Double.parseDouble(mapBorderBottomString);
                } catch (NumberFormatException e) {
                    mapBorderBottom = 0;
                }
            }

            double mapBorderRight = 0;
            if (mapBorderRightString != null && !mapBorderRightString.equals("")) {
                try {
                    mapBorderRight = Double.parseDouble(mapBorderRightString);
                } catch (NumberFormatException e) {
                    mapBorderRight = 0;
                }
            }

            double mapBorderTop = 0;
            if (mapBorderTopString != null && !mapBorderTopString.equals("")) {
                try {
                    mapBorderTop = Double.parseDouble(mapBorderTopString);
                } catch (NumberFormatException e) {
                    mapBorderTop = 0;
                }
            }

            if ((mapBorderLeft < userLocation.getLongitude() &&
                    userLocation.getLongitude() < mapBorderRight) &&
                    (userLocation.getLatitude() > mapBorderBottom &&
                    userLocation.getLatitude() < mapBorderTop)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null when hashMaps is null, otherwise one entry per marker. The loop reads markers
     * by key i, so it expects keys 0 to size-1.
     */
    public MarkersSorted[] sortData(Location location, SparseArray<HashMap<String, String>> hashMaps) {

        MarkersSorted array[] = null;

        int sortType = 0;
        if (myPreferencesManager != null) {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + sortType);
        }

        if (hashMaps != null) {
            int markersArraySize = hashMaps.size();

            array = new MarkersSorted[markersArraySize];


            // Static and read by MarkersSorted.compareTo, so it must be set before Arrays.sort
            // below. Sort type 1 orders by name; any other value orders by distance.
            MarkersSorted.sortType = sortType;

            for (int i = 0; i < hashMaps.size(); i++) {
                HashMap<String, String> marker = hashMaps.get(i);
                Location markerLocation = new Location("itemLocation");

                markerLocation.setLatitude(MapHelper.getLatitudeFromHashMap(marker));
                markerLocation.setLongitude(MapHelper.getLongitudeFromHashMap(marker));

                float distanceFromUserLocation = 0.0f;
                // Without a location every distance stays 0, which MarkersAdapter treats as no
                // distance to show.
                if (location != null) {
                    distanceFromUserLocation = location.distanceTo(markerLocation);
                    // distanceTo gives metres, and dividing by 1000 stores kilometres, so 2500 m
                    // becomes 2.5.
                    distanceFromUserLocation = distanceFromUserLocation / 1000.0f;
                }

                String recommendedString = marker.get("recommended");
                boolean recommended = false;
                if (recommendedString != null) {
                    // Only the exact string "1" marks a marker as recommended.
                    recommended = recommendedString.equals("1");
                }

                array[i] = new MarkersSorted(marker, distanceFromUserLocation, recommended);
            }
            // Reversing the natural order puts recommended markers first. Within each group
            // markers then sort by ascending distance, or by name ignoring case when sort type is
            // 1 and both names are present.
            Arrays.sort(array, Collections.reverseOrder());
            Log.d("MapHelper", "markersUnSortedArray = " + array.length);
        }
        return array;
    }
}
