package com.beldario.appid0.start;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.data.OfflineMapInstaller;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.MyTaskGet;
import com.beldario.appid0.helper.ProgressManager;
import com.beldario.appid0.helper.Settings;

import org.json.simple.JSONObject;

/**
 * Base of the start screens (StartActivity, StartAssetsActivity): shows the start layout and
 * installs the region database. receiveData downloads it through DownloadManager and
 * StartDownloadReceiver hands the file to CopyDatabaseService, which opens the map.
 */
public abstract class StartInitActivity extends AppCompatActivity {

    /** Stored "sqlite_hash_" + appId; empty on a first install. */
    protected String oldHash = "";
    /** The region (app id) being installed. */
    protected String regionBindId = "";
    protected FirebaseAnalytics analytics;
    protected TextView statusView;
    protected MyPreferencesManager preferencesManager;
    protected ProgressManager downloadTracker;
    protected OfflineMapInstaller unzipper;

    private DownloadHelper downloadHelper;
    private StartDownloadReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        statusView = (TextView) findViewById(R.id.start_status);

        preferencesManager = new MyPreferencesManager(this);
        regionBindId = new Settings().getAppId(this);
        oldHash = preferencesManager.loadStringPreferences("sqlite_hash_" + regionBindId);
        analytics = FirebaseAnalytics.getInstance(this);
        downloadTracker = new ProgressManager(this, preferencesManager);
        downloadHelper = new DownloadHelper(this);
        unzipper = new OfflineMapInstaller(this, regionBindId, preferencesManager) {
            @Override
            public void onMapPath(final String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(getString(R.string.unpack) + " " + path);
                    }
                });
            }
        };

        // A download begun by an earlier instance of this screen is still followed to its end.
        if (downloadTracker.isDownloading(DownloadHelper.DB)) {
            registerDownloadReceiver();
            downloadTracker.startProgress(null, statusView, null, DownloadHelper.DB);
        }
    }

    /**
     * The database is fetched when none is installed, when the server has a newer build, when an
     * update was asked for ("is_db_need_update", set by the settings and catalog screens) or when
     * the installed one is too old for the map.
     */
    private boolean isDbUpdateNeeded() {
        String newHash = preferencesManager.loadStringPreferences("db_build_date_server_" + regionBindId);
        return oldHash.isEmpty()
                || (!newHash.isEmpty() && !newHash.equals(oldHash))
                || preferencesManager.loadIntPreferences("is_db_need_update") == 1
                || !unzipper.isDatabaseVersionAtLeast(9);
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferencesManager, analytics);
        downloadReceiver.setOldHash(oldHash);
        // The server build date becomes the stored hash once CopyDatabaseService has the file.
        downloadReceiver.setNewHash(preferencesManager.loadStringPreferences("db_build_date_server_" + regionBindId));
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
    }

    private void openSearchMap() {
        Intent intent = new Intent(this, SearchGlActivity.class);
        intent.putExtra("is_old_from_start", true);
        intent.putExtra("map_trigger", "offline_map");
        // A map link's point that made BindHelper.openRegion switch the region goes on to the map.
        intent.putExtra("my_geo_point", getIntent().getSerializableExtra("my_geo_point"));
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Fetches the region's main config first (its sqlite_time is the hash of the database on the
     * server), then downloads the region database; when the installed one is current the map opens
     * at once.
     */
    protected void receiveData() {
        new MyTaskGet(this, "StartActivity") {
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (result != null) {
                    new JsonStorage(StartInitActivity.this, preferencesManager, regionBindId).applyConfig((JSONObject) result);
                }
                downloadDatabase();
            }
        }.execute(new Settings().getCenterMenuUrl(this));
    }

    private void downloadDatabase() {
        if (!isDbUpdateNeeded()) {
            Log.d("StartInitActivity", "db is actual");
            openSearchMap();
            return;
        }
        registerDownloadReceiver();
        downloadHelper.startDownloadSQLite(new Settings().getSqliteUrl(this));
        downloadTracker.startProgress(null, statusView, null, DownloadHelper.DB);
    }

    /**
     * Last step of an installation: fetch the database if it is missing or outdated, else open
     * the map.
     */
    protected void checkDbUpdate() {
        receiveData();
    }

    /**
     * Called by StartDownloadReceiver when the database download failed.
     */
    public void installationDbErrorFound() {
        downloadTracker.stopProgress();
        showInstallationError();
    }

    /**
     * Shows the failed installation and offers to download again.
     */
    protected void showInstallationError() {
        setStatus(getString(R.string.start_no_internet_connection));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.start_no_internet_connection));
        builder.setPositiveButton(getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                receiveData();
            }
        });
        builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    public void setStatus(String text) {
        statusView.setText(text);
    }

    @Override
    protected void onDestroy() {
        downloadTracker.stopProgress();
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // StartDownloadReceiver unregisters itself once the download has ended.
            }
        }
        super.onDestroy();
    }
}
