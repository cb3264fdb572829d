/*
 * Helper over the author table of a database opened through DbContext; DbManager runs its create
 * statement only for user_db.sqlite.
 */
package com.beldario.appid0.database;

import android.content.Context;

/**
 * Authors and licenses of markers
 */
public class MarkersLicense extends DbManager {

    @Override
    public String getCreateTable() {
        // Columns other than id have no declared type, so they keep values as given.
        return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
    }

    public MarkersLicense(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getTableName() {
        return "author";
    }
}
