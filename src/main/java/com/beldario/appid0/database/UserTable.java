/*
 * Helper for the markers table of user_db.sqlite, where user-made points are kept with the map
 * marker fields plus contact details, description fields and app_id. The file is shared with
 * RouteTable, RoutePointsTable and the easy search helpers, so the helper that opens it first
 * decides which table onCreate builds.
 */
package com.beldario.appid0.database;

import android.content.Context;

import com.beldario.appid0.helper.Settings;

/**
 * Table for storing user's custom markers
 */
public class UserTable extends DbManager {

    /**
     * Lists every column except app_id, so a select with this array leaves app_id out of each row
     * map.
     */
    public final static String[] allUserColumns = {"id", "icon_url", "name",
            "latitude", "longitude", "more_info_url", "description",
            "favorite", "map_name", "map_id", "recommended",
            "user_point", "server_id", "country", "city",
            "address", "gallery", "gallery_author", "author",
            "updated", "tel_ext", "website", "email",
            "opening_hours", "descriptionUrl", "descriptionAuthor"};

    @Override
    public String getCreateTable() {
        // app_id is part of the table for new files; files that existed before get it from
        // DbManager.onUpgrade when upgrading from version 4.
        return "CREATE TABLE markers (" + "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "icon_url , name NOT NULL , " +
                "latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
                "more_info_url, description,favorite" +
                " BOOL, map_name TEXT, map_id INTEGER, " +
                "recommended BOOL, user_point BOOL, " +
                "server_id INTEGER, country , city" +
                " , address, " +
                "gallery, gallery_author TEXT, " +
                "author TEXT, updated BOOL, " +
                "tel_ext TEXT, website, " +
                "email, opening_hours, descriptionUrl TEXT, " +
                "descriptionAuthor INTEGER, app_id TEXT)";
    }

    @Override
    public String getTableName() {
        return "markers";
    }

    public UserTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }
}
