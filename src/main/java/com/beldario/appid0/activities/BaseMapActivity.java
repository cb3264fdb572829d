package com.beldario.appid0.activities;

import android.os.Bundle;
import android.util.Log;

import com.beldario.appid0.data.OfflineMapInstaller;

/**
 * Map-side state under OpenGlMapActivity: tourist mode, the sent point, the region's offline map
 * status.
 */
public abstract class BaseMapActivity extends MarkerInfoActivity {

    // Tourist mode: attractions are drawn with their pictures instead of the default pins.
    protected boolean touristMode = false;
    // Set while a sent point is shown, so that no banner covers it.
    protected boolean adsSuppressed = false;
    protected OfflineMapInstaller offlineMapStatus;

    /**
     * Reloads the region state after a region change ("refresh_map").
     */
    protected abstract void reloadAppData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offlineMapStatus = new OfflineMapInstaller(this, appId, preferences) {
            @Override
            public void onMapPath(String path) {
                Log.d("BaseMapActivity", "onMapPath: " + path);
            }
        };
    }

    /**
     * The region check on map moves runs only on the region's own offline map, not on the world
     * map that stands in for it until the download.
     */
    protected boolean isInsideRegion() {
        return isOfflineMapDownloaded();
    }

    /**
     * Called once the sent point is added and the map moved there. The point is used up, so that
     * a later resume does not add it again.
     */
    protected void showSentPointInfo() {
        sendEvent("map", "show sent point", label);
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }
}
