/*
 * Checks in the background whether a newer offline map or database is available. Each intent
 * builds fresh preferences, the app id and a JsonStorage, then fetches the config from the center
 * menu URL if the network is up, and applies the result to storage. It then compares the server
 * and device build dates kept in preferences. On a mismatch it posts a notification that opens
 * SettingsActivity.
 */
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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.start.JsonStorage;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Background service that checks if there are new versions for offline map
 * or database.
 */
public class NewMapOrDbService extends IntentService {

    /**
     * These fields are set at the start of onHandleIntent, and requestConfig and checkForUpdates
     * rely on them having been set.
     */
    JsonStorage configStorage;
    MyPreferencesManager preferences;
    /**
     * Overwritten on every intent from the "show_notifications" extra, which defaults to true.
     */
    boolean showNotifications = true;
    private String appId = "";

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    /**
     * Keys are suffixed with the app id. An empty device value counts as never downloaded. For
     * example, server "A" with device "" gives the map notification. The map check comes first, so
     * at most one notification is posted per run.
     */
    private void checkForUpdates() {
        String serverMap = preferences.loadStringPreferences(
                "map_build_date_v3_server_" + appId);
        String localMap = preferences.loadStringPreferences(
                "map_build_date_v3_device_" + appId);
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
     * This call blocks on the IntentService worker thread. Network or parse failures are reported
     * to Flurry and do not stop the update check that follows.
     */
    private void requestConfig(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the success check, so it is consumed even for error
            // responses.
            String bodyStr = response.body().string();
            if (response.isSuccessful()) {
                JSONParser parser = new JSONParser();
                // A parse result that is not a JSONObject throws ClassCastException, which is not caught
                // here.
                JSONObject config = (JSONObject) parser.parse(bodyStr);
                if (config != null) {
                    // Save the received config to storage.
                    configStorage.applyConfig(config);
                }
            }
        } catch (IOException e) {
            FlurryAgent.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (org.json.simple.parser.ParseException e) {
            FlurryAgent.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }
        // Runs after success and after either caught failure alike, so it compares whatever build
        // dates are already stored.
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
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 123234, so the
        // activity receives the current extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 123234,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Resources res = getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Uri soundUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION);
        // The title starts as the info_error string and is used only when shortMessage is null.
        builder.setContentIntent(pIntent)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(shortMessage)
                .setSound(soundUri)
                .setContentTitle(res.getString(R.string.info_error));
        if (shortMessage != null) {
            builder.setContentTitle(shortMessage);
        }
        if (message != null) {
            builder.setContentText(message);
        }
        // The fixed id 345 means a newer notification replaces the previous one instead of
        // stacking.
        manager.notify(345, builder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the silhouette drawable is used as the small icon; older versions use
        // the regular app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.offline_map_sil : R.drawable.icon;
    }

    private void notifyUpdateNeeded(String message) {
        Log.d("NewMapOrDbService", "needUpdateFromService");
        // The "is_from_service" extra tells SettingsActivity that it was opened from this
        // notification.
        Intent myIntent = new Intent(this, SettingsActivity.class);
        myIntent.putExtra("is_from_service", true);
        String secondMessage = getString(R.string.touch_to_renew);
        showNotification(message, secondMessage, myIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        configStorage = new JsonStorage(this, preferences, appId);
        Helper helper = new Helper(this);
        // With no network, neither the config fetch nor the update check runs.
        if (helper.isInternetAvailable()) {
            String initUrl = new Settings().getCenterMenuUrl(this);
            requestConfig(initUrl);
        }
    }
}
