/*
 * Search screen with three tabs, one each for points of interest, addresses and coordinates, shown
 * one at a time in a single container. selectedTab records the chosen tab, and each tab click
 * changes it and calls replaceFragment. replaceFragment recolours the tab strip and puts the
 * matching fragment into the container. Launch extras decide the action bar title and whether back
 * and home return to MainActivity. A MyLocationManager is created in onCreate and disconnected in
 * onStop.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.MainActivity;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.helper.TipTabActivity;
import com.beldario.appid0.theme.TitleColorStore;

public class SearchActivity extends DrawerActivity {

	FrameLayout searchFragmentContainer;
	SearchPoiFragment searchPoiFragment;
	public AddressSearchFragment addressSearchFragment;
	SearchCoordinatesFragment searchCoordinatesFragment;
	TextView showPOI;
	TextView showAddress;
	TextView showCoordinate;
	LinearLayout poiContainer;
	LinearLayout addressContainer;
	LinearLayout coordinatesContainer;
	FragmentManager fragmentManager;
	protected FirebaseAnalytics firebaseAnalytics;
	MyPreferencesManager myPreferencesManager;

	int titleColor;
	final String LOG_TAG = "SearchActivity";
	/**
	 * Holds "POI", "address" or "coordinates". The default makes the POI tab the first one shown.
	 */
	String selectedTab = "POI";
	String masterType = "";
	String mainDbFileName = "";
	/**
	 * When true, both the back key and the home button start MainActivity instead of the normal
	 * back behaviour.
	 */
	boolean isBackToMainMenu;

	MyLocationManager myLocationManager;

	/**
	 * Opens the tip screen, with tip_key 1, only while the stored count for tip_tab_key_search is
	 * 0.
	 */
	private void showTip() {
		int tipTabCount;
		tipTabCount = myPreferencesManager.loadIntPreferences("tip_tab_key_search");
		if (tipTabCount == 0) {
			Intent intent = new Intent(this, TipTabActivity.class);
			intent.putExtra("tip_key", TipTabActivity.SEARCH);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);

		// Starts the Play services connection as soon as the screen is created.
		myLocationManager = new MyLocationManager(this, LOG_TAG);

		searchFragmentContainer = (FrameLayout) findViewById(R.id.search_fragment_container);

		fragmentManager = getSupportFragmentManager();

		myPreferencesManager = new MyPreferencesManager(this);

		showTip();

		if (searchPoiFragment == null)
			searchPoiFragment = new SearchPoiFragment();
		if (addressSearchFragment == null)
			addressSearchFragment = new AddressSearchFragment();
		if (searchCoordinatesFragment == null)
			searchCoordinatesFragment = new SearchCoordinatesFragment();

		// set titleColor
		TitleColorStore titleColorStore = new TitleColorStore(this);
		titleColor = titleColorStore.getTitleColor();

		poiContainer = (LinearLayout) findViewById(R.id.search_switch_to_POI_container);
		addressContainer = (LinearLayout) findViewById(R.id.search_switch_to_address_container);
		coordinatesContainer = (LinearLayout) findViewById(R.id.search_switch_to_coordinates_container);

		showPOI = (TextView) findViewById(R.id.search_switch_to_POI);
		showPOI.setBackgroundColor(titleColor);
		showPOI.setText(showPOI.getText().toString().toUpperCase());
		showPOI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "showList= " + selectedTab);
				// Clicking the tab that is already active is ignored, so the fragment is not
				// replaced again.
				if (!selectedTab.equals("POI")) {
					selectedTab = "POI";
					replaceFragment();
				}
			}
		});

		showAddress = (TextView) findViewById(R.id.search_switch_to_address);
		showAddress.setBackgroundColor(titleColor);
		showAddress.setText(showAddress.getText().toString().toUpperCase());
		showAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedTab.equals("address")) {
					selectedTab = "address";
					replaceFragment();
				}
			}
		});

		showCoordinate = (TextView) findViewById(R.id.search_switch_to_coordinates);
		showCoordinate.setBackgroundColor(titleColor);
		showCoordinate.setText(showCoordinate.getText().toString().toUpperCase());
		showCoordinate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedTab.equals("coordinates")) {
					selectedTab = "coordinates";
					replaceFragment();
				}
			}
		});

		masterType = getIntent().getStringExtra("master_type");
		isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);

		// Shows the initial tab from selectedTab, POI on a fresh start.
		replaceFragment();

	}

	/**
	 * The selected tab's container turns white and its text is fully opaque. The other tabs take
	 * the title colour with text alpha 153 of 255, which is 60% opaque white. The other two
	 * highlight methods follow the same pattern.
	 */
	private void highlightPoiTab() {
		poiContainer.setBackgroundColor(Color.WHITE);
		addressContainer.setBackgroundColor(titleColor);
		coordinatesContainer.setBackgroundColor(titleColor);

		showPOI.setTextColor(Color.argb(255, 255, 255, 255));
		showAddress.setTextColor(Color.argb(153, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));

	}

	private void highlightAddressTab() {
		poiContainer.setBackgroundColor(titleColor);
		addressContainer.setBackgroundColor(Color.WHITE);
		coordinatesContainer.setBackgroundColor(titleColor);

		showPOI.setTextColor(Color.argb(153, 255, 255, 255));
		showAddress.setTextColor(Color.argb(255, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));

	}

	private void highlightCoordinatesTab() {
		poiContainer.setBackgroundColor(titleColor);
		addressContainer.setBackgroundColor(titleColor);
		coordinatesContainer.setBackgroundColor(Color.WHITE);

		showPOI.setTextColor(Color.argb(153, 255, 255, 255));
		showAddress.setTextColor(Color.argb(153, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(255, 255, 255, 255));

	}

	/**
	 * Each null check skips the call quietly: no input service, no focused view, or a view not
	 * attached to a window.
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				IBinder binder = view.getWindowToken();
				if (binder != null) {
					imm.hideSoftInputFromWindow(binder, 0);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the first back press, where repeat count is 0. Held-key repeats go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!isBackToMainMenu) {
				return super.onKeyDown(keyCode, event);
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Without the flag, control breaks out to the superclass handling of the home
				// item.
				if (isBackToMainMenu) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		// Disconnects the client made in onCreate. It is not reconnected here on restart.
		super.onStop();
		if (myLocationManager != null) {
			myLocationManager.disconnectClient();
		}
	}

	/**
	 * Clears the container, recolours the tabs and shows the fragment for selectedTab. A value
	 * outside the three known ones changes nothing except the log and analytics event.
	 */
	public void replaceFragment() {
		Log.d(LOG_TAG, "replaceFragment");

		// The event is logged on every switch, including the first call from onCreate.
		firebaseAnalytics.logEvent("replace_search_activity", new Bundle());

		searchFragmentContainer.removeAllViewsInLayout();
		if (selectedTab.equals("POI")) {
			highlightPoiTab();
			fragmentManager.beginTransaction()
							.replace(R.id.search_fragment_container, searchPoiFragment)
							.commit();
		} else if (selectedTab.equals("address")) {
			highlightAddressTab();
			fragmentManager.beginTransaction()
							.replace(R.id.search_fragment_container, addressSearchFragment)
							.commit();
		} else if (selectedTab.equals("coordinates")) {
			highlightCoordinatesTab();
			fragmentManager.beginTransaction()
							.replace(R.id.search_fragment_container, searchCoordinatesFragment)
							.commit();
		}
	}

	@Override
	public void setActionBarTitle() {
		// The default search title is set only when no "title" extra was passed. When one was
		// passed, this method sets nothing.
		String title = getIntent().getStringExtra("title");
		if (title == null) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.default_search));
			}
		}
	}

	@Override
	public void setTag() {
		TAG = TAG;
	}
}
