/*
 * Binds the addr_search table to a database opened through DbContext; it supplies no create
 * statement of its own.
 */
package com.beldario.appid0.database;

import android.content.Context;

/**
 * Pass the database name as Settings.isDbPath expects, since DbContext decides from it where the
 * file is opened.
 */
public class AddressTable extends DbManager {

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "addr_search";
    }

    public AddressTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }
}
