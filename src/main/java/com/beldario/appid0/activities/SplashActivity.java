/*
 * Decides where the app starts and turns map links into a start point. onCreate loads the stored
 * database hash and region set; without them it starts RegionBindActivity, otherwise handleStart
 * checks the launch intent. parseSchemeIntent strips known host prefixes and whitespace, then
 * tries seven link templates in order. The first match sets latitude and longitude through
 * applyPoint, and possibly zoom and label through extractZoom and extractLabel. A point outside
 * the current region goes to BindHelper, which calls back onRegionFound. Otherwise
 * launchNextScreen opens the map search screen when map and database are ready, or a setup screen
 * when they are not. The activity finishes right after choosing.
 */
package com.beldario.appid0.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.device.hardware.info.DeviceInfo;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.binder_module.BindHelper;
import com.beldario.appid0.binder_module.RegionBindActivity;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.callbacks.StringEventListener;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.notifications.AlarmHelper;
import com.beldario.appid0.notifications.NewMapOrDbService;
import com.beldario.appid0.objects.MyGeoPoint;
import com.beldario.appid0.services.ConfigService;
import com.beldario.appid0.start.StartActivity;
import com.beldario.appid0.start.StartAssetsActivity;
import com.beldario.appid0.data.OfflineMapInstaller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements StringEventListener, AnalyticsSender {
    /**
     * Together with zoom and label, this is the start point and view passed on to the map screen;
     * they stay 0, 0, zoom 0 and an empty label when no link was parsed.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int zoom = 0;
    private String label = "";
    MyPreferencesManager preferences;
    private String appId = "";
    /**
     * Created by isMapReady, so launchNextScreen may read it only after that call.
     */
    private OfflineMapInstaller installer;

    /**
     * Marks the device as powerful when it has at least four CPU cores and total memory above 2.5
     * * 1024 * 1024 in the units DeviceInfo reports; the flag is only ever written as true here,
     * never cleared.
     */
    private void saveDeviceCapability() {
        int core = DeviceInfo.getCpuCoreCount();
        long memory = DeviceInfo.getTotalMemory(this);

        boolean isPowerDevice = false;
        if (core >= 4 && memory > 2.5 * 1024 * 1024)
            isPowerDevice = true;

        if (isPowerDevice)
            preferences.saveBooleanPreferences(powerDeviceKey, true);
    }

    private void handleStart(final String hash) {
        boolean isHaveScheme = parseSchemeIntent();
        Log.d("SplashActivity", "isHaveScheme: " + isHaveScheme);

        // A link point inside the current region opens at once; one outside asks the binder to
        // look up its region in relations2.json, and onRegionFound continues from there.
        if (isHaveScheme && binder.isInsideBorders(latitude, longitude)) {
            launchNextScreen(hash);
        } else if (isHaveScheme && !binder.isInsideBorders(latitude, longitude)) {
            binder.setListener(this);
            String pathToRegion = this.getFilesDir().getAbsolutePath() + "/relations2.json";
            binder.findRegionAt(latitude, longitude, pathToRegion);
        } else {
            launchNextScreen(hash);
        }
    }

    /**
     * Copies the parsed point into the fields that launchNextScreen and onRegionFound read later,
     * and logs that a link was understood.
     */
    private void applyPoint(final GeoPoint point) {
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    private void launchNextScreen(final String hash) {
        // Also creates installer, which the else branch below needs.
        boolean isMapReady = isMapReady(hash);
        if (isMapReady) {
            Log.d("SplashActivity", "All resources inside");
            emptyHook();

            // The update check service is started with notifications turned off before the map
            // screen opens.
            Intent serviceIntent = new Intent(this, NewMapOrDbService.class);
            serviceIntent.putExtra("show_notifications", false);
            startService(serviceIntent);

            Intent searchActivityIntent = new Intent(this, SearchGlActivity.class);
            // The link values are passed even without a link, in which case they are the zero
            // defaults and the empty label.
            searchActivityIntent.putExtra("is_need_start_activity", true);
            searchActivityIntent.putExtra("map_trigger", "offline_map");
            searchActivityIntent.putExtra("zoom", zoom);
            searchActivityIntent.putExtra("label", label);
            searchActivityIntent.putExtra("latitude", latitude);
            searchActivityIntent.putExtra("longitude", longitude);
            startActivity(searchActivityIntent);
        } else {
            // Bundled data not installed yet (the expansion file's map, the world map) goes through
            // StartAssetsActivity, which then checks the database like StartActivity.
            Intent easymapIntent = new Intent(this, installer.isExpansionAvailable() || !installer.hasWorldMap()
                    ? StartAssetsActivity.class : StartActivity.class);
            easymapIntent.putExtra("is_need_easymap_activity", true);
            startActivity(easymapIntent);
        }
    }

    /**
     * Only a template match returns true; a launch without a link and a link no template accepts
     * both return false.
     */
    private boolean parseSchemeIntent() {
        boolean wasScheme = false;
        Intent intent = this.getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());
            String fullPath = uri.getSchemeSpecificPart();
            if (fullPath != null) {
                sendFirebaseEvent("scheme_1");

                // Drops known host prefixes so that only the coordinate part of the link is left
                // for the templates.
                if (fullPath.contains("mobotex.com"))
                    fullPath = fullPath.replace("//www.mobotex.com?", "").replace("//mobotex.com?", "");

                if (fullPath.contains("maps.google.com")) {
                    fullPath = fullPath.replace("//www.maps.google.com/", "").replace("//maps.google.com/", "");
                }
                // Removes whitespace, non-breaking spaces and also the '|' character, which sits
                // inside the class; "55.1, 37.2" becomes "55.1,37.2".
                fullPath = fullPath.replaceAll("[\\s|\\u00A0]+", "");
                GeoPoint point;
                // 1. lat,lng
                Log.d("SplashActivity", "Template 0");
                // Templates are tried in this order and the first match wins, so a string matching
                // two templates takes the earlier one.
                point = parseLatLngTemplate(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }
                // 2. lat,lng?q=lat,lng(label)&z=zoom
                Log.d("SplashActivity", "Template 1");
                point = parseQueryTemplate(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }
                // 3. lat,lng?z=zoom
                Log.d("SplashActivity", "Template 2");
                point = parseZoomTemplate(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }
                // 4. 0,0?q=lat,lng(label)
                Log.d("SplashActivity", "Template 3");
                point = parseLabelTemplate(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }
                // 5. ?q=lat,lng?z=zoom
                Log.d("SplashActivity", "Template 4");
                point = parseSearchTemplate(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                // 6. lat,lng?q=lat,lng(label)&z=zoom
                Log.d("SplashActivity", "Template 5");
                point = parseQueryWithLabel(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                // 7. lat,lng?z=zoom&q=lat,lng
                Log.d("SplashActivity", "Template 6");
                point = parseZoomQuery(fullPath);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                // Nothing matched: the stripped string is reported to both Flurry and Firebase,
                // and the method returns false.
                sendEvent("scheme", "error", fullPath);
                Log.d("SplashActivity", "Template error");
                Bundle errorBundle = new Bundle();
                errorBundle.putString("value", fullPath);
                analytics.logEvent("scheme_error", errorBundle);
            }
        }
        return wasScheme;
    }
    // 1
    private GeoPoint parseLatLngTemplate(final String fullPath) {
        // Needs a decimal point in both numbers: "55.75,37.61" gives (55.75, 37.61), while "55,37"
        // fails and falls through to the next template.
        String regex = "^\\-?[0-9]+\\.[0-9]+,\\-?[0-9]+\\.[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        if (matcher.find()) {
            // clear string
            String latLng = fullPath.substring(matcher.start(), matcher.end());
            point = parseLatLng(latLng);
        }
        return point;
    }

    private void emptyHook() { }

    // 2
    private GeoPoint parseQueryTemplate(final String fullPath) {
        String regex = "^\\-?[0-9]+\\.[0-9]+,\\-?[0-9]+\\.[0-9]+\\?q=\\-?[0-9]+\\.[0-9]+,\\-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        while (matcher.find()) {
            // [?q=] is a class of single characters, so the match starts at the '?' and ends at
            // '('; for "1.0,2.0?q=3.5,4.5(Home)&z=12" the +3 and -1 leave "3.5,4.5", zoom becomes
            // 12 and label "Home".
            Pattern labelPattern = Pattern.compile("[?q=].+[.].+[,].+[.].+[(]");
            Matcher labelMatcher = labelPattern.matcher(fullPath);
            if (labelMatcher.find()) {
                extractZoom(fullPath);
                extractLabel(fullPath);
                // clear latlng
                String latLng = fullPath.substring(labelMatcher.start() + 3, labelMatcher.end() - 1);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }
    // 3
    private GeoPoint parseZoomTemplate(final String fullPath) {
        String regex = "^\\-?[0-9]+\\.[0-9]+,\\-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        if (matcher.find()) {
            // [?z] matches one character and the greedy .+ ends the match at the 'z'; for
            // "1.5,2.5?z=10" the match is "1.5,2.5?z", and dropping two characters leaves
            // "1.5,2.5".
            String clearLatLng = "^.+[.].+[,].+[.].+[?z]";
            Pattern clearLatLngPattern = Pattern.compile(clearLatLng);
            Matcher clearMatcher = clearLatLngPattern.matcher(fullPath);
            while (clearMatcher.find()) {
                extractZoom(fullPath);
                String latLng = fullPath.substring(clearMatcher.start(), clearMatcher.end() - 2);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }
    // 4
    private GeoPoint parseLabelTemplate(final String fullPath) {
        // Only links with a zero-zero lead pair and a label qualify; no zoom is read here, so it
        // stays 0 unless set earlier.
        String partOne = "^0,0\\?q=\\-?[0-9]+\\.[0-9]+,\\-?[0-9]+\\.[0-9]+\\(.+\\)$";
        GeoPoint point = null;
        Log.d("SplashActivity", "Part 1: " + fullPath);
        Pattern partOnePattern = Pattern.compile(partOne);
        Matcher partOneMathcer = partOnePattern.matcher(fullPath);
        if (partOneMathcer.find()) {
            Log.d("SplashActivity", "Part 2: " + fullPath.substring(partOneMathcer.start(), partOneMathcer.end()));
            // Starts at the '=' and ends at '('; for "0,0?q=55.1,37.2(Cafe)" the +1 and -1 leave
            // "55.1,37.2", and the label becomes "Cafe".
            String latLngTemplate = "[=].+[.].+[,].+[.].+[(]";
            Pattern latLngPattern = Pattern.compile(latLngTemplate);
            Matcher templateMatcher = latLngPattern.matcher(fullPath);
            if (templateMatcher.find()) {
                extractLabel(fullPath);
                String latLng = fullPath.substring(templateMatcher.start() + 1, templateMatcher.end() - 1);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }

    private GeoPoint parseSearchTemplate(final String fullPath) {
        String regex = "^\\?q=\\-?[0-9]+\\.[0-9]+[,]\\-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        if (matcher.find()) {
            // Runs from '=' to the second '?'; for "?q=55.1,37.2?z=9", trimming one character at
            // each end leaves "55.1,37.2", and zoom becomes 9.
            String clearLatLng = "[=].+[.].+[,].+[.].+[?]";
            Pattern clearLatLngPattern = Pattern.compile(clearLatLng);
            Matcher clearMatcher = clearLatLngPattern.matcher(fullPath);
            while (clearMatcher.find()) {
                extractZoom(fullPath);
                String latLng = fullPath.substring(clearMatcher.start() + 1, clearMatcher.end() - 1);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }

    private GeoPoint parseQueryWithLabel(final String fullPath) {
        String template = "^\\-?[0-9]+\\.[0-9]+[,]\\-?[0-9]+\\.[0-9]+\\?q=\\-?[0-9]+\\.[0-9]+[,]\\-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Pattern pattern = Pattern.compile(template);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        if (matcher.find()) {
            // Starts at the first '=', the one after q, so for "1.0,2.0?q=3.5,4.5(Home)&z=12" the
            // query point "3.5,4.5" is used, not the leading pair.
            String latLngPattern = "[=].+[.].+[,].+[.].+[(]";
            Pattern templatePattern = Pattern.compile(latLngPattern);
            Matcher rightQueryTemplate = templatePattern.matcher(fullPath);
            if (rightQueryTemplate.find()) {
                extractZoom(fullPath);
                extractLabel(fullPath);
                String latLng = fullPath.substring(rightQueryTemplate.start() + 1, rightQueryTemplate.end() - 1);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }

    private GeoPoint parseZoomQuery(final String fullPath) {
        String template = "^\\-?[0-9]+\\.[0-9]+[,]\\-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=\\-?[0-9]+\\.[0-9]+[,]\\-?[0-9]+\\.[0-9]+$";
        Pattern pattern = Pattern.compile(template);
        Matcher matcher = pattern.matcher(fullPath);
        GeoPoint point = null;
        if (matcher.find()) {
            // Matches up to the only '?', so the leading pair is used: "1.0,2.0?z=5&q=3.5,4.5"
            // gives "1.0,2.0" and zoom 5, and with no parentheses the label stays as it was.
            String latLngPattern = "^.+\\..+,.+\\..+\\?";
            Pattern templatePattern = Pattern.compile(latLngPattern);
            Matcher rightQueryTemplate = templatePattern.matcher(fullPath);
            if (rightQueryTemplate.find()) {
                extractZoom(fullPath);
                extractLabel(fullPath);
                String latLng = fullPath.substring(rightQueryTemplate.start(), rightQueryTemplate.end() - 1);
                point = parseLatLng(latLng);
            }
        }
        return point;
    }

    private void extractLabel(final String fullPath) {
        // Greedy from the first '(' to the last ')', so "(a)(b)" yields "a)(b"; the literal text
        // "null" becomes an empty label, and a string with no parentheses keeps the previous
        // label.
        String labelTemplate = "[(].+[)]";
        Pattern labelPattern = Pattern.compile(labelTemplate);
        Matcher labelMatcher = labelPattern.matcher(fullPath);
        while (labelMatcher.find()) {
            label = fullPath.substring(labelMatcher.start() + 1, labelMatcher.end() - 1);
            if (label.equals("null"))
                label = "";
        }
    }

    private void extractZoom(final String fullPath) {
        // The zoom is read from a "z=" right after '?' or '&', the last one if there are several;
        // when there is no match the previous zoom is kept.
        String regex = "(?<=[?&])z=[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fullPath);

        String zoomStr = "";
        while (matcher.find()) {
            zoomStr = fullPath.substring(matcher.start(), matcher.end());
            Log.d("SplashActivity", "zoomString = " + zoomStr);
        }
        if (!zoomStr.isEmpty()) {
            try {
                zoomStr = zoomStr.replace("z=", "");
                zoom = Integer.parseInt(zoomStr);
            } catch (NumberFormatException e) {
                // A digit run too long for an int, such as "z=99999999999", resets the zoom to 0.
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    // Generic
    private GeoPoint parseLatLng(final String latLng) {
        // Splits on the comma with any surrounding whitespace; anything other than exactly two
        // parts yields (0, 0), and each part that fails to parse becomes 0 on its own. These
        // locals shadow the fields, which change only through applyPoint.
        List<String> latlngStrings = Arrays.asList(latLng.split("\\s*,\\s*"));
        double latitude = 0;
        double longitude = 0;
        if (latlngStrings.size() == 2) {
            try {
                latitude = Double.parseDouble(latlngStrings.get(0));
            } catch (NumberFormatException e) {
                latitude = 0;
            }
            try {
                longitude = Double.parseDouble(latlngStrings.get(1));
            } catch (NumberFormatException e) {
                longitude = 0;
            }
        }
        return new GeoPoint(latitude, longitude);
    }

    private boolean isMapReady(final String hash) {
        installer = new OfflineMapInstaller(this, appId, preferences) {
            @Override
            public void onMapPath(String path) {
                // no op here
            }
        };
        boolean isMapDownloaded = installer.isMapDownloaded();
        if (!isMapDownloaded)
            Log.d("SplashActivity", "No map inside");
        // The database must report version 9 or newer to count as ready.
        boolean isDatabaseReady = installer.isDatabaseVersionAtLeast(9);
        if (!isDatabaseReady)
            Log.d("SplashActivity", "No db or db is old");
        if (hash.isEmpty())
            Log.d("SplashActivity", "New launch");
        // An empty hash means a first launch, which never counts as ready even when the map and
        // database exist.
        boolean result = !hash.equals("") && isMapDownloaded && isDatabaseReady;
        return result;
    }

    /**
     * Callback from BindHelper.findRegionAt. The appId parameter is the found region's id and
     * shadows the field; the stored point, zoom and label go to openRegion with the Scheme source.
     */
    @Override
    public void onRegionFound(String name, String appId) {
        Log.d("SplashActivity", "onFound. Name: " + name + ", appId: " + appId);
        if (binder != null) {
            MyGeoPoint point = new MyGeoPoint(latitude, longitude, zoom, label);
            binder.openRegion(this, this, appId, name, point,
                    BindHelper.ClickSource.Scheme);
        }
    }

    @Override
    public void sendEvent(final String eventName, final String key, final String value) {
        // A null or empty value is logged as "load"; the map is built on the calling thread and
        // only the Flurry call is posted to the UI thread.
        String cleanValue = "";
        if (value == null || value.isEmpty())
            cleanValue = "load";
        else
            cleanValue = value;
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, cleanValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent(eventName, map);
            }
        });
    }

    @Override
    public void sendFirebaseEvent(final String name) {
        // Relies on analytics being set in onCreate before handleStart, which is the first path
        // that logs.
        analytics.logEvent(name, new Bundle());
    }

    private FirebaseAnalytics analytics;
    private BindHelper binder;
    /**
     * Public key under which saveDeviceCapability stores its flag.
     */
    public static String powerDeviceKey = "is_power_device";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new MyPreferencesManager(this);
        Settings settings = new Settings();

        appId = settings.getAppId(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // The database hash is stored under a key built from the app id, so each app id has its
        // own entry; an empty value marks a first launch.
        String sqliteKey = "sqlite_hash_" + appId;
        String hash = preferences.loadStringPreferences(sqliteKey);

        binder = new BindHelper(preferences);
        // On a first launch, the config service starts and a next-day alarm is scheduled before
        // the region choice screen opens.
        if (hash.equals("")) {
            Intent configIntent = new Intent(this, ConfigService.class);
            startService(configIntent);
            AlarmHelper alA = new AlarmHelper(this);
            alA.scheduleNextDay();
        }

        saveDeviceCapability();
        if (hash.equals("")) {
            Intent intent = new Intent(this, RegionBindActivity.class);
            startActivity(intent);
            finish();
        } else {
            Set<String> strings = preferences.loadStringSet("region_click_id");
            // A stored hash with no region_click_id entries also goes back to region selection.
            if (strings == null || strings.size() == 0) {
                Intent intent = new Intent(this, RegionBindActivity.class);
                startActivity(intent);
                finish();
            } else {
                // handleStart may only hand the point to BindHelper and return; the activity still
                // finishes right after.
                handleStart(hash);
                finish();
            }
        }
    }
}
