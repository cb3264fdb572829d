package com.beldario.appid0.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ag;
import android.util.Log;

import com.c.a.t;
import com.c.a.w;
import com.c.a.y;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.start.JsonStorage;

import java.io.IOException;

import org.json.a.a.b_2;
import org.json.a.c_2;

/**
 * Background service that checks if there are new versions for offline map
 * or database.
 */
public class NewMapOrDbService extends IntentService {

    JsonStorage menuLoader;
    MyPreferencesManager preferences;
    boolean showNotifications = true;
    private String appId = "";

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    /**
     * Compares the server and device build dates kept in preferences, keyed by appId; an empty
     * device value counts as out of date.
     */
    private void checkForUpdates() {
        String serverMap = preferences.loadStringPreferences(
                "map_build_date_v3_server_" + appId);
        String localMap = preferences.loadStringPreferences(
                "map_build_date_v3_device_" + appId);
        // Only one notification is shown per run: a stale map hides any database update until the
        // map matches.
        if (localMap.isEmpty() || !serverMap.equals(localMap)) {
            if (showNotifications) {
                notifyUpdateNeeded(getString(R.string.new_offline_map_is_available));
            }
            // The database is checked only when the map is up to date.
            return;
        }
        String serverDB = preferences.loadStringPreferences(
                "db_build_date_server_" + appId);
        String localDB = preferences.loadStringPreferences(
                "db_build_date_device_" + appId);
        if (localDB.isEmpty() || !serverDB.equals(localDB)) {
            if (showNotifications) {
                notifyUpdateNeeded(getString(R.string.new_version_db_is_available));
            }
        }
    }

    /**
     * Fetches the config, stores it if it parses, then always checks for updates, even after a
     * network or parse failure, using whatever dates are already stored.
     */
    private void requestMapData(String url) {
        t client = new t();
        w request = new w.a_2()
                .a(url)
                .a();
        try {
            y response = client.a(request).a();
            // The body is read before the success check, so error responses are consumed too.
            String bodyStr = response.h().f();
            if (response.d()) {
                b_2 parser = new b_2();
                // A parse result that is not a c_2 throws ClassCastException, which is not caught
                // here.
                c_2 config = (c_2) parser.a(bodyStr);
                if (config != null) {
                    // Save the received config to storage.
                    menuLoader.applyConfig(config);
                }
            }
        } catch (IOException e) {
            FlurryAgent.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (org.json.a.a.c_2 e) {
            FlurryAgent.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }
        checkForUpdates();
    }

    /**
     * Shows notification using info from parameters.
     * @param shortMessage - Short notification text.
     * @param message - Additional notification text.
     * @param intent - Intent started when the notification is clicked.
     */
    private void showNotification(final String shortMessage, final String message,
                                  Intent intent) {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // the newest extras reach SettingsActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 123234,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Resources res = getResources();
        ag.d builder = new ag.d(this);
        Uri soundUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION);
        builder.a(pIntent)
                .a(getNotificationIcon())
                .a(System.currentTimeMillis())
                .a(true)
                .c(shortMessage)
                .a(soundUri)
                .a(res.getString(R.string.info_error));
        if (shortMessage != null) {
            builder.a(shortMessage);
        }
        if (message != null) {
            builder.b(message);
        }
        // The fixed id 345 makes a later notification replace the earlier one instead of stacking.
        manager.notify(345, builder.a());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the status bar draws small icons as silhouettes, so the silhouette
        // drawable is used there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.offline_map_sil : R.drawable.icon;
    }

    private void notifyUpdateNeeded(String message) {
        Log.d("NewMapOrDbService", "needUpdateFromService");
        Intent myIntent = new Intent(this, SettingsActivity.class);
        // Lets SettingsActivity tell that it was opened from this notification.
        myIntent.putExtra("is_from_service", true);
        String secondMessage = getString(R.string.touch_to_renew);
        showNotification(message, secondMessage, myIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Callers can pass show_notifications=false to refresh the stored config without alerting
        // the user.
        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        menuLoader = new JsonStorage(this, preferences, appId);
        Helper helper = new Helper(this);
        // Without a connection nothing runs, not even the local comparison.
        if (helper.isInternetAvailable()) {
            String initUrl = new Settings().getCenterMenuUrl(this);
            requestMapData(initUrl);
        }
    }
}
