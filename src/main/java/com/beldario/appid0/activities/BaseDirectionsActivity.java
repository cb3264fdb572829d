/*
 * Abstract map activity that adds offline routing between a start and an end point, held in two
 * Direction objects and saved in preferences. The points come from the user's position, favorites,
 * the catalog or typed names. isVisible checks both points and calls generateRoute. That loads a
 * GraphHopper graph in the background and polls on a plain thread until the graph is ready, then
 * startRoute clears the old route. calculateRoute moves out-of-map points to the stored center,
 * and calculatePath routes in an AsyncTask, draws the best path as a PathLayer and closes the
 * graph after every result. graphHopper and hopperLoading are shared across those threads, and
 * route points and distance survive instance-state saves.
 */
package com.beldario.appid0.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.beldario.appid0.R;
import com.beldario.appid0.billing.OfflineMapChecker;
import com.beldario.appid0.data.SearchHelper;
import com.beldario.appid0.data.ToolbarSearch;
import com.beldario.appid0.directions.CatalogFragment;
import com.beldario.appid0.directions.GetDirectionsFragment;
import com.beldario.appid0.map_module.FavoriteListActivity;
import com.beldario.appid0.map_module.GHAsyncTask;
import com.beldario.appid0.objects.Direction;
import com.beldario.appid0.objects.MyGeoPoint;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * Screen map with routing
 */
public abstract class BaseDirectionsActivity extends BaseUserPointActivity implements com.beldario.appid0.callbacks.MapStateListener {
	/**
	 * showCatalog adds this to map_frame_container; a call made while it is already added does
	 * nothing.
	 */
	protected CatalogFragment catalogFragment;

	protected SearchHelper searchHelper;
	/**
	 * Set true when a graph load starts, and false once loading succeeds or the last retry fails;
	 * isGraphReady treats true as not ready.
	 */
	private volatile boolean hopperLoading;
	/**
	 * End point of the last requested route, used by moveToSavedPosition; 0 in either coordinate
	 * means no recentering.
	 */
	private double savedLongitude;
	private double savedLatitude;
	public final int directionsRequestCode = 5444;
	final String activityTag = "DirectionsActivity";
	public final String editableTag = "Editable";
	private View statusBarSpacer;
	/**
	 * Graph for one calculation: loadGraph replaces it, calculatePath reads it on a worker thread,
	 * and closeGraph closes and nulls it after each result, so every new route loads the graph
	 * again.
	 */
	private volatile GraphHopper graphHopper;
	private SparseArray<HashMap<String, String>> stringMapCache = new SparseArray<>();
	private ProgressBar routeLoader;
	OfflineMapChecker billingManager2;
	private Snackbar snackbar;
	/**
	 * Replaced by swapDirections, loadFromDirection and saved state; a latitude or longitude of
	 * exactly 0 counts as unset in isVisible.
	 */
	private Direction startDirection = null;
	private Direction endDirection = null;
	private GetDirectionsFragment directionFragment;
	protected boolean routeShown = false;
	protected ImageView routeDeleteIcon;
	protected LinearLayout routeInfoLayout;
	protected TextView routeSizeText;
	/**
	 * Running sum in kilometres over displayRouteResponse calls; deleteRoute resets it to 0.
	 */
	private double totalDistance = 0;
	private ArrayList<GHResponse> routeResponses = new ArrayList<>();
	/**
	 * Last drawn polyline; drawRoute assigns a new layer on each call, and deleteRoute only clears
	 * this one's points.
	 */
	private PathLayer routeLayer = null;
	protected ToolbarSearch toolbarSearch;
	protected Menu optionsMenu;

