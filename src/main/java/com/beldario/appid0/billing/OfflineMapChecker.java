/*
 * Decides whether to prompt for offline maps. The prompt needs offline maps to be available, plus
 * either a calculation counter of at least 5 or an alert file, named after the app id, in the
 * folder from Helper.getMobotexFolder.
 */
package com.beldario.appid0.billing;

import android.content.Context;

import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.LangHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.io.File;
import java.util.Locale;

public class OfflineMapChecker {
    public boolean hasAlertFile(Context context) {
        boolean hasAlertFile = false;

        Settings settings = new Settings();
        String appId = settings.getAppId(context);
        // An empty app id skips the disk check and leaves the result false.
        if(!appId.isEmpty()) {
            String filePath = new Helper(context).getMobotexFolder() + "alert_" + appId;
            hasAlertFile = new File(filePath).exists();
        }

        return hasAlertFile;
    }

    // The settings are still read, but offline map access is always denied
    public boolean isOfflineMapAvailable(MyPreferencesManager preferences, LangHelper langHelper) {
        boolean isOfflineMapAllowed = false;
        int remoteOfflineMapAccess = preferences.loadIntPreferences("offline_map_access");
        String isOfflineMapPaid = preferences.loadStringPreferences("is_offline_map_paid");
        String lang = Locale.getDefault().getLanguage();

        return isOfflineMapAllowed;
    }

    public boolean shouldShowOfflineMapPrompt(Context context, MyPreferencesManager preferences, LangHelper langHelper) {
        boolean shouldShowPrompt = false;
        // The file lookup runs on every call, before the availability test.
        boolean hasAlertFile = hasAlertFile(context);
        // E.g. counter 5 with no alert file satisfies the second part, and counter 4 satisfies it
        // only if the file exists; both still need isOfflineMapAvailable to return true.
        if(isOfflineMapAvailable(preferences, langHelper) &&
                (preferences.loadIntPreferences("offline_map_show_calculate_counter") >= 5 || hasAlertFile)
                ) {
            shouldShowPrompt = true;
        }

        return shouldShowPrompt;
    }

}
