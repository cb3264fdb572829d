/*
 * Shows a map catalog read from a local SQLite database in two levels, plus a recent-history list,
 * and hands the user's choices to the host activity through TrackingListener. loadMapList builds
 * the list from MapListFirst when no first-level entry is chosen, and from MapList filtered by
 * map_id_first once one is. topLevel tells the item click handler whether a tap drills down or
 * picks a map. A switch toggles between catalog and history, and picker mode shows history only.
 * When catalog data is missing, a footer button checks free space against the expansion file size
 * and relaunches StartActivity with an update flag set.
 */
package com.beldario.appid0.directions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid0.R;
import com.beldario.appid0.adapters.HistoryListAdapter;
import com.beldario.appid0.adapters.MapListAdapter;
import com.beldario.appid0.callbacks.TrackingListener;
import com.beldario.appid0.database.EasySearchHistoryTable;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MapListFirst;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.start.StartActivity;

import java.io.File;
import java.util.HashMap;

public class CatalogFragment extends Fragment implements ListView.OnClickListener {
    /**
     * Set in onAttach from the host activity; every selection is reported through it.
     */
    private TrackingListener callback;
    private Switch modeSwitch;
    private MyPreferencesManager preferences;
    private LinearLayout upButtonLayout;
    private ListView listView;
    /**
     * True while the list shows first-level entries, so selectMap opens that entry's sub-list
     * instead of downloading.
     */
    private boolean topLevel;
    /**
     * Null means the first level is shown; otherwise this holds the first-level map_id whose
     * children are listed.
     */
    private String selectedMapId = null;
    /**
     * Rows of the current catalog list, keyed by list position, as read by the item click handler.
     */
    private SparseArray<HashMap<String, String>>mapIdList ;
    SparseArray<HashMap<String, String>>recentHistory;
    private String pendingMapId = null;
    private String pendingMapName = null;
    private String language = "en";
    /**
     * Applied as top padding in onCreateView, so setHeaderHeight only has an effect when called
     * before the view is created.
     */
    private int headerHeight;
    private String appId = "";
    /**
     * Must be set before onCreateView. In picker mode the switch is hidden, only history is shown,
     * and a history tap with a server id sends coordinates through trackEvent.
     */
    private boolean pickerMode = false;
    private LinearLayout downloadButtonContainer;
    private boolean showOnMap = false;


    /**
     * The language goes into the arguments bundle so it is restored when the system recreates the
     * fragment; onCreateView falls back to en without it.
     */
    public static CatalogFragment newInstance(String lang) {
        CatalogFragment catalogFragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString("lang", lang);
        catalogFragment.setArguments(args);
        return catalogFragment;
    }


    /**
     * At the first level, the chosen id becomes the parent filter and the list reloads one level
     * down, which clears topLevel. The next tap on a sub-entry therefore goes to showMapCategory.
     */
    private void selectMap(final String mapId, final String mapNameWithLanguage) {
        Log.d("CatalogFragment", "mapId = " + mapId);

        callback.clearSearchState();

        if (topLevel) {
            selectedMapId = mapId;
            loadMapList();
        } else {
            showMapCategory(mapId, mapNameWithLanguage);
        }
    }

    // Path of the expansion file in /Android/obb/<package>, or "" if it is not there
    private String getObbPath(String type) {
        String mainObbFileName = "";
        Context context = getContext();
        String packageName = context.getPackageName();
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File obbDir = Environment.getExternalStorageDirectory();
            File expPath = new File(obbDir.toString()
                    + "/Android/obb/" + packageName);
            Log.d("CatalogFragment", "expPath =  " + expPath);
            if(expPath.exists()){
                // For type patch and package p, the path is <external
                // storage>/Android/obb/p/patch.150.p.obb.
                mainObbFileName = expPath + File.separator + type + "." + 150 + "." + packageName + ".obb";
                if (!(new File(mainObbFileName).isFile())) {
                    mainObbFileName = "";
                }
            }
        }

