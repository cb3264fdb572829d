/*
 * Adapter for the map settings list, where each row shows a setting title with its current value
 * as subtitle; tapping the map type row opens a single-choice dialog. The user's choice is stored
 * as preference "map_setting_type_user", with 1 for raster and 2 for vector. When that preference
 * holds neither value, the subtitle follows "map_setting_type_server", where 0 means raster and
 * any other value vector. Confirming the dialog redraws the list so the subtitle picks up the new
 * value.
 */
package com.beldario.appid0.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {

    Context context;
    String[] settingsList;
    MyPreferencesManager myPreferencesManager;

    public MapSettingsAdapter(Context context, String[] settingsList) {
        super();
        this.context = context;
        this.settingsList = settingsList;
        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        // Gives one row per title passed in, but only position 0 gets content and a click handler
        // in getView.
        return settingsList.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects or ids, so these return null and 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.map_settings_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.map_settings_item_title);
        TextView subTitle = (TextView) convertView.findViewById(R.id.map_settings_item_subtitle);

        switch (position) {

            case 0: {
                    // Captured as final at bind time and used by the dialog below to preselect an
                    // entry.
                    final int userMapType = myPreferencesManager.loadIntPreferences("map_setting_type_user");
                    if (userMapType == 1) {
                        subTitle.setText(context.getString(R.string.map_settings_type_raster));
                    } else if (userMapType == 2) {
                        subTitle.setText(context.getString(R.string.map_settings_type_vector));
                    } else {
                        final int serverMapType = myPreferencesManager.loadIntPreferences("map_setting_type_server");
                        if (serverMapType == 0) {
                            subTitle.setText(context.getString(R.string.map_settings_type_raster));
                        } else {
                            subTitle.setText(context.getString(R.string.map_settings_type_vector));
                        }
                    }
                    title.setText(settingsList[position]);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(settingsList[0]);
                            String[] itemsList = new String[2];

                            itemsList[0] = context.getString(R.string.map_settings_type_raster);
                            itemsList[1] = context.getString(R.string.map_settings_type_vector);

                            // userMapType - 1 maps 1 to raster at index 0 and 2 to vector at index
                            // 1. A stored 0 gives -1, which leaves no entry checked.
                            builder.setSingleChoiceItems(itemsList, userMapType - 1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                Log.d("", "i= "+i);
                                // The choice is saved as index plus one as soon as an entry is
                                // tapped, before OK is pressed.
                                if (i == 0) {
                                    myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
                                } else if (i == 1) {
                                    myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                                }
                                }
                            });
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Redrawing rebinds row 0, which re-reads the saved preference
                                    // into both the subtitle and the captured value.
                                    notifyDataSetChanged();
                                }
                            });
                            builder.show();
                        }
                    });
                }
            break;
        }

        return convertView;
    }
}
