/*
 * Helper for the easy_search_history table in user_db.sqlite, which keeps a searched place's name,
 * address, server id, latitude, longitude and map id, all as text. Opening at
 * Settings.USER_DB_VERSION lets DbManager create the table in a new file and run its upgrade
 * steps.
 */
package com.beldario.appid0.database;

import android.content.Context;

import com.beldario.appid0.helper.Settings;

/**
 * Search results table
 */
public class EasySearchHistoryTable extends DbManager {

    /**
     * Matches the create statement's columns in order, so passing it to select returns whole rows.
     */
    public final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

    @Override
    public String getCreateTable() {
        return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "easy_search_history";
    }

    public EasySearchHistoryTable(Context context) {

        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }
}
