/*
 * Renders an offline vector map file with the org.oscim map engine and draws several marker layers
 * over it from local SQLite tables. applyOfflinePath builds the Map and its layers. Zoom changes
 * all pass through setLevel, which refreshes the normal markers (refreshAllMarkers,
 * reloadDefaultMarkers, addMarkersToLayer) and the transport markers (refreshTransportMarkers,
 * addTransportHubs). Both refreshes run on worker threads, guarded by waiter flags and replayed
 * through pending flags. Category Poi objects from a JSON config link database map ids to zoom
 * ranges and icons, so loadConfig must run before loadTransportData and the marker queries. Map
 * drags also schedule a delayed check of whether the view has left the app's region, which can
 * offer a neighbouring region.
 */
package com.beldario.appid0.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.beldario.appid0.R;
import com.beldario.appid0.binder_module.BindHelper;
import com.beldario.appid0.callbacks.StepListener;
import com.beldario.appid0.callbacks.StringEventListener;
import com.beldario.appid0.data.BaseMapLayer;
import com.beldario.appid0.database.AddressVirtualTable;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.map_module.MarkerIconHelper;
import com.beldario.appid0.menu.DownloadButton;
import com.beldario.appid0.objects.Address;
import com.beldario.appid0.objects.MyGeoPoint;
import com.beldario.appid0.objects.Poi;
import com.beldario.appid0.services.ConfigService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.mapsforge.map.datastore.MapDataStore;
import org.oscim.android.MapPreferences;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * The activity registers itself as the listener for location updates, scale gestures, marker-layer
 * gestures and the binder's string events. Subclasses must supply loadMarkerData and
 * isDirectionsPanelAdded.
 */
public abstract class OpenGlMapActivity extends BaseMapActivity implements LocationListener, ScaleGestureDetector.OnScaleGestureListener, StringEventListener, StepListener, ItemizedLayer.OnItemGestureListener {

    /**
     * Recreated by every applyOfflinePath call. It stays null until a map file has been applied,
     * which is why most methods check map or mapView first.
     */
    protected MapView mapView;
    /**
     * The Map of mapView. It is null when neither the region file nor the world map could be
     * applied.
     */
    protected Map map;
    /**
     * Saved in onPause and loaded in resumeMapView. applyMapInfo clears it each time a map file
     * with valid info is applied.
     */
    MapPreferences mapPreferences;
    protected DownloadButton downloadButton;
    /**
     * One of the four search-state values checked by isGetMarkersFromSearch. While it is true,
     * refreshAllMarkers only refilters the rows it already has instead of querying the default
     * categories again.
     */
    protected boolean fromSearch;

    /**
     * Created disabled in applyOfflinePath. updateLocationLayer enables it and onPause disables it
     * again.
     */
    private LocationLayer locationLayer;

//region Layers

    private ItemizedLayer<MarkerItem> markerLayer;
    /**
     * Holds the highlight ring for the tapped or long-pressed item. It is built with a null
     * gesture listener, so taps on the highlight itself are not reported back to this activity.
     */
    private ItemizedLayer<MarkerItem> selectedLayer;
    /**
     * Items here get the description "favorite", which onItemTap uses to send the lookup to
     * favoriteMarkers instead of the shown rows.
     */
    private ItemizedLayer<MarkerItem> favoriteLayer;
    /**
     * Filled by addTransportHubs on a worker thread with transport and best-attraction markers,
     * then emptied when the zoom drops below 9.
     */
    private ItemizedLayer<MarkerItem> transportLayer;
    /**
     * Only emptied and dropped here, by clearLayers.
     */
    private ItemizedLayer<MarkerItem> searchLayer;
//endregion
//region Bitmaps
   private AndroidBitmap azsBitmap;
   /**
    * The category icons are converted once in onCreate. Each stays null if drawableToBitmap ran
    * out of memory while building it.
    */
   private AndroidBitmap cafeBitmap;
   private AndroidBitmap restBitmap;
   private AndroidBitmap pharmaBitmap;
   private AndroidBitmap marketBitmap;
   private AndroidBitmap beachBitmap;
    /**
     * Rows of the user table marked favorite for the current appId, loaded by loadFavoriteMarkers.
     * favoriteIds mirrors their server ids.
     */
    protected SparseArray<HashMap<String, String>> favoriteMarkers;
   private AndroidBitmap attractionBitmap;
   /**
    * Used instead of attractionBitmap when a row's ratingPlus reaches ratingLimit.
    */
   private AndroidBitmap bestAttractionBitmap;
//endregion
    private SparseArray<HashMap<String, String>> markersData = null;
    /**
     * Together with markersData (the rows shown by the current addMarkersToLayer run), this holds
     * the rows of the previous run. Comparing the two lets unchanged markers stay on the layer
     * while vanished ones are removed.
     */
    private SparseArray<HashMap<String, String>> previousMarkersData = null;
    /**
     * Rows of the transport categories plus the best attractions that pass the rating filter. It
     * is built by loadTransportData and read by addTransportHubs and findTransportItem.
     */
    private SparseArray<HashMap<String, String>> transportData;

    /**
     * Tracks which way the 3D button toggles next and which icon it shows.
     */
    private boolean is3D = false;
    private LocationManager locationManager;

    /**
     * The latest fix from onLocationChanged, or a last-known fix seeded by startLocationUpdates.
     * moveToMyPosition can only move the map while it is non-null.
     */
    protected Location lastLocation = null;

    /**
     * Set together with relationName by onRegionFound. openRelations acts only when both are
     * non-empty.
     */
    private String relationAppId = "";
    private String relationName = "";

    /**
     * The search-state strings start empty, but clearSearchState sets them to null, so every check
     * treats null and empty alike.
     */
    protected String selectedServerId = "";
    protected String searchQuery = "";
    protected String searchAddress = "";

    /**
     * Asset folders, indexed by the style level that getRenderTheme resolves. Index 3 is the level
     * chosen automatically for power, non-tablet devices.
     */
    private String[] styleLevels = {"very_low", "low", "middle", "high", "high_buildings_very_low"};
    /**
     * Indexed by the "saved_map_style" preference, which toggleMapStyle flips between 0 and 1.
     */
    private String[] styleFiles = {"my_style_poi.xml", "my_style_no_poi.xml"};

    /**
     * The region start position computed by applyMapInfo. goToMapCenter does nothing while it is
     * null, even when a savedPosition exists.
     */
    private MapPosition pendingPosition;
    /**
     * Restored from the saved instance state in onCreate. When set, goToMapCenter uses it instead
     * of pendingPosition. A "refresh_map" intent resets it so that the new region opens at its own
     * centre.
     */
    private MyGeoPoint savedPosition = null;

    /**
     * Route, alternative route and track paths. The code here only clears them, in clearPaths.
     */
    private PathLayer pathLayer = null;
    private PathLayer altPathLayer = null;
    private PathLayer trackPathLayer = null;

    /**
     * When true, category markers get their category icon in addMarkerItem and are hidden outside
     * their from..to zoom range in filterMarkersInView.
     */
    protected boolean poiFilterEnabled = false;
    /**
     * The last level passed to setLevel. The marker filters and addTransportHubs read this field,
     * not the live map zoom, so a zoom change only takes effect through setLevel.
     */
    private int currentZoom = 0;

    /**
     * Placeholders until loadDefaultMarkers swaps in the matching entries of poiConfigs. From then
     * on they are the same objects as the list entries, so setMapId also changes the config
     * entries.
     */
    protected Poi azsPoi = new Poi();
    protected Poi cafePoi = new Poi();
    protected Poi restPoi = new Poi();
    protected Poi pharmaPoi = new Poi();
    protected Poi marketPoi = new Poi();
    protected Poi beachPoi = new Poi();
    protected Poi attractionPoi = new Poi();
    protected Poi bestAttractionPoi = new Poi();
    /**
     * The transport categories are swapped in the same way by loadTransportData.
     */
    private Poi trailPoi = new Poi();
    private Poi airportPoi = new Poi();
    private Poi ferryPoi = new Poi();
    private Poi stationPoi = new Poi();
    private Poi trail2Poi = new Poi();
    private Poi busPoi = new Poi();
    /**
     * Fed by the touch override of the MapView created in applyOfflinePath. It is created in
     * onCreate, so touches before that are only handled by the map itself.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Database file queried for the default markers. loadDefaultMarkers returns early while it is
     * empty.
     */
    protected String mainDbFile = "";
    /**
     * The one language accepted next to "zz" in the default-marker query.
     */
    protected String defaultLang = "en";

    /**
     * Server ids that addMarkersToLayer skips, so a favorite is drawn only once, by favoriteLayer.
     */
    protected HashSet<String> favoriteIds = new HashSet<>();

    /**
     * True while a transport worker thread runs. It is released at the end of addTransportHubs, on
     * its early exits, on exceptions, and when the zoom drops below 9.
     */
    private boolean transportWaiter = false;
    /**
     * Records a transport refresh that arrived while a worker was busy, so addTransportHubs can
     * replay it once.
     */
    private boolean transportRefreshPending = false;
    /**
     * Starts empty. loadConfig replaces it from the JSON config or from loadDefaultConfig, and it
     * is null only briefly after a parse failure.
     */
    private ArrayList<Poi> poiConfigs = new ArrayList<>();

    /**
     * Precision of the coordinate prefix filter in loadDefaultMarkers. -1 turns the filter off, 1
     * keeps one decimal, and any other value keeps whole degrees.
     */
    private int accuracy = -1;
    /**
     * Starts at 9 and is only ever lowered, by setPoiMapId. At or below this level the default
     * markers are cleared instead of queried.
     */
    private int minDefZoom = 9;
    /**
     * Rating threshold from "rating_limits" for the persisted language. It stays 100 when the
     * config has no entry for that language.
     */
    private int ratingLimit = 100;

    /**
     * True when a new region check may be scheduled. It stays false while a check is pending, and
     * checkRegionAtCenter sets it back.
     */
    private boolean downloadWaiter = true;
    /**
     * Gate for startAsyncUpdateMarkers. addMarkersToLayer sets it back when it finishes or finds
     * nothing to show.
     */
    private boolean markersWaiter = true;
    /**
     * Set when reloadDefaultMarkers is called while its worker runs. It is replayed once at the
     * end of addMarkersToLayer.
     */
    private boolean refreshPending = false;

    /**
     * Gate for the worker thread of reloadDefaultMarkers, cleared when the worker starts and set
     * again by addMarkersToLayer.
     */
    private boolean defMarkersWaiter = true;

    /**
     * Shows the map controls only when the region's offline map file exists on disk, and hides
     * them otherwise. Unlike loadMapOrDownload, it does not check storage permission and does not
     * fall back to the world map.
     */
    public void updateDownloadButtons() {
        String mapFilePath = getOfflineMapPath();
        File mapFile = new File(mapFilePath);
        if (mapFile.exists()) {
            showTopButtons(false);
            showZoomButtons();
            showMyPositionButton();
        } else {
            hideTopButtons(false);
            hideZoomButtons();
            hideMyPositionButton();
        }
    }

    /**
     * Empties the favorite layer and redraws. favoriteMarkers and favoriteIds are left as they
     * are, so addFavoritesToMap can refill the layer later.
     */
    @Override
    public void clearFavoriteLayer() {
        if (favoriteLayer != null && map != null) {
            favoriteLayer.removeAllItems();
            map.updateMap(true);
        }
    }

    /**
     * Clears whichever of the three route paths exist. onPause calls it once location permission
     * is confirmed.
     */
    protected void clearPaths() {
        if (pathLayer != null) {
            pathLayer.clearPath();
        }
        if (altPathLayer != null) {
            altPathLayer.clearPath();
        }
        if (trackPathLayer != null) {
            trackPathLayer.clearPath();
        }
    }

