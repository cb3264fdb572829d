/*
 * Adds and removes saved favorites for map markers, and answers favorite checks quickly from
 * memory. The constructor loads the server ids of this app's favorites from the user table into a
 * set. insertFavorite and deleteFavorite write the user table and mirror the favorite flag into
 * the markers table. They do not touch the set, so callers keep it in step with insertInFast and
 * deleteInFast, while isFavorite reads only the set.
 */
package com.beldario.appid0.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.objects.Marker;

import java.util.HashMap;
import java.util.HashSet;

public class NewFavoriteHelper {

	private Context context;
	private String appId;
	/**
	 * Filled once by the constructor. After that it changes only through insertInFast and
	 * deleteInFast, never through the database methods.
	 */
	private HashSet<String> favoritesServerId = new HashSet<>();

	public NewFavoriteHelper(Context context) {
		this.context = context;
		// Read once. It filters the favorites loaded into the cache and is written into app_id on
		// insert.
		appId = new Settings().getAppId(context);
		loadFavoritesServerIds();
	}

	//get selected favorites server ids for the fast favorite button tap processing
	private void loadFavoritesServerIds() {
		// When the table does not exist, the cache stays empty and isFavorite returns false for
		// every id.
		UserTable userTable = new UserTable(context);
		if (userTable.isTableExists()) {
			SparseArray sparseFavoriteMap;
			sparseFavoriteMap = userTable.select(new String[]{"server_id"}, "favorite=? AND app_id=?", new String[]{String.valueOf(1), appId});
			userTable.closeDatabase();

			favoritesServerId.clear();
			// SparseArray.get(i) looks up by key, not by position. This loop therefore relies on
			// select keying its rows 0 to size-1.
			for (int i = 0; i < sparseFavoriteMap.size(); i++) {
				String server_id = (String) ((HashMap) sparseFavoriteMap.get(i)).get("server_id");
				favoritesServerId.add(server_id);
			}
		}
	}

	/**
	 * Used by both insert and delete, so the markers table's favorite flag follows the user table.
	 */
	private void updateFavoriteInMarkersTable(String serverId, int favorite) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("favorite", favorite); // 1 marks a favorite, 0 clears it
		MarkersTable markersTable = new MarkersTable(context, new Settings().getDbFileName(context, "NewFavoriteHelper"));
		markersTable.update(contentValues, "server_id=?", new String[]{serverId});
		markersTable.closeDatabase();
	}

	/**
	 * Deletes every user-table row with this server id, whatever its app_id. The cache is left as
	 * it was until deleteInFast is called.
	 */
	public void deleteFavorite(Marker marker) {
		String serverId = marker.getServerId();
		UserTable userTable = new UserTable(context);
		userTable.delete("server_id=?", new String[]{serverId});
		userTable.closeDatabase();
		updateFavoriteInMarkersTable(serverId, 0);
	}

	public void deleteInFast(String serverId) {
		favoritesServerId.remove(serverId);
	}

	/**
	 * Copies the marker's fields into a new user-table row with favorite set to 1, then sets the
	 * same flag in the markers table.
	 */
	public void insertFavorite(Marker marker) {
		ContentValues values = new ContentValues();

		values.put("name", marker.getName());
		values.put("latitude", marker.getLatitude());
		values.put("longitude", marker.getLongitude());
		values.put("icon_url", marker.getIconUrl());
		values.put("more_info_url", marker.getMoreInfoUrl());
		values.put("description", marker.getDescription());
		values.put("favorite", 1);
		values.put("map_id", marker.getMapId());
		values.put("server_id", marker.getServerId());
		values.put("gallery_author", marker.getGalleryAuthor());
		values.put("address", marker.getAddress());
		values.put("author", marker.getAuthor());
		values.put("tel_ext", marker.getTelExt());
		values.put("website", marker.getWebsite());
		values.put("email", marker.getEmail());
		values.put("opening_hours", marker.getOpeningHours());
		values.put("descriptionUrl", marker.getDescriptionUrl());
		values.put("descriptionAuthor", marker.getDescriptionAuthor());

		UserTable userTable = new UserTable(context);
		// The app_id column is written only when the user table version is 5 or higher and appId
		// is non-empty. Otherwise the row is inserted without it.
		if (userTable.getVersion() >= 5) {
			if (!appId.equals("")) {
				values.put("app_id", appId);
			}
		}

		userTable.insert(values);
		userTable.closeDatabase();

		updateFavoriteInMarkersTable(marker.getServerId(), 1);
	}

	public void insertInFast(String serverId) {
		favoritesServerId.add(serverId);
	}

	/**
	 * Answers from the in-memory set alone, with no database access.
	 */
	public boolean isFavorite(String serverId) {
		return favoritesServerId.contains(serverId);
	}
}