	/**
	 * Rounds half up on the decimal string of v instead of its binary value, so 55.75555 at scale
	 * 4 gives 55.7556; the float result is printed with %s in the point labels.
	 */
	private float roundToScale(double v, int scale) {
		BigDecimal bd = new BigDecimal(Double.toString(v));
		return bd.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Convert GHResponse points in the format ArrayList<MyGeoPoint>
	 */
	private ArrayList<MyGeoPoint> pointListToGeoPoints(PointList pointList) {
		// Null or empty input gives null, which drawRoute treats as nothing to draw.
		if (pointList == null || pointList.getSize() == 0)
			return null;
		ArrayList<MyGeoPoint> points = new ArrayList();

		for (int i = 0; i < pointList.getSize(); i++) {
			MyGeoPoint point = new MyGeoPoint(pointList.getLatitude(i),
					pointList.getLongitude(i));
			points.add(point);
		}
		return points;
	}

	/**
	 * Copies map points into an ArrayList of MyGeoPoint so onSaveInstanceState can put the route
	 * into the Bundle; null or empty input gives null.
	 */
	private ArrayList<MyGeoPoint> geoPointsToMyGeoPoints(
			List<GeoPoint> geoPointList) {
		if (geoPointList == null || geoPointList.size() == 0)
			return null;
		ArrayList<MyGeoPoint> points = new ArrayList();
		for (int i = 0; i < geoPointList.size(); i++) {
			MyGeoPoint point = new MyGeoPoint(geoPointList.get(i).getLatitude(),
					geoPointList.get(i).getLongitude());
			points.add(point);
		}
		return points;
	}

	/**
	 * Prepare and start task for calculating route
	 * 
	 * @param fromLat
	 * @param fromLon
	 * @param toLat
	 * @param toLon
	 * @param isPositionOutside
	 * @param type
	 */
	private void calculatePath(final double fromLat, final double fromLon, final double toLat, final double toLon, final boolean isPositionOutside, final String type, final boolean shouldUseBannerAdId) {
		Log.d("GetDirectionsActivity", "calculating path ..." + fromLat + ", " + fromLon + "," + toLat + "," + toLon + ", type = " + type);
		sendEvent("map", "vector", "start calc route");
		analytics.logEvent("route_start_calculate", new Bundle());
		final AsyncTask<Void, Void, GHResponse> task = new AsyncTask<Void, Void, GHResponse>() {
			int errorType = 0;// 0 - не удалось проложить, 1 - нет графа

			@Override
			protected GHResponse doInBackground(Void... v) {
				GHResponse best = null;
				// A start with latitude or longitude exactly 0 skips routing and returns null,
				// which onPostExecute reports as route not found.
				if (fromLat != 0 && fromLon != 0) {
					try {
						// dijkstrabi is GraphHopper's bidirectional Dijkstra; type is the vehicle
						// name, "car" or "foot" when the call comes from isVisible.
						GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setVehicle(type).setAlgorithm("dijkstrabi");

						req.getHints().put("instructions", "true");
						// A null graphHopper throws NullPointerException here, which is caught
						// below as errorType 2.
						GHResponse resp = graphHopper.route(req);

						best = resp;
					} catch (IllegalStateException ex) {
						errorType = 1;
					} catch (NullPointerException ex) {
						errorType = 2;
					} catch (RuntimeException e) {
						errorType = 2;
					}
				}
				return best;
			}

			@Override
			protected void onPostExecute(GHResponse resp) {
				Log.d("GetDirectionsActivity", "onPostExecute");
				if (isPositionOutside) {
					Toast.makeText(BaseDirectionsActivity.this, BaseDirectionsActivity.this.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
				}
				// Runs before the result is checked, so the graph is released after success and
				// after failure alike.
				closeGraph();
				if (resp != null && !resp.hasErrors()) {
					showCalculatedRoute(resp, shouldUseBannerAdId);
					hideTouristContainer();
				}
				// if route could not be calculated
				else {
					Log.d("GetDirectionsActivity", "resp is invalid");
					sendEvent("map", "vector", "end calc route with error");
					// Every failure branch calls deleteRoute(false), so markers and search state
					// are kept and only the route and its info bar go.
					if (errorType == 1) {
						Toast.makeText(BaseDirectionsActivity.this, BaseDirectionsActivity.this.getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
						deleteRoute(false);
					} else if (errorType == 2) {
						Toast.makeText(BaseDirectionsActivity.this, BaseDirectionsActivity.this.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
						deleteRoute(false);
					} else {
						Toast.makeText(BaseDirectionsActivity.this, BaseDirectionsActivity.this.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
						deleteRoute(false);
					}
				}
			}
		};

		// Uses the thread pool instead of the default serial executor, so this task does not queue
		// behind other serially run tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Show route from a GHResponse object
	 * 
	 * @param resp
	 *            GHResponse
	 */
	private void showCalculatedRoute(GHResponse resp, boolean shouldUseBannerAdId) {
		Log.d("GetDirectionsActivity", "calc success");
		sendEvent("activation", "get directions", "load");
		analytics.logEvent("route_end_calculate", new Bundle());
		sendEvent("map", "vector", "end calc route success");
		// Appending keeps every response until deleteRoute clears the list; restoreRouteInfo uses a
		// non-empty list to mean a route exists.
		routeResponses.add(routeResponses.size(), resp);
		showRouteInfo();
		sendFirebaseEvent("showRoute");
		// empty previous markers and layers
		clearPaths();
		// The response is drawn after clearPaths, so the new route is not mixed with earlier
		// paths.
		displayRouteResponse(resp, shouldUseBannerAdId);
		map.updateMap(true);
	}

	/**
	 * Draw route polyline
	 * 
	 * @param points
	 */
	private void drawRoute(ArrayList<MyGeoPoint> points, boolean shouldUseBannerAdId) {

		Log.d("DirectionsActivity", "draw calc");

		if (points != null) {
			routeLayer = new PathLayer(map, Color.BLUE, 6);
			for (int i = 0; i < points.size(); i++) {
				GeoPoint geoPoint = new GeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude());
				routeLayer.addPoint(geoPoint);
			}

			// The flag only decides whether the map recenters on the saved end point before the
			// layer is added; saved-state redraws pass false.
			if (shouldUseBannerAdId) {
				moveToSavedPosition();
			}

			map.layers().add(routeLayer);
			map.updateMap(true);
		}
	}

	/**
	 * Close and release the routing graph
	 */
	private void closeGraph() {
		// The field is nulled even when it already was, so isGraphReady reports not ready until
		// the next load; System.gc only requests a collection.
		Log.d("DirectionsActivity", "Clear hopper");

		if (graphHopper != null) {
			graphHopper.close();
		}
		graphHopper = null;
		System.gc();
	}

	/**
	 * Checks whether the routing graph is loaded and ready
	 */
	private boolean isGraphReady() {
		// Ready means a graph object exists and no load is running; generateRoute's thread polls
		// this once a second.
		boolean isGraphOpen = true;
		if (graphHopper == null || hopperLoading) {
			Log.d("DirectionsActivity", "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
			isGraphOpen = false;
		}
		return isGraphOpen;
	}

	/**
	 * Set startpoint of route to my position
	 */
	private void setMyPositionAsStart() {
		Log.d("GetDirectionsActivity", "setMyLocationToFrom");
		// Without location permission this returns with no message.
		if (!checkLocationPermission())
			return;
		if (lastLocation != null) {
			// The flag is set even when the position is outside the map and the stored center is
			// used, so a reload recomputes from the live location.
			startDirection.setMyPosition(true);
			if (isInsideMapBorders(lastLocation)) {
				startDirection.setLatitude(lastLocation.getLatitude());
				startDirection.setLongitude(lastLocation.getLongitude());
			} else {
				startDirection.setLatitude(getCenterLatitude());
				startDirection.setLongitude(getCenterLongitude());
				Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
			}
			// The label is built from the coordinates just stored.
			float f = roundToScale(startDirection.getLatitude(), 4);
			float s = roundToScale(startDirection.getLongitude(), 4);

			// Gives a label such as "55.7558, 37.6173".
			String d = String.format("%s, %s", f, s);

			Log.d("GetDirectionsActivity", "name = " + d);

			startDirection.setName(d);

			// Saved so loadFromDirection can restore the start point later; with the my-position flag set, it
			// is recomputed from the live location instead.
			preferences.saveSerializable("from_direction_saved", startDirection);
			directionFragment.setStartText(d);
			directionFragment.setStartLabel(d);
		} else {
			sendEvent("routing", "start point", "my location not found");
			Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Set endpoint of route to my position
	 */
	private void setMyPositionAsEnd() {
		// Same as setMyPositionAsStart but for endDirection, the "to_direction_saved" slot and the
		// fragment's end fields.
		if (!checkLocationPermission())
			return;
		if (lastLocation != null) {
			endDirection.setMyPosition(true);

			if (isInsideMapBorders(lastLocation)) {
				endDirection.setLatitude(lastLocation.getLatitude());
				endDirection.setLongitude(lastLocation.getLongitude());
			} else {
				endDirection.setLatitude(getCenterLatitude());
				endDirection.setLongitude(getCenterLongitude());
				Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
			}
			// Same order as the start-point case: the location is stored, then labelled.
			float f = roundToScale(endDirection.getLatitude(), 4);
			float s = roundToScale(endDirection.getLongitude(), 4);
			String d = String.format("%s, %s", f, s);
			endDirection.setName(d);

			// Read back by loadToDirection, which runs this method again when the my-position flag
			// is set.
			preferences.saveSerializable("to_direction_saved", endDirection);

			directionFragment.setEndText(d);
			directionFragment.setEndLabel(d);
		} else {
			sendEvent("routing", "end point", "my location not found");
			Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Show route
	 * 
	 * @param response
	 *            GHResponse
	 */
	private void displayRouteResponse(GHResponse response, boolean showAdBanner) {
		if (!response.hasErrors()) {
			// The best path is the only one drawn and counted.
			PathWrapper path = response.getBest();

			drawRoute(pointListToGeoPoints(path.getPoints()), showAdBanner);

			// Distance is in metres; dividing by 100 then 10 gives kilometres, so 12400 m adds
			// 12.4 and shows "12.40 km", using the default locale's decimal separator.
			totalDistance += path.getDistance() / 100.0 / 10.0;
			routeSizeText.setText(String.format("%.2f", totalDistance) + " km");

		} else {
			Log.d("DirectionsActivity", "calc error:" + response.getErrors());
		}
	}

	private void moveToSavedPosition() {

		// Keeps the current zoom and only moves the center; skipped while the map is null or
		// either saved coordinate is 0.
		if (map != null && savedLatitude != 0 && savedLongitude != 0) {
			MapPosition pos = map.getMapPosition();
			pos.setPosition(savedLatitude, savedLongitude);
			map.setMapPosition(pos);
		}

	}

	/**
	 * set a lable for the startpoint of route
	 * 
	 * @param name
	 *            Name of the startpoint
	 */
	private void setStartName(String name) {
		// A null or empty name leaves the Direction and fragment unchanged, unlike setEndName,
		// which shows a coordinate label instead.
		if (name == null || name.equals(""))
			return;

		startDirection.setName(name);

		directionFragment.setStartText(name);
		directionFragment.setStartLabel(name);
	}

	/**
	 * set a lable for the endpoint of route
	 * 
	 * @param name
	 *            Name of the endpoint
	 */
	private void setEndName(String name) {
		// The fallback label is shown in the fragment but not stored as endDirection's name.
		if (name == null || name.equals("")) {
			float s1 = roundToScale(endDirection.getLatitude(), 4);
			float s2 = roundToScale(endDirection.getLongitude(), 4);
			String d = String.format("%s, %s", s1, s2);
			directionFragment.setEndText(d);
			directionFragment.setEndLabel(d);
		} else {
			endDirection.setName(name);

			directionFragment.setEndText(name);
			directionFragment.setEndLabel(name);
		}
	}

	/**
	 * Show warning
	 * 
	 * @param message
	 */
	private void showWarning(final String message) {
		// The field is set before show so the OK handler dismisses this instance.
		snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				snackbar.dismiss();
			}
		});
		snackbar.show();
	}

	/**
	 * Load attempts for the current route; incremented in the loading task and compared with 3 in
	 * its onPostExecute.
	 */
	int loadAttempts = 0;

	/**
	 * Load graph for routing in the background, retrying on failure
	 * 
	 * @param mapName
	 *            Name of the map from which to load a graph
	 */
	private void loadGraph(final String mapName) {
		final GHAsyncTask<Void, Void, Path> asyncLoadingTask = new GHAsyncTask<Void, Void, Path>() {
			@Override
			protected Path saveDoInBackground(Void... v) throws Exception {
				// Shared counter across retries: each load bumps it, and generateRoute resets it to
				// 0, so a failing load is tried at most 3 times per route.
				loadAttempts += 1;
				hopperLoading = true;
				// graphHopper is assigned before load, so a failed load leaves an object that
				// onPostExecute closes before retrying.
				GraphHopper tmpHopp = new GraphHopper();
				graphHopper = tmpHopp.forMobile();
				File mapFolder = new File(helper.getMobotexFolder());
				String mapName = getOfflineMapName();
				File mapFile = new File(mapFolder, mapName);
				String mapLocation = mapFile.getAbsolutePath();
				// The graph folder sits beside the map file with a -gh suffix, so folder/region
				// becomes folder/region-gh, and a path already ending in -gh is kept.
				if (!mapLocation.endsWith("-gh"))
					mapLocation += "-gh";
				Log.d("GetDirectionsActivity", "Path: " + mapLocation);
				graphHopper.load(mapLocation);
				return null;
			}

			@Override
			protected void onPostExecute(Path path) {
				if (hasError()) {
					Log.d("DirectionsActivity", "An error happend while creating graph: " + getErrorMessage());
					// Retries re-enter this method with the same map name; the loaded path comes
					// from getOfflineMapName(), not this argument. The failed graph is closed, and
					// hopperLoading stays true until the retry has finished too.
					if (loadAttempts < 3) {
						graphHopper.close();
						loadGraph(mapName);
						return;
					}
				} else {
					Log.d("DirectionsActivity", "Finished loading graph.");
				}
				// Runs after success or the last failure, so routing waits no longer.
				hopperLoading = false;
			}
		};
		asyncLoadingTask.execute();
	}

	/**
	 * Remove the route from the map
	 */
	private void deleteRoute(final boolean isOnClear) {
		Log.d("GetDirectionsActivity", "deleteRoute");
		sendEvent("map", "vector", "delete route");

		// Resetting totalDistance here stops the next route's distance from being added to this
		// one.
		routeShown = false;
		totalDistance = 0;
		if (routeLayer != null) {
			routeLayer.clearPath();
		}
		routeResponses.clear();
		// UI changes are posted because startRoute calls this method from generateRoute's worker
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideRouteInfo();
				// Only a tap on the route bar (isOnClear true) with a category or single point
				// selected also resets search, markers and the action bar; failures and new routes
				// keep them.
				if ((isCategorySelected || isOnePointSelected) && isOnClear) {
					showMenuIcon();// the menu icon replaces the back arrow
					setActionBarTitle("");
					clearSearchState();
					markerData.clear();
					clearMarkerLayer();
					refreshAllMarkers();
					isCategorySelected = false;
					isOnePointSelected = false;
					setSearchMenuVisible(true);
				}
				sendFirebaseEvent("deleteRoute");
				map.updateMap(true);
			}
		});
	}

	public double getCenterLongitude() {
		String lon = preferences.loadStringPreferences("longitude_center");
		Log.d("DirectionsActivity", "centerLongitudeString= " + lon);
		// An empty preference gives 0; text that is not a number makes Double.valueOf throw
		// NumberFormatException.
		return lon.equals("") ? 0 : Double.valueOf(lon);
	}

	/**
	 * Slide the toolbar back into view
	 */
	public void showToolbar() {
		// Slides back over 200 ms only when the toolbar has been moved away.
		if (toolbar.getTranslationY() != 0) {
			toolbar.animate().translationY(0).setDuration(200);
		}
	}

	@Override
	public void showMenuIcon() {
		ActionBar actionBar = getSupportActionBar();

		// The indicator is changed only once the action bar has a title.
		if (actionBar != null && actionBar.getTitle() != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		}
	}

	@Override
	public abstract void dispose();

	public void calculateRoute(double startLatitude, double startLongitude, double endLatitude, double endLongitude, String periodType, boolean shouldUseBannerAdId) {
		// One flag covers both points, so a single outside-the-map toast is shown after routing
		// even when both were moved.
		boolean isPositionOutside = false;
		if (!binderManager.isInsideBorders(startLatitude, startLongitude)) {
			startLatitude = getCenterLatitude();
			startLongitude = getCenterLongitude();
			isPositionOutside = true;
		}
		if (!binderManager.isInsideBorders(endLatitude, endLongitude)) {
			endLatitude = getCenterLatitude();
			endLongitude = getCenterLongitude();
			isPositionOutside = true;
		}

		// Recorded after any substitution so moveToSavedPosition recenters on the point actually routed
		// to.
		savedLatitude = endLatitude;
		savedLongitude = endLongitude;

		calculatePath(startLatitude, startLongitude, endLatitude, endLongitude, isPositionOutside, periodType, shouldUseBannerAdId);
	}

	public void startRoute(final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude, final String periodType, final boolean shouldUseBannerAdId) {
		analytics.logEvent("route_ready", new Bundle());
		// Clears the old route first, so the new distance starts from 0 and the info bar switches
		// to loading.
		deleteRoute(false);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				showRouteInfoLoading();
				hideTouristContainer();

			}
		});

		calculateRoute(startLatitude, startLongitude, endLatitude, endLongitude, periodType, shouldUseBannerAdId);
	}

	public void generateRoute(final String periodType, final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude, final boolean shouldUseBannerAdId) {
		analytics.logEvent("route_generate", new Bundle());
		loadAttempts = 0;
		loadGraph(periodType);
		// Waits on a plain thread instead of the UI thread; after 7 failed checks (about 7 s) it
		// routes anyway, and any failure is reported by calculatePath's onPostExecute.
		Thread t = new Thread() {
			int attempt = 0;

			public void run() {
				// wait up to 7 seconds for the graph to load
				while (!isGraphReady() && attempt < 7) {
					try {
						Log.d("GetDirectionsActivity", "x= " + attempt);
						Thread.sleep(1000);
						attempt++;
					} catch (InterruptedException e) {
					}
				}
				startRoute(startLatitude, startLongitude, endLatitude, endLongitude, periodType, shouldUseBannerAdId);
			}
		};
		t.start();
	}

	public void setSearchMenuVisible(boolean isVisible) {
		// Does nothing until optionsMenu is set, or when the menu has no search item.
		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.action_bar_search);
			if (item != null) {
				item.setVisible(isVisible);
			}
		}
	}

	public boolean isInsideMapBorders(Location l) {
		// Missing or unparsable borders count as 0, so with none stored the test 0 < lon < 0
		// rejects every location.
		boolean isPositionInside = false;
		if (l != null) {
			String west = preferences.loadStringPreferences("map_border_left");
			String south = preferences.loadStringPreferences("map_border_bottom");
			String east = preferences.loadStringPreferences("map_border_right");
			String north = preferences.loadStringPreferences("map_border_top");
			double bw = 0;
			double bs = 0;
			double be = 0;
			double bn = 0;
			if (west != null && !west.equals(""))
				try {
					bw = Double.parseDouble(west);
				} catch (NumberFormatException ignored) {
				}
			if (south != null && !south.equals(""))
				try {
					bs = Double.parseDouble(south);
				} catch (NumberFormatException ignored) {
				}
			if (east != null && !east.equals(""))
				try {
					be = Double.parseDouble(east);
				} catch (NumberFormatException ignored) {
				}
			if (north != null && !north.equals(""))
				try {
					bn = Double.parseDouble(north);
				} catch (NumberFormatException ignored) {
				}

			// Bounds are strict, so a point exactly on an edge is outside; with west 37, east 38,
			// south 55 and north 56, the point 55.75, 37.62 is inside.
			isPositionInside = bw < l.getLongitude() && l.getLongitude() < be && l.getLatitude() > bs && l.getLatitude() < bn;
		}
		return isPositionInside;
	}

	@Override
	public void setToLocation(double latitude, double longitude, String name) {
		endDirection.setLatitude(latitude);
		endDirection.setLongitude(longitude);
		// Clears the my-position flag so loadToDirection restores this fixed point instead of the
		// live location.
		endDirection.setMyPosition(false);
		if (name == null || name.isEmpty()) {
			float s1 = roundToScale(endDirection.getLatitude(), 4);
			float s2 = roundToScale(endDirection.getLongitude(), 4);
			name = String.format("%s, %s", s1, s2);
		}
		endDirection.setName(name);

		setEndName(name);
		preferences.saveSerializable("to_direction_saved", endDirection);
	}

	@Override
	public void pickPointFromCatalog(boolean isMapMode) {
		// check if we can launch storage based activity or should ask permission
		if (!hasStoragePermission()) {
			// 544 is the request code given to the permission check; the picker does not open on
			// this call.
			checkStoragePermission(544);
			return;
		}

		// The directions sheet is popped before showCatalog adds the catalog, so the two are not
		// on the stack at once.
		directionFragment.closeSheet();
		closeDirectionFragment();
		dispose();
		poiFilterEnabled = false;
		clearMarkerLayer();
		hideTopButtons(true);
		hideRouteInfo();
		hideTouristContainer();
		searchHelper.setMapMode(true);
		toolbarSearch.setKeepOpen(true);
		toolbarSearch.setSearchVisible(true);
		catalogFragment.setPickerMode(true);
		showCatalog(true);
		// Map mode decides whether search keeps the map open and whether the catalog shows its
		// result on the map.
		if (isMapMode) {
			searchHelper.setKeepMapOpen(true);
			catalogFragment.setShowOnMap(true);
		} else {
			searchHelper.setKeepMapOpen(false);
			catalogFragment.setShowOnMap(false);
		}

	}

	public void showCatalog(boolean pickerMode) {
		analytics.logEvent("showCatalog", new Bundle());
		if (catalogFragment.isAdded())
			return;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Above API 21 the header is the status bar's height; on API 21 and below it is
		// smallMarginPx.
		int offset = Build.VERSION.SDK_INT > 21 ? getStatusBarHeight() : smallMarginPx;
		catalogFragment.setHeaderHeight(offset);
		catalogFragment.setPickerMode(pickerMode);
		dispose();
		hideTopButtons(true);
		hidePoiButton();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.map_frame_container, catalogFragment);
		// On the back stack, so back or closeDirectionFragment's popBackStack removes it.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void useMyPosition(boolean b) {
		// true targets the start point, false the end point.
		if (b) {
			setMyPositionAsStart();
		} else {
			setMyPositionAsEnd();
		}
	}

	@Override
	public void pickFavoritePoint(boolean b) {
		// Request code 464 is for the start point and 741 for the end; onActivityResult matches
		// them.
		if (b) {
			sendEvent("routing", "start point", "favorite");
			startActivityForResult(new Intent(this, FavoriteListActivity.class), 464);
		} else {
			sendEvent("routing", "end point", "favorite");
			startActivityForResult(new Intent(this, FavoriteListActivity.class), 741);
		}
	}

	@Override
	public void openDirectionFragment(boolean b) {
		Log.d("GetDirectionsActivity", "openDirectionFragment");

		analytics.logEvent("openDirectionFragment", new Bundle());

		String msg = getString(R.string.buy_premium_to_trace_route_offline);
		// The sheet is added only when it is not already present and checkPremiumAccess passes
		// with the premium message; b only sets whether it loads history.
		if (!directionFragment.isAdded() && checkPremiumAccess(msg)) {
			if (isPopupAdded())
				hidePopup(false);

			hideTopButtons(true);
			hidePoiButton();
			directionFragment.setLoadHistory(b);
			directionFragment.setStatusBarHeight(getStatusBarHeight());
			// Set when the panel opens, before any route exists.
			routeShown = true;
			directionFragment.setSheetColor(primaryColor);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.map_frame_container, directionFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	protected boolean isDirectionsPanelAdded() {
		return directionFragment != null && directionFragment.isAdded();
	}

	@Override
	public void loadToDirection() {
		// A saved my-position end is recomputed from lastLocation through useMyPosition(false),
		// which saves it again; a fixed point only gets its label back.
		Object t = preferences.loadSerializable("to_direction_saved", Direction.class);
		Log.d("GetDirectionsActivity", "toObject: " + t);
		if (t != null) {
			endDirection = (Direction) t;
			if (endDirection.isMyPosition()) {
				useMyPosition(false);
			} else {
				setEndName(endDirection.getName());
			}
		}
	}

	@Override
	public void loadFromDirection() {
		Object t = preferences.loadSerializable("from_direction_saved", Direction.class);
		Log.d("GetDirectionsActivity", "fromObject: " + t);
		if (t != null) {
			startDirection = (Direction) t;
			if (startDirection.isMyPosition()) {
				useMyPosition(true);
			} else {
				setStartName(startDirection.getName());
			}
		}
	}

	public void setFromLocation(double latitude, double longitude, String name) {
		startDirection.setLatitude(latitude);
		startDirection.setLongitude(longitude);
		// Clears the my-position flag so loadFromDirection restores this fixed point.
		startDirection.setMyPosition(false);
		if (name == null || name.isEmpty()) {
			float s1 = roundToScale(startDirection.getLatitude(), 4);
			float s2 = roundToScale(startDirection.getLongitude(), 4);
			name = String.format("%s, %s", s1, s2);
		}
		startDirection.setName(name);

		setStartName(name);
		preferences.saveSerializable("from_direction_saved", startDirection);
	}

	@Override
	public void closeDirectionFragment() {

		Log.d("Test", "showTopCircles 1");
		showTopButtons(false);
		hideTopCircles();
		// Pops the newest back-stack entry, which is the directions sheet when it was the last one
		// added.
		fragmentManager.popBackStack();
	}

	@Override
	public boolean isWalkMode() {
		return preferences.loadBooleanPreferences("route_type");
	}

	@Override
	public boolean isVisible() {
		// Returns true when routing was not started (purchase prompt or a missing point) and false
		// once generateRoute has been called.
		boolean isInputValid = true;

		if (billingManager2.shouldShowOfflineMapPrompt(this, preferences, langHelper)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.click_buy));
			builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					billingManager.purchase(false);
				}
			});
			builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
				}
			});
			AlertDialog dialog = builder.show();
			billingManager.setPurchaseDialog(dialog);
		} else {
			// Zero in either coordinate counts as unset, so a point on the equator or the prime
			// meridian is also refused.
			if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
				showWarning("\"" + getString(R.string.routing_from) + "\""
						+ " - " + getString(R.string.field_is_required));
			}
			else if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
				showWarning("\"" + getString(R.string.routing_to) + "\""
						+ " - " + getString(R.string.field_is_required));
			}
				else {
					Intent intent = new Intent();
					intent.putExtra("startLat", startDirection.getLatitude());
					intent.putExtra("startLng", startDirection.getLongitude());
					intent.putExtra("endLat", endDirection.getLatitude());
					intent.putExtra("endLng", endDirection.getLongitude());
					
					intent.putExtra("startName", startDirection.getName());
					intent.putExtra("endName", endDirection.getName());
					String periodType;
					// The vehicle is "car" only when the fragment reports car selected; anything
					// else routes as "foot".
					if (directionFragment.isCarSelected()) {
						Log.d("DirectionsActivity", "car");
						periodType = "car";
						sendEvent("routing", "generate", "car");
					} else {
						Log.d("DirectionsActivity", "foot");
						periodType = "foot";
						sendEvent("routing", "generate", "foot");
					}
					intent.putExtra("routingType", periodType);
					// The final true makes drawRoute recenter on the end point.
					generateRoute(periodType, startDirection.getLatitude(), startDirection.getLongitude(),
							endDirection.getLatitude(), endDirection.getLongitude(), true);

					isInputValid = false;
				}
			}
		return isInputValid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so both are non-null during the rest of creation and
		// later callbacks.
		startDirection = new Direction();
		endDirection = new Direction();
		super.onCreate(savedInstanceState);

		routeDeleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
		routeLoader = (ProgressBar) findViewById(R.id.map_routing_loader);
		routeInfoLayout = (LinearLayout) findViewById(R.id.map_routing_info);
		// Tapping the route bar deletes the route with isOnClear true, which also resets a
		// category or point selection.
		routeInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRoute(true);
			}
		});
		routeSizeText = (TextView) findViewById(R.id.map_routing_size);

		// fix status bar on KitKat
		if (toolbar != null && Build.VERSION.SDK_INT >= 19) {
			CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
			int statusBarHeight = getStatusBarHeight();
			// The toolbar is pushed down by the status-bar height, and a spacer of the same height
			// in the primary color fills the gap.
			layoutParams.setMargins(0, statusBarHeight, 0, 0);

			// add status bar spacer
			statusBarSpacer = new View(this);
			statusBarSpacer.setBackgroundColor(primaryColor);
			CoordinatorLayout.LayoutParams spacerLayoutParams = new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			if (mainLayout != null)
				mainLayout.addView(statusBarSpacer, spacerLayoutParams);
		}

		setSupportActionBar(toolbar);
		setupActionBarStyle();
		showMenuIcon();

		// Created before the saved-state block below, whose setStartName and setEndName calls
		// write to it.
		directionFragment = new GetDirectionsFragment();
		billingManager2 = new OfflineMapChecker();

		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable("startDirection") != null) {
				startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
				setStartName(startDirection.getName());
			}
			if (savedInstanceState.getSerializable("endDirection") != null) {
				endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
				setEndName(endDirection.getName());
			}
			Log.d("savedInstanceState", "startDirection = " + startDirection);
			Log.d("savedInstanceState", "endDirection = " + endDirection);

			Serializable pointsObject;
			// A saved route is redrawn from its points only; routeResponses is not restored, so
			// restoreRouteInfo will not treat it as shown.
			if ((pointsObject = savedInstanceState.getSerializable("route_points")) != null) {
				if (pointsObject instanceof ArrayList<?>) {
					ArrayList<MyGeoPoint> points = (ArrayList) pointsObject;
					hideTouristContainer();
					showRouteInfo();
					totalDistance = savedInstanceState.getDouble("total_distance");
					routeSizeText.setText(String.format("%.2f", totalDistance) + " km");
					Log.d("Test", "drawRoute");
					drawRoute(points, false);
				}

			}
		}
		setupDirectionsButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The open sheet is noted in the Bundle and popped before the state is saved.
		if (directionFragment.isAdded()) {
			outState.putBoolean("is_direction_added", true);
			closeDirectionFragment();
		}
		outState.putSerializable("endDirection", endDirection);
		outState.putSerializable("startDirection", startDirection);

		// Points and distance are saved only when a drawn route has points; onCreate redraws them
		// without recentering.
		if (routeLayer != null && routeLayer.getPoints().size() > 0) {
			outState.putSerializable("route_points", geoPointsToMyGeoPoints(routeLayer.getPoints()));
			outState.putDouble("total_distance", totalDistance);
		}
		super.onSaveInstanceState(outState);
	}

	protected void showRouteInfo() {
		// Finished state: delete icon and bar shown, spinner hidden.
		routeDeleteIcon.setVisibility(View.VISIBLE);
		routeInfoLayout.setVisibility(View.VISIBLE);
		routeLoader.setVisibility(View.GONE);
	}

	protected void showRouteInfoLoading() {
		// Loading state: bar and spinner shown without the delete icon; showRouteInfo switches
		// back.
		routeDeleteIcon.setVisibility(View.GONE);
		routeInfoLayout.setVisibility(View.VISIBLE);
		routeLoader.setVisibility(View.VISIBLE);
	}

	public void hideRouteInfo() {
		if (routeInfoLayout != null) {
			routeInfoLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("GetDirectionsActivity", "onActivityResult");

		// 464 and 741 are the favorite-list request codes for the start and end points from
		// pickFavoritePoint.
		if (requestCode == 464 && resultCode == Activity.RESULT_OK) {
			// Missing extras default to 0, which isVisible then treats as an unset point.
			setFromLocation(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0), intent.getStringExtra("name"));
			openDirectionFragment(false);
		}
		if (requestCode == 741 && resultCode == Activity.RESULT_OK) {
			setToLocation(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0), intent.getStringExtra("name"));
			openDirectionFragment(false);
		}
	}

	@Override
	public void setWalkMode(boolean b) {
		preferences.saveBooleanPreferences("route_type", b);
	}

	public void restoreRouteInfo() {
		// A non-empty routeResponses means a calculated route is on the map, so its bar and
		// toolbar are shown again.
		if (routeResponses != null && routeResponses.size() > 0) {
			showToolbar();
			hideTouristContainer();
			routeShown = true;
			showRouteInfo();
			sendFirebaseEvent("showRouteInfo");
		}
	}

	public double getCenterLatitude() {
		String lat = preferences.loadStringPreferences("latitude_center");
		Log.d("DirectionsActivity", "centerLatitudeString= " + lat);
		// Same parsing rule as getCenterLongitude: empty gives 0, and malformed text throws.
		return lat.equals("") ? 0 : Double.valueOf(lat);
	}

	@Override
	public void onBackPressed() {
		// Back closes the directions sheet before anything else.
		if (directionFragment != null && directionFragment.isAdded()) {
			closeDirectionFragment();
		} else {
			super.onBackPressed();
		}
	}

	public void setupDirectionsButton() {
		if (bigCircle != null) {
			bigCircle.setImageResource(R.drawable.ic_directions_white_24dp);
			bigCircle.setPressedBackground(primaryColor);
			bigCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button hides an open sheet with animation, or opens it with history
					// loading.
					if (directionFragment.isAdded())
						directionFragment.hideSheetAnimated();
					else {
						openDirectionFragment(true);
					}
				}
			});
		}
	}

	@Override
	public void swapDirections() {
		// swap the start and end points of the route
		Direction tempDirection = startDirection;
		startDirection = endDirection;
		setStartName(startDirection.getName());
		preferences.saveSerializable("from_direction_saved", startDirection);

		endDirection = tempDirection;
		setEndName(endDirection.getName());
		preferences.saveSerializable("to_direction_saved", endDirection);
	}

	@Override
	public void onSheetClosed() {
	}
}
