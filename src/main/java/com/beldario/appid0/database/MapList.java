/*
 * Helper for map_list, holding a map id, name and icon per row, in a database opened through
 * DbContext at version 1.
 */
package com.beldario.appid0.database;

import android.content.Context;

public class MapList extends DbManager {
    public MapList(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {

        // Runs only through createTable, or through onCreate when the file is user_db.sqlite.
        return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
    }

    @Override
    public String getTableName() {
        return "map_list";
    }
}
