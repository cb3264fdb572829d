/*
 * Runs a search in several stages for a map screen and turns the collected hits into a list the
 * user can tap. startSearch clears the shared pointItems list and starts a chain. In each stage a
 * background AsyncTask does the lookup, then onPostExecute appends PointItem objects on the main
 * thread and calls the next stage: categories, then addresses (online through the callback or
 * offline from local tables), then marker names, then coordinates typed as numbers, then hotels.
 * The last stage copies pointItems into EasySearchTable, and onSearchFinished reloads that table
 * into searchResults for the adapter and starts a new chain if another query is waiting. Tapping a
 * row saves it to history and then opens a category, opens a point or sets a route point through
 * the AnalyticsCallback the context supplies. Every stage writes to the same list, so two chains
 * running at once would interleave their items.
 */
package com.beldario.appid0.data;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.adapters.SearchResultsAdapter;
import com.beldario.appid0.callbacks.AnalyticsCallback;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.database.AddressTable;
import com.beldario.appid0.database.AddressVirtualTable;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.EasySearchHistoryTable;
import com.beldario.appid0.database.EasySearchTable;
import com.beldario.appid0.database.HotelsTable;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.MarkersVirtualTable;
import com.beldario.appid0.database.VersionTable;
import com.beldario.appid0.map_module.search.AddressItem;
import com.beldario.appid0.map_module.search.PointItem;
import com.beldario.appid0.network.address_search.BingResultParser;
import com.beldario.appid0.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public abstract class SearchHelper {

    /**
     * Row limit passed as a string to the category, hotel and non-virtual address selects, so each
     * of those returns at most two rows.
     */
    final String smallLimit = "2";
    /**
     * Row limit passed to the full-text address search and to all three name searches.
     */
    final String largeLimit = "250";
    /**
     * Shortest query, in characters, that is sent to the online address search; a shorter query
     * uses the offline tables even when a network is available.
     */
    final int minQueryLength = 7;
    /**
     * Set true when startSearch or startSearchWithoutQuery begins and false in onSearchFinished;
     * other classes read it through this public field.
     */
    public boolean searching = false;
    private final String logTag = "SearchHelper";
    /**
     * Suffix for the category name column, so "en" makes the category search read map_name_en.
     */
    private String language = "en";

    /**
     * Query of the chain that is running. updateResults shows the empty view only while this is
     * non-null, and onSearchFinished resets it.
     */
    private String currentQuery = null;
    private Context context;
    private String mainDbFileName;
    private ListView resultsList;
    private TextView emptyView;
    /**
     * Rows that updateResults reads back from EasySearchTable in _id order; the click handler
     * reads the entry at list position minus one.
     */
    private SparseArray<HashMap<String, String>> searchResults = new SparseArray<>();
    /**
     * Items gathered by the current chain, in the order the stages append them: categories,
     * addresses, names, coordinates, hotels. Every append happens in an onPostExecute on the main
     * thread.
     */
    private ArrayList<PointItem> pointItems = new ArrayList<>();
    private Button allResultsButton;
    /**
     * In map mode the category stage is skipped, the show-all button is hidden, and picking a
     * result sets a route point instead of opening it.
     */
    private boolean mapMode = false;
    private AnalyticsCallback searchListener;
    private AnalyticsSender eventListener;
    /**
     * Passed to setRoutePoint when a result is chosen in map mode.
     */
    private boolean keepMapOpen = false;

    /**
     * The context must implement both AnalyticsCallback and AnalyticsSender. Otherwise
     * construction fails with a ClassCastException. language is stored as the suffix for
     * category column names.
     */
    public SearchHelper(final Context context, final String mainDatabaseFileName, final ListView lv, final TextView emptyView, final String language) {

        Log.d(logTag, "mainDbFileName = " + mainDatabaseFileName);
        this.context = context;
        try {
            searchListener = (AnalyticsCallback) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSearch");
        }

        try {
            eventListener = (AnalyticsSender) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnEventSend");
        }
        this.language = language;
        mainDbFileName = mainDatabaseFileName;
        resultsList = lv;
        this.emptyView = emptyView;
        // The show-all button sits in a white FrameLayout that becomes the list header, so it
        // scrolls with the results. Its click saves the current pointItems with showAll true,
        // which ends in showAllSearchResults instead of onSearchFinished.
        final FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.WHITE);
        allResultsButton = new Button(context);
        allResultsButton.setText(context.getString(R.string.show_all));
        allResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePointsToDb(true);
            }
        });
        frame.addView(allResultsButton);
        // The header is added here, before updateResults sets any adapter; older Android versions
        // accept addHeaderView only before setAdapter.
        lv.addHeaderView(frame);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Log.d(logTag, "i= " + position);
                Log.d(logTag, "allResultsBtn.getVisibility()= " + allResultsButton.getVisibility());
                // The list has a header view (the frame holding the show-all button), so adapter
                // position 0 is the header and result rows start at 1. Subtracting one maps a
                // clicked row back to its key in searchResults. A tap on the header gives -1,
                // which has no entry in the SparseArray.
                int resultIndex = position - 1;
                // Only rows backed by a saved result are handled. Taps on the header or past the
                // end of searchResults are ignored.
                if (resultIndex >= 0 && resultIndex < searchResults.size()) {
                    final HashMap<String, String> item = searchResults.get(resultIndex);
                    Log.d(logTag, "item: " + item);
                    Log.d(logTag, "searchArray.size(): " + searchResults.size());
                    final String mapId = item.get("map_id");
                    final String name = item.get("name");
                    final String address =  item.get("address");
                    final String latitude = item.get("latitude");
                    final String longitude = item.get("longitude");
                    final String serverId = item.get("server_id");
                    // The keyboard is hidden first, and once onResultSelected returns the list is
                    // hidden as well.
                    searchListener.hideKeyboard();
                    onResultSelected(serverId, name, address, latitude, longitude, mapId);
                    lv.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Full-text search over the virtual address table. Each word gets a trailing "*" so it matches
     * as a prefix, and all words go into one MATCH argument; the single word "lenina" becomes
     * "lenina*". Element 0 of the split is read without a check, so the query must hold at least
     * one character.
     */
    private SparseArray<HashMap<String, String>> searchByAddressWords(final String query, final AddressVirtualTable addressVirtualTable) {
        final ArrayList<String> queryByWords = splitWords(query);
        Log.d(logTag, "queryByWords= "  + queryByWords);
        final String[] queryValues = new String[]{queryByWords.get(0) + "*"};
        for (int y = 1; y < queryByWords.size(); y++){
            queryValues[0] = " " + queryValues[0] + queryByWords.get(y) + "*";
        }
        Log.d(logTag, "queryValues= "  + queryValues[0]);
        // Rows carry latitude, longitude and msa_address, up to largeLimit of them.
        return addressVirtualTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search MATCH ?", queryValues, null, null, null, largeLimit);
    }

    /**
     * Name search over the plain markers table, used when no virtual table exists.
     * buildQueryValues returns three or four case variants wrapped in "%". The loop below adds one
     * "OR name LIKE ?" per extra variant, so the placeholder count matches the array length: one
     * word gives three placeholders, more words give four.
     */
    private SparseArray<HashMap<String,String>> searchByNameTable(final String query, final MarkersTable markersTable) {
        Log.d(logTag, "Search by name. No virtual table");
        final String[] colNames = new String[]{"latitude", "longitude", "name", "server_id"};
        final ArrayList<String> myQueries = splitWords(query);
        Log.d(logTag, "queryByWords= "  + myQueries);
        final String[] queryValues = buildQueryValues(myQueries, false);
        for (String queryValue: queryValues) {
            Log.d(logTag, "queryValues= "  + queryValue);
        }
        String keyQuery = "name LIKE ?";
        for (int y = 1; y < queryValues.length; y++){
            keyQuery = keyQuery + " OR name LIKE ?";
        }
        Log.d(logTag, "keyQuery= "  + keyQuery);
        return markersTable.select(colNames, keyQuery, queryValues, null, null, null, largeLimit);
    }

    /**
     * Name search through the virtual markers table for device languages other than the six listed
     * in searchByName. buildQueryValues with true joins all case variants into one MATCH argument,
     * so one placeholder is enough; "cafe" becomes "\"cafe*\" OR \"Cafe*\" OR \"CAFE*\"".
     */
    private SparseArray<HashMap<String,String>> searchByNameVirtual(final String query, final MarkersVirtualTable markersVirtualTable) {
        Log.d(logTag, "Search by name. Virtual table existing");
        final String[] colNames = new String[]{"latitude", "longitude", "name", "server_id"};
        final ArrayList<String> myQueries = splitWords(query);
        Log.d(logTag, "queryByWords= "  + myQueries);
        final String[] queryValues = buildQueryValues(myQueries, true);
        for (String queryValue: queryValues) {
            Log.d(logTag, "queryValues= "  + queryValue);
        }
        return markersVirtualTable.select(colNames, "name MATCH ?", queryValues, null, null, null, largeLimit);
    }

    /**
     * Handles a tapped category. It logs the event, leaves tourist mode, clears the search state
     * and closes the search view, then hands over the map id before asking for the map to be
     * redrawn for that category with its name.
     */
    private void openCategory(final String map_id, final String name) {
        searchListener.sendEvent("easy search", "finished search success", "open category = " + map_id);
        searchListener.disableTouristMode();
        searchListener.clearSearchState();
        searchListener.closeSearchView();
        searchListener.setMapId(map_id);
        searchListener.refreshMapForCategory(true, name);
    }

    /**
     * History is saved before the item is opened, for categories and points alike.
     */
    private void onResultSelected(final String serverId, final String name, final String address, final String latitude, final String longitude, final String map_id) {
        saveHistory(serverId, name, address, latitude, longitude, map_id);
        // A non-empty map_id means the item is a category, so the category is opened. Otherwise
        // the item is treated as a point. A missing server id is replaced with a value from
        // saveAsUserPoint.
        if (map_id != null && !map_id.equals("")) {
            openCategory(map_id, name);
        } else {
            String myServerId = serverId;
            if (myServerId == null || myServerId.equals("")) {
                myServerId = searchListener.saveAsUserPoint(myServerId, name, address, latitude, longitude);
            }
            // In map mode the raw latitude and longitude strings from the row go to setRoutePoint
            // together with keepMapOpen, and the server id found or made above is not passed on.
            if (mapMode) {
                searchListener.setRoutePoint(latitude, longitude, name, keepMapOpen);
            } else {
                openPoint(myServerId);
            }
        }
    }

    /**
     * Builds case variants of the words. Variant 0 is all lower case, 1 capitalises only the first
     * word, 2 is all upper case and 3 capitalises every word; a single word gets only the first
     * three, since the fourth would repeat variant 1. For "park gorkogo" the variants are "park
     * gorkogo", "Park gorkogo", "PARK GORKOGO" and "Park Gorkogo". substring(0, 1) needs non-empty
     * words, which splitWords always returns.
     */
    private String[] buildQueryValues(final ArrayList<String> myQueries, final boolean isEasySearch) {
        String[] queryValues;
        if (myQueries.size() == 1) {
            queryValues = new String[3];
        } else {
            queryValues = new String[4];
        }
        for (int u = 0; u < queryValues.length; u++) {
            String tempQuery = "";
            if (u == 0) {
                tempQuery = myQueries.get(0).toLowerCase();
                for (int b = 1; b < myQueries.size(); b++) {
                    tempQuery = tempQuery + " " + myQueries.get(b).toLowerCase();
                }
            }
            if (u == 1) {
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();
                for (int b = 1; b < myQueries.size(); b++) {
                    tempQuery = tempQuery + " " + myQueries.get(b).toLowerCase();
                }
            }
            if (u == 2) {
                tempQuery = myQueries.get(0).toUpperCase();
                for (int b = 1; b < myQueries.size(); b++) {
                    tempQuery = tempQuery + " " + myQueries.get(b).toUpperCase();
                }
            }
            if (u == 3) {
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();
                for (int b = 1; b < myQueries.size(); b++) {
                    tempQuery = tempQuery + " " + myQueries.get(b).substring(0, 1).toUpperCase() + myQueries.get(b).substring(1).toLowerCase();
                }
            }
            // The MATCH form makes a quoted prefix phrase and the LIKE form a contains pattern:
            // for "cafe", "\"cafe*\"" and "%cafe%".
            if (isEasySearch) {
                queryValues[u] = "\"" +  tempQuery + "*" + "\"";
            } else {
                queryValues[u] = "%" +  tempQuery + "%";
            }
        }
        String[] finalQueries;
        // Only the MATCH form is folded into one element joined with " OR ", because the
        // virtual-table query binds a single "name MATCH ?" placeholder; the LIKE form returns one
        // value per placeholder.
        if (isEasySearch) {
            finalQueries = new String[]{""};
            finalQueries[0] = queryValues[0];
            for (int i = 1; i < queryValues.length; i++) {
                finalQueries[0] = finalQueries[0] + " OR " + (queryValues[i]);
            }
        } else {
            finalQueries = queryValues;
        }
        return finalQueries;
    }

    /**
     * Name search through the virtual markers table for the six device languages listed in
     * searchByName. Words keep their case as typed and only get a trailing "*" for prefix
     * matching, with no case variants; "cafe" becomes "cafe*".
     */
    private SparseArray<HashMap<String, String>> searchByNameLatin(final String query, final MarkersVirtualTable markersVirtualTable) {
        Log.d(logTag, "Search by name for anglosaks. Virtual table existing");
        final String[] colNames = new String[]{"latitude", "longitude", "name", "server_id"};
        final ArrayList<String> myQueries = splitWords(query);
        Log.d(logTag, "queryByWords= "  + myQueries);
        final String[] queryValues = new String[]{myQueries.get(0) + "*"};
        for (int y = 1; y < myQueries.size(); y++){
            queryValues[0] = " " + queryValues[0] + myQueries.get(y) + "*";
        }
        Log.d(logTag, "queryValues= "  + queryValues[0]);
        return markersVirtualTable.select(colNames, "name MATCH ?", queryValues, null, null, null, largeLimit);
    }

    /**
     * Records a chosen result in EasySearchHistoryTable. Earlier rows with the same map_id or
     * server_id are deleted first, so picking the same item again leaves one row instead of two.
     */
    private void saveHistory(final String serverId, final String name, final String address, final String latitude, final String longitude, final String map_id) {
        final EasySearchHistoryTable easySearchHistoryTable = new EasySearchHistoryTable(context);
        easySearchHistoryTable.createTableIfNotExists();
        if (map_id != null && !map_id.isEmpty()) {
            easySearchHistoryTable.delete("map_id=?", new String[]{map_id});
        }
        if (serverId != null && !serverId.isEmpty()) {
            easySearchHistoryTable.delete("server_id=?", new String[]{serverId});
        }
        String key;
        // With neither id present the row gets a random integer as server_id so it still has a
        // key. Otherwise serverId is stored as given, and for a category it may be empty while
        // map_id holds the key.
        if ((map_id == null || map_id.isEmpty()) && (serverId == null || serverId.isEmpty())) {
            key = String.valueOf(new Random().nextInt());
        } else {
            key = serverId;
        }
        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("server_id", key);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("map_id", map_id);
        easySearchHistoryTable.insert(values);
        easySearchHistoryTable.closeDatabase();
    }

    /**
     * Reads a query such as "55,75, 37,61" as a latitude and longitude. ", " becomes a space,
     * everything before the first space is the latitude and the rest is the longitude, and commas
     * in each part become dots, giving "55.75" and " 37.61". Double.parseDouble ignores the
     * leading space.
     */
    private void searchByCoordinates(final String query){
        Log.d(logTag, "searchByCoordinates");
        eventListener.sendFirebaseEvent("search_by_coordinates");
        String latitudeString = "";
        String longitudeString = "";
        final char[] coordsArray = query.replaceAll(", ", " ").toCharArray();
        boolean isSpace = false;
        for (char aChar : coordsArray) {
            if (aChar == ' ') {
                isSpace = true;
            }
            if (!isSpace) {
                latitudeString = (latitudeString + aChar).replaceAll(",", ".");
            } else {
                longitudeString = (longitudeString + aChar).replaceAll(",", ".");
            }
        }
        // A part that does not parse is set to -1, and the check below treats -1 as not parsed.
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latitudeString);
        } catch (final NumberFormatException e) {
            Log.d(logTag, "NumberFormatException 1: " + latitudeString);
            latitude = -1;
        }
        try {
            longitude = Double.parseDouble(longitudeString);
        } catch (final NumberFormatException e) {
            Log.d(logTag, "NumberFormatException 2: " + longitudeString);
            longitude = -1;
        }

        // A coordinates item is added only when both parts parsed; its name is the two numbers
        // joined by ", ".
        if (latitude != -1 && longitude != -1) {
            final PointItem foundPointItem = new PointItem();
            foundPointItem.setLatitude(latitude);
            foundPointItem.setLongitude(longitude);
            foundPointItem.setName(latitude + ", " + longitude);
            foundPointItem.setType("coordinates");
            pointItems.add(foundPointItem);
        }
        Log.d(logTag, "latitude = " + latitude);
        Log.d(logTag, "longitude = " + longitude);
        // The hotel stage runs next whether or not the query was a coordinate pair.
        searchHotels(query);
    }

    /**
     * Opens one point on the map. The listener calls come in the same order as in openCategory,
     * and the server id is handed over before refreshMapForOnePoint.
     */
    private void openPoint(final String myServerId) {
        searchListener.sendEvent("easy search", "finished search success", "open point = " + myServerId);
        searchListener.disableTouristMode();
        searchListener.clearSearchState();
        searchListener.closeSearchView();
        searchListener.setFromSearchServerId(myServerId);
        searchListener.refreshMapForOnePoint();
    }

    /**
     * Reloads the saved rows and attaches them to the list; nothing happens while the listener
     * reports search as enabled. When items were found, the adapter shows searchResults and the
     * empty view is hidden.
     */
    private void updateResults() {
        Log.d(logTag, "setAdapter");
        if (!searchListener.isSearchEnabled()) {
            final EasySearchTable easySearchTable = new EasySearchTable(context);
            searchResults = easySearchTable.select(easySearchTable.ALL_COLUMNS, "_id ASC");
            easySearchTable.closeDatabase();
            Log.d(logTag, "Temp query: " + searchListener.getSearchQuery());
            Log.d(logTag, "pointItems.size(): " + pointItems.size());
            Log.d(logTag, "searchArray.size(): " + searchResults.size());
            // The choice rests on pointItems, the list in memory, while the adapter shows the rows
            // read from the table.
            if (pointItems.size() > 0) {
                resultsList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                final SearchResultsAdapter arrayAdapter = new SearchResultsAdapter(context, searchResults, getLocation());
                resultsList.setAdapter(arrayAdapter);
            } else {
                Log.d(logTag, "Current query: " + currentQuery);
                // currentQuery is non-null here after onSearchFinished only when startSearch has
                // just begun a chain for a pending query, so the list and empty view appear with
                // an empty adapter until that chain ends.
                if (currentQuery != null) {
                    resultsList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    final SearchResultsAdapter arrayAdapter = new SearchResultsAdapter(context, new SparseArray<HashMap<String, String>>(), getLocation());
                    resultsList.setAdapter(arrayAdapter);
                }
            }
        }
    }

    /**
     * First stage. In map mode categories are skipped and the address stage starts at once.
     * Otherwise up to smallLimit categories whose name column for the current language contains
     * the query are added as "category" items carrying their map id, and the address stage
     * follows.
     */
    private void searchCategories(final String query) {
        Log.d(logTag, "Start search categories");
        eventListener.sendFirebaseEvent("search_by_categories");
        if (mapMode) {
            startSearchByAddress(query);
        } else {
            final AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
                @Override
                protected SparseArray<HashMap<String, String>> doInBackground(final Void... params) {
                    // Capitalises the first character to build a second LIKE pattern; for "park"
                    // the patterns are "%Park%" and "%park%". The empty check keeps substring away
                    // from an empty query.
                    final String formattedQuery = query.equals("") ? "" : (query.substring(0, 1).toUpperCase() + (query.substring(1)));
                    SparseArray<HashMap<String, String>> searchData = new SparseArray<>();
                    final MapList mapList = new MapList(context, mainDbFileName);
                    if (mapList.isTableExists()) {
                        searchData = mapList.select(new String[]{"map_name_" + language, "map_id"}, "map_name_" + language + " LIKE ? OR map_name_" + language + " LIKE ?", new String[]{"%" + formattedQuery + "%", "%" + query + "%"}, null, null, null, smallLimit);
                    }
                    mapList.closeDatabase();
                    return searchData;
                }
                @Override
                protected void onPostExecute(final SparseArray<HashMap<String, String>> searchData) {
                    if (searchData != null && searchData.size() > 0) {
                        for (int i = 0; i < searchData.size(); i++) {
                            final PointItem foundPointItem = new PointItem();
                            final HashMap<String, String> item = searchData.get(i);
                            foundPointItem.setMapId(item.get("map_id"));
                            foundPointItem.setName(item.get("map_name_" + language));
                            foundPointItem.setType("category");
                            pointItems.add(foundPointItem);
                        }
                    }
                    // The address stage runs whether or not any category was found.
                    startSearchByAddress(query);
                }
            };
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Last lookup stage. It finds up to smallLimit hotels whose Russian name contains the query as
     * typed or with a capital first letter, or whose English name contains it as typed, and
     * appends them as "hotel" items.
     */
    private void searchHotels(final String query) {
        Log.d(logTag, "Start search hotels");
        eventListener.sendFirebaseEvent("search_by_hotels");
        final AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(final Void... params) {
                // Same capitalisation as the category stage: "hilton" gives the patterns
                // "%hilton%" and "%Hilton%".
                final String formattedQuery = query.equals("") ? "" : (query.substring(0, 1).toUpperCase() + (query.substring(1)));
                SparseArray<HashMap<String, String>> searchData = new SparseArray<>();
                final HotelsTable hotelsTable = new HotelsTable(context, mainDbFileName);
                if (hotelsTable.isTableExists()) {
                    searchData = hotelsTable.select(new String[]{"name_ru", "name_en", "latitude", "longitude", "server_id", "address_ru", "address_en"}, "name_ru LIKE ? OR name_ru LIKE ? OR name_en LIKE ?", new String[]{"%" + query + "%", "%" + formattedQuery + "%", "%" + query + "%"}, null, null, null, smallLimit);
                }
                hotelsTable.closeDatabase();
                return searchData;
            }

            @Override
            protected void onPostExecute(final SparseArray<HashMap<String, String>> searchData) {
                if (searchData != null && searchData.size() > 0) {
                    for (int i = 0; i < searchData.size(); i++) {
                        final PointItem foundPointItem = new PointItem();
                        final HashMap<String, String> item = searchData.get(i);
                        final String ruName = item.get("name_ru");
                        Log.d(logTag, "ruName: " + ruName);
                        Log.d(logTag, "nameEn: " + item.get("name_en"));
                        // The Russian name is used only on a device set to Russian and only when
                        // it is non-empty; otherwise the English name is used. The address is
                        // always the English one.
                        if (Locale.getDefault().getLanguage().equals("ru") && ruName != null && !ruName.isEmpty()) {
                            foundPointItem.setName(ruName);
                        } else {
                            foundPointItem.setName(item.get("name_en"));
                        }
                        foundPointItem.setAddress(item.get("address_en"));
                        foundPointItem.setServerId(item.get("server_id"));
                        // A value that fails to parse leaves the coordinate at 0, the same value
                        // savePointsToDb writes when a coordinate is zero.
                        double latitude = 0;
                        try {
                            latitude = Double.parseDouble(item.get("latitude"));
                        } catch (final NumberFormatException e) {
                        }
                        double longitude = 0;
                        try {
                            longitude = Double.parseDouble(item.get("longitude"));
                        } catch (final NumberFormatException e) {
                        }
                        foundPointItem.setLatitude(latitude);
                        foundPointItem.setLongitude(longitude);
                        foundPointItem.setType("hotel");
                        pointItems.add(foundPointItem);
                    }
                }
                // Hotels are the last stage of the chain, so saving the points here, with
                // showAll false, ends the search through onSearchFinished.
                savePointsToDb(false);
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when the system reports an active network.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Splits on spaces. A space ends the current word only when that word is non-empty; otherwise
     * the space is kept as a character. So a run of spaces is not collapsed: "a  b" gives "a" and
     * " b", and " a" gives " a". No returned word is ever empty, and an empty query gives an empty
     * list.
     */
    private ArrayList<String> splitWords(final String query) {
        // Отделим слова
        final ArrayList<String> myQueries = new ArrayList<>();
        String tempQuery = "";
        for (final char aChar : query.toCharArray()) {
            if (aChar == ' ' && !tempQuery.equals("")) {
                myQueries.add(tempQuery);
                tempQuery = "";
            } else {
                tempQuery += aChar;
            }
        }
        if (!tempQuery.equals("")) {
            myQueries.add(tempQuery);
        }
        return myQueries;
    }

    /**
     * Name stage. It uses the virtual markers table when that exists and falls back to LIKE on the
     * plain markers table otherwise. Found rows become "name" items and the coordinate stage
     * follows.
     */
    private void searchByName(final String query) {
        Log.d(logTag, "Start search by name");
        eventListener.sendFirebaseEvent("search_by_names");
        final AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(final Void... params) {
                SparseArray<HashMap<String, String>> searchData;
                final MarkersVirtualTable markersVirtualTable = new MarkersVirtualTable(context, mainDbFileName);
                if (markersVirtualTable.isTableExistsWithoutCreating()) {
                    final String deviceLanguage = Locale.getDefault().getLanguage();
                    // The device language, not the language field, picks the matcher: English,
                    // German, Spanish, French, Portuguese and Italian get prefix-only matching,
                    // every other language gets case variants.
                    if (deviceLanguage.equals("en") || deviceLanguage.equals("de") || deviceLanguage.equals("es") || deviceLanguage.equals("fr") || deviceLanguage.equals("pt") || deviceLanguage.equals("it")) {
                        searchData = searchByNameLatin(query, markersVirtualTable);
                    } else {
                        searchData = searchByNameVirtual(query, markersVirtualTable);
                    }
                } else {
                    final MarkersTable markersTable = new MarkersTable(context, mainDbFileName);
                    searchData = searchByNameTable(query, markersTable);
                    markersTable.closeDatabase();
                }
                // The virtual table object is closed on both paths, including when the plain table
                // did the search.
                markersVirtualTable.closeDatabase();
                return searchData;
            }

            @Override
            protected void onPostExecute(final SparseArray<HashMap<String, String>> searchData) {
                if (searchData != null && searchData.size() > 0) {
                    for (int i = 0; i < searchData.size(); i++) {
                        final PointItem foundPointItem = new PointItem();
                        final HashMap<String, String> item = searchData.get(i);
                        foundPointItem.setName(item.get("name"));
                        double latitude = 0;
                        try {
                            latitude = Double.parseDouble(item.get("latitude"));
                        } catch (final NumberFormatException e) {
                        }
                        foundPointItem.setLatitude(latitude);
                        double longitude = 0;
                        try {
                            longitude = Double.parseDouble(item.get("longitude"));
                        } catch (final NumberFormatException e) {
                        }
                        foundPointItem.setLongitude(longitude);
                        foundPointItem.setServerId(item.get("server_id"));
                        foundPointItem.setType("name");
                        pointItems.add(foundPointItem);
                    }
                }
                // The coordinate stage runs even when no names were found, because it is the path
                // on to hotels and the final save.
                searchByCoordinates(query);
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the online search only when a network is available and the query has at least
     * minQueryLength characters, so "Lenina", with 6 characters, goes offline even with a network.
     * searchAddressOnline and searchAddressOffline both continue the chain at the name stage.
     */
    private void startSearchByAddress(String query) {
        Log.d(logTag, "startSearchByAddress");
        if (isNetworkAvailable() && query.length() >= minQueryLength) {
            searchListener.searchByAddress(query);
        } else {
            searchAddressOffline(query);
        }
    }

    /**
     * Address lookup for databases without the virtual address table. The schema version comes
     * from the "sqlite" column of VersionTable and is 0 when that column is absent. From version 5
     * on, the query is normalised, its words are joined without separators and matched against
     * msa_search. Earlier versions search msa_address, and without an address table the address
     * column of the markers table is searched.
     */
    private SparseArray<HashMap<String, String>> queryAddressTables(String query) {
        String searchQuery;
        String newQuery = "";
        // searchQuery (lower case, spaces as underscores) and newQuery (the same with a capital
        // first letter) are used only for queries of five or more words; "a b" gives "a_b" and
        // "A_b".
        searchQuery = query.toLowerCase().replace(" ", "_");
        if (!searchQuery.equals("")) {
            newQuery = searchQuery.substring(0, 1).toUpperCase() + searchQuery.substring(1);
            newQuery = newQuery.replace(" ", "_");
            Log.d(logTag, "newQuery= " + newQuery);
        }
        SparseArray<HashMap<String,String>> result;
        // Version stays 0 when the table or its row is missing, which selects the older
        // msa_address search.
        final DbManager versionTable = new VersionTable(context, mainDbFileName);
        int version = 0;
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String,String>> versionR = versionTable.select(new String[]{"sqlite"});
            if (versionR != null && versionR.size() != 0) {
                version = Integer.valueOf(versionR.get(0).get("sqlite"));
            }
        }
        versionTable.closeDatabase();
        final DbManager markersTable = new MarkersTable(context, mainDbFileName);
        final DbManager addressTable = new AddressTable(context, mainDbFileName);
        if (addressTable.isTableExists()) {
            if (version >= 5) {
                // Lower-cases the query, drops hyphens and removes street-type words such as "
                // street " or " avenue " in several languages. Each word must have a space on both
                // sides, so "lenina street 5" becomes "lenina 5", while "street lenina" keeps its
                // first word.
                query = (query.toLowerCase()
                        .replace("-", "")
                        .replace(" проспект ", " ")
                        .replace(" улица ", " ")
                        .replace(" набережная ", " ")
                        .replace(" набережная ", " ")
                        .replace(" аллея ", " ")
                        .replace(" бульвар ", " ")
                        .replace(" дорога ", " ")
                        .replace(" линия ", " ")
                        .replace(" луч ", " ")
                        .replace(" переулок ", " ")
                        .replace(" площадь ", " ")
                        .replace(" проезд ", " ")
                        .replace(" разъезд ", " ")
                        .replace(" ряд ", " ")
                        .replace(" территория ", " ")
                        .replace(" тракт ", " ")
                        .replace(" тупик ", " ")
                        .replace(" шоссе ", " ")
                        .replace(" alley ", " ")
                        .replace(" lane ", " ")
                        .replace(" road ", " ")
                        .replace(" avenue ", " ")
                        .replace(" street ", " ")
                        .replace(" straße ", " ")
                        .replace(" calle ", " ")
                        .replace(" rua ", " ")
                        .replace(" rue ", " ")
                );
                // Same word split as splitWords, applied to the normalised query.
                final ArrayList<String> myQueries = new ArrayList<>();
                String tempQuery = "";
                for (final char aChar : query.toCharArray()) {
                    if (aChar == ' ') {
                        Log.d(logTag, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery += aChar;
                }
                if (!tempQuery.equals("")) {
                    myQueries.add(tempQuery);
                }
                String[] colNames = new String[]{"latitude", "longitude", "msa_address"};
                if (myQueries.size() == 1) {
                    Log.d(logTag, "One word in query");
                    Log.d(logTag, "myQueries.get(0)= " + myQueries.get(0));
                    // One word: first a suffix match ("%" + word), then, only if that found
                    // nothing, a match anywhere in msa_search.
                    result = addressTable.select(colNames,
                            "msa_search LIKE ?", new String[]{"%" + myQueries.get(0)}, null, null, null, smallLimit);
                    if (result.size() == 0) {
                        result = addressTable.select(colNames,
                                "msa_search LIKE ?", new String[]{"%" + myQueries.get(0) + "%"}, null, null, null, smallLimit);
                    }
                } else if (myQueries.size() == 2) {
                    Log.d(logTag, "Two words in query");
                    // Two words are joined in both orders without a space, so "lenina 5" tries
                    // "%lenina5" and "%5lenina", then the same with a trailing "%" if nothing
                    // matched.
                    result = addressTable.select(colNames,
                            "msa_search LIKE ? OR msa_search LIKE ?", new String[]{"%" + myQueries.get(0) + myQueries.get(1), "%" + myQueries.get(1) + myQueries.get(0)}, null, null, null, smallLimit);
                    if (result.size() == 0) {
                        result = addressTable.select(colNames,
                                "msa_search LIKE ? OR msa_search LIKE ?", new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%", "%" + myQueries.get(1) + myQueries.get(0) + "%"}, null, null, null, smallLimit);
                    }
                } else if (myQueries.size() == 3) {
                    Log.d(logTag, "Three words in query");
                    // Three words: all six orders are tried as suffix matches, with match-anywhere
                    // patterns as the fallback.
                    result = addressTable.select(colNames,
                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                    "OR msa_search LIKE ?", new String[]{
                            "%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2),
                            "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0),
                            "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2),
                            "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1),
                            "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0),
                            "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)}, null, null, null, smallLimit);
                    if (result.size() == 0) {
                        result = addressTable.select(colNames,
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?", new String[]{
                                "%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%",
                                "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%",
                                "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%",
                                "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%",
                                "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%",
                                "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"}, null, null, null, smallLimit);
                    }
                } else {
                    // Four words: the six orders of the first three words, each followed by the
                    // fourth; the fallback allows any text between the three and the fourth.
                    if (myQueries.size() == 4) {
                        result = addressTable.select(colNames,
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?", new String[]{
                                "%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + myQueries.get(3),
                                "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + myQueries.get(3),
                                "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + myQueries.get(3),
                                "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + myQueries.get(3),
                                "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + myQueries.get(3),
                                "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + myQueries.get(3)}, null, null, null, smallLimit);
                        if (result.size() == 0) {
                            result = addressTable.select(colNames,
                                    "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                            "OR msa_search LIKE ?", new String[]{
                                    "%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%" + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%" + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%" + myQueries.get(3),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%" + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%" + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%" + myQueries.get(3)}, null, null, null, smallLimit);
                        }
                    } else {
                        // Five or more words: a contains-match of the whole query with underscores
                        // for spaces, once in lower case and once with a capital first letter.
                        result = addressTable.select(colNames,
                                "msa_search LIKE ? OR msa_search LIKE ?", new String[]{"%" + searchQuery + "%", "%" + newQuery + "%"}, null, null, null, smallLimit);
                    }
                }
            } else {
                result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"},
                        "msa_address LIKE ? OR msa_address LIKE ?", new String[]{"%" + query + "%"}, null, null, null, smallLimit);
            }
        } else {
            result = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"}, "address LIKE ? OR address LIKE ?", new String[]{"%" + query + "%"}, null, null, null, smallLimit);
        }
        // Both table objects are closed whichever branch ran.
        addressTable.closeDatabase();
        markersTable.closeDatabase();
        return result;
    }

    /**
     * Offline address stage. It uses the full-text virtual table when that exists and
     * queryAddressTables otherwise. Hits become "address offline" items named by their name column
     * when present and by their address otherwise. The name stage follows.
     */
    private void searchAddressOffline(final String query) {
        Log.d(logTag, "Start search by address offline");
        eventListener.sendFirebaseEvent("search_by_address_offline");
        final AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(final Void... params) {
                final AddressVirtualTable addressVirtualTable = new AddressVirtualTable(context, mainDbFileName);
                final SparseArray<HashMap<String, String>> searchResults;
                if (addressVirtualTable.isTableExistsWithoutCreating()) {
                    searchResults = searchByAddressWords(query, addressVirtualTable);
                } else {
                    searchResults = queryAddressTables(query);
                }
                addressVirtualTable.closeDatabase();
                return searchResults;
            }

            @Override
            protected void onPostExecute(final SparseArray<HashMap<String, String>> searchData) {
                // Hits are gathered in a separate list so the sort orders only the address hits,
                // not items from earlier stages.
                final ArrayList<PointItem> pointItemsTemp = new ArrayList<>();
                if (searchData != null && searchData.size() > 0) {
                    for (int i = 0; i < searchData.size(); i++) {
                        final PointItem foundPointItem = new PointItem();
                        final HashMap<String, String> item = searchData.get(i);
                        if (item.get("name") != null && !item.get("name").equals("")) {
                            foundPointItem.setName(item.get("name"));
                        } else {
                            foundPointItem.setName(item.get("msa_address"));
                        }
                        double latitude = 0;
                        try {
                            latitude = Double.parseDouble(item.get("latitude"));
                        } catch (final NumberFormatException e) {
                        }
                        foundPointItem.setLatitude(latitude);
                        double longitude = 0;
                        try {
                            longitude = Double.parseDouble(item.get("longitude"));
                        } catch (final NumberFormatException e) {
                        }
                        foundPointItem.setLongitude(longitude);
                        foundPointItem.setServerId(item.get("server_id"));
                        foundPointItem.setAddress(item.get("msa_address"));
                        foundPointItem.setType("address offline");
                        pointItemsTemp.add(foundPointItem);
                    }
                    // Shortest names come first. Collections.sort is stable, so names of equal
                    // length keep the order the query returned.
                    Collections.sort(pointItemsTemp, new Comparator<PointItem>() {
                        @Override
                        public int compare(final PointItem lhs, final PointItem rhs) {
                            return lhs.getName().length() > rhs.getName().length() ? 1 :
                                    (lhs.getName().length() == rhs.getName().length() ? 0 : -1);
                        }
                    });
                }
                // The name stage runs even when no addresses were found.
                pointItems.addAll(pointItemsTemp);
                searchByName(query);
            }
        };
        // executeOnExecutor exists only from Honeycomb on; older versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            searchTask.execute();
        }
    }

    /**
     * Supplies the current location, which updateResults passes to SearchResultsAdapter.
     */
    public abstract Location getLocation();

    /**
     * Affects tasks whose background work starts after the call, since each background task reads
     * this field when it opens its tables.
     */
    public void setMainDbFileName(final String fileName) {
        mainDbFileName = fileName;
    }

    /**
     * Online address stage, called with a response from an address service. parserType 1 selects
     * BingResultParser and any other value YandexResultParser. Each parsed address becomes a point
     * whose name and address are both the address text. The list is reversed, appended as "address
     * online" items, and the name stage runs, even when the response is null or yields nothing.
     */
    public void searchAddressOnline(final String query, final String response, final int parserType) {
        final AsyncTask<Void, Void, ArrayList<PointItem>> parseTask = new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            @Override
            protected ArrayList<PointItem> doInBackground(final Void... params) {
                ArrayList<PointItem> foundItems = null;
                if (response != null) {
                    ArrayList<AddressItem> addressItemArrayList;
                    if (parserType == 1) {
                        final BingResultParser parser = new BingResultParser();
                        addressItemArrayList = parser.parseBingAddress(response);
                    } else {
                        final YandexResultParser parser = new YandexResultParser();
                        addressItemArrayList = parser.parseYandexAddress(response);
                    }
                    if (addressItemArrayList != null && addressItemArrayList.size() > 0) {
                        foundItems = new ArrayList<>();
                        for (final AddressItem addressItem : addressItemArrayList) {
                            final PointItem foundPointItem = new PointItem();
                            final Double foundLatitude = addressItem.getLatitude();
                            // A zero coordinate from the parser is not copied, leaving the
                            // PointItem with its own value.
                            if (foundLatitude != 0) {
                                foundPointItem.setLatitude(foundLatitude);
                            }
                            final Double foundLongitude = addressItem.getLongitude();
                            if (foundLongitude != 0) {
                                foundPointItem.setLongitude(foundLongitude);
                            }
                            if (addressItem.getAddress() != null) {
                                foundPointItem.setAddress(addressItem.getAddress());
                                foundPointItem.setName(addressItem.getAddress());
                            }
                            foundItems.add(foundPointItem);
                        }
                        Collections.reverse(foundItems);
                    } else {
                        Log.d(logTag, "Parser is null");
                    }
                }
                return foundItems;
            }

            @Override
            protected void onPostExecute(final ArrayList<PointItem> foundItems) {
                if (foundItems != null) {
                    for (PointItem foundPointItem : foundItems) {
                        foundPointItem.setType("address online");
                        pointItems.add(foundPointItem);
                    }
                }
                searchByName(query);
            }
        };
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setKeepMapOpen(final boolean keepMapOpen) {
        this.keepMapOpen = keepMapOpen;
    }

    /**
     * Empties EasySearchTable so a new save starts from no rows; nothing is deleted when the table
     * does not exist.
     */
    protected void clearSavedPoints() {
        final EasySearchTable easySearchTable = new EasySearchTable(context);
        if (easySearchTable.isTableExists()) {
            easySearchTable.delete();
        }
        easySearchTable.closeDatabase();
    }

    /**
     * Applies to category searches started after the call.
     */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * The show-all header button is shown only outside map mode.
     */
    public void setMapMode(final boolean mapMode) {
        this.mapMode = mapMode;
        if (mapMode) {
            allResultsButton.setVisibility(View.GONE);
        } else {
            allResultsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends without any lookups: pointItems is emptied and onSearchFinished runs at once, which
     * starts a chain only if the listener holds a pending query.
     */
    public void startSearchWithoutQuery() {
        Log.d("DefData1", "startSearchNoQuery");
        searching = true;
        pointItems.clear();
        onSearchFinished();
    }

    /**
     * A null query is ignored completely, so it neither changes currentQuery nor starts a chain. A
     * non-null query, even an empty one, starts the category stage.
     */
    public void startSearch(final String query) {
        Log.d("DefData1", "startSearch: " + query);
        if (query != null) {
            currentQuery = query;
        }
        if (query != null) {
            if (query.length() == 5) {
                searchListener.sendEvent("easy search", "start search", query);
            }
            searching = true;
            searchListener.setSearchProgressVisibility(0);
            Log.d("DefData1", "startSearch");
            searchListener.enterResultsMode(false, query);
            // Items from an earlier search are dropped before the first stage appends.
            pointItems.clear();
            searchCategories(query);
        }
    }

    /**
     * Copies the collected pointItems into EasySearchTable, which updateResults reads back ordered
     * by _id. So the table's row order follows the order in which the search stages appended
     * items. Clearing and taking a copy of pointItems run on the calling thread before the
     * background insert starts, so rows from an earlier search are never mixed in and a stage
     * still adding items does not touch the list being saved.
     */
    public void savePointsToDb(final boolean showAll) {
        Log.d(logTag, "savePointsToDb");
        Log.d("DefData1", "query 3 :" + currentQuery);
        eventListener.sendFirebaseEvent("save_points_in_db");
        clearSavedPoints();
        final ArrayList<PointItem> savedPointItems = new ArrayList<>(pointItems);
        final AsyncTask<Void, Void, Void> saveToDbTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final EasySearchTable easySearchTable = new EasySearchTable(context);
                easySearchTable.createTableIfNotExists();
                // The transaction groups all inserts. endTransaction in the finally block runs
                // only while the transaction is still open, after setTransactionSuccessful on the
                // normal path or after an exception thrown inside the loop.
                try {
                    easySearchTable.beginTransaction();
                    ContentValues values;
                    for (final PointItem pointItem : savedPointItems) {
                        values = new ContentValues();
                        if (pointItem.getName() != null) {
                            values.put("name", pointItem.getName());
                        } else {
                            values.put("name", "");
                        }
                        if (pointItem.getAddress() != null) {
                            values.put("address", pointItem.getAddress());
                        } else {
                            values.put("address", "");
                        }
                        if (pointItem.getServerId() != null) {
                            values.put("server_id", pointItem.getServerId());
                        } else {
                            // Address results usually carry no server id. A random integer stands
                            // in for the missing id, so each saved address row still has a
                            // non-empty server_id. onResultSelected then treats it as an id and
                            // does not rebuild one through saveAsUserPoint.
                            if (pointItem.getType().equals("address offline") || pointItem.getType().equals("address online")) {
                                values.put("server_id", new Random().nextInt());
                            } else {
                                values.put("server_id", "");
                            }
                        }
                        // Both branches store 0 for a zero coordinate, so an unset or unparsed
                        // coordinate is saved as 0.
                        if (pointItem.getLatitude() != 0) {
                            values.put("latitude", pointItem.getLatitude());
                        } else {
                            values.put("latitude", 0);
                        }
                        if (pointItem.getLongitude() != 0) {
                            values.put("longitude", pointItem.getLongitude());
                        } else {
                            values.put("longitude", 0);
                        }
                        if (pointItem.getMapId() != null) {
                            values.put("map_id", pointItem.getMapId());
                        } else {
                            values.put("map_id", "");
                        }
                        if (pointItem.getServerId() == null) {
                            Log.d(logTag, "Server Id is NULL: " + pointItem.getType());
                        }
                        // The history flag of each item is saved in is_history.
                        values.put("is_history", pointItem.getHistory());
                        easySearchTable.insert(values);
                        values.clear();
                    }
                    easySearchTable.setTransactionSuccessful();
                } finally {
                    if (easySearchTable.inTransaction()) {
                        easySearchTable.endTransaction();
                    }
                }
                easySearchTable.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                eventListener.sendFirebaseEvent("save_points_in_db_finished");
                Log.d("DefData1", "query 4 :" + currentQuery);
                // The show-all button passes true and goes to showAllSearchResults. The normal search
                // chain passes false and ends in onSearchFinished.
                if (showAll) {
                    searchListener.showAllSearchResults();
                } else {
                    onSearchFinished();
                }
            }
        };
        saveToDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This clears the current query and hides the list, then calls startSearch with the listener's
     * search query. When the query is null, startSearch does nothing. When it is not null, a new search
     * chain starts before updateResults runs here.
     */
    public void onSearchFinished() {
        Log.d("DefData1", "searchFinished");
        searchListener.setSearchProgressVisibility(8);
        currentQuery = null;
        // The adapter is detached before the list is hidden, so old rows stay out of view until
        // updateResults sets a new adapter.
        resultsList.setAdapter(null);
        resultsList.setVisibility(View.GONE);
        searching = false;
        // startSearch only acts on a non-null query. Because of that, this call does not recurse
        // through onSearchFinished when no query is pending.
        startSearch(searchListener.getSearchQuery());
        // The pending query is cleared once startSearch has it, so the next onSearchFinished does
        // not start it again.
        searchListener.setSearchQuery(null);
        // If startSearch began a new chain, pointItems is empty and currentQuery is set, so
        // updateResults, when it runs, shows the list with the empty view until that chain
        // finishes.
        updateResults();
    }

    /**
     * Resets only currentQuery; items and saved rows stay. Without a query, updateResults leaves
     * the list alone when nothing was found.
     */
    public void clearCurrentQuery() {
        Log.d("DefData1", "clearCurrentQuery");
        this.currentQuery = null;
    }

    /**
     * Shows or hides the results list; hiding also hides its empty view. updateResults decides
     * about the empty view again when results arrive.
     */
    public void setResultsVisible(final boolean visible) {
        resultsList.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            emptyView.setVisibility(View.GONE);
        }
    }
}
