/*
 * List adapter for history entries, showing each entry's "name" value in a history_fragment row.
 * An empty SparseArray yields a single empty_view placeholder row; the array itself must be
 * non-null.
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

public class HistoryListAdapter extends BaseAdapter {

    private Context context;

    private SparseArray<HashMap<String, String>> items;

    private TextView titleView;

    public HistoryListAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // An empty array still reports one row for the placeholder. For example, 0 entries gives 1
        // row and 3 entries gives 3 rows.
        return items.size() == 0 ? 1 : items.size();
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

        if (items.size() == 0) {
            return inflater.inflate(R.layout.empty_view, parent, false);
        } else {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.history_fragment, parent, false);

            titleView = (TextView) convertView.findViewById(R.id.history_fragment_title);
            // The position is looked up as a SparseArray key, so entries are expected under keys 0
            // to size-1.
            Object name = items.get(position).get("name");

            if (name != null) {
                titleView.setText(name.toString());
            }
        }
        return convertView;
    }

}
