/*
 * Helper for the easy_search table in user_db.sqlite, which holds search results with name,
 * address, server id, coordinates, map id and an is_history flag. It opens at
 * Settings.USER_DB_VERSION, so DbManager's create and upgrade logic applies to it.
 */
package com.beldario.appid0.database;

import android.content.Context;

import com.beldario.appid0.helper.Settings;

/**
 * Searches results table
 */
public class EasySearchTable extends DbManager {

    /**
     * The same as the history table's columns plus is_history; select needs each of these names to
     * exist in the table.
     */
    public final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"};

    @Override
    public String getCreateTable() {
        return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "easy_search";
    }

    public EasySearchTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }
}
