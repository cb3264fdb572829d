/*
 * Runs point and address search on the vector map, together with tourist mode and restoring the
 * shown points after the activity is recreated. Text typed in the toolbar field goes to
 * SearchHelper, and addresses are geocoded over HTTP by Yandex or Bing inside an AsyncTask. Each
 * display path then calls loadMarkerData. It fills the shared markerData from one of several
 * sources, chosen by the fromSearch, fromSearchServerId, selectedServerId and mapId fields.
 * refreshMapForCategory runs that load in the background and positions the map on the UI thread,
 * while refreshMapForOnePoint loads on the calling thread and zooms to the first entry.
 * onSaveInstanceState stores the ids and the toolbar title, and onCreate reads them back to redraw
 * the same markers.
 */
package com.beldario.appid0.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.GravityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.AnalyticsCallback;
import com.beldario.appid0.callbacks.ToggleListener;
import com.beldario.appid0.callbacks.TrackingListener;
import com.beldario.appid0.data.SearchHelper;
import com.beldario.appid0.data.ToolbarSearch;
import com.beldario.appid0.database.EasySearchHistoryTable;
import com.beldario.appid0.database.EasySearchTable;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.database.VersionTable;
import com.beldario.appid0.directions.CatalogFragment;
import com.beldario.appid0.helper.BingKeys;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.services.ConfigService;
import com.beldario.appid0.services.DownloadPicsService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.oscim.core.MapPosition;

public class SearchGlActivity extends PrefKeysActivity implements TrackingListener, AnalyticsCallback, ToggleListener
{
    /**
     * Columns read from UserTable for user points. These rows lack the rating, author, contact and
     * lang keys that newer marker rows from getMarkerColumns carry, so code reading marker maps
     * must allow for absent keys.
     */
    private final String[] userColumns = { "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description", "address" };
    private EditText searchField;
    private MapHelper mapHelper;
    private CheckBox touristCheckBox;
    private final int maxResults = 3;
    /**
     * Raw text of the search field, updated on every change, including text shorter than three
     * characters. showAllSearchResults uses it as the results title.
     */
    private String typedText = null;
    /**
     * Lowercased query held while a search is already running, or set through setSearchQuery;
     * getSearchQuery returns it.
     */
    private String searchQuery;

    /**
     * A compile-time constant, so onActivityResult can use it as a switch case label.
     */
    private final int speechRequestCode = 374;

    /**
     * Returns null, not an empty array, when selectedServerId is null or empty. addFirstMarker
     * treats null as nothing to add. Matching rows come back ordered by id.
     */
    private SparseArray<HashMap<String, String>> selectByFromLongClickServerId(UserTable userTable)
    {
        Log.d("SearchGlActivity", "fromLongClickServerId = " + selectedServerId);
        return selectedServerId != null && !selectedServerId.isEmpty() ? userTable.select(userColumns, "server_id=?", new String[]{selectedServerId}, null, null, "id", null) : null;
    }

    // Appends the first entry of the given data to the current markers, or takes the data as it is.
    private void addFirstMarker(SparseArray<HashMap<String, String>> markersData2)
    {
        // Null or empty input leaves markerData unchanged.
        if(markersData2 != null && markersData2.size() > 0)
        {
            if(markerData != null)
            {
                // Keys in markerData are dense from 0, so size() is the next free key: with
                // entries at keys 0 to 2 the new one goes to key 3. Only the entry at key 0 of the
                // new data is added.
                markerData.append(markerData.size(), markersData2.get(0));
            }
            else
            {
                // When there is no current data, the new array itself is taken over rather than
                // copied, and later edits to markerData affect it too.
                markerData = markersData2;
            }
        }
    }

