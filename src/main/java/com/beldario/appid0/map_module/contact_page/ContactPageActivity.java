/*
 * Shows a set of map markers as swipeable contact pages, one fragment per marker, in the order
 * produced by MapHelper.sortData against the current location. onCreate reads the target item from
 * the intent and loads markers through the subclass's getAllMarkers. It sorts them into sortedData
 * and opens the pager on the page whose id or server id matches. Each time the adapter
 * instantiates a page, it records the fragment, sets currentPosition and starts a download of that
 * marker's more_info_url. loadMyView hands a result for a position to the fragment registered
 * there. sortedData must be filled before the adapter is attached, because getCount reads its
 * length.
 */
package com.beldario.appid0.map_module.contact_page;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.MyTaskGet;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.helper.TipLeftRightActivity;
import com.beldario.appid0.map_module.MapHelper;
import com.beldario.appid0.map_module.MarkersSorted;
import com.beldario.appid0.map_module.MyLocationManager;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.HashMap;

public abstract class ContactPageActivity extends DrawerActivity {
	final String LOG_TAG = "ContactPageActivity";
	ViewPager mPager;
	public ContactPageFragment cpf;
	public Object moreInfoJson;
	MyLocationManager myLocationManager;
	Location currentLocation = null;
	MarkersSorted[] sortedData;
	String mapId = "", serverId = "";
	String mainDbFileName;
	int itemId = 0, currentPosition = 0;

	/**
	 * Maps each pager position to its live fragment. Entries are added in instantiateItem and
	 * removed in destroyItem, so only pages the pager currently holds can be found here.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return sortedData.length;
		}

		@Override
		public Fragment getItem(int position) {
			// cpf is overwritten on every call, so it always refers to the most recently created
			// page, which need not be the page on screen. The fragment receives only its position
			// as an argument.
			cpf = new ContactPageFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			cpf.setArguments(args);
			return cpf;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(R.string.contact_page_position) + " "
					+ (position + 1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			registeredFragments.put(position, fragment);
			// ViewPager also instantiates neighbouring offscreen pages, so currentPosition ends up
			// as whichever page was built last. downloadJSON reads that value at once, so this
			// assignment must come before the call.
			currentPosition = position;
			downloadJSON();
			return fragment;
		}
	}

	public void downloadJSON() {
		String more_info_url = sortedData[currentPosition].item.get("more_info_url");
		// The task is created with the current position but only executed when more_info_url is
		// present and non-empty. Markers without that key start no download.
		MyTaskGet task = new MyTaskGet(this, "ContactPageActivity",currentPosition, null);
		if (more_info_url != null) {
			if (!more_info_url.equals("")) {
					task.execute(more_info_url);
			}
		}
	}

	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	/**
	 * Looks up the media store DATA column for the uri and returns the first row's value. When the
	 * query gives no cursor, it falls back to the uri's own path, and a null uri yields null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else
				path = uri.getPath();
		}
		return path;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater;
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.contact_page, null, false);
		mDrawer.addView(contentView, 0);
		Settings settings = new Settings();
		mainDbFileName = settings.getDbFileName(this, "ContactPageActivity");
		mapId = getIntent().getStringExtra("map_id");
		itemId = getIntent().getIntExtra("id", 0);
		serverId = getIntent().getStringExtra("server_id");
		myLocationManager = new MyLocationManager(this, "ContactPageActivity");
		currentLocation = myLocationManager.getLocation();
		SparseArray<HashMap<String, String>> markers = getAllMarkers();
		// The tip appears only with two or more markers, since a single page has nothing to swipe
		// to.
		if (markers != null && markers.size() > 1) {
			showTip();
		}
		MapHelper mapHelper = new MapHelper(myPreferencesManager);
		sortedData = mapHelper.sortData(currentLocation, markers);
		// With no markers, no adapter is set and the tab strip is left unstyled.
		if (markers != null && markers.size() > 0) {
			mPager = (ViewPager) findViewById(R.id.contact_page_pager);
			ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			// itemId defaults to 0 when the extra is absent, and -1 switches to lookup by server
			// id. Both lookups return position 0 when nothing matches. For example, with sorted
			// ids 7, 3 and 9, itemId 9 gives position 2.
			if (itemId != -1)
				currentPosition = getPositionById(itemId);
			else
				currentPosition = getPositionByServerId(serverId);
			Log.d(LOG_TAG, "currentPosition= " + currentPosition);

			mPager.setCurrentItem(currentPosition);
			TitleColorStore titleColorStore = new TitleColorStore(this);
			PagerTabStrip strip = (PagerTabStrip) mPager
					.findViewById(R.id.contact_page_strip);
			strip.setDrawFullUnderline(true);
			strip.setTabIndicatorColor(titleColorStore.getTitleColor());
			strip.setBackgroundColor(Color.WHITE);
			strip.setNonPrimaryAlpha(0.5f);
			strip.setTextColor(titleColorStore.getTitleColor());
			strip.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12);
		}
	}

	protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

	private int getPositionByServerId(String serverId) {
		for (int i = 0; i < sortedData.length; i++) {
			String itemServerId = sortedData[i].item.get("server_id");
			if (itemServerId != null) {
				if (itemServerId.equals(serverId))
					return i;
			}
		}
		return 0;
	}

	private int getPositionById(int id) {
		for (int i = 0; i < sortedData.length; i++) {
			if (Integer.valueOf(sortedData[i].item.get("id")) == id)
				return i;
		}
		return 0;
	}

	/**
	 * The object is kept even when no fragment is registered at that position, for example after
	 * the page was destroyed. In that case nothing is displayed.
	 */
	public void loadMyView(Object object, int currentPosition) {
		this.moreInfoJson = object;
		ContactPageFragment cpf = (ContactPageFragment) getRegisteredFragment(currentPosition);
		if (this.moreInfoJson != null && cpf != null) {
			cpf.loadMyView(this.moreInfoJson);
		}
	}

	/**
	 * Show tip
	 */
	private void showTip() {
		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
				this);
		int tipCount = myPreferencesManager
				.loadIntPreferences("tip_contact_page");
		// The tip is shown only while the stored tip_contact_page value is 0.
		if (tipCount == 0) {
			Intent intent = new Intent(this, TipLeftRightActivity.class);
			intent.putExtra("tip_key", TipLeftRightActivity.CONTACT_PAGE);
			startActivity(intent);
		}
	}

	public void setActionBarTitle(String title){
		ActionBar supportActionBar = getSupportActionBar();
		// The activity may have no support action bar, in which case the title is silently
		// dropped.
		if(supportActionBar != null)
			supportActionBar.setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "requestCode= " + requestCode);
		if (requestCode == 799) {
			Log.d(LOG_TAG, "resultCode= " + resultCode);
			if (resultCode == RESULT_OK) {
				Log.d(LOG_TAG, "data= " + data);
				Uri selectedImageUri = data.getData();
				getPath(selectedImageUri);
			}
		}
		// On success the markers are fetched again through getAllMarkers, and the page on screen
		// refreshes its text; a page not built yet shows the text when it is.
		if (requestCode == 5644) {
			if (resultCode == RESULT_OK) {
				Log.d(LOG_TAG, "RESULT_OK");
				getAllMarkers();
				ContactPageFragment cpf = (ContactPageFragment) getRegisteredFragment(mPager.getCurrentItem());
				if (cpf != null)
					cpf.refreshText();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The location manager's client is disconnected on every stop.
		if (myLocationManager != null)
			myLocationManager.disconnectClient();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	}
}
