/*
 * List adapter that shows map names from a SparseArray of string maps, reading each name under
 * "map_name_" plus the language code. When the array is null, it reports one row and inflates
 * empty_view for it, so the list shows a placeholder instead of nothing.
 */
package com.beldario.appid0.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid0.R;

import java.util.HashMap;

public class MapListAdapter extends BaseAdapter {

    private Context context;

    private SparseArray<HashMap<String, String>> items;

    private TextView titleView;

    private String languageCode = "en";

    public MapListAdapter(Context context, SparseArray<HashMap<String, String>> items, String languageCode) {
        this.context = context;
        this.items = items;
        this.languageCode = languageCode;
    }

    @Override
    public int getCount() {
        // A null array still counts one row, the placeholder built in getView.
        if (items == null)
            return 1;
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

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (items == null) {
            return inflater.inflate(R.layout.empty_view, parent, false);
        } else {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.search_poi_categories_item, parent, false);

            titleView = (TextView) convertView.findViewById(R.id.search_poi_categories_item_title);
            // The position is used as a SparseArray key, so keys are expected to run 0 to size-1.
            // With languageCode "de", the key read is "map_name_de".
            Object mapName = items.get(position).get("map_name_" + languageCode);

            if (mapName != null) {
                titleView.setText(mapName.toString());
            }
        }

        return convertView;
    }

}
