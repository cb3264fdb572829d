package com.beldario.appid0.activities;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;

import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.UnzipReceiver;
import com.beldario.appid0.map_module.MapForgeDownloadReceiver;

/**
 * Root of the map screen: owns the offline-map download. MapForgeDownloadReceiver, UnZipService
 * (through UnzipReceiver) and UnZipHelper report back through the hooks declared here.
 */
public abstract class BaseDownloadActivity extends android.support.v7.app.AppCompatActivity {

    protected DownloadHelper downloadHelper;
    private UnzipReceiver unzipReceiver;

    /**
     * Shows the download state that fits the files on the device.
     */
    public abstract void refreshDownloadButton();

    /**
     * Stops the running download.
     */
    public abstract void cancelDownload();

    /**
     * The download finished and UnZipService starts unpacking it.
     */
    public abstract void onMapDownloaded();

    /**
     * Opens the unpacked map file.
     */
    public abstract void applyOfflinePath(String path);

    public abstract void updateDownloadButtons();

    public abstract String getOfflineMapPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadHelper = new DownloadHelper(this);
        // UnZipService broadcasts this action once the map archive is unpacked.
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, new IntentFilter("com.beldario.supermap.downloadfinished"));
    }

    /**
     * Same steps as SettingsActivity.startDownload. The receiver goes on the application context,
     * because MapForgeDownloadReceiver unregisters itself there.
     */
    protected boolean startMapDownload(float fileSize, String mapUrl, String mapName) {
        MapForgeDownloadReceiver mapDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(mapDownloadReceiver, intentFilter);
        return downloadHelper.beginDownload(fileSize, mapUrl, mapName + ".zip", DownloadHelper.VECTOR_MAP, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(unzipReceiver);
    }
}
