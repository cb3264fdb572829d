/*
 * Wraps a Context so that database helpers can open files outside the app's default databases
 * folder. When Settings.isDbPath accepts the name, that name is opened directly as a path with
 * SQLiteDatabase.openDatabase. Otherwise the call falls back to the wrapped context's normal
 * lookup by file name. Table classes that pass new DbContext(...) into DbManager use this wrapper
 * as their helper's context.
 */
package com.beldario.appid0.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldario.appid0.helper.Settings;

/**
 * Changes database location.
 */
public class DbContext extends ContextWrapper {

    private static final String TAG = "DbContext";

    public DbContext(Context base) {
        super(base);
        Log.d(TAG, "Constructor called");
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        Log.d(TAG, "openOrCreateDatabase");
        SQLiteDatabase result;
        // Settings decides from the name alone which branch runs; names it does not accept stay in
        // the app's own databases folder.
        if(!Settings.isDbPath(name)) {
            // default path
            Log.d(TAG, "Find");
            result = super.openOrCreateDatabase(name, mode, factory);
        } else {
            Log.d(TAG, "Not Find");
            // The only flag is NO_LOCALIZED_COLLATORS, with no CREATE_IF_NECESSARY, so the file
            // must already exist; mode and factory are not passed on.
            result = SQLiteDatabase.openDatabase(name, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
        }

        return result;
    }

    /**
     * Delegates to the three-argument variant; the error handler is ignored.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return this.openOrCreateDatabase(name, mode, factory);
    }
}
