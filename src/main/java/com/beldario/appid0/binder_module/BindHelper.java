/*
 * Matches geographic points against regions and opens a chosen region. findRegionAt reads a JSON
 * array of boxed regions from a file and reports the first box containing the point to the
 * registered StringEventListener as name and id. A separate outer rectangle, read from preferences
 * by loadBorders, backs isInsideBorders. openRegion records analytics and preference state for the
 * selected app id, applies that id's stored config, then starts StartActivity.
 */
package com.beldario.appid0.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.callbacks.StringEventListener;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.objects.MyGeoPoint;
import com.beldario.appid0.start.JsonStorage;
import com.beldario.appid0.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BindHelper {

    /**
     * When this is non-null, loadJson returns it instead of reading the file, and the path
     * argument is then ignored.
     */
    Object cachedJson = null;
    private StringEventListener listener;
    private MyPreferencesManager preferences;

    /**
     * Outer rectangle in degrees: left and right bound longitude, bottom and top bound latitude.
     * With every bound at 0.0, isInsideBorders is false for any point, because no value lies
     * strictly between 0 and 0.
     */
    private double   leftBorder = 0.0;
    private double   bottomBorder = 0.0;
    private double   rightBorder = 0.0;
    private double   topBorder = 0.0;


    public BindHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
        loadBorders();
    }

    /**
     * Returns the parsed JSON, or null when the file cannot be read or its text is not valid JSON.
     * A read failure and a parse failure are logged.
     */
    private Object loadJson(String filePath) {
        Object json = null;
        String jsonString = null;
        if (cachedJson != null) {
            json = cachedJson;
        } else {
            try {
                jsonString = FileUtils.readFileToString(new File(filePath));
            } catch (IOException e) {
                Log.d("BindHelper", "File read failed: " + e.toString());
                return json;
            }

            JSONParser parser = new JSONParser();
            try {
                json = parser.parse(jsonString);
            } catch (ParseException e1) {
                Log.d("BindHelper", "File parse failed: " + e1.toString());
            }
        }
        return json;
    }

    /**
     * A missing or empty preference leaves that bound at its current value, while text that fails
     * to parse resets it to 0.0. For example, left "12.5" sets 12.5, left "abc" sets 0.0, and an
     * empty left keeps the previous value.
     */
    public void loadBorders() {

        String leftBorderStr = preferences.loadStringPreferences("map_border_left");
        String bottomBorderStr = preferences.loadStringPreferences("map_border_bottom");
        String rightBorderStr = preferences.loadStringPreferences("map_border_right");
        String topBorderStr = preferences.loadStringPreferences("map_border_top");

        if(leftBorderStr != null && !leftBorderStr.equals("")) {
            try {
                leftBorder = Double.parseDouble(leftBorderStr);
            } catch (NumberFormatException e) {
                leftBorder = 0.0;
            }
        }
        if(bottomBorderStr != null && !bottomBorderStr.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottomBorderStr);
            } catch (NumberFormatException e) {
                bottomBorder = 0.0;
            }
        }
        if(rightBorderStr != null && !rightBorderStr.equals("")) {
            try {
                rightBorder = Double.parseDouble(rightBorderStr);
            } catch (NumberFormatException e) {
                rightBorder = 0.0;
            }
        }
        if(topBorderStr != null && !topBorderStr.equals("")) {
            try {
                topBorder = Double.parseDouble(topBorderStr);
            } catch (NumberFormatException e) {
                topBorder = 0.0;
            }
        }

    }

    /**
     * The file's top level must be a JSON array of objects, and any coordinate present must be
     * numeric text, since neither the cast nor Double.valueOf is guarded. Entries lacking any of
     * the four coordinates are skipped, and nothing is reported when no entry matches.
     */
    public void findRegionAt(double latitude, double longitude, String jsonFullPath) {
        JSONArray jsonArray = null;
        Object json = loadJson(jsonFullPath);
        if (json != null) {
            jsonArray = (JSONArray) json;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject != null) {
                    Object coord1 = jsonObject.get("coordinate_1");
                    Object coord2 = jsonObject.get("coordinate_2");
                    Object coord3 = jsonObject.get("coordinate_3");
                    Object coord4 = jsonObject.get("coordinate_4");
                    if (coord1 != null && coord2 != null && coord3 != null && coord4 != null) {
                        // coordinate_1 and coordinate_3 are the low and high longitude bounds, and
                        // coordinate_2 and coordinate_4 the low and high latitude bounds.
                        // Example: values 30, 50, 40, 60 contain latitude 55,
                        // longitude 35. A point exactly on an edge is outside because the tests
                        // are strict.
                        double minLongitude = Double.valueOf(coord1.toString());
                        double minLatitude = Double.valueOf(coord2.toString());
                        double maxLongitude = Double.valueOf(coord3.toString());
                        double maxLatitude = Double.valueOf(coord4.toString());

                        // the first region whose bounding box contains the point wins
                        if (minLongitude < longitude && maxLongitude > longitude && minLatitude < latitude && maxLatitude > latitude) {
                            Object name = jsonObject.get("name");
                            if (name != null) {
                                String region_name = name.toString();
                                Object regionId = jsonObject.get("id");
                                if (regionId != null) {
                                    String id = regionId.toString();
                                    if (listener != null)
                                        listener.onRegionFound(region_name, id);
                                }

                            }
                            // The loop stops at the first containing box even when its name or id
                            // is missing; the listener is then not called and later boxes are not
                            // tried.
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setListener(StringEventListener listener) {
        this.listener = listener;
    }

    /**
     * Steps run in this order: analytics event, preference writes, config application, then the
     * activity launch, so APP_ID and the applied config are already stored when StartActivity
     * starts.
     */
    public void openRegion(AnalyticsSender analyticsSender, Activity activity, String appId, String bindActivityName, MyGeoPoint geoPoint, ClickSource clickSource) {
        // Any source other than the first three, which here is only Drawer, maps to "drawer
        // click".
        String action = (clickSource.equals(ClickSource.BinderModule))
                ? "item click" : (clickSource.equals(ClickSource.MapBinding))
                ? "map click" :  (clickSource.equals(ClickSource.Scheme))
                ? "scheme click" : "drawer click" ;
        String label = "ID = " + appId;
        analyticsSender.sendEvent("region", action, label);
        if(bindActivityName != null) {
            // The name is stored per app id, so id 7 uses key region_bind_activity_name_7. A null
            // name leaves any earlier value in place.
            String bind_activity_name_key = "region_bind_activity_name_" + appId;
            preferences.saveStringPreferences(bind_activity_name_key, bindActivityName);
        }

        preferences.saveStringPreferences("APP_ID", appId);

        // Holds every app id opened so far; adding an id already present changes nothing.
        Set<String>  setBindId = preferences.loadStringSet("region_click_id");
        if(setBindId == null)
            setBindId = new HashSet<>();
        setBindId.add(appId);
        preferences.saveStringSet("region_click_id", setBindId);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);
        if(geoPoint != null)
            intent.putExtra("my_geo_point", geoPoint);

        // Config is applied only when JsonStorage returns a value, and the cast requires that
        // value to be a JSON object.
        JsonStorage jsonStorage = new JsonStorage(activity, preferences, appId);
        Object config = jsonStorage.loadJson();
        if (config != null)
            jsonStorage.applyConfig((JSONObject)config);

        activity.startActivity(intent);
    }

    public boolean isInsideBorders(double latitude, double longitude) {
        Log.d("BindHelper", "leftBorder: " + leftBorder);
        Log.d("BindHelper", "rightBorder: " + rightBorder);
        Log.d("BindHelper", "bottomBorder: " + bottomBorder);
        Log.d("BindHelper", "topBorder: " + topBorder);
        Log.d("BindHelper", "longitude: " + longitude);
        Log.d("BindHelper", "latitude: " + latitude);


        // Bounds are strict. With left 10, right 20, bottom 40 and top 50, the point at latitude
        // 45, longitude 15 is inside, while longitude 10 is not.
        return (leftBorder < longitude && longitude < rightBorder)
                && (latitude > bottomBorder && latitude < topBorder);
    }



    /**
     * Records where a region was opened from; openRegion turns it into the analytics action text.
     */
    public enum ClickSource {
        BinderModule,
        MapBinding,
        Drawer,
        Scheme
    }



}
