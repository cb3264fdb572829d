/*
 * Exercises the map screen (SearchGlActivity) of a fresh Lindenfeld install under Robolectric:
 * offline and online search, the catalogue, the place card with photos and share, long presses and
 * favourites. Two further tests call code directly, MapHelper.sortData and RouteTable on an older
 * user database, without opening the screen. openMap prepares every screen test, downloading the
 * offline map and, for a paid user, binding PaidStore and restoring the purchase. The helpers then
 * drive the screen with menu clicks, text entry and synthetic touches on the MapView. They read
 * the outcome back from three places: the screen's texts, the marker layers on the map, and SQLite
 * rows in user_db.sqlite and the region database. Waiting always goes through await, which settles
 * the driver until a condition holds.
 */
package com.beldario.appid0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid0.activities.EditPointActivity;
import com.beldario.appid0.activities.PhotosActivity;
import com.beldario.appid0.activities.SearchGlActivity;
import com.beldario.appid0.billing.BillingActivity;
import com.beldario.appid0.database.RouteTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.FavoriteListActivity;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.map_module.MarkersSorted;
import com.beldario.appid0.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 search, J7 catalogue, J9 place card, J10 long press, J11 favourites on the map screen of a fresh
 * Lindenfeld install whose offline map the user downloaded with the map screen's button.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPlaceJobsTest {

    /**
     * Shared by all the helpers; its app is the Robolectric application.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set by openMap and replaced after the database update restarts the screen; it stays null in
     * the two tests that never open the map.
     */
    private SearchGlActivity map;

    /** The store as it answers a user who bought offline access (test code only). */
    static class PaidStore extends IInAppBillingService.Stub {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // An empty bundle, with no response code and no sku details in it.
            return new Bundle();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            // A buy request gets response code 7 and no buy intent in the bundle.
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle purchases = new Bundle();
            // Code 0 with two parallel lists: index 0 of the item list matches index 0 of the data
            // list, whose JSON holds only the product id.
            purchases.putInt("RESPONSE_CODE", 0);
            purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("offline_map_access")));
            purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                    new ArrayList<>(Arrays.asList("{\"productId\":\"offline_map_access\"}")));
            return purchases;
        }
    }

    /** Installs the region, downloads its offline map from the map screen; a paid user restores the purchase. */
    private void openMap(boolean paid) throws Exception {
        // Called before installRegion, as in RoutingJobsTest's setup.
        driver.servers();
        if (paid) {
            // Only a paid user's app gets the stub as its billing service; unpaid tests leave the
            // intent unbound.
            shadowOf(driver.app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), new PaidStore());
        }
        map = (SearchGlActivity) driver.installRegion("Lindenfeld");
        assertTrue(driver.click(map, "Download"));
        driver.settle();
        // The confirmation for a download without Wi-Fi; its result is not asserted, since the
        // wait below shows the outcome.
        driver.click(map, "OK"); // download without Wi-Fi
        // The download button hides once the download is done.
        await(() -> map.findViewById(R.id.open_gl_download_button).getVisibility() == View.GONE);
        if (paid) {
            // Starting the premium screen is enough for the restore; the wait then checks for the
            // stored flag.
            driver.start(BillingActivity.class, new Intent().putExtra("from", "drawer"));
            await(() -> new MyPreferencesManager(driver.app).loadIntPreferences("offline_map_access") == 1);
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        // At most 15 settle rounds; e.g. a condition that first holds after three settles stops
        // the loop at i = 3.
        for (int i = 0; i < 15 && !done.call(); i++) driver.settle();
        // The condition is checked once more, and on failure the message dumps the screen's texts
        // and, if a map view exists, its markers.
        assertTrue("waited in vain; the screen:\n" + texts() + (mapView() == null ? "" : "markers " + mapMarkers()), done.call());
    }

    private String texts() {
        return AppDriver.texts(map);
    }

    private void awaitText(String text) throws Exception {
        await(() -> texts().contains(text));
    }

    private void search(String query, String expected) throws Exception {
        // The search menu item is clicked only when the search container is hidden, so later
        // searches reuse the field already open.
        if (map.findViewById(R.id.search_container).getVisibility() != View.VISIBLE) {
            shadowOf(map).clickMenuItem(R.id.action_bar_search);
            driver.settle();
        }
        ((EditText) map.findViewById(R.id.search_view)).setText(query);
        // Returns once the expected text shows anywhere on the screen, results included.
        awaitText(expected);
    }

    private MapView mapView() {
        View view = ((ViewGroup) map.findViewById(R.id.open_gl_map_container)).getChildAt(0);
        // Null until the container's first child is a MapView.
        return view instanceof MapView ? (MapView) view : null;
    }

    /** The markers on the map, as "server_id/map_id" (map_id "favorite" for the favourite layer). */
    private List<String> mapMarkers() {
        List<String> items = new ArrayList<>();
        for (Layer layer : mapView().map().layers()) {
            if (layer instanceof ItemizedLayer) {
                // Items of every ItemizedLayer are listed; the cast assumes each one is a
                // MarkerItem.
                for (Object item : ((ItemizedLayer<?>) layer).getItemList()) {
                    // E.g. "5001/203"; a marker with an empty title and an empty description gives
                    // just "/".
                    items.add(((MarkerItem) item).title + "/" + ((MarkerItem) item).description);
                }
            }
        }
        return items;
    }

    /** The user's finger on the map at this point: a tap, a press held for a second, or a drag by some pixels. */
    private void touchMap(double latitude, double longitude, boolean hold, float drag) throws Exception {
        Point point = new Point();
        // Converts the geographic point to pixels of the current viewport, so the touch lands on
        // that place on the map.
        mapView().map().viewport().toScreenPoint(new GeoPoint(latitude, longitude), false, point);
        touch((float) point.x, (float) point.y, hold, drag);
    }

    private void touch(float x, float y, boolean hold, float drag) throws Exception {
        MapView view = mapView();
        long down = SystemClock.uptimeMillis();
        // Every event shares one down time, as a single gesture needs.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by a second lets timers on that looper, such as a long-press
        // timeout, run before the finger lifts.
        if (hold) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The move shifts both x and y by drag pixels, so a drag of 10 moves the finger about 14
        // px diagonally.
        if (drag != 0) view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + drag, y + drag, 0));
        // The finger lifts where the move ended.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + drag, y + drag, 0));
        driver.settle();
    }

    private List<String> rows(String db, String sql, String... args) {
        // A name without a leading slash is resolved in the app's databases folder.
        String path = db.startsWith("/") ? db : driver.app.getDatabasePath(db).getPath();
        List<String> rows = new ArrayList<>();
        // Opened read-only, and both the cursor and the database are closed when the block ends.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|", and a NULL column is written as "null", e.g. "Old
                // Mill|null".
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private String mainDb() {
        // The region database's file name as the app's Settings builds it; it can be an absolute
        // path, which rows accepts.
        return new Settings().getDbFileName(driver.app, "test");
    }

    /**
     * The action bar title names what the map shows: a place, a query or a category.
     */
    private CharSequence title() {
        return ((AppCompatActivity) map).getSupportActionBar().getTitle();
    }

    @Test
    public void unpaidUserGetsThePurchasePromptAndNoSearch() throws Exception {
        openMap(false);
        // Without a purchase, opening the search shows the prompt instead of the field.
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        driver.settle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(map.getString(R.string.buy_premium_to_search_for_points_of_interest_and_addresses_offline),
                shadowOf(prompt).getMessage().toString());
        // The search container stays hidden behind the prompt.
        assertEquals(View.GONE, map.findViewById(R.id.search_container).getVisibility());
    }

    @Test
    public void searchFindsAddressesPlacesAndHotelsAndOpensTheTappedPlace() throws Exception {
        openMap(true);
        // Waits for the last of the four expected results before reading the screen.
        search("mill", "Mill Inn");
        String results = texts();
        for (String found : new String[]{"Mill Street 4", "Old Mill", "Mill Cafe", "Mill Inn"}) {
            assertTrue(found + " in\n" + results, results.contains(found));
        }
        assertTrue(driver.click(map, "Old Mill"));
        // The address line shows that the place's card has opened.
        awaitText("Mill Street 4");
        MapPosition position = mapView().map().getMapPosition();
        // A tolerance of 1e-4 degrees, at zoom 16.
        assertEquals(46.0162, position.getLatitude(), 1e-4);
        assertEquals(10.0208, position.getLongitude(), 1e-4);
        assertEquals(16, position.getZoomLevel());
        assertEquals("Old Mill", title().toString());
        // The tapped place is written to the search history with its server id.
        assertEquals(Arrays.asList("Old Mill|5001"), rows("user_db.sqlite", "SELECT name, server_id FROM easy_search_history"));
    }

    @Test
    public void searchQueryKindsCategoriesAndShowAll() throws Exception {
        openMap(true);
        // Waits only for the typed text itself, since two letters bring up no list.
        search("mi", "mi");
        driver.settle();
        // Neither the results list nor the no-results note is visible for this query.
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_results_container).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_no_search_result).getVisibility());

        // A coordinate query shows the point formatted as "latitude, longitude".
        search("46.0162 10.0208", "46.0162, 10.0208");
        search("church lane", "Church Lane 2, Lindenfeld, Examplia"); // long enough: the online geocoder
        search("linde", "Hotel Linde");
        // Show all puts the query's results on the map, titled with the query.
        assertTrue(driver.click(map, "Show all"));
        driver.settle();
        assertEquals("linde", title().toString());
        touchMap(46.0150, 10.0200, false, 10); // the user moves the map a little: the markers in view are drawn
        // Each expected marker id ends in "/", i.e. its description is empty.
        await(() -> mapMarkers().containsAll(Arrays.asList("5002/", "5101/", "5104/", "5203/", "5301/", "5302/", "7001/")));

        // Home returns from the result map to the search.
        shadowOf(map).clickMenuItem(android.R.id.home);
        driver.settle();
        search("cafe", "Cafe Linde");
        // Tapping the category puts the category's places on the map; each has 201 as its
        // description.
        assertTrue(driver.click(map, "Cafes"));
        await(() -> mapMarkers().containsAll(Arrays.asList("5101/201", "5102/201")));
        assertEquals("Cafes", title().toString());
    }

    @Test
    public void fourWordAddressesAreFoundOfflineWithoutTheAddressWordIndex() throws Exception {
        openMap(true);
        // a region database without the address word index, with three houses on a four-word street
        String path = mainDb().startsWith("/") ? mainDb() : driver.app.getDatabasePath(mainDb()).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            // Dropping this table forces the search that works without the address word index.
            db.execSQL("DROP TABLE addr_search_virtual");
            db.execSQL("INSERT INTO addr_search (latitude, longitude, msa_address) VALUES ('46.01550', '10.02100', 'Old Town Square 5'),"
                    + " ('46.01560', '10.02120', 'Old Town Square 15'), ('46.01570', '10.02140', 'Old Town Square 17')");
            // Fills the search text only for rows without one, e.g. 'Old Town Square 5' becomes
            // 'old town square 5 oldtownsquare5'.
            db.execSQL("UPDATE addr_search SET msa_search = lower(msa_address) || ' ' || replace(lower(msa_address), ' ', '') WHERE msa_search IS NULL");
        }
        // With no active network the search cannot fall back to the online geocoder.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // offline

        // The query's last word 7 matches house 17 but not house 5.
        search("old town square 7", "Old Town Square 17");
        assertFalse(texts(), texts().contains("Old Town Square 5\n"));
        ListView results = map.findViewById(R.id.open_gl_results_container);
        results.performItemClick(results.getChildAt(0), 0, 0); // beside the show-all button: nothing happens
        driver.settle();
        // Clicking that row leaves the list as it was.
        assertTrue(texts(), texts().contains("Old Town Square 17"));
        // The words come in another order and still find house 5, but not house 15.
        search("town square old 5", "Old Town Square 5\n");
        assertFalse(texts(), texts().contains("Old Town Square 15"));
    }

    @Test
    public void catalogueShowsAChosenCategoryAndTheRecentPicks() throws Exception {
        openMap(true);
        search("golden", "Golden Linden");
        // Picking the place here makes it one of the recent picks that the switch shows later.
        assertTrue(driver.click(map, "Golden Linden"));
        driver.settle();
        openEmptySearch();
        // An empty search shows the catalogue, whose top categories include Sights.
        awaitText("Sights");
        assertTrue(driver.click(map, "Sights"));
        awaitText("Beaches");
        assertTrue(driver.click(map, "Attractions"));
        // The chosen category's four places are drawn, each with 203 as its description.
        await(() -> mapMarkers().containsAll(Arrays.asList("5001/203", "5002/203", "5003/203", "5004/203")));
        assertEquals("Attractions", title().toString());

        openEmptySearch();
        driver.settle();
        ((Switch) map.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        awaitText("Golden Linden");
        assertTrue(driver.click(map, "Golden Linden"));
        awaitText("Main Street 20");
        assertEquals("Golden Linden", title().toString());
    }

    /** The user goes back to the map, opens the search and clears it: the catalogue shows. */
    private void openEmptySearch() throws InterruptedException {
        shadowOf(map).clickMenuItem(android.R.id.home);
        driver.settle();
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        driver.settle();
        map.findViewById(R.id.search_clear).performClick();
    }

    @Test
    public void tappedMarkerOpensItsCardWithPhotosAndShare() throws Exception {
        openMap(true);
        search("attractions", "Attractions");
        assertTrue(driver.click(map, "Attractions"));
        // The tap below only lands on the marker once the marker is drawn.
        await(() -> mapMarkers().contains("5001/203"));
        // A plain tap on the marker's own coordinates opens its card.
        touchMap(46.0162, 10.0208, false, 0);
        awaitText("Town archive of Lindenfeld");
        String card = texts();
        // Every field of the card must show: name, address, coordinates, category, contacts, web
        // link, hours, description and licence.
        for (String field : new String[]{"Old Mill", "Mill Street 4", "46.0162, 10.0208", "Attractions", "+00 100 200 301",
                "mill@lindenfeld.example", "http://api.example/sites/mill", "10:00-17:00", "A water mill from 1820", "CC BY-SA"}) {
            assertTrue(field + " in\n" + card, card.contains(field));
        }

        map.findViewById(R.id.infowindow_fragment_share).performClick();
        // Robolectric records the started activity instead of running it.
        Intent share = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text holds a form-encoded query of the coordinates and the name: %2C is a comma, %28
        // an opening bracket, + a space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("q=46.0162%2C10.0208%28Old+Mill%29"));

        map.findViewById(R.id.infowindow_fragment_icon).performClick();
        Intent photos = shadowOf(driver.app).getNextStartedActivity();
        // The gallery gets the place's info JSON by server id, here 5001.
        assertEquals("http://api.example/files/jsonsGuidePreview/101/info/5001.json", photos.getStringExtra("url"));
        // The recorded intent is started for real so the gallery loads.
        Activity gallery = driver.start(PhotosActivity.class, photos);
        await(() -> AppDriver.texts(gallery).contains("Town archive of Lindenfeld"));

        // the user looks at the second picture, then opens the gallery of another place: it starts at its first
        ((ViewPager) gallery.findViewById(R.id.gallery_activity_pager)).setCurrentItem(1);
        driver.settle();
        // The counter reads "current/total" and counts from one.
        assertEquals("2/2", ((TextView) gallery.findViewById(R.id.gallery_activity_text)).getText().toString());
        Activity church = driver.start(PhotosActivity.class, new Intent().putExtra("url", "http://api.example/files/jsonsGuidePreview/101/info/5002.json"));
        await(() -> AppDriver.texts(church).contains("A. Walker"));
        assertEquals("1/1", ((TextView) church.findViewById(R.id.gallery_activity_text)).getText().toString());
        // The new gallery starts at its first picture, not at the page left open in the previous
        // one.
        assertEquals(0, ((ViewPager) church.findViewById(R.id.gallery_activity_pager)).getCurrentItem());

        // a device with no app that shares text: the share button leaves the card as it is
        shadowOf(driver.app).checkActivities(true);
        map.findViewById(R.id.infowindow_fragment_share).performClick();
        // Nothing was started, and the card still shows below.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertTrue(texts().contains("Mill Street 4"));
    }

    @Test
    public void longPressDropsAPointNamedAfterTheNearestAddress() throws Exception {
        openMap(true);
        search("mill 4", "Mill Street 4");
        assertTrue(driver.click(map, "Mill Street 4")); // the map centres on the address
        driver.settle();
        // A held press at the centre of the view, where the address now is.
        touch(mapView().getWidth() / 2f, mapView().getHeight() / 2f, true, 0); // right on it
        // Only user points that are not favourites count.
        await(() -> rows("user_db.sqlite", "SELECT name FROM markers WHERE user_point=1 AND favorite=0").size() == 1);
        // The point takes the name of the address under it.
        assertEquals(Arrays.asList("Mill Street 4"), rows("user_db.sqlite", "SELECT name FROM markers WHERE user_point=1 AND favorite=0"));
        awaitText("Mill Street 4");

        touchMap(46.0185, 10.0235, true, 0); // no address within 100 m
        // With no address near, the point is named by its coordinates.
        awaitText("46.0185, 10.0235");
        // Still a single user point: the earlier dropped point is no longer in the table.
        assertEquals(Arrays.asList("46.0185, 10.0235"), rows("user_db.sqlite", "SELECT name FROM markers WHERE user_point=1 AND favorite=0"));
    }

    @Test
    public void longPressInTouristModeMarksThePoint() throws Exception {
        // Tourist mode works without a purchase.
        openMap(false);
        assertTrue(driver.click(map, "Tourist"));
        driver.settle();
        touch(mapView().getWidth() / 2f, mapView().getHeight() / 2f, true, 0);
        await(() -> rows("user_db.sqlite", "SELECT name FROM markers WHERE user_point=1 AND favorite=0").size() == 1);
        // No toast shows for the press.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The pressed point's selection marker has an empty title and description.
        assertTrue(mapMarkers().contains("/")); // the selection marker of the pressed point
    }

    @Test
    public void favouriteIsSavedShownListedRenamedAndRemoved() throws Exception {
        openMap(true);
        search("old mill", "Old Mill");
        assertTrue(driver.click(map, "Old Mill"));
        awaitText("Mill Street 4");
        map.findViewById(R.id.info_window_fav_btn).performClick();
        driver.settle();
        // The favourite is stored in the user database with app id 101.
        assertEquals(Arrays.asList("Old Mill|101"), rows("user_db.sqlite", "SELECT name, app_id FROM markers WHERE favorite=1"));
        // The region database's own row for the place, in language 'zz', is flagged too.
        assertEquals(Arrays.asList("1"), rows(mainDb(), "SELECT favorite FROM markers WHERE server_id=5001 AND lang='zz'"));
        // The favourite layer shows the place's marker.
        assertTrue(mapMarkers().contains("5001/favorite"));

        map.findViewById(R.id.infowindow_fragment_edit).performClick();
        Intent edit = shadowOf(driver.app).getNextStartedActivity();
        // The recorded edit intent is started for real so its fields can be filled.
        EditPointActivity editor = driver.start(EditPointActivity.class, edit);
        ((EditText) editor.findViewById(R.id.edit_point_name)).setText("Mill museum");
        editor.findViewById(R.id.edit_point_save).performClick();
        // Robolectric doesn't hand the editor's result back to the map, so it is delivered here by
        // hand.
        shadowOf(map).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(Arrays.asList("Mill museum"), rows("user_db.sqlite", "SELECT name FROM markers WHERE favorite=1"));

        FavoriteListActivity list = driver.start(FavoriteListActivity.class, new Intent());
        assertTrue(AppDriver.texts(list).contains("Mill museum"));
        ((ListView) list.findViewById(R.id.map_listView)).getChildAt(0).performClick();
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("Mill museum", picked.getStringExtra("name"));
        // The result carries the favourite's coordinates, here checked to 1e-6 degrees.
        assertEquals(46.0162, picked.getDoubleExtra("latitude", 0), 1e-6);

        // A second tap on the same button removes the favourite from both databases and from the
        // map.
        map.findViewById(R.id.info_window_fav_btn).performClick();
        driver.settle();
        assertEquals(0, rows("user_db.sqlite", "SELECT name FROM markers WHERE favorite=1").size());
        assertEquals(Arrays.asList("0"), rows(mainDb(), "SELECT favorite FROM markers WHERE server_id=5001 AND lang='zz'"));
        assertFalse(mapMarkers().contains("5001/favorite"));
    }

    @Test
    public void recommendedPlacesComeFirstAndEachGroupNearestFirst() {
        // name, latitude, recommended; the user stands at 46.0, 10.0
        String[][] places = {{"Far tip", "46.05", "1"}, {"Near cafe", "46.01", "0"}, {"Near tip", "46.02", "1"},
                {"Far cafe", "46.04", "0"}};
        // The row maps are keyed by their index, as sortData takes them.
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        for (int i = 0; i < places.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", places[i][0]);
            row.put("latitude", places[i][1]);
            // All places share the user's longitude, so their distance order is their latitude
            // order.
            row.put("longitude", "10.0");
            row.put("recommended", places[i][2]);
            rows.put(i, row);
        }
        Location user = new Location("gps");
        user.setLatitude(46.0);
        user.setLongitude(10.0);
        List<String> names = new ArrayList<>();
        for (MarkersSorted place : new MapHelper().sortData(user, rows)) names.add(place.item.get("name"));
        // Recommended places come first, and each group is nearest first: 46.02 before 46.05, then
        // 46.01 before 46.04.
        assertEquals(Arrays.asList("Near tip", "Far tip", "Near cafe", "Far cafe"), names);
    }

    @Test
    public void olderUserDatabaseFirstOpenedForTheRoutesGetsTheFavouritesAppId() {
        // user_db.sqlite as version 4 left it: markers and route without app_id
        driver.app.getDatabasePath("user_db.sqlite").getParentFile().mkdirs();
        // Builds the user database as version 4 left it, with neither table holding an app_id.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(driver.app.getDatabasePath("user_db.sqlite"), null)) {
            db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name NOT NULL,"
                    + " latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, favorite BOOL, server_id INTEGER)");
            db.execSQL("CREATE TABLE route (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name TEXT NOT NULL, type TEXT NOT NULL)");
            // One favourite that must survive the upgrade.
            db.execSQL("INSERT INTO markers (name, latitude, longitude, favorite, server_id) VALUES ('Old Mill', 46.0162, 10.0208, 1, 5001)");
            // The version number is what makes the app's upgrade run on the next open.
            db.setVersion(4);
        }
        new RouteTable(driver.app).closeDatabase(); // after the update, the routes are read first
        // The upgrade adds app_id and leaves it null for the existing favourite.
        assertEquals(Arrays.asList("Old Mill|null"), rows("user_db.sqlite", "SELECT name, app_id FROM markers WHERE favorite=1"));
    }

    @Test
    public void favouriteSurvivesADatabaseUpdate() throws Exception {
        openMap(true);
        search("old mill", "Old Mill");
        assertTrue(driver.click(map, "Old Mill"));
        awaitText("Mill Street 4");
        map.findViewById(R.id.info_window_fav_btn).performClick();
        driver.settle();

        SettingsActivity settings = driver.start(SettingsActivity.class, new Intent());
        // The update makes the app start its map screen again, which the driver then runs.
        settings.findViewById(R.id.settings_update_db).performClick();
        // The driver runs the recorded intent until a new SearchGlActivity exists, and map now
        // points at it so the helpers use the new screen.
        map = driver.runUntil(shadowOf(driver.app).getNextStartedActivity(), SearchGlActivity.class);
        driver.settle();
        // A flag of 0 means the new database is in place.
        assertEquals(0, new MyPreferencesManager(driver.app).loadIntPreferences("is_db_need_update")); // a new database is in
        // The favourite flag was carried over into the new region database.
        assertEquals(Arrays.asList("1"), rows(mainDb(), "SELECT favorite FROM markers WHERE server_id=5001 AND lang='zz'"));
        // The new screen draws the favourite again.
        assertTrue(mapMarkers().contains("5001/favorite"));
    }
}
