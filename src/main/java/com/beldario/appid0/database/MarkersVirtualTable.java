/*
 * Helper for markers_virtual, an FTS4 full-text table over marker name, latitude, longitude and
 * server id in a database opened through DbContext.
 */
package com.beldario.appid0.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

    @Override
    public String getCreateTable() {
        // IF NOT EXISTS makes createTable succeed when the table is already there; unicode61
        // tokenizes names for full-text matching.
        return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
                "server_id INTEGER, " +
                "tokenize=unicode61)";
    }

    @Override
    public String getTableName() {
        return "markers_virtual";
    }

    public MarkersVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    public void insertDataToVirtualTable() {
        // Copies every markers row into the index in one statement; FTS tables do not deduplicate,
        // so running it twice without delete() first doubles the rows.
        db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
    }
}
