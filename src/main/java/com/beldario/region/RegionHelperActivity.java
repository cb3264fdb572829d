/*
 * Region picker that shows one expandable-list row per region read from relations2.json in the
 * app's files folder. onResume tries to read the list at once. If the file is missing or
 * unreadable it shows the spinner, starts BinderService and polls once a second through the
 * handler until a read succeeds; onPause stops the polling. Each successful read rebuilds the
 * rows, marks the current region and moves the region around or nearest to the last known location
 * to the top. Subclasses supply the current region, location, database check, logging and what a
 * tapped region does, and must call setDbFile before the first onResume and setWorkDir before a
 * row is tapped.
 */
package com.beldario.region;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.services.BinderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Region picker. Lists the regions of relations2.json (an array of name, id and the box
 * coordinate_1..4 = min longitude, min latitude, max longitude, max latitude), which BinderService
 * downloads into the files folder. The current region is marked, the region around (or nearest to)
 * the last known location is offered on top, and a tapped row goes to selectRegion.
 */
public abstract class RegionHelperActivity extends AppCompatActivity {

    /**
     * Compared as a string with each row's id, and only consulted when hasDatabase accepts the
     * current database path.
     */
    public abstract String getCurrentRegionId();

    protected abstract void logAction(String name);

    public abstract void selectRegion(String id, String name);

    protected abstract void logEvent(String event, String param, String value);

    protected abstract Location getLastLocation();

    /**
     * Receives the absolute path of dbFile; false leaves currentId empty, so no row gets the place
     * icon.
     */
    protected abstract boolean hasDatabase(String dbFilename);

    /**
     * Read in onCreate, so a subclass has to assign it before super.onCreate runs; left at 0 it
     * gives a fully transparent bar.
     */
    protected int actionBarColor;

    /** Database of the current region; its row is marked only while hasDatabase says it is there. */
    private File dbFile;
    /** Folder the picked region's data is installed into. */
    private String workDir;

    /**
     * Rows in display order. Only entries with both id and name are kept, so getGroupView and the
     * click handler can call toString on those two values without a null check.
     */
    private final ArrayList<JSONObject> regions = new ArrayList<>();
    /**
     * An empty string marks no row, because every kept region has an id.
     */
    private String currentId = "";
    private String nearestId = "";
    private ProgressBar progressBar;
    private final RegionAdapter adapter = new RegionAdapter();
    /**
     * Created while the activity is built on the main thread, so the polled reads and the view
     * updates they make run there.
     */
    private final Handler handler = new Handler();

