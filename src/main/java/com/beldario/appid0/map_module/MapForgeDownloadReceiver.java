/*
 * Reacts to DownloadManager broadcasts for the vector map download whose id DownloadHelper keeps
 * under VECTOR_MAP. On a successful status it copies the stored server map build date to the
 * device key, puts the settings screen's map button into its delete state, tells a
 * BaseDownloadActivity the map arrived, and starts UnZipService with the map file name. On any
 * other status it shows a toast and resets the download screen. Each outcome logs a FlurryAgent
 * event. onReceive reads activity and downloadHelper, so the receiver needs the three-argument
 * constructor.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.BaseDownloadActivity;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the DownloadManager broadcast for the vector map file. It is unregistered from the
 * application context after a success or failure status, and when the query finds no row (the
 * download was cancelled).
 */
public class MapForgeDownloadReceiver extends BroadcastReceiver {
    //BroadcastReceiver after complete download vector files

    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;

    /**
     * Keeps the activity used for UI updates and for starting the unzip service, the helper that
     * holds the enqueued download id, and the file name passed on to UnZipService.
     */
    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName=mapFileName;
    }

    public MapForgeDownloadReceiver() {
    }
    final String LOG_TAG = "MapForgeReceiver";
    /**
     * Logs one "map" event whose only parameter, "vector", carries the given text, so the success,
     * error and missing-row outcomes below can be told apart.
     */
    private void sentEvent(String action) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("vector", action);
        FlurryAgent.logEvent("map", eventParams);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");

            DownloadManager.Query query = new DownloadManager.Query();
            // The status is read for the stored vector map id, not for any id carried in the
            // intent, so the query returns at most that one download's row.
            long id= downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP);
            Log.d(LOG_TAG, "enqueue= " + id);
            query.setFilterById(id);
            Cursor cursor = downloadHelper.getDownloadManager().query(query);

            // An empty cursor means the download id is unknown to DownloadManager: it was removed
            // (cancelled), so nothing more comes for this receiver.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);

                // Every status other than STATUS_SUCCESSFUL, including pending or paused, takes
                // the error branch below.
                if (DownloadManager.STATUS_SUCCESSFUL==cursor.getInt(columnIndex)) {
                    sentEvent("end download success");
                    //save last date
                    String appId=new Settings().getAppId(context);
                    MyPreferencesManager myPreferencesManager=new MyPreferencesManager(context);
                    // The server build date saved earlier is copied to the device key only when it
                    // is non-empty, so an empty value never replaces a device date already stored.
                    String lastMapDateStr=myPreferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
                    if (!lastMapDateStr.isEmpty()){
                        myPreferencesManager.saveStringPreferences("map_build_date_v3_device_" + appId, lastMapDateStr);
                    }
                    // The settings screen's button and update check are refreshed only when the
                    // button exists, for example when the download was started from that screen.
                    if (activity instanceof SettingsActivity){
                        SettingsActivity settingsActivity=(SettingsActivity)activity;
                        if (settingsActivity.vectorMapButton!=null){
                            settingsActivity.vectorMapButton.setType("delete", 100, false, false);
                            settingsActivity.isMapUpdateNeeded();
                        }
                    }

                    sentEvent("start unzip through service");
                    Log.d("Test", "Start -1");
                    if (activity instanceof  BaseDownloadActivity){
                        Log.d("Test", "Start 0");
                        ((BaseDownloadActivity)activity).onMapDownloaded();
                    }
                    // UnZipService receives the map file name as the "mapFileName" extra and is
                    // started from the held activity rather than from the broadcast context.
                    Intent unzipServiceIntent=new Intent(activity, UnZipService.class);
                    unzipServiceIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(unzipServiceIntent);
                    // Unregistering through the application context matches where the receiver is
                    // registered; calling unregisterReceiver for a receiver not registered there
                    // throws IllegalArgumentException.
                    activity.getApplicationContext().unregisterReceiver(this);
                } else {
                    sentEvent("end download with error");

                    Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
                    //return to first step
                    if (activity instanceof  BaseDownloadActivity){
                        ((BaseDownloadActivity)activity).cancelDownload();
                        ((BaseDownloadActivity)activity).refreshDownloadButton();
                    }

                    activity.getApplicationContext().unregisterReceiver(this);
                }
            } else {
                sentEvent("end download, cursor is null");
                activity.getApplicationContext().unregisterReceiver(this);
            }
            // The cursor is closed after each of the three branches above, including the one with
            // no row.
            cursor.close();
        }
        // Notification clicks are only logged; no navigation happens here.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }

    }
}
