/*
 * Helper for the route table in user_db.sqlite, with a name, a type and an app_id per row. It
 * extends DbManager's upgrade with a step of its own for route.
 */
package com.beldario.appid0.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldario.appid0.helper.Settings;

/**
 * Routes table
 */
public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getCreateTable() {
        // app_id is NOT NULL here, so an insert has to supply it.
        return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "route";
    }

    /**
     * Runs the base upgrade first, so markers gets its app_id column also when this class opens
     * the database first.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        super.onUpgrade(db, oldVersion, newVersion);
        // Any version increase, for example 4 to 5, adds app_id to route with default 0, so
        // existing rows read 0.
        if(newVersion > oldVersion) {
            db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }

    }
}
