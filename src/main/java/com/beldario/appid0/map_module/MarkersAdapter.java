/*
 * Fills the marker list from a MarkersSorted array, such as the one MapHelper.sortData produces.
 * The constructor reads the user's routes and favourite count once, sets the favourite counter
 * circles, and prepares native ads. getView binds an entry whose item map is null as an ad slot,
 * and any other entry as a marker row with name, icon, distance, type, description and favourite
 * star. Type names are looked up in the map list table and cached per map id in itemTypes. Tapping
 * a row hands the marker back to FavoriteListActivity as a result.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.ads.NativeAdsHelper;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.RouteTable;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    Context context;
    /**
     * Must be non-null, since getCount and the constructor's log read its length. Each entry whose
     * item is null is shown as an ad.
     */
    MarkersSorted array[];
    CircleView circleView;
    CircleSmallView circleSmallView;
    FavoriteHelper favoriteHelper;
    int mainColor;
    SparseArray<HashMap<String, String>> routes;
    /**
     * True when the route table exists and has at least one row. It decides whether the small
     * circle appears and is passed to the favourite button handler.
     */
    boolean isUserHaveRoutes = false;
    NativeAdsHelper nativeAdsHelper;
    /**
     * Maps map_id to the type name shown in each row. getTypeByMapId fills it so that a found map
     * id is read from the database only once.
     */
    HashMap<String, String> itemTypes = new HashMap<String, String>();


    public MarkersAdapter(Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView) {

        this.context = context;
        this.array = array;
        TitleColorStore colorsManager = new TitleColorStore(this.context);
        mainColor = colorsManager.getTitleColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;
        // обработка маршрутов
        RouteTable routeTable = new RouteTable(this.context);

        if (routeTable.isTableExists()) {
            String sortOrder = "id ASC";
            routes = routeTable.select(new String[]{"id", "name"}, sortOrder);
            if (routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        routeTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);

        int favoriteCount = favoriteHelper.getFavoriteCount();
        // The large circle shows the favourite count and vibrates when there are none. The small
        // circle is shown only when favourites exist but no route does.
        if (circleView != null) {
            circleView.setCircleText("" + favoriteCount);
            if (favoriteCount == 0) {
                circleView.startVibration();
            }
        }
        if (circleSmallView != null) {

            if ((favoriteCount > 0) && (!isUserHaveRoutes)) {
                circleSmallView.showCircleWithAnimate();
            }
        }
        nativeAdsHelper = new NativeAdsHelper(this.context);
        Log.d("MarkersAdapter", "array.length 1 = " + array.length);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    /**
     * Rows carry no item objects or ids, so these return null and 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final HashMap<String, String> item = array[position].item;

        // A null item marks an ad slot. If the ads helper throws IllegalArgumentException, the
        // error is reported and an empty TextView stands in so the list still gets a view.
        if (item == null) {
            // пустышка под рекламу
            try {
                convertView = nativeAdsHelper.createAdView(layoutInflater, parent);
            } catch (IllegalArgumentException e) {
                FlurryAgent.onError("ads", "getAdForList", e);
                convertView = new TextView(context);
            }
            return convertView;
        }

        // Holds this row's views for the current bind only. It is not stored on the view, so the
        // lookups repeat on every call.
        ViewHolder viewHolder = new ViewHolder();

        // A recycled FrameLayout is not reused as a row and a fresh row is inflated instead; any
        // other recycled view is reused.
        if ((convertView == null) || (convertView instanceof FrameLayout)) {
            convertView = layoutInflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        viewHolder.title = (TextView) convertView.findViewById(R.id.contacts_listview_title);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.contacts_listview_icon);
        viewHolder.distanceTv = (TextView) convertView.findViewById(R.id.contacts_listview_cite);
        viewHolder.itemType = (TextView) convertView.findViewById(R.id.contacts_listview_type);
        viewHolder.descriptionTv = (TextView) convertView.findViewById(R.id.markers_adapter_description);
        viewHolder.favoriteButton = (ImageView) convertView.findViewById(R.id.contacts_listview_favorite_button);

        // имя
        Object nameObject = item.get("name");
        if (nameObject != null) {
            String nameString = nameObject.toString();
            viewHolder.title.setText(nameString);
        } else {
            viewHolder.title.setText("");
        }

        // иконка
        String iconUrl = item.get("icon_url");
        if ((iconUrl != null) && (!iconUrl.equals(""))) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(viewHolder.icon);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }

        // расстояние
        if (array[position].distance != 0) {
            String distanceString;
            String country = Locale.getDefault().getCountry();

            // Distances are stored in kilometres and shown in miles for US and GB locales, so
            // 3.218688 km / 1.609344 gives 2.00. Formatting uses the default locale, so the
            // decimal separator can be a comma.
            if ((country.equals("US")) || (country.equals("GB"))) {
                float distanceInMilles = (float) (array[position].distance / 1.609344);
                distanceString = String.format("%.2f", distanceInMilles) + " " + context.getString(R.string.default_mills);
            } else {
                distanceString = String.format("%.2f", array[position].distance);
                distanceString += " " + context.getString(R.string.default_kilometers);
            }

            viewHolder.distanceTv.setText(distanceString);
            viewHolder.distanceTv.setTextColor(mainColor);
        } else {
            viewHolder.distanceTv.setText("");
        }

        // тип
        String mapId = item.get("map_id");
        String itemType = getTypeByMapId(mapId);
        viewHolder.itemType.setText(itemType);

        // описание
        String description = item.get("description");
        if ((description == null) || (description.equals(""))) {
            viewHolder.descriptionTv.setVisibility(View.GONE);
        } else {
            viewHolder.descriptionTv.setVisibility(View.VISIBLE);
            viewHolder.descriptionTv.setText(description);
        }

        boolean isFavorite = favoriteHelper.isFavoriteCached(item.get("server_id"));

        if (isFavorite) {
            Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(viewHolder.favoriteButton);
        } else {
            Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(viewHolder.favoriteButton);
        }

        // favoriteButton onClick
        favoriteHelper.setOnClickListenerFromMarkers(viewHolder.favoriteButton, item, circleView, circleSmallView, isUserHaveRoutes);

        // convertView onClick
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(item);
            }
        });
        return convertView;
    }

    /**
     * Returns "" for a null or empty map id. On a cache miss or empty cached value, it reads
     * map_name from the map list table and caches what it reads. When no row matches, the cached
     * lookup's result is returned, which can be null.
     */
    private String getTypeByMapId(String mapId) {
        String mapType = "";
        if ((mapId != null) && (!mapId.equals(""))) {

            mapType = itemTypes.get(mapId);

            if ((mapType == null) || (mapType.equals(""))) {

                Settings settings = new Settings();
                String currentFileName = settings.getDbFileName(context, "MarkersAdapter");
                MapList mapListDB = new MapList(context, currentFileName);
                if (mapListDB.isTableExists()) {
                    SparseArray<HashMap<String, String>> mapTypes = mapListDB.select(new String[]{"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
                    if ((mapTypes != null) && (mapTypes.size() > 0)) {
                        mapType = mapTypes.get(0).get("map_name");
                        itemTypes.put(mapId, mapType);
                    }
                }
                mapListDB.closeDatabase();
            }

        }
        return mapType;
    }

    /**
     * Acts only inside FavoriteListActivity, where the marker's coordinates, name and server id go
     * back as an OK result and the activity closes. In any other activity a tap does nothing. The
     * context must be an Activity for the cast.
     */
    private void open(HashMap<String, String> item) {
        Activity activity = (Activity) context;

        if (activity instanceof FavoriteListActivity) {
            Intent intent = new Intent();
            // Coordinates are parsed from the stored strings, so the marker reaching here needs
            // numeric latitude and longitude entries.
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        }
    }


      static class ViewHolder {
            TextView title;
            ImageView icon;
            TextView distanceTv;
            TextView itemType;
            TextView descriptionTv;
            ImageView favoriteButton;
    }
}
