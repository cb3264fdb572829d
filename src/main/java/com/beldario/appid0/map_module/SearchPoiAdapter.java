/*
 * Binds search results to list rows, where each entry of the SparseArray is one row keyed by its
 * position. Entries with a map_name are drawn as category rows that open that map through
 * IntentChooser. All other entries are markers, shown with their name, their map's name looked up
 * in MapList, a distance in kilometres or miles, and a favourite flag. Clicking a marker row
 * returns its coordinates, name and server id to the hosting SearchActivity as RESULT_OK, resets
 * the saved last camera position in preferences, and closes the activity.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.appid0.helper.IntentChooser;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter {
    final String LOG_TAG = "SearchPoiAdapter";
	Context context;
    /**
     * These view fields are rebound to the current row on every getView call; the click listeners
     * capture locals, so later binds do not change what an earlier row reports.
     */
    TextView title;
    TextView cite;
    TextView typeText;
    /**
     * getView reads array.get(i) by key, so keys must run from 0 to size-1; a missing key leaves
     * the row's recycled view unbound.
     */
    SparseArray<HashMap<String, String>> array;
    DbManager mapList;
    StateListDrawable states;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    ImageView favoriteBookmark;
    String mainDbFileName = "";

    public SearchPoiAdapter(Context context, SparseArray<HashMap<String, String>> array){
        this.context = context;
        this.array = array;
        Settings settings = new Settings();
        // Resolved once here and reused for every MapList opened while binding marker rows.
        mainDbFileName = settings.getDbFileName(context, LOG_TAG);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are not exposed as items or ids; the click listener set on each row in getView does
        // the work instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null){
            convertView = inflater.inflate(R.layout.search_poi_item, null);
        }
        // A new selector is built for every bind, so recycled rows never share drawable state.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);

        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        // The empty state set matches any state, so it must be added last; the selector picks the
        // first matching entry and would otherwise never show the lavender pressed or focused
        // colour.
        states.addState(new int[]{}, normalSd);
        convertView.setBackgroundDrawable(states);

        title = (TextView) convertView.findViewById(R.id.search_poi_title);
        cite = (TextView) convertView.findViewById(R.id.search_poi_cite);
        typeText = (TextView) convertView.findViewById(R.id.search_poi_type);
        favoriteBookmark = (ImageView) convertView.findViewById(R.id.search_poi_favorite);
        // An absent entry returns the view as is, possibly still showing a recycled row.
        final HashMap<String, String> item = array.get(i);
        if(item != null){
            final Object mapName = item.get("map_name");
            // Only category rows carry map_name, which selects between the two layouts below.
            if(mapName == null) {
                // The database is opened and closed once per marker row bound, to resolve the map
                // name for this marker's map_id.
                mapList = new MapList(context, mainDbFileName);
                TitleColorStore titleColorStore = new TitleColorStore(context);
                if (mapList.isTableExists()) {
                    Log.d(LOG_TAG, "mapId= " + item.get("map_id"));
                    String[] fields = {"map_name"};
                    SparseArray<HashMap<String, String>> result = mapList.select(fields, "map_id=?", new String[]{item.get("map_id")}, null, null, null, null);
                    mapList.closeDatabase();
                    // When no map matches, the label is hidden so a recycled row does not show a
                    // stale map name.
                    if (result != null && result.size() > 0) {
                        String mapNameObj = result.get(0).get("map_name");
                        typeText.setText(mapNameObj);
                        typeText.setTextColor(titleColorStore.getTitleColor());
                        typeText.setVisibility(View.VISIBLE);
                    }
                    else {
                        typeText.setVisibility(View.GONE);
                    }
                }

                final Object name = item.get("name");
                if (name != null) {
                    title.setText(name.toString());
                    title.setTextSize(16f);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                }
                final Object distanceObj = item.get("distance");
                // An empty distance string clears the text; any other value must parse as a float,
                // or parseFloat throws.
                if (distanceObj != null && !distanceObj.toString().equals("")) {
                    float dist = Float.parseFloat(distanceObj.toString());
                    cite.setVisibility(View.VISIBLE);
                    /**
                     * Check distance type (m, km)
                     * If US or UK then units of calculation - mile
                     */
                    if (!Locale.getDefault().getCountry().equals("US") && !Locale.getDefault().getCountry().equals("GB")) {
                        cite.setText(String.format("%.2f", dist) + " " + context.getString(R.string.default_kilometers));
                    } else {
                        // The distance is treated as kilometres and divided by 1.609344 km per
                        // mile: 8.04672 becomes 5.00 with the mile unit. Formatting uses the
                        // default locale, so the decimal separator follows the device.
                        float milesDistance = (float) (dist / 1.609344);
                        cite.setText(String.format("%.2f", milesDistance) + " " + context.getString(R.string.default_mills));
                    }
                } else {
                    cite.setText("");
                }
                final String favorite = item.get("favorite");
                // The flag shows only for the value 1; a non-empty, non-numeric string makes
                // Integer.valueOf throw NumberFormatException.
                if (favorite != null && !favorite.equals("") && Integer.valueOf(favorite) == 1) {
                    favoriteBookmark.setVisibility(View.VISIBLE);
                } else {
                    favoriteBookmark.setVisibility(View.GONE);
                }
                // Both coordinates are parsed while binding, so a missing or non-numeric value
                // fails here rather than on click.
                final double latitude = Double.valueOf(item.get("latitude"));
                final double longitude = Double.valueOf(item.get("longitude"));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("name", name.toString());
                        intent.putExtra("search_server_id", item.get("server_id"));
                        // The cast requires the adapter's context to be a SearchActivity, which is
                        // how SearchPoiFragment builds it.
                        SearchActivity searchActivity = (SearchActivity) context;
                        searchActivity.setResult(Activity.RESULT_OK, intent);
                        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
                        // The last latitude, longitude and zoom preferences are overwritten with
                        // 0, so the stored camera position is replaced whenever a search result is
                        // picked.
                        myPreferencesManager.saveFloatPreferences("last_latitude", 0);
                        myPreferencesManager.saveFloatPreferences("last_longitude", 0);
                        myPreferencesManager.saveIntPreferences("last_zoom", 0);
                        searchActivity.finish();
                    }
                });
            }
            else{
                // The item is category
                title.setText(mapName.toString());
                // Category rows use a larger regular title and hide the distance, map label and
                // favourite views that a recycled marker row may still show.
                title.setTextSize(20f);
                title.setTypeface(Typeface.DEFAULT);
                cite.setVisibility(View.GONE);
                typeText.setVisibility(View.GONE);
                favoriteBookmark.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands the category's map_id and name to IntentChooser; unlike marker
                        // rows, this does not finish the activity here.
                        new IntentChooser(context, "map", item.get("map_id"), mapName.toString());
                    }
                });
            }
        }

        return convertView;
    }
}
