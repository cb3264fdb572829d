/*
 * A screen listing the current app's favourite points. It selects user rows with favorite 1 and
 * this app id, ordered by id, and sorts them with MapHelper. If any are found it shows them
 * through a MarkersAdapter; otherwise it shows the empty-state tip.
 */
package com.beldario.appid0.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends DrawerActivity{
    @Override
    public void setActionBarTitle(){

    }

    @Override
    public void setTag(){
        TAG = "FavoriteListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);
        TextView emptyText = (TextView)findViewById(R.id.map_listView_no_user_markers_tip);
        ListView listView = (ListView)findViewById(R.id.map_listView);
        // Clears the list's padding so rows fill the full width and height of the screen.
        listView.setPadding(0, 0, 0, 0);
        UserTable usersTable = new UserTable(this);
        Settings settings=new Settings();
        String appId=settings.getAppId(this);
        SparseArray<HashMap<String, String>> data = usersTable.select(
                new String[] {"latitude", "longitude", "name", "icon_url",
                        "server_id", "more_info_url", "favorite", "id",
                        "map_id", "map_name", "author"},
                "favorite=? AND app_id=?", new String[] {"1",appId}, null, null, "id", null);
        // A null result and an empty result both show the tip and leave the list without an
        // adapter.
        if (data != null && data.size() > 0){
            emptyText.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            MarkersAdapter markersAdapter = new MarkersAdapter(this, mapHelper.sortData(null, data), null, null);
            listView.setAdapter(markersAdapter);
        } else{
            emptyText.setVisibility(View.VISIBLE);
        }
        usersTable.closeDatabase();
    }


}