        return mainObbFileName;
    }

    /**
     * Nothing is fetched here. The host is told of the choice through its callbacks in this fixed
     * order, with the id passed to setMapId and the localized name passed to refreshMapForCategory.
     */
    private void showMapCategory(final String mapId, String mapNameWithLanguage) {
        callback.disableTouristMode();
        callback.clearSearchState();
        callback.closeSearchView();
        callback.setMapId(mapId);
        callback.refreshMapForCategory(true, mapNameWithLanguage);
    }

    private void loadHistory() {
        // The table is created first if absent, then read newest first by _id descending.
        EasySearchHistoryTable historyTable = new EasySearchHistoryTable(getContext());
        historyTable.createTableIfNotExists();
        recentHistory = historyTable.select(historyTable.ALL_COLUMNS, "_id DESC");
        historyTable.closeDatabase();
    }

    /**
     * Uses the same host sequence as showMapCategory, but the server id goes to setFromSearchServerId and the
     * chain ends with refreshMapForOnePoint.
     */
    private void showServerPoint(final String serverId) {
        callback.disableTouristMode();
        callback.clearSearchState();
        callback.closeSearchView();
        callback.setFromSearchServerId(serverId);
        callback.refreshMapForOnePoint();
    }


    private void showHistoryList() {
        HistoryListAdapter adapter = new HistoryListAdapter(getContext(), recentHistory);
        listView.setAdapter(adapter);
    }



    /**
     * This method and showDownloadButton do nothing until addDownloadButton has created the
     * footer.
     */
    private void hideDownloadButton() {
        if(downloadButtonContainer != null) {
            downloadButtonContainer.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton() {
        if(downloadButtonContainer != null) {
            downloadButtonContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The footer is added only once. onCreateView adds it before calling loadMapList, which then
     * sees a non-null container and only shows it.
     */
    private void addDownloadButton() {
        if(listView != null ) {
            Log.d("CatalogFragment", "addDownloadDataButton");
            LayoutInflater inflater
                    = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.download_data, listView, false);
            downloadButtonContainer = (LinearLayout) view.findViewById(R.id.download_data_container);
            Button downloadDataBtn = (Button) view.findViewById(R.id.download_data_btn);
            downloadDataBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CatalogFragment", "onClick");


                    if(hasEnoughSpace()) {
                        // The update flag is stored before StartActivity is launched, so it is
                        // already in place when that activity starts.
                        preferences.saveIntPreferences("is_db_need_update", 1);
                        Intent intent = new Intent(getContext(), StartActivity.class);
                        startActivity(intent);
                    } else {
                        showInsufficientSpaceError();
                    }
                }
            });

            listView.addFooterView(view);
        }
    }

    private void showInsufficientSpaceError() {
        long dataFileSize = getExpansionFileSize();
        long bytesAvailable = getFreeSpace();
        // Sizes are whole megabytes by integer division, so 1572864 bytes shows as 1.
        Toast.makeText(getContext(), "Error. No free space. You have: " + bytesAvailable/1024/1024 + ". You need: " + dataFileSize/1024/1024 + ".", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns 0 when the patch file is absent, so hasEnoughSpace then passes whenever free space
     * is 0 or more.
     */
    private long getExpansionFileSize() {
        String mainObbFileFullPath = getObbPath("patch");
        Log.d("CatalogFragment", "expansionPath: " + mainObbFileFullPath);
        long dataFileSize = 0;
        if(!mainObbFileFullPath.isEmpty()) {
            File dataFile = new File(mainObbFileFullPath);
            if(dataFile.exists()) {
                dataFileSize = dataFile.length();
            }
        }

        return dataFileSize;
    }

    /**
     * Free bytes are block size times available blocks, e.g. 4096 × 262144 = 1073741824 bytes.
     * When storage is not mounted, a toast is shown and 0 is returned.
     */
    private long getFreeSpace() {
        long bytesAvailable = 0;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesPerBlock = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            bytesAvailable = bytesPerBlock * availableBlocks;
        }
        else {
            Toast.makeText(getContext(), "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
        }

        return bytesAvailable;
    }

    private boolean hasEnoughSpace() {
        long dataFileSize = getExpansionFileSize();
        long bytesAvailable = getFreeSpace();

        Log.d("CatalogFragment", "fileDataSize: " + dataFileSize/1024/1024);
        Log.d("CatalogFragment", "bytesAvailable: " + bytesAvailable/1024/1024);

        // Equal sizes count as enough space.
        return  (bytesAvailable >= dataFileSize);

    }

    /**
     * The selection is cleared first so that loadMapList returns to the first level.
     */
    private void resetView() {
        reset();
        loadMapList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.catalog_fragment_up_button_layout:
                resetView();
                break;

            default:
                break;
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        Log.d("CatalogFragment", "onCreateView");

        // Resize mode shrinks the window for the soft keyboard instead of letting the keyboard
        // cover the list.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle b = getArguments();
        if(b != null)
            language = b.getString("lang", "en");

        View view = inflater.inflate(R.layout.catalog_fragment,
                container,
                false);

        LinearLayout container_ll = (LinearLayout) view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = (ListView) view.findViewById(R.id.catalog_fragment_listView);

        container_ll.setPadding(0, this.headerHeight, 0, 0);

        // History is loaded here, before the click handler and the picker branch that read
        // recentHistory.
        loadHistory();
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // History rows are used when the switch is on, when no catalog list has been
                // loaded, or in picker mode. Otherwise the position indexes the catalog rows.
                if(modeSwitch.isChecked() || mapIdList == null || pickerMode) {
                    if(recentHistory != null) {
                        HashMap<String, String> item = recentHistory.get(position);
                        if(item != null) {
                            String mapId = item.get("map_id");
                            String serverId = item.get("server_id");
                            String mapNameWithLanguage = item.get("map_name_" + language);


                            Log.d("CatalogFragment", "mapId = " + mapId);
                            Log.d("CatalogFragment", "serverId= " + serverId);

                            // A history entry can carry both ids, and each non-empty one is
                            // handled, so one tap can trigger both actions.
                            if(mapId != null && !mapId.isEmpty())
                                showMapCategory(mapId, mapNameWithLanguage);
                            if(serverId != null && !serverId.isEmpty()) {
                                if(pickerMode) {
                                    String latitudeSer = item.get("latitude");
                                    String longitudeSer = item.get("longitude");
                                    String mapName = item.get("name");
                                    callback.setRoutePoint(latitudeSer, longitudeSer, mapName, showOnMap);
                                } else {
                                    showServerPoint(serverId);
                                }
                            }
                        } else {
                            // A position with no history entry is reported as empty history.
                            Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    HashMap<String, String> item = mapIdList.get(position);
                    String mapId = item.get("map_id");
                    String mapNameWithLanguage = item.get("map_name_" + language);
                    selectMap(mapId, mapNameWithLanguage);
                }
            }
        });

        // modeSwitch and upButtonLayout must be found before loadMapList runs below, since it sets
        // their visibility.
        upButtonLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);

        modeSwitch = (Switch) view.findViewById(R.id.catalog_fragment_switch);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("CatalogFragment", "isChecked = " + b);
                // The switch label names the mode the next toggle leads to: directory while
                // history is shown, history while the catalog is shown.
                if (b) {
                    modeSwitch.setText(getString(R.string.directory));
                    showHistoryList();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    loadMapList();
                }
            }
        });

        appId = new Settings().getAppId(getContext());
        // A stored hash per app id marks the database as present; an empty value adds the download
        // footer.
        String DB_HASH_KEY = "sqlite_hash_" + appId;
        String currentDBHash = preferences.loadStringPreferences(DB_HASH_KEY);
        Log.d("CatalogFragment", "Hash: " + currentDBHash);
        if(currentDBHash.isEmpty())
            addDownloadButton();

        // pickerMode must already be set here; otherwise the catalog is loaded and the switch is
        // offered.
        if(pickerMode) {
            modeSwitch.setVisibility(View.GONE);
            showHistoryList();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            loadMapList();
        }

        return view;
    }


    /**
     * Moves back to the first level on the next loadMapList call; it does not reload the list by
     * itself.
     */
    public void reset() {
        selectedMapId = null;
        topLevel = false;
    }

    public void setHeaderHeight(int height) {
        Log.d("CatalogFragment", "height = " + height);
        this.headerHeight = height;
    }

    /**
     * Passed through to trackEvent for history taps in picker mode.
     */
    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    /**
     * Without the first-level table, the adapter gets whatever mapIdList already holds, possibly
     * null, and the download footer is added or shown.
     */
    public void loadMapList() {
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(getContext(), "CatalogFragment");
        MapListFirst mapListFirst = new MapListFirst(getContext(), dbFileName);
        Log.d("CatalogFragment", "Is exist: " + mapListFirst.isTableExistsWithoutCreating());
        MapListAdapter adapter;

        if (mapListFirst.isTableExistsWithoutCreating()) {
            if (selectedMapId == null) {
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
                // Both the column list and the sort use the language suffix, e.g. map_name_en
                // sorted ascending for en.
                mapIdList = mapListFirst.select(new String[]{"map_id", "map_name_" + language}, "map_name_" + language + " ASC");
                Log.d("CatalogFragment", "mapIdes.size(): " + mapIdList.size());
                mapListFirst.closeDatabase();

                topLevel = true;
                adapter = new MapListAdapter(getContext(), mapIdList, language);
                showDownloadButton();
            } else {
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);
                MapList mapList = new MapList(getContext(), dbFileName);
                // Selects only children of the chosen first-level entry, matched on map_id_first;
                // the footer is hidden at this level.
                mapIdList = mapList.select(new String[]{"map_id", "map_name_" + language},
                        "map_id_first=?", new String[]{selectedMapId}, "map_name_" + language + " ASC");
                mapList.closeDatabase();

                topLevel = false;
                adapter = new MapListAdapter(getContext(), mapIdList, language);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + mapIdList);
            adapter = new MapListAdapter(getContext(), mapIdList, language);
            if(downloadButtonContainer == null) {
                addDownloadButton();
            }else {
                showDownloadButton();
            }
        }



        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
    }

    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }


    //callbacks

    @Override
    public void onAttach(Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement TrackingListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            callback = (TrackingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onCatalog");
        }
    }
}
