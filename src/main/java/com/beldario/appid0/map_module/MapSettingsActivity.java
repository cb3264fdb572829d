/*
 * Shows the map settings screen: a list with a single entry, the map type setting, whose row and
 * selection dialog are handled by MapSettingsAdapter.
 */
package com.beldario.appid0.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;

public class MapSettingsActivity extends DrawerActivity {

    final String LOG_TAG = "MapSettingsActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.map_settings_activity);
        // The adapter's getView fills only position 0, so this array holds exactly that one title.
        String[] map_settings = new String[]{ getString(R.string.map_settings_type) };
        ListView listView = (ListView) findViewById(R.id.map_settings_lv);
        MapSettingsAdapter mapSettingsAdapter;
        mapSettingsAdapter = new MapSettingsAdapter(this, map_settings);
        listView.setAdapter(mapSettingsAdapter);
    }

    @Override
    public void setTag() {
        // Assigns this screen's log tag to the inherited TAG field.
        TAG = LOG_TAG;
    }

    @Override
    public void setActionBarTitle() {
    }
}
