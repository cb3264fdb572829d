/*
 * Keeps a point's favourite status in the user table, mirrors it into the markers table, and wires
 * click handlers that toggle it from a contact page or a map list. Each click reads the row's mode
 * from checkObjectIdInDB. A favourite asks for confirmation and is then deleted, an existing
 * non-favourite row is updated to favourite, and a missing row is inserted. Afterwards checkMarker
 * redraws the star or label and, for the map list, updateCircle refreshes the counter and small
 * circle. Favourite server ids for the current app id are cached in favoritesServerId so
 * isFavoriteCached needs no query.
 */
package com.beldario.appid0.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteHelper{
    final String LOG_TAG = "FavoriteHelper";
    Context context;
    /**
     * Stays null unless the context is a DrawerActivity, and then every analytics sendEvent call
     * is skipped.
     */
    DrawerActivity subActivity = null;
    /**
     * Read once here. An empty value means no app_id column is written on insert or update.
     */
    String appId;

    public FavoriteHelper(Context _context){
        context = _context;
        if (context instanceof DrawerActivity){
            subActivity = (DrawerActivity)context;
        }
        Settings settings = new Settings();
        appId = settings.getAppId(context);
        // Fills favoritesServerId, which isFavoriteCached reads without touching the
        // database.
        loadFavoritesServerIds(); // load to variable favoritesServerId
    }

    private void deleteFavoritePointFromDB(HashMap<String, String> hashMap){
        String serverId = hashMap.get("server_id");
        UserTable usersTable = new UserTable(context);
        // Deletes every user row with this server id, whatever its app_id, then clears the flag in
        // the markers table and reloads the cache.
        usersTable.delete("server_id=?", new String[] {serverId});
        usersTable.closeDatabase();
        updateFavoriteInMarkersTable(serverId, 0);
        loadFavoritesServerIds();
    }

    private void insertFavorite(HashMap<String, String> hashMap){
        String serverId = hashMap.get("server_id");
        // Starts from every key in the point's map, forces favorite to 1 and drops the detail keys
        // listed below so they are not inserted. Removing a key that is absent does nothing.
        ContentValues contentValues = DbManager.toValues(hashMap);
        contentValues.put("favorite", 1);
        contentValues.remove("tel_ext");
        contentValues.remove("website");
        contentValues.remove("email");
        contentValues.remove("opening_hours");
        contentValues.remove("descriptionUrl");
        contentValues.remove("descriptionAuthor");
        contentValues.remove("ratingPlus");
        contentValues.remove("ratingMinus");
        contentValues.remove("description");
        UserTable userTable = new UserTable(context);
        // app_id is written only when the user table's schema version is 5 or higher and an app id
        // is known.
        if (userTable.getVersion() >= 5){
            if (!appId.equals("")){
                contentValues.put("app_id", appId);
            }
        }
        userTable.insert(contentValues);
        userTable.closeDatabase();
        updateFavoriteInMarkersTable(serverId, 1);
    }

    /**
     * Asks for confirmation first. OK deletes the row, redraws the marker view and refreshes the
     * circles; Cancel changes nothing.
     */
    private void showDeleteDialog(final HashMap<String, String> hashMap, final View markerView, final CircleView circleView, final CircleSmallView circleSmallView, final boolean haveRout){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.default_are_you_sure));
        builder.setPositiveButton(context.getString(R.string.default_ok),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,
                                        int which){
                        deleteFavoritePointFromDB(hashMap);
                        String serverId = hashMap.get("server_id");
                        checkMarker(serverId, markerView);
                        updateCircle(circleView,circleSmallView,haveRout);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.default_cancel),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,
                                        int which){
                    }
                });
        builder.show();
    }

    /**
     * Recounts favourites from the database. Example: a count of 1 with no route slides the small
     * circle in if it is GONE, and a count of 0 brings the counter to front and slides the small
     * circle away. Any other count only updates the counter text.
     */
    private void updateCircle(CircleView circleView, CircleSmallView circleSmallView, boolean haveRout){
        if (circleView!=null) {
            int count=getFavoriteCount();
            circleView.setCircleTextWithAnimate("" + count);
            if (count ==1 && !haveRout){
                if (circleSmallView!=null) {
                    if (circleSmallView.getVisibility()==View.GONE)
                        circleSmallView.showCircleWithAnimate();
                }
            } else if (count==0){
                if (circleSmallView!=null) {
                    circleView.bringToFront();
                    circleSmallView.hideCircleWithAnimate();
                }
            }
        }
    }

    private void updateFavorite(HashMap<String, String> hashMap){
        String serverId = hashMap.get("server_id");
        // Only the favorite flag and, on schema 5 and up, app_id are written, so every other
        // column of the existing row keeps its value.
        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", 1);
        contentValues.remove("tel_ext");
        contentValues.remove("website");
        contentValues.remove("email");
        contentValues.remove("opening_hours");
        contentValues.remove("descriptionUrl");
        contentValues.remove("descriptionAuthor");
        contentValues.remove("ratingPlus");
        contentValues.remove("ratingMinus");
        UserTable usersTable = new UserTable(context);
        if (usersTable.getVersion() >= 5){
            if (!appId.equals("")){
                contentValues.put("app_id", appId);
            }
        }
        usersTable.update(contentValues, "server_id=?", new String[] {serverId});
        usersTable.closeDatabase();
        updateFavoriteInMarkersTable(serverId, 1);
    }

    private void updateFavoriteInMarkersTable(String serverId, int favorite){
        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", favorite);
        Settings settings = new Settings();
        // The markers table lives in the database file named by Settings, separate from the user
        // table, and is opened and closed on each call.
        MarkersTable markersTable = new MarkersTable(context, settings.getDbFileName(context, "FavoriteHelper"));
        markersTable.update(contentValues, "server_id=?", new String[] {serverId});
        markersTable.closeDatabase();
    }

    public void checkMarker(String serverId, View view){
        // Mode 0 shows the in-favourite label or filled star. Modes 1 and 2 both show the add
        // label or empty star.
        int mode = checkObjectIdInDB(serverId);
        ImageView imageView = null;
        if (view instanceof ImageView){
            imageView = (ImageView)view;
        }
        TextView textView = null;
        // A TextView is preferred over an ImageView. A view that is neither is left unchanged.
        if (view instanceof TextView){
            textView = (TextView)view;
        }
        if (mode == 0){
            if (textView!=null)
                textView.setText(context.getResources().getString(R.string.contact_page_in_favorite));
            else if (imageView!=null)
                Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(imageView);
        } else {
            if (textView!=null)
                textView.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
            else if (imageView!=null)
                Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(imageView);
        }
    }

    /**
     * Returns 0 if the row is a favourite, 1 if the row exists but is not a favourite, and 2 if
     * there is no row. A missing table also gives 2.
     */
    public int checkObjectIdInDB(String serverId){
        UserTable userTable = new UserTable(context);
        // Stays 2 when the table does not exist, so a missing table reads the same as a missing
        // row.
        int mode = 2;
        if (userTable.isTableExists()){
            SparseArray<HashMap<String, String>> data = userTable.select(new String[] {"favorite"}, "server_id=?", new String[] {serverId});
            userTable.closeDatabase();
            if (data.size() > 0){

                // When several rows share the server id, only the first row's flag decides the
                // mode.
                String favorite = data.get(0).get("favorite");
                if (favorite.equals("1")){
                    mode = 0;
                } else{
                    mode = 1;
                }
            } else{
                mode = 2;
            }
        }
        userTable.closeDatabase();
        return mode;
    }

    public boolean isFavoriteCached(String serverId){
        // Reflects the list from the last call to loadFavoritesServerIds, not the database as it is
        // now.
        return favoritesServerId.contains(serverId);
    }

    protected int getFavoriteCount(){
        UserTable usersTable = new UserTable(context);
        // Creates the table if needed so the count query works on a fresh database and returns 0
        // instead of failing.
        usersTable.createTableIfNotExists();
        // Counts favourites across all app ids, unlike loadFavoritesServerIds, which filters by
        // appId.
        SparseArray<HashMap<String, String>> data = usersTable.select(new String[] {"id"},
                "favorite=?", new String[] {"1"});
        usersTable.closeDatabase();
        return data.size();
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor loads it, even though it is declared down here.
     */
    ArrayList<String> favoritesServerId = new ArrayList<>();

    public void loadFavoritesServerIds(){
        UserTable usersTable = new UserTable(context);
        // If the table is missing, the list is left as it was, which is empty on the first load.
        if (usersTable.isTableExists()){
            SparseArray<HashMap<String, String>> data = usersTable.select(new String[] {"server_id"}, "favorite=? AND app_id=?", new String[] {"1",appId});
            usersTable.closeDatabase();
            // The list is cleared only after the query returns and is then refilled in full, so
            // removed favourites do not linger.
            favoritesServerId.clear();
            for (int i = 0; i < data.size(); i++){
                favoritesServerId.add(data.get(i).get("server_id"));
            }
        }
    }

    /**
     * The click listener goes on view, while the star that is redrawn is imageView, so the tap
     * target and the icon can be different views.
     */
    public void setFavoriteClickListener(View view, final HashMap<String, String> hashMap, final ImageView imageView){
        final String serverId = hashMap.get("server_id");
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (subActivity != null){
                    subActivity.sendEvent("favorites", "contact page", "loads");
                }
                // The mode is read when the click happens, not when the listener is set, so
                // changes made in between are taken into account.
                int mode = checkObjectIdInDB(serverId);
                if (mode == 0){
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "contact page", "delete press");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.default_are_you_sure));
                    builder.setPositiveButton(context.getString(R.string.default_ok),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                                    int which){
                                    deleteFavoritePointFromDB(hashMap);
                                    checkMarker(serverId, imageView);
                                }
                            });
                    builder.setNegativeButton(context.getString(R.string.default_cancel),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                                    int which){
                                }
                            });
                    builder.show();
                } else if (mode == 2){
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "contact page", "insert press");
                    }
                    insertFavorite(hashMap);
                    checkMarker(serverId, imageView);
                } else {
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "contact page", "update press");
                    }
                    updateFavorite(hashMap);
                    checkMarker(serverId, imageView);
                }

            }

        });
    }

    /**
     * Map-list variant: the tapped star is also the view that is redrawn, and the favourite
     * counter and small circle are refreshed after each change.
     */
    public void setOnClickListenerFromMarkers(final ImageView imageView, final HashMap<String, String> hashMap, final CircleView circleView, final CircleSmallView circleSmallView, final boolean haveRout){
        final String serverId = hashMap.get("server_id");
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (subActivity != null){
                    subActivity.sendEvent("favorites", "map list", "loads");
                }
                int mode = checkObjectIdInDB(serverId);
                if (mode == 0){
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "map list", "delete press");
                    }
                    showDeleteDialog(hashMap, imageView, circleView, circleSmallView, haveRout);

                } else if (mode == 2){
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "map list", "insert press");
                    }
                    insertFavorite(hashMap);
                    checkMarker(serverId, imageView);
                    updateCircle(circleView, circleSmallView, haveRout);
                } else {
                    if (subActivity != null){
                        subActivity.sendEvent("favorites", "map list", "update press");
                    }
                    updateFavorite(hashMap);
                    checkMarker(serverId, imageView);
                    updateCircle(circleView, circleSmallView, haveRout);
                }
                // Refreshes the cached ids right away for insert and update; for a delete the
                // dialog is still open, so the delete refreshes them again once confirmed.
                loadFavoritesServerIds();
            }
        });
    }
}
