/*
 * Installs a downloaded map database and then opens the search map screen. onHandleIntent reads
 * the new and old hashes from the intent and picks the target storage folder. It copies
 * main.sqlite there from the public Downloads folder, deletes the .sqlite files left in Downloads,
 * records the new hash and build date in preferences, and carries the user's favorites over into
 * the markers table before starting SearchGlActivity. If the source file is missing or unreadable,
 * it only logs analytics and opens the map with the existing database. The fields newHash,
 * oldHash, newDbFileName and dbFileName are set in onHandleIntent and read by the helper methods,
 * so those helpers must run after they are set.
 */
package com.beldario.appid0.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {

    String newHash = "";
    final String logTag = "CopyDatabaseService";
    private String oldHash = "";
    String newDbFileName = "";
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }






    /**
     * Reads the server ids of favorites from the user table and sets favorite to "1" on the
     * matching rows of the markers table in dbFileName, so marks survive a database swap. An id
     * with no matching row in the markers table is skipped.
     */
    private void updateFavorites() {

        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> arrayFavorites =
                userTable.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        // The user table is closed before the markers database is opened, so only one of the two
        // is held open at a time.
        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(this, dbFileName);

        for (int i = 0; i < arrayFavorites.size(); i++) {

            HashMap<String, String> hashMap = arrayFavorites.get(i);
            String serverId = hashMap.get("server_id");

            String selection = "server_id=?";
            SparseArray<HashMap<String, String>> arrayPoint = markersTable.select(
                    new String[]{"id"}, selection, new String[]{serverId});

            int count = arrayPoint.size();
            if (count > 0) {
                Log.d(logTag, "Обновили точку " + serverId);

                ContentValues cv = new ContentValues();

                cv.put("favorite", "1");

                markersTable.update(cv, "server_id=?",
                        new String[]{serverId});
            }
        }

        markersTable.closeDatabase();
    }

    /**
     * Creates the destination's parent folders, then copies in 1 KB chunks until read returns no
     * more bytes. It returns true only after the whole stream has been written and both streams
     * closed; any IOException is logged and gives false.
     */
    private boolean copyFile(File from, File to) {
        try {
            //create output directory if it doesn't exist
            File dir = to.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);

            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        }
        catch(IOException e){
            Log.e(logTag, e.getMessage());
        }
        return false;
    }

    private void openSearchMap() {
        Intent intentSearcher = new Intent(this,
                SearchGlActivity.class);
        // An empty old hash marks a first install, so the map screen is told the data is new. A
        // null or non-empty hash counts as an existing install.
        if (oldHash != null && oldHash.isEmpty()) {
            intentSearcher.putExtra("is_new_from_start", true);
        } else {
            intentSearcher.putExtra("is_old_from_start", true);
        }
        intentSearcher.putExtra("map_trigger", "offline_map");
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK removes
        // the start screens beneath the map.
        startActivity(intentSearcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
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
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("CopyDatabaseService", "onStartCommand");


        if (intent != null) {
            // Either extra may be absent and give null. The later checks on oldHash and newHash
            // test for null before comparing.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final String appId = new Settings().getAppId(this);

        // newDbFileName is the name the copy is written under, and dbFileName is the file the
        // markers table opens below.
        newDbFileName = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, logTag);

        File from = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/main.sqlite");

        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();


        Helper helper = new Helper(this);



        String storagePath = preferencesManager.loadStringPreferences("maps_storage");

        // fall back to the app's database directory
        if (storagePath.isEmpty() || storagePath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())
                || !helper.checkIsSavedStorageAlive(storagePath)) {
            // Saved paths on primary external storage are always rejected, as are empty or dead
            // ones. In those cases the file goes into the internal databases folder next to
            // user_db.sqlite.
            storagePath = getDatabasePath("user_db.sqlite").getParent();
        }
        String dbFullName = storagePath + "/" + newDbFileName;

        File dbPathFile = new File(dbFullName);


        Log.d(logTag, "to = " + dbPathFile.getAbsolutePath());
        Log.d(logTag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(logTag, "from.exists() = " + from.exists());
        Log.d(logTag, "from.canRead() = " + from.canRead());

        boolean copied = false;
        // The copy runs only when the Downloads file both exists and is readable. Otherwise the
        // branch below records why and returns before cleanup, the preference updates and the
        // favorites merge.
        if (from.exists() && from.canRead()) {

            copied = copyFile(from, dbPathFile);
            if (copied) {
                if (oldHash != null && oldHash.isEmpty()) {
                    mFirebaseAnalytics.logEvent("new_user_db_copy_success", new Bundle());
                }
                Log.d(logTag, "Копирование выполнено");


            } else {

                Log.d(logTag, "Ошибка копирования");
                {
                    logFlurryEvent("start", "db updater", "service copy file error");
                }
            }
        } else {

            Log.d(logTag, "Копирование скачанной БД невозможно");
            {
                logFlurryEvent("start", "db updater", "service copy impossible = " +
                        Environment.getExternalStorageDirectory().getPath());
                if (!from.exists()) {
                    logFlurryEvent("start", "db updater",
                            "service copy impossible - from isn't exist!");
                } else if (!from.canRead()) {
                    logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
                } else if (!dbPathFile.canWrite()) {
                    logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
                }


            }
            // Every path in this branch opens the map with the database already in place and then
            // returns. The logged message only records whether its markers table exists.
            MarkersTable markersTable = new MarkersTable(this, dbFileName);
            if (markersTable.isTableExists()) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
                openSearchMap();

            } else {

                if (markersTable.isTableExists()) {
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");

                    markersTable.closeDatabase();

                    openSearchMap();
                    return;
                } else {
                    logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                    openSearchMap();
                }

            }
            markersTable.closeDatabase();
            return;
        }


        // удаляем старые файлы
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // Every .sqlite file in Downloads is deleted, not just main.sqlite. This also runs when
        // the copy failed, so a failed source file is not reused on the next start.
        File files[] = downloadDirectory.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().endsWith(".sqlite")) {
                    file.delete();
                }
            }
        }

        Log.d(logTag, "Выполнили удаление старых файлов");


        Log.d(logTag, "newHash: " + newHash);

        // The hash and the is_db_need_update flag are saved only after a successful copy with a
        // non-empty new hash. A failed copy leaves both as they were.
        if (copied && newHash != null && !newHash.equals("")) {
            preferencesManager.saveStringPreferences("sqlite_hash_"
                    + appId, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);

        }

        String dateBuild = preferencesManager.loadStringPreferences
                ("db_build_date_server_" + appId);
        // The server's build date is recorded as the device's build date only after a successful
        // copy and only when one was stored.
        if (copied && !dateBuild.isEmpty()) {
            preferencesManager.saveStringPreferences
                    ("db_build_date_device_" + appId, dateBuild);
        }

        // Favorites are merged even after a failed copy, into whatever file dbFileName names.
        updateFavorites();

        preferencesManager.saveIntPreferences("map_setting_type_user", 2);

        Log.d(logTag, "Запустили MainActivity");
        openSearchMap();
    }
}
