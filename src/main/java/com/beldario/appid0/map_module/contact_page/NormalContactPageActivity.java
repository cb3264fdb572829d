/*
 * Supplies the contact page screen with its records by querying local database tables. When mapId
 * is set it loads every marker of that map. Otherwise it loads a single user point by itemId, or
 * failing that a single marker by serverId. Both table helpers are closed before the result is
 * returned.
 */
package com.beldario.appid0.map_module.contact_page;

import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Settings;

import java.util.HashMap;

public class NormalContactPageActivity extends ContactPageActivity {

    final String LOG_TAG = "NormalContactPageAct";

    @Override
    public void setTag(){
        TAG = LOG_TAG;
    }

    @Override
    protected SparseArray<HashMap<String,String>> getAllMarkers(){
        SparseArray<HashMap<String,String>> result;
        String dbTablesFileName = new Settings().getDbFileName(this, LOG_TAG);
        MarkersTable markersTable = new MarkersTable(this,dbTablesFileName);
        UserTable userTable = new UserTable(this);

        String[] ACTUAL_COLUMNS = {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id",
                "map_id", "author", "gallery_author", "gallery", "user_point",
                "address", "description", "tel_ext", "website", "email", "opening_hours", "descriptionAuthor", "descriptionUrl",
                "ratingPlus", "ratingMinus"};

        String[] ACTUAL_COLUMNS_USER = {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id",
                "map_id", "author", "gallery_author", "gallery", "user_point",
                "address", "description"};

        String order = "id";

        // An itemId of -1 means no user point was given, so the lookup falls back to the marker
        // with the given serverId.
        if (mapId == null || mapId.equals("")){
            if (itemId != -1){
                result = userTable.select(ACTUAL_COLUMNS_USER,"id=?", new String[]{String.valueOf(itemId)}, null, null, order, null);
            }else {
                Log.d(LOG_TAG,"server id = "+serverId);
                result = markersTable.select(ACTUAL_COLUMNS_USER,"server_id=?", new String[]{serverId}, null, null, order, null);
            }
        }else {
            result = markersTable.select(ACTUAL_COLUMNS,"map_id=?", new String[]{mapId}, null, null, order, null);
        }

        // Both helpers are closed here even though each branch queries only one of them.
        markersTable.closeDatabase();
        userTable.closeDatabase();

        return result;
    }

    @Override
    public void setActionBarTitle() {}
}
