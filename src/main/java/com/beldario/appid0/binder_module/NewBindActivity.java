/*
 * Shows a two-level list of apps grouped by country, fetched as JSON over HTTP with OkHttp.
 * onCreate inflates the layout and calls loadBinders, which picks a language code from the device
 * locale and queues the request. The callback switches to the UI thread, hides the progress bar
 * and passes the body to parseBinders. parseBinders builds group and child maps for
 * CityListAdapter and makes a child click open that app's store listing.
 */
package com.beldario.appid0.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.google.gson.Gson;
import com.beldario.appid0.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {

    final private OkHttpClient client = new OkHttpClient();
    final private Gson gson = new Gson();
    /**
     * groups holds one groupName map per country, and childGroups holds that country's
     * cityName/packageName maps at the same index, which the child click handler reads by
     * position; childItems ends up as the last country's list.
     */
    ArrayList<Map<String, String>> groups;
    ArrayList<Map<String, String>> childItems;
    ArrayList<ArrayList<Map<String, String>>> childGroups;
    ExpandableListView listView;
    ProgressBar progressBar;

    private void loadBinders() {
        progressBar.setVisibility(View.VISIBLE);
        // Defaults to en unless the device language is one of the listed codes; only the language
        // part is compared, so a pt-BR locale still maps to pt.
        String lang;
        if(Locale.getDefault().getLanguage().equals("de")) {
            lang = "de";
        } else {
            lang = "en";
        }
        if(Locale.getDefault().getLanguage().equals("es")) {
            lang = "es";
        }
        if(Locale.getDefault().getLanguage().equals("fr")) {
            lang = "fr";
        }
        if(Locale.getDefault().getLanguage().equals("it")) {
            lang = "it";
        }
        if(Locale.getDefault().getLanguage().equals("ja")) {
            lang = "ja";
        }
        if(Locale.getDefault().getLanguage().equals("ko")) {
            lang = "ko";
        }
        if(Locale.getDefault().getLanguage().equals("pt")) {
            lang = "pt";
        }
        if(Locale.getDefault().getLanguage().equals("ru")) {
            lang = "ru";
        }
        if(Locale.getDefault().getLanguage().equals("zh")) {
            lang = "zh";
        }
        // The chosen language is the only varying part of the request path.
        Request request = new Request.Builder()
                .url("http://catalog.example/appsRelations/api/getlist/lang/" + lang + "/module/5868/v/2")
                .build();
        // A connection that takes longer than 15 seconds to open ends in onFailure, which shows
        // the network error.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.newCall(request)
                .enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // OkHttp calls back on a background thread, so view and toast work is
                        // posted to the UI thread.
                        NewBindActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is read on the callback thread because string() does blocking
                        // I/O; a response with any status code goes to parseBinders, where a body
                        // that is not a JSON array brings up the Json error toast.
                        final String responseBodyString = response.body().string();
                        NewBindActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                    parseBinders(responseBodyString);
                                } catch (JSONException e) {
                                    Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Expects an array of objects, each with country_name and a country_array of objects with name
     * and package. For example,
     * [{"country_name":"X","country_array":[{"name":"A","package":"p"}]}] gives one group X with
     * one child A. A missing key throws JSONException, which the caller shows as a toast.
     */
    public void parseBinders(String json) throws JSONException {
        // A null body leaves the list as it was.
        if(json != null) {

            JSONArray jarray = new JSONArray(json);
            groups = new ArrayList<>();
            childGroups = new ArrayList<>();

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = (JSONObject) jarray.get(i);

                HashMap<String, String> group = new HashMap<>();
                group.put("groupName", jobject.get("country_name").toString());
                groups.add(group);

                JSONArray citiesJson = (JSONArray) jobject.get("country_array");
                childItems = new ArrayList<>();
                for (int j = 0; j < citiesJson.length(); j++) {
                    JSONObject cityObject = (JSONObject) citiesJson.get(j);
                    HashMap<String, String> cityMap = new HashMap<>();
                    cityMap.put("cityName", cityObject.get("name").toString());
                    cityMap.put("packageName", cityObject.get("package").toString());
                    childItems.add(cityMap);
                }
                childGroups.add(childItems);
            }

            CityListAdapter adapter = new CityListAdapter(this, groups, childGroups, childItems);

            listView = (ExpandableListView) findViewById(R.id.new_binder_listview);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Group and child positions come straight from the adapter, so the adapter has
                    // to keep the same order as the lists built above.
                    String packageName = childGroups.get(groupPosition).get(childPosition).get("packageName");
                    try {
                        // Tries the store app's market scheme first, and opens the web listing
                        // when no app handles that scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    return false;
                }
            });

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning false lets the list expand and collapse groups as usual.
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);

        // Has to be set before loadBinders, which shows the progress bar right away.
        progressBar = (ProgressBar) findViewById(R.id.new_binder_progress);
        try {
            loadBinders();
        } catch (Exception e) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            String actionbarTitle = getString(R.string.offline_maps);
            actionbar.setTitle(actionbarTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts like back by finishing this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
