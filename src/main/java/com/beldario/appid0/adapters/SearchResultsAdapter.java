/*
 * Adapter for search result rows in the action_bar_search layout. Each row gets an icon by kind
 * (history entry, place without a map_id, or map item) and a title that falls back from name to
 * address to raw coordinates. When a current location was supplied, the row also shows the
 * straight-line distance, in miles for US or GB locales and in kilometres elsewhere.
 */
package com.beldario.appid0.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid0.R;

import java.util.HashMap;
import java.util.Locale;

public class SearchResultsAdapter extends BaseAdapter {

    private Context context;

    private SparseArray<HashMap<String, String>> items;

    private Location currentLocation = null;

    public SearchResultsAdapter(Context context,
                                SparseArray<HashMap<String, String>> items,
                                Location l) {

        this.context = context;
        this.items = items;
        this.currentLocation = l;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d("SearchAdapter", "getView = " + position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.action_bar_search, parent, false);

        TextView titleView = (TextView) convertView.findViewById(R.id.action_bar_search_tv);
        ImageView icon = (ImageView) convertView.findViewById(R.id.action_bar_search_icon);

        // The position is used as a SparseArray key, so results are expected under keys 0 to
        // getCount()-1.
        HashMap<String, String> data = items.get(position);
        String mapId = data.get("map_id");
        String name = data.get("name");
        String address = data.get("address");
        String latitude = data.get("latitude");
        String longitude = data.get("longitude");

        // Only the exact string "1" marks a history entry.
        boolean is_history = data.get("is_history").equals("1");

        // The history flag takes precedence. An empty map_id marks a plain place, and any other
        // map_id gets the layers icon.
        if (is_history) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
        } else if (mapId.equals("")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
        } else {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
        }

        // The title falls back in order. For example, with an empty name and an empty address, it
        // shows "52.1,4.3".
        if (!name.equals("")) {
            titleView.setText(name);
        } else if (!address.equals("")) {
            titleView.setText(address);
        } else {
            titleView.setText(latitude + "," + longitude);
        }

        // Without a current location, the distance TextView is left untouched.
        if (currentLocation != null) {

            // unparsable coordinates fall back to 0
            double lat = 0;
            try {
                if (latitude != null)
                    lat = Double.parseDouble(latitude);

            } catch (NumberFormatException nfe) {
            }

            double lng = 0;
            try {
                if (longitude != null)
                    lng = Double.parseDouble(longitude);

            } catch (NumberFormatException nfe) {
            }

            TextView distance = (TextView) convertView.findViewById(R.id.action_bar_search_dis);

            // Only the coordinates matter for distanceTo, so the provider name is left empty.
            Location c = new Location("");
            c.setLatitude(lat);
            c.setLongitude(lng);

            // distanceTo returns metres.
            float dis = this.currentLocation.distanceTo(c);

            // For example, 5000 m becomes 5 km, then 3.107 miles after dividing by 1.609344, and
            // "%.0f" shows "3". Other locales would show "5".
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                dis /= 1000;
                dis /= 1.609344;

                distance.setText(String.format("%.0f", dis) + " "  + context.getString(R.string.default_mills));
            } else {
                distance.setText(String.format("%.0f", (dis / 1000)) + " "  + context.getString(R.string.default_kilometers));
            }

        }

        return convertView;
    }
}
