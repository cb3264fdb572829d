/*
 * Builds a bottom-sheet card for one map marker. onCreateView reads the color, pixel sizes and a
 * Serializable marker from the arguments, inflates the layout and sets the sheet's peek height. It
 * then wires the share, close and edit buttons, binds the marker's icon, title, favorite star and
 * routing button, and appends one info row per non-empty marker field. onAttach takes three
 * callbacks from the host: analytics and marker callbacks are required, and the routing one may be
 * null. The favorite, routing and icon clicks go back to the host, while the sheet header and the
 * More info button toggle the sheet between collapsed and expanded.
 */
package com.beldario.appid0.directions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.PhotosActivity;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.callbacks.MapStateListener;
import com.beldario.appid0.callbacks.MarkerListener;
import com.beldario.appid0.database.MarkersLicense;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.map_module.NewFavoriteHelper;
import com.beldario.appid0.objects.Marker;
import com.beldario.appid0.map_module.CircleSmallView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Implements View.OnClickListener so one handler serves the sheet header, share, edit and close
 * views, dispatching on view id.
 */
public class InfoWindowFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and left null when the host lacks MapStateListener; the routing click and
     * onResume each check it before use.
     */
    private MapStateListener routingListener;
    /**
     * Created from the scroll view in onCreateView and null until then, so setSheetState and the
     * toggle handlers only work once the view exists.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private NestedScrollView sv;
    private Marker marker = null;
    private LinearLayout otherLL;
    private AnalyticsSender onEventInteractionListener = null;
    private MarkerListener infoWindowListener = null;
    private String appId = "";
    /**
     * Tint for the title, icons, buttons and row icons; it stays 0 when the fragment has no
     * arguments.
     */
    private int titleColor = 0;
    private TextView title;
    private int type = 0;
    /**
     * Pixel margins passed in through the arguments: dp72 indents the license lines, and dp16 pads
     * the attribution and license lines.
     */
    private int dp72 = 0;
    private int dp16 = 0;
    private ImageView image;
    private NewFavoriteHelper favoriteHelper;
    private LinearLayout routingButton;
    private ImageView favoriteIcon;
    /**
     * Read while the view is built: compact drops the More info button and lowers the peek height
     * by 64dp, so it must be set before onCreateView.
     */
    private boolean compact = false;
    /**
     * Only stored and reported here; onAttach resets it to false and callers change it through
     * setExpanded.
     */
    private boolean expanded = false;
    private CircleSmallView editBtn;
    private View rootView;
    private LinearLayout favotitesBtn;

    /**
     * Packs the style values into the arguments that onCreateView reads back, with type fixed at
     * 1. onCreateView also reads a Marker under the key "marker", which this factory does not add.
     */
    public static InfoWindowFragment newInstance(int titleColor, String appId, String userId, int dp16, int dp72) {
        InfoWindowFragment fragment = new InfoWindowFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        args.putString("appId", appId);
        args.putString("userId", userId);
        args.putInt("dp16", dp16);
        args.putInt("dp72", dp72);
        args.putInt("type", 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends rows to otherLL in a fixed order: More info button unless compact, address,
     * coordinates, point type, phone, email, website, opening hours, description, then
     * attribution. A null or empty field gets no row; only the address is trimmed before its
     * check, so another field holding only spaces still gets a row.
     */
    private void addInfoItems(LayoutInflater inflater) {
        if (!compact) {
            addMoreInfoButton();
        }
        String tel = marker.getTelExt();
        String email = marker.getEmail();
        String website = marker.getWebsite();
        String openingHours = marker.getOpeningHours();
        String address = marker.getAddress();
        String description = marker.getDescription();

        if (address != null && !address.trim().isEmpty()) {
            addInfoItem(inflater, address, R.drawable.ic_place_black_24dp);
        }

        // Coordinates always get a row, e.g. latitude 48.1 and longitude 11.5 give "48.1, 11.5".
        String coor = String.valueOf(marker.getLatitude()) + ", " + String.valueOf(marker.getLongitude());
        addInfoItem(inflater, coor, R.drawable.ic_place_black_24dp);

        MapHelper mapHelper = new MapHelper();

        // Looks up a type label for the marker's server id in the persisted language; a null or
        // empty result adds no row.
        String pType = mapHelper.getPointTypeByServerId(getContext(), marker.getServerId(), new Helper(getContext()).getPersistLang());
        if (pType != null && !pType.isEmpty()) {
            addInfoItem(inflater, pType, R.drawable.ic_local_play_black_24dp);
        }
        if (tel != null && !tel.isEmpty()) {
            View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
            TextView tv = (TextView) view
                    .findViewById(R.id.info_window_item_tv);
            tv.setText(tel);
            // Linkify turns the number into a tappable phone link; the email and website rows do
            // the same with their own link patterns.
            Linkify.addLinks(tv, android.text.util.Linkify.PHONE_NUMBERS);
            ImageView iv = (ImageView) view
                    .findViewById(R.id.info_window_item_icon);
            iv.setImageResource(R.drawable.ic_local_phone_black_24dp);
            iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                    PorterDuff.Mode.SRC_ATOP));
            otherLL.addView(view);
        }
        if (email != null && !email.isEmpty()) {
            View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
            TextView tv = (TextView) view
                    .findViewById(R.id.info_window_item_tv);
            tv.setText(email);
            Linkify.addLinks(tv, android.text.util.Linkify.EMAIL_ADDRESSES);
            ImageView iv = (ImageView) view
                    .findViewById(R.id.info_window_item_icon);
            iv.setImageResource(R.drawable.ic_email_black_24dp);
            iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                    PorterDuff.Mode.SRC_ATOP));
            otherLL.addView(view);
        }
        if (website != null && !website.isEmpty()) {
            View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
            TextView tv = (TextView) view
                    .findViewById(R.id.info_window_item_tv);
            tv.setText(website);
            Linkify.addLinks(tv, android.text.util.Linkify.WEB_URLS);
            tv.setLinksClickable(true);
            ImageView iv = (ImageView) view
                    .findViewById(R.id.info_window_item_icon);
            iv.setImageResource(R.drawable.ic_http_black_24dp);
            iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                    PorterDuff.Mode.SRC_ATOP));
            otherLL.addView(view);
        }
        if (openingHours != null && !openingHours.isEmpty()) {
            View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
            TextView tv = (TextView) view
                    .findViewById(R.id.info_window_item_tv);
            tv.setText(openingHours);
            ImageView iv = (ImageView) view
                    .findViewById(R.id.info_window_item_icon);
            iv.setImageResource(R.drawable.ic_history_grey600_24dp);
            iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                    PorterDuff.Mode.SRC_ATOP));
            otherLL.addView(view);
        }
        // Attribution depends on the description: with one, the author and license lines for it
        // are added, and without one the fixed OpenStreetMap credit is shown instead.
        if (description != null && !description.isEmpty()) {
            View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
            TextView tv = (TextView) view
                    .findViewById(R.id.info_window_item_tv);
            tv.setText(description);
            ImageView iv = (ImageView) view
                    .findViewById(R.id.info_window_item_icon);
            iv.setImageResource(R.drawable.ic_format_align_justify_black_24dp);
            iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                    PorterDuff.Mode.SRC_ATOP));
            otherLL.addView(view);
            addLicenseViews(otherLL);
        } else {
            addOsmAuthor(otherLL);
        }
    }

    /**
     * Inflates one row with otherLL as parent only for its layout parameters, sets the text and a
     * tinted icon, then attaches it, skipping the attach when otherLL is null.
     */
    private void addInfoItem(LayoutInflater inflater, String text, int drawable) {
        View view = inflater.inflate(R.layout.info_window_item, otherLL, false);
        TextView tv = (TextView) view
                .findViewById(R.id.info_window_item_tv);
        tv.setText(text);
        ImageView iv = (ImageView) view
                .findViewById(R.id.info_window_item_icon);
        iv.setImageResource(drawable);
        iv.setColorFilter(new PorterDuffColorFilter(titleColor,
                PorterDuff.Mode.SRC_ATOP));
        if (otherLL != null)
            otherLL.addView(view);
    }

    private void addOsmAuthor(LinearLayout otherInfoContainer) {
        Log.d("InfoWindowFragment", "addOSMAuthor");
        // Fixed HTML anchor; Html.fromHtml turns it into a link span and LinkMovementMethod makes
        // that span tappable.
        String text = "<a href=\"http://www.openstreetmap.org/copyright\">© OpenStreetMap contributors</a>";
        TextView authorTV = new TextView(getContext());
        authorTV.setMovementMethod(LinkMovementMethod.getInstance());
        authorTV.setLinksClickable(true);
        authorTV.setText(Html.fromHtml(text));
        authorTV.setTextColor(Color.BLUE);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp5.setMargins(dp16, dp16, dp16, dp16);
        otherInfoContainer.addView(authorTV, lp5);
    }

    /**
     * Adds an author line and a license line under the description. Both views are always added,
     * but they stay GONE unless the marker has an author id and a description URL and the license
     * table returns a row for that author id.
     */
    private void addLicenseViews(LinearLayout otherInfoContainer) {
        TextView authorTV = new TextView(getContext());
        TextView licenseTV = new TextView(getContext());
        String descAuthorId = marker.getDescriptionAuthor();
        String descLicense = marker.getDescriptionUrl();
        Log.d("InfoWindowFragment", "descAuthorId = " + descAuthorId);
        Log.d("InfoWindowFragment", "descLicense = " + descLicense);

        if (descAuthorId == null || descAuthorId.equals("") || descLicense == null || descLicense.equals("")) {
            authorTV.setVisibility(View.GONE);
            licenseTV.setVisibility(View.GONE);
        } else {
            Settings settings = new Settings();
            // The license table is opened on the database file named by Settings and is closed
            // right after the single query, before the result is read.
            String dbFileName = settings.getDbFileName(getContext(), "InfoWindowFragment");
            MarkersLicense markersLicense = new MarkersLicense(getContext(), dbFileName);
            String col[] = new String[]{"author", "authorUrl", "license"};
            String selection = "authorId=?";
            String arg[] = new String[]{descAuthorId};
            SparseArray<HashMap<String, String>> data = markersLicense.select(col, selection, arg);
            markersLicense.closeDatabase();
            if (data != null && data.size() > 0) {
                // SparseArray.get(0) returns the entry stored under key 0, and that entry is used
                // as the author's row.
                HashMap<String, String> ldata = data.get(0);
                // The author column becomes the link text and the marker's description URL its
                // target; the license column is itself rendered as HTML.
                String description = "<a href=\"" + descLicense + "\">" + ldata.get("author") + "</a>";
                authorTV.setMovementMethod(LinkMovementMethod.getInstance());
                authorTV.setText(Html.fromHtml(description));
                licenseTV.setMovementMethod(LinkMovementMethod.getInstance());
                licenseTV.setText(Html.fromHtml(ldata.get("license")));

                authorTV.setVisibility(View.VISIBLE);
                licenseTV.setVisibility(View.VISIBLE);
            } else {
                authorTV.setVisibility(View.GONE);
                licenseTV.setVisibility(View.GONE);
            }
        }
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both lines get a dp72 left margin and dp16 on the right and bottom, with no top margin.
        lp5.setMargins(dp72, 0, dp16, dp16);
        otherInfoContainer.addView(authorTV, lp5);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp6.setMargins(dp72, 0, dp16, dp16);
        otherInfoContainer.addView(licenseTV, lp6);

    }

    /**
     * Kept in a field because bindMarker and the favorite toggle show it only while the marker is
     * a favorite; it must be set up before setupViews runs.
     */
    private void setupEditButton() {
        editBtn = (CircleSmallView) rootView.findViewById(R.id.infowindow_fragment_edit);
        editBtn.setPressedBackground(titleColor);
        editBtn.setImageResource(R.drawable.ic_create_white_24dp);
        editBtn.setOnClickListener(this);
    }

    private void showEditButton() {
        if (editBtn != null)
            editBtn.setVisibility(View.VISIBLE);
    }

    private void hideEditButton() {
        if (editBtn != null)
            editBtn.setVisibility(View.GONE);
    }

    private void setupShareButton() {
        CircleSmallView shareBtn = (CircleSmallView) rootView.findViewById(R.id.infowindow_fragment_share);
        shareBtn.setPressedBackground(titleColor);
        shareBtn.setImageResource(R.drawable.ic_share_white_24dp);
        shareBtn.setOnClickListener(this);
    }

    private void setupCloseButton() {
        CircleSmallView closeBtn = (CircleSmallView) rootView.findViewById(R.id.infowindow_fragment_close);
        // The close button uses a white pressed background, while share and edit use the title
        // color.
        closeBtn.setPressedBackground(Color.WHITE);
        closeBtn.setImageResource(R.drawable.ic_close_black_24dp);
        closeBtn.setOnClickListener(this);
    }

    /**
     * Builds a share link and offers it to any app that accepts plain text. The query is
     * "lat,lng(name)", or the coordinates repeated in parentheses when the name is null or empty;
     * e.g. 48.1, 11.5 and "Cafe" give 48.1,11.5(Cafe), encoded as 48.1%2C11.5%28Cafe%29.
     */
    private void shareMarker() {
        String apn = "&apn=" + getContext().getPackageName();
        String title = "";
        if (marker.getName() != null && !marker.getName().isEmpty())
            title = marker.getLatitude() + "," + marker.getLongitude() + "(" + marker.getName() + ")";
        else
            title = marker.getLatitude() + "," + marker.getLongitude() + "(" + marker.getLatitude() + ", " + marker.getLongitude() + ")";

        String encodeTitle = "";
        try {
            encodeTitle = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An encoding failure shows a toast and returns before any share intent is built.
            Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The link is this fixed prefix, then "0,0?", then q= with the encoded title, then &apn=
        // with this app's package name.
        sb.append("https://APP_LINK_CODE.app.goo.gl/?link=http://www.placelink.example?");
        sb.append("0").append(",").append("0").append("?");
        sb.append("q=").append(encodeTitle);
        sb.append(apn);
        String url = sb.toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        try {
            getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException anfe) {
            // No app on the device can share the text; the card stays as it is.
        }
    }

    /**
     * Adds a full-width button that toggles the sheet: a collapsed sheet expands, and a sheet in
     * any other state collapses.
     */
    private void addMoreInfoButton() {
        Button routingBtn = new Button(getContext());
        routingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        routingBtn.setText(getString(R.string.more_info));
        routingBtn.getBackground().setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Computes a local 16dp pixel value from the display metrics instead of using the dp16
        // from the arguments; e.g. 16dp at density 2.0 gives 32 pixels.
        int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getContext().getResources().getDisplayMetrics());
        lp.setMargins(dp16, 0, dp16, 0);
        otherLL.addView(routingBtn, lp);
    }

    /**
     * Makes the root visible first, then binds the marker into the header views.
     */
    private void setupViews() {
        showRootView();
        bindMarker();
    }

    /**
     * Does nothing when the marker is null. Otherwise it binds the icon, title, analytics event,
     * favorite star and routing button, and the click handlers capture this marker and its server
     * id.
     */
    private void bindMarker() {
        if (marker != null) {
            final String serverId = marker.getServerId();
            if (marker.getIconUrl() != null && !marker.getIconUrl().isEmpty()) {
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The photos screen opens with the marker's more-info URL under "url" only
                        // when the helper reports internet access; otherwise the host shows its
                        // no-internet snackbar.
                        boolean pingUrl = new Helper(getContext()).isInternetAvailable();
                        if (pingUrl) {
                            Intent intent = new Intent(getContext(), PhotosActivity.class);
                            intent.putExtra("url", marker.getMoreInfoUrl());
                            startActivity(intent);
                        } else
                            infoWindowListener.showNoInternetSnackbar();
                    }
                });
                // Loads the icon with an error drawable; the two callbacks set the scale type
                // for a successful load and for a failed one.
                Picasso.with(getContext())
                        .load(marker.getIconUrl())
                        .error(R.drawable.ic_signal_wifi_off_black_40dp)
                        .into(image, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {
                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image.setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }

                            @Override
                            public void onError() {
                                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                image.setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                        });
            } else {
                image.setVisibility(View.GONE);
            }
            String name = marker.getName();
            if (name != null) {
                title.setText(name.toString());
            }
            // One analytics event is sent each time a marker is bound, carrying the app id and the
            // server id.
            onEventInteractionListener.sendEvent("open infowindow", appId, serverId);
            // A filled star and a visible edit button mark a favorite; the toggle below keeps the
            // two in step.
            if (favoriteHelper.isFavorite(serverId)) {
                favoriteIcon.setImageResource(R.drawable.ic_star_black_24dp);
                showEditButton();
            } else {
                favoriteIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
                hideEditButton();
            }
            favotitesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the stored state on each tap, so repeated taps alternate between
                    // delete and insert. Each change goes through two calls: the favorite call
                    // with the marker, and the InFast call with its server id.
                    if (favoriteHelper.isFavorite(serverId)) {
                        favoriteHelper.deleteFavorite(marker);
                        favoriteHelper.deleteInFast(marker.getServerId());
                        favoriteIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
                        hideEditButton();
                    } else {
                        favoriteHelper.insertFavorite(marker);
                        favoriteHelper.insertInFast(marker.getServerId());
                        favoriteIcon.setImageResource(R.drawable.ic_star_black_24dp);
                        showEditButton();
                    }
                    // After each change the host clears the favorite layer, reloads and redraws
                    // the favorites, clears the marker data and refreshes all markers, in this
                    // order.
                    infoWindowListener.clearFavoriteLayer();
                    infoWindowListener.loadFavoriteMarkers();
                    infoWindowListener.addFavoritesToMap();
                    infoWindowListener.clearMarkersData();
                    infoWindowListener.refreshAllMarkers();

                }
            });

            //routing
            routingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info window is hidden even without a routing host. With one, the
                    // directions view opens, useMyPosition is enabled, and setToLocation receives
                    // the marker's coordinates and name.
                    onEventInteractionListener.sendEvent("map", "info window", "routing press");
                    infoWindowListener.hideInfoWindow();
                    if (routingListener != null) {
                        routingListener.openDirectionFragment(false);
                        routingListener.useMyPosition(true);
                        routingListener.setToLocation(marker.getLatitude(), marker.getLongitude(), marker.getName());
                        routingListener.isVisible();
                    }
                }
            });
        }
    }

    /**
     * Requires onCreateView to have run, since bottomSheetBehavior is null before it.
     */
    public void setSheetState(int state) {
        bottomSheetBehavior.setState(state);
    }

    /**
     * Ignored before the view exists, when the title view is still null.
     */
    public void setTitle(String title) {
        if (this.title != null) {
            this.title.setText(title);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void scrollToTop() {
        if (sv != null)
            sv.scrollTo(0, 0);
    }

    /**
     * Takes effect only if called before the view is created; later changes do not rebuild the
     * sheet.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void showRootView() {
        if (rootView != null)
            rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Casts the host three times. MapStateListener is optional and falls back to null, while
     * AnalyticsSender and MarkerListener are required: a host missing either throws
     * ClassCastException with a message naming the context.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("Test", "onAttach");
        super.onAttach(context);
        try {
            routingListener = (MapStateListener) context;
        } catch (ClassCastException e) {
            routingListener = null;
        }
        try {
            onEventInteractionListener = (AnalyticsSender) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement onEventSend");
        }
        try {
            infoWindowListener = (MarkerListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement OnInfoWindow");
        }
        expanded = false;
    }

    /**
     * Clicks on the scroll view are ignored, header clicks toggle the sheet like the More info
     * button, and share, edit and close are handled by the id checks after the switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.infowindow_fragment_sv:
                break;
            case R.id.infowindow_fragment_ll:
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
        }
        if (v.getId() == R.id.infowindow_fragment_share)
            shareMarker();
        if (v.getId() == R.id.infowindow_fragment_edit) {
            infoWindowListener.editMarker(marker);
        }
        if (v.getId() == R.id.infowindow_fragment_close) {
            infoWindowListener.hideInfoWindow();
        }
    }

    /**
     * Arguments are read first because every later step uses the color and sizes. The marker comes
     * from the key "marker" and is read without a null check when the peek height is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            titleColor = args.getInt("titleColor", 0);
            appId = args.getString("appId", "");
            type = args.getInt("type");
            dp16 = args.getInt("dp16");
            dp72 = args.getInt("dp72");
            marker = (Marker) args.getSerializable("marker");
        }
        favoriteHelper = new NewFavoriteHelper(getContext());

        rootView = inflater.inflate(R.layout.infowindow_fragment, container, false);
        otherLL = (LinearLayout) rootView.findViewById(R.id.infowindow_fragment_other);
        title = (TextView) rootView.findViewById(R.id.map_list_title);
        title.setTextColor(titleColor);
        image = (ImageView) rootView.findViewById(R.id.infowindow_fragment_icon);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.map_list_favorite_icon);
        favotitesBtn = (LinearLayout) rootView.findViewById(R.id.info_window_fav_btn);
        favoriteIcon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
        routingButton = (LinearLayout) rootView.findViewById(R.id.map_list_routing);
        sv = (NestedScrollView) rootView.findViewById(R.id.infowindow_fragment_sv);
        sv.setOnClickListener(this);
        scrollToTop();
        // The behavior is taken from the scroll view, which makes the scroll view the bottom
        // sheet; its peek height is applied further down.
        bottomSheetBehavior = BottomSheetBehavior.from(sv);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.infowindow_fragment_ll);
        ll.setOnClickListener(this);
        //set bottom sheet height
        int bsHeight = 0;
        // Peek height is 248dp with an icon and 192dp without, each 64dp less when compact; e.g.
        // an icon in compact mode gives 184dp, which is 368 pixels at density 2.0.
        if (marker.getIconUrl() != null && !marker.getIconUrl().isEmpty()) {
            if (compact)
                bsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 184f, getContext().getResources().getDisplayMetrics());
            else
                bsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 248f, getContext().getResources().getDisplayMetrics());
        } else {
            if (compact)
                bsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128f, getContext().getResources().getDisplayMetrics());
            else
                bsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192f, getContext().getResources().getDisplayMetrics());
        }
        setupShareButton();
        setupCloseButton();
        // The edit button must exist before setupViews, because bindMarker shows or hides it.
        setupEditButton();
        bottomSheetBehavior.setPeekHeight(bsHeight);
        ((TextView) rootView.findViewById(R.id.info_window_save_tv)).setTextColor(titleColor);
        ImageView routeIcon = (ImageView) rootView.findViewById(R.id.infowindow_fragment_route_icon);
        routeIcon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
        TextView routeText = (TextView) rootView.findViewById(R.id.infowindow_fragment_route_text);
        routeText.setTextColor(titleColor);
        setupViews();
        // Info rows come last, after the marker is bound, and read the marker's fields directly.
        addInfoItems(inflater);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Test", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // routingListener is null when the host does not implement MapStateListener.
        if (routingListener != null)
            routingListener.dispose();
        Log.d("Test", "onResume");
    }
}
