/*
 * Helper over the markers table of a database opened through DbContext. Its create statement lists
 * place fields such as name, coordinates, map name and id, address, gallery and favorite,
 * recommended and updated flags. Rows go through DbManager's select, insert and update.
 */
package com.beldario.appid0.database;

import android.content.Context;

public class MarkersTable extends DbManager {

    @Override
    public String getCreateTable() {
        // The coordinates are FLOAT NOT NULL, so an insert that lacks either one fails.
        return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
    }

    public MarkersTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getTableName() {
        return "markers";
    }

}
