/*
 * Background task that fetches the URL given as its first parameter, converts the response body
 * into a result object, and delivers it on the main thread to the screen named by type. The type
 * string decides whether the progress bar is shown and which target receives the result in
 * startMyActivity. For casting types, the Context must be the matching Activity. Failures leave
 * the result null. A ParseException failure also sets error_type to 1, which only the address search
 * receives.
 */
package com.beldario.appid0.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.map_module.MapGalleryActivity;
import com.beldario.appid0.map_module.SearchActivity;
import com.beldario.appid0.map_module.contact_page.ContactPageActivity;
import com.beldario.appid0.start.StartActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {

    String LOG_TAG = "MyTask";
    Context context;
    ProgressBar loader;
    String type;
    int error_type;
    /**
     * Passed to ContactPageActivity.loadMyView; stays 0 unless the four-argument constructor is
     * used.
     */
    int itemPosition = 0;

    public MyTaskGet(Context context, String type) {
        super();
        this.context = context;
        this.type = type;
    }

    public MyTaskGet(Context context, String type, int itemPosition, ProgressBar loader) {
        super();
        this.loader = loader;
        this.context = context;
        this.type = type;
        this.itemPosition = itemPosition;
    }

    public MyTaskGet(Context context, String type, ProgressBar loader) {
        super();
        this.loader = loader;
        this.context = context;
        this.type = type;
    }

    /**
     * Each type is checked independently and casts context to its activity, so a mismatched
     * Context throws ClassCastException. "StartActivity_RefreshMap" only casts. "LeftMenuHelper"
     * stores the result's string form under "leftmenu" only when it is not null.
     */
    private void startMyActivity(Object result) {
        Log.d(LOG_TAG, "startMyActivity = " + type);
        if (type.equals("ContactPageActivity")) {
            ContactPageActivity contactPageActivity = (ContactPageActivity) context;
            contactPageActivity.loadMyView(result, itemPosition);
        }
        if (type.equals("StartActivity_RefreshMap")) {
            StartActivity startActivity = (StartActivity) context;

        }
        if (type.equals("LeftMenuHelper")) {
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            if (result != null) {
                myPreferencesManager.saveStringPreferences("leftmenu", result.toString());
            }
        }
        if (type.equals("MapGalleryActivity")) {
            MapGalleryActivity mapActivity = (MapGalleryActivity) context;
            mapActivity.loadMyView(result);
        }
        if (type.equals("AddressSearchFragment")) {
            SearchActivity searchActivity = (SearchActivity) context;
            searchActivity.addressSearchFragment.loadResults(result, error_type);
        }
        // Delivery is skipped when the fragment is null; a failed request passes null on to the
        // parser.
        if (type.equals("AddressSearchFragment_Yandex")) {
            SearchActivity searchActivity = (SearchActivity) context;
            if (searchActivity.addressSearchFragment != null) {
                if (result != null) {
                    searchActivity.addressSearchFragment.parseYandexResponse(result.toString());
                } else {
                    searchActivity.addressSearchFragment.parseYandexResponse(null);
                }
            }
        }
        if (type.equals("AddressSearchFragment_Bing")) {
            SearchActivity searchActivity = (SearchActivity) context;
            if (searchActivity.addressSearchFragment != null) {
                if (result != null) {
                    searchActivity.addressSearchFragment.parseBingAddress(result.toString());
                } else {
                    searchActivity.addressSearchFragment.parseBingAddress(null);
                }
            }
        }
    }

    /**
     * Only params[0] is read, so at least one parameter is required. The body is read and
     * converted only when response.isSuccessful() is true; otherwise null is returned and error_type is not
     * set. For type "StartActivity", both caught failures are reported to Flurry as event "start"
     * with "main json" set to IOException or ParseException.
     */
    @Override
    public Object doInBackground(String... params) {

        Object jfObject = null;
        OkHttpClient client = new OkHttpClient();

        Log.d(LOG_TAG, "url = " + params[0]);

        try {
            Request request = new Request.Builder().url(params[0]).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                jfObject = new JSONParser().parse(responseBody);
            }
        } catch (IOException e) {
            if (type.equals("StartActivity")) {
                Map<String, String> articleParams = new HashMap<>();
                String error = "IOException";
                articleParams.put("main json", error);
                FlurryAgent.logEvent("start", articleParams);
            }
        } catch (ParseException e) {
            if (type.equals("StartActivity")) {
                Map<String, String> articleParams = new HashMap<>();
                String error = "ParseException";
                articleParams.put("main json", error);
                FlurryAgent.logEvent("start", articleParams);
            }
            error_type = 1;
        }
        return jfObject;
    }

    /**
     * Hides the loader, if one was given, before delivering the result.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute");
        if (loader != null)
            loader.setVisibility(View.INVISIBLE);
        startMyActivity(result);
    }

    /**
     * The loader is shown for every type except "StartActivity" and "LeftMenuHelper", while
     * onPostExecute hides it for all types.
     */
    @Override
    protected void onPreExecute() {
        if (!type.equals("StartActivity") && !type.equals("LeftMenuHelper")) {
            if (loader != null)
                loader.setVisibility(View.VISIBLE);
        }
    }

}