    /** Polls until BinderService has written the list. */
    private final Runnable waitForRegions = new Runnable() {
        @Override
        public void run() {
            if (!showRegions()) {
                // Reschedules itself one second later until the list has been read.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setDbFile(File dbFile) {
        this.dbFile = dbFile;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    /**
     * Returns false while the list file is missing or not completely written.
     */
    private boolean showRegions() {
        Object json;
        // Any read or parse error counts as not ready yet and leaves the rows from the previous
        // read on screen; a half-written file normally fails to parse.
        try {
            json = new JSONParser().parse(FileUtils.readFileToString(new File(getFilesDir(), "relations2.json")));
        } catch (IOException e) {
            return false;
        } catch (ParseException e) {
            return false;
        }

        // Cleared before refilling, so a second successful read in a later onResume does not
        // duplicate rows.
        regions.clear();
        for (Object item : (JSONArray) json) {
            JSONObject region = (JSONObject) item;
            if (region.get("id") != null && region.get("name") != null) {
                regions.add(region);
            }
        }

        currentId = hasDatabase(dbFile.getAbsolutePath()) ? getCurrentRegionId() : "";
        // Searches the freshly filled list, so the offered region is always one of the rows.
        JSONObject nearest = findNearest(getLastLocation());
        nearestId = "";
        if (nearest != null) {
            nearestId = nearest.get("id").toString();
            // The region is moved, not copied: remove takes out that entry and it is reinserted at
            // index 0, so it appears once, on top.
            regions.remove(nearest);
            regions.add(0, nearest);
            logEvent("region", "nearest", nearestId);
        }

        // Hiding the spinner here covers both the immediate read and the polled one.
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * The region whose box holds the location, otherwise the one whose box centre is closest.
     */
    private JSONObject findNearest(Location location) {
        // Without a known location no region is offered and the list keeps the file's order.
        if (location == null) {
            return null;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        JSONObject nearest = null;
        // Starts at the largest float so the first region with all four coordinates always becomes
        // the first candidate.
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (JSONObject region : regions) {
            Object coord1 = region.get("coordinate_1");
            Object coord2 = region.get("coordinate_2");
            Object coord3 = region.get("coordinate_3");
            Object coord4 = region.get("coordinate_4");
            // A region missing any corner can't be placed, so it is never offered, though it stays
            // in the list.
            if (coord1 == null || coord2 == null || coord3 == null || coord4 == null) {
                continue;
            }
            // Going through toString accepts both JSON numbers and numeric strings; a non-numeric
            // value throws NumberFormatException.
            double minLongitude = Double.valueOf(coord1.toString());
            double minLatitude = Double.valueOf(coord2.toString());
            double maxLongitude = Double.valueOf(coord3.toString());
            double maxLatitude = Double.valueOf(coord4.toString());
            // Strict comparisons: a point exactly on an edge is outside. The first containing box
            // in list order wins at once, so overlapping boxes resolve by file order.
            if (minLongitude < longitude && longitude < maxLongitude && minLatitude < latitude && latitude < maxLatitude) {
                return region;
            }
            // Distance in metres to the box centre, latitude first; for a box from longitude 10 to
            // 12 and latitude 50 to 52 the centre is latitude 51, longitude 11.
            Location.distanceBetween(latitude, longitude, (minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2, distance);
            // Strictly less, so on a tie the earlier region in the list is kept.
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = region;
            }
        }
        return nearest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.new_binder_progress);
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.new_binder_listview);
        // Rows have no children, so the expand arrow is hidden.
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groupPosition indexes regions directly, as getGroup does, so the top row is the
                // offered region when one was found.
                JSONObject region = regions.get(groupPosition);
                String regionId = region.get("id").toString();
                logAction(regionId.equals(nearestId) ? "region_nearest_click" : "region_list_click");
                // Creates the install folder and its parents before selectRegion; an existing
                // folder is fine because the result is ignored.
                new File(workDir).mkdirs();
                selectRegion(regionId, region.get("name").toString());
                // Returning true consumes the tap, so the list does not try to expand the
                // childless group.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume without a readable list starts BinderService again and begins a new polling
        // round, the first read one second later.
        if (!showRegions()) {
            progressBar.setVisibility(View.VISIBLE);
            startService(new Intent(this, BinderService.class));
            handler.postDelayed(waitForRegions, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the polling would go on reading the file while the screen is hidden.
        handler.removeCallbacks(waitForRegions);
    }

    /**
     * One row per region, without children; the current region and the offered one carry an icon.
     */
    private class RegionAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return regions.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return regions.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions and hasStableIds is false, because moving the offered region to
            // the top shifts every row.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled row is reused, so the icon state below is set on every branch.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.binder_listview_item, parent, false);
            }
            JSONObject region = regions.get(groupPosition);
            String regionId = region.get("id").toString();

            TextView textView = (TextView) convertView.findViewById(R.id.binder_listview_item_text);
            textView.setText(region.get("name").toString());

            ImageView imageView = (ImageView) convertView.findViewById(R.id.binder_listview_item_icon);
            // The current region takes precedence: when it is also the nearest, only the place
            // icon shows.
            if (regionId.equals(currentId)) {
                imageView.setImageResource(R.drawable.ic_place_black_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else if (regionId.equals(nearestId)) {
                imageView.setImageResource(R.drawable.ic_my_location_black_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row's layout stays the
                // same with or without an icon.
                imageView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
