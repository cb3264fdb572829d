/*
 * Binds the map_list_first table to a database opened through DbContext at version 1.
 */
package com.beldario.appid0.database;

import android.content.Context;

/**
 * Rows are read and written through the inherited DbManager methods.
 */
public class MapListFirst extends DbManager {
    public MapListFirst(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getTableName() {
        return "map_list_first";
    }
}
