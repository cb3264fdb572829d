/*
 * Base for helpers that each manage one table: a subclass gives the table name and its CREATE
 * statement, and this class opens the database in its constructor and runs inserts, selects,
 * updates and deletes on the shared db handle. onCreate and onUpgrade change the schema only when
 * the file name is user_db.sqlite, so helpers over other files work with tables already in the
 * file. Callers drive transactions with beginTransaction, setTransactionSuccessful and
 * endTransaction in that order. closeDatabase drops the handle and initDatabase reopens it;
 * several methods dereference db without a check, so reopen before using them after a close.
 */
package com.beldario.appid0.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.helper.Settings;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {

    /**
     * Package-visible so that subclasses such as RouteTable log under the same tag.
     */
    String LOG_TAG = "DbManager";
    /**
     * Shared handle, set by the constructors and initDatabase and cleared by closeDatabase;
     * subclasses such as MarkersVirtualTable run SQL on it directly.
     */
    SQLiteDatabase db = null;
    static final int MY_DB_VER = 1;
    /**
     * Compared with user_db.sqlite in onCreate and onUpgrade to decide whether any schema change
     * applies to this file.
     */
    String dbName = "";
    private Context context;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Held by insert for the whole db.insert call and released in its finally block, including on
     * failure.
     */
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public DbManager(Context context, String name, int version) {
        super(context, name, null, version);

        dbName = name;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        // Opening here makes SQLiteOpenHelper run onCreate for a new file or onUpgrade for an
        // older stored version, before the subclass constructor body runs; subclass instance
        // fields such as ALL_COLUMNS are not yet assigned at that point.
        db = getWritableDatabase();
    }

    public DbManager(DbContext context, String name) {
        // Opens at version 1, from MY_DB_VER.
        this(context, name, MY_DB_VER);
    }

    /**
     * Same steps as the Context constructor, but the helper's context is always the DbContext
     * wrapper.
     */
    public DbManager(DbContext context, String name, int version) {
        super(context, name, null, version);
        dbName = name;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        db = getWritableDatabase();
    }

    /**
     * This method is used only inside DbManager.class
     */
    private boolean isTableExistsWithoutCreating(SQLiteDatabase db) {
        if (db != null) {
            // sqlite_master rows for indexes and triggers carry their table's name in tbl_name
            // too, so DISTINCT folds them; any row at all means the table exists.
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Method Begins a transaction in EXCLUSIVE mode.
     */
    public void beginTransaction() {
        if (db != null) {
            db.beginTransaction();
        }
    }

    /**
     * Close DB
     */
    public void closeDatabase() {
        // Setting db to null afterwards turns the null-checked methods into no-ops and lets
        // initDatabase open it again.
        if (db != null) {
            Log.d(LOG_TAG, "Закрыли DB");
            db.close();
            db = null;
        }
    }

    /**
     * Returns true only when the whole asset was copied.
     */
    public boolean copyDatabaseFromAsset() {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            // получаем путь к каталогу баз данных
            String outFileName = context.getDatabasePath("user_db.sqlite").getParent();
            // Settings picks the target file name, and the asset main.sqlite is copied under that
            // name into the same folder.
            String newDbName = new Settings().getDbFileNameIfDbNotExisting(context);
            //открываем локальную БД как входящий поток
            myInput = context.getAssets().open("main.sqlite");

            outFileName = outFileName + "/" + newDbName;
            Log.d(LOG_TAG, "outputFileName= " + outFileName);

            // создаем OutputStream
            myOutput = new FileOutputStream(outFileName);
            // переносим байты из входящего файла в выходящий
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream; the loop also stops if it ever returns 0.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            return true;
        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException");
            // Any IOException, including a missing asset, ends up here; anything already written
            // stays on disk.
            return false;
        } finally {
            //закрываем потоки
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
        }


    }

    /**
     * Runs the subclass statement without checking first, so it throws SQLiteException when the
     * table already exists unless that statement says IF NOT EXISTS, as MarkersVirtualTable's
     * does.
     */
    public boolean createTable() {
        if (db != null) {
            db.execSQL(getCreateTable());
            return true;
        } else {
            Log.d(LOG_TAG, "DB IS NULL!!!!");
            return false;
        }
    }

    /**
     * These method should check if there is our table in a database
     */
    public void createTableIfNotExists() {
        // db is not null-checked here, so calling this after closeDatabase without initDatabase
        // throws.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }

        // Goes through onCreate rather than createTable, so a missing table is built only when
        // dbName is user_db.sqlite.
        onCreate(db);
    }

    public abstract String getCreateTable();

    public int delete() {
        // A null where clause removes every row of the table.
        return delete(null, null);
    }

    public int delete(String where, String[] whereArgs) {
        return db.delete(getTableName(), where, whereArgs);
    }

    /**
     * Method that ends a transaction on a database object.
     */
    public void endTransaction() {
        if (db != null) {
            db.endTransaction();
        }
    }

    public String getDropTable() {
        // Only builds the SQL; the caller has to execute it.
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    public abstract String getTableName();

    public int getVersion() {
        return db.getVersion();
    }

    //  method does not Query a database. It should be use only to check if the transaction is active
    public boolean inTransaction() {
        if (db == null) {
            return false;
        } else {
            // Returns false after closeDatabase rather than throwing.
            return db.inTransaction();
        }

    }

    /**
     * Initialise DB
     */
    public void initDatabase() {
        if (db == null) {
            // Does nothing when a handle is already set, so repeated calls do not reopen the file.
            db = getWritableDatabase();
        }
    }

    /**
     * A row as select returns it, with every key a column value, ready for insert or update.
     */
    public static ContentValues toValues(HashMap<String, String> row) {
        // Each value is put as a String, so numeric columns receive text and rely on SQLite column
        // affinity; a null map value is stored as NULL.
        ContentValues values = new ContentValues();
        for (String key : row.keySet()) {
            values.put(key, row.get(key));
        }
        return values;
    }

    public long insert(ContentValues values) {
        return insert(values, null);
    }

    public long insert(ContentValues values, String nullColumnHack) {
        readLock.lock();
        try {
            // SQLite returns the new row id, or -1 when the insert fails, for example on a NOT
            // NULL constraint.
            return db.insert(getTableName(), nullColumnHack, values);
        } catch (SQLiteException e) {
            Log.d(LOG_TAG, "SQLiteException= " + e);
        } catch (Exception e) {
            Log.d(LOG_TAG, "1 Exception= " + e);
        } finally {
            readLock.unlock();
        }

        // Reached only after a caught exception, including a NullPointerException when db is null,
        // so the caller sees the same -1 as for a failed insert.
        return -1;
    }

    public boolean isTableExists() {
        if (db != null) {
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            // A missing table also triggers onCreate, which creates it only for user_db.sqlite,
            // yet the method still returns false; call again to learn whether the table now
            // exists.
            onCreate(db);
        }
        return false;
    }

    /**
     * Checks whether the table exists without creating it.
     *
     * @return boolean is table exists
     */
    public boolean isTableExistsWithoutCreating() {
        return isTableExistsWithoutCreating(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the file is new, so here only the table of the
        // first helper to open user_db.sqlite gets created; the other helpers depend on
        // createTableIfNotExists or isTableExists. For other file names nothing is created.
        if (dbName.equals("user_db.sqlite"))
            db.execSQL(getCreateTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        if (dbName.equals("user_db.sqlite")) {
            // Only an upgrade that starts at version 4 adds app_id to markers; for example 4 to 5
            // runs the ALTER, while 3 to 5 skips it.
            if (oldVersion == 4) {
                Log.d(LOG_TAG, "Alter table call");
                db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
            }
        }
    }

    public SparseArray<HashMap<String, String>> select(final String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(final String[] columns, final String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(final String[] columns, final String where,
                                                       final String[] whereArgs) {
        return select(columns, where, whereArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(final String[] columns, final String where,
                                                       final String[] whereArgs, final String orderBy) {
        return select(columns, where, whereArgs, null, null, orderBy, null);
    }

    /**
     * Builds one map per row, keyed by the requested column names, under consecutive keys 0, 1,
     * 2…, so result.size() is the row count and result.get(i) is row i in query order. Values are
     * read with getString, so numbers come back as text and SQL NULL as null. columns must not be
     * null, because the loop reads columns.length. On SQLiteException or IllegalArgumentException
     * the error is logged and sent to Flurry, and the map is returned as filled so far.
     */
    public SparseArray<HashMap<String, String>> select(final String[] columns, final String where, final String[]
            whereArgs, final String group, final String having, final String orderBy, final String limit) {

        final SparseArray<HashMap<String, String>> result = new SparseArray<>();
        try {
            Cursor cursor = db.query(getTableName(), columns, where, whereArgs, group, having, orderBy, limit);
            if (cursor != null) {
                int i = 0;
                if (cursor.moveToFirst()) {
                    do {
                        final HashMap<String, String> set = new HashMap<>();
                        for (int valueIterator = 0; valueIterator < columns.length; valueIterator++) {
                            // Each requested name must exist in the result, since its index comes
                            // from getColumnIndex on the cursor.
                            set.put(columns[valueIterator], cursor.getString(cursor.getColumnIndex(columns[valueIterator])));
                        }
                        // For example, columns {"name","latitude"} and two matching rows give {0:
                        // {name=…, latitude=…}, 1: {name=…, latitude=…}}.
                        result.put(i, set);
                        i++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException exception) {
            Log.e(LOG_TAG, exception.getMessage());
            FlurryAgent.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + where, exception);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryAgent.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + where, e);
        }
        return result;
    }

    public Cursor selectCursor(final String[] columns) {
        return selectCursor(columns, null);
    }

    public Cursor selectCursor(final String[] columns, final String order) {
        // The caller owns the returned cursor and must close it; unlike select, nothing here
        // catches errors.
        return db.query(getTableName(), columns, null, null, null, null, order, null);
    }

    /**
     * Set the transaction marked as successful.
     */
    public void setTransactionSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void update(ContentValues values, String whereClause, String[] whereArgs) {
        try {
            // Any exception is logged and swallowed, and the row count that db.update returns is
            // dropped, so callers cannot tell whether any row matched.
            db.update(getTableName(), values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.d(LOG_TAG, "2 Exception= " + e);
        }

    }
}
