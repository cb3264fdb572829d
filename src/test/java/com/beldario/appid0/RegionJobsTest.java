/*
 * Exercises region choice, region database install and update, bundled map data, map links and the
 * background config refresh through the app's screens and services, against the servers the driver
 * sets up. Region state lives in MyPreferencesManager: APP_ID names the current region, and keys
 * suffixed with that id hold its hashes, build dates and map border. installWithExpansionMap
 * installs Lindenfeld, writes its offline map archive to the expansion-file path and relaunches
 * until the map screen opens; several tests start from it. The remaining helpers build launcher
 * and link intents, search the view tree or storage for a map view or file, and read stored files
 * and databases back for comparison.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.binder_module.RegionBindActivity;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.map_module.NewFavoriteHelper;
import com.beldario.appid0.objects.Marker;
import com.beldario.appid0.objects.MyGeoPoint;
import com.beldario.appid0.preferences.SettingsActivity;
import com.beldario.appid0.start.CopyDatabaseService;
import com.beldario.appid0.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 choose/change the region, J2 install the region database, J3 install bundled data, J4 map
 * links, J18 background refresh: from the launcher (or the screen the user uses) on the stub data.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionJobsTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Made in setUp after servers(), so each test reads and writes region keys through the app's
     * own preference helper.
     */
    private MyPreferencesManager prefs;

    /**
     * servers() runs before every test here, so each test starts with the driver's servers in
     * place.
     */
    @Before
    public void setUp() throws Exception {
        driver.servers();
        prefs = new MyPreferencesManager(driver.app);
    }

    /**
     * On a first launch the splash leads to the region list; choosing Lindenfeld stores APP_ID 101
     * and the region's name under a key with that id.
     */
    @Test
    public void regionIsChosenFromTheListAndChangedFromTheDrawer() throws Exception {
        Activity splash = driver.start(SplashActivity.class, launcher());
        Intent next = driver.next(splash);
        assertEquals(RegionBindActivity.class.getName(), next.getComponent().getClassName());
        Activity list = driver.start(RegionBindActivity.class, next);
        driver.settle();
        assertTrue(AppDriver.texts(list).matches("(?s).*Lindenfeld.*Eastmere.*Severograd.*"));
        assertTrue(driver.click(list, "Lindenfeld"));
        Activity map = driver.runUntil(driver.next(list), SearchGlActivity.class);
        assertNotNull(map);
        assertEquals("101", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Lindenfeld", prefs.loadStringPreferences("region_bind_activity_name_101"));

        // change city: Eastmere has no database on the server, so its install ends in the error
        Activity start = driver.start(StartActivity.class, changeCity(map, "Eastmere"));
        // After choosing Eastmere, APP_ID is already 102, both ids are recorded as clicked and its
        // border is applied, though its database install fails and sqlite_hash_102 stays empty.
        driver.settle();
        assertEquals("102", prefs.loadStringPreferences("APP_ID"));
        assertEquals(new HashSet<>(Arrays.asList("101", "102")), prefs.loadStringSet("region_click_id"));
        assertTrue(AppDriver.texts(start).contains("Eastmere"));
        assertEquals("10.04", prefs.loadStringPreferences("map_border_left"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(start.getString(R.string.start_no_internet_connection), shadowOf(error).getMessage().toString());
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_102"));

        // back to Lindenfeld: its stored config is applied at once, its database is kept
        Intent back = changeCity(map, "Lindenfeld");
        // changeCity only returns the next intent, yet APP_ID and the border already hold
        // Lindenfeld's values, so the stored config is applied on the tap; the map screen then
        // carries is_old_from_start.
        assertEquals("101", prefs.loadStringPreferences("APP_ID"));
        assertEquals("10.0", prefs.loadStringPreferences("map_border_left"));
        Activity again = driver.runUntil(back, SearchGlActivity.class);
        assertTrue(again.getIntent().getBooleanExtra("is_old_from_start", false));
    }

    /**
     * After install the hash, the server build date and the device build date are one value, and
     * no .sqlite file is left in the public downloads folder.
     */
    @Test
    public void regionDatabaseIsInstalledAndUpdatedFromSettingsKeepingFavourites() throws Exception {
        driver.installRegion("Lindenfeld");
        String hash = prefs.loadStringPreferences("sqlite_hash_101");
        assertFalse(hash.isEmpty());
        assertEquals(hash, prefs.loadStringPreferences("db_build_date_server_101"));
        assertEquals(hash, prefs.loadStringPreferences("db_build_date_device_101"));
        File db = driver.app.getDatabasePath("main101.sqlite");
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .list((dir, name) -> name.endsWith(".sqlite")).length);
        // a later launch keeps the region
        Activity splash = driver.start(SplashActivity.class, launcher());
        assertNotEquals(RegionBindActivity.class.getName(), driver.next(splash).getComponent().getClassName());

        // the user keeps a place, then updates the database from the settings
        MarkersTable markers = new MarkersTable(driver.app, "main101.sqlite");
        // Reads the marker with server_id 5001 from the region database and saves it as a
        // favourite; the update from settings must set is_db_need_update to 1, rewrite the file,
        // reset the flag to 0 and keep favorite at 1 for that marker.
        Marker mill = new Marker(markers.select(new String[]{"name", "latitude", "longitude", "server_id", "map_id", "address"},
                "server_id=?", new String[]{"5001"}).get(0));
        markers.closeDatabase();
        new NewFavoriteHelper(driver.app).insertFavorite(mill);
        // Taken before the update, so a later modification time proves the database file was
        // rewritten.
        long before = db.lastModified();
        Activity settings = driver.start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.settings_update_db).performClick();
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertNotNull(driver.runUntil(driver.next(settings), SearchGlActivity.class));
        assertTrue(db.lastModified() > before);
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals("1", query(db, "SELECT favorite FROM markers WHERE server_id = ?", "5001"));
    }

    /**
     * Sets the state of a pending update (hash old, server build new, flag 1) and starts the copy
     * with no downloaded file present; the hash and the flag must stay as they are and the device
     * build date must not become new.
     */
    @Test
    public void databaseUpdateWhoseFileIsGoneIsNotCountedAsDoneAndOpensTheMapOnce() throws Exception {
        prefs.saveStringPreferences("APP_ID", "101");
        prefs.saveStringPreferences("sqlite_hash_101", "old");
        prefs.saveStringPreferences("db_build_date_server_101", "new");
        prefs.saveIntPreferences("is_db_need_update", 1);
        while (shadowOf(driver.app).getNextStartedActivity() != null) ;
        // the downloaded file is not in the downloads folder when the copy begins
        driver.app.startService(new Intent(driver.app, CopyDatabaseService.class).putExtra("newHash", "new").putExtra("oldHash", "old"));
        // runServices runs the started CopyDatabaseService; the empty loop above drained earlier
        // starts, so exactly one map screen start must follow, the second read returning null.
        driver.runServices();
        assertEquals("old", prefs.loadStringPreferences("sqlite_hash_101"));
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertNotEquals("new", prefs.loadStringPreferences("db_build_date_device_101"));
        assertEquals(SearchGlActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    /**
     * A loopback server accepts the database download's connection but never answers, so the
     * download stays running while another download's completion broadcast arrives.
     */
    @Test
    public void anotherDownloadEndingLeavesTheDatabaseDownloadRunning() throws Exception {
        prefs.saveStringPreferences("APP_ID", "101");
        DownloadManager dm = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Port 0 lets the system pick a free port, and the loopback address keeps the request on
        // this machine.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the database download is still under way
            Thread download = new Thread(() -> dm.enqueue(new DownloadManager.Request(
                    Uri.parse("http://127.0.0.1:" + server.getLocalPort() + "/main101.sqlite"))));
            // enqueue is made on its own thread and accept waits for its connection, so the
            // download is under way when its status is queried.
            download.start();
            Socket connection = server.accept();
            Cursor c = dm.query(new DownloadManager.Query());
            assertTrue(c.moveToFirst());
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            assertEquals(DownloadManager.STATUS_RUNNING, c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            c.close();
            // Stored under the app's key for the database download id, so StartActivity treats
            // this download as the database download.
            prefs.saveLongPreferences("download_helper_enqueue_db", id);
            Activity start = driver.start(StartActivity.class, new Intent());

            // some other download ends meanwhile
            driver.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1).setPackage(driver.app.getPackageName()));
            // A completion broadcast for id + 1, another download, must not show the error while
            // the database download still runs.
            ShadowLooper.idleMainLooper();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // the database download itself fails: that one shows the error
            server.close();
            connection.close();
            download.join();
            ShadowLooper.idleMainLooper();
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(error.isShowing());
            assertEquals(start.getString(R.string.start_no_internet_connection), shadowOf(error).getMessage().toString());
        }
    }

    /**
     * The expansion file brings the map: offlineMap101.map must sit in its own -gh folder with a
     * nodes file beside it, world.map from the assets must be copied at full length, and the
     * device's map build date must equal the server's.
     */
    @Test
    public void worldMapComesWithTheFirstInstallAndTheBundledMapWithTheNextLaunch() throws Exception {
        Activity map = installWithExpansionMap();
        assertNotNull(map);
        File mapFile = find(Environment.getExternalStorageDirectory(), "offlineMap101.map");
        assertEquals("offlineMap101-gh", mapFile.getParentFile().getName());
        assertTrue(new File(mapFile.getParentFile(), "nodes").isFile());
        assertEquals(readAll(driver.app.getAssets().open("world.map")).length, new File(driver.app.getFilesDir(), "world.map").length());
        assertEquals(prefs.loadStringPreferences("map_build_date_v3_server_101"), prefs.loadStringPreferences("map_build_date_v3_device_101"));
        assertFalse(prefs.loadStringPreferences("map_build_date_v3_device_101").isEmpty());
        // now the map is ready: the launcher opens the map at once
        Activity splash = driver.start(SplashActivity.class, launcher());
        // With the map ready, the splash goes straight to the map screen.
        assertEquals(SearchGlActivity.class.getName(), driver.next(splash).getComponent().getClassName());
    }

    /**
     * A geo link with a q point and a label: the point is saved in user_db as a user point with
     * its label stored without the space, and the map is centred on it within 1e-4 degrees.
     */
    @Test
    public void mapLinkOpensThePointOrSwitchesToItsRegion() throws Exception {
        installWithExpansionMap();
        Activity map = driver.runUntil(link("geo:0,0?q=46.0162,10.0208(Old Mill)"), SearchGlActivity.class);
        driver.settle();
        File userDb = driver.app.getDatabasePath("user_db.sqlite");
        assertEquals("46.0162,10.0208", query(userDb, "SELECT latitude || ',' || longitude FROM markers WHERE user_point = 1 AND name = ?", "OldMill"));
        // findMap walks down from the decor view to the MapView, whose map object holds the
        // current position.
        MapPosition position = findMap(map.getWindow().getDecorView()).map().getMapPosition();
        assertEquals(46.0162, position.getLatitude(), 1e-4);
        assertEquals(10.0208, position.getLongitude(), 1e-4);

        // a point in Eastmere: the region changes first and the point goes along
        Activity splash = driver.start(SplashActivity.class, link("geo:46.015,10.07?z=15"));
        // A bare geo point in Eastmere: the splash switches APP_ID to 102 and hands the point,
        // longitude 10.07 and zoom 15, to StartActivity as my_geo_point.
        Intent start = driver.next(splash);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("102", prefs.loadStringPreferences("APP_ID"));
        MyGeoPoint point = (MyGeoPoint) start.getSerializableExtra("my_geo_point");
        assertEquals(10.07, point.getLongitude(), 1e-9);
        assertEquals(15, point.getZoom());
    }

    @Test
    public void mapLinkFormsAreReadFromTheLink() throws Exception {
        installWithExpansionMap();
        // Each row is link, expected latitude, longitude, zoom and label, where null skips that
        // check; for example geo:46.01,10.01?q=46.0162,10.0208(Mill)&z=16 must take its point from
        // q, not the geo part, and zoom 16, while the row with ;u=35 expects 0 for latitude,
        // longitude and zoom.
        String[][] links = {
                // link, latitude, longitude, zoom, label
                {"geo:46.0155,10.02", "46.0155", "10.02", "0", ""},
                {"geo:46.01,10.01?q=46.0162,10.0208(Mill)&z=16", "46.0162", "10.0208", "16", null},
                {"geo:46.0155,10.02?z=14", "46.0155", "10.02", "14", ""},
                {"geo:0,0?q=46.0151,10.018(Cafe Linde)", "46.0151", "10.018", "0", "CafeLinde"},
                {"http://maps.google.com/?q=46.0248,10.016?z=17", "46.0248", "10.016", "17", ""},
                {"geo:46.0155,10.02?z=16&q=46.0155,10.02", "46.0155", "10.02", null, ""},
                {"http://maps.google.com/46.0078,10.027", "46.0078", "10.027", "0", ""},
                {"geo:46.0155,10.02;u=35", "0", "0", "0", ""},
        };
        // Each link is started on the splash, and the link is passed as the assertion message, so
        // a failing row names itself.
        for (String[] l : links) {
            Activity splash = driver.start(SplashActivity.class, link(l[0]));
            Intent map = driver.next(splash);
            assertEquals(l[0], SearchGlActivity.class.getName(), map.getComponent().getClassName());
            assertEquals(l[0], Double.parseDouble(l[1]), map.getDoubleExtra("latitude", -1), 1e-9);
            assertEquals(l[0], Double.parseDouble(l[2]), map.getDoubleExtra("longitude", -1), 1e-9);
            if (l[3] != null) assertEquals(l[0], Integer.parseInt(l[3]), map.getIntExtra("zoom", -1));
            if (l[4] != null) assertEquals(l[0], l[4], map.getStringExtra("label"));
        }
    }

    /**
     * The config files must equal what their URLs return now; then main_json_101 is deleted and
     * the server build date cleared, and a launch with the map ready must rewrite the file with
     * sqlite_time and store the hash as the server build date again.
     */
    @Test
    public void configRelationsAndMainConfigAreFetchedAndStored() throws Exception {
        installWithExpansionMap();
        driver.settle();
        assertStored(new File(driver.app.getFilesDir(), "config2_101.json"), "http://api.example/api/GetDetailsJ?appId=101&v=2");
        assertStored(new File(driver.app.getFilesDir(), "relations.json"), "http://api.example/appsRelations/api/getList/module/35561/v/1/?lang=en");
        assertStored(new File(driver.app.getFilesDir(), "relations2.json"), "http://api.example/api.php?action=getRelation&relationVersion=3&lang=en");
        File main = find(Environment.getExternalStorageDirectory(), "main_json_101");
        assertEquals("data", main.getParentFile().getName());
        assertTrue(main.delete());
        // Emptying db_build_date_server_101 lets the last assertion show that the refresh wrote it
        // again.
        prefs.saveStringPreferences("db_build_date_server_101", "");
        // a launch with the map ready refreshes the main config in the background
        Activity splash = driver.start(SplashActivity.class, launcher());
        // The started screen is only taken off the queue; runServices then runs the background
        // refresh.
        driver.next(splash);
        driver.runServices();
        assertTrue(new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8).contains("\"sqlite_time\""));
        assertEquals(prefs.loadStringPreferences("sqlite_hash_101"), prefs.loadStringPreferences("db_build_date_server_101"));
    }

    /** Fresh install of Lindenfeld, then the store's expansion file arrives and the app is launched again. */
    private Activity installWithExpansionMap() throws Exception {
        // The archive is written as main.150.<package>.obb under Android/obb/<package>, the
        // platform's main.<version>.<package>.obb naming for expansion files.
        driver.installRegion("Lindenfeld");
        String pkg = driver.app.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.150." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        // The archive is fetched from the map server and written before the relaunch that picks it
        // up.
        try (InputStream in = new URL("http://maps-server.example/files/maps/offlineMap101.zip").openStream()) {
            Files.copy(in, obb.toPath());
        }
        return driver.runUntil(launcher(), SearchGlActivity.class);
    }

    /** Drawer "change city", then the region row; returns what the app starts. */
    private Intent changeCity(Activity map, String region) throws Exception {
        while (shadowOf(driver.app).getNextStartedActivity() != null) ;
        // The empty loop above drained earlier starts, so driver.next(map) returns the region list
        // this tap starts.
        assertTrue(driver.tapInDrawer(map, map.getString(R.string.nav_change_city)));
        Activity list = driver.start(RegionBindActivity.class, driver.next(map));
        driver.settle();
        assertTrue(driver.click(list, region));
        return driver.next(list);
    }

    /**
     * Explicit launcher intent for SplashActivity, as the home screen would send it.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(driver.app, SplashActivity.class);
    }

    /**
     * A VIEW intent with the uri, aimed at SplashActivity, which parses the link.
     */
    private Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(driver.app, SplashActivity.class);
    }

    /**
     * Depth-first search from a view; returns the first MapView found, or null if there is none.
     */
    private static MapView findMap(android.view.View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MapView found = findMap(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app's file of this name under the folder (the app keeps its data in its own folder of shared storage). */
    private static File find(File dir, String name) {
        // listFiles gives null for a plain file or an unreadable folder, which ends that branch; a
        // name match wins before its contents are searched.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File found = f.getName().equals(name) ? f : find(f, name);
            if (found != null) return found;
        }
        return null;
    }

    private static void assertStored(File file, String url) throws Exception {
        // Fetches the URL now and compares its text with the stored file; the URL is the failure
        // message.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(url, new String(readAll(in), StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; the loop stops on any count not above zero.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String query(File db, String sql, String arg) {
        // Opened read-only and closed in finally; returns the first column of the first row, or
        // null when no row matches.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }
}
