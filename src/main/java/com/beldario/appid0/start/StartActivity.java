/*
 * First screen of the app. It builds on StartInitActivity and uses the preferencesManager,
 * analytics, downloadTracker, oldHash, regionBindId, unzipper and statusView members it draws on.
 * onCreate paints the layout in the stored brand color and shows the region name or the app name.
 * Unless a database download is already running, it asks for storage and location permissions on
 * Android 6 and later and then calls startWork. startWork creates the app folder, starts
 * BinderService and, if the bundled world map is missing, copies it on a background thread before
 * receiveData. The permission answer never changes this flow.
 */
package com.beldario.appid0.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.services.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartInitActivity {

    private final int permissionRequestCode = 165;

    private void startWork() {
        Log.d("StartActivity","startWork");
        // An empty oldHash marks a first run and picks the first-run event name; any other value
        // logs the returning-user event.
        if (oldHash.equals("")) {
            analytics.logEvent("start_startWork", new Bundle());
        } else {
            analytics.logEvent("start_old_startWork", new Bundle());
        }


        // The returned flag is ignored; mkdirs is tried only when the path is not already a
        // directory.
        createMobotexFolder();
        copyWorldMapAsync();
        statusView.setText(R.string.start_begin_receive_data);
    }

    /**
     * Fetches the region lists (BinderService) and installs the bundled world map when it is
     * missing, as StartAssetsActivity does: the map screen shows it until the region's offline
     * map is downloaded. The database step, which opens that screen, follows the copy.
     */
    private void copyWorldMapAsync() {
        Intent copyWorldMapIntent = new Intent(StartActivity.this, BinderService.class);
        startService(copyWorldMapIntent);
        // The world map copy runs on the thread-pool executor, off the main thread. onPostExecute
        // runs on the main thread, so receiveData starts only after the copy has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!unzipper.hasWorldMap()) {
                    unzipper.copyWorldMap();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                receiveData();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean createMobotexFolder() {
        Helper helper = new Helper(this);
        String mobotexFolderPath = helper.getMobotexFolder();
        File mobotexFolder = new File(mobotexFolderPath);
        boolean created = false;
        if (!mobotexFolder.isDirectory()) {
            created = mobotexFolder.mkdirs();
        }
        return created;
    }

    private void checkPermissions() {
        // Below API 23, permissions are granted at install time, so work starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startWork();
        } else {
            List<String> permissionsToRequest = new ArrayList<>();
            int storagePermissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int locationPermissionState = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (storagePermissionState != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }


            if (locationPermissionState != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Only the missing permissions are requested, together in one dialog under code 112,
            // which onRequestPermissionsResult matches. For example, if storage is granted but
            // location is not, only ACCESS_FINE_LOCATION is requested.
            if (permissionsToRequest.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = " + storagePermissionState);

                String[] listPermissionsToRequest = new String[permissionsToRequest.size()];
                listPermissionsToRequest = permissionsToRequest.toArray(listPermissionsToRequest);
                requestPermissions(listPermissionsToRequest, 112);
            } else {
                startWork();
            }
        }
    }

    public void logFlurryEvent(String eventName, String param, String paramValue) {
        if (paramValue == null || paramValue.isEmpty()) {
            paramValue = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(param, paramValue);
        FlurryAgent.logEvent(eventName, params);
    }


    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so preferencesManager is set here and is ready
        // when onCreate reads from it. A saved user_lang_pref wraps the context in that language;
        // otherwise the system locale stays.
        preferencesManager = new MyPreferencesManager(base);
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While a database download is in progress, the screen only sets its color and text; no
        // analytics event is logged and startWork is not called.
        boolean isDownloading = downloadTracker.isDownloading(DownloadHelper.DB);

        if (!isDownloading) {
            if (oldHash.equals("")) {
                analytics.logEvent("start_onCreate", new Bundle());
            } else {
                analytics.logEvent("start_old_onCreate", new Bundle());
            }
        }

        //здесь пробуем покрасить в цвет бренда
        RelativeLayout startPictureLayout = (RelativeLayout) findViewById(R.id.start_main_layout);
        TitleColorStore titleColorStore = new TitleColorStore(this);
        int color = titleColorStore.getTitleColor();
        // A stored color of 0 means none was saved, so the layout keeps its own background.
        if (color != 0) {
            startPictureLayout.setBackgroundColor(color);
        }


        TextView startText = (TextView) findViewById(R.id.start_text);

        // A region name stored for regionBindId takes precedence over the app name.
        String regionBindText = preferencesManager.loadStringPreferences("region_bind_activity_name_" + regionBindId);
        if (regionBindText.isEmpty()) {
            regionBindText = getString(R.string.app_name);
        }
        startText.setText(regionBindText);


        if (!isDownloading) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                {
                    logFlurryEvent("start", "permission", "first");
                }
                checkPermissions();
            } else {
                startWork();
            }

        }

    }




    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 112: {
                // Both branches call startWork, so startup continues even when permission is
                // denied. The check looks only at the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWork();
                } else {
                    startWork();
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