    /**
     * On API 23 and later, a missing fine-location grant starts the system request and returns
     * false. The answer arrives in onRequestPermissionsResult under code 113, which calls
     * moveToMyPosition again on success. Below API 23 it returns true without checking.
     */
    protected boolean checkLocationPermission() {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermissions != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 113);
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }

    /**
     * Needs either fine or coarse location. Without both it returns before touching the provider,
     * so lastLocation stays as it was.
     */
    private void startLocationUpdates() {
        int hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarsePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!(hasFineLocationPermission == PackageManager.PERMISSION_GRANTED || hasCoarsePermission == PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // A last-known fix is taken only while no fix is known yet, first from GPS and then from
        // the network provider. This lets the location layer show a position before the first live
        // update arrives.
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.d("OpenGlActivity", "Last location from GPS: " + lastLocation);
            updateLocationLayer(lastLocation);
        }
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.d("OpenGlActivity", "Last location from Network: " + lastLocation);
            updateLocationLayer(lastLocation);
        }
        // Unregistering first keeps repeated calls, from onResume and moveToMyPosition, from
        // stacking listeners on the same providers.
        locationManager.removeUpdates(this);
        // Only enabled providers are listed. A minimum time and distance of zero deliver every
        // update to onLocationChanged.
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    /**
     * Doubles the scale, which is one zoom level, over 250 ms, and never goes past level 20. The
     * POI check uses the level before the zoom (16 or more), and setLevel is posted 250 ms later
     * so that it reads the level after the animation.
     */
    private void zoomIn() {
        MapPosition mapPosition = map.getMapPosition();
        if (mapPosition.getZoomLevel() >= 16) {
            showPoiOrHouseNumbers("setPlusZoom");
        }
        if (mapPosition.getZoomLevel() < 20) {
            map.animator().animateZoom(250, 2, 0, 0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLevel(map.getMapPosition().getZoomLevel());
                }
            }, 250);
        }
    }

    /**
     * Halves the scale over 250 ms, stopping once the level is 5 or less. The POI button is hidden
     * based on the old level. For example, zooming out from 17 hides it, because the map ends at
     * 16, below the level 17 that checkPoiOrHouseNumbers needs.
     */
    private void zoomOutLevel() {
        MapPosition mapPosition = map.getMapPosition();
        Log.d("Test", "Previous level = " + mapPosition.getZoomLevel());
        if (mapPosition.getZoomLevel() <= 17) {
            hidePoiButton();
        }
        if (mapPosition.getZoomLevel() > 5) {
            map.animator().animateZoom(250, 0.5, 0, 0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("Test", "postDelayed");
                    setLevel(map.getMapPosition().getZoomLevel());
                }
            }, 250);
        }
    }

    /**
     * Entering 3D first jumps to level 17 and then animates a 65 degree tilt. Leaving 3D only
     * animates the tilt back to 0 and keeps the current zoom.
     */
    private void toggle3D() {
        if (is3D) {
            setTilt(0.0f);
            is3D = false;
            setThreeDIcon(R.drawable.ic_3d);
        } else {
            setZoomLevel(17);
            setTilt(65.0f);
            is3D = true;
            setThreeDIcon(R.drawable.ic_2d);
        }
    }

    /**
     * Picks a zoom level from the larger of the latitude and longitude spreads in degrees, with
     * larger spreads giving lower levels. For example, spreads of 0.3 and 0.1 give 0.3, which
     * falls in [0.23, 0.45) and yields 10. A spread below 0.056 yields 12, and 256 or more yields
     * 1.
     */
    private int zoomForDistance(double latA, double latB, double lonA, double lonB) {
        double maxDistance = (latA - latB) > (lonA - lonB) ? (latA - latB) : (lonA - lonB);
        // getMarkersCenter passes the maximum before the minimum, so both differences are already
        // non-negative when it is the caller.
        maxDistance = Math.abs(maxDistance);
        Log.d("OpenGlActivity", "maxDistance= " + maxDistance);
        int currentZoom;
        if (maxDistance < 0.056d) {
            currentZoom = 12;
        } else if (maxDistance >= 0.056d && maxDistance < 0.23d) {
            currentZoom = 11;
        } else if (maxDistance >= 0.23d && maxDistance < 0.45d) {
            currentZoom = 10;
        } else if (maxDistance >= 0.45d && maxDistance < 0.9d) {
            currentZoom = 9;
        } else if (maxDistance >= 0.9d && maxDistance < 4d) {
            currentZoom = 8;
        } else if (maxDistance >= 4d && maxDistance < 8d) {
            currentZoom = 7;
        } else if (maxDistance >= 8d && maxDistance < 16d) {
            currentZoom = 6;
        } else if (maxDistance >= 16d && maxDistance < 32d) {
            currentZoom = 5;
        } else if (maxDistance >= 32d && maxDistance < 64d) {
            currentZoom = 4;
        } else if (maxDistance >= 64d && maxDistance < 128d) {
            currentZoom = 3;
        } else if (maxDistance >= 128d && maxDistance < 256d) {
            currentZoom = 2;
        } else {
            currentZoom = 1;
        }
        return currentZoom;
    }

    /**
     * A null location still enables the layer and redraws it, keeping any position set earlier.
     */
    private void updateLocationLayer(Location location) {
        if (locationLayer != null) {
            locationLayer.setEnabled(true);
            if (location != null) {
                locationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
            if (map != null) {
                map.updateMap(true);
            }
        }
    }

    /**
     * Draws a drawable at its intrinsic size into a new ARGB bitmap. It returns null when memory
     * runs out, so every caller must accept null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap markerBitmap = null;
        try {
            markerBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError ignored) {}
        return markerBitmap;
    }

    /**
     * Builds a transparent 150 x 17 dp bitmap with the icon at the top left and the title to its
     * right, in 12 dp black text with a white outline. At density 2 this gives 300 x 34 px, text
     * of 24 px, an outline of 24 / 5 = 4 px, and text starting at x = 34 px.
     */
    private Bitmap drawLabeledBitmap(Drawable drawable, String title) {
        Bitmap markerBitmap = null;
        try {
            int widthDef = 150;
            int heightDef = 17;
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDef, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDef, getResources().getDisplayMetrics());
            markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            android.graphics.Paint background = new android.graphics.Paint();
            background.setColor(Color.TRANSPARENT);
            background.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawPaint(background);
            android.graphics.Paint textPaint = new android.graphics.Paint();
            textPaint.setColor(Color.BLACK);
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            textPaint.setTextSize(textSize);
            Rect textRect = new Rect();
            canvas.getClipBounds(textRect);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // getTextBounds overwrites the clip bounds read just before, so only the text height
            // is used. The baseline sits at the bitmap height minus half the text height.
            textPaint.getTextBounds(title, 0, title.length(), textRect);
            float y = height - textRect.height() / 2.0f;
            Paint outlinePaint = new Paint();
            outlinePaint.setStyle(android.graphics.Paint.Style.STROKE);
            int outlineStroke = textSize / 5;
            outlinePaint.setStrokeWidth(outlineStroke);
            outlinePaint.setTextSize(textSize);
            outlinePaint.setColor(Color.WHITE);
            // The white stroke is drawn first and the black fill over it, which outlines the text.
            // The x offset equals the bitmap height, leaving a square space on the left for the
            // icon.
            canvas.drawText(title, height, y, outlinePaint);
            canvas.drawText(title, height, y, textPaint);
            int imageOffset = 0;
            // The icon keeps its intrinsic size and is not scaled, so a drawable taller than the
            // bitmap is cut off.
            drawable.setBounds(imageOffset, imageOffset, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError ignored) {}
        return markerBitmap;
    }

    /**
     * Loads the rows of the given map id and language, keeps those that pass filterByRating, and
     * appends them to transportData, which it then returns. If transportData is null, the selected
     * rows are not kept and null is returned.
     */
    private SparseArray<HashMap<String, String>> selectBestAttractions(DbManager dbManager, String[] fields, String mapId, String lang) {
        String selection_markers = "map_id=? AND lang=?";
        String[] args_markers = {mapId, lang};
        SparseArray<HashMap<String, String>> newData = dbManager.select(fields, selection_markers, args_markers, null, null, "id", null);
        Log.d("OpenGlActivity", "Best attractions size 1: " + newData.size());
        if (newData.size() > 0) {
            newData = filterByRating(newData);
            Log.d("OpenGlActivity", "Best attractions size 2: " + newData.size());
            if (transportData != null) {
                for (int i = 0; i < newData.size(); i++) {
                    transportData.append(transportData.size(), newData.get(i));
                }
            }
        }
        return transportData;
    }

    /**
     * Returns the name of the stored address nearest to a point, or "" when none lies within 100
     * m. The coordinates are cut to two decimals and used as prefix MATCH terms on the full-text
     * address table, and INTERSECT keeps rows that match both. For example, 41.3794, -2.1702
     * become "41.37*" and "2.17*".
     */
    private String findNearestAddress(double lat, double lon) {
        Location locationA = new Location("provider");
        int result = 0;
        float minDistance = -1;

        DecimalFormat formatter = new DecimalFormat("#.00");
        // DOWN truncates instead of rounding, turning 41.379 into 41.37, so the prefix covers
        // every stored value in that 0.01 degree band. For negative values it truncates toward
        // zero.
        formatter.setRoundingMode(RoundingMode.DOWN);
        String latFormatted = formatter.format(lat);
        String lngFormatted = formatter.format(lon);

        String[] args = new String[]{latFormatted + "*", lngFormatted + "*"};
        args[0] = args[0].replace(",", ".");
        // A locale decimal comma becomes a dot and the minus sign is dropped. Points with the same
        // digits but the opposite sign therefore also match, and the distance check below sorts
        // them out.
        args[0] = args[0].replace("-", "");
        args[1] = args[1].replace(",", ".");
        args[1] = args[1].replace("-", "");

        locationA.setLatitude(lat);
        locationA.setLongitude(lon);
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this, "OpenGlActivity");
        SparseArray<Address> addresses = new SparseArray<>();
        AddressVirtualTable addressTable = new AddressVirtualTable(this, dbFileName);
        String[] fields = new String[]{"msa_address", "latitude", "longitude"};
        if (addressTable.isTableExistsWithoutCreating()) {
            SQLiteDatabase database = addressTable.getReadableDatabase();
            String SQL = "SELECT * FROM addr_search_virtual " +
                    "WHERE latitude MATCH '" + args[0] + "' " +
                    "INTERSECT " +
                    "SELECT * FROM addr_search_virtual " +
                    "WHERE longitude MATCH '" + args[1] + "'";
            Cursor cursor = database.rawQuery(SQL, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int rowIndex = 0;
                    do {
                        Address item = new Address();
                        for (int i = 0; i < fields.length; i++) {
                            if (fields[i].equals("msa_address")) {
                                item.setName(cursor.getString(cursor.getColumnIndex(fields[i])));
                            } else if (fields[i].equals("latitude")) {
                                item.setLatitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(fields[i]))));
                            } else if (fields[i].equals("longitude")) {
                                item.setLongitude(Double.valueOf(cursor.getString(cursor.getColumnIndex(fields[i]))));
                            }
                        }
                        Location locationB = new Location("provider");
                        locationB.setLatitude(item.getLatitude());
                        locationB.setLongitude(item.getLongitude());
                        // Location.distanceTo gives the distance in metres, so the limit below is
                        // 100 m.
                        float distance = locationA.distanceTo(locationB);
                        // minDistance starts at -1, so the first row always becomes the current
                        // best; only a nearer row replaces it.
                        if (minDistance == -1 || distance < minDistance) {
                            minDistance = distance;
                            result = rowIndex;
                        }
                        addresses.put(rowIndex, item);
                        rowIndex++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // addresses.size() > result is false only when no row was read, because result indexes
            // a row that was stored.
            if (addresses.size() > result && minDistance < 100) {
                addressTable.closeDatabase();
                return addresses.get(result).getName();
            }
        }
        addressTable.closeDatabase();
        return "";
    }

    /**
     * Joins one placeholder per non-null id with OR. For example, three ids give "map_id=? OR
     * map_id=? OR map_id=?", and callers wrap the result in parentheses before adding the language
     * clause.
     */
    private String buildMapIdSelection(ArrayList<String> mapIds) {
        String selection = "";
        for (int i = 0; i < mapIds.size(); i++) {
            String mapId = mapIds.get(i);
            if (mapId != null) {
                if (i == mapIds.size() - 1) {
                    selection += "map_id=?";
                } else {
                    selection += "map_id=? OR ";
                }
            }
        }
        Log.d("OpenGlActivity", "Selection: " + selection);
        return selection;
    }

    /**
     * Stores a long-pressed or sent point in the user table and makes it the selected point.
     * Earlier non-favorite user points are deleted first, so only the latest unsaved point
     * remains. An empty name becomes the coordinates to four decimals, such as "41.3794, 2.1702".
     * The HashMap repeats the stored values as strings, the form that the info window and
     * selection code read.
     */
    private void addUserPoint(double lat, double lon, String name, String address) {
        // A random int, which can be negative, serves as the server id so the point can be matched
        // like any other row.
        int SERVER_ID = new Random().nextInt();
        int USER_POINT = 1;
        UserTable userTable = new UserTable(this);
        userTable.createTableIfNotExists();
        String deleteSelection = "favorite=? AND user_point=?";
        String[] deleteSelectionArgs = new String[]{"0", String.valueOf(USER_POINT)};
        userTable.delete(deleteSelection, deleteSelectionArgs);

        ContentValues contentValues = new ContentValues();
        contentValues.put("server_id", SERVER_ID);

        if (!name.isEmpty()) {
            contentValues.put("name", name);
        } else {
            String latFormatted = String.format("%.4f", lat);
            String lngFormatted = String.format("%.4f", lon);
            contentValues.put("name", latFormatted + ", " + lngFormatted);
        }

        contentValues.put("country", "");
        contentValues.put("city", "");

        if (address != null) {
            contentValues.put("address", address);
        } else {
            contentValues.put("address", "");
        }

        contentValues.put("icon_url", "");
        contentValues.put("latitude", lat);
        contentValues.put("longitude", lon);
        contentValues.put("more_info_url", "");

        int FAVORITE = 0;
        contentValues.put("favorite", FAVORITE);
        contentValues.put("user_point", USER_POINT);

        contentValues.put("description", "");
        userTable.insert(contentValues);
        userTable.closeDatabase();

        HashMap<String, String> item = new HashMap<>();
        item.put("server_id", String.valueOf(SERVER_ID));

        if (!name.isEmpty()) {
            item.put("name", name);
        } else {
            String latFormatted = String.format("%.4f", lat);
            String lngFormatted = String.format("%.4f", lon);
            item.put("name", latFormatted + ", " + lngFormatted);
        }

        item.put("country", "");
        item.put("city", "");

        if (address != null) {
            item.put("address", address);
        } else {
            item.put("address", "");
        }

        item.put("icon_url", "");
        item.put("latitude", String.valueOf(lat));
        item.put("longitude", String.valueOf(lon));
        item.put("more_info_url", "");

        item.put("favorite", String.valueOf(FAVORITE));
        item.put("user_point", String.valueOf(USER_POINT));

        item.put("description", "");
        // setSelectedPoint also fills selectedServerId. That makes refreshAllMarkers refilter the
        // existing rows instead of querying the default categories again.
        setSelectedPoint(item);
    }

    /**
     * Animates to the given bearing over 250 ms, keeping the current position, zoom and tilt.
     */
    private void setBearing(float bearing) {
        MapPosition mapPosition = map.getMapPosition();
        mapPosition.setBearing(bearing);
        int animDuration = 250;
        map.animator().animateTo(animDuration, mapPosition);
    }

    /**
     * Adds one marker row to markerLayer and skips rows whose coordinates do not parse. The icon
     * comes from the supplied bitmap in tourist mode. With poiFilterEnabled, the icon of the
     * category with a matching map id is used, and later checks override earlier ones. In all
     * other cases the layer's default pin is used.
     */
    private void addMarkerItem(int i, HashMap<String, String> hashMap, Bitmap bitmap) {
        String latString = hashMap.get("latitude");
        double lat;
        try {
            lat = Double.valueOf(latString);
        } catch (NumberFormatException exception) {
            return;
        }
        String lonString = hashMap.get("longitude");
        double lon;
        try {
            lon = Double.valueOf(lonString);
        } catch (NumberFormatException exception) {
            return;
        }
        String mapId = hashMap.get("map_id");
        String serverId = hashMap.get("server_id");
        // The title holds server_id and the description holds map_id. onItemTap reads both back to
        // find the row again.
        MarkerItem markerItem = new MarkerItem(serverId, mapId, new GeoPoint(lat, lon));

        if (touristMode) {
            AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
            MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            markerItem.setMarker(markerSymbol);
        }
        // With poiFilterEnabled, every row needs a map_id, since equals is called on it.
        if (poiFilterEnabled && azsPoi != null && mapId.equals(azsPoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(azsBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && cafePoi != null && mapId.equals(cafePoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(cafeBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && restPoi != null && mapId.equals(restPoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(restBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && pharmaPoi != null && mapId.equals(pharmaPoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(pharmaBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && marketPoi != null && mapId.equals(marketPoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(marketBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && beachPoi != null && mapId.equals(beachPoi.getMapId())) {
            markerItem.setMarker(new MarkerSymbol(beachBitmap, MarkerSymbol.HotspotPlace.CENTER, true));
        }
        if (poiFilterEnabled && attractionPoi != null && mapId.equals(attractionPoi.getMapId())) {
            // An attraction whose ratingPlus reaches ratingLimit gets the best-attraction icon,
            // and a missing or non-numeric rating counts as 0. For example, with a limit of 100,
            // "140" picks bestAttractionBitmap and "abc" keeps attractionBitmap.
            String rating = hashMap.get("ratingPlus");
            int ratingInt = 0;
            try {
                ratingInt = Integer.parseInt(rating);
            } catch (NumberFormatException exception) {
            }
            AndroidBitmap attractionBitmapFin = attractionBitmap;
            if (ratingInt >= ratingLimit) {
                attractionBitmapFin = bestAttractionBitmap;
            }
            markerItem.setMarker(new MarkerSymbol(attractionBitmapFin, MarkerSymbol.HotspotPlace.CENTER, true));
        }

        // Errors from the layer are logged and end the call before the redraw.
        try {
            markerLayer.addItem(markerItem);
        } catch (IndexOutOfBoundsException exception) {
            Log.e("OpenGlActivity", "IndexOutOfBoundsException: " + exception.getMessage());
            return;
        } catch (NullPointerException exception) {
            Log.e("OpenGlActivity", "NullPointerException: " + exception.getMessage());
            return;
        }

        map.updateMap(true);
    }

    /**
     * The layer callback passes a plain Object. markerLayer, transportLayer and favoriteLayer hold
     * only MarkerItems, which makes the cast hold for the layers that use this activity as their
     * listener.
     */
    @Override
    public boolean onItemSingleTapUp(int i, Object o) {
        return onItemTap(i, (MarkerItem) o);
    }

    /**
     * Forwards to onItemLongPressed, which returns false here, so long presses on markers are not
     * consumed.
     */
    @Override
    public boolean onItemLongPress(int i, Object o) {
        return onItemLongPressed(i, (MarkerItem) o);
    }

    /**
     * The address found is used both as the name and as the address. With nothing within 100 m,
     * the name is empty and addUserPoint names the point by its coordinates. Any failure is shown
     * as a toast and reported to Flurry.
     */
    private void handleLongPress(GeoPoint point) {
        try {
            String name = findNearestAddress(point.getLatitude(), point.getLongitude());
            addUserPoint(point.getLatitude(), point.getLongitude(), name, name);
        } catch (Exception exception) {
            Toast.makeText(OpenGlMapActivity.this, "Long press error", Toast.LENGTH_SHORT).show();
            FlurryAgent.onError("OpenGlActivity", "Long press error", exception);
        }
    }

    /**
     * Without a map, markersWaiter is set so that the next startAsyncUpdateMarkers can start a
     * refresh.
     */
    private void removeMarkerItem(MarkerItem markerItem) {
        if (map == null) {
            markersWaiter = true;
        } else if (map.layers() == null) {
            markersWaiter = true;
        } else {
            try {
                markerLayer.removeItem(markerItem);
            } catch (IndexOutOfBoundsException exception) {
                Log.e("OpenGlActivity", "IndexOutOfBoundsException: " + exception.getMessage());
            } catch (NullPointerException exception) {
                Log.e("OpenGlActivity", "NullPointerException: " + exception.getMessage());
            }
        }
    }

    /**
     * Fits the map file's bounding box into a virtual view 4 tiles wide and 4 tiles high to get a
     * start position and zoom. It then applies that position through goToMapCenter and clears the
     * stored preferences that resumeMapView would otherwise load.
     */
    private void applyMapInfo(MapInfo info) {
        pendingPosition = new MapPosition();
        int width = 4 * Tile.SIZE;
        int height = 4 * Tile.SIZE;
        pendingPosition.setByBoundingBox(info.boundingBox, width, height);
        goToMapCenter();
        mapPreferences.clear();
    }

    /**
     * Schedules checkRegionAtCenter 1.5 s later on a private looper thread, so that a drag does not trigger
     * a region check for every move event. downloadWaiter blocks new checks until checkRegionAtCenter sets
     * it back. The looper quits after the check, so that its thread ends.
     */
    private void scheduleRegionCheck(boolean visible) {
        if (this.downloadWaiter && hasStoragePermission() && isInsideRegion()) {
            this.downloadWaiter = false;
            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                    final boolean visible1 = visible;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkRegionAtCenter(visible1);
                            Looper.myLooper().quit();
                        }
                    }, 1500);
                    Looper.loop();
                }
            }).start();
        }
    }

    /**
     * Appends array2 after array1. For example, {"5","7"} and {"zz","en"} give
     * {"5","7","zz","en"}, in the same order as the placeholders in "(map_id=? OR map_id=?) AND
     * (lang=? OR lang=?)".
     */
    private String[] concatArrays(String[] array1, String[] array2) {
        int lengthArray1 = array1.length;
        int lengthArray2 = array2.length;
        String[] result = new String[lengthArray1 + lengthArray2];
        System.arraycopy(array1, 0, result, 0, lengthArray1);
        System.arraycopy(array2, 0, result, lengthArray1, lengthArray2);
        return result;
    }

    /**
     * Reads the per-app config from internal storage, or the bundled details.json asset when that
     * file does not exist. It then applies the keys accuracy, best_attraction, rating_limits for
     * the persisted language, and config, the category list. A missing key leaves its field
     * unchanged. A parse failure sets poiConfigs to null, and a null or empty list is replaced by
     * loadDefaultConfig, so the list is non-empty afterwards.
     */
    private void loadConfig() {
        InputStream is = null;
        BufferedReader br = null;
        String fileName = getFilesDir().getAbsolutePath() + "/config2_" + appId + ".json";
        File file = new File(fileName);
        try {
            if (file.exists()) {
                Log.d("OpenGlActivity", "Config exist");
                is = new FileInputStream(file);
            } else {
                AssetManager assetManager = getAssets();
                is = assetManager.open("details.json");
            }
            // Lines are joined without separators, which JSON parsing does not mind.
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
            String configString = content.toString();
            Log.d("OpenGlActivity", "Config json: " + configString);

            JsonParser parser = new JsonParser();
            JsonObject configObject = parser.parse(configString).getAsJsonObject();
            JsonElement accuracyElement = configObject.get("accuracy");
            Log.d("OpenGlActivity", "accuracyElement: " + accuracyElement);
            if (accuracyElement != null) {
                accuracy = accuracyElement.getAsInt();
            }
            JsonElement bestAttractionElement = configObject.get("best_attraction");
            Gson gson = new Gson();
            if (bestAttractionElement != null) {
                bestAttractionPoi = gson.fromJson(bestAttractionElement, Poi.class);
            }
            JsonElement ratingElement = configObject.get("rating_limits");
            if (ratingElement != null) {
                String lang = helper.getPersistLang();
                // Only the limit for the persisted language is used. Other languages in
                // rating_limits are ignored.
                JsonElement ratingLimitElement = ratingElement.getAsJsonObject().get(lang);
                if (ratingLimitElement != null) {
                    ratingLimit = ratingLimitElement.getAsInt();
                }
            }
            Log.d("OpenGlActivity", "ratingLimit: " + ratingLimit);
            JsonElement configElement = configObject.get("config");
            if (configElement != null) {
                Log.d("OpenGlActivity", "configElement: " + configElement);
                Type listType = new TypeToken<ArrayList<Poi>>() {
                }.getType();
                poiConfigs = gson.fromJson(configElement, listType);
            }
        } catch (IllegalStateException exception) {
            Log.e("OpenGlActivity", "IllegalStateException: " + exception.getMessage());
            // Values read before the failure, such as accuracy or ratingLimit, are kept.
            poiConfigs = null;
        } catch (Exception exception) {
            Log.e("OpenGlActivity", "Exception: " + exception);
            poiConfigs = null;
        } finally {
            // Closing the reader also closes the wrapped stream.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException exception) {
                    Log.e("OpenGlActivity", "IOException 2: " + exception.getMessage());
                }
            }
        }

        if (poiConfigs == null || poiConfigs.size() == 0) {
            Log.d("OpenGlActivity", "loadDefaultConfig");
            loadDefaultConfig();
        }

        // The list is serialized only so it can be logged.
        Gson gson = new Gson();
        String json = gson.toJson(poiConfigs);
        Log.d("OpenGlActivity", "Test json: " + json);
    }

    /**
     * The fallback category list used when the config yields no categories. Each entry pairs a
     * type id with the zoom values the Poi constructor takes. loadDefaultMarkers and
     * loadTransportData match these type ids against the map table.
     */
    private void loadDefaultConfig() {
        if (poiConfigs != null) {
            poiConfigs.clear();
        } else {
            poiConfigs = new ArrayList<>();
        }
        poiConfigs.add(new Poi("27", 13, 0, 0, 0));
        poiConfigs.add(new Poi("11", 14, 0, 0, 0));
        poiConfigs.add(new Poi("1", 14, 0, 0, 0));
        poiConfigs.add(new Poi("6", 14, 0, 0, 0));
        poiConfigs.add(new Poi("16", 14, 0, 0, 0));
        poiConfigs.add(new Poi("20", 9, 0, 0, 0));
        poiConfigs.add(new Poi("4", 15, 0, 0, 0));
        poiConfigs.add(new Poi("8", 12, 13, 14, 0));
        poiConfigs.add(new Poi("51", 10, 10, 11, 0));
        poiConfigs.add(new Poi("18", 12, 13, 14, 0));
        poiConfigs.add(new Poi("19", 0, 0, 9, 0));
        poiConfigs.add(new Poi("103", 0, 0, 11, 0));
        poiConfigs.add(new Poi("105", 12, 13, 14, 0));
    }

    /**
     * The world map sits in internal storage and serves as loadMapOrDownload's fallback when the
     * region file cannot be used.
     */
    private String getWorldMapPath() {
        return getFilesDir() + File.separator + "world.map";
    }

    private boolean worldMapExists() {
        String worldMapPath = getWorldMapPath();
        File file = new File(worldMapPath);
        boolean result = false;
        if (file.exists()) {
            result = true;
            Log.d("OpenGlActivity", "World map exist");
            Log.d("OpenGlActivity", "Can read: " + file.canRead());
        }
        return result;
    }

    /**
     * Needs location permission; otherwise the request is started and the answer comes back
     * through onRequestPermissionsResult. A disabled GPS only produces a warning. Without a known
     * fix, updates are started, which may seed lastLocation at once, so the second check can still
     * move the map to level 17.
     */
    private void moveToMyPosition() {
        if (checkLocationPermission()) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(OpenGlMapActivity.this, "GPS is disabled", Toast.LENGTH_LONG).show();
            }
            Log.d("OpenGlActivity", "lastLocation: " + lastLocation);
            if (lastLocation == null) {
                startLocationUpdates();
                Toast.makeText(OpenGlMapActivity.this, "Your location is not found", Toast.LENGTH_LONG).show();
            }
            if (lastLocation != null && map != null) {
                MapPosition mapPosition = map.getMapPosition();
                mapPosition.setPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                int zoom = 17;
                mapPosition.setZoomLevel(zoom);
                setLevel(zoom);
                int duration = 250;
                map.animator().animateTo(duration, mapPosition);
            }
        }
    }

    /**
     * Opens the neighbouring region found by onRegionFound, through the binder, and logs a
     * "relations" event first.
     */
    private void openRelations() {
        if (relationAppId != null && !relationAppId.isEmpty()) {
            if (relationName != null && !relationName.isEmpty()) {
                sendEvent("relations", "open app", relationAppId);
                binderManager.openRegion(this, this, relationAppId, relationName, null, BindHelper.ClickSource.MapBinding);
            }
        }
    }

    /**
     * Returns the centre of the bounding box of the markerData rows whose coordinates parse,
     * together with a zoom from zoomForDistance. For example, latitudes 41.30 to 41.50 and
     * longitudes 2.00 to 2.10 give the centre 41.40, 2.05 and a spread of 0.2, hence zoom 11. The
     * bounds start at the int extremes, so the first valid row sets both its minimum and its
     * maximum.
     */
    private MyGeoPoint getMarkersCenter() {
        double minLat = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;
        double minLong = Integer.MAX_VALUE;
        double maxLong = Integer.MIN_VALUE;
        if (markerData != null) {
            for (int i = 0; i < markerData.size(); i++) {
                HashMap<String, String> hashMap = markerData.get(i);
                double lat, lon;
                try {
                    String latStr = hashMap.get("latitude");
                    lat = Double.valueOf(latStr);
                } catch (NumberFormatException exception) {
                    continue;
                }
                try {
                    String lonStr = hashMap.get("longitude");
                    lon = Double.valueOf(lonStr);
                } catch (NumberFormatException exception) {
                    continue;
                }
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lat > maxLat) {
                    maxLat = lat;
                }
                if (lon < minLong) {
                    minLong = lon;
                }
                if (lon > maxLong) {
                    maxLong = lon;
                }
            }
        }
        double latCenter = (maxLat + minLat) / 2.0;
        double lonCenter = (maxLong + minLong) / 2.0;
        MyGeoPoint myGeoPoint = new MyGeoPoint(latCenter, lonCenter);
        int zoom = zoomForDistance(maxLat, minLat, maxLong, minLong);
        myGeoPoint.setZoom(zoom);
        return myGeoPoint;
    }

    /**
     * For a point sent in through the intent: clears the search state and current markers,
     * suppresses ads, stores and selects the point, and moves to it. scheduleRegionCheck(false)
     * keeps the back container hidden if the point lies outside the region. Any failure is shown
     * only as a toast.
     */
    private void showTargetPoint() {
        if (hasMapTarget()) {
            if (markerData != null) {
                markerData.clear();
            }
            clearSearchState();
            clearMarkerLayer();
            adsSuppressed = true;
            try {
                addUserPoint(latitude, longitude, label, "");
                moveTo(latitude, longitude, zoom);
                showSentPointInfo();
                scheduleRegionCheck(false);
            } catch (Exception e) {
                Toast.makeText(OpenGlMapActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Flips the stored style between the two style files: a stored 0 becomes 1 and any other value
     * becomes 0. The POI icon and the map theme are updated at once.
     */
    private void toggleMapStyle() {
        int defaultValue = 1;
        int styleFile = preferences.loadIntPreferences("saved_map_style");
        if (styleFile == 0) {
            styleFile = defaultValue;
        } else {
            styleFile = 0;
        }
        preferences.saveIntPreferences("saved_map_style", styleFile);
        setPoiIcon(styleFile);
        map.setTheme(getRenderTheme());
    }

    /**
     * Builds the asset path as folder plus "/" plus file. A saved level of 0 means automatic:
     * power, non-tablet devices get index 3, and others use the "style_level" preference. For
     * example, saved level 0 on a power phone with saved_map_style 1 gives
     * "high/my_style_no_poi.xml". Both preferences must stay within the bounds of their arrays.
     */
    private AssetsRenderTheme getRenderTheme() {
        int styleFile = preferences.loadIntPreferences("saved_map_style");
        boolean powerDevice = preferences.loadBooleanPreferences(SplashActivity.powerDeviceKey);
        int styleFolder = preferences.loadIntPreferences("saved_map_style_level");
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int lightDeviceLevel = 3;
        if (powerDevice && !isTablet && styleFolder == 0) {
            styleFolder = lightDeviceLevel;
        } else if (styleFolder == 0) {
            styleFolder = preferences.loadIntPreferences("style_level");
        }
        String folderName = styleLevels[styleFolder];
        String fileName = folderName + "/" + styleFiles[styleFile];
        return new AssetsRenderTheme(this, "", fileName);
    }

    /**
     * Parsed as (powerDevice && !isTablet && level == 0) || level == 3. In effect this is true
     * whenever getRenderTheme resolves to level 3.
     */
    private boolean isHighStyleLevel() {
        boolean powerDevice = preferences.loadBooleanPreferences(SplashActivity.powerDeviceKey);
        int styleFolder = preferences.loadIntPreferences("saved_map_style_level");
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int lightDeviceLevel = 3;
        return powerDevice && !isTablet && styleFolder == 0 || styleFolder == lightDeviceLevel;
    }

    /**
     * Creates the layer only when none exists and a Map does. clearLayers must drop the old
     * reference before a new Map can get its own layer.
     */
    private void initSelectedLayer() {
        if (map != null && selectedLayer == null) {
            org.oscim.backend.canvas.Bitmap mBitmapPoint = AndroidGraphics.drawableToBitmap(getResources(), R.drawable.selected_pin);
            MarkerSymbol mSymbolPoint = new MarkerSymbol(mBitmapPoint, MarkerSymbol.HotspotPlace.CENTER, true);
            List<MarkerItem> mMarkerPoint = new ArrayList<>();
            selectedLayer = new ItemizedLayer<>(map, mMarkerPoint, mSymbolPoint, null);
            map.layers().add(selectedLayer);
        }
    }

    /**
     * Transport icons are anchored at their bottom centre and do not turn with the map. This
     * activity receives their taps.
     */
    private void initTransportLayer() {
        if (transportLayer == null && map != null) {
            org.oscim.backend.canvas.Bitmap mBitmapPoint = AndroidGraphics.drawableToBitmap(getResources(), R.drawable.d_tracker);
            MarkerSymbol mSymbolPoint = new MarkerSymbol(mBitmapPoint, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, false);
            List<MarkerItem> mMarkerPoint = new ArrayList<>();
            transportLayer = new ItemizedLayer<>(map, mMarkerPoint, mSymbolPoint, this);
            map.layers().add(transportLayer);
        }
    }

    /**
     * The favorite icon is not a billboard and uses the centre hotspot. This activity receives
     * taps, and onItemTap recognizes them by the "favorite" description.
     */
    private void initFavoriteLayer() {
        if (favoriteLayer == null && map != null) {
            Bitmap mBitmapPoint = drawableToBitmap(getResources().getDrawable(R.drawable.ic_favorite));
            MarkerSymbol mSymbolPoint = new MarkerSymbol(new AndroidBitmap(mBitmapPoint), MarkerSymbol.HotspotPlace.CENTER, false);
            List<MarkerItem> mMarkerPoint = new ArrayList<>();
            favoriteLayer = new ItemizedLayer<>(map, mMarkerPoint, mSymbolPoint, this);
            map.layers().add(favoriteLayer);
        }
    }

    /**
     * Keeps every row of other map ids. A best-attraction row stays only when its ratingMinus
     * parses to at least ratingLimit. For example, with a limit of 100, "120" stays while "80" or
     * a missing value is dropped. Kept rows are reindexed from 0.
     */
    private SparseArray<HashMap<String, String>> filterByRating(SparseArray<HashMap<String, String>> oldData) {
        SparseArray<HashMap<String, String>> newData = new SparseArray<>();
        for (int i = 0; i < oldData.size(); i++) {
            HashMap<String, String> item = oldData.get(i);
            String mapId = item.get("map_id");
            if (mapId.equals(bestAttractionPoi.getMapId())) {
                String ratingMinus = item.get("ratingMinus");
                Log.d("OpenGlActivity", "ratingMinus: " + ratingMinus);
                int result = 0;
                try {
                    result = Integer.parseInt(ratingMinus);
                } catch (Exception exception) {
                }
                if (result >= ratingLimit) {
                    int index = newData.size();
                    newData.append(index, item);
                }
            } else {
                int index = newData.size();
                newData.append(index, item);
            }
        }
        Log.d("OpenGlActivity", "New data size = " + newData.size());
        return newData;
    }

    /**
     * Animates the compass icon to the map bearing, so the icon turns with the map.
     */
    private void rotateCompass(float bearing) {
        if (compassButton != null) {
            compassButton.animate().rotation(bearing);
        }
    }

    /**
     * Order matters here: the server id is recorded before the refresh starts, so the refresh
     * takes the refilter path instead of reloading defaults.
     */
    private void setSelectedPoint(HashMap<String, String> item) {
        selectedServerId = item.get("server_id");
        showInfoWindow(item, "long_click");
        addSelectedMarker(item);
        startAsyncUpdateMarkers();
    }

    /**
     * Loads the region file only when storage permission is granted and the file exists. Otherwise
     * it falls back to the world map when one exists and hides the region controls, calling
     * hideTopButtons with true where the other callers pass false.
     */
    private void loadMapOrDownload() {
        String mapPath = getOfflineMapPath();
        File mapFile = new File(mapPath);
        Log.d("OpenGlActivity", "mapFile: " + mapFile);
        boolean isPermissionGranted = hasStoragePermission();
        if (isPermissionGranted && mapFile.exists()) {
            applyOfflinePath(mapPath);
        } else {
            if (worldMapExists()) {
                String worldPath = getWorldMapPath();
                applyOfflinePath(worldPath);
            }
            hideMyPositionButton();
            hideZoomButtons();
            hideTopButtons(true);
        }
    }

    /**
     * Animates to the given tilt over 250 ms, keeping position, zoom and bearing.
     */
    private void setTilt(float tilt) {
        if (map != null) {
            MapPosition mapPosition = map.getMapPosition();
            mapPosition.setTilt(tilt);
            int duration = 250;
            map.animator().animateTo(duration, mapPosition);
        }
    }

    /**
     * The common entry point after any zoom change. It stores the level first, because both
     * refreshes read currentZoom instead of the live map zoom.
     */
    private void setLevel(int level) {
        currentZoom = level;
        refreshAllMarkers();
        refreshTransportMarkers(currentZoom);
    }

    /**
     * Linear scan by server id. previousMarkersData must be non-null, which addMarkersToLayer
     * checks before calling.
     */
    private boolean wasShownBefore(String id) {
        boolean b = false;
        for (int i = 0; i < previousMarkersData.size(); i++) {
            HashMap<String, String> markerItem = previousMarkersData.get(i);
            String serverId = markerItem.get("server_id");
            if (id.equals(serverId)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Linear scan of transportData by server id. Each row needs a server_id, since equals is
     * called on it.
     */
    private HashMap<String, String> findTransportItem(String key) {
        HashMap<String, String> item = null;
        if (transportData != null) {
            for (int i = 0; i < transportData.size(); i++) {
                HashMap<String, String> hashMap = transportData.get(i);
                String serverId = hashMap.get("server_id");
                if (serverId.equals(key)) {
                    item = transportData.get(i);
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Checks whether the map centre lies inside this app's borders. The call comes from the looper
     * thread in scheduleRegionCheck, so view changes go through runOnUiThread. Outside the borders, the
     * neighbouring region is looked up, and its result arrives through onRegionFound.
     */
    private void checkRegionAtCenter(final boolean visible) {
        Log.d("OpenGlActivity", "showDownloadOtherMapButton");
        if (map == null) {
            return;
        }
        BoundingBox box = map.getBoundingBox(0);
        GeoPoint center = box.getCenterPoint();
        double userLat = center.getLatitude();
        double userLong = center.getLongitude();
        Log.d("OpenGlActivity", "userLat - " + userLat + ", userLong - " + userLong);
        if (binderManager.isInsideBorders(userLat, userLong)) {
            Log.d("OpenGlActivity", "User on map");
            downloadWaiter = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!downloadStarted) {
                        showTopButtons(false);
                    }
                    hideRelationsContainer();
                    hideBackContainer();
                }
            });
        } else {
            Log.d("OpenGlActivity", "User out of map");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTopButtons(false);
                    if (visible) {
                        showBackContainer();
                    }
                }
            });
            String filePath = getFilesDir().getAbsolutePath() + "/relations.json";
            binderManager.findRegionAt(userLat, userLong, filePath);
            downloadWaiter = true;
        }
    }

    /**
     * Finds the shown row for a tapped server id, preferring a row with no language or with the
     * current language. If only other languages match, the last matching "zz" row is used. If none
     * of these match, index stays 0 and the first shown row is returned. A null key or null row is
     * reported to Flurry.
     */
    private HashMap<String, String> findShownMarker(String key) {
        HashMap<String, String> hashMap = null;
        if (markersData != null) {
            Log.d("OpenGlActivity", "Ищем server_id: " + key);
            if (key != null) {
                String langCode = helper.getLang(langHelper);
                int index = 0;
                for (int i = 0; i < markersData.size(); i++) {
                    hashMap = markersData.get(i);
                    if (hashMap != null) {
                        String serverId = hashMap.get("server_id");
                        if (key.equals(serverId)) {
                            String itemLang = hashMap.get("lang");
                            if (itemLang == null || itemLang.equals(langCode)) {
                                return hashMap;
                            }
                            if (itemLang.equals("zz")) {
                                index = i;
                            }
                        }
                    } else {
                        FlurryAgent.onError("OpenGlActivity", "onItemSingleTapUp", new Error("hashMap == null"));
                    }
                }
                hashMap = markersData.get(index);
            } else {
                FlurryAgent.onError("OpenGlActivity", "onItemSingleTapUp", new Error("serverId == null"));
            }
        }
        return hashMap;
    }

    /**
     * favoriteMarkers must already be loaded, and each of its rows needs a server_id.
     */
    private HashMap<String, String> findFavoriteItem(String key) {
        HashMap<String, String> item = null;
        for (int i = 0; i < favoriteMarkers.size(); i++) {
            HashMap<String, String> hashMap = favoriteMarkers.get(i);
            String serverId = hashMap.get("server_id");
            if (serverId.equals(key)) {
                item = favoriteMarkers.get(i);
                break;
            }
        }
        return item;
    }

    /**
     * Transport and best-attraction markers exist only for the style levels where isHighStyleLevel
     * holds, and only from zoom 9. transportWaiter allows one worker at a time. A request that
     * arrives while one runs sets transportRefreshPending, and addTransportHubs replays it once it
     * finishes.
     */
    private void refreshTransportMarkers(final int zoom) {
        Log.d("OpenGlActivity", "refreshTransportMarker: " + zoom);
        boolean welcome = isHighStyleLevel();
        if(welcome) {
            Log.d("OpenGlActivity", "transportWaiter: " + transportWaiter);
            if (zoom >= 9 && !transportWaiter) {
                transportWaiter = true;
                // On an exception the waiter is released, so later refreshes can start again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addTransportHubs(zoom);
                        } catch (Exception e) {
                            transportWaiter = false;
                            Log.e("OpenGlActivity", "" + e.getMessage());
                        }
                    }
                }).start();
            } else {
                // Also reached when the zoom is below 9, so the flag can be set without any worker
                // running.
                transportRefreshPending = true;
            }
            // Dropping below level 9 empties the layer and releases the waiter right away.
            if (zoom < 9 && transportLayer != null) {
                transportWaiter = false;
                transportLayer.removeAllItems();
            }
        }
    }

    /**
     * Rebuilds transportLayer from transportData for currentZoom. Each category has two ranges:
     * from..to adds a plain icon and fromL..toL a labeled one, and both add a marker where they
     * overlap. For example, a category with from 9, to 12, fromL 11 and toL 14 shows a plain icon
     * at 9 to 10, both at 11 to 12, and only the label at 13 to 14. The zoom argument is only used
     * to replay a pending refresh.
     */
    private void addTransportHubs(int zoom) {
        Log.d("OpenGlActivity", "addTransportHubs");
        if (map == null) {
            transportWaiter = false;
            return;
        }
        if (transportData == null) {
            transportWaiter = false;
            return;
        }
        Log.d("OpenGlActivity", "dataTransport.size() = " + transportData.size());
        if (transportLayer != null) {
            transportLayer.removeAllItems();
        }
        for (int i = 0; i < transportData.size(); i++) {
            HashMap<String, String> hashMap = transportData.get(i);
            String serverId = hashMap.get("server_id");
            if (serverId == null) {
                Log.d("OpenGlActivity", "serverId is NULL");
            }
            double lat, lon;
            try {
                String latStr = hashMap.get("latitude");
                lat = Double.valueOf(latStr);
            } catch (NumberFormatException exception) {
                continue;
            }
            try {
                String lonStr = hashMap.get("longitude");
                lon = Double.valueOf(lonStr);
            } catch (NumberFormatException exception) {
                continue;
            }
            String name = hashMap.get("name");
            String mapId = hashMap.get("map_id");
            if (mapId.equals(bestAttractionPoi.getMapId()) && currentZoom >= bestAttractionPoi.getFrom() && currentZoom <= bestAttractionPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(bestAttractionPoi.getMapId()) && currentZoom >= bestAttractionPoi.getFromL() && currentZoom <= bestAttractionPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(airportPoi.getMapId()) && currentZoom >= airportPoi.getFrom() && currentZoom <= airportPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(airportPoi.getMapId()) && currentZoom >= airportPoi.getFromL() && currentZoom <= airportPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(ferryPoi.getMapId()) && currentZoom >= ferryPoi.getFrom() && currentZoom <= ferryPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(ferryPoi.getMapId()) && currentZoom >= ferryPoi.getFromL() && currentZoom <= ferryPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(stationPoi.getMapId()) && currentZoom >= stationPoi.getFrom() && currentZoom <= stationPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(stationPoi.getMapId()) && currentZoom >= stationPoi.getFromL() && currentZoom <= stationPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(trailPoi.getMapId()) && currentZoom >= trailPoi.getFrom() && currentZoom <= trailPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(trailPoi.getMapId()) && currentZoom >= trailPoi.getFromL() && currentZoom <= trailPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(trail2Poi.getMapId()) && currentZoom >= trail2Poi.getFrom() && currentZoom <= trail2Poi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(trail2Poi.getMapId()) && currentZoom >= trail2Poi.getFromL() && currentZoom <= trail2Poi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
            if (mapId.equals(busPoi.getMapId()) && currentZoom >= busPoi.getFrom() && currentZoom <= busPoi.getTo()) {
                addTransportMarker(name, mapId, serverId, lat, lon, false);
            }
            if (mapId.equals(busPoi.getMapId()) && currentZoom >= busPoi.getFromL() && currentZoom <= busPoi.getToL()) {
                addTransportMarker(name, mapId, serverId, lat, lon, true);
            }
        }
        map.updateMap(true);
        transportWaiter = false;
        // The waiter is released before the replay, so the replayed call can start a new worker.
        if (transportRefreshPending) {
            transportRefreshPending = false;
            refreshTransportMarkers(zoom);
        }
    }

    /**
     * Does nothing for map ids without an icon. Labeled markers are drawn wider, with the title,
     * while plain markers use the bare icon centred on the point.
     */
    private void addTransportMarker(String name, String id, String serverId, double lat, double lon, boolean labeled) {
        int icon = iconForMapId(id);
        if (icon != -1) {
            MarkerSymbol markerSymbol;
            Bitmap bitmap;
            if (labeled) {
                Drawable drawable = getResources().getDrawable(icon);
                bitmap = drawLabeledBitmap(drawable, name);
                AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
                double dy = 0.05d;
                double dz = 0.5d;
                // The hotspot sits at 5% of the width and half the height, which puts the
                // geographic point on the icon at the left edge, not under the label.
                markerSymbol = new MarkerSymbol(androidBitmap, (float) dy, (float) dz, true);
            } else {
                bitmap = drawableToBitmap(getResources().getDrawable(icon));
                AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
                markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            }
            MarkerItem markerItem = null;
            if (bitmap != null) {
                markerItem = new MarkerItem(serverId, id, new GeoPoint(lat, lon));
                markerItem.setMarker(markerSymbol);
            }
            try {
                transportLayer.addItem(markerItem);
            } catch (IndexOutOfBoundsException exception) {
                Log.e("OpenGlActivity", exception.getMessage());
            }
        }
    }

    /**
     * Later matches override earlier ones. -1 means the map id has no transport icon.
     */
    private int iconForMapId(String mapId) {
        int result = -1;
        if (mapId.equals(trailPoi.getMapId()) || mapId.equals(trail2Poi.getMapId())) {
            result = R.drawable.ic_map_trail;
        }
        if (mapId.equals(airportPoi.getMapId())) {
            result = R.drawable.ic_map_airport;
        }
        if (mapId.equals(stationPoi.getMapId())) {
            result = R.drawable.ic_map_station;
        }
        if (mapId.equals(ferryPoi.getMapId())) {
            result = R.drawable.ic_map_ferry;
        }
        if (mapId.equals(busPoi.getMapId())) {
            result = R.drawable.ic_map_bus;
        }
        if (mapId.equals(bestAttractionPoi.getMapId())) {
            result = R.drawable.ic_map_best_attraction;
        }
        return result;
    }

    /**
     * For each previously shown id, scans the new rows. Reaching the last new row without a match
     * removes that id's items from markerLayer. For example, previous {A, B} and new {B, C}: A
     * matches nothing and is removed, while B matches and stays. With no new rows nothing is
     * removed here, because addMarkersToLayer already cleared the layer in that case.
     */
    private void removeStaleMarkers(SparseArray<HashMap<String, String>> currentData) {
        for (int i = 0; i < previousMarkersData.size(); i++) {
            HashMap<String, String> previousItem = previousMarkersData.get(i);
            String previousId = previousItem.get("server_id");
            int j = 0;
            while (j < currentData.size()) {
                HashMap<String, String> currentItem = currentData.get(j);
                String currentId = currentItem.get("server_id");
                if (!previousId.equals(currentId)) {
                    if (j + 1 == currentData.size() && map != null && markerLayer != null) {
                        List<MarkerItem> mItemList = markerLayer.getItemList();
                        for (int h = 0; h < mItemList.size(); h++) {
                            MarkerItem item = mItemList.get(h);
                            final String itemId = item.getTitle();
                            if (itemId.equals(previousId)) {
                                removeMarkerItem(item);
                            }
                        }
                        map.updateMap(true);
                    }
                } else {
                    break;  //there were no changes for this ID
                }
                j++;
            }
        }
    }

    /**
     * Besides setting the map id, it lowers minDefZoom to the smaller of the category's from and
     * fromL. For example, from 7 and fromL 12 lower minDefZoom from 9 to 7, while from 14 and
     * fromL 12 leave it at 9.
     */
    private void setPoiMapId(Poi poi, String mapId) {
        poi.setMapId(mapId);
        if (minDefZoom > poi.getFrom()) {
            minDefZoom = poi.getFrom();
        }
        if (minDefZoom > poi.getFromL()) {
            minDefZoom = poi.getFromL();
        }
    }

    /**
     * Each layer is emptied and its reference dropped, so the init methods and addMarkersToLayer
     * create fresh layers for the current Map.
     */
    private void clearLayers() {
        Log.d("OpenGlActivity", "clearLayers");
        if (favoriteLayer != null) {
            favoriteLayer.removeAllItems();
            favoriteLayer = null;
        }
        if (transportLayer != null) {
            transportLayer.removeAllItems();
            transportLayer = null;
        }
        if (searchLayer != null) {
            searchLayer.removeAllItems();
            searchLayer = null;
        }
        if (markerLayer != null) {
            markerLayer.removeAllItems();
            markerLayer = null;
        }
        if (selectedLayer != null) {
            selectedLayer.removeAllItems();
            selectedLayer = null;
        }
    }

    /**
     * Implemented by subclasses to supply marker rows as string maps with the same keys used here.
     */
    abstract SparseArray<HashMap<String, String>> loadMarkerData();


    /**
     * Shown when the map file yields no map info. The only button deletes the unpacked "-gh"
     * folder and the zip archive for this appId, then tries loading the map again and refreshes
     * the download button.
     */
    private void showMapErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        String message = getString(R.string.no_free_disk_space);
        alertDialogBuilder.setMessage(message);
        String positiveTitle = "Try again";
        alertDialogBuilder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String rootFolder = helper.getMobotexFolder() + "offlineMap" + appId + "-gh/";
                File sourceFolder = new File(rootFolder);
                downloadButton.renameAndDelete(sourceFolder);
                rootFolder = helper.getMobotexFolder() + "offlineMap" + appId + ".zip";
                File archiveFile = new File(rootFolder);
                archiveFile.delete();
                loadMapOrDownload();
                refreshDownloadButton();
            }
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog internetDialog = alertDialogBuilder.create();
        internetDialog.show();
    }

    /**
     * Sends one "app_resources" event when the map is missing, the database is absent or older
     * than version 9, or no SQLite hash is stored for this app. Each condition that holds adds its
     * own key to the bundle.
     */
    private void logMissingResources() {
        boolean sendEvent = false;
        Bundle bundle = new Bundle();
        if (!offlineMapStatus.isMapDownloaded()) {
            Log.d("OpenGlActivity", "No map inside");
            sendEvent = true;
            bundle.putString("value", "No map");
        }
        if (!offlineMapStatus.isDatabaseVersionAtLeast(9)) {
            Log.d("OpenGlActivity", "No db or db is old");
            sendEvent = true;
            bundle.putString("destination", "No db or old");
        }
        String key = "sqlite_hash_" + appId;
        String value = preferences.loadStringPreferences(key);
        if (value.isEmpty()) {
            Log.d("OpenGlActivity", "New launch");
            bundle.putString("currency", "App hash is empty");
            sendEvent = true;
        }
        if (sendEvent) {
            analytics.logEvent("app_resources", bundle);
        }
    }

    /**
     * True only when no search origin, query, address or selected id is set. clearSearchState clears all
     * four.
     */
    private boolean isGetMarkersFromSearch() {
        Log.d("DefData1", "isGetMarkersFromSearch 1 : " + fromSearch);
        return (!fromSearch &&
                (searchQuery == null || searchQuery.isEmpty()) &&
                (searchAddress == null || searchAddress.isEmpty()) &&
                (selectedServerId == null || selectedServerId.isEmpty()));
    }

    /**
     * Runs at most one worker at a time: defMarkersWaiter is cleared here and set again by
     * addMarkersToLayer. A call made while the worker runs only sets refreshPending.
     */
    private void reloadDefaultMarkers() {
        Log.d("DefData", "deleteLoadAndAddDefMarkers");
        if (defMarkersWaiter) {
            defMarkersWaiter = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadDefaultMarkers();
                        addMarkersToLayer();
                    } catch (IllegalStateException illegalStateException) {
                        Settings settings = new Settings();
                        String id = settings.getAppId(OpenGlMapActivity.this);
                        sendEvent("errors", "add markers", "id: " + id);
                    }
                }
            }).start();
        } else {
            refreshPending = true;
        }
    }

    /**
     * Runs on a worker thread started by reloadDefaultMarkers. At or below minDefZoom the marker layer
     * and markerData are cleared instead of queried. Otherwise it resolves which configured
     * categories exist in this database and loads their markers around the map centre into
     * markerData.
     */
    private void loadDefaultMarkers() {
        Log.d("DefData", "CurrentZoom: " + currentZoom);
        Log.d("DefData", "minDefZoom: " + minDefZoom);
        // For example, with minDefZoom at 9, zooming out to level 9 clears the layer and the data
        // instead of running a query.
        if (currentZoom <= minDefZoom) {
            clearMarkerLayer();
            markerData = null;
            clearMarkersData();
            return;
        }

        Log.d("DefData", "mainDbFileName: " + mainDbFile);
        if (mainDbFile == null || mainDbFile.isEmpty() || poiConfigs == null) {
            return;
        }
        MarkersTable table = new MarkersTable(this, mainDbFile);
        String[] marker_fields = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description", "ratingPlus"};

        ArrayList<String> mapIds = new ArrayList<>();

        Log.d("DefData", "Start search maIds");
        MapList mapTable = new MapList(this, mainDbFile);
        String[] fields = new String[]{"map_id", "type_id"};
        SparseArray<HashMap<String, String>> dataMaps = mapTable.select(fields);
        // Each row of the map table is matched with the first activated config of the same type,
        // across seven type ids. The category field then refers to that config, and the row's
        // map_id joins the query.
        for (int i = 0; i < dataMaps.size(); i++) {
            HashMap<String, String> itemMap = dataMaps.get(i);
            String typeId = itemMap.get("type_id");
            for (Poi poi : poiConfigs) {
                if (poi.isActivated() && typeId.equals("27") && poi.getTypeId().equals("27")) {
                    azsPoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(azsPoi, mapId);
                    mapIds.add(mapId);
                    break;
                } else if (poi.isActivated() && typeId.equals("11") && poi.getTypeId().equals("11")) {
                    cafePoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(cafePoi, mapId);
                    mapIds.add(mapId);
                    break;
                } else if (poi.isActivated() && typeId.equals("16") && poi.getTypeId().equals("16")) {
                    restPoi = poi;
                    // This branch sets the map id directly, so it does not lower minDefZoom.
                    restPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (poi.isActivated() && typeId.equals("6") && poi.getTypeId().equals("6")) {
                    pharmaPoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(pharmaPoi, mapId);
                    mapIds.add(mapId);
                    break;
                } else if (poi.isActivated() && typeId.equals("1") && poi.getTypeId().equals("1")) {
                    marketPoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(marketPoi, mapId);
                    mapIds.add(mapId);
                    break;
                } else if (poi.isActivated() && typeId.equals("20") && poi.getTypeId().equals("20")) {
                    beachPoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(beachPoi, mapId);
                    mapIds.add(mapId);
                    break;
                } else if (poi.isActivated() && typeId.equals("4") && poi.getTypeId().equals("4")) {
                    attractionPoi = poi;
                    String mapId = itemMap.get("map_id");
                    setPoiMapId(attractionPoi, mapId);
                    // This branch has no break, so the remaining configs are still compared for
                    // this row.
                    mapIds.add(mapId);
                }
            }
        }
        mapTable.closeDatabase();

        Log.d("DefData", "Start search data");

        // Reads the map position from the worker thread that runs this method.
        MapPosition mapPosition = map.getMapPosition();
        double lat = mapPosition.getLatitude();
        double lon = mapPosition.getLongitude();
        Log.d("DefData", "Current lat: " + lat);
        Log.d("DefData", "Current lng: " + lon);
        Log.d("OpenGlActivity", "mapIds.size(): " + mapIds.size());
        if (mapIds.size() != 0) {
            String markerSelection = buildMapIdSelection(mapIds);
            String[] array = new String[mapIds.size()];
            String[] args1 = mapIds.toArray(array);
            String[] args2;
            String selection2;
            DecimalFormat df;
            // Example: latitude 41.379 becomes "41.3" with accuracy 1, or "41" otherwise, and the
            // query then uses LIKE "41.3%" or "41%".
            if (accuracy == 1) {
                df = new DecimalFormat("#0.0");
            } else {
                df = new DecimalFormat("#0");
            }
            df.setRoundingMode(RoundingMode.DOWN);
            String latFormat = df.format(lat);
            latFormat = latFormat.replace(",", ".");
            String lonFormat = df.format(lon);
            lonFormat = lonFormat.replace(",", ".");
            Log.d("DefData", "Current lat formatted: " + latFormat);
            Log.d("DefData", "Current lng formatted: " + lonFormat);
            // With accuracy -1 no coordinate filter is applied, so every row of the selected
            // categories in those languages is loaded.
            if (accuracy == -1) {
                args2 = new String[]{"zz", defaultLang};
                selection2 = "(lang=? OR lang=?)";
            } else {
                args2 = new String[]{"zz", defaultLang, latFormat + "%", lonFormat + "%"};
                selection2 = "(lang=? OR lang=?) AND latitude LIKE ? AND longitude LIKE ?";
            }
            String[] args = concatArrays(args1, args2);
            // The result, with the "(" added below, reads "(map_id=? OR map_id=?) AND (lang=? OR
            // lang=?) AND latitude LIKE ? AND longitude LIKE ?", with arguments in the same order.
            String selection = markerSelection + ") AND " + selection2;
            if (accuracy == -1) {
                markerData = table.select(marker_fields, "(" + selection, args, null, null, "id", null);
            } else {
                markerData = table.select(marker_fields, "(" + selection, args, null, null, "id", null);
            }
            Log.d("DefData", "Data.size(): " + markerData.size());
            table.closeDatabase();
            Log.d("DefData", "End");
        }

    }

    @Override
    protected void hideZoomButtons() {
        zoomInButton.setVisibility(View.GONE);
        zoomOutButton.setVisibility(View.GONE);
    }

    /**
     * The big circle is hidden and shown together with the my-position button.
     */
    @Override
    protected void hideMyPositionButton() {
        myPositionButton.setVisibility(View.GONE);
        bigCircle.setVisibility(View.GONE);
    }

    @Override
    protected void showZoomButtons() {
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showMyPositionButton() {
        myPositionButton.setVisibility(View.VISIBLE);
        bigCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Also called on single taps and before a new long-press point, so that only one highlight
     * remains.
     */
    @Override
    protected void clearSelectedMarker() {
        if (selectedLayer != null) {
            selectedLayer.removeAllItems();
            if (map != null) {
                map.updateMap(true);
            }
        }
    }

    /**
     * The caller chooses the request code, so the result can be told apart in
     * onRequestPermissionsResult. Below API 23 it returns true without asking.
     */
    protected boolean checkStoragePermission(int requestCode) {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermissions != PackageManager.PERMISSION_GRANTED) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                String[] permissions = new String[]{permission};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }

    /**
     * Finds the row behind a tapped marker, highlights it and opens its info window. Favorites are
     * looked up by the "favorite" description, and transport and best-attraction items in
     * transportData.
     */
    public boolean onItemTap(int index, MarkerItem markerItem) {
        Log.d("OpenGlActivity", "onItemSingleTapUp");
        HashMap<String, String> hashMap = null;
        String mapId = markerItem.description;
        Log.d("OpenGlActivity", "mapId: " + mapId);
        if (mapId != null && mapId.equals("favorite")) {
            hashMap = findFavoriteItem(markerItem.title);
        } else if (mapId != null && !mapId.isEmpty()) {
            if (mapId.equals(trailPoi.getMapId()) ||
                    mapId.equals(stationPoi.getMapId()) ||
                    mapId.equals(trail2Poi.getMapId()) ||
                    mapId.equals(airportPoi.getMapId()) ||
                    mapId.equals(bestAttractionPoi.getMapId()) ||
                    mapId.equals(ferryPoi.getMapId()) ||
                    mapId.equals(busPoi.getMapId())
                    ) {
                hashMap = findTransportItem(markerItem.title);
                Log.d("OpenGlActivity", "hashMap: " + hashMap);
            }
        }
        // Items from markerLayer, and transport items not found in transportData, fall back to the
        // rows shown by addMarkersToLayer.
        if (hashMap == null) {
            hashMap = findShownMarker(markerItem.title);
        }
        if (hashMap != null) {
            addSelectedMarker(hashMap);
            showInfoWindow(hashMap, "onItemSingleTapUp");
        }
        // Returns true so the layer treats every tap here as handled, even when no row was found.
        return true;
    }

    /**
     * Runs on worker threads. It filters markerData to the view, keeps markers that were already
     * shown, removes those that vanished, and adds only new ones. Empty data or a missing map
     * releases both waiters and returns.
     */
    protected void addMarkersToLayer() {
        if (markerData == null || markerData.size() == 0 || map == null) {
            markersWaiter = true;
            defMarkersWaiter = true;
            return;
        }

        // filterMarkersInView keeps at most 51 rows that lie inside the view.
        markersData = filterMarkersInView(markerData, map);
        if (markersData == null) {
            markersWaiter = true;
            defMarkersWaiter = true;
            return;
        }
        if (markersData.size() == 0) {
            clearMarkerLayer();
        }
        // Ids that were already on the layer are collected before removeStaleMarkers runs, so they
        // are not added a second time below.
        HashSet<String> exceptions = new HashSet<>();
        if (previousMarkersData != null && previousMarkersData.size() > 0) {
            for (int i = 0; i < markersData.size(); i++) {
                HashMap<String, String> item = markersData.get(i);
                String serverId = item.get("server_id");
                boolean filter = wasShownBefore(serverId);
                if (filter) {
                    exceptions.add(serverId);
                }
            }
            removeStaleMarkers(markersData);
        }
        // The new rows become the baseline for the next comparison.
        previousMarkersData = markersData;
        MarkerIconHelper markerIconHelper = new MarkerIconHelper(this, appId);
        // The default pin used for items that get no symbol of their own in addMarkerItem.
        org.oscim.backend.canvas.Bitmap mBitmapPoint = AndroidGraphics.drawableToBitmap(getResources(), R.drawable.normal_pin);
        MarkerSymbol mSymbolPoint = new MarkerSymbol(mBitmapPoint, MarkerSymbol.HotspotPlace.CENTER, true);

        if (markerLayer == null) {
            markerLayer = new ItemizedLayer<MarkerItem>(map, new ArrayList<MarkerItem>(), mSymbolPoint, this);
            map.layers().add(markerLayer);
        }

        for (int i = 0; i < markersData.size(); i++) {
            HashMap<String, String> item = markersData.get(i);
            String serverId = item.get("server_id");
            // Favorites are skipped because favoriteLayer already draws them.
            if (!exceptions.contains(serverId) && !favoriteIds.contains(serverId)) {
                Bitmap bitmap = markerIconHelper.getBitmapIconForAttractions(item, helper.isInternetAvailable());
                addMarkerItem(i, item, bitmap);
            }
        }
        markersWaiter = true;
        defMarkersWaiter = true;
        // A refresh requested while this ran is replayed once, through refreshAllMarkers.
        if (refreshPending) {
            refreshPending = false;
            refreshAllMarkers();
        }
    }

    /**
     * Debounces refreshes from drag events: while markersWaiter is false, further calls are
     * ignored. The accepted call runs refreshAllMarkers 500 ms later on the UI thread's handler,
     * and addMarkersToLayer reopens the gate.
     */
    protected void startAsyncUpdateMarkers() {
        Log.d("OpenGlActivity", "startAsyncUpdateMarkers");
        if (markerData != null && markerData.size() != 0) {
            Log.d("OpenGlActivity", "waiter = " + markersWaiter);
            if (markersWaiter) {
                markersWaiter = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                refreshAllMarkers();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Re-queries the default categories only when no search state is set and the style level is
     * high. Otherwise it refilters the rows already in markerData.
     */
    @Override
    public void refreshAllMarkers() {
        Log.d("OpenGlActivity", "refreshAllMarkersAsync");
        boolean getMarkersFromSearch = isGetMarkersFromSearch();
        boolean welcome = isHighStyleLevel();
        if (getMarkersFromSearch && welcome) {
            reloadDefaultMarkers();
        } else {
            refreshMarkersInBackground();
        }
    }

    /**
     * Restores the saved map state before resuming the view. It does nothing until
     * applyOfflinePath has created both the view and the preferences.
     */
    public void resumeMapView() {
        if (mapView == null || mapPreferences == null) {
            return;
        }
        mapPreferences.load(mapView.map());
        mapView.onResume();
    }

    /**
     * Level 17 or more shows the POI or house-number control, and lower levels hide it.
     */
    protected void checkPoiOrHouseNumbers() {
        Log.d("OpenGlActivity", "checkPoiOrHouseNumbers");
        if (map == null) {
            return;
        }
        MapPosition mapPosition = map.getMapPosition();
        if (mapPosition.getZoomLevel() >= 17) {
            showPoiOrHouseNumbers("checkPoiOrHouseNumbers");
        } else {
            hidePoiButton();
        }
    }

    /**
     * Applies savedPosition when one exists, otherwise the region position from applyMapInfo.
     * setLevel runs before the position is set, so the marker refresh uses the target level.
     */
    public void goToMapCenter() {
        Log.d("OpenGlActivity", "goToMapCenter");
        if (map == null) {
            return;
        }
        if (pendingPosition == null) {
            return;
        }
        Log.d("OpenGlActivity", "Latitude = " + pendingPosition.getLatitude());
        Log.d("OpenGlActivity", "Longitude = " + pendingPosition.getLongitude());
        if (savedPosition != null) {
            pendingPosition = new MapPosition();
            pendingPosition.setPosition(savedPosition.getLatitude(), savedPosition.getLongitude());
            pendingPosition.setZoomLevel(savedPosition.getZoom());
        }
        setLevel(pendingPosition.getZoomLevel());
        map.setMapPosition(pendingPosition);
    }

    /**
     * Moves only when markerData has rows. The centre and zoom come from getMarkersCenter.
     */
    protected void animateToMarkers() {
        if (map == null) {
            return;
        }
        MyGeoPoint myGeoPoint = getMarkersCenter();
        if (markerData != null) {
            if (markerData.size() > 0) {
                MapPosition mapPosition = map.getMapPosition();
                mapPosition.setPosition(myGeoPoint.getLatitude(), myGeoPoint.getLongitude());
                mapPosition.setZoomLevel(myGeoPoint.getZoom());
                map.animator().animateTo(250, mapPosition);
            }
        }
    }

    /**
     * Nulls all four search values, after which isGetMarkersFromSearch returns true and
     * refreshAllMarkers can reload defaults.
     */
    public void clearSearchState() {
        searchQuery = null;
        searchAddress = null;
        selectedServerId = null;
        fromSearch = false;
    }

    /**
     * Runs only with storage permission and a high style level. It resolves the transport
     * categories from poiConfigs without checking isActivated, and for type 4 it only sets the
     * best-attraction map id, without adding it to this query. Rows are then loaded by language:
     * "en" accepts zz and en, "zz" accepts only zz, and any other language accepts zz, en and
     * itself.
     */
    protected void loadTransportData() {
        boolean hasStoragePermissions = hasStoragePermission();
        boolean highStyleLevel = isHighStyleLevel();
        if (!hasStoragePermissions || !highStyleLevel) {
            return;
        }
        if (poiConfigs == null) {
            return;
        }
        String fields_markers[] = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description", "lang", "ratingMinus"};
        ArrayList<String> mapIds = new ArrayList<>();
        Log.d("DefData", "Start search maIds");
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this, "OpenGlActivity");
        MapList mapTable = new MapList(this, dbFileName);
        String fields[] = new String[]{"map_id", "type_id"};
        SparseArray<HashMap<String, String>> dataMaps = mapTable.select(fields);
        for (int i = 0; i < dataMaps.size(); i++) {
            HashMap<String, String> itemMap = dataMaps.get(i);
            String typeId = itemMap.get("type_id");
            for (Poi poi : poiConfigs) {
                if (typeId.equals("8") && poi.getTypeId().equals("8")) {
                    trailPoi = poi;
                    trailPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("19") && poi.getTypeId().equals("19")) {
                    airportPoi = poi;
                    airportPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("103") && poi.getTypeId().equals("103")) {
                    ferryPoi = poi;
                    ferryPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("51") && poi.getTypeId().equals("51")) {
                    stationPoi = poi;
                    stationPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("18") && poi.getTypeId().equals("18")) {
                    trail2Poi = poi;
                    trail2Poi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("105") && poi.getTypeId().equals("105")) {
                    busPoi = poi;
                    busPoi.setMapId(itemMap.get("map_id"));
                    mapIds.add(itemMap.get("map_id"));
                    break;
                } else if (typeId.equals("4") && poi.getTypeId().equals("4")) {
                    Log.d("OpenGlActivity", "Load best");
                    bestAttractionPoi.setMapId(itemMap.get("map_id"));
                    break;
                }
            }
        }
        mapTable.closeDatabase();
        if (mapIds.size() != 0) {
            String markerSelection = buildMapIdSelection(mapIds);
            String[] mapIdsArray = new String[mapIds.size()];
            String[] argsLanguage = mapIds.toArray(mapIdsArray);
            String lang = helper.getLang(langHelper);
            String selection;
            String[] args;
            if (lang.equals("en")) {
                args = new String[]{"zz", "en"};
                selection = "(lang=? OR lang=?)";
            } else if (lang.equals("zz")) {
                args = new String[]{"zz"};
                selection = "(lang=?)";
            } else {
                args = new String[]{"zz", "en", lang};
                selection = "(lang=? OR lang=? OR lang=?)";
            }
            String[] allArgs = concatArrays(argsLanguage, args);
            Log.d("OpenGlActivity", "lang: " + lang);
            Log.d("OpenGlActivity", "args2.length: " + args.length);
            // The same table object is passed on to selectBestAttractions before it is closed.
            DbManager markerTable = new MarkersTable(this, dbFileName);
            transportData = markerTable.select(fields_markers, "(" + markerSelection + ") AND " + selection, allArgs, null, null, "id", null);
            // With three languages, rows in the user's language come first and then English. With
            // two, English comes first. With only "zz" the rows are left in query order.
            if (args.length == 3) {
                transportData = filterByLanguage(transportData, lang, "en");
            } else if (args.length == 2) {
                transportData = filterByLanguage(transportData, null, "en");
            }
            // Replaces transportData with the result, which is transportData with the qualifying
            // best attractions appended.
            transportData = selectBestAttractions(markerTable, fields_markers, bestAttractionPoi.getMapId(), helper.getPersistLang());
            markerTable.closeDatabase();
        }
    }

    /**
     * Order matters here. savedPosition is read before loadMapOrDownload so that applyMapInfo can
     * restore it. The config is loaded before the transport data, which matches against
     * poiConfigs. Favorites are loaded before they are drawn. The category icons follow, and
     * setLevel triggers the first marker load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binderManager.setListener(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // The 500 ms delay lets the map's own double-tap zoom run first. After it, the POI
            // control and the markers are synced to the new level. Returning false leaves the zoom
            // to the map.
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkPoiOrHouseNumbers();
                        if (map != null) {
                            setLevel(map.getMapPosition().getZoomLevel());
                        }
                    }
                }, 500);
                return false;
            }

            // Converts the press to a map point. If a point is already selected, the highlight and
            // info window are removed first and the new point is placed 500 ms later.
            public void onLongPress(MotionEvent motionEvent) {
                if (map != null) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    final GeoPoint point = map.viewport().fromScreenPoint(x, y);
                    if (selectedLayer == null || selectedLayer.size() <= 0) {
                        handleLongPress(point);
                    } else {
                        removeInfoWindowIfAdded();
                        clearSelectedMarker();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleLongPress(point);
                            }
                        }, 500);
                    }
                }
            }

            // A plain tap clears the highlight and hides any info window. Returning false lets the
            // map handle the tap too, so marker taps still reach onItemTap.
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                Log.d("OpenGlActivity", "onSingleTapConfirmed, x = " + motionEvent.getX() + ", y = " + motionEvent.getY());
                clearSelectedMarker();
                if (isInfoWindowAdded()) {
                    hideInfoWindow();
                }
                return false;
            }
        });
        // The scale callbacks only act at the end of a pinch, in onScaleEnd.
        scaleDetector = new ScaleGestureDetector(this, this);
        ControlClickListener controlClickListener = new ControlClickListener();
        poiButton.setOnClickListener(controlClickListener);
        compassButton.setOnClickListener(controlClickListener);
        threeDButton.setOnClickListener(controlClickListener);
        zoomInButton.setOnClickListener(controlClickListener);
        zoomOutButton.setOnClickListener(controlClickListener);
        myPositionButton.setOnClickListener(controlClickListener);
        relationsButton.setOnClickListener(controlClickListener);
        backContainer.setOnClickListener(controlClickListener);
        logMissingResources();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (savedInstanceState != null) {
            savedPosition = (MyGeoPoint) savedInstanceState.get("last_position");
        }
        // Builds the Map and its layers. The calls below need them and otherwise return early or
        // skip drawing.
        loadMapOrDownload();
        loadConfig();
        loadTransportData();
        loadFavoriteMarkers();
        addFavoritesToMap();

        Bitmap bitmapAzs = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_azs));
        if (bitmapAzs != null) {
            azsBitmap = new AndroidBitmap(bitmapAzs);
        }
        Bitmap bitmapCafe = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_cafe));
        if (bitmapCafe != null) {
            cafeBitmap = new AndroidBitmap(bitmapCafe);
        }
        Bitmap bitmapRest = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_rest));
        if (bitmapRest != null) {
            restBitmap = new AndroidBitmap(bitmapRest);
        }
        Bitmap bitmapPharma = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_pharma));
        if (bitmapPharma != null) {
            pharmaBitmap = new AndroidBitmap(bitmapPharma);
        }
        Bitmap bitmapMarket = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_market));
        if (bitmapMarket != null) {
            marketBitmap = new AndroidBitmap(bitmapMarket);
        }
        Bitmap bitmapBeach = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_beach));
        if (bitmapBeach != null) {
            beachBitmap = new AndroidBitmap(bitmapBeach);
        }
        Bitmap bitmapAttraction = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_attraction));
        if (bitmapAttraction != null) {
            attractionBitmap = new AndroidBitmap(bitmapAttraction);
        }
        Bitmap bitmapBestAttraction = drawableToBitmap(getResources().getDrawable(R.drawable.ic_map_best_attraction));
        if (bitmapBestAttraction != null) {
            bestAttractionBitmap = new AndroidBitmap(bitmapBestAttraction);
        }
        // The first marker refresh after start-up.
        if (map != null) {
            setLevel(map.getMapPosition().getZoomLevel());
        }
    }

    /**
     * Returning true keeps the gesture going so that onScaleEnd is reached. The map does its own
     * scaling.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    /**
     * After a pinch ends, markers and the POI control are synced to the final level.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Log.d("OpenGlActivity", "onScaleEnd");
        if (map != null) {
            setLevel(map.getMapPosition().getZoomLevel());
        }
        checkPoiOrHouseNumbers();
    }

    /**
     * On a successful result for request 242, the theme is rebuilt from the current preferences.
     * Saved levels 0 and 3 reload the transport data and markers. Any other level empties the
     * transport and marker data and their layers instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("OpenGlActivity", "onActivityResult");
        if (requestCode == 242) {
            if (resultCode == RESULT_OK) {
                if (map != null) {
                    map.setTheme(getRenderTheme());
                    int styleLevel = preferences.loadIntPreferences("saved_map_style_level");
                    // 0 is the automatic level, which getRenderTheme may resolve to 3.
                    if (styleLevel == 0 || styleLevel == 3) {
                        loadTransportData();
                        if (map != null) {
                            setLevel(map.getMapPosition().getZoomLevel());
                        }
                        return;
                    }
                    if (transportData != null) {
                        transportData.clear();
                    }
                    if (transportLayer != null) {
                        transportLayer.removeAllItems();
                    }
                    if (markerData != null) {
                        markerData.clear();
                    }
                    clearMarkersData();
                    clearMarkerLayer();
                }
            }
        }
    }

    protected abstract boolean isDirectionsPanelAdded();

    /**
     * Releases the map's resources and removes the view from its container.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("OpenGlActivity", "onDestroy");
        if (map != null) {
            map.clearMap();
            map.destroy();
        }
        FrameLayout openGlMapContainer = (FrameLayout) findViewById(R.id.open_gl_map_container);
        openGlMapContainer.removeAllViews();
    }

    /**
     * With "refresh_map", all state tied to the previous region is rebuilt. clearLayers must run
     * before initSelectedLayer, initTransportLayer and initFavoriteLayer, because those only create layers that
     * are null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("OpenGlActivity", "onNewIntent");
        // Restarts the config service each time a new intent arrives.
        startService(new Intent(this, ConfigService.class));
        setIntent(intent);
        // The extras of the new intent are read before showTargetPoint, so the target comes from
        // this intent.
        readIntentExtras();
        showTargetPoint();

        boolean refreshMap = false;
        if (intent != null) {
            refreshMap = intent.getBooleanExtra("refresh_map", false);
        }
        if (refreshMap) {
            // With "refresh_map", the app switches region. The saved position is dropped so that
            // the new map opens at its own centre, and the borders, app data and map name are
            // reloaded before the map file.
            savedPosition = null;
            langHelper.updateArray(preferences);
            binderManager.loadBorders();
            reloadAppData();
            offlineMapStatus.setMapName(appId);
            loadMapOrDownload();
            // clearMarkerLayer needs markerLayer, so it runs before clearLayers drops that
            // reference.
            clearMarkerLayer();
            clearLayers();
            clearSearchState();
            initSelectedLayer();
            initTransportLayer();
            initFavoriteLayer();
            loadConfig();
            loadTransportData();
            loadFavoriteMarkers();
            addFavoritesToMap();
            if (map != null) {
                setLevel(map.getMapPosition().getZoomLevel());
            }
            updateClosestCitiesMenu();
        }
    }

    /**
     * Saves the map state and stops location updates. The location layer is disabled and the paths
     * are cleared only when a location permission is held.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null && mapPreferences != null) {
            mapView.onPause();
            mapPreferences.save(mapView.map());
        }
        boolean hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasFineLocationPermission || hasCoarseLocationPermission) {
            locationManager.removeUpdates(this);
            if (locationLayer != null) {
                locationLayer.setEnabled(false);
            }
            clearPaths();
        }
    }

    /**
     * Only request 113, from checkLocationPermission, is handled. A grant retries
     * moveToMyPosition, and a refusal or empty result shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 113) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String message = "No permission to set your location.";
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                moveToMyPosition();
            }
        }
    }

    /**
     * Location updates restart on each resume. A pending target point from the intent is shown
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeMapView();
        startLocationUpdates();
        boolean hasMapTarget = hasMapTarget();
        if (hasMapTarget) {
            Log.d("Test", "showSentPoint 1");
            showTargetPoint();
        }
    }

    /**
     * Stores the centre and zoom as a serializable MyGeoPoint, which onCreate reads back into
     * savedPosition.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            MapPosition mapPosition = map.getMapPosition();
            MyGeoPoint myGeoPoint = new MyGeoPoint(mapPosition.getLatitude(), mapPosition.getLongitude(), mapPosition.getZoomLevel());
            outState.putSerializable("last_position", myGeoPoint);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The layer is updated before lastLocation is stored, so moveToMyPosition sees the same fix
     * the layer shows.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("OpenGlActivity", "onLocationChanged");
        updateLocationLayer(location);
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Called with the result of binderManager.findRegionAt. The relations container is shown, and
     * the name and id are stored, only when the internet is available.
     */
    @Override
    public void onRegionFound(String name, String id) {
        Log.d("OpenGlActivity", "onFound: name - " + name + ", appId - " + id);
        boolean internetAvailable = helper.isInternetAvailable();
        if (internetAvailable) {
            showRelationsContainer();
            setRelationsName(name);
            relationName = name;
            relationAppId = id;
        }
    }

    /**
     * Draws the highlight ring for a row. In tourist mode, transport rows get def_selected_circle
     * and other rows get marker_circle. Outside tourist mode both branches use
     * def_selected_circle. Rows with unparsable coordinates are skipped.
     */
    protected void addSelectedMarker(HashMap<String, String> item) {
        if (item == null) {
            Log.e("OpenGlActivity", "Item is NULL");
            return;
        }

        org.oscim.backend.canvas.Bitmap mBitmapPoint;
        if (touristMode) {
            String mapId = item.get("map_id");
            if (mapId != null && (mapId.equals(airportPoi.getMapId()) || mapId.equals(stationPoi.getMapId())
                    || mapId.equals(trailPoi.getMapId()) || mapId.equals(trail2Poi.getMapId())
                    || mapId.equals(ferryPoi.getMapId()) || mapId.equals(busPoi.getMapId()))) {
                Bitmap bitmap = drawableToBitmap(getResources().getDrawable(R.drawable.def_selected_circle));
                mBitmapPoint = new AndroidBitmap(bitmap);
            } else {
                mBitmapPoint = AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.marker_circle));
            }
        } else {
            if (poiFilterEnabled) {
                Bitmap bitmap = drawableToBitmap(getResources().getDrawable(R.drawable.def_selected_circle));
                mBitmapPoint = new AndroidBitmap(bitmap);
            } else {
                Bitmap bitmap = drawableToBitmap(getResources().getDrawable(R.drawable.def_selected_circle));
                mBitmapPoint = new AndroidBitmap(bitmap);
            }
        }
        String latString = item.get("latitude");
        double lat;
        try {
            lat = Double.valueOf(latString);
        } catch (NumberFormatException exception) {
            return;
        }
        String lonString = item.get("longitude");
        double lon;
        try {
            lon = Double.valueOf(lonString);
        } catch (NumberFormatException exception) {
            return;
        }
        // The empty title and description keep the highlight from matching any row lookup.
        MarkerItem markerItem = new MarkerItem("", "", new GeoPoint(lat, lon));
        markerItem.setMarker(new MarkerSymbol(mBitmapPoint, MarkerSymbol.HotspotPlace.CENTER, true));
        // selectedLayer must already exist, which initSelectedLayer ensures once a map is applied.
        selectedLayer.addItem(markerItem);
        map.updateMap(true);
    }

    /**
     * Has no waiter of its own, so each call starts a new thread. Callers are gated by
     * startAsyncUpdateMarkers or go through refreshAllMarkers.
     */
    protected void refreshMarkersInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    addMarkersToLayer();
                } catch (IllegalStateException illegalStateException) {
                    Settings settings = new Settings();
                    String id = settings.getAppId(OpenGlMapActivity.this);
                    sendEvent("errors", "add markers", "id: " + id);
                }
            }
        }).start();
    }

    /**
     * Empties the layer but keeps it and its rows. It does nothing before applyOfflinePath has
     * created the view.
     */
    public void clearMarkerLayer() {
        Log.d("DefData", "markerLayer: " + markerLayer);
        Log.d("DefData", "mapView: " + mapView);
        if (markerLayer == null || mapView == null) {
            return;
        }
        Log.d("DefData", "markerLayer.size(): " + markerLayer.size());
        markerLayer.removeAllItems();
        Log.d("DefData", "markerLayer.size(): " + markerLayer.size());
        map.updateMap(true);
    }

    /**
     * After addMarkersToLayer both fields point to the same SparseArray, so clearing one also
     * empties the other.
     */
    @Override
    public void clearMarkersData() {
        if (markersData != null) {
            markersData.clear();
        }
        if (previousMarkersData != null) {
            previousMarkersData.clear();
        }
    }

    /**
     * Orders rows by language preference without dropping any server id. Ids with a row in
     * firstFilter get only that row, then ids with a secondaryFilter row get only that one, and
     * all rows of the remaining ids follow. For example, with "de" and "en": id 7 with de, en and
     * zz keeps only de; id 8 with en and zz keeps en; id 9 with only zz keeps zz.
     */
    protected SparseArray<HashMap<String, String>> filterByLanguage(SparseArray<HashMap<String, String>> data, String firstFilter, String secondaryFilter) {
        Log.d("OpenGlActivity", "userLang: " + firstFilter);
        Log.d("OpenGlActivity", "Before remove: " + data.size());
        SparseArray<HashMap<String, String>> newData = new SparseArray<>();
        HashSet<String> add = new HashSet<>();
        if (firstFilter != null) {
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> item = data.get(i);
                final String langFinal = item.get("lang");
                if (langFinal != null) {
                    if (langFinal.equals(firstFilter)) {
                        Log.d("OpenGlActivity", "itemLang 1: " + langFinal);
                        String serverId = item.get("server_id");
                        add.add(serverId);
                        newData.append(newData.size(), item);
                    }
                }
            }
        }
        if (secondaryFilter != null) {
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> item = data.get(i);
                String serverId = item.get("server_id");
                if (!add.contains(serverId)) {
                    final String langFinal = item.get("lang");
                    if (langFinal != null) {
                        if (langFinal.equals(secondaryFilter)) {
                            Log.d("OpenGlActivity", "itemLang 2: " + langFinal);
                            add.add(serverId);
                            newData.append(newData.size(), item);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            String serverId = item.get("server_id");
            if (!add.contains(serverId)) {
                newData.append(newData.size(), item);
            }
        }
        Log.d("OpenGlActivity", "After remove: " + newData.size());
        return newData;
    }

    /**
     * Keeps the rows whose coordinates fall inside the current view. With poiFilterEnabled,
     * category rows outside their from..to zoom range are dropped first. A null input gives an
     * empty result.
     */
    protected SparseArray<HashMap<String, String>> filterMarkersInView(SparseArray<HashMap<String, String>> data, Map map) {
        SparseArray<HashMap<String, String>> newData;
        if (data == null) {
            newData = new SparseArray<>();
            return newData;
        }
        newData = new SparseArray<>();
        // screen corners rotated by the current bearing
        Point leftPoint = new Point(-map.getWidth() / 2, -map.getHeight() / 2);
        float bearing = map.getMapPosition().getBearing();
        // The top-left and bottom-right screen corners are turned about the centre by the bearing.
        // At bearing 0 with a 1080 x 1920 view they stay at (0, 0) and (1080, 1920).
        double leftX = leftPoint.x * Math.cos(Math.toRadians(bearing)) - leftPoint.y * Math.sin(Math.toRadians(bearing));
        double leftY = leftPoint.x * Math.sin(Math.toRadians(bearing)) + leftPoint.y * Math.cos(Math.toRadians(bearing));
        float left = (float) (leftX + map.getWidth() / 2);
        float top = (float) (leftY + map.getHeight() / 2);
        Point rightPoint = new Point(map.getWidth() / 2, map.getHeight() / 2);
        double rightX = rightPoint.x * Math.cos(Math.toRadians(bearing)) - rightPoint.y * Math.sin(Math.toRadians(bearing));
        double rightY = rightPoint.x * Math.sin(Math.toRadians(bearing)) + rightPoint.y * Math.cos(Math.toRadians(bearing));
        float right = (float) (rightX + map.getWidth() / 2);
        float bottom = (float) (rightY + map.getHeight() / 2);
        GeoPoint leftPointTop = map.viewport().fromScreenPoint(left, top);
        GeoPoint rightPointBottom = map.viewport().fromScreenPoint(right, bottom);
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> markerData = data.get(i);
            if (poiFilterEnabled && cafePoi != null && markerData.get("map_id").equals(cafePoi.getMapId()) && (currentZoom < cafePoi.getFrom() || currentZoom > cafePoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && azsPoi != null && markerData.get("map_id").equals(azsPoi.getMapId()) && (currentZoom < azsPoi.getFrom() || currentZoom > azsPoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && restPoi != null && markerData.get("map_id").equals(restPoi.getMapId()) && (currentZoom < restPoi.getFrom() || currentZoom > restPoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && pharmaPoi != null && markerData.get("map_id").equals(pharmaPoi.getMapId()) && (currentZoom < pharmaPoi.getFrom() || currentZoom > pharmaPoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && marketPoi != null && markerData.get("map_id").equals(marketPoi.getMapId()) && (currentZoom < marketPoi.getFrom() || currentZoom > marketPoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && beachPoi != null && markerData.get("map_id").equals(beachPoi.getMapId()) && (currentZoom < beachPoi.getFrom() || currentZoom > beachPoi.getTo())) {
                continue;
            }
            if (poiFilterEnabled && attractionPoi != null && markerData.get("map_id").equals(attractionPoi.getMapId()) && (currentZoom < attractionPoi.getFrom() || currentZoom > attractionPoi.getTo())) {
                continue;
            }
            double viewableLat = MapHelper.getLatitudeFromHashMap(markerData);
            double viewableLon = MapHelper.getLongitudeFromHashMap(markerData);
            // The comparisons are strict, so markers exactly on the view's edge are left out.
            if (leftPointTop.getLongitude() < viewableLon && viewableLon < rightPointBottom.getLongitude()
                    && viewableLat > rightPointBottom.getLatitude() && viewableLat < leftPointTop.getLatitude()) {
                // Appending stops once more than 50 rows are kept, so at most 51 rows pass.
                if (newData.size() > 50) {
                    break;
                }
                Log.d("OpenGlActivity", "Added");
                newData.append(newData.size(), markerData);
            }
        }
        Log.d("OpenGlActivity", "newData.size() = " + newData.size());
        return newData;
    }

    /**
     * A zoomLevel of 0 keeps the current zoom. Otherwise the position and zoom animate together
     * over 250 ms.
     */
    public void moveTo(double latitude, double longitude, int zoomLevel) {
        if (map != null) {
            MapPosition mapPosition = map.getMapPosition();
            mapPosition.setPosition(latitude, longitude);
            if (zoomLevel != 0) {
                mapPosition.setZoomLevel(zoomLevel);
            }
            final int durationInMilliseconds = 250;
            map.animator().animateTo(durationInMilliseconds, mapPosition);
        }
    }

    /**
     * Loads the favorite rows for the current appId into favoriteMarkers and rebuilds favoriteIds
     * from them, so that addMarkersToLayer skips those ids.
     */
    @Override
    public SparseArray<HashMap<String, String>> loadFavoriteMarkers() {
        Log.d("OpenGlActivity", "getAllMarkersFromFavorite");
        Log.d("OpenGlActivity", "appId: " + appId);
        UserTable usersTable = new UserTable(this);
        String[] fields_markers = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                "more_info_url", "favorite", "id", "map_id", "map_name", "description", "address"};
        String selection_markers = "favorite=? AND app_id=?";
        String[] args_markers = new String[]{"1", appId};
        favoriteMarkers = usersTable.select(fields_markers, selection_markers, args_markers, null, null, "id", null);
        usersTable.closeDatabase();
        favoriteIds.clear();
        for (int i = 0; i < favoriteMarkers.size(); i++) {
            HashMap<String, String> item = favoriteMarkers.get(i);
            String serverId = item.get("server_id");
            favoriteIds.add(serverId);
        }
        // Returns the shared markerData field. The favorite rows themselves are kept in
        // favoriteMarkers.
        return markerData;
    }

    /**
     * Redraws favoriteLayer from favoriteMarkers and skips rows whose coordinates do not parse. It
     * returns without touching the layer when there is no map or no favorite, so an empty favorite
     * list leaves old items in place. favoriteLayer must already exist.
     */
    @Override
    public void addFavoritesToMap() {
        Log.d("OpenGlActivity", "addFavoritesData");
        if (map == null) {
            return;
        }
        if (favoriteMarkers == null) {
            return;
        }
        if (favoriteMarkers.size() == 0) {
            return;
        }
        if (favoriteLayer != null) {
            favoriteLayer.removeAllItems();
        }
        for (int i = 0; i < favoriteMarkers.size(); i++) {
            HashMap<String, String> item = favoriteMarkers.get(i);
            String serverId = item.get("server_id");
            if (serverId == null) {
                Log.d("OpenGlActivity", "serverId is NULL");
            }
            double lat, lon;
            try {
                String latStr = item.get("latitude");
                lat = Double.valueOf(latStr);
            } catch (NumberFormatException exception) {
                continue;
            }
            try {
                String lonStr = item.get("longitude");
                lon = Double.valueOf(lonStr);
            } catch (NumberFormatException exception) {
                continue;
            }
            Log.d("OpenGlActivity", "i = " + i);
            MarkerItem markerItem = new MarkerItem(serverId, "favorite", new GeoPoint(lat, lon));
            try {
                favoriteLayer.addItem(markerItem);
            } catch (IndexOutOfBoundsException exception) {
                Log.e("OpenGlActivity", exception.getMessage());
            }
        }
        map.updateMap(true);
    }

    /**
     * Jumps without animation and without calling setLevel, so markers follow only when a later
     * zoom event reaches setLevel.
     */
    public void setZoomLevel(int level) {
        if (map == null) {
            return;
        }
        MapPosition mapPosition = map.getMapPosition();
        mapPosition.setZoomLevel(level);
        map.setMapPosition(mapPosition);
    }

    /**
     * Stores the zoom and then runs the usual refresh through setLevel, which stores it again.
     */
    protected void setCurrentZoom(int zoom) {
        Log.d("OpenGlActivity", "currentZoom: " + zoom);
        currentZoom = zoom;
        setLevel(currentZoom);
    }

    /**
     * Rebuilds the whole map for a map file. Tile.SIZE is global and is set before the MapView is
     * created, so that tiles match the screen density. Old layer references belong to the previous
     * Map and are dropped by clearLayers before new layers are made. Layers are added in this order:
     * base, buildings, labels, input, location, then the selected, transport and favorite marker
     * layers on top.
     */
    public void applyOfflinePath(String filePath) {
        Log.d("OpenGlActivity", "mapPath: " + filePath);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Tile.SIZE = Tile.calculateTileSize(metrics.scaledDensity);
        FrameLayout openGlMapContainer = (FrameLayout) findViewById(R.id.open_gl_map_container);
        // Both gesture detectors see each touch, and super still receives it, so the map keeps its
        // own pan and zoom handling.
        mapView = new MapView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                return super.onTouchEvent(event);
            }
        };
        mapView.setContentDescription("MapView");
        openGlMapContainer.removeAllViews();
        openGlMapContainer.addView(mapView);
        map = mapView.map();
        mapPreferences = new MapPreferences(OpenGlMapActivity.class.getName(), this);
        final MapFileTileSource tileSource = new MapFileTileSource();

        // The label language is adjusted only when langHelper does not report the device language
        // as the default. Russian devices get the Russian name when it differs from the default
        // name. Otherwise the English name is used when it differs, and the default name when it
        // does not.
        final String language = Locale.getDefault().getLanguage();
        boolean langDetected = langHelper.isLangDefLang(language);
        if (!langDetected) {
            tileSource.setCallback(new MapFileTileSource.Callback() {
                @Override
                public String extractLocalized(String name) {
                    String extracted = "";
                    String extractedDef = MapDataStore.extract(name, null);
                    if (language.equals("ru")) {
                        extracted = MapDataStore.extract(name, language);
                        if (!extracted.equals(extractedDef)) {
                            return extracted;
                        }
                    }
                    extracted = MapDataStore.extract(name, "en");
                    if (extracted.equals(extractedDef)) {
                        return extractedDef;
                    }
                    return extracted;
                }
            });
        }

        // When the file cannot be set, no layers are built, but the controls at the end are still
        // shown.
        if (tileSource.setMapFile(filePath)) {
            clearLayers();
            final VectorTileLayer tileLayer = new OsmTileLayer(map);
            // A tile source that fails to attach is reported with its open error, the file's real
            // size and the stored server size. The base map is still set afterwards.
            if (!tileLayer.setTileSource(tileSource)) {
                File file = new File(filePath);
                TileSource.OpenResult openResult = tileSource.open();
                Bundle bundle = new Bundle();
                bundle.putString("openResult", openResult.getErrorMessage());
                long length = file.length();
                bundle.putString("real_map_size", String.valueOf(length));
                String size = preferences.loadStringPreferences("offline_map_file_size_v3");
                bundle.putString("server_map_size", size);
                analytics.logEvent("tile_sources", bundle);
            }
            // Layers draw in the order they are added: base map, buildings, labels, input
            // handling, location, then the three marker layers on top.
            map.setBaseMap(tileLayer);

            int currentLevel = preferences.loadIntPreferences("saved_map_style");
            setPoiIcon(currentLevel);
            map.setTheme(getRenderTheme());
            map.layers().add(new BuildingLayer(map, tileLayer));
            map.layers().add(new LabelLayer(map, tileLayer));

            BaseMapLayer mapEventLayer = new BaseMapLayer(map) {
                @Override
                public void onInputEvent(Event e, org.oscim.event.MotionEvent motionEvent) {
                    // For events with action code 2, it debounces a marker refresh, schedules a
                    // region check and turns the compass to the map bearing.
                    boolean movementDetected = motionEvent.getAction() == 2;
                    if (movementDetected) {
                        startAsyncUpdateMarkers();
                        scheduleRegionCheck(true);
                        float bearing = map.getMapPosition().getBearing();
                        rotateCompass(bearing);
                    }
                }
            };
            map.layers().add(mapEventLayer);

            // The location layer is added disabled and is enabled by the first call to
            // updateLocationLayer.
            locationLayer = new LocationLayer(map);
            locationLayer.setEnabled(false);

            map.layers().add(locationLayer);

            initSelectedLayer();
            initTransportLayer();
            initFavoriteLayer();
            // Without map info, the error dialog offers to delete the files and load again. The
            // return skips the control buttons below.
            MapInfo info = tileSource.getMapInfo();
            if (info == null) {
                showMapErrorDialog();
                return;
            }
            applyMapInfo(info);
        }

        showMyPositionButton();
        showTopButtons(false);
        showZoomButtons();
    }

    /**
     * Long presses on markers are not consumed, so returning false lets the map's own long-press
     * handling run.
     */
    public boolean onItemLongPressed(int i, MarkerItem markerItem) {
        return false;
    }

    /**
     * Sends each control button's click to its action by view id. The same instance is set on all
     * eight buttons in onCreate.
     */
    private class ControlClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.open_gl_compass) {
                // The compass icon resets at once while the map bearing animates back to north.
                rotateCompass(0);
                setBearing(0);
            } else if (view.getId() == R.id.open_gl_3d) {
                toggle3D();
            } else if (view.getId() == R.id.open_gl_minus) {
                zoomOutLevel();
            } else if (view.getId() == R.id.open_gl_plus) {
                zoomIn();
            } else if (view.getId() == R.id.open_gl_my_position) {
                moveToMyPosition();
            } else if (view.getId() == R.id.open_gl_relations_btn) {
                openRelations();
            } else if (view.getId() == R.id.open_gl_back) {
                // Hides the back container and returns to the region position. A savedPosition
                // still takes priority there when set.
                hideBackContainer();
                goToMapCenter();
            } else if (view.getId() == R.id.open_gl_poi) {
                toggleMapStyle();
            }
        }
    }
}
