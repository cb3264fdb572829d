/*
 * Helper for route_points in user_db.sqlite, whose rows carry the same fields as a user marker
 * plus route_id, my_order and distance. It opens at Settings.USER_DB_VERSION, so the shared create
 * and upgrade logic of DbManager applies. allUserColumns mirrors the create statement, so passing
 * it to select returns every column of a row.
 */
package com.beldario.appid0.database;

import android.content.Context;

import com.beldario.appid0.helper.Settings;

/**
 * Table for storing route points
 */
public class RoutePointsTable extends DbManager {

    /**
     * Same names and order as the create statement; select reads each through getColumnIndex, so
     * every name here must exist in the table, and adding a column means changing both places.
     */
    public final static String[] allUserColumns = {"id", "icon_url", "name",
            "latitude", "longitude", "more_info_url", "description",
            "favorite", "map_name", "map_id", "recommended",
            "user_point", "server_id", "country", "city",
            "address", "gallery", "gallery_author", "author",
            "updated", "tel_ext", "website", "email",
            "opening_hours", "descriptionUrl", "descriptionAuthor",
            "ratingPlus", "ratingMinus", "route_id", "my_order",
            "distance"};

    @Override
    public String getCreateTable() {
        // Columns declared without a type, such as icon_url, country, city, website and email,
        // keep values as given; DbManager.toValues always supplies text, so distance also arrives
        // as text.
        return "CREATE TABLE route_points (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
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
                "descriptionAuthor INTEGER, ratingPlus INTEGER," +
                "ratingMinus INTEGER, route_id INTEGER, " +
                "my_order INTEGER" +
                ", distance TEXT)";
    }

    @Override
    public String getTableName() {
        return "route_points";
    }

    public RoutePointsTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }
}
