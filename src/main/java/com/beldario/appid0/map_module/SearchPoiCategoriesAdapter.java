/*
 * Lists map categories for the search screen: each row shows one entry's map_name, and a click
 * passes that entry's map_id and name to IntentChooser. Entries are looked up by key with
 * array.get(i), so keys must run from 0 to size-1.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter {
    final String LOG_TAG = "SearchPoiCategories";
    SparseArray<HashMap<String, String>> array;
    Context context;
    TextView title;
    boolean isPrimaryCategory;

    public SearchPoiCategoriesAdapter(Context context, SparseArray<HashMap<String, String>> array, boolean isPrimaryCategory){
        this.context = context;
        this.array = array;
        this.isPrimaryCategory = isPrimaryCategory;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null){
            // Inflating with the parent but attachToRoot false applies the list's layout params
            // without attaching the row itself.
            convertView = inflater.inflate(R.layout.search_poi_categories_item, viewGroup, false);
        }
        title = (TextView) convertView.findViewById(R.id.search_poi_categories_item_title);
        final HashMap<String, String> item = array.get(i);
        // A null map_name leaves the title as recycled, and the click listener below then does
        // nothing.
        final Object name = item.get("map_name");
        if(name != null){
            title.setText(name.toString());
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mapId = item.get("map_id");
                if(name != null)
                    new IntentChooser(context, "map", mapId, name.toString());
            }
        });
        return convertView;
    }
}
