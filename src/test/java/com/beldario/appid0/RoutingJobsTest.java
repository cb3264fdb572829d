/*
 * Checks offline routing on the app's map screen under Robolectric, with the Lindenfeld region
 * installed before each test. The main scenario fakes a GPS fix, downloads the offline map and
 * restores a premium purchase through the PaidStore billing stub. It then picks the route ends in
 * the directions sheet and taps generate. The drawn route is read back from the map's PathLayer
 * points, and its shown length is compared with a hand-summed haversine distance or with
 * GraphHopper run directly on the graph the app unpacked. All helpers share the driver d and the
 * screen map, so they rely on the setup having run first.
 */
package com.beldario.appid0;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid0.billing.BillingActivity;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.objects.Direction;
import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: a route between two points of the region, built offline by GraphHopper on the downloaded graph. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {

    // Points of stubs/data/region.osm: the west end of Main Street (node 1) and Lindenfeld Station (node 14).
    private static final double[] MAIN_STREET_WEST = {46.0150, 10.0050};
    /**
     * The station is the route's end on foot and its start after the swap to car.
     */
    private static final double[] STATION = {46.0060, 10.0125};
    /**
     * The map centre that the app puts in place of a fix lying outside the region.
     */
    private static final double[] CENTRE = {46.0150, 10.0200};

    /**
     * Every step goes through this driver; its app is the Robolectric application that the
     * assertions read.
     */
    private final AppDriver d = new AppDriver();
    /**
     * Reads the app's stored preferences, where the purchase flag, the route type and the saved
     * route ends are checked.
     */
    private final MyPreferencesManager prefs = new MyPreferencesManager(d.app);
    /**
     * The map screen returned by installRegion; every helper finds its views here.
     */
    private Activity map;

    @Before
    public void installLindenfeld() throws Exception {
        // Called before installRegion, as openMap in SearchPlaceJobsTest also does.
        d.servers();
        // location allowed on the device
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The loop after this calls next on the map screen until it returns null, so each test
        // starts with nothing pending there.
        map = d.installRegion("Lindenfeld");
        while (d.next(map) != null) ;
    }

    /** The device gets a GPS fix at this point. */
    private void userAt(double[] p) {
        // The time is set to now; the location manager's shadow then passes the fix on through
        // simulateLocation.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(p[0]);
        here.setLongitude(p[1]);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The map screen's download button, answering yes to the download without Wi-Fi. */
    private void downloadOfflineMap() throws Exception {
        // The first settle lets the confirmation dialog come up before its OK button is looked
        // for.
        assertTrue(d.click(map, "Download"));
        d.settle();
        assertTrue(d.click(map, "OK"));
        d.settle();
    }

    /** The store has the purchase; the app's premium screen restores it (BillingHelper writes the access). */
    private void ownPremium() throws Exception {
        // Binding the billing intent to PaidStore makes the purchase query report
        // offline_map_access as owned.
        shadowOf(d.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new SearchPlaceJobsTest.PaidStore());
        // Just starting the premium screen is enough for the restore; the purchase flag asserted
        // below proves it ran.
        Activity premium = d.start(BillingActivity.class, new Intent().putExtra("from", "drawer"));
        d.settle();
        premium.finish();
        assertEquals(1, prefs.loadIntPreferences("offline_map_access"));
    }

    private void tap(int id) throws Exception {
        map.findViewById(id).performClick();
        d.settle();
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /** Opens the From or To options and taps a row (0 my location, 1 search, 2 favourites) with a finger. */
    private void option(int button, int row) throws Exception {
        tap(button);
        // The options list opened by the From or To button; the row must already be laid out, or
        // getChildAt returns null.
        RecyclerView rv = map.findViewById(R.id.get_directions_drawer_rv);
        View child = rv.getChildAt(row);
        // Centre of the row, e.g. a row at left 0 and width 480 gives x = 240.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real down and an up 50 ms later go through dispatchTouchEvent, so the rows' touch
        // handling sees a tap rather than a performClick.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        d.settle();
    }

    /** The From sheet: my location; the To: the station found by the search picker. */
    private void myLocationToStation() throws Exception {
        // Opens the directions sheet; an unpaid user gets the purchase prompt instead (see the
        // second test).
        tap(R.id.open_gl_circle);
        option(R.id.get_directions_drawer_from, 0);
        option(R.id.get_directions_drawer_to, 1);
        ((EditText) map.findViewById(R.id.search_view)).setText("Lindenfeld Sta");
        // Two settle passes let the station appear in the results before the click looks for its
        // name.
        d.settle();
        d.settle();
        assertTrue(d.click(map, "Lindenfeld Station"));
        d.settle();
        assertEquals("Lindenfeld Station", text(R.id.get_directions_drawer_to));
    }

    /** Taps Go and lets the app load the graph and route (the app waits up to 7 s for the graph). */
    private void generate() throws Exception {
        tap(R.id.get_directions_drawer_generate);
        // Settles at most six times while the routing loader is visible, then once more so the
        // result is drawn.
        for (int i = 0; i < 6 && map.findViewById(R.id.map_routing_loader).getVisibility() == View.VISIBLE; i++) d.settle();
        d.settle();
    }

    private List<GeoPoint> drawnRoute() {
        // The MapView is the first child of the map container.
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.open_gl_map_container)).getChildAt(0);
        List<GeoPoint> points = new ArrayList<>();
        // Points of every PathLayer are gathered, so an empty list means no route is drawn.
        for (Layer layer : mapView.map().layers()) if (layer instanceof PathLayer) points.addAll(((PathLayer) layer).getPoints());
        return points;
    }

    /** GraphHopper itself on the graph the app unpacked. */
    private PathWrapper direct(String vehicle, double[] from, double[] to) {
        // A separate GraphHopper instance loads the same graph folder, so the expected route comes
        // from the app's own data.
        GraphHopper hopper = new GraphHopper().forMobile();
        assertTrue(hopper.load(new Helper(d.app).getMobotexFolder() + "offlineMap101-gh"));
        try {
            // Bidirectional Dijkstra; getBest picks the single best path of the response.
            return hopper.route(new GHRequest(from[0], from[1], to[0], to[1]).setVehicle(vehicle).setAlgorithm("dijkstrabi")).getBest();
        } finally {
            // Closing in finally releases the loaded graph even when routing throws.
            hopper.close();
        }
    }

    /**
     * A tolerance of 1e-5 degrees, about a metre, allows for the graph's stored coordinates.
     */
    private static void assertAt(double[] p, GeoPoint g) {
        assertEquals(p[0], g.getLatitude(), 1e-5);
        assertEquals(p[1], g.getLongitude(), 1e-5);
    }

    private static String km(double meters) {
        // Two decimals in the default locale, e.g. 1579.9 m gives "1.58 km"; the app's length
        // label must match this exact string.
        return String.format(Locale.getDefault(), "%.2f km", meters / 1000);
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371 km.
     */
    private static double arc(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // E.g. 0.0075 degrees of latitude give 0.0075 × 111195 ≈ 834 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    @Test
    public void routeFromMyLocationToASearchedPlaceIsDrawnWithItsLengthSwappedAndDeleted() throws Exception {
        userAt(MAIN_STREET_WEST);
        downloadOfflineMap();
        ownPremium();

        myLocationToStation();
        // The From field shows the fix as "latitude, longitude" when my location is chosen.
        assertEquals("46.015, 10.005", text(R.id.get_directions_drawer_from));
        tap(R.id.get_directions_drawer_walk);
        generate();

        // on foot: Main Street to Lake Road (nodes 1, 2), Lake Road to the station's service road (8, 14)
        double byHand = arc(46.0150, 10.0050, 46.0150, 10.0125) + arc(46.0150, 10.0125, 46.0075, 10.0125)
                + arc(46.0075, 10.0125, 46.0060, 10.0125);
        assertEquals(km(byHand), text(R.id.map_routing_size));
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_routing_info).getVisibility());
        List<GeoPoint> route = drawnRoute();
        // Only the point count is compared with GraphHopper's foot route; the last point must be
        // the station itself.
        assertEquals(direct("foot", MAIN_STREET_WEST, STATION).getPoints().size(), route.size());
        assertAt(STATION, route.get(route.size() - 1));
        // route_type is stored true after this walking route and false after the car route below.
        assertTrue(prefs.loadBooleanPreferences("route_type"));
        Direction from = (Direction) prefs.loadSerializable("from_direction_saved", Direction.class);
        assertTrue(from.isMyPosition());
        assertEquals("Lindenfeld Station", ((Direction) prefs.loadSerializable("to_direction_saved", Direction.class)).getName());

        // the sheet again: the saved ends come back; by car, swapped
        tap(R.id.open_gl_circle);
        // Reopening the sheet fills both fields from the saved ends.
        assertEquals("46.015, 10.005", text(R.id.get_directions_drawer_from));
        assertEquals("Lindenfeld Station", text(R.id.get_directions_drawer_to));
        tap(R.id.get_directions_drawer_car);
        // The change button swaps the two ends, so the route now runs from the station.
        tap(R.id.get_directions_drawer_change);
        assertEquals("Lindenfeld Station", text(R.id.get_directions_drawer_from));
        assertEquals("46.015, 10.005", text(R.id.get_directions_drawer_to));
        generate();

        PathWrapper byCar = direct("car", STATION, MAIN_STREET_WEST);
        // By car the expected length comes from GraphHopper itself, not from a hand sum.
        assertEquals(km(byCar.getDistance()), text(R.id.map_routing_size));
        route = drawnRoute();
        assertEquals(byCar.getPoints().size(), route.size());
        assertAt(STATION, route.get(0));
        assertFalse(prefs.loadBooleanPreferences("route_type"));
        assertEquals("Lindenfeld Station", ((Direction) prefs.loadSerializable("from_direction_saved", Direction.class)).getName());

        // a tap on the route bar deletes the route
        tap(R.id.map_routing_info);
        // Tapping the route bar hides it, and no path points are left on the map.
        assertEquals(View.GONE, map.findViewById(R.id.map_routing_info).getVisibility());
        assertTrue(drawnRoute().isEmpty());
    }

    @Test
    public void unpaidUserGetsThePurchasePromptInsteadOfTheDirections() throws Exception {
        // No purchase has been restored here, so the sheet does not open.
        tap(R.id.open_gl_circle);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(d.app.getString(R.string.buy_premium_to_trace_route_offline), shadowOf(prompt).getMessage().toString());
        assertEquals(d.app.getString(R.string.buy), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The sheet's generate button is not in the view tree at all.
        assertNull(map.findViewById(R.id.get_directions_drawer_generate));
    }

    @Test
    public void myLocationOutsideTheRegionIsReplacedByTheMapCentre() throws Exception {
        // 46.05 lies well north of the region's points, so this fix falls outside the map.
        userAt(new double[]{46.0500, 10.0050});
        downloadOfflineMap();
        ownPremium();

        myLocationToStation();
        assertTrue(ShadowToast.showedToast(d.app.getString(R.string.location_outside_the_map)));
        // The From field now shows the centre, 46.015, 10.02, rather than the fix.
        assertEquals("46.015, 10.02", text(R.id.get_directions_drawer_from));
        generate();

        // No vehicle is tapped in this test, and the length matches GraphHopper's car route from
        // the centre.
        assertEquals(km(direct("car", CENTRE, STATION).getDistance()), text(R.id.map_routing_size));
        assertAt(CENTRE, drawnRoute().get(0));
    }

    @Test
    public void withoutTheGraphTheAppTriesThreeLoadsAndAsksForAMapUpdate() throws Exception {
        // the first session: the install put the world map in place, which the screen shows without the region's map
        assertTrue(((ViewGroup) map.findViewById(R.id.open_gl_map_container)).getChildAt(0) instanceof MapView);
        // The offline map is never downloaded in this test, so the routing graph is missing.
        userAt(MAIN_STREET_WEST);
        ownPremium();

        myLocationToStation();
        generate();

        // After the failed loads the app shows this toast and draws no route bar.
        assertEquals(d.app.getString(R.string.update_your_map), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.map_routing_info).getVisibility());
        // One more settle lets every load attempt write its log line.
        d.settle();
        int failedLoads = 0;
        // Failed graph loads are counted from the DirectionsActivity log lines that start with
        // this message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DirectionsActivity")) {
            if (item.msg.startsWith("An error happend while creating graph")) failedLoads++;
        }
        assertEquals(3, failedLoads);
    }
}
