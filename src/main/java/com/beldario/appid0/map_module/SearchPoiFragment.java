/*
 * Runs the point-of-interest search screen inside SearchActivity, which must be attached first
 * because every step reads its database name, location manager and masterType. Each text change
 * goes to startSearch. An empty query outside routing mode shows all categories synchronously. Any
 * other query runs a background task that matches marker names, sorts them by distance from the
 * current location, and puts up to two matching categories ahead of them. The newest task's result
 * replaces the list adapter. In routing mode categories are never searched, and the screen opens
 * with an empty-query search.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.database.MapList;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {
    final String LOG_TAG = "SearchPoiFragment";
    View fragmentView;
    ListView listView;
    EditText editText;
    SearchActivity searchActivity;
    ProgressBar loader;
    LinearLayout toolbar;
    TextView hintView;
    /**
     * Holds the latest started task so that the next query can cancel it.
     */
    AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask;

    /**
     * Runs on the calling thread: all categories, ordered by name, replace the list adapter; if
     * the table is missing, the current adapter stays.
     */
    private void setCategories(){
        MapList mapList = new MapList(searchActivity, searchActivity.mainDbFileName);
        if(mapList.isTableExists()){
            String[] fields = {"map_id", "map_name"};
            SparseArray<HashMap<String, String>> result = mapList.select(fields, "map_name ASC");
            SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(searchActivity, result, false);
            mapList.closeDatabase();
            listView.setAdapter(adapter);
        }
    }


    private void startSearch(final String textQuery) {
        // A new query cancels the previous search, so its result cannot replace the newer one.
        if (searchTask != null)
            searchTask.cancel(false);
        // The empty-query category shortcut applies only when masterType is null or anything other
        // than routing; routing with an empty query falls through to the task.
        if (textQuery.equals("") && (searchActivity.masterType == null || (searchActivity.masterType != null && !searchActivity.masterType.equals("routing")))) {
            setCategories();
        }
        else {
            // Each keystroke starts a new task; the previous one was cancelled above, so only the
            // newest sets the adapter.
            final AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
                @Override
                protected void onPreExecute() {
                    Log.d(LOG_TAG, "Loader is VISIBLE 1");
                    loader.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "Loader is VISIBLE 2");
                }

                @Override
                protected SparseArray<HashMap<String, String>> doInBackground(Void[] params) {
                    Log.d(LOG_TAG, "Start search");
                    // Two patterns cover the lowercase query and its first-letter-capitalised
                    // form: typing CAFE gives %cafe% and %Cafe%. An empty query leaves both as %%,
                    // which matches every non-null name and is reached only in routing mode.
                    final String valLower = textQuery.toLowerCase();
                    String valUpper = "";
                    if (!valLower.equals("")) {
                        valUpper = valLower.substring(0, 1).toUpperCase() + valLower.substring(1);
                        Log.d(LOG_TAG, "newQuery= " + valUpper);
                    }
                    MarkersSorted markers[];
                    Log.d(LOG_TAG, "Start search markers");
                    MarkersTable markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
                    // At most 250 markers are read; the last argument is passed as the select's
                    // limit.
                    SparseArray<HashMap<String, String>> result = markersTable.select(
                            new String[]{
                                    "latitude",
                                    "longitude",
                                    "name",
                                    "icon_url",
                                    "server_id",
                                    "more_info_url",
                                    "favorite",
                                    "id",
                                    "map_id",
                            },
                            "name LIKE ? OR name LIKE ?",
                            new String[]{"%" + valLower + "%", "%" + valUpper + "%"}, null, null, null, "250");
                    markersTable.closeDatabase();

                    MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
                    MapHelper mapHelper = new MapHelper(myPreferencesManager);
                    // sortData pairs each marker with its distance from the current location; the
                    // order it returns is kept when rows are appended below.
                    markers = mapHelper.sortData(searchActivity.myLocationManager.getLocation(), result);

                    Log.d(LOG_TAG, "Start search categories");
                    SparseArray<HashMap<String, String>> resultCategories = new SparseArray<>();
                    MapList mapList = new MapList(searchActivity, searchActivity.mainDbFileName);
                    // Categories are searched only outside routing mode and only when the table
                    // exists; at most 2 categories are taken.
                    if (mapList.isTableExists() && (searchActivity.masterType == null || (searchActivity.masterType != null && !searchActivity.masterType.equals("routing")))) {
                        resultCategories = mapList.select(new String[]{"map_name", "map_id"},
                                "map_name LIKE ? OR map_name LIKE ?",
                                new String[]{"%" + valLower + "%", "%" + valUpper + "%"},
                                null, null, null, "2");
                    }
                    mapList.closeDatabase();

                    // Markers get keys after the categories, so with 2 categories the first marker
                    // is key 2. Provided category keys start at 0, this keeps keys contiguous, as
                    // SearchPoiAdapter reads them by position.
                    int size = resultCategories.size();
                    for (int i = 0; i < markers.length; i++) {
                        HashMap<String, String> sortedItem = markers[i].item;
                        // The distance is stored as text in the marker's own map, and
                        // SearchPoiAdapter parses it back into a float.
                        sortedItem.put("distance", "" + markers[i].distance);
                        resultCategories.append(size + i, sortedItem);
                    }
                    return resultCategories;
                }

                @Override
                protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                    loader.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "result.size()= " + result.size());
                    if (result.size() > 0) {
                        SearchPoiAdapter adapter = new SearchPoiAdapter(searchActivity, result);
                        listView.setAdapter(adapter);
                    } else {
                        // No match clears the list instead of leaving the previous results.
                        listView.setAdapter(null);
                    }
                }

                @Override
                protected void onCancelled(SparseArray<HashMap<String, String>> result) {
                    // A cancelled task skips onPostExecute, so the loader is hidden here instead.
                    loader.setVisibility(View.GONE);
                }
            };
            searchTask = task;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, the thread pool lets a new task start without waiting for a
                // cancelled one that is still running its query; older releases use execute.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                task.execute();
            }
            // Reached only in routing mode with an empty query: the category list is set at once,
            // and the task's onPostExecute later replaces it with the markers, or clears the list
            // if none match.
            if (textQuery.equals(""))
                setCategories();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // Requires the host to be a SearchActivity, or the cast throws ClassCastException;
        // onCreateView and every search use this reference.
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        searchActivity.sendEvent("search", "poi search", "loads");

            // A view kept from an earlier creation is detached from its old parent so that it can
            // be returned again.
            if (fragmentView != null) {
                ViewGroup parent = (ViewGroup) fragmentView.getParent();
                if (parent != null) {
                    parent.removeView(fragmentView);
                }
            }
            try {
                fragmentView = inflater.inflate(R.layout.search_poi, container, false);
            } catch (InflateException e) {
                /* keep the previously created view, if any */
            }

            // If inflation failed and no earlier view exists, null is returned and no listeners
            // are set.
            if (fragmentView != null) {

                editText = (EditText) fragmentView.findViewById(R.id.search_poi_edit_text);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        boolean handled = false;
                        // Only the Done action is consumed, and only after the keyboard is hidden;
                        // an exception leaves it unhandled.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            try {
                                InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);

                                View view = searchActivity.getCurrentFocus();
                                if(view != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                handled = true;
                            }
                            catch (Exception e){
                            }
                        }
                        return handled;
                    }
                });
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Analytics events fire at one character and, with the text, at four
                        // characters; every change, including deleting down to empty, still
                        // restarts the search.
                        if(charSequence.length() == 4)
                            searchActivity.sendEvent("search", "poi search by name", charSequence.toString());
                        if(charSequence.length() == 1)
                            searchActivity.sendEvent("search", "poi search by name", "start search");

                        startSearch(charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                listView = (ListView) fragmentView.findViewById(R.id.search_poi_listview);
                hintView = (TextView) fragmentView.findViewById(R.id.search_poi_hint);
                loader = (ProgressBar) fragmentView.findViewById(R.id.search_poi_loader);
                toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_poi_toolbar);
                TitleColorStore titleColorStore = new TitleColorStore(searchActivity);

                toolbar.setBackgroundColor(titleColorStore.getTitleColor());
                // Routing mode starts with the empty-query marker search; otherwise the screen
                // opens on the category list.
                if(searchActivity.masterType != null && searchActivity.masterType.equals("routing")){
                    startSearch("");
                }
                else
                    setCategories();
            }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen pauses; this is skipped if no activity reference was
        // stored.
        if(searchActivity!=null)
            searchActivity.hideSoftKeyboard();
    }
}
