/*
 * Runs the address search screen: the user types a query, and once it is longer than three
 * characters each edit starts a new search. Depending on which radio button is checked, the search
 * runs either against the local SQLite data on a background task or against the Yandex or Bing
 * geocoder. The offline path uses the full-text virtual table when it exists, otherwise LIKE
 * queries on the address table, otherwise the markers table, and picks the list adapter from the
 * shape of the returned rows. Online replies arrive later through parseYandexResponse or
 * parseBingAddress, which fill addressItems and call setAddressAdapter, while loadResults offers a
 * retry on error. myTextQuery, currentVersion, addressItems and offlineTask are shared between
 * these paths, and onAttach must set searchActivity before onCreateView runs.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid0.R;
import com.beldario.appid0.database.AddressTable;
import com.beldario.appid0.database.AddressVirtualTable;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.MarkersTable;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.database.VersionTable;
import com.beldario.appid0.helper.BingKeys;
import com.beldario.appid0.helper.LangHelper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.MyTaskGet;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.search.AddressItem;
import com.beldario.appid0.network.address_search.BingResultParser;
import com.beldario.appid0.theme.TitleColorStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AddressSearchFragment extends Fragment {
	
	final String LOG_TAG = "AddressSearchFragment";
	/**
	 * Row cap passed as the limit argument of every select in this class, so no search lists more
	 * than 250 rows.
	 */
	final String SEARCH_BY_NAME_LIMIT = "250";
	SearchActivity searchActivity;
	AddressSearchAnimation addressSearchAnimation;
	LinearLayout typeChooser;
	View fragmentView;
	ListView listView;
	TextView hintView;
	EditText editText;
	ProgressBar loader;
	LinearLayout toolbar;
	/**
	 * Latest text of the edit box, set on every change; all search methods and the retry dialog
	 * read it rather than taking a parameter.
	 */
	String myTextQuery;
	RadioButton offlineRadio;
	RadioButton onlineRadio;
	/**
	 * Stays 0 until the version table is read; it decides whether the address table is searched
	 * through msa_search (version 5 or later) or msa_address.
	 */
	int currentVersion;
	/**
	 * Filled by whichever online parser ran last and shown by setAddressAdapter.
	 */
	ArrayList<AddressItem> addressItems;
	/**
	 * Most recently started offline task, kept so the next query can cancel it.
	 */
	AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> offlineTask;

	/**
	 * Runs on the background thread and picks the query from the data present: address table with
	 * version 5 or later, address table with an older version, or the markers table when no
	 * address table exists. A null result is possible only if the matching select returns null.
	 */
	private SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable() {
		// The query is used in two variants: all lower case and with the first letter in upper case
		String lowerCase = myTextQuery.toLowerCase().replace(" ", "_");
		DbManager markersTable;
		DbManager addressTable;
		DbManager versionTable;
		SparseArray<HashMap<String, String>> result = null;
		// Stays empty for an empty query, which also keeps charArray[0] below from being read on
		// an empty array.
		String upperCase = "";
		
		if(!lowerCase.equals("")) {
			// Convert text to required case format for query in sqlite, basically 1st letter upper case
			char[] charArray = lowerCase.toCharArray();
			// Only the first character is upper-cased: "lenina_st" becomes "Lenina_st".
			String newWord = charArray[0] + "";
			newWord = newWord.toUpperCase();
			StringBuilder builder = new StringBuilder();
			for (int i = 1; i < charArray.length; i++) {
				builder.append(charArray[i]);
			}
			String newQuery = builder.toString();
			upperCase = newWord + newQuery;
			upperCase = upperCase.replace(" ", "_");
			Log.d(LOG_TAG, "newQuery= " + upperCase);
		}
		// The version row is read on every search, and its database is closed before the address
		// and markers tables are opened.
		versionTable = new VersionTable(searchActivity, searchActivity.mainDbFileName);
		if(versionTable.isTableExists()) {
			SparseArray<HashMap<String, String>> versionResult = versionTable.select(new String[] {"sqlite"});
			if(versionResult != null && versionResult.size() != 0) {
				// Takes the "sqlite" column of the first row; with no table or no row, the value
				// from an earlier search or 0 is kept.
				currentVersion = Integer.valueOf(versionResult.get(0).get("sqlite"));
			}
		}
		versionTable.closeDatabase();
		markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
		addressTable = new AddressTable(searchActivity, searchActivity.mainDbFileName);
		if(addressTable.isTableExists()) {
			// From version 5 on, the search column is msa_search and words are matched in any
			// order; older data is searched in msa_address by the whole query.
			if(currentVersion >= 5) {
				// Lower-cases the query, drops hyphens and removes common street-type words in
				// several languages, but only where they stand between two spaces, so a type word
				// at the very start or end of the query is kept.
				String tempQuery = myTextQuery.toLowerCase().replace("-", "")
						.replace(" проспект ", " ")
						.replace(" улица ", " ")
						.replace(" набережная ", " ")
						.replace(" набережная ", " ")
						.replace(" аллея ", " ")
						.replace(" бульвар ", " ")
						.replace(" дорога ", " ")
						.replace(" линия ", " ")
						.replace(" луч ", " ")
						.replace(" переулок ", " ")
						.replace(" площадь ", " ")
						.replace(" проезд ", " ")
						.replace(" разъезд ", " ")
						.replace(" ряд ", " ")
						.replace(" территория ", " ")
						.replace(" тракт ", " ")
						.replace(" тупик ", " ")
						.replace(" шоссе ", " ")
						
						.replace(" alley ", " ")
						.replace(" lane ", " ")
						.replace(" road ", " ")
						.replace(" avenue ", " ")
						.replace(" street ", " ")
						
						.replace(" straße ", " ")
						.replace(" calle ", " ")
						.replace(" rua ", " ")
						.replace(" rue ", " ");
				// Splits tempQuery into words on spaces, in the same way as separateQueryByWords.
				String queryPart = "";
				ArrayList<String> queryByWords = new ArrayList<String>();
				char[] charArray = tempQuery.toCharArray();
				for(char c : charArray) {
					if(c == ' ') {
						Log.d(LOG_TAG, "tempQuery= " + queryPart);
						if(!queryPart.equals("")) {
							queryByWords.add(queryPart);
							queryPart = "";
							continue;
						}
					}
					queryPart += c;
				}
				if(!queryPart.equals("")) {
					queryByWords.add(queryPart);
				}
				// Each word count gets two passes: first the pattern has only a leading %, so
				// msa_search must end with the words, and only if that finds nothing is a trailing
				// % added so they may appear anywhere.
				if(queryByWords.size() == 1) {
					Log.d(LOG_TAG, "One word in query");
					// Example: the word "lenina" first tries "%lenina", then "%lenina%".
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					if(result.size() == 0) {
						result = addressTable.select(new String[] {"latitude", 
								"longitude", "msa_address"}, 
								"msa_search LIKE ?",
								new String[] {"%" + queryByWords.get(0) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				} else if(queryByWords.size() == 2) {
					// Both orders of the two words are tried with no separator between them, for
					// example "%lenina10" and "%10lenina".
					Log.d(LOG_TAG, "Two words in query");
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0) + queryByWords.get(1), 
									"%" + queryByWords.get(1) + queryByWords.get(0)}, 
							null, null, null, SEARCH_BY_NAME_LIMIT);
					if(result.size() == 0) {
						result = addressTable.select(new String[] {"latitude", 
								"longitude", "msa_address"}, 
								"msa_search LIKE ? OR " + 
										"msa_search LIKE ?",
								new String[] {"%" + queryByWords.get(0) + queryByWords.get(1) + "%", 
										"%" + queryByWords.get(1) + queryByWords.get(0) + "%"}, 
								null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				} else if(queryByWords.size() == 3) {
					// All six orders of the three words are tried, joined with no separator.
					Log.d(LOG_TAG, "Three words in query");
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ?" +
									"OR msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2),
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0),
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2),
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1),
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0),
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1)}, 
							null, null, null, SEARCH_BY_NAME_LIMIT);
					if(result.size() == 0) {
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ?" +
									"OR msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%",
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%",
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%",
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%",
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%",
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%"}, 
							null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				} else if(queryByWords.size() == 4) {
					// With four words only the first three are permuted; the fourth always stays
					// last.
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ?" +
									"OR msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(3),
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(3)},
							null, null, null, SEARCH_BY_NAME_LIMIT);
					// The second pass puts a % before the fourth word, so other text may sit
					// between the first three words and the fourth.
					if(result.size() == 0) {
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ? OR " +
									"msa_search LIKE ?" +
									"OR msa_search LIKE ?",
							new String[] {"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%" + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%" + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%" + queryByWords.get(3),
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%" + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%" + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%" + queryByWords.get(3)},
							null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				} else {
					// With five or more words the order is not permuted; the whole query, in its
					// lower-case and first-letter-upper forms, is matched anywhere.
					result = addressTable.select(new String[] {"latitude", 
							"longitude", "msa_address"}, 
							"msa_search LIKE ? OR " + 
									"msa_search LIKE ?",
							new String[] {"%" + lowerCase + "%", "%" + upperCase + "%"}, 
							null, null, null, SEARCH_BY_NAME_LIMIT);
				}
			} else {
				// Older data has no msa_search column, so the readable address is matched in both
				// case forms.
				result = addressTable.select(new String[] {"latitude", 
						"longitude", "msa_address"}, 
						"msa_address LIKE ? OR " + 
								"msa_address LIKE ?",
						new String[] {"%" + lowerCase + "%", "%" + upperCase + "%"}, 
						null, null, null, SEARCH_BY_NAME_LIMIT);
			}
		} else {
			// Without an address table the markers are searched by their address column and more
			// columns are returned; onPostExecute tells the two row shapes apart by msa_address.
			result = markersTable.select(new String[] {"latitude", "longitude", 
					"name", "icon_url", "server_id", 
					"more_info_url", "favorite", "id", 
					"map_id", "map_name", "address"}, 
					"address LIKE ? OR " + "address LIKE ?", 
					new String[] {"%" + lowerCase + "%", "%" + upperCase + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
		}
		// Both handles are closed whichever branch ran.
		addressTable.closeDatabase();
		markersTable.closeDatabase();
		return result;
	}

	/**
	 * Starts the offline search for myTextQuery on a background task and shows the rows when it
	 * finishes; must be called on the UI thread because onPreExecute and onPostExecute touch
	 * views.
	 */
	private void searchByAddressOffline() {
		Log.d(LOG_TAG, "Start search by address offline");
		// A new query cancels the previous offline search, so its result cannot replace the
		// newer one.
		if(offlineTask != null) {
			// With false the running query is not interrupted; AsyncTask then calls onCancelled
			// instead of onPostExecute, so the stale rows never reach the list.
			offlineTask.cancel(false);
		}
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

			@Override
			protected void onPreExecute() {
				if(hintView != null) {
					hintView.setVisibility(View.GONE);
				}
				// The loader stays visible until onPostExecute of this task runs.
				loader.setVisibility(View.VISIBLE);
			}

			@Override
			protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
				SparseArray<HashMap<String, String>> result = null;
				// The virtual table is checked without being created, so a missing table makes the
				// search use the LIKE path instead.
				AddressVirtualTable addressVirtualTable = new AddressVirtualTable(searchActivity, searchActivity.mainDbFileName);
				if(addressVirtualTable.isTableExistsWithoutCreating()) {
					// Search data in address virtual table
					Log.d(LOG_TAG, "Virtual table exist");
					result = searchByAddressOfflineVirtualTableExisting(addressVirtualTable);
				} else {
					// Search data in address table in slow way (with LIKE operator)
					Log.d(LOG_TAG, "Virtual table NOT exist");
					result = searchAddressOfflineWithoutVirtualTable();
				}
				addressVirtualTable.closeDatabase();
				return result;
			}

			@Override
			protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
				loader.setVisibility(View.GONE);
				MyPreferencesManager pref = new MyPreferencesManager(searchActivity);				
				MapHelper mapHelper = new MapHelper(pref);
				// An empty or null result clears the list, and the hint stays hidden because
				// onPreExecute hid it.
				if(result != null && result.size() > 0) {
					// Rows from the address tables carry msa_address, marker rows do not, so the
					// first row decides the adapter. Both adapters receive the rows after
					// MapHelper.sortData has processed them with the current location.
					if(result.get(0).get("msa_address") != null) {
						Log.d(LOG_TAG, "result.size() = "+ result.size());
						SearchAddressOwnTableAdapter adapter = 
								new SearchAddressOwnTableAdapter(searchActivity, mapHelper
										.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(adapter);
					} else {
						SearchAddressOfflineAdapter adapter = 
								new SearchAddressOfflineAdapter(searchActivity, mapHelper
										.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(adapter);
					}
				} else {
					clearResults();
				}
			};
		};
		offlineTask = task;
		// On Honeycomb and later the task is put on the thread-pool executor rather than the
		// default serial one, so a new search can start while an earlier, cancelled one is still
		// finishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		else
		    task.execute();
	}

	/**
	 * Searches the full-text virtual table with MATCH, which uses its index instead of scanning
	 * rows with LIKE.
	 */
	private SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(AddressVirtualTable addressVirtualTable) {
		ArrayList<String> queryByWords = separateQueryByWords(myTextQuery);
		Log.d(LOG_TAG, "queryByWords= "+ queryByWords);
		// Each word gets a trailing asterisk, the full-text prefix operator, so partial words
		// typed so far can match.
		String queryValues = queryByWords.get(0) + "*";
		for (int i = 1; i < queryByWords.size(); i++) {
			queryValues = " " + queryValues + queryByWords.get(i) + "*";
		}
		Log.d(LOG_TAG, "queryValues= "+ queryValues);
		return addressVirtualTable.select(new String[] {"latitude", 
				"longitude", "msa_address"}, 
				"msa_search MATCH ?", 
				new String[] {queryValues}, 
				null, null, null, SEARCH_BY_NAME_LIMIT);
	}

	/**
	 * Splits a query into words on spaces; a space is treated as a separator only once the current
	 * word has at least one character.
	 */
	private ArrayList<String> separateQueryByWords(String query) {
		ArrayList<String> queryByWords = new ArrayList<String>();
		String queryPart = "";
		char[] charArray = query.toCharArray();
		for(char c : charArray) {
			// When queryPart is still empty a space is appended to it rather than skipped, so a
			// leading space becomes part of the first word.
			if(c == ' ' && !queryPart.equals("")) {
				queryByWords.add(queryPart);
				queryPart = "";
				continue;
			}
			queryPart += c;
		}
		if(!queryPart.equals("")) {
			queryByWords.add(queryPart);
		}
		return queryByWords;
	}

	/**
	 * Shows the online results from addressItems, or, when there are none, empties the list and
	 * shows the hint.
	 */
	private void setAddressAdapter() {
		if(addressItems != null && addressItems.size() > 0) {
			hintView.setVisibility(View.GONE);
			SearchByAddressAdapter adapter = new SearchByAddressAdapter(searchActivity, addressItems, 
					myTextQuery, null, searchActivity.myLocationManager);
			listView.setAdapter(adapter);
		} else {
			// The old adapter is removed, so an empty reply never leaves results from an earlier
			// query on screen.
			listView.setAdapter(null);
			hintView.setVisibility(View.VISIBLE);
		}
	}

	private void clearResults() {
		listView.setAdapter(null);
	}

	/**
	 * Only a non-zero errorCode has an effect: a dialog whose OK button just closes it and whose
	 * try-again button sends the current myTextQuery online again. The result argument is only
	 * logged.
	 */
	public void loadResults(Object result, int errorCode) {
		Log.d(LOG_TAG, "object= " + result);
		if(errorCode != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(searchActivity);
			builder.setMessage(getResources().getString(R.string.start_no_internet_connection));
			builder.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					searchByAddressOnline();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * The cast means this fragment can be attached only to a SearchActivity; other hosts throw
	 * ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(LOG_TAG, "onAttach");
		searchActivity = (SearchActivity) activity;
	}
	
	/**
	 * Builds the view, connects the radio buttons, the edit box and the animation, and first fills
	 * the list with saved user points as history. Every later view access in this class relies on
	 * the fields set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		searchActivity.sendEvent("search", "address search", "loads");
		// A view kept from an earlier call is detached from its old parent first, since a view can
		// have only one parent.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		}
		// If inflation throws, fragmentView keeps its earlier view, if any, and the setup below
		// runs on that; with no earlier view, null is returned.
		try {
			fragmentView = inflater.inflate(R.layout.search_by_address, container, false);
		} catch (InflateException e) {
		}
		if(fragmentView != null) {
			editText = (EditText) fragmentView.findViewById(R.id.search_by_address_edit_text);
			listView = (ListView) fragmentView.findViewById(R.id.search_by_address_listview);
			hintView = (TextView) fragmentView.findViewById(R.id.search_by_address_hint);
			loader = (ProgressBar) fragmentView.findViewById(R.id.search_by_address_loader);
			offlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_offline_radio);
			onlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_online_radio);
			// Online starts highlighted; each click handler below sets both checked states and
			// both backgrounds itself, so exactly one of the two is highlighted after a click.
			onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
			offlineRadio.setText(getString(R.string.default_offline));
			offlineRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchActivity.sendEvent("search", "address search", "offline check");
					onlineRadio.setChecked(false);
					offlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					onlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(true);
				}
			});
			onlineRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchActivity.sendEvent("search", "address search", "online check");
					onlineRadio.setChecked(true);
					onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					offlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(false);
				}
			});
			typeChooser = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_choose_type);
			addressSearchAnimation = new AddressSearchAnimation(searchActivity, typeChooser, listView);
			toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_toolbar);
			TitleColorStore titleStore = new TitleColorStore(searchActivity);
			toolbar.setBackgroundColor(titleStore.getTitleColor());
			
			// History rows are user points with user_point = 1, newest first by descending id;
			// they stay in the list until the first search replaces its adapter.
			DbManager userTable = new UserTable(searchActivity);
			SparseArray<HashMap<String, String>> userPoints = userTable.select(new String[] {"name", 
					"latitude", "longitude", 
					"server_id"}, "user_point=?", 
					new String[] {"1"}, null, null, "id DESC", null);
			userTable.closeDatabase();
			SearchByAddressHistoryAdapter adapter = 
					new SearchByAddressHistoryAdapter(searchActivity, userPoints, searchActivity.myLocationManager);
			listView.setAdapter(adapter);
			
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the Done action hides the keyboard and is reported as handled; other
					// actions get the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), 0);
					    handled = true;
					}
					return handled;
				}
			});
			// Runs on both gaining and losing focus, so the type chooser slides down in either
			// case while the field is focusable in touch mode.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Slide down the choose type layout
					if(editText.isFocusableInTouchMode()) {
						addressSearchAnimation.slideDown();
					}
				}
			});
			// Searches start from onTextChanged rather than afterTextChanged, so myTextQuery
			// always holds the full new text.
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					myTextQuery = s.toString();
					if(myTextQuery.length() == 6) {	// length() - actual length, not indexes
						searchActivity.sendEvent("search", "address search by name", myTextQuery);
					}
					// Every change past 3 characters starts a new search; an offline search cancels
					// the previous one, while online replies may still arrive out of order.
					if(myTextQuery.length() > 3) {
						if(offlineRadio.isChecked()) {
							searchByAddressOffline();
						} else {
							searchByAddressOnline();
						}
					}
				}
			});
		}
		return fragmentView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		searchActivity.hideSoftKeyboard();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Parses a Bing reply into addressItems and shows it; a null reply changes nothing.
	 */
	public void parseBingAddress(String responseText) {
		if(responseText != null) {
			BingResultParser bingResultParser = new BingResultParser();
			addressItems = bingResultParser.parseBingAddress(responseText);
			setAddressAdapter();
		}
	}
	
	/**
	 * Reads a Yandex reply at response.GeoObjectCollection.featureMember and makes one AddressItem
	 * for each entry that has a GeoObject. A null reply changes nothing.
	 */
	public void parseYandexResponse(String responseText) {
		if(responseText != null) {
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(responseText);
			JsonObject json = element.getAsJsonObject();
			if(json != null) {
				Log.d(LOG_TAG, "json= " + json);
				JsonObject response = json.getAsJsonObject("response");
				if(response != null) {
					JsonObject geoobjectCollection = response.getAsJsonObject("GeoObjectCollection");
					if(geoobjectCollection != null) {
						JsonArray featureMember = geoobjectCollection.getAsJsonArray("featureMember");
						if(featureMember != null) {
							// A fresh list is made only once featureMember is found; if any outer
							// level is missing, setAddressAdapter below shows the list from the
							// previous reply.
							addressItems = new ArrayList<AddressItem>();
							for (int i = 0; i < featureMember.size(); i++) {
								JsonObject object = featureMember.get(i).getAsJsonObject();
								if(object != null) {
									JsonObject geoObject = object.get("GeoObject").getAsJsonObject();
									if(geoObject != null) {
										AddressItem addressItem = new AddressItem();
										JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();
										if(metaDataProperty != null) {
											JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
											if(geocoderMetaData != null) {
												String addressString = geocoderMetaData.get("text").getAsString();
												addressItem.setAddress(addressString);
											}
										}
										// An item without a Point keeps the address but gets no
										// coordinates set here.
										JsonObject point = geoObject.getAsJsonObject("Point");
										if(point != null) {
											String position = point.get("pos").getAsString();
											if(position != null) {
												String longitudeString = "", latitudeString = "";
												boolean isSpace = false;
												// Yandex puts longitude first in "pos": "37.61
												// 55.75" gives longitude 37.61 and latitude 55.75.
												// Everything after the first space goes to latitude.
												for (int j = 0; j < position.length(); j++) {
													char ch = position.charAt(j);
													if(ch == ' ') {
														isSpace = true;
														continue;
													}
													if(!isSpace) {
														longitudeString += ch;
													} else {
														latitudeString += ch;
													}
												}
												Log.d(LOG_TAG, "longitudeString= " + longitudeString);
												Log.d(LOG_TAG, "latitudeString= " + latitudeString);
												// A part that does not parse stays 0, so a bad
												// coordinate becomes 0 instead of skipping the item.
												double latitude = 0, longitude = 0;
												try {
													latitude = Double.parseDouble(latitudeString);
												} catch (NumberFormatException e) {
												}
												try {
													longitude = Double.parseDouble(longitudeString);
												} catch (NumberFormatException e) {
												}
												addressItem.setLatitude(latitude);
												addressItem.setLongitude(longitude);
											}
										}
										addressItems.add(addressItem);
									}
								}
							}
						}
					}
				}
			}
			// Runs even when the JSON lacks the expected nesting, so the list is refreshed for
			// every non-null reply.
			setAddressAdapter();
		}
	}
	
	/**
	 * Sends myTextQuery to a geocoder without waiting; results come back through
	 * parseYandexResponse or parseBingAddress. If URL encoding fails, nothing is sent.
	 */
	protected void searchByAddressOnline() {
		MyPreferencesManager pref = new MyPreferencesManager(searchActivity);
		String latitude = pref.loadStringPreferences("latitude_center");
		String longitude = pref.loadStringPreferences("longitude_center");
		String language = Locale.getDefault().getLanguage();
		LangHelper helper = new LangHelper(pref);
		boolean isRussianSettings = helper.isLangDefLang("ru");
		// Yandex is used only when the app's default language is Russian and the device language
		// is ru or en; every other case goes to Bing.
		if(isRussianSettings && (language.equals("ru") || language.equals("en"))) {
			// Call yandex
			Log.d(LOG_TAG, "Yandex search");
			String locale = null;
			if(language.equals("ru")) {
				locale = "ru_RU";
			} else {
				locale = "en_US";
			}
			String query = null;
			try {
				query = URLEncoder.encode(myTextQuery, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			MyTaskGet mTaskGet = new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex");
			// Yandex takes ll as longitude,latitude around the saved map centre, with a 5 by 5
			// degree span and at most two results.
			mTaskGet.execute(new String[] {"https://geocode-maps.yandex.ru/1.x/?"
					+ "geocode=" + query
					+ "&format=json&ll=" + longitude + "," + latitude 
					+ "&spn=5,5&lang=" + locale + "&results=2"});
		} else {
			// Call bing
			String regionNameKey = "region_bind_activity_name_" 
					+ new Settings().getAppId(getContext());
			// The key includes the app id, so each app build reads its own saved region name.
			String regionName = pref.loadStringPreferences(regionNameKey);
			// The region name is added to the sent query only, so a Bing retry adds it once.
			String bingQuery = myTextQuery + " " + regionName;
			Log.d(LOG_TAG, "Bing search: " + bingQuery);
			
			String query = null;
			try {
				query = URLEncoder.encode(bingQuery, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			
			MyTaskGet mTaskGet = new MyTaskGet(searchActivity, "AddressSearchFragment_Bing");
			// Bing takes userLocation as latitude,longitude, the reverse order of the Yandex call,
			// and is limited to two results.
			mTaskGet.execute(new String[]{"https://dev.virtualearth.net/REST/v1/Locations/?"
					+ "query=" + query + "&key=" + BingKeys.getKey() 
					+ "&userLocation=" + latitude + "," + longitude 
					+ "&culture=" + Locale.getDefault().getLanguage() 
					+ "&maxResults=2"});
		}
	}
}
