/*
 * Builds one page of a swipeable place-detail screen from the record at index position in the
 * hosting ContactPageActivity's sortedData array. onAttach must run first, because it stores the
 * activity and reads the position that every later lookup indexes with. onCreateView then fills
 * the title, type, address, distance, coordinates, author, contact rows and description, sizes the
 * gallery image and wires the map, share and favorite buttons. loadMyView is called separately
 * once the activity's moreInfoJson is available; it fills the gallery header, which opens the
 * gallery screen on tap. User actions are reported through the activity's sendEvent.
 */
package com.beldario.appid0.map_module.contact_page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.ads.NativeAdsHelper;
import com.beldario.appid0.ads.PromoHelper;
import com.beldario.appid0.database.MarkersLicense;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.images.LicenseImageView;
import com.beldario.appid0.map_module.FavoriteHelper;
import com.beldario.appid0.map_module.MapGalleryActivity;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.theme.TitleColorStore;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/**
 * Always reads its data through the activity reference and position. It can only be attached to a
 * ContactPageActivity, because onAttach casts the context and would throw ClassCastException for
 * any other host.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactPageFragment extends Fragment {

    final String LOG_TAG = "ContactPageFragment";

    private ContactPageActivity contactPageActivity;
    String serverId;

    ImageView showOnMap;
    ImageView share;
    ImageView favorite;
    /**
     * Index into contactPageActivity.sortedData. It is set in onAttach and read by every lookup of
     * the shown record.
     */
    int position;
    MyPreferencesManager myPreferencesManager;

    TextView pointTypeTv;
    TextView title;
    TextView address;
    TextView authorTextView;
    TextView distanceTextView;
    TextView coordinatesTextView;
    TextView descriptionText;
    TextView descriptionAuthor;
    View view;
    LinearLayout contactContainer;
    LinearLayout descriptionContainer;
    LinearLayout addressBorder;

    /**
     * Title colour from TitleColorStore. It is used only to tint the distance text.
     */
    int mainColor;

    // gallery data

    LicenseImageView licenseImageView;
    /**
     * Parallel arrays filled by loadMyView with one slot per gallery entry, so the same index
     * describes the same picture across all five. They stay null until a non-empty gallery has
     * been loaded.
     */
    String[] picsNames;
    String[] picsUrls = null;
    String[] picsAuthors = null;
    String[] picsLicenses = null;
    String[] picsAuthorsLinks = null;

    NativeAdsHelper nativeAdsHelper;

    int plusInt = 0;
    int minusInt = 0;

    // contact fields

    TextView emailTitle;
    TextView emailData;
    TextView telephoneTitle;
    TextView telephoneData;
    TextView siteTitle;
    TextView siteData;
    TextView openingHoursData;
    TextView openingHoursTitle;

    //description
    TextView descriptionLicense;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws if the host is not a ContactPageActivity; every later method depends on
        // this reference.
        contactPageActivity = (ContactPageActivity) context;

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing "position" and missing
            // arguments both end at the first record.
            position = args.getInt("position");
        } else {
            position = 0;
        }
    }

    /**
     * return lat from string or 0
     */
    private double getLatitudeFromString(String latString){

        double latFromString = 0;

        if (latString != null && !latString.isEmpty()){
            try {
                latFromString = Double.parseDouble(latString);
            }catch (NumberFormatException e){ }
        }

        return latFromString;
    }

    /**
     * return lon from string or 0
     */
    private double getLongitudeFromString(String lonString){

        double lonFromString = 0;

        if (lonString != null && !lonString.isEmpty()){
            try {
                lonFromString = Double.parseDouble(lonString);
            }catch (NumberFormatException e){ }
        }

        return lonFromString;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * load gallery images metadata
     */
    public void loadMyView(Object jsonObject){
        // Calling this before onCreateView has set view does nothing, and nothing retries it here,
        // so callers must call it again once the view exists.
        if (jsonObject == null || view == null) { return; }
        JSONArray jsonArray;

        JSONObject jsonGallery;
        // The gallery is read from the activity's moreInfoJson, not from the jsonObject argument; the
        // argument only gates whether loading happens.
        Object gallery = ((JSONObject)contactPageActivity.moreInfoJson).get("gallery");

        // The gallery value is cast to JSONArray. An empty array leaves the picture arrays null
        // and the header image untouched.
        if (gallery != null && ((jsonArray = (JSONArray) gallery).size() > 0)){

            picsUrls = new String[jsonArray.size()];
            picsAuthors = new String[jsonArray.size()];
            picsLicenses = new String[jsonArray.size()];
            picsNames = new String[jsonArray.size()];
            picsAuthorsLinks = new String[jsonArray.size()];

            for (int i = 0; i < jsonArray.size(); i++){
                jsonGallery = (JSONObject)jsonArray.get(i);
                // A null entry leaves the whole method. Later slots stay null and the header setup
                // below is skipped, even for entries already read.
                if (jsonGallery == null){ return; }

                Object picLink = jsonGallery.get("picture_url");

                if (picLink != null){
                    picsUrls[i] = picLink.toString();
                }else{
                    // Missing keys become empty strings, so each slot that is reached holds a
                    // non-null value when the arrays go into the gallery intent.
                    picsUrls[i] = "";
                }

                Object authorName = jsonGallery.get("author");

                if (authorName != null){
                    picsAuthors[i] = authorName.toString();
                }else{
                    picsAuthors[i] = "";
                }

                Object pictureLicense = jsonGallery.get("pictureLicense");

                if (pictureLicense != null){
                    picsLicenses[i] = pictureLicense.toString();
                }else{
                    picsLicenses[i] = "";
                }

                Object authorLink = jsonGallery.get("authorLink");

                if (authorLink != null){
                    picsAuthorsLinks[i] = authorLink.toString();
                }else{
                    picsAuthorsLinks[i] = "";
                }

                Object picName = jsonGallery.get("picLink");

                if (picName != null){
                    picsNames[i] = picName.toString();
                }else{
                    picsNames[i] = "";
                }
            }

            // Only the first picture is shown in the header. An empty first URL skips the image
            // load, but its author link, name, licence and the photo count are still applied.
            if (picsUrls[0] != null && !picsUrls[0].equals("")){
                licenseImageView.setImageByUrl(picsUrls[0]);
            }

            licenseImageView.setImageInfo(picsAuthorsLinks[0], picsNames[0], picsLicenses[0]);

            licenseImageView.setImageScaleType(0);
            // The count is passed as text; for example, three gallery entries give "3".
            licenseImageView.setPhotoAmount(jsonArray.size()+"");
            licenseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(contactPageActivity, MapGalleryActivity.class);
                    // The listener reads the fields when tapped, so a later loadMyView call
                    // changes what the gallery receives. Four arrays are sent; the author links
                    // only feed the header info.
                    intent.putExtra("pics_urls", picsUrls);
                    intent.putExtra("pics_authors", picsAuthors);
                    intent.putExtra("pics_names", picsNames);
                    intent.putExtra("pics_licenses", picsLicenses);
                    contactPageActivity.startActivity(intent);
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.contact_page_fragment, container, false);

        myPreferencesManager = new MyPreferencesManager(contactPageActivity);

        address = (TextView) view.findViewById(R.id.contact_page_address);
        title = (TextView) view.findViewById(R.id.contact_page_title);
        addressBorder = (LinearLayout) view.findViewById(R.id.contact_page_address_layout);

        // Needs title to be found first and position set in onAttach; refreshText reads both.
        refreshText();

        // Same map as contactPageActivity.sortedData[position].item, which the code below also
        // reads directly.
        HashMap<String, String> data = contactPageActivity.sortedData[position].item;

        TitleColorStore colorStore = new TitleColorStore(contactPageActivity);
        mainColor = colorStore.getTitleColor();

        serverId = data.get("server_id");

        LinearLayout ads = (LinearLayout) view.findViewById(R.id.contact_page_fragment_ads);

        PromoHelper promoHelper = new PromoHelper();

        // The native ad is requested only when isOnlineMapAllowed agrees. Otherwise the ad
        // container is collapsed.
        if (promoHelper.isOnlineMapAllowed(contactPageActivity, myPreferencesManager)){
            nativeAdsHelper = new NativeAdsHelper(contactPageActivity);
            nativeAdsHelper.showNativeAd(ads,NativeAdsHelper.AdPlacement.DETAIL_PAGE);
            ads.setVisibility(View.VISIBLE);
        }else {
            ads.setVisibility(View.GONE);
        }

        String appId = new Settings().getAppId(contactPageActivity);
        contactPageActivity.sendEvent("open page", appId, serverId);

        pointTypeTv = (TextView) view.findViewById(R.id.contact_page_type);
        String pointType = new MapHelper().getPointTypeByServerId(contactPageActivity, serverId, new Helper(getContext()).getPersistLang());

        pointTypeTv.setText(pointType);

        // Uses the pager's current item rather than position, so the action bar shows the record
        // the pager reports as current, which may differ from this fragment's own record.
        contactPageActivity.setActionBarTitle(contactPageActivity.sortedData[contactPageActivity.mPager.getCurrentItem()].item.get("name"));

        Object addressJSONData = contactPageActivity.sortedData[position].item.get("address");

        // Whitespace-only addresses count as empty and collapse the address row.
        if (addressJSONData != null && !addressJSONData.toString().trim().equals("")){
            addressBorder.setVisibility(View.VISIBLE);
            String addressText = addressJSONData.toString();
            address.setText(addressText);
        }else{
            addressBorder.setVisibility(View.GONE);
        }

        distanceTextView = (TextView) view.findViewById(R.id.contact_page_location);

        String latitude = contactPageActivity.sortedData[position].item.get("latitude");
        String longitude = contactPageActivity.sortedData[position].item.get("longitude");

        // Distance is shown only when the activity has a current location; otherwise the text view
        // keeps its layout text. Unparsable coordinates become 0, so the distance is then measured
        // to latitude 0, longitude 0.
        if (contactPageActivity.currentLocation != null){
            double latFromString = getLatitudeFromString(latitude);
            double lonFromString = getLongitudeFromString(longitude);

            Location placeLocation = new Location("network");
            placeLocation.setLatitude(latFromString);
            placeLocation.setLongitude(lonFromString);
            float distanceInMeters = contactPageActivity.currentLocation.distanceTo(placeLocation);
            // Worked example: 5000 m gives 5 km. In the US or GB this becomes 5 / 1.609344 ≈ 3.11
            // and is shown with the miles string; elsewhere it shows "5.00" with the kilometres
            // string. String.format uses the default locale, so the decimal separator may be a
            // comma.
            float distanceInKilometers = distanceInMeters/1000;

            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                // The metres variable is reused here to hold miles.
                distanceInMeters = (float) (distanceInKilometers / 1.609344);
                distanceTextView.setText(String.format("%.2f",distanceInMeters)+" "+contactPageActivity.getString(R.string.default_mills));
            }else{
                distanceTextView.setText(String.format("%.2f",distanceInKilometers)+" "+contactPageActivity.getString(R.string.default_kilometers));
            }

            distanceTextView.setTextColor(mainColor);
        }

        coordinatesTextView = (TextView) view.findViewById(R.id.contact_page_coordinates);
        // Raw stored strings are used, so a missing value shows as the text "null".
        String coordinatesText = latitude + ", " + longitude;
        coordinatesTextView.setText(coordinatesText);

        authorTextView = (TextView) view.findViewById(R.id.contact_page_author);
        authorTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Object author = contactPageActivity.sortedData[position].item.get("author");

        // An "openstreetmap.org" author leaves the view as laid out. "Foursquare" sets the text
        // but hides the view. Any other non-null author is shown.
        if (author != null && !author.toString().equals("openstreetmap.org")){
            if (author.toString().equals("Foursquare")){
                authorTextView.setVisibility(View.GONE);
            }else {
                authorTextView.setVisibility(View.VISIBLE);
            }
            String fullAuthorName = author.toString();
            authorTextView.setText(fullAuthorName);
        }

        String galleryAuthor = data.get("gallery_author");

        if (galleryAuthor != null){

        }

        showOnMap = (ImageView) view.findViewById(R.id.contact_page_fragment_show_on_map);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                contactPageActivity.sendEvent("contact page","routing","show on map press");

                Intent intent = new Intent(contactPageActivity, SimpleOnlineMapActivity.class);

                boolean isInternetAvailable;

                // The offline map is chosen when the access preference is 1 or the paid preference
                // equals "0". Every other combination opens the online map.
                int accessToMap = myPreferencesManager.loadIntPreferences("offline_map_access");
                String isPaid = myPreferencesManager.loadStringPreferences("is_offline_map_paid");

                Helper helper = new Helper(contactPageActivity);
                isInternetAvailable = helper.isInternetAvailable();

                intent.putExtra("server_id", contactPageActivity.sortedData[position].item.get("server_id"));
                intent.putExtra("url", contactPageActivity.sortedData[position].item.get("map_id"));
                intent.putExtra("user_point", contactPageActivity.sortedData[position].item.get("user_point"));

                double latitude = getLatitudeFromString(contactPageActivity.sortedData[position].item.get("latitude"));
                double longitude = getLongitudeFromString(contactPageActivity.sortedData[position].item.get("longitude"));

                // Coordinates are sent as doubles, with 0 for unparsable text.
                // SimpleOnlineMapActivity reads them back with 0 as its default.
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("name", contactPageActivity.sortedData[position].item.get("name"));
                if (accessToMap == 1 || isPaid.equals("0")) {
                    intent.putExtra("map_trigger", "offline_map");
                }else {
                    intent.putExtra("map_trigger", "online_map");
                }
                intent.putExtra("is_need_map_center",true);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
        });

        share = (ImageView) view.findViewById(R.id.contact_page_fragment_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactPageActivity.sendEvent("contact page","share press","share press");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // Plain-text body such as "Cafe (51.5, -0.12)", built from the stored strings
                // without parsing.
                String shareBody = contactPageActivity.sortedData[position].item.get("name")+" ("+contactPageActivity.sortedData[position].item.get("latitude")+", "+contactPageActivity.sortedData[position].item.get("longitude")+")";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                contactPageActivity.startActivity(sharingIntent);
            }
        });

        favorite = (ImageView) view.findViewById(R.id.contact_page_fragment_favorite);

        FavoriteHelper favoriteHelper = new FavoriteHelper(contactPageActivity);
        // checkMarker sets the icon from the stored favorite state for this server_id. The click
        // listener receives the whole record map so it can save or remove it.
        favoriteHelper.checkMarker(contactPageActivity.sortedData[position].item.get("server_id"), favorite);
        favoriteHelper.setFavoriteClickListener(favorite, contactPageActivity.sortedData[position].item, favorite);

        licenseImageView = (LicenseImageView) view.findViewById(R.id.contact_page_fragment_license_imageview);

        // Initialize size of an image.
        Display display;
        int width;

        // API 13 and above use Display.getSize; older versions fall back to the deprecated
        // getWidth, and both give the width in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display = contactPageActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            display = contactPageActivity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();
        }

        // Height is two thirds of the screen width. For example, 1080 px gives 720.0, and intValue
        // truncates any fraction.
        Double imageHeight = width / 1.5;  // gallery proportion
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,imageHeight.intValue());
        licenseImageView.setLayoutParams(imageParams);

        //contact fields

        contactContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_contact_container);

        telephoneTitle = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_title);
        telephoneData = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_data);
        emailTitle = (TextView) view.findViewById(R.id.contact_page_fragment_email_title);
        emailData = (TextView) view.findViewById(R.id.contact_page_fragment_email_data);
        siteTitle = (TextView) view.findViewById(R.id.contact_page_fragment_site_title);
        siteData = (TextView) view.findViewById(R.id.contact_page_fragment_site_data);
        openingHoursData = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_data);
        openingHoursTitle = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_title);

        String phoneValue = contactPageActivity.sortedData[position].item.get("tel_ext");
        String emailValue = contactPageActivity.sortedData[position].item.get("email");
        String websiteValue = contactPageActivity.sortedData[position].item.get("website");
        String openingHoursValue = contactPageActivity.sortedData[position].item.get("opening_hours");

        // The container is shown when at least one of the four values is non-empty. Each row is
        // made visible only for its own non-empty value, and the other rows keep their layout
        // visibility.
        if (
                (phoneValue != null && !phoneValue.equals(""))
                ||
                (emailValue != null && !emailValue.equals(""))
                ||
                (websiteValue != null && !websiteValue.equals(""))
                ||
                (openingHoursValue != null && !openingHoursValue.equals(""))
                ){

            contactContainer.setVisibility(View.VISIBLE);

            if (phoneValue != null && !phoneValue.equals("")){
                telephoneTitle.setVisibility(View.VISIBLE);
                telephoneData.setVisibility(View.VISIBLE);
                telephoneData.setText(phoneValue);
            }

            if (emailValue != null && !emailValue.equals("")){
                emailTitle.setVisibility(View.VISIBLE);
                emailData.setVisibility(View.VISIBLE);
                emailData.setText(emailValue);
            }

            if (websiteValue != null && !websiteValue.equals("")){
                siteTitle.setVisibility(View.VISIBLE);
                siteData.setVisibility(View.VISIBLE);
                siteData.setText(websiteValue);
            }

            if (openingHoursValue != null && !openingHoursValue.equals("")){

                // one entry per line
                openingHoursValue = openingHoursValue.replaceAll("; ", "\n");
                openingHoursValue = openingHoursValue.replaceAll(";", "\n");

                openingHoursTitle.setVisibility(View.VISIBLE);
                openingHoursData.setVisibility(View.VISIBLE);
                openingHoursData.setText(openingHoursValue);
            }
        }else {
            contactContainer.setVisibility(View.GONE);
        }

        descriptionContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_description_container);
        descriptionText = (TextView) view.findViewById(R.id.contact_page_fragment_description);

        String description = contactPageActivity.sortedData[position].item.get("description");

        if (description != null && !description.equals("")){
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionText.setText(description);
        }else {
            descriptionContainer.setVisibility(View.GONE);
        }

        descriptionAuthor = (TextView) view.findViewById(R.id.contact_page_fragment_description_author);
        descriptionLicense = (TextView) view.findViewById(R.id.contact_page_fragment_description_license);

        String descriptionAuthorIdNumber = contactPageActivity.sortedData[position].item.get("descriptionAuthor");
        String descriptionLink = contactPageActivity.sortedData[position].item.get("descriptionUrl");

        // The author and licence rows need both an author id and a link. The author is looked up
        // in the MarkersLicense table by authorId; if no row comes back, both views keep their
        // layout visibility.
        if (descriptionAuthorIdNumber != null && !descriptionAuthorIdNumber.equals("") && descriptionLink != null && !descriptionLink.equals("")){

            MarkersLicense markersLicense = new MarkersLicense(contactPageActivity, contactPageActivity.mainDbFileName);
            String[] fields = new String[]{"author", "authorUrl", "license"};
            String condition = "authorId=?";
            String[] params = new String[]{descriptionAuthorIdNumber};
            SparseArray<HashMap<String,String>> result = markersLicense.select(fields, condition, params);

            if (result != null && result.size() > 0){

                // SparseArray.get looks up by key, not by index, so this reads the row stored
                // under key 0.
                HashMap<String,String> descriptionItem = result.get(0);

                descriptionAuthor.setMovementMethod(LinkMovementMethod.getInstance());
                // The author name becomes a link to descriptionUrl. The licence text is also
                // parsed as HTML, and LinkMovementMethod makes any links in both views tappable.
                String html = "<a href=\""+descriptionLink+"\">"+descriptionItem.get("author")+"</a>";
                descriptionAuthor.setText(Html.fromHtml(html));

                descriptionLicense.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionLicense.setText(Html.fromHtml(descriptionItem.get("license")));

                descriptionAuthor.setVisibility(View.VISIBLE);
                descriptionLicense.setVisibility(View.VISIBLE);
            }
        }else {
            descriptionAuthor.setVisibility(View.GONE);
            descriptionLicense.setVisibility(View.GONE);
        }

        // Lets the activity route menu events to onOptionsItemSelected below.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to set the support Fragment's private mChildFragmentManager field to
        // null after detaching. If the field is missing or access is refused, a RuntimeException
        // is thrown.
        Field childFragmentManager = null;
        try {
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (
                NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (
                IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "press!");

        // Below Honeycomb every item is consumed. Otherwise the switch has only a default case, so
        // every item goes to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return true;

        switch(item.getItemId()){
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the title from the record's "name". A null name leaves the current text, and title must
     * already be found.
     */
    protected void refreshText(){
        Object titleText = contactPageActivity.sortedData[position].item.get("name");
        if (titleText != null) {
            title.setText(titleText.toString());
        }
    }
}
