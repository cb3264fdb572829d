/*
 * Holds fixed app configuration (server URLs, purchase SKUs, analytics and ad keys, feature flags)
 * and builds URLs and database names from the app id stored in preferences under "APP_ID". Each
 * instance method reads that id afresh through a new MyPreferencesManager, so a changed id takes
 * effect at the next call. getDbFileName finds where the mainN.sqlite database lives and returns
 * either a full path on a saved storage folder or a bare file name. isDbPath lets callers tell
 * those two forms apart.
 */
package com.beldario.appid0.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {
    // HARD CODE
    public static final boolean SHOW_OFFLINE_MAP = true;
    public static final String MAP_SKU = "offline_map_access";
    public static final String MAP_SKU_SALE = "offline_map_access_sale";
    public static final String MAIN_URL = "http://maps-server.example";
    public static final String MAIN_URL2 = "http://maps-api.example";
    /**
     * The language is read once when the class loads, so a locale change while the process runs
     * leaves this string unchanged; the app id is appended later by getCenterMenuUrl.
     */
    public static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=" + Locale.getDefault().getLanguage() + "&appId=";
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
    public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";
    public static final int USER_DB_VERSION = 5;

    public static final boolean isEasyMap = true;
    public static final boolean isUserCanChangeId = true;
    public static final boolean isLoadImagesFromWeb = true;
    private static final String TAG = "Settings";

    private static final String ID = "7"; // id application
    // END

    public static final String ANALYTICS_FOR_GUIDE = "UA-XXXXXXXX-GUIDE";
    public static final String ANALYTICS_FOR_EASYMAP = "UA-XXXXXXXX-EASYMAP";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-XXXXXXXX-REMINDERS";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-XXXXXXXX-RESIDENTS";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-XXXXXXXX-REMINDERS-CITY-GUIDES";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-XXXXXXXX-SEPARATE-GUIDE";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-XXXXXXXX-TOURISTS";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-XXXXXXXX-TOURISTS-WITH-DATE";
    public static final String ANALYTICS_FOR_SERVICES = "UA-XXXXXXXX-SERVICES";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-XXXXXXXX-SHOW-COMPANY-INFO";
    public static final String FLURRY_GUIDE_SEPARATE = "FLURRY_GUIDE_SEPARATE_API_KEY";
    public static final String FLURRY_GUIDE = "FLURRY_GUIDE_API_KEY";

    // Ads
    public static final String ADMOB_FOR_MAP = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static final String FLURRY_OFFLINE_MAPS = "FLURRY_OFFLINE_MAPS_API_KEY";
    public static final String FLURRY_OFFLINE_MAPS_ALONE = "FLURRY_OFFLINE_MAPS_ALONE_API_KEY";

    public String getAppId(Context context) {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        return myPreferencesManager.loadStringPreferences("APP_ID");
    }

    public String getCenterMenuUrl(Context context) {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        // With language "en" and stored id "7", the URL ends in lang=en&appId=7.
        return MAIN_URL2 + CENTER_MENU + myPreferencesManager.loadStringPreferences("APP_ID");
    }

    // True if the name is not a bare mainN.sqlite file name
    public static boolean isDbPath(String file) {
        boolean res = true;
        // The pattern is anchored only at the start, so "main7.sqlite" gives false while
        // "/sdcard/maps/main7.sqlite" gives true; the unescaped dot matches any character.
        String pattern = "^main[0-9]+.sqlite";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(file);
        if (m.find())
            res = false;
        return res;

    }

    public String getDbFileName(Context context, String callerTag) {
        Helper helper = new Helper(context);
        MyPreferencesManager myPreferencesManager;
        myPreferencesManager = new MyPreferencesManager(context);
        String appId = getAppId(context);
        String newDbName = "main" + appId + ".sqlite";
        // The saved folder is used only if it is set, does not lie under the primary external
        // storage directory, passes checkIsSavedStorageAlive and holds the file; only this branch
        // returns a full path.
        String savedDbPath = myPreferencesManager.loadStringPreferences("maps_storage");
        if (!savedDbPath.isEmpty() && !savedDbPath.contains(android.os.Environment.getExternalStorageDirectory().getAbsolutePath())
                && helper.checkIsSavedStorageAlive(savedDbPath) && (new File(savedDbPath + "/" + newDbName)).exists())
            return savedDbPath + "/" + newDbName;
        else {
            // check if db is on the "default" path
            String defaultPath = context.getDatabasePath("user_db.sqlite").getParent() + "/" + newDbName;
            // This looks in the app's database folder, the parent of user_db.sqlite, and on
            // success returns the bare name rather than defaultPath.
            if ((new File(defaultPath)).exists()) {
                return newDbName;
            } else {
                // CRUTCH
                // if dbFile isn't saved, use old name (mainXXX.sqlite)
                Map<String, String> articleParams = new HashMap<String, String>();
                // When the file is found nowhere, two analytics events record the app id and
                // callerTag, and the bare name is still returned, in the same form as the
                // default-folder branch.
                articleParams.put("newDbName isn't exist", "appId = " + appId + ", type = " + callerTag);
                FlurryAgent.logEvent("db manage", articleParams);

                String appId2 = getAppId(context);
                Map<String, String> articleParams2 = new HashMap<String, String>();
                articleParams2.put("newDbName isn't exist 2", "appId = " + appId2 + ", type = " + callerTag);
                FlurryAgent.logEvent("db manage", articleParams2);
                String newDbName2 = "main" + appId2 + ".sqlite";

                Log.d(TAG, "name 2 = " + newDbName2);
                return newDbName2;
            }
        }
    }

    // Get the database file name without checking that the file exists
    public String getDbFileNameIfDbNotExisting(Context context) {
        String appId = getAppId(context);
        String newDbName = "main" + appId + ".sqlite";

        return newDbName;
    }

    public String getSqliteUrl(Context context) {
        // The remote file is always named main.sqlite under a folder named by the id, unlike the
        // local mainN.sqlite name.
        return Settings.MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";
    }
}
