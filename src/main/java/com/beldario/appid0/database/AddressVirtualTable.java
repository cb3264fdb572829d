/*
 * Binds the addr_search_virtual table to a database opened through DbContext, with no create
 * statement of its own.
 */
package com.beldario.appid0.database;

import android.content.Context;

/**
 * Every query goes through DbManager against the table name below, so the table must already be in
 * the file.
 */
public class AddressVirtualTable extends DbManager {

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "addr_search_virtual";
    }

    public AddressVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }
}
