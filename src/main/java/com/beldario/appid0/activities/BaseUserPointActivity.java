package com.beldario.appid0.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.menu.DownloadButton;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Offline-map download button of the map screen, premium gate, and the state that routing and
 * search share.
 */
public abstract class BaseUserPointActivity extends OpenGlMapActivity {

    // A search result is shown: a whole category, or one point.
    protected boolean isCategorySelected = false;
    protected boolean isOnePointSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadButton = (DownloadButton) findViewById(R.id.open_gl_download_button);
        downloadButton.setBackGround(primaryColor);
        downloadButton.setOnMapDownload(this);
        refreshDownloadButton();
    }

    /**
     * A missing or non-numeric size gives 0, as in SettingsActivity.
     */
    private float getOfflineMapSize() {
        try {
            return Float.parseFloat(preferences.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Without the region's offline map the button offers the download and its size; with it,
     * both are hidden (updating and deleting stay in SettingsActivity).
     */
    @Override
    public void refreshDownloadButton() {
        if (isOfflineMapDownloaded()) {
            downloadButton.setVisibility(View.GONE);
            downloadSizeText.setVisibility(View.GONE);
        } else {
            downloadButton.setType("startDownload", 0, false, false);
            downloadButton.setVisibility(View.VISIBLE);
            String size = new DecimalFormat("#.##").format(getOfflineMapSize() / (1024 * 1024));
            downloadSizeText.setText(String.format("%s: %s Mb", getString(R.string.map_type_map_size), size));
            downloadSizeText.setVisibility(View.VISIBLE);
        }
        downloadButton.setupClickListener(this, new File(helper.getMobotexFolder() + getOfflineMapName() + "-gh/"));
    }

    @Override
    public void startDownload() {
        if (!hasStoragePermission()) {
            checkStoragePermission(544);
            return;
        }
        sendEvent("map", "vector", "start download");
        // The same archive SettingsActivity downloads.
        String mapUrl = preferences.loadStringPreferences("offline_map_url").replace(".zip", "-v3.zip");
        startMapDownload(getOfflineMapSize(), mapUrl, getOfflineMapName());
        downloadStarted = true;
        downloadHelper.showProgress(null, null, downloadButton, DownloadHelper.VECTOR_MAP);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void cancelDownload() {
        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
        downloadStarted = false;
    }

    /**
     * The archive is in; while UnZipService unpacks it the button reads "unpack".
     */
    @Override
    public void onMapDownloaded() {
        downloadStarted = false;
        downloadButton.setType("startDownload", 100, false, true);
    }

    @Override
    protected void reloadAppData() {
        appId = new Settings().getAppId(this);
        mainDbFile = new Settings().getDbFileName(this, "OpenGlActivity");
        defaultLang = helper.getLang(langHelper);
        refreshDownloadButton();
    }

    /**
     * Access is open when it was bought or when the region's offline map is not paid (the rule of
     * ContactPageFragment). Otherwise the message is shown with a buy button and false returned.
     */
    protected boolean checkPremiumAccess(String message) {
        int offlineMapAccess = preferences.loadIntPreferences("offline_map_access");
        String isOfflineMapPaid = preferences.loadStringPreferences("is_offline_map_paid");
        if (offlineMapAccess == 1 || isOfflineMapPaid.equals("0")) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                billingManager.purchase(false);
            }
        });
        builder.setNegativeButton(getString(R.string.default_cancel), null);
        billingManager.setPurchaseDialog(builder.show());
        return false;
    }

    /**
     * The 3D and compass buttons stay hidden while only the world map is shown, as
     * loadMapOrDownload and updateDownloadButtons leave them.
     */
    protected void hideTopCircles() {
        if (!isOfflineMapDownloaded()) {
            hideTopButtons(true);
        }
    }

    /**
     * Drops the search markers and goes back to the default markers and favourites.
     */
    @Override
    public void resetMarkers() {
        clearSearchState();
        clearMarkersData();
        clearMarkerLayer();
        loadFavoriteMarkers();
        addFavoritesToMap();
        refreshAllMarkers();
    }
}
