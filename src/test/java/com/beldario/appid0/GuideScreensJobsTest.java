/*
 * Drives the guide screens of an installed region through an AppDriver under Robolectric. Before
 * each test the region is installed and its pending intents drained. Each test then opens screens
 * with open or search, acts on them with tap and type, and checks visible texts, result intents,
 * toasts, log lines and rows in the user, route and route point tables. Every helper shares the
 * driver d, and each action is followed by d.settle() so later reads see the work the action
 * queued. userAt and regionDb change the device location and the region database, so they must run
 * before the screen that reads them is opened.
 */
package com.beldario.appid0;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.binder_module.BindActivity;
import com.beldario.appid0.database.RoutePointsTable;
import com.beldario.appid0.database.RouteTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.IntentChooser;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.helper.TipLeftRightActivity;
import com.beldario.appid0.helper.TipRightCornerActivity;
import com.beldario.appid0.helper.TipTabActivity;
import com.beldario.appid0.images.ImageActivity;
import com.beldario.appid0.images.TitledImageView;
import com.beldario.appid0.map_module.MapGalleryActivity;
import com.beldario.appid0.map_module.MapSettingsActivity;
import com.beldario.appid0.map_module.MarkersSorted;
import com.beldario.appid0.map_module.SearchActivity;
import com.beldario.appid0.map_module.SearchAddressOfflineAdapter;
import com.beldario.appid0.map_module.SearchAddressOwnTableAdapter;
import com.beldario.appid0.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid0.map_module.contact_page.SimpleOnlineMapActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21, the guide screens on the installed region Lindenfeld: search (places, addresses offline and
 * online, coordinates), guide menu, contact pages with gallery, favourites and online map, the
 * picture screen and IntentChooser, the gallery's "add to route", tips, map settings, BindActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensJobsTest {

    /**
     * Shared by every helper: it starts activities, settles queued work and hands out the Intents
     * an activity launched, which the tests compare by component, action, data and extras.
     */
    private final AppDriver d = new AppDriver();
    /**
     * The activity returned by the region install; the IntentChooser test uses it as the context
     * whose launched intents are read back.
     */
    private Activity map;

    /**
     * Runs before each test, so every test starts from a fresh install of the same region rather
     * than from state left by another test.
     */
    @Before
    public void installLindenfeld() throws Exception {
        // servers() runs before installRegion, and the loop calls d.next(map) until it yields
        // null, so no intent from the install is left pending when a test begins.
        d.servers();
        map = d.installRegion("Lindenfeld");
        assertNotNull(map);
        while (d.next(map) != null) ;
    }

    /** The device knows where the user is: location allowed, its last fix at this point. */
    private void userAt(double lat, double lng) {
        // Both location permissions are granted, so a screen that checks either one finds location
        // allowed before it reads the last fix.
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // The fix is stored as the GPS provider's last known location, which is where the
        // distances in the tests' expected texts are measured from.
        shadowOf((LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * setClass retargets the caller's intent to cls, so callers can pass an intent built only from
     * extras. The same intent object is changed in place, and settle runs queued work before the
     * activity is returned.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = d.start(cls, intent.setClass(d.app, cls));
        d.settle();
        return activity;
    }

    /** A search screen as its caller opens it; its first-run tip is passed over. */
    private SearchActivity search(Intent intent) throws Exception {
        // d.next(search) is repeated until it yields null, which passes over the first-run tip and
        // any other launched intent, so the returned screen has nothing pending.
        SearchActivity search = open(SearchActivity.class, intent);
        while (d.next(search) != null) ;
        return search;
    }

    /** Taps the view showing this text as a finger would: the nearest clickable view holding it. */
    private static boolean tap(View view, String text) {
        // An INVISIBLE or GONE view is skipped together with its children, so a tap never lands on
        // text the user could not see.
        if (view.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares by characters, so a styled or spanned CharSequence still matches
        // the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks up from the matching text view through its parents and clicks the first
            // clickable one, as a finger on a list row would. If none is clickable, the search
            // goes on in the sibling views.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return v.performClick();
            }
        }
        // The search is depth-first in child order, so the first match in layout order wins. For
        // example, when a category header and a row both read "Cafes", the one laid out first is
        // tapped.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void tap(Activity activity, String text) throws Exception {
        // When no view carries the text, the failure message lists the screen's visible texts. On
        // success the tap is settled, so its results are visible to the next assertion.
        assertTrue("no \"" + text + "\" on " + AppDriver.texts(activity), tap(activity.getWindow().getDecorView(), text));
        d.settle();
    }

    private void tap(View view) throws Exception {
        // performClick returns true only when a click listener handled the click, so this fails on
        // a view that ignores taps.
        assertTrue(view.performClick());
        d.settle();
    }

    /** The visible texts inside a view, one a line. */
    private static String texts(View view) {
        // A hidden view contributes nothing, including its children. Empty TextViews are also
        // skipped, so every line of the result is a non-empty text ending in '\n'.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private void type(Activity activity, int id, String text) throws Exception {
        ((EditText) activity.findViewById(id)).setText(text);
        d.settle();
    }

    /**
     * Joins the messages logged under one tag, one per line; the tests call ShadowLog.clear()
     * first, so only the entries from their own steps are seen.
     */
    private static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /**
     * Returns the single user table row that matches where and args, with the listed columns. Zero
     * rows or duplicate matches fail the test, and the table is closed before that check so a
     * failure does not leave it open.
     */
    private HashMap<String, String> userPoint(String where, String... args) {
        UserTable table = new UserTable(d.app);
        SparseArray<HashMap<String, String>> rows = table.select(new String[]{"name", "latitude", "longitude", "favorite", "user_point", "app_id"}, where, args);
        table.closeDatabase();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** Changes the region's database, as a region built that way would have it. */
    private void regionDb(String sql) {
        // getDbFileName's result is used as-is when it is an absolute path and is otherwise
        // resolved under the app's database directory.
        String name = new Settings().getDbFileName(d.app, "test");
        // The database is opened read-write and closed again after the one statement, so the
        // screen opened next reads the changed schema.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(name.startsWith("/") ? name : d.app.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /**
     * Checks a finished pick: the screen is finishing with RESULT_OK, and its result carries the
     * expected coordinates within 1e-9, the exact name and a search_server_id. A missing
     * coordinate extra reads as 0 and so fails unless 0 was expected.
     */
    private static void assertPicked(Activity search, double lat, double lng, String name) {
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(lat, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(lng, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(name, result.getStringExtra("name"));
        assertNotNull(result.getStringExtra("search_server_id"));
    }

    @Test
    public void placesTabListsCategoriesAndReturnsTheChosenPlaceNearestFirst() throws Exception {
        userAt(46.0162, 10.0208); // at the Old Mill
        SearchActivity search = open(SearchActivity.class, new Intent());
        // The first intent the search screen launches is its tab tip, which is opened and
        // dismissed before the list is read.
        TipTabActivity tip = open(TipTabActivity.class, d.next(search));
        assertEquals("Search for places, addresses and categories here.\nOK\n", AppDriver.texts(tip));
        tap(tip, "OK");
        assertTrue(tip.isFinishing());
        String texts = AppDriver.texts(search);
        // The category list is checked as a run of consecutive lines, so the alphabetical order of
        // the categories is part of the assertion.
        assertTrue(texts, texts.contains("\nAttractions\nBeaches\nBus stations\nCafes\nFuel stations\n"));

        type(search, R.id.search_poi_edit_text, "cafe");
        texts = AppDriver.texts(search);
        // Each place line is followed by its category and its distance from the fix, with the
        // nearest first: 0.06 mi comes before 0.15 mi.
        assertTrue(texts, texts.contains("\nCafes\nMill Cafe\nCafes\n0.06 mi\nCafe Linde\nCafes\n0.15 mi\n"));
        tap(search, "Mill Cafe");
        assertPicked(search, 46.017, 10.0202, "Mill Cafe");
        // The server id of the chosen place comes back in the result along with its coordinates
        // and name.
        assertEquals("5102", shadowOf(search).getResultIntent().getStringExtra("search_server_id"));

        assertNull("the tip shows once", d.next(open(SearchActivity.class, new Intent())));

        texts = AppDriver.texts(open(SearchActivity.class, new Intent().putExtra("master_type", "routing")));
        // With master_type "routing" the list holds places such as Old Mill but no category rows.
        assertTrue(texts, texts.contains("\nOld Mill\n") && !texts.contains("\nBus stations\n")); // a route point: places only
    }

    @Test
    public void placesTabShowsTheNewestSearchNearestFirst() throws Exception {
        userAt(46.0162, 10.0208); // at the Old Mill
        SearchActivity search = search(new Intent());
        type(search, R.id.search_poi_edit_text, "linde"); // no category has this name
        String texts = AppDriver.texts(search);
        assertTrue(texts, texts.contains("\nCafe Linde\nCafes\n0.15 mi\nGolden Linden\nRestaurants\n0.27 mi\n"));

        // the user types on before the first search ends: the list shows the newest query's places
        final List<Runnable> searches = new ArrayList<>();
        // Each AsyncTask handed to execute is captured here instead of run, so the two typed
        // queries leave two searches waiting.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                searches.add(command);
            }
        });
        type(search, R.id.search_poi_edit_text, "cafe");
        type(search, R.id.search_poi_edit_text, "cafe linde");
        // The override is cleared before the captured searches run, so later tasks go through the
        // default executor again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The captured searches run from last to first, each on its own thread that is joined and
        // then settled so its result posts. The older "cafe" search therefore finishes after "cafe
        // linde", and the list must still show the newer query's places.
        for (int i = searches.size() - 1; i >= 0; i--) { // the older search ends last
            Thread thread = new Thread(searches.get(i));
            thread.start();
            thread.join();
            d.settle();
        }
        texts = AppDriver.texts(search);
        assertTrue(texts, texts.contains("\nCafe Linde\n") && !texts.contains("\nMill Cafe\n"));

        // a region without the map list: the search takes places alone
        regionDb("DROP TABLE map_list");
        // Clearing the log here means the DbManager check below sees only the entries from the
        // search made without the map_list table.
        ShadowLog.clear();
        search = search(new Intent().putExtra("master_type", "places"));
        type(search, R.id.search_poi_edit_text, "linde");
        assertTrue(AppDriver.texts(search).contains("\nCafe Linde\n"));
        assertFalse(logs("DbManager"), logs("DbManager").contains("no such table: map_list"));
    }

    @Test
    public void addressTabOfflineWithoutTheFullTextTableMatchesEveryWordAndTakesRowsWithoutAnAddress() throws Exception {
        userAt(46.0162, 10.0208);
        // With the full-text address table dropped, the offline address search must still match
        // every typed word: the next three queries pin which word sets find Park Path 3.
        regionDb("DROP TABLE addr_search_virtual");
        SearchActivity search = search(new Intent());
        tap(search, "ADDRESS");
        tap(search, "Offline");
        type(search, R.id.search_by_address_edit_text, "park path 3");
        assertTrue(AppDriver.texts(search).contains("\nPark Path 3\n"));
        type(search, R.id.search_by_address_edit_text, "path 3 park b"); // house 3 b: no such address
        assertFalse(AppDriver.texts(search).contains("\nPark Path 3\n"));
        type(search, R.id.search_by_address_edit_text, "park path 3 b");
        assertFalse(AppDriver.texts(search).contains("\nPark Path 3\n"));

        // a row with no address entry is still picked
        HashMap<String, String> place = new HashMap<>();
        place.put("name", "Lindenfeld Fuel");
        place.put("latitude", "46.015");
        place.put("longitude", "10.007");
        ListView list = (ListView) search.findViewById(R.id.search_by_address_listview);
        // A row is built straight from the adapter with a place map that has no address key and a
        // distance of 1.07. Tapping its layout must still finish the search and store the place as
        // a user point.
        View row = new SearchAddressOfflineAdapter(search, new MarkersSorted[]{new MarkersSorted(place, 1.07f, false)}).getView(0, null, list);
        tap(row.findViewById(R.id.search_by_address_adapter_layout));
        assertTrue(search.isFinishing());
        assertEquals("1", userPoint("name=?", "Lindenfeld Fuel").get("user_point"));

        search = search(new Intent());
        tap(search, "ADDRESS");
        list = (ListView) search.findViewById(R.id.search_by_address_listview);
        // The same address-less place goes through the own-table adapter, and the pick must return
        // its coordinates 46.015, 10.007.
        row = new SearchAddressOwnTableAdapter(search, new MarkersSorted[]{new MarkersSorted(place, 1.07f, false)}).getView(0, null, list);
        tap(row.findViewById(R.id.search_by_address_adapter_layout));
        assertPicked(search, 46.015, 10.007, "");
    }

    @Test
    public void addressTabFindsOfflineAndThroughTheGeocodersAndKeepsPicksAsUserPoints() throws Exception {
        userAt(46.0162, 10.0208);
        SearchActivity search = search(new Intent());
        tap(search, "ADDRESS");
        tap(search, "Offline");
        type(search, R.id.search_by_address_edit_text, "mill street");
        String texts = AppDriver.texts(search);
        // Offline results list Mill Street 4 first, and each later address is followed by its
        // distance from the fix, nearest first.
        assertTrue(texts, texts.contains("\nMill Street 4\nMill Street 6\n0.06 mi\nMill Street 14\n0.33 mi\n"));
        tap(search, "Mill Street 6");
        assertPicked(search, 46.017, 10.0202, "Mill Street 6");
        // A picked address is also kept in the user table with user_point 1, which is why it is
        // listed again the next time the tab opens.
        assertEquals("1", userPoint("name=?", "Mill Street 6").get("user_point"));

        search = search(new Intent());
        tap(search, "ADDRESS");
        assertTrue(AppDriver.texts(search).contains("\nMill Street 6\n")); // picked before
        type(search, R.id.search_by_address_edit_text, "church lane"); // online: the region's language is English
        texts = AppDriver.texts(search);
        // Online results carry the full geocoded label and a distance, ordered 0.64 mi then 0.71
        // mi.
        assertTrue(texts, texts.contains("\nChurch Lane 2, Lindenfeld, Examplia\n0.64 mi\nChurch Lane 7, Lindenfeld, Examplia\n0.71 mi\n"));
        tap(search, "Church Lane 7, Lindenfeld, Examplia");
        assertPicked(search, 46.025, 10.013, "Church Lane 7, Lindenfeld, Examplia");
        // The online pick is stored with its label as the address, and its latitude is kept as the
        // text "46.025".
        assertEquals("46.025", userPoint("address=?", "Church Lane 7, Lindenfeld, Examplia").get("latitude"));

        // a region whose config lists Russian among its languages asks Yandex, whose points read "longitude latitude"
        new MyPreferencesManager(d.app).saveStringPreferences("start_default_languages", "[\"ru\",\"en\"]");
        ShadowLog.clear();
        search = search(new Intent());
        tap(search, "ADDRESS");
        type(search, R.id.search_by_address_edit_text, "park path");
        // The logged request URL pins the query encoding: the space in "park path" is sent as '+'.
        assertTrue(logs("MyTask").contains("url = https://geocode-maps.yandex.ru/1.x/?geocode=park+path&format=json"));
        tap(search, "Park Path 3, Lindenfeld, Examplia");
        // The expected pick reads latitude 46.02 and longitude 10.0275, so the service's point
        // order must be swapped when it is parsed.
        assertPicked(search, 46.02, 10.0275, "Park Path 3, Lindenfeld, Examplia");
    }

    @Test
    public void coordinatesTabReturnsTheTypedPointAndBackLeadsToTheGuideMenu() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName(d.app, "com.beldario.appid0.activities.SplashActivity");
        // The app is relaunched from its splash screen until SearchGlActivity starts, and the
        // intents it then launches are drained.
        Activity again = d.runUntil(launcher, SearchGlActivity.class); // the next start also refreshes the region's config
        d.settle();
        while (d.next(again) != null) ;

        SearchActivity search = search(new Intent().putExtra("backToMainMenu", true));
        tap(search, "COORDINATES");
        // Each coordinate is typed as a whole part and a fraction part, so "10" and "0204" give a
        // longitude of 10.0204. Latitude is still empty here, so the search is refused with a
        // toast and the screen stays open.
        type(search, R.id.search_coordinates_longitude_start1, "10");
        type(search, R.id.search_coordinates_longitude_end1, "0204");
        tap(search.findViewById(R.id.search_coordinates_search));
        assertEquals("Invalid latitude", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        // "46" and "0153" give a latitude of 46.0153, and this time the search finishes with the
        // typed point.
        type(search, R.id.search_coordinates_latitude_start1, "46");
        type(search, R.id.search_coordinates_latitude_end1, "0153");
        tap(search.findViewById(R.id.search_coordinates_search));
        assertEquals(46.0153, shadowOf(search).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(10.0204, shadowOf(search).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
        // A typed point is stored as a user point named "latitude, longitude".
        assertEquals("1", userPoint("name=?", "46.0153, 10.0204").get("user_point"));

        search = search(new Intent().putExtra("backToMainMenu", true));
        // Opened with backToMainMenu, the back key makes the search screen launch MainActivity.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent menuIntent = d.next(search);
        assertEquals(MainActivity.class.getName(), menuIntent.getComponent().getClassName());
        MainActivity.offlineActivityLaunched = false; // a fresh process
        MainActivity menu = open(MainActivity.class, menuIntent);
        assertEquals("Lindenfeld", menu.getSupportActionBar().getTitle());
        assertEquals("Lindenfeld tourist office", ((TextView) menu.findViewById(R.id.main_banner_author)).getText().toString());
        ImageView banner = (ImageView) menu.findViewById(R.id.main_banner);
        assertNotNull("banner picture", banner.getDrawable());
        // The banner's height is half the display width; for example, a 480-pixel-wide display
        // gives a banner 240 pixels high.
        assertEquals(menu.getWindowManager().getDefaultDisplay().getWidth() / 2, banner.getLayoutParams().height);
        // On this fresh start the menu offers SearchGlActivity; opening the menu again launches
        // nothing.
        Intent offer = d.next(menu);
        assertEquals(SearchGlActivity.class.getName(), offer.getComponent().getClassName());
        assertNull("offered once", d.next(open(MainActivity.class, menuIntent)));
    }

    /** The page of the contact pager that shows this place. */
    private static View page(Activity activity, String name) {
        // Only pages currently attached to the pager are searched, so a place whose page the pager
        // has not yet created is reported as missing. Children without a title view are skipped.
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.contact_page_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.contact_page_title);
            if (title != null && name.contentEquals(title.getText())) return pager.getChildAt(i);
        }
        // The failure lists the screen's texts, which shows which places did have pages.
        throw new AssertionError("no page of " + name + " in " + AppDriver.texts(activity));
    }

    @Test
    public void contactPagesShowPlacesByDistanceWithDetailsGalleryShareFavouriteAndOnlineMap() throws Exception {
        userAt(46.0078, 10.0270); // at the Lake Viewpoint
        Intent intent = new Intent().putExtra("map_id", "203").putExtra("id", 1); // Attractions, at the Old Mill
        NormalContactPageActivity pages = open(NormalContactPageActivity.class, intent);
        // The pages screen first launches its swipe tip, which is dismissed before the pager is
        // read.
        TipLeftRightActivity tip = open(TipLeftRightActivity.class, d.next(pages));
        assertEquals("Swipe left or right to see the other places.\nOK\n", AppDriver.texts(tip));
        tap(tip, "OK");
        assertTrue(tip.isFinishing());
        ViewPager pager = (ViewPager) pages.findViewById(R.id.contact_page_pager);
        assertEquals(2, pager.getCurrentItem()); // Lake Viewpoint, Town Hall, Old Mill, ...
        View mill = page(pages, "Old Mill");
        String texts = texts(mill);
        // A page reads: its position, name, category, distance from the user's fix, address,
        // coordinates and phone, in that order.
        assertTrue(texts, texts.startsWith("2\nOld Mill\nAttractions\n0.65 mi\nMill Street 4\n46.0162, 10.0208\nPhone\n+00 100 200 301\n"));
        assertTrue(texts, texts.contains("\nA water mill from 1820, now a small museum.\nTown archive of Lindenfeld\nCC BY-SA\n"));

        // Tapping the license picture launches the gallery with the place's two picture URLs, and
        // the gallery's counter then reads "(1/2)".
        tap(mill.findViewById(R.id.contact_page_fragment_license_imageview));
        Intent gallery = d.next(pages);
        assertEquals(2, gallery.getStringArrayExtra("pics_urls").length);
        assertEquals("(1/2)\n", AppDriver.texts(open(MapGalleryActivity.class, gallery)));

        tap(mill.findViewById(R.id.contact_page_fragment_share));
        // The share text is the name followed by the coordinates in parentheses.
        assertEquals("Old Mill (46.0162, 10.0208)", d.next(pages).getStringExtra(Intent.EXTRA_TEXT));

        tap(mill.findViewById(R.id.contact_page_fragment_favorite));
        // Marking a favourite stores the place as a user row with favorite 1, and the next lookup
        // shows its app_id is kept as well.
        assertEquals("1", userPoint("name=?", "Old Mill").get("favorite"));
        assertEquals("101", userPoint("name=?", "Old Mill").get("app_id"));

        tap(mill.findViewById(R.id.contact_page_fragment_show_on_map));
        Intent online = d.next(pages);
        assertEquals("online_map", online.getStringExtra("map_trigger")); // offline map access not bought
        ShadowLog.clear();
        open(SimpleOnlineMapActivity.class, online);
        // The map log must end with one marker at the place and a camera centred on it at zoom 12.
        assertTrue(logs("GoogleMap").endsWith("marker 1: \"Old Mill\" at lat/lng: (46.0162,10.0208)\n"
                + "camera: lat/lng: (46.0162,10.0208) zoom 12.0\n"));

        // Moving to item 0 shows the place at the user's own fix, so its distance reads 0.00 mi.
        pager.setCurrentItem(0);
        d.settle();
        assertTrue(texts(page(pages, "Lake Viewpoint")).contains("\n0.00 mi\n"));
        assertNull("the tip shows once", d.next(open(NormalContactPageActivity.class, intent)));
    }

    @Test
    public void galleryOfAllPicturesAddsPlacesToTheRouteInOrderAndOnce() throws Exception {
        MapGalleryActivity gallery = open(MapGalleryActivity.class, new Intent());
        // Opened without extras, the gallery walks through all the region's pictures, and the
        // first one is Old Mill's.
        assertEquals("(1/5)\nOld Mill\nAdd to route\n", AppDriver.texts(gallery));
        tap(gallery, "Add to route");
        assertEquals("The location Old Mill has been added to your route successfully", ShadowToast.getTextOfLatestToast());
        tap(gallery, "Add to route");
        // Adding the same place again only shows a toast, so each place enters the route once.
        assertEquals("The location Old Mill has already been added to your route", ShadowToast.getTextOfLatestToast());
        ((ViewPager) gallery.findViewById(R.id.map_gallery_activity_pager)).setCurrentItem(2);
        d.settle();
        tap(gallery, "Add to route");

        RouteTable routes = new RouteTable(d.app);
        SparseArray<HashMap<String, String>> route = routes.select(new String[]{"id", "name", "app_id"});
        // Both additions go into one route, named "Day 1" and tagged with app_id 101.
        assertEquals(1, route.size());
        assertEquals("Day 1", route.get(0).get("name"));
        assertEquals("101", route.get(0).get("app_id"));
        RoutePointsTable points = new RoutePointsTable(d.app);
        // The route's points are read ordered by my_order: Old Mill at 0, then Linden Church at 1,
        // in the order they were added.
        SparseArray<HashMap<String, String>> rows = points.select(new String[]{"name", "my_order", "route_id"}, "route_id=?", new String[]{route.get(0).get("id")}, "my_order");
        assertEquals(2, rows.size());
        assertEquals("Old Mill", rows.get(0).get("name"));
        assertEquals("0", rows.get(0).get("my_order"));
        assertEquals("Linden Church", rows.get(1).get("name"));
        assertEquals("1", rows.get(1).get("my_order"));
    }

    /** A phone with a browser, a store, a dialer and a mail app. */
    private void deviceApps() {
        // Registers one handler activity for each action and scheme pair, under an org.example
        // package named after the scheme.
        ShadowPackageManager pm = shadowOf(d.app.getPackageManager());
        String[][] apps = {{Intent.ACTION_VIEW, "http"}, {Intent.ACTION_VIEW, "market"}, {Intent.ACTION_CALL, "tel"},
                {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] app : apps) {
            ComponentName handler = new ComponentName("org.example." + app[1], "org.example." + app[1] + ".Main");
            pm.addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(app[0]);
            // Implicit startActivity calls resolve only to filters in CATEGORY_DEFAULT, so every
            // filter carries it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            pm.addIntentFilterForActivity(handler, filter);
        }
    }

    @Test
    public void intentChooserStartsWhatEachActionNamesAndThePictureZooms() throws Exception {
        deviceApps();
        // Each row holds an action name, its value, and what must be launched: a class name for
        // explicit intents, otherwise the action and the data.
        String[][] actions = {
                {"link", "http://api.example/sites/mill", "android.intent.action.VIEW http://api.example/sites/mill"},
                {"add_company", null, "android.intent.action.VIEW http://company-signup.example/client/reg"},
                {"review", null, "android.intent.action.VIEW market://details?id=com.beldario.appid0"},
                {"contact_us", "guide@example.org", "android.intent.action.SENDTO mailto:guide%40example.org"},
                {"tel", "+00100200300", "android.intent.action.CALL tel:+00100200300"},
                {"email", "guide@example.org", "android.intent.action.CHOOSER null"},
                {"site", "http://api.example/sites/townhall", "android.intent.action.VIEW http://api.example/sites/townhall"},
                {"settings", null, "com.beldario.appid0.preferences.SettingsActivity"},
                {"premium_access", null, "com.beldario.appid0.billing.BillingActivity"},
                {"picture", "http://api.example/files/jsonsGuidePreview/101/pics/5001/1280x960.jpg", "com.beldario.appid0.images.ImageActivity"}};
        Intent started = null;
        for (String[] action : actions) {
            // Building an IntentChooser on the map activity launches the intent right away, and
            // d.next(map) then reads it back.
            new IntentChooser(map, action[0], action[1], "Old Mill");
            started = d.next(map);
            assertNotNull(action[0], started);
            // For example, the tel row must give "android.intent.action.CALL tel:+00100200300",
            // and the email row a chooser intent with no data.
            String seen = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData();
            assertEquals(action[0], action[2], seen);
        }
        new IntentChooser(map, "map", "203", "Attractions"); // no such action in this version
        // An unknown action opens a dialog asking the user to update instead of launching
        // anything.
        assertEquals("Please update the app to open this.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the loop, started holds the last row's intent, which opens the picture screen with
        // the picture's url.
        ImageActivity picture = open(ImageActivity.class, started);
        assertEquals("Old Mill", picture.getSupportActionBar().getTitle());
        ImageView image = (ImageView) picture.findViewById(R.id.image_image);
        assertNotNull("picture", image.getDrawable());
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType()); // PhotoView's zoom
        // The shown picture's url is saved in the app's preferences.
        assertEquals(started.getStringExtra("url"), new MyPreferencesManager(d.app).loadStringPreferences("image_activity_pic_url"));

        // a picture the loader already holds in memory (a screen that keeps its pictures there) opens as well
        ImageLoader.getInstance().loadImageSync(started.getStringExtra("url"), new DisplayImageOptions.Builder().cacheInMemory(true).build());
        ImageActivity again = open(ImageActivity.class, started);
        assertNotNull("picture from memory", ((ImageView) again.findViewById(R.id.image_image)).getDrawable());

        // the titled picture view, declared in a layout, is made as inflation makes it
        TitledImageView titled = (TitledImageView) LayoutInflater.from(again).createView(TitledImageView.class.getName(), null,
                Robolectric.buildAttributeSet().addAttribute(R.attr.imageTitle, "Old Mill").build());
        assertEquals("Old Mill", ((TextView) titled.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void mapSettingsTipsAndBindScreenDoTheirWork() throws Exception {
        MapSettingsActivity settings = open(MapSettingsActivity.class, new Intent());
        // The settings list starts with the map type and its current value, Vector.
        assertTrue(AppDriver.texts(settings).startsWith("Map type\nVector\n"));
        tap(settings, "Map type");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // The choice is saved as soon as item 0 is clicked, before the dialog is confirmed.
        assertEquals(1, new MyPreferencesManager(d.app).loadIntPreferences("map_setting_type_user"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        // After the positive button, the summary under "Map type" reads Raster.
        assertTrue(AppDriver.texts(settings).startsWith("Map type\nRaster\n"));

        TipRightCornerActivity tip = open(TipRightCornerActivity.class, new Intent().putExtra("tip_key", TipRightCornerActivity.ADD_POINT_FROM_FAVORITE));
        assertEquals("Add a point from your favorites.\nOK\n", AppDriver.texts(tip));
        tap(tip, "OK");
        assertTrue(tip.isFinishing());
        // Dismissing the tip records only its own key: tip_routes_key_add_point becomes 1 while
        // tip_routes_key_generate stays 0.
        assertEquals(1, new MyPreferencesManager(d.app).loadIntPreferences("tip_routes_key_add_point"));
        assertEquals(0, new MyPreferencesManager(d.app).loadIntPreferences("tip_routes_key_generate"));

        ShadowLog.clear();
        // The bind screen is given a url and must stay open after settling.
        BindActivity bind = open(BindActivity.class, new Intent().putExtra("url", "http://api.example/api.php?action=getRelation"));
        assertFalse(bind.isFinishing());
        // The fetch runs, and the log's last line names BindActivity as the screen it starts.
        assertTrue(logs("MyTask").endsWith("startMyActivity = BindActivity\n")); // fetched; nothing handles it
    }
}
