/*
 * Binds the version table to a database opened through DbContext; it supplies no create statement
 * of its own.
 */
package com.beldario.appid0.database;

import android.content.Context;

/**
 * Reads rows through DbManager against the table name below, so that table must already exist in
 * the file.
 */
public class VersionTable extends DbManager {

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "version";
    }

    public VersionTable(Context context, String dbName){
        super(new DbContext(context), dbName);
    }
}
