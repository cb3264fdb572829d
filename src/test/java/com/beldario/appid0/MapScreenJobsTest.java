/*
 * Drives the app's map screen, settings screen, download helper and a few widgets through
 * AppDriver on Robolectric, checking what each user step leaves behind: files on external storage,
 * saved preferences, map position, layer contents, dialogs and toasts. setUp runs before each
 * test, and most tests then reach the map screen through installRegion or mapWithOfflineMap.
 * Private fields of app classes such as map, mapView and markerLayer are read by reflection
 * through field, so renaming one in the app makes these tests fail with NoSuchFieldException. The
 * tap and answer helpers settle the driver after each click, so the next assertion sees the work
 * that click started.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldario.appid0.activities.OpenGlMapActivity;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.binder_module.NewBindActivity;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyGestureDetector;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.map_module.CircleSmallView;
import com.beldario.appid0.map_module.CircleView;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.services.DownloadPicsService;
import com.beldario.appid0.start.StartActivity;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 browse the offline map, J8 tourist mode, J13 offline map download/update/delete, J14 settings,
 * J15 neighbouring regions: from a fresh install on the stub data, as the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver and
     * application.
     */
    private final AppDriver driver = new AppDriver();
    private MyPreferencesManager prefs;
    /**
     * The folder the region 101 map unpacks into under the device's primary external storage. The
     * cancel, delete and move tests assert that it is gone afterwards.
     */
    private String mapDir;

    /**
     * The driver's servers are started before any screen is opened. prefs is built on the driver's
     * application, so it reads and writes the same preference store as the app under test.
     */
    @Before
    public void setUp() throws Exception {
        driver.servers();
        prefs = new MyPreferencesManager(driver.app);
        mapDir = Environment.getExternalStorageDirectory() + "/mobotex/offlineMap101-gh";
    }

    /**
     * Taps Download on the map screen and confirms the no-Wi-Fi dialog with its positive button.
     * It then checks the unpacked map, the removed archive, the recorded build date and the hidden
     * download button.
     */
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
        // openFiles lists the targets of this process's open descriptors. A handle still open on
        // the archive would show up as a path containing its name. This check needs a host that
        // provides /proc.
        assertFalse("the unpacked archive is still open", openFiles().contains("offlineMap101.zip"));
        // When the device date equals the server date for region 101, the installed map counts as
        // current and no update is offered.
        assertEquals(prefs.loadStringPreferences("map_build_date_v3_server_101"), prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertEquals(View.GONE, screen.findViewById(R.id.open_gl_download_button).getVisibility());
        // the map opens on the region at zoom 15, themed with the level the config names (low)
        MapPosition position = map(screen).getMapPosition();
        assertEquals(15, position.getZoomLevel());
        assertTrue(position.getLatitude() > 46.0 && position.getLatitude() < 46.03);
        assertTrue(position.getLongitude() > 10.0 && position.getLongitude() < 10.04);
        assertTrue(styles(screen, "amenity", "cafe") > 0);
    }

    /**
     * Two round buttons get different colours. Each must keep its own colour plus the shared
     * pressed colour, and the circle drawable resource they are built from must keep its own
     * colour. Recolouring a drawable that shares state with the resource would break the last
     * assertion.
     */
    @Test
    public void roundButtonsKeepTheirOwnColourAndThePressedOne() throws Exception {
        CircleView zoom = new CircleView(driver.app, null);
        CircleSmallView poi = new CircleSmallView(driver.app, null);
        zoom.setCircleBackGround(Color.RED);
        poi.setCircleBackGround(Color.GREEN);
        int lightBlue = driver.app.getResources().getColor(R.color.LightBlue);
        assertColours(zoom.findViewById(R.id.circle_main), Color.RED, lightBlue);
        assertColours(poi.findViewById(R.id.circle_small_main), Color.GREEN, lightBlue);
        GradientDrawable shape = (GradientDrawable) driver.app.getResources().getDrawable(R.drawable.circle);
        assertEquals(0xFF2196F3, shape.getColor().getDefaultColor()); // the resource keeps its blue
    }

    /**
     * Index 0 of the background's state list is expected to be the pressed shape and index 1 the
     * normal one. The order in which the app adds states therefore matters here.
     */
    private static void assertColours(View circle, int normal, int pressed) {
        StateListDrawable states = (StateListDrawable) circle.getBackground();
        assertEquals(pressed, ((GradientDrawable) states.getStateDrawable(0)).getColor().getDefaultColor());
        assertEquals(normal, ((GradientDrawable) states.getStateDrawable(1)).getColor().getDefaultColor());
    }

    @Test
    public void mapIsBrowsedWithItsButtonsAtTheChosenDetailLevel() throws Exception {
        Activity screen = mapWithOfflineMap();
        Map map = map(screen);
        // Before the detail level is raised, the screen has created no marker layer, so the field
        // is still null.
        assertNull(field(screen, "markerLayer"));
        // Settings from the drawer, detail level "High": result 242 re-themes and loads the POIs
        assertTrue(driver.tapInDrawer(screen, "Settings"));
        Intent settingsIntent = driver.next(screen);
        Activity settings = driver.start(SettingsActivity.class, settingsIntent);
        // " Auto " is matched with its spaces, as the settings screen shows it. The click opens
        // the level chooser, and item 3 is the choice saved below as level 3.
        assertTrue(driver.click(settings, " Auto "));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(settings.isFinishing());
        // The settings screen finished with a result code. receiveResult hands that code back to
        // the map screen, as the system would when the screen returns.
        shadowOf(screen).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        driver.settle();
        assertEquals(3, prefs.loadIntPreferences("saved_map_style_level"));
        ItemizedLayer<?> markers = (ItemizedLayer<?>) field(screen, "markerLayer");
        assertTrue(markers.size() > 0);
        assertTrue(((ItemizedLayer<?>) field(screen, "transportLayer")).size() > 0);

        tap(screen, R.id.open_gl_plus);
        // One tap of plus takes the map from the opening zoom 15 to 16.
        assertEquals(16, map.getMapPosition().getZoomLevel());
        // two zoom changes in quick succession fill the transport layer once; the renderer's lock
        // holds the first refill until the second change has come
        ItemizedLayer<?> transport = (ItemizedLayer<?>) field(screen, "transportLayer");
        tap(screen, R.id.open_gl_minus);
        // The transport count is taken at zoom 15, before the two quick changes. After the map
        // settles back at 15, the count must match again.
        int transportAt15 = transport.size();
        synchronized (field(transport, "mMarkerRenderer")) {
            screen.findViewById(R.id.open_gl_plus).performClick();
            screen.findViewById(R.id.open_gl_minus).performClick();
            // The main looper is advanced 300 ms of its own clock so that both clicks' posted work
            // runs. The sleep gives background threads real time while the renderer's monitor is
            // still held.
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
        // The loop runs for zoom = 14, 13, 12, 11 and 10, which is five minus taps, taking the map
        // from 14 down to 9.
        for (int zoom = 14; zoom > 9; zoom--) {
            tap(screen, R.id.open_gl_minus);
        }
        // at the lowest zoom of the categories (beaches from 9) the POI layer empties
        assertEquals(0, markers.size());
        // The first 3D tap sets zoom 17 and tilt 65. A second tap brings the tilt back to 0.
        tap(screen, R.id.open_gl_3d);
        assertEquals(17, map.getMapPosition().getZoomLevel());
        assertEquals(65f, map.getMapPosition().getTilt(), 0.01);
        tap(screen, R.id.open_gl_3d);
        assertEquals(0f, map.getMapPosition().getTilt(), 0.01);
        // A 40 degree rotation is set on the viewport directly, and the compass button must bring
        // the bearing back to 0.
        map.viewport().setRotation(40);
        tap(screen, R.id.open_gl_compass);
        assertEquals(0f, map.getMapPosition().getBearing(), 0.01);
        // each drag inside the region checks the region once; no thread is left behind
        View mapView = (View) field(screen, "mapView");
        // Each drag is a down at (250, 200), one move 10 px to the left and an up, all fed through
        // dispatchTouchEvent as a finger would. The driver settles after each drag so its region
        // check runs before the next drag.
        for (int drag = 0; drag < 3; drag++) {
            long t = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 200, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240, 200, 0));
            driver.settle();
        }
        assertEquals(0, regionCheckThreads());

        // A GPS fix at 46.02, 10.01 stamped with the current time is given to the location
        // manager. The my-position button must then centre the map on it at zoom 17.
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
        // The POI button saves map style 1, and after that the theme no longer gives the cafe tag
        // any style.
        assertEquals(1, prefs.loadIntPreferences("saved_map_style"));
        assertEquals(0, styles(screen, "amenity", "cafe"));

        // the position survives the screen being recreated
        Bundle state = new Bundle();
        // The state is saved as the system would save it. setup(state) then builds a new
        // SearchGlActivity with that bundle, which stands for a recreated screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        Activity again = Robolectric.buildActivity(SearchGlActivity.class, screen.getIntent()).setup(state).get();
        driver.settle();
        assertEquals(46.02, map(again).getMapPosition().getLatitude(), 1e-6);
        assertEquals(17, map(again).getMapPosition().getZoomLevel());
    }

    /**
     * Ticking Tourist downloads the region's attraction pictures into pics/101 and fills the
     * marker layer. Each marker must carry the description "203" and a marker image.
     */
    @Test
    public void touristModeShowsTheAttractionsWithTheirPictures() throws Exception {
        Activity screen = mapWithOfflineMap();
        driver.click(screen, "Tourist");
        driver.settle();
        // The folder must hold exactly these five names: four pictures plus .nomedia, and nothing
        // else.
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

    /**
     * The service gets two ids: 9999, which the server does not have, and 5001, which it has.
     * APP_ID 101 picks the pics/101 folder. Only 5001's picture may be left after runServices has
     * run the started service.
     */
    @Test
    public void attractionPictureTheServerLacksIsNotKeptAndTheOthersStillCome() throws Exception {
        prefs.saveStringPreferences("APP_ID", "101");
        driver.app.startService(new Intent(driver.app, DownloadPicsService.class)
                .putExtra("server_ids", new ArrayList<>(Arrays.asList("9999", "5001"))));
        driver.runServices();
        File pics = new File(Environment.getExternalStorageDirectory(), "mobotex/pics/101");
        assertFalse(new File(pics, "9999.jpg").exists());
        assertTrue(new File(pics, "5001.jpg").exists());
    }

    /**
     * Walks the settings screen through download, cancel, a second download, an update after the
     * server rebuilds, and delete. After each step it checks the folder, the build dates and the
     * button's label.
     */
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
        // While the download runs, the button shows Cancel with the progress. Tapping it at 0%
        // must leave no map folder and bring back Download.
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
        // Delete clears the device build date to the empty string, not to a stale value.
        assertEquals("", prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertTrue(AppDriver.texts(settings).contains("Download"));
    }

    /**
     * Checks the sizes shown in settings, the newer-database notice after the server rebuilds, the
     * version dialog and the database update. It then switches the language to German and follows
     * the restart.
     */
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
        // The dialog must hold two lines, device first and server second. Each line ends in a
        // word, a number and a four-digit number.
        assertTrue(versions, versions.matches("DB version \\(Device\\): \\w+ \\d+ \\d{4}\nDB version \\(Server\\): \\w+ \\d+ \\d{4}"));
        // The update button opens StartActivity and sets is_db_need_update to 1.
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

    /**
     * An SD card volume is inserted, and the move dialog's item 1 is picked and confirmed. The
     * database and map must end up only under the saved maps_storage path on the card.
     */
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
        // The second dialog appears after the copy has run. It is confirmed without checking its
        // text, and that confirmation leads to the restart checked below.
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
        // The new settings screen reads the moved location, so it shows the database path under
        // maps_storage.
        assertEquals(storage + "/main101.sqlite",
                ((TextView) driver.start(SettingsActivity.class, new Intent()).findViewById(R.id.settings_db_path)).getText().toString());
    }

    /**
     * With the card listed, the storage list holds only the card entry, and getMobotexFolder
     * follows the saved maps_storage path. The wrapper below makes the system report the card's
     * volume as null.
     */
    @Test
    public void mapsFallBackToTheDeviceWhenTheCardIsUnavailable() throws Exception {
        File card = stubs.ShadowContextImplSdCard.insertCard("sdcard1");
        String[] cards = new Helper(driver.app).getExternalStorageDirectories();
        assertEquals(1, cards.length);
        assertTrue(cards[0].startsWith(card.getPath()));
        prefs.saveStringPreferences("maps_storage", cards[0]);
        assertEquals(cards[0] + "/", new Helper(driver.app).getMobotexFolder());
        // the card is taken out: the system lists its volume as null
        Context cardOut = new ContextWrapper(driver.app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{getExternalFilesDir(type), null};
            }
        };
        // With the card's volume null, the folder falls back to mobotex under the primary storage,
        // and no card is listed.
        assertEquals(Environment.getExternalStorageDirectory() + "/mobotex/", new Helper(cardOut).getMobotexFolder());
        assertEquals(0, new Helper(cardOut).getExternalStorageDirectories().length);
    }

    /**
     * Mobile data is active and Wi-Fi is disconnected. With false as the last argument to
     * beginDownload, the enqueued request must allow every network type.
     */
    @Test
    public void mapDownloadThatNeedsNoWifiRunsOnMobileData() throws Exception {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // The storage permission is granted so that beginDownload can go ahead.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadHelper downloads = new DownloadHelper(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(downloads.beginDownload(10000f, "http://maps-server.example/files/maps/offlineMap101.zip",
                "offlineMap101.zip", DownloadHelper.VECTOR_MAP, false));
        DownloadManager.Request request = shadowOf(downloads.getDownloadManager()).getRequest(downloads.getEnqueue(DownloadHelper.VECTOR_MAP));
        // ~0 has all bits set, so no network type is left out of the request.
        assertEquals(~0, shadowOf(request).getAllowedNetworkTypes());
    }

    /**
     * A local HTTP server on a free port is fed through two latches. answer holds back the
     * headers, and rest holds back the second 1000 bytes of a 2000-byte body. The test checks that
     * the poller waits while the size is unknown and shows 50% after half the body.
     */
    @Test
    public void mapDownloadProgressShowsOnceTheServerTellsTheSize() throws Exception {
        // a map server that answers late, then sends the first half of the file and waits
        CountDownLatch answer = new CountDownLatch(1), rest = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offlineMap101.zip", exchange -> {
            try {
                answer.await();
                exchange.sendResponseHeaders(200, 2000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[1000]);
                out.flush();
                rest.await();
                out.write(new byte[1000]);
                out.close();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DownloadHelper downloads = new DownloadHelper(activity);
            DownloadManager dm = downloads.getDownloadManager();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/offlineMap101.zip";
            // the system's DownloadManager fetches on its own thread
            Thread fetch = new Thread(() -> dm.enqueue(new DownloadManager.Request(Uri.parse(url))));
            fetch.start();
            long id = -1;
            // The download's id is looked up from the first row of the DownloadManager query. It
            // tries at most 50 times, 100 ms apart, and id stays -1 if no row appears.
            for (int i = 0; i < 50 && id < 0; i++) {
                Thread.sleep(100);
                try (android.database.Cursor c = dm.query(new DownloadManager.Query())) {
                    if (c.moveToFirst()) id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                }
            }
            // The id is saved under the preference the helper's poller is expected to read for
            // VECTOR_MAP, so showProgress watches this download.
            prefs.saveLongPreferences("download_helper_enqueue_vector", id);
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            TextView text = new TextView(activity);
            long t0 = SystemClock.uptimeMillis();
            Thread polling = downloads.showProgress(bar, text, null, DownloadHelper.VECTOR_MAP);
            // the poller sleeps a second (on the host's clock) between its looks at the download
            waitForPolls(t0, 3);
            assertTrue(polling.isAlive());

            answer.countDown();
            // After the headers are released, the test waits until 1000 bytes have arrived, then
            // two more polls so that the poller can show them. Only then is the rest of the body
            // released.
            for (int i = 0; i < 50 && bytesSoFar(dm, id) < 1000; i++) Thread.sleep(100);
            waitForPolls(SystemClock.uptimeMillis(), 2);
            rest.countDown();
            fetch.join(5000);
            polling.join(5000);
            assertFalse(polling.isAlive());
            // the half way mark was shown; the finished file leaves it to the caller
            ShadowLooper.idleMainLooper();
            // 1000 of 2000 bytes gives 1000 × 100 / 2000 = 50. That 50 is the last value the
            // poller sets on the bar and the text.
            assertEquals("50%", text.getText().toString());
            assertEquals(50, bar.getProgress());
        } finally {
            answer.countDown();
            rest.countDown();
            server.stop(0);
        }
    }

    /**
     * The first fling moves 300 px right with no vertical speed and must raise no toast. The
     * second moves 30 px right and 200 px down with vertical speed 2000 and must toast "Down
     * Swipe".
     */
    @Test
    public void flingsAreToldApartByTheirDirection() {
        MyGestureDetector gestures = new MyGestureDetector(driver.app);
        // a fling to the right is no vertical swipe
        gestures.onFling(touch(MotionEvent.ACTION_DOWN, 100, 300), touch(MotionEvent.ACTION_UP, 400, 300), 1500, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        gestures.onFling(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_UP, 130, 300), 300, 2000);
        assertEquals("Down Swipe", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A permission result with empty arrays for request code 112 must leave settings open. The
     * test then checks that Start in the move dialog with nothing ticked changes nothing, and that
     * a move with no maps folder fails with a toast.
     */
    @Test
    public void settingsMoveWaitsForAChoiceAndReportsAMissingMapsFolder() throws Exception {
        stubs.ShadowContextImplSdCard.insertCard("sdcard1");
        SettingsActivity settings = driver.start(SettingsActivity.class, new Intent());
        // the storage permission request is interrupted: no answer, the screen stays
        settings.onRequestPermissionsResult(112, new String[0], new int[0]);
        assertFalse(settings.isFinishing());

        // the saved storage is none of the listed ones; Start with nothing ticked moves nothing
        assertTrue(driver.click(settings, "Move to storage"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        // The same dialog is still the latest one and maps_storage stays empty, so nothing was
        // moved.
        assertSame(choice, ShadowDialog.getLatestDialog());
        assertEquals("", prefs.loadStringPreferences("maps_storage"));

        // no maps folder yet: the move to the card fails, says so and lets the user go on
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mobotex").exists());
        assertTrue(driver.click(settings, "Move to storage"));
        choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("Maps not copied. Error.", ShadowToast.getTextOfLatestToast());
        // The failed move closes the dialog and leaves the saved storage empty, so the user can
        // carry on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", prefs.loadStringPreferences("maps_storage"));
    }

    /**
     * Zooms out twice from 15 to 13, then drags the map 220 px to the left in ten 22 px steps (250
     * down to 30), which pans it east past longitude 10.04. The relations panel must then name
     * Eastmere. Tapping it switches to region 102 and opens StartActivity with refresh_map.
     */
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
        // The driver is settled twice so that work queued during the first settle also runs before
        // the panel is checked.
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

    /**
     * The drawer entry Severograd switches APP_ID to 103 and opens StartActivity. In the store
     * list, group 1 is expanded so that its row can be tapped, and the row opens a market link.
     */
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

    /**
     * Down and up events share one timestamp and differ only in position. Speeds are passed to
     * onFling separately.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Waits (a few seconds at most) until the poller has slept this many times since t0. */
    private static void waitForPolls(long t0, int polls) throws InterruptedException {
        // The loop sleeps at most 30 times for 100 ms, about 3 s, and stops early once polls ×
        // 1000 ms of uptime have passed since t0.
        for (int i = 0; i < 30 && SystemClock.uptimeMillis() - t0 < polls * 1000L; i++) Thread.sleep(100);
    }

    private static long bytesSoFar(DownloadManager dm, long id) {
        try (android.database.Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // Gives -1 when no row matches the id, which keeps the waiting loop in the test going.
            return c.moveToFirst() ? c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) : -1;
        }
    }

    /** A fresh install whose offline map the user downloaded from the map screen. */
    private Activity mapWithOfflineMap() throws Exception {
        // The no-Wi-Fi dialog's text is not checked here, only confirmed. The first test covers
        // its message.
        Activity screen = driver.installRegion("Lindenfeld");
        driver.click(screen, "Download");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(map(screen));
        return screen;
    }

    /** The server's file is rebuilt (newer build time); the app's next start reads the new config. */
    private void serverRebuilds(String path) throws Exception {
        // The file lives under the stub.work folder, or target/stubdata if that is not set. Its
        // modification time moves one hour later (3,600,000 ms), and setLastModified must report
        // success.
        File served = new File(System.getProperty("stub.work", "target/stubdata"), path);
        assertTrue(served.setLastModified(served.lastModified() + 3600_000L));
        // Starting the splash screen makes the app read the server's config again and record the
        // newer build time.
        driver.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        driver.settle();
        // getNextStartedActivity takes each queued start off the list. The loop empties the queue
        // so that a later driver.next does not return a screen the splash opened.
        while (shadowOf(driver.app).getNextStartedActivity() != null) {
            // the map it opens is already there
        }
    }

    private Activity reopenSettings(Activity settings) throws Exception {
        // The old screen is finished and a new one started and settled, so the labels come from
        // the preferences as they are now.
        settings.finish();
        Activity again = driver.start(SettingsActivity.class, new Intent());
        driver.settle();
        return again;
    }

    /**
     * A null message skips the text check. The chosen button is clicked and the driver settled, so
     * the dialog's work is done when this returns.
     */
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
        // A stack lists its innermost frame first. looping turns true at the Looper.loop frame, so
        // only OpenGlMapActivity nested-class frames below it count; these are the frames that
        // started the loop. The break counts each thread once.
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
        // Reads the screen's private map field, which is declared on the activity or one of its
        // superclasses.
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

    /** The files this process holds open, one a line. */
    private static String openFiles() throws IOException {
        // Each entry of /proc/self/fd is a link to the file that descriptor has open. Reading the
        // links gives one path per line.
        StringBuilder names = new StringBuilder();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    names.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException e) {
                    // closed while listed
                }
            }
        }
        return names.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses. The nearest declaration wins, and it is made accessible before it is read.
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