    // Downloads the geocoder response in the background and hands the parsed JSON to the search helper.
    private void fetchGeocodeJson(final String query, final String url, final boolean isBing)
    {
        // The task takes the URL as its only parameter and yields the parsed JSON value, or null.
        final AsyncTask<String, Void, Object> getGeocodeTask = new AsyncTask<String, Void, Object>()
        {
            Object fetchJson(String... params)
            {
                // Stays null on a non-success response, on an IOException and on a JSON parse
                // error, so every failure reaches onPostExecute as null.
                Object obj = null;
                OkHttpClient client = new OkHttpClient();
                try
                {
                    Request request = new Request.Builder().url(params[0]).build();
                    Response response = client.newCall(request).execute();
                    // A non-success status skips reading the body and leaves obj null.
                    if (response.isSuccessful())
                    {
                        String json = response.body().string();
                        org.json.simple.parser.JSONParser resolver = new org.json.simple.parser.JSONParser();
                        // The parsed value is turned back into JSON text by toString in
                        // onPostExecute before it goes to the search helper.
                        obj = resolver.parse(json);
                    }
                }
                catch (org.json.simple.parser.ParseException e)
                {
                }
                catch (IOException e)
                {
                }
                return obj;
            }

            @Override
            protected Object doInBackground(String... params)
            {
                // Runs on a worker thread, so it must not touch views.
                return fetchJson((String[]) params);
            }

            @Override
            protected void onPostExecute(Object obj)
            {
                // onPostExecute runs on the UI thread, which lets searchHelper update the results
                // list directly.
                super.onPostExecute(obj);
                Log.d("SearchGlActivity", "onPostExecute");
                int searchType = 0;
                // searchType 1 means a Bing response and 0 a Yandex one. It must match the
                // provider chosen in searchByAddress.
                if(isBing)
                {
                    searchType = 1;
                }
                Log.d("SearchGlActivity", "obj = " + obj);
                if (obj != null)
                {
                    searchHelper.searchAddressOnline(query, obj.toString(), searchType);
                }
                else
                {
                    // A null response tells the helper the online lookup failed, while still
                    // passing the query and provider type.
                    searchHelper.searchAddressOnline(query, null, searchType);
                }
            }
        };
        // From API 11, plain execute runs tasks one after another on a single background thread;
        // the thread pool executor lets the geocode run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11)
        {
            getGeocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        else
        {
            getGeocodeTask.execute(url);
        }
    }

    // Clears the marker layer one second later on the UI thread.
    private void clearMarkersAfterSecond()
    {
        // The one-second wait happens on a separate thread so the UI thread is not blocked.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1000);
                    // The marker layer and map are changed only on the UI thread, so the clearing
                    // is posted back there.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            clearMarkerLayer();
                            if (map != null)
                            {
                                map.updateMap(true);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any exception, including an interrupted sleep, is reported to Flurry and
                    // logged, and the markers are then left as they are.
                    FlurryAgent.onError("SearchGlActivity", "deleteAllMarkersAfterSecond", e);
                    Log.e("SearchGlActivity", e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Picks the first map whose type_id is 4 and shows it as a category. When no such map exists,
     * only the analytics events are sent and the map is left unchanged.
     */
    private void enableTouristMode()
    {
        Log.d("SearchGlActivity", "enableTouristMode");
        analytics.logEvent("tourist_mode", new Bundle());
        trackEvent("tourist_mode", "on");

        MapList mapList = new MapList(this, mainDbFile);
        String mapIdCol = "map_id";
        String[] ADDRESSES_COLUMN = new String[]{mapIdCol};
        String mapTypeCondition = "type_id=?";
        String[] mapWhereArgs = new String[]{"4"};
        SparseArray<HashMap<String, String>> mapData = mapList.select(ADDRESSES_COLUMN, mapTypeCondition, mapWhereArgs);

        if (mapData.size() != 0)
        {
            // Search state is cleared before the new mapId is set, so loadMarkerData takes the
            // mapId path and not an earlier server-id result.
            clearSearchState();
            Log.d("SearchGlActivity", "mapId: " + mapId);
            // When several maps have type 4, only the first row returned is used.
            setMapId(mapData.get(0).get("map_id"));
            // With tourist mode on, refreshMapForCategory shows the tourist UI instead of a title,
            // so the empty title is never displayed.
            refreshMapForCategory(false, "");
        }
    }

    /**
     * Fills markerData from one source chosen in order: the easy-search table when fromSearch is
     * set, then a search server id, then a map id, with any long-clicked point appended in the
     * last two cases. It runs on a worker thread from refreshMapForCategory and on the UI thread
     * elsewhere.
     */
    @Override
    public SparseArray<HashMap<String, String>> loadMarkerData()
    {
        poiFilterEnabled = false;

        UserTable table = new UserTable(this);

        // fromSearch is set by enterResultsMode and takes priority over every id, so all
        // easy-search points are returned as they stand.
        if(fromSearch)
        {
            markerData = getAllEasySearchPoints();

            return markerData;
        }
        else
        {
            String[] mainColumns = getMarkerColumns();
            MarkersTable mTable = new MarkersTable(SearchGlActivity.this, mainDbFile);

            // Queried before the branch, but only the mapId branch uses this result; the server-id
            // branch queries again once markerData is final.
            SparseArray<HashMap<String, String>> markersData2 = selectByFromLongClickServerId(table);
            Log.d("SearchGlActivity", "fromSearchServerId = " + fromSearchServerId);

            // A server id is looked up first among user points, then in the main markers table,
            // then in the search history, stopping at the first non-empty result.
            if (fromSearchServerId != null && !fromSearchServerId.isEmpty())
            {
                markerData = table.select(userColumns, "server_id=?", new String[]{fromSearchServerId}, null, null, "id", null);

                if(markerData.size() == 0)
                {
                    // Checking without creating keeps the lookup from adding an empty markers
                    // table to the main database file.
                    if(mTable.isTableExistsWithoutCreating())
                    {
                        markerData = mTable.select(mainColumns, "server_id=?", new String[]{fromSearchServerId}, null, null, "id", null);
                    }
                }

                if(markerData.size() == 0)
                {
                    Log.d("SearchGlActivity", "server_id = " + fromSearchServerId);
                    EasySearchHistoryTable easySearchHistoryTable = new EasySearchHistoryTable(SearchGlActivity.this);
                    // The history table is created when missing, so the select always has a table
                    // to read.
                    easySearchHistoryTable.createTableIfNotExists();
                    markerData = easySearchHistoryTable.select(easySearchHistoryTable.ALL_COLUMNS, "server_id=?", new String[]{fromSearchServerId}, null, null, null, null);
                    easySearchHistoryTable.closeDatabase();
                }

                // This second query repeats the one made above, after markerData has its final
                // value, so the long-clicked point is appended to the search result.
                addFirstMarker(selectByFromLongClickServerId(table));

                Log.d("SearchGlActivity", "data.size() = " + markerData.size());
            }
            else
            {
                // Keeps markers of the map whose lang is "zz" or the current default language;
                // with defaultLang "de", rows tagged "zz" or "de" match. With no mapId, or no
                // markers table, markerData keeps its earlier value.
                if (mapId != null && !mapId.isEmpty())
                {
                    if (mTable.isTableExistsWithoutCreating())
                    {
                        markerData = mTable.select(mainColumns, "map_id=? AND (lang=? OR lang=?)", new String[]{mapId, "zz", defaultLang}, null, null, "id", null);
                    }
                }

                addFirstMarker(markersData2);

                if(markerData != null)
                    Log.d("SearchGlActivity", "data.size() 1 = " + markerData.size());
                else
                    Log.d("SearchGlActivity", "data = null");
            }

            // Both tables are closed only on this branch; the fromSearch branch returns earlier.
            mTable.closeDatabase();
            table.closeDatabase();

            return markerData;
        }
    }

    // Picks the marker columns that the installed database version provides.
    private String[] getMarkerColumns()
    {
        String[] mainColumns;
        int sqliteVersionInt = 0;

        Log.d("SearchGlActivity", "mainDbFileName = " + mainDbFile);

        // An empty file name is resolved from Settings and written back to mainDbFile, so later
        // calls skip this lookup.
        if(mainDbFile.isEmpty())
        {
            Settings settings = new Settings();
            mainDbFile = settings.getDbFileName(this, "SearchGlActivity");
        }

        VersionTable versionTable = new VersionTable(this, mainDbFile);
        if (versionTable.isTableExists())
        {
            String[] sqliteColumn = {"sqlite"};
            SparseArray<HashMap<String, String>> sqliteVersion = versionTable.select(sqliteColumn);

            if (sqliteVersion != null && sqliteVersion.size() != 0)
            {
                HashMap<String, String> value = sqliteVersion.get(0);
                // The stored sqlite value is parsed as a decimal integer; the first row of the
                // version table decides the column set.
                sqliteVersionInt = Integer.valueOf(value.get("sqlite"));
            }
        }
        versionTable.closeDatabase();

        // Versions above 1 add the author, rating, contact, address and lang columns. A missing
        // version table counts as version 0 and gets the short list.
        if (sqliteVersionInt > 1)
        {
            mainColumns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "descriptionAuthor", "descriptionUrl", "website", "ratingPlus", "ratingMinus", "author", "recommended", "description", "lang", "address", "tel_ext", "email", "opening_hours"};
        }
        else
        {
            mainColumns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description"};
        }

        return mainColumns;
    }

    /**
     * Removes the catalog only while it is attached, so callers may call this whether or not the
     * catalog is shown.
     */
    private void removeCatalogIfAdded()
    {
        if(catalogFragment != null && catalogFragment.isAdded())
        {
            removeCatalog();
        }

    }

    /**
     * Flattens the easy-search table into marker rows. An entry with a map_id expands to all
     * markers of that map, and any other entry is added as a single point. Sends a success or
     * failure analytics event depending on whether anything was found.
     */
    private SparseArray<HashMap<String, String>> getAllEasySearchPoints()
    {
        SparseArray<HashMap<String, String>> result = new SparseArray<>();
        EasySearchTable easySearchTable = new EasySearchTable(this);
        SparseArray<HashMap<String, String>> easySearchData = easySearchTable.select(easySearchTable.ALL_COLUMNS);
        easySearchTable.closeDatabase();

        for (int i = 0; i < easySearchData.size(); i++)
        {
            HashMap<String, String> easySearch = easySearchData.get(i);
            String mapId = easySearch.get("map_id");

            // A null and an empty map_id both count as no map.
            if(mapId != null && !mapId.equals(""))
            {
                MarkersTable mTable = new MarkersTable(SearchGlActivity.this, mainDbFile);
                // getMarkerColumns reads the version table again for every such entry.
                SparseArray<HashMap<String, String>> data = mTable.select(getMarkerColumns(), "map_id=?", new String[]{mapId}, null, null, "id", null);
                mTable.closeDatabase();

                for (int j = 0; j < data.size(); j++)
                {
                    result.append(result.size(), data.get(j));
                }
            }
            else
            {
                // Drops keys internal to the easy-search table and adds empty values for the keys
                // that marker consumers read, so these rows match the shape of marker rows. The
                // map returned by select is changed in place.
                easySearch.remove("_id");
                easySearch.remove("is_history");
                easySearch.put("icon_url", "");
                easySearch.put("more_info_url", "");
                easySearch.put("favorite", "");
                easySearch.put("map_name", "");
                result.append(result.size(), easySearch);
            }
        }

        if(result.size() == 0)
        {
            sendEvent("easy search", "finished search failed", "all points on map");
        }
        else
        {
            sendEvent("easy search", "finished search success", "all points on map");
        }

        return result;
    }

    /**
     * Does nothing unless checkPremiumAccess returns true with the given message. Otherwise it
     * hides the map controls and panels, hides any old results, locks the drawer and shows the
     * search field.
     */
    private void startSearchIfPremium()
    {
        if (checkPremiumAccess(getString(R.string.buy_premium_to_search_for_points_of_interest_and_addresses_offline)))
        {
            hideInfoPanel();
            hideMapButtons();
            hideLocationButtons();
            setSearchMode(true);
            hideBottomPanel();
            hideTouristContainer();
            setMapControlsVisible(false);
            searchHelper.setResultsVisible(false);
            toolbarSearch.setDrawerEnabled(false);
            toolbarSearch.setSearchVisible(true);
        }
    }

    /**
     * A coordinate that does not parse becomes 0. For example, "abc" and "30.5" give 0 and 30.5,
     * which is still accepted; only a point at exactly 0,0 is ignored.
     */
    @Override
    public void setRoutePoint(String latitude, String longitude, String name, boolean easySearch)
    {
        double lat = 0;
        double lng = 0;

        try
        {
            lat = Double.parseDouble(latitude);
        }
        catch (NumberFormatException e)
        {
        }

        try
        {
            lng = Double.parseDouble(longitude);
        }
        catch (NumberFormatException e)
        {
        }

        if(lat != 0 || lng != 0)
        {
            // Tourist mode and search state are cleared before the direction fragment opens, so
            // their markers are not left over the route.
            disableTouristMode();
            clearSearchState();

            closeSearchView();

            // An easy-search point becomes the route start; any other point becomes the
            // destination.
            if(easySearch)
            {
                setFromLocation(lat, lng, name);
            }
            else
            {
                setToLocation(lat, lng, name);
            }

            openDirectionFragment(false);
        }
    }

    /**
     * Acts only when isSearch is true. Setting fromSearch makes the next loadMarkerData read the
     * easy-search table, and isCategorySelected lets the home button leave this mode.
     */
    @Override
    public void enterResultsMode(boolean isSearch, String query)
    {
        Log.d("DefData1", "isGetMarkersFromSearch 2 : " + isSearch);
        Log.d("DefData1", "query 5 : " + query);
        if (isSearch)
        {
            closeSearchView();
            showBackIcon();

            searchPanel.setVisibility(View.GONE);
            categoryPanel.setVisibility(View.GONE);
            setActionBarTitle(query);
            hideTouristContainer();

            isCategorySelected = true;
            fromSearch = true;
            setSearchMenuVisible(false);
        }
    }

    protected void updateSearchLanguage()
    {
        // defaultLang also sets the language filter that loadMarkerData applies to markers of a
        // map.
        defaultLang = helper.getLang(langHelper);

        if (searchHelper != null)
        {
            searchHelper.setLanguage(defaultLang);
        }
    }

    /**
     * Re-reads the database file name from Settings. onCreate calls this before it builds the
     * search helper, which then gets mainDbFile through its constructor.
     */
    protected void updateMainDbFile()
    {
        Settings settings = new Settings();
        mainDbFile = settings.getDbFileName(this, "SearchGlActivity");

        if (searchHelper != null)
        {
            searchHelper.setMainDbFileName(mainDbFile);
        }

    }

    @Override
    public void disableTouristMode()
    {
        Log.d("SearchGlActivity", "disableTouristMode");
        // Unchecking runs the checkbox listener, which clears markerData, the search state and,
        // one second later, the marker layer.
        if(touristCheckBox.isChecked())
        {
            touristCheckBox.setChecked(false);
        }

        clearMarkersData();
    }

    @Override
    public boolean isSearchEnabled()
    {
        return toolbarSearch.isSearchEnabled();
    }

    /**
     * Runs before onCreate, so preferences is assigned here first. A stored user_lang_pref that is
     * not empty wraps the context in that language before the activity uses it.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        Log.d("SearchGlActivity", "attachBaseContext");
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        Log.d("SearchGlActivity", "Lang: " + lang);
        if (!lang.isEmpty())
        {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        }
        else
        {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void finishSearch()
    {
        searchHelper.onSearchFinished();
    }

    @Override
    public String getSearchQuery()
    {
        return searchQuery;
    }

    /**
     * Restores the map controls and banner, resets the catalog and the helper's current query, and
     * hides the no-results text. catalogFragment must already exist, as onCreate ensures.
     */
    @Override
    public void closeSearchView()
    {
        Log.d("SearchGlActivity", "closeSearchView");

        showBanner();

        showZoomButtons();
        showMyPositionButton();
        showTopButtons(false);
        catalogFragment.reset();
        finishSearch();
        searchHelper.clearCurrentQuery();

        findViewById(R.id.open_gl_no_search_result).setVisibility(View.GONE);

        removeCatalogIfAdded();

        checkPoiOrHouseNumbers();

        toolbarSearch.setSearchVisible(false);
    }

    @Override
    public void showAllSearchResults()
    {
        // Clears the old state first, then enters results mode with the typed text as the title,
        // which sets fromSearch so showSearchResults loads the easy-search points.
        clearSearchState();
        enterResultsMode(true, typedText);
        showSearchResults();
    }

    /**
     * Loads the markers on the calling thread, then centers on the first point at zoom 16, selects
     * it and opens its info window.
     */
    @Override
    public void refreshMapForOnePoint()
    {
        Log.d("OneSearch", "Point1");
        clearMarkerLayer();
        Log.d("OneSearch", "Point2");
        loadMarkerData();
        Log.d("OneSearch", "Point3");

        if (markerData != null && markerData.size() > 0)
        {
            Log.d("OneSearch", "data.size(): " + markerData.size());

            // markerData is replaced by the result of filtering with the device language and "en";
            // the point shown is the first entry of that result.
            markerData = filterByLanguage(markerData, Locale.getDefault().getLanguage(), "en");

            HashMap<String, String> pointData = markerData.get(0);

            double latitude_center = MapHelper.getLatitudeFromHashMap(pointData);
            double longitude_center = MapHelper.getLongitudeFromHashMap(pointData);

            MapPosition mapPos = map.getMapPosition();
            mapPos.setPosition(latitude_center, longitude_center);
            mapPos.setZoomLevel(16);
            // The stored zoom is set to the same 16 as the map position, so the two stay in step.
            setCurrentZoom(16);
            map.setMapPosition(mapPos);

            addSelectedMarker(markerData.get(0));

            showInfoWindow(markerData.get(0), "refreshMapForOnePoint");

            showBackIcon();

            searchPanel.setVisibility(View.GONE);
            categoryPanel.setVisibility(View.GONE);
            setActionBarTitle(pointData.get("name"));
            hideTouristContainer();

            isOnePointSelected = true;
            setSearchMenuVisible(false);
        }

        Log.d("OneSearch", "Point4");

        // Runs even when nothing was found, so the cleared layer is redrawn empty.
        refreshAllMarkers();
    }

    public void showSearchResults()
    {
        // Synchronous load on the calling thread, then the camera moves to fit the markers before
        // they are drawn.
        loadMarkerData();

        animateToMarkers();

        refreshAllMarkers();
    }

    /**
     * The layer is cleared at once so old markers vanish while the new data loads in the
     * background. All map and view changes wait for onPostExecute on the UI thread.
     */
    @Override
    public void refreshMapForCategory(final boolean isSearch, final String title)
    {
        Log.d("SearchGlActivity", "refreshMapForCategory");
        showRouteInfoLoading();
        hideTouristContainer();

        clearMarkerLayer();

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                loadMarkerData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Centers on the user only when the last fix lies inside the map's area.
                if (lastLocation != null && mapHelper.isUserInMapLocation(lastLocation) && map != null)
                {
                    MapPosition mapPos = map.getMapPosition();
                    mapPos.setPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                    map.setMapPosition(mapPos);
                }

                if (isSearch)
                {
                    zoomOutToFindResults();
                }

                // Photos are requested only in tourist mode and only when the network is
                // reachable.
                if(touristMode && helper.isInternetAvailable())
                {
                    startDownloadPics();
                }

                showRouteInfo();

                if (!touristMode)
                {
                    showBackIcon();

                    searchPanel.setVisibility(View.GONE);
                    categoryPanel.setVisibility(View.GONE);
                    setActionBarTitle(title);
                    hideTouristContainer();

                    isCategorySelected = true;
                    setSearchMenuVisible(false);
                }
                else
                {
                    showTouristMode("refreshMapForCategory");
                }

                refreshAllMarkers();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Collects the non-empty server ids of the current markers and passes them to
     * DownloadPicsService. The service starts whenever markerData has entries, even if no id was
     * collected.
     */
    private void startDownloadPics()
    {
        Log.d("SearchGlActivity", "startDownloadPics");

        if(markerData != null && markerData.size() > 0)
        {
            ArrayList<String> serverIds = new ArrayList<>();
            for(int i = 0; i < markerData.size(); i++)
            {
                String serverId = markerData.get(i).get("server_id");
                if(serverId != null && !serverId.isEmpty())
                {
                    serverIds.add(serverId);
                }
            }

            Intent intent = new Intent(this, DownloadPicsService.class);
            intent.putExtra("server_ids", serverIds);
            startService(intent);
        }
    }

    // Steps the zoom out from 17 until markers are in view or zoom 9 is reached.
    private void zoomOutToFindResults()
    {
        if(map != null)
        {
            SparseArray<HashMap<String, String>> filteredData = null;

            int zoom = 17;
            MapPosition mapPos = map.getMapPosition();
            mapPos.setZoomLevel(zoom);
            map.setMapPosition(mapPos);
            while (filteredData == null || filteredData.size() == 0)
            {
                // Each pass checks the current view and then steps one level out. If markers first
                // appear at zoom 15, the checks at 17 and 16 fail, the check at 15 succeeds, and
                // the map ends at 14.
                filteredData = filterMarkersInView(markerData, map);

                zoom--;
                mapPos = map.getMapPosition();
                mapPos.setZoomLevel(zoom);
                setCurrentZoom(zoom);
                map.setMapPosition(mapPos);

                // The floor of zoom 9 bounds the loop to at most eight steps (17 down to 9) when
                // markerData is null or lies far away.
                if(zoom == 9)
                {
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isCatalogAdded()
    {
        // Same test as removeCatalogIfAdded, so both agree on whether the catalog is showing.
        return catalogFragment != null && catalogFragment.isAdded();
    }

    @Override
    public void setSearchProgressVisibility(int level)
    {
        toolbarSearch.setProgressVisibility(level);
    }

    @Override
    public void setSearchQuery(String filter)
    {
        searchQuery = filter;
    }

    @Override
    public void setMapId(String mapId)
    {
        this.mapId = mapId;
    }

    @Override
    public void setFromSearchServerId(String serverId)
    {
        fromSearchServerId = serverId;
    }

    // Geocodes the address with Yandex for Russian maps, otherwise with Bing.
    @Override
    public void searchByAddress(String address)
    {
        Log.d("DirectionsActivity", "searchByAddress");
        MyPreferencesManager settings = new MyPreferencesManager(this);
        // The map center comes from preferences as strings and goes into the URL unchanged; Yandex
        // takes longitude first and Bing latitude first.
        String latitude_center = settings.loadStringPreferences("latitude_center");
        String longitude_center = settings.loadStringPreferences("longitude_center");
        String langCode = Locale.getDefault().getLanguage();
        // Yandex is used only when the map's default language is Russian and the device language
        // is Russian or English; every other case goes to Bing.
        if (langHelper.isLangDefLang("ru") && (langCode.equals("ru") || langCode.equals("en")))
        {
            Log.d("SearchGlActivity", "Yandex search");
            String culture = langCode.equals("ru") ? "ru_RU" : "en_US";
            String encodedAddress;
            try
            {
                encodedAddress = URLEncoder.encode(address, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 support is required on every Java platform, so this return does not happen
                // in practice.
                return;
            }
            final String url = "http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedAddress + "&format=json&ll=" + longitude_center + "," + latitude_center + "&spn=5,5&lang=" + culture + "&results=2";
            Log.d("SearchGlActivity", "url = " + url);
            fetchGeocodeJson(address, url, false);
        }
        else
        {
            // The region name stored for this appId is appended to narrow the Bing query.
            String fullAddress = address + " " + settings.loadStringPreferences("region_bind_activity_name_" + appId);
            Log.d("SearchGlActivity", "Bing search: " + fullAddress);
            String encodedAddress;
            try
            {
                encodedAddress = URLEncoder.encode(fullAddress, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                return;
            }
            final String url = "http://dev.virtualearth.net/REST/v1/Locations/?query=" + encodedAddress + "&key=" + BingKeys.getKey() + "&userLocation=" + latitude_center + "," + longitude_center + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2";
            fetchGeocodeJson(address, url, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the speech request is handled here; any other request code falls through the
        // switch.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case speechRequestCode:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    Log.d("SearchGlActivity", "text: " + text);

                    if (text.size() > 0)
                    {
                        // The first recognition result replaces the field text and the cursor
                        // moves to its end. The text watcher then starts a search if the result
                        // has at least three characters.
                        searchField.setText(text.get(0));
                        searchField.setSelection(text.get(0).length());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The config service starts on every creation, including recreation after a configuration
        // change.
        super.onCreate(savedInstanceState);

        Intent intentService = new Intent(this, ConfigService.class);
        startService(intentService);

        if (getIntent() != null)
        {
            if (getIntent().getBooleanExtra("is_new_from_start", false))
            {
                analytics.logEvent("start_onCreate_end", new Bundle());
            }

            if (getIntent().getBooleanExtra("is_old_from_start", false))
            {
                analytics.logEvent("start_old_onCreate_end", new Bundle());
            }
        }

        // defaultLang is set before the catalog and the search helper are built, and both depend
        // on the current language.
        updateSearchLanguage();

        catalogFragment = CatalogFragment.newInstance(helper.getPersistLang());

        // preferences was assigned in attachBaseContext, which runs before onCreate.
        mapHelper = new MapHelper(preferences);

        updateMainDbFile();

        ListView searchContainer = (ListView) findViewById(R.id.open_gl_results_container);

        // Moves the results below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Both views get the status bar height added to their top margin, so results and the
            // no-results text start below it.
            int statusBarHeight = getStatusBarHeight();

            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) searchContainer.getLayoutParams();
            lp.setMargins(0, lp.topMargin + statusBarHeight, 0, 0);
            searchContainer.setLayoutParams(lp);
        }

        TextView noResults = (TextView) findViewById(R.id.open_gl_no_search_result);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int statusBarHeight = getStatusBarHeight();

            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) noResults.getLayoutParams();
            lp.setMargins(0, lp.topMargin + statusBarHeight, 0, 0);
            noResults.setLayoutParams(lp);
        }

        // The anonymous subclass hands the helper the activity's lastLocation each time it asks,
        // so the helper always reads the latest position.
        searchHelper = new SearchHelper(this, mainDbFile, searchContainer, noResults, helper.getPersistLang())
        {
            @Override
            public Location getLocation()
            {
                return lastLocation;
            }
        };

        searchField = (EditText) findViewById(R.id.search_view);
        LinearLayout searchFieldContainer = (LinearLayout) findViewById(R.id.search_container);
        ImageView searchClearBtn = (ImageView) findViewById(R.id.search_clear);
        ImageView speechBtn = (ImageView) findViewById(R.id.search_voice);

        // The voice button shows only when the device language is the map's default language and
        // the API level is at least 21.
        if (langHelper.isLangDefLang(Locale.getDefault().getLanguage()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            speechBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            speechBtn.setVisibility(View.GONE);
        }

        speechBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, Locale.getDefault());

                try
                {
                    startActivityForResult(intent, speechRequestCode);
                    // The field is cleared only after the recognizer starts without an exception.
                    searchField.setText("");
                }
                catch (ActivityNotFoundException a)
                {
                    Toast.makeText(getApplicationContext(),"Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ProgressBar progressFooter = (ProgressBar) findViewById(R.id.search_loader);

        toolbarSearch = new ToolbarSearch(this, toolbar, searchFieldContainer, searchField, searchClearBtn, progressFooter, drawerLayout, drawerToggle, searchContainer, noResults);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Gaining focus shows the list without a query, unless a search is already
                    // running.
                    if (!searchHelper.searching)
                    {
                        searchHelper.startSearchWithoutQuery();
                    }
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Log.d("SearchGlActivity", "IME_ACTION_SEARCH");
                    sendEvent("easy search", "search press", "loads");
                    // The keyboard search action saves the current points to the easy-search
                    // database, and returning true consumes the action.
                    searchHelper.savePointsToDb(true);
                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Searches from three characters on; while a search runs, the latest text is kept for later.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                typedText = s.toString();
                if (s.toString().length() >= 3)
                {
                    if (!searchHelper.searching)
                    {
                        removeCatalogIfAdded();
                        // Queries are lowercased before they reach the helper, both here and when
                        // stored for later.
                        searchHelper.startSearch(s.toString().toLowerCase());
                    }
                    else
                    {
                        // While a search runs, the newest query is only stored. getSearchQuery hands it
                        // out later so the search helper can run it once it finishes.
                        searchQuery = s.toString().toLowerCase();
                    }
                }
                else
                {
                    if (!searchHelper.searching)
                    {
                        // Under three characters the helper shows its list without a query, unless
                        // a search is running.
                        searchHelper.startSearchWithoutQuery();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        touristCheckBox = (CheckBox) findViewById(R.id.map_tourist_checkbox);
        touristCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // touristMode is set before the database check and put back to false when the
                // check fails.
                touristMode = isChecked;
                if (isChecked)
                {
                    // Tourist mode needs database version 9 or later. Otherwise, unchecking the
                    // box runs this listener again with false, which clears the markers, and
                    // storage permission is then requested with code 544.
                    if (offlineMapStatus.isDatabaseVersionAtLeast(9))
                    {
                        enableTouristMode();
                    }
                    else
                    {
                        touristCheckBox.setChecked(false);
                        touristMode = false;
                        checkStoragePermission(544);
                    }
                }
                else
                {
                    if(markerData != null)
                    {
                        markerData.clear();
                    }
                    clearMarkersData();
                    clearSearchState();
                    // markerData is cleared at once, but the layer is cleared only after one
                    // second.
                    clearMarkersAfterSecond();
                }
            }
        });

        if (savedInstanceState != null)
        {
            // A restored mapId takes priority and reloads the category in the background, using
            // the saved toolbar title.
            mapId = savedInstanceState.getString("mapId");

            if (mapId != null && !mapId.isEmpty())
            {
                Log.d("Test", "mapId: " + mapId);
                refreshMapForCategory(false, savedInstanceState.getString("mapName"));
            }
            else
            {
                fromSearchServerId = savedInstanceState.getString("fromSearchServerId");
                selectedServerId = savedInstanceState.getString("fromLongClickServerId");

                // Either server id alone is enough to reload. The load runs on the UI thread here,
                // unlike the category path.
                if(fromSearchServerId != null || selectedServerId != null)
                {
                    clearMarkerLayer();
                    loadMarkerData();
                    refreshAllMarkers();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("SearchGlActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.action_bar_search, menu);
        optionsMenu = menu;
        toolbarSearch.setMenu(menu);

        // The search item stays hidden while a category or single point is shown, matching the
        // state set when the menu was last built.
        if (isCategorySelected || isOnePointSelected)
        {
            setSearchMenuVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("SearchGlActivity", "onNewIntent");
        // A new intent may point to another database, so the file name is read again and tourist
        // mode is turned off.
        updateMainDbFile();
        disableTouristMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.action_bar_search:
                // Search needs a downloaded offline map and storage permission; otherwise
                // permission is requested with code 544.
                if (isOfflineMapDownloaded() && hasStoragePermission())
                {
                    startSearchIfPremium();
                }
                else
                {
                    checkStoragePermission(544);
                }

                result = super.onOptionsItemSelected(item);
                break;

            case android.R.id.home:
                Log.d("SearchGlActivity", "isCategorySelected: " + isCategorySelected);
                Log.d("SearchGlActivity", "isOnePointSelected: " + isOnePointSelected);
                // Leaves results mode: restores the menu icon, empty title and tourist UI, and
                // clears the data and the layer before redrawing. Both selection flags are reset
                // so the next home press acts differently.
                if (isCategorySelected || isOnePointSelected)
                {
                    showMenuIcon();
                    setActionBarTitle("");
                    showTouristMode("home");
                    clearSearchState();
                    if(markerData != null)
                    {
                        markerData.clear();
                    }
                    clearMarkerLayer();
                    refreshAllMarkers();

                    isCategorySelected = false;
                    isOnePointSelected = false;
                    setSearchMenuVisible(true);
                }
                else if (findViewById(R.id.search_container).getVisibility() == View.VISIBLE)
                {
                    closeSearchView();
                }
                else
                {
                    // Toggles the navigation drawer.
                    if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    else
                    {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                    // Returning false after toggling the drawer reports the item as not handled.
                    result = false;
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d("SearchGlActivity", "onSaveInstanceState");

        Log.d("SearchGlActivity", "isFinishing: " + isFinishing());

        // The catalog is removed before the state is saved.
        removeCatalogIfAdded();

        if(outState != null)
        {
            // These keys match the ones onCreate reads, and the toolbar title becomes the category
            // title after a restore.
            outState.putString("fromSearchServerId", fromSearchServerId);
            outState.putString("mapId", mapId);
            outState.putString("mapName", toolbar.getTitle().toString());
            outState.putString("fromLongClickServerId", selectedServerId);
        }
        super.onSaveInstanceState(outState);
    }
}
