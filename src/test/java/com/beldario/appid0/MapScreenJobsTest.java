package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldario.appid0.activities.OpenGlMapActivity;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.binder_module.NewBindActivity;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapPosition;
import org.oscim.core.Tag;
import org.oscim.core.TagSet;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 browse the offline map, J8 tourist mode, J13 offline map download/update/delete, J14 settings,
 * J15 neighbouring regions: from a fresh install on the stub data, as the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {

    private final AppDriver driver = new AppDriver();
    private MyPreferencesManager prefs;
    private String mapDir;

    @Before
    public void setUp() throws Exception {
        driver.servers();
        prefs = new MyPreferencesManager(driver.app);
        mapDir = Environment.getExternalStorageDirectory() + "/mobotex/offlineMap101-gh";
    }

    @Test
    public void offlineMapIsDownloadedFromTheMapScreenAndOpened() throws Exception {
        Activity screen = driver.installRegion("Lindenfeld");
        assertTrue(AppDriver.texts(screen).contains("Offline map size: 0.01 Mb"));
        assertNotNull(map(screen)); // the world map, until the region's map is in
        assertTrue(driver.click(screen, "Download"));
        answer(driver.app.getString(R.string.default_no_wifi), DialogInterface.BUTTON_POSITIVE);

        assertTrue(new File(mapDir, "offlineMap101.map").exists());
        assertTrue(new File(mapDir, "nodes").exists());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap101.zip").exists());
        assertEquals(prefs.loadStringPreferences("map_build_date_v3_server_101"), prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertEquals(View.GONE, screen.findViewById(R.id.open_gl_download_button).getVisibility());
        // the map opens on the region at zoom 15, themed with the level the config names (low)
        MapPosition position = map(screen).getMapPosition();
        assertEquals(15, position.getZoomLevel());
        assertTrue(position.getLatitude() > 46.0 && position.getLatitude() < 46.03);
        assertTrue(position.getLongitude() > 10.0 && position.getLongitude() < 10.04);
        assertTrue(styles(screen, "amenity", "cafe") > 0);
    }

    @Test
    public void mapIsBrowsedWithItsButtonsAtTheChosenDetailLevel() throws Exception {
        Activity screen = mapWithOfflineMap();
        Map map = map(screen);
        assertNull(field(screen, "markerLayer"));
        // Settings from the drawer, detail level "High": result 242 re-themes and loads the POIs
        assertTrue(driver.tapInDrawer(screen, "Settings"));
        Intent settingsIntent = driver.next(screen);
        Activity settings = driver.start(SettingsActivity.class, settingsIntent);
        assertTrue(driver.click(settings, " Auto "));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(settings.isFinishing());
        shadowOf(screen).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        driver.settle();
        assertEquals(3, prefs.loadIntPreferences("saved_map_style_level"));
        ItemizedLayer<?> markers = (ItemizedLayer<?>) field(screen, "markerLayer");
        assertTrue(markers.size() > 0);
        assertTrue(((ItemizedLayer<?>) field(screen, "transportLayer")).size() > 0);

        tap(screen, R.id.open_gl_plus);
        assertEquals(16, map.getMapPosition().getZoomLevel());
        // two zoom changes in quick succession fill the transport layer once; the renderer's lock
        // holds the first refill until the second change has come
        ItemizedLayer<?> transport = (ItemizedLayer<?>) field(screen, "transportLayer");
        tap(screen, R.id.open_gl_minus);
        int transportAt15 = transport.size();
        synchronized (field(transport, "mMarkerRenderer")) {
            screen.findViewById(R.id.open_gl_plus).performClick();
            screen.findViewById(R.id.open_gl_minus).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(500);
        }
        driver.settle();
        assertEquals(15, map.getMapPosition().getZoomLevel());
        assertEquals(transportAt15, transport.size());
        tap(screen, R.id.open_gl_plus);
        tap(screen, R.id.open_gl_minus);
        tap(screen, R.id.open_gl_minus);
        assertEquals(14, map.getMapPosition().getZoomLevel());
        for (int zoom = 14; zoom > 9; zoom--) {
            tap(screen, R.id.open_gl_minus);
        }
        // at the lowest zoom of the categories (beaches from 9) the POI layer empties
        assertEquals(0, markers.size());
        tap(screen, R.id.open_gl_3d);
        assertEquals(17, map.getMapPosition().getZoomLevel());
        assertEquals(65f, map.getMapPosition().getTilt(), 0.01);
        tap(screen, R.id.open_gl_3d);
        assertEquals(0f, map.getMapPosition().getTilt(), 0.01);
        map.viewport().setRotation(40);
        tap(screen, R.id.open_gl_compass);
        assertEquals(0f, map.getMapPosition().getBearing(), 0.01);
        // each drag inside the region checks the region once; no thread is left behind
        View mapView = (View) field(screen, "mapView");
        for (int drag = 0; drag < 3; drag++) {
            long t = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 200, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240, 200, 0));
            driver.settle();
        }
        assertEquals(0, regionCheckThreads());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.02);
        fix.setLongitude(10.01);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        tap(screen, R.id.open_gl_my_position);
        assertEquals(46.02, map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(10.01, map.getMapPosition().getLongitude(), 1e-6);
        assertEquals(17, map.getMapPosition().getZoomLevel());

        // the POI button switches to the style without POIs
        assertTrue(styles(screen, "amenity", "cafe") > 0);
        tap(screen, R.id.open_gl_poi);
        assertEquals(1, prefs.loadIntPreferences("saved_map_style"));
        assertEquals(0, styles(screen, "amenity", "cafe"));

        // the position survives the screen being recreated
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        Activity again = Robolectric.buildActivity(SearchGlActivity.class, screen.getIntent()).setup(state).get();
        driver.settle();
        assertEquals(46.02, map(again).getMapPosition().getLatitude(), 1e-6);
        assertEquals(17, map(again).getMapPosition().getZoomLevel());
    }

    @Test
    public void touristModeShowsTheAttractionsWithTheirPictures() throws Exception {
        Activity screen = mapWithOfflineMap();
        driver.click(screen, "Tourist");
        driver.settle();
        File pics = new File(Environment.getExternalStorageDirectory(), "mobotex/pics/101");
        assertEquals(new HashSet<>(Arrays.asList(".nomedia", "5001.jpg", "5002.jpg", "5003.jpg", "5004.jpg")),
                new HashSet<>(Arrays.asList(pics.list())));
        ItemizedLayer<?> markers = (ItemizedLayer<?>) field(screen, "markerLayer");
        assertTrue(markers.size() > 0);
        for (Object marker : markers.getItemList()) {
            MarkerItem item = (MarkerItem) marker;
            assertEquals("203", item.description);
            assertNotNull(item.getMarker());
        }
        // unticking drops the attractions again
        driver.click(screen, "Tourist");
        driver.settle();
        assertEquals(0, markers.size());
    }

    @Test
    public void settingsDownloadCancelUpdateAndDeleteTheOfflineMap() throws Exception {
        driver.installRegion("Lindenfeld");
        // on Wi-Fi the download starts at once
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        Activity settings = driver.start(SettingsActivity.class, new Intent());
        assertTrue(driver.click(settings, "Download"));
        assertTrue(driver.click(settings, "Cancel (0%)"));
        driver.settle();
        assertFalse(new File(mapDir).exists());
        assertTrue(AppDriver.texts(settings).contains("Download"));

        assertTrue(driver.click(settings, "Download"));
        driver.settle();
        assertTrue(new File(mapDir, "offlineMap101.map").exists());
        assertTrue(AppDriver.texts(settings).contains("Delete"));
        assertFalse(AppDriver.texts(settings), AppDriver.texts(settings).contains("A newer map is available"));

        // the server publishes a newer map; the next start of the app learns it
        String old = prefs.loadStringPreferences("map_build_date_v3_device_101");
        serverRebuilds("maps/offlineMap101.zip");
        settings = reopenSettings(settings);
        assertTrue(AppDriver.texts(settings).contains("A newer map is available"));
        assertTrue(driver.click(settings, "Update"));
        driver.settle();
        assertTrue(new File(mapDir, "offlineMap101.map").exists());
        assertNotEquals(old, prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertEquals(prefs.loadStringPreferences("map_build_date_v3_server_101"), prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertTrue(AppDriver.texts(settings).contains("Delete"));

        assertTrue(driver.click(settings, "Delete"));
        answer(driver.app.getString(R.string.map_delete_offline_map), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(mapDir).exists());
        assertEquals("", prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertTrue(AppDriver.texts(settings).contains("Download"));
    }

    @Test
    public void settingsShowVersionsStartTheDatabaseUpdateAndRestartInTheChosenLanguage() throws Exception {
        mapWithOfflineMap();
        Activity settings = driver.start(SettingsActivity.class, new Intent());
        String texts = AppDriver.texts(settings);
        assertTrue(texts.contains("Offline map size: 0.01 Mb"));
        assertTrue(texts.contains("Database size: 0.11 Mb"));
        assertFalse(texts.contains("A newer database is available"));

        serverRebuilds("sqliteForAll/101/main.sqlite");
        settings = reopenSettings(settings);
        assertTrue(AppDriver.texts(settings).contains("A newer database is available"));
        settings.findViewById(R.id.settings_db_info).performClick();
        String versions = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(versions, versions.matches("DB version \\(Device\\): \\w+ \\d+ \\d{4}\nDB version \\(Server\\): \\w+ \\d+ \\d{4}"));
        settings.findViewById(R.id.settings_update_db).performClick();
        assertEquals(StartActivity.class.getName(), driver.next(settings).getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));

        ((Spinner) settings.findViewById(R.id.settings_langs_spinner)).setSelection(2);
        driver.settle();
        assertEquals("de", prefs.loadStringPreferences("user_lang_pref"));
        assertTrue(settings.isFinishing());
        Intent restart = driver.next(settings);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        Activity screen = driver.runUntil(restart, SearchGlActivity.class);
        assertEquals("de", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(AppDriver.texts(driver.start(SettingsActivity.class, new Intent())).contains("German"));
    }

    @Test
    public void settingsMoveMapsAndDatabaseToTheSdCard() throws Exception {
        mapWithOfflineMap();
        File card = stubs.ShadowContextImplSdCard.insertCard("sdcard1");
        Activity settings = driver.start(SettingsActivity.class, new Intent());
        assertTrue(driver.click(settings, "Move to storage"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        String storage = prefs.loadStringPreferences("maps_storage");
        assertTrue(storage.startsWith(card.getPath()));
        assertTrue(new File(storage, "main101.sqlite").exists());
        assertTrue(new File(storage, "offlineMap101-gh/offlineMap101.map").exists());
        assertFalse(new File(mapDir).exists());
        assertFalse(driver.app.getDatabasePath("main101.sqlite").exists());
        // the app restarts on the moved data
        Activity screen = driver.runUntil(driver.next(settings), SearchGlActivity.class);
        assertNotNull(map(screen));
        assertEquals(storage + "/main101.sqlite",
                ((TextView) driver.start(SettingsActivity.class, new Intent()).findViewById(R.id.settings_db_path)).getText().toString());
    }

    @Test
    public void leavingTheRegionOffersTheNeighbourFromTheRelations() throws Exception {
        Activity screen = mapWithOfflineMap();
        tap(screen, R.id.open_gl_minus);
        tap(screen, R.id.open_gl_minus);
        // the user drags the map east, out of Lindenfeld into Eastmere
        View mapView = (View) field(screen, "mapView");
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int k = 1; k <= 10; k++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, 250 - 22 * k, 200, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 30, 200, 0));
        driver.settle();
        driver.settle();
        assertTrue(map(screen).getMapPosition().getLongitude() > 10.04);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.open_gl_relations).getVisibility());
        assertEquals("Eastmere", ((TextView) screen.findViewById(R.id.open_gl_relations_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.open_gl_back).getVisibility());

        tap(screen, R.id.open_gl_relations_btn);
        Intent start = driver.next(screen);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("refresh_map", false));
        assertEquals("102", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Eastmere", prefs.loadStringPreferences("region_bind_activity_name_102"));
    }

    @Test
    public void drawerCitiesAndTheStoreListOpenWhatTheyName() throws Exception {
        Activity screen = driver.installRegion("Lindenfeld");
        assertTrue(driver.tapInDrawer(screen, "Severograd"));
        Intent start = driver.next(screen);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("103", prefs.loadStringPreferences("APP_ID"));

        Activity stores = driver.start(NewBindActivity.class, new Intent());
        driver.settle();
        ((ExpandableListView) stores.findViewById(R.id.new_binder_listview)).expandGroup(1);
        driver.settle();
        driver.click(stores, "Severograd guide");
        assertEquals("market://details?id=com.example.guide.severograd", driver.next(stores).getDataString());
    }

    /** A fresh install whose offline map the user downloaded from the map screen. */
    private Activity mapWithOfflineMap() throws Exception {
        Activity screen = driver.installRegion("Lindenfeld");
        driver.click(screen, "Download");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(map(screen));
        return screen;
    }

    /** The server's file is rebuilt (newer build time); the app's next start reads the new config. */
    private void serverRebuilds(String path) throws Exception {
        File served = new File(System.getProperty("stub.work", "target/stubdata"), path);
        assertTrue(served.setLastModified(served.lastModified() + 3600_000L));
        driver.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        driver.settle();
        while (shadowOf(driver.app).getNextStartedActivity() != null) {
            // the map it opens is already there
        }
    }

    private Activity reopenSettings(Activity settings) throws Exception {
        settings.finish();
        Activity again = driver.start(SettingsActivity.class, new Intent());
        driver.settle();
        return again;
    }

    private void answer(String message, int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (message != null) assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        driver.settle();
    }

    private void tap(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        driver.settle();
    }

    /** Threads still looping in a region check that the map screen scheduled. */
    private static int regionCheckThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean looping = false;
            for (StackTraceElement frame : stack) {
                looping |= frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop");
                if (looping && frame.getClassName().startsWith(OpenGlMapActivity.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static Map map(Activity screen) throws Exception {
        return (Map) field(screen, "map");
    }

    /** How many styles the map's current theme gives a node with this tag at zoom 17. */
    private static int styles(Activity screen, String key, String value) throws Exception {
        TagSet tags = new TagSet();
        tags.add(new Tag(key, value));
        VectorTileLayer layer = (VectorTileLayer) map(screen).layers().get(1);
        Object[] styles = layer.getTheme().matchElement(GeometryBuffer.GeometryType.POINT, tags, 17);
        return styles == null ? 0 : styles.length;
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
