/*
 * Shows pictures in a swipeable pager, either from parallel arrays passed in the intent or, when
 * none are passed, from a gallery list requested from the server with MyTaskGet and turned into
 * arrays by loadMyView. In the fetched mode each picture carries a server id, and the add-to-route
 * button copies that point, from the markers database or the user points table, into route points
 * under the user's first route, creating a "Day 1" route when the user has none. The button colour
 * and the name label follow whether the current page's point is already in route points. The page
 * shown is saved on pause and reused as the start page the next time the fetched gallery opens.
 */
package com.beldario.appid0.map_module;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid0.R;
import com.beldario.appid0.ads.PromoHelper;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.RoutePointsTable;
import com.beldario.appid0.database.RouteTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyTaskGet;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.images.GalleryFragment;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MapGalleryActivity extends DrawerActivity {
    MarkersTable markersTable;
    RoutePointsTable routePointsTable;
    /**
     * Start page: the intent's "pic_position" extra, or in fetched mode the page saved by onPause
     * under "last_pic_gallery_" plus the app id.
     */
    int myPosition;
    /**
     * picsUrls, picsAuthors, picsLicenses, picsNames and serverIds are parallel, indexed by page;
     * serverIds is filled only by loadMyView, so it stays null when pictures come from the intent.
     */
    String[] picsUrls;
    String[] picsAuthors;
    String[] picsLicenses;
    String[] picsNames;
    String[] serverIds;
    Button addToRouteButton;
    TextView nameTv;
    TextView pageCounterTv;
    ProgressBar progressBar;
    /**
     * True when the intent carried no picture URLs; only then is the add-to-route button shown and
     * the name label updated.
     */
    public boolean isAllPicsMode = false;
    int lastPicNumber = 0;
    /**
     * Server id of the selected page; stays "" until a page with a server id is selected, and is
     * what the add-to-route click passes on.
     */
    String currentServerId = "";
    int mainColor = 0;
    String appId = "";
    String currentName = "";

    /**
     * Adds the point with the given server id to the first route found for this app id. It copies
     * the point's row from the markers database, or from the user table when the markers have no
     * match, sets map_id and route_id to that route's id, appends it after the route's highest
     * my_order, and then recolours the button. A point whose server id is already in route points
     * is not added again; a toast names it instead.
     */
    private void addToRoute(String serverId) {
        if (serverId != null) {
            RouteTable routeTable = new RouteTable(this);
            routeTable.createTableIfNotExists();
            Settings settings = new Settings();
            String appId = settings.getAppId(this);
            Log.d(TAG, "app id = " + appId);
            if (appId.equals("")) {
                Toast.makeText(this, "Error. App id is null.", Toast.LENGTH_LONG).show();
                sendEvent("gallery", "error", "appId is empty");
                return;
            }
            //select route id
            SparseArray<HashMap<String, String>> userRoutes = routeTable.select(new String[]{"id"}, "app_id=?", new String[]{appId});
            Log.d(TAG, "userRoutes.size() = " + userRoutes.size());
            //create default route if none exists
            if (userRoutes.size() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("name", "Day 1");
                cv.put("type", "user");
                cv.put("app_id", appId);
                routeTable.insert(cv);
            }
            // Selected again so the default route just inserted is included; the first row's id
            // becomes the route id used for map_id below.
            SparseArray<HashMap<String, String>> routesList = routeTable.select(new String[]{"id"}, "app_id=?", new String[]{appId});
            String id;
            if (routesList.size() > 0) {
                HashMap<String, String> row = routesList.get(0);
                id = row.get("id");
                routeTable.closeDatabase();
            } else {
                sendEvent("gallery", "error", "id is empty");
                return;
            }
            String dbFileName = settings.getDbFileName(this, TAG);
            if (routePointsTable == null) {
                Toast.makeText(this, "Error. Db is empty", Toast.LENGTH_SHORT);
                return;
            }
            // Any route point with this server id, in any route, counts as already added.
            SparseArray<HashMap<String, String>> data = routePointsTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
            if (data.size() == 0) {
                String query_columns[] = {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                                        "favorite", "id", "map_id", "author", "gallery_author",
                                        "gallery", "user_point", "address", "description", "tel_ext", "website",
                                        "email", "opening_hours", "descriptionAuthor", "descriptionUrl",
                                        "ratingPlus", "ratingMinus"};
                // A separate MarkersTable is opened and closed here just for this lookup, leaving
                // the shared markersTable field untouched.
                MarkersTable markersTableCopy = new MarkersTable(this, dbFileName);
                SparseArray<HashMap<String, String>> markersList = markersTableCopy.select(query_columns, "server_id=?", new String[]{serverId});
                markersTableCopy.closeDatabase();
                HashMap<String, String> row;
                ContentValues values;
                if (markersList != null && markersList.size() > 0) {
                    //copy from original markers
                    row = markersList.get(0);
                    values = DbManager.toValues(row);
                    values.put("map_id", id);
                    // route_id is set to the same route id just stored in map_id.
                    values.put("route_id", values.getAsString("map_id"));
                } else {
                    //copy from user_points
                    UserTable userTable = new UserTable(this);
                    // User points are searched only when the user table's version is at least 1;
                    // otherwise the server id counts as not found.
                    if (userTable.getVersion() >= 1){
                        SparseArray<HashMap<String, String>> userMarkersList = userTable.select(userTable.allUserColumns, "server_id=?", new String[]{serverId});
                        if (userMarkersList.size() > 0) {
                            row = userMarkersList.get(0);
                            values = DbManager.toValues(row);
                            values.put("map_id", id);
                            values.put("route_id", values.getAsString("map_id"));
                        } else {
                            Toast.makeText(this, "Error. Server id not found.", Toast.LENGTH_LONG).show();
                            sendEvent("gallery", "error", "server id not found");
                            return;
                        }
                    } else {
                        Toast.makeText(this, "Error. Server id not found.", Toast.LENGTH_LONG).show();
                        sendEvent("gallery", "error", "server id not found");
                        return;
                    }
                }
                //add order value
                int myOrder = getMaxOrderId(id);
                values.put("my_order", myOrder);
                routePointsTable.insert(values);
                showSuccessToast();
                updateRouteButton();
            } else {
                Log.d(TAG, "data = " + data.get(0));
                Toast.makeText(this, getString(R.string.the_location) + " " + currentName + " " + getString(R.string.has_already_been_added_to_your_route), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Error. Server id is null.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "server id is null");
        }
    }

    private void updateRouteButton() {
        if (isAllPicsMode) {
            if (isPointInRoute(currentServerId)) {
                addToRouteButton.setBackgroundColor(Color.GRAY);
            } else {
                addToRouteButton.setBackgroundColor(mainColor);
            }
            nameTv.setText(currentName);
        }
    }

    /**
     * Returns one more than the highest my_order among the route's points, or 0 when the route has
     * none. A value that does not parse as an integer counts as 0, so points with orders [0] or
     * ["x"] both give 1.
     */
    private int getMaxOrderId(String mapId) {
        SparseArray<HashMap<String, String>> orders = routePointsTable.select(new String[]{"my_order"}, "map_id=?", new String[]{mapId});
        int myOrder = 0;
        if (orders.size() != 0) {
            for (int i=0;i<orders.size();i++){
                HashMap<String, String> row = orders.get(i);
                int order = 0;
                try {
                    order = Integer.parseInt(row.get("my_order"));
                } catch (Exception e) {
                }
                if (order > myOrder) {
                    myOrder = order;
                }
            }
            myOrder++;
        }
        return myOrder;
    }

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Binds the pager to the current picsUrls and shows the start page. The page listener keeps
     * currentServerId, the "(n/total)" counter and the route button in step with the selected
     * page.
     */
    private void initPager() {
        mPager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The length check keeps an index beyond serverIds from throwing; in intent mode
                // serverIds is null and currentServerId is left as it was.
                if (serverIds != null && serverIds.length > i) {
                    currentServerId = serverIds[i];
                }
                // The activation event is sent only when the page at index 10, the eleventh
                // picture, is selected.
                if (i == 10) {
                    sendEvent("activation", "gallery", "load");
                }
                // The counter is 1-based: selecting index 2 of 5 pictures shows "(3/5)".
                pageCounterTv.setText(String.format("(%d/%d)", i + 1, picsUrls.length));
                updateRouteButton();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // A start page at or beyond the list length, such as a saved page from a longer earlier
        // list, skips this setup and leaves the pager on page 0.
        if (picsUrls != null && picsUrls.length > myPosition) {
            pageCounterTv.setText(String.format("(%d/%d)", 1, picsUrls.length));
            mPager.setCurrentItem(myPosition);
            if (serverIds != null && serverIds.length > myPosition) {
                currentServerId = serverIds[myPosition];
            }
            updateRouteButton();
        }
    }

    /**
     * Creates one GalleryFragment per picture URL; getItem indexes all four arrays with the same
     * position, so each must be at least as long as picsUrls.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return picsUrls.length;
        }

        /**
         * lastPicNumber records the last page created, which can be a neighbour preloaded by the
         * pager rather than the page shown; onPause saves the page shown instead.
         */
        @Override
        public Fragment getItem(int position) {
            lastPicNumber = position;
            String picUrl = picsUrls[position];
            String picAuthor = picsAuthors[position];
            String picName = picsNames[position];
            String picLicense = picsLicenses[position];
            Bundle args = new Bundle();
            args.putString("pic_url", picUrl);
            args.putString("pic_author", picAuthor);
            args.putString("pic_name", picName);
            args.putString("pic_license", picLicense);
            Fragment fragment = new GalleryFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Returns true only when route points contain this server id. As a side effect it sets
     * currentName from the route point, or else from the markers table, and leaves it "" when
     * neither has the id; updateRouteButton and the toasts read that name.
     */
    private boolean isPointInRoute(String serverId) {
        currentName = "";
        SparseArray<HashMap<String, String>> rows = routePointsTable.select(new String[]{"name"}, "server_id=?", new String[]{serverId});
        if (rows.size() > 0) {
            HashMap<String, String> data = rows.get(0);
            currentName = data.get("name");
            return true;
        } else {
            rows = markersTable.select(new String[]{"name"}, "server_id=?", new String[]{serverId});
            if (rows.size() > 0) {
                HashMap<String, String> data = rows.get(0);
                currentName = data.get("name");
            }
            return false;
        }

    }

    /**
     * A banner is added only when PromoHelper allows online maps and applyBannerAdUnit returns
     * true for the gallery action; in every other case the ad layout, when present, is hidden.
     */
    private void loadAds(){
        RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.gallery_adView);
        AdView adView = null;
        PromoHelper promoHelper = new PromoHelper();
        if (promoHelper.isOnlineMapAllowed(this, myPreferencesManager)) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            boolean loadBanner=promoHelper.applyBannerAdUnit(adView, myPreferencesManager, PromoHelper.PromoAction.GALLERY);
            if (adViewLayout != null) {
                if (loadBanner) {
                    adViewLayout.setVisibility(View.VISIBLE);
                    adViewLayout.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                            .build();
                    // Start loading the ad.
                    adView.loadAd(adRequest);
                } else {
                    //hide ad
                    adViewLayout.setVisibility(View.GONE);
                }
            }
        } else {
            //hide ad
            if (adViewLayout != null) {
                adViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens routePointsTable and markersTable before the pager starts, because updateRouteButton
     * queries both during initPager. It then chooses the mode: intent arrays build the pager at
     * once, while an empty or missing URL array switches to fetched mode with the saved start
     * page.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery_activity);
        appId = new Settings().getAppId(this);
        //load theme
        TitleColorStore titleColorStore = new TitleColorStore(this);
        mainColor = titleColorStore.getTitleColor();
        routePointsTable = new RoutePointsTable(this);
        routePointsTable.createTableIfNotExists();

        String dbFileName = new Settings().getDbFileName(this, TAG);
        markersTable = new MarkersTable(this, dbFileName);

        //hide action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The action bar is hidden only on Ice Cream Sandwich and later, and only when one
            // exists.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        TextView noInternetTv = (TextView) findViewById(R.id.map_gallery_activity_no_internet);
        if (noInternetTv != null) {
            // The no-internet notice is only shown here, never hidden later, so it stays visible
            // if connectivity returns.
            if (!new Helper(this).isInternetAvailable()) {
                noInternetTv.setVisibility(View.VISIBLE);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.gallery_pb);
        pageCounterTv = (TextView) findViewById(R.id.gallery_pages_counter);
        nameTv = (TextView) findViewById(R.id.gallery_page_name);

        //add button
        addToRouteButton = (Button) findViewById(R.id.gallery_to_route);
        addToRouteButton.setBackgroundColor(mainColor);
        addToRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("gallery", "add to route", "click");
                addToRoute(currentServerId);
            }
        });
        picsUrls = getIntent().getStringArrayExtra("pics_urls");
        //filename, name, author, license
        picsAuthors = getIntent().getStringArrayExtra("pics_authors");
        picsNames = getIntent().getStringArrayExtra("pics_names");
        picsLicenses = getIntent().getStringArrayExtra("pics_licenses");

        myPosition = getIntent().getIntExtra("pic_position", 0);
        if (picsUrls == null || picsUrls.length == 0) {
            isAllPicsMode = true;
            // In fetched mode the intent's start page is ignored in favour of the page saved by
            // onPause for this app id.
            myPosition = myPreferencesManager.loadIntPreferences("last_pic_gallery_" + appId);
            loadPicsByUrl();
        } else {
            isAllPicsMode = false;
            initPager();
        }
        if (isAllPicsMode) {
            addToRouteButton.setVisibility(View.VISIBLE);
        } else {
            addToRouteButton.setVisibility(View.GONE);
        }
        loadAds();
    }

    /**
     * Closes the route points database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        routePointsTable.closeDatabase();
    }

    /**
     * Requests the gallery for the device language and this app id; with an empty app id no
     * request is made, so no pager is built.
     */
    private void loadPicsByUrl() {
        if (!appId.equals("")) {
            String queryURL = "http://api.mt.example/api.php?action=getPics&lang=" + Locale.getDefault().getLanguage() + "&appId=" + appId;
            new MyTaskGet(this, TAG, progressBar).execute(queryURL);
        }
    }


    /**
     * Builds the parallel arrays from a JSON object holding a "gallery" array, then builds the
     * pager. A missing field becomes "": an item {"picture_url":"a.jpg","server_id":7} yields URL
     * "a.jpg" and server id "7" with empty author, license and name. A null item returns before
     * initPager, leaving the pager unbuilt; a wrong JSON type throws a ClassCastException caught
     * below as a "Gallery error" toast. Null data does nothing.
     */
    public void loadMyView(Object data) {
        try {
            //parse json and send data to show
            if (data != null) {
                JSONObject jsonObj = (JSONObject) data;
                JSONArray gallery = (JSONArray) jsonObj.get("gallery");
                if (gallery != null && gallery.size() > 0) {
                    picsUrls = new String[gallery.size()];
                    picsAuthors = new String[gallery.size()];
                    picsLicenses = new String[gallery.size()];
                    picsNames = new String[gallery.size()];
                    serverIds = new String[gallery.size()];
                    for (int i = 0; i < gallery.size(); i++) {
                        JSONObject galleryItem = (JSONObject) gallery.get(i);
                        // Arrays already allocated stay partly filled when this returns, and
                        // initPager is not reached.
                        if (galleryItem == null) return;
                        Object value = galleryItem.get("picture_url");
                        if (value != null) {
                            picsUrls[i] = value.toString();
                        } else {
                            picsUrls[i] = "";
                        }
                        value = galleryItem.get("author");
                        if (value != null) {
                            picsAuthors[i] = value.toString();
                        } else {
                            picsAuthors[i] = "";
                        }
                        value = galleryItem.get("pictureLicense");
                        if (value != null) {
                            picsLicenses[i] = value.toString();
                        } else {
                            picsLicenses[i] = "";
                        }
                        value = galleryItem.get("picLink");
                        if (value != null) {
                            picsNames[i] = value.toString();
                        } else {
                            picsNames[i] = "";
                        }
                        value = galleryItem.get("server_id");
                        if (value != null) {
                            serverIds[i] = value.toString();
                        } else {
                            serverIds[i] = "";
                        }
                    }
                    // The pager is built only after all arrays are filled, since the adapter reads
                    // them by page.
                    initPager();
                } else {
                    sendEvent("gallery", "no photo", appId);
                    Toast.makeText(this, "No photos for this location", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Gallery error", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "load my view error", appId);
        }
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void setTag() {
        // TAG labels the log lines and is passed to Settings and MyTaskGet.
        TAG = "MapGalleryActivity";
    }

    /**
     * Saves the page shown when the pager exists; without a pager it saves lastPicNumber, which is
     * still 0 because no page was ever created. The key matches the one onCreate reads in fetched
     * mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPager != null)
            lastPicNumber = mPager.getCurrentItem();
        myPreferencesManager.saveIntPreferences("last_pic_gallery_" + appId, lastPicNumber);
    }

    private void showSuccessToast() {
        // currentName is whatever isPointInRoute last set during the button update for the
        // selected page.
        String msg = getString(R.string.the_location) + " " + currentName + " " + getString(R.string.has_been_added_to_your_route_successfully);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
