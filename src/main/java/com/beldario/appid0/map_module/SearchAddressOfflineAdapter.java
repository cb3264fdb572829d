/*
 * List adapter for offline address search results. Each row shows an address and, when known, its
 * distance in miles or kilometres. Tapping a row saves the place as a user point with a random
 * server id and resets the stored last camera position. It then returns the point's coordinates
 * and id to the hosting SearchActivity and finishes it.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class SearchAddressOfflineAdapter extends BaseAdapter {

	Context context;
	/**
	 * Must be non-null, because getCount reads its length. Each entry supplies a row's HashMap
	 * item and its distance.
	 */
	MarkersSorted[] array;

	/**
	 * These fields are reassigned on every getView call, so they hold only the most recently bound
	 * row.
	 */
	TextView textView;
	TextView coordinates;
	LinearLayout layout;
	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable focusedSd;
	ShapeDrawable normalSd;

	MyPreferencesManager myPreferencesManager;

	public SearchAddressOfflineAdapter(Context context, MarkersSorted[] array) {
		this.context = context;
		this.array = array;
		myPreferencesManager = new MyPreferencesManager(this.context);
	}

	@Override
	public int getCount() {
		return array.length;
	}

	@Override
	public Object getItem(int i) {
		// Always returns null, and getItemId always returns 0. Clicks read array directly through
		// the row's own listener instead.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row view is reused; only a missing one is inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.search_by_address_adapter, viewGroup, false);
		}

		// A new state drawable is built for each bound row: lavender when pressed or focused,
		// white otherwise.
		states = new StateListDrawable();

		pressedSd = new ShapeDrawable(new RectShape());
		pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
		states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);

		focusedSd = new ShapeDrawable(new RectShape());
		focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
		states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

		normalSd = new ShapeDrawable(new RectShape());
		normalSd.getPaint().setColor(Color.WHITE);
		// The empty state set matches every state. Because it is added last, it applies only when
		// pressed and focused do not.
		states.addState(new int[]{}, normalSd);

		view.setBackgroundDrawable(states);

		textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
		coordinates = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);

		final HashMap item = array[position].item;
		final Object address = item.get("address");
		if (address != null) {
			textView.setText(address.toString());
		} else {
			textView.setText("");
		}

		// When the distance is 0, the coordinate text is cleared for this row.
		if (array[position].distance != 0) {
			// the ISO country code of the United Kingdom is GB
			if (Locale.getDefault().getCountry().equals("US") ||
							Locale.getDefault().getCountry().equals("GB")) {
				// Converts kilometres to miles by dividing by 1.609344. For example, 16.09344 km
				// becomes 10.00 miles with the %.2f format.
				float miles = (float) (array[position].distance / 1.609344);
				coordinates.setText(String.format("%.2f", miles) + " " +
								context.getString(R.string.default_mills));
			} else {
				coordinates.setText(String.format("%.2f", array[position].distance) + " " +
								context.getString(R.string.default_kilometers));
			}
		} else {
			coordinates.setText("");
		}

		layout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);

		// The click handler writes a user-point row with user_point 1 and favorite 0, and the
		// item's latitude and longitude must be Strings for the casts to succeed.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserTable userTable = new UserTable(context);
				ContentValues contentValues = new ContentValues();
				// The random int is both the stored server_id and the search_server_id returned to
				// the caller, so the two can be matched.
				int random_num = new Random().nextInt();
				contentValues.put("server_id", random_num);
				contentValues.put("name", (String) item.get("name"));
				contentValues.put("country", "");
				contentValues.put("city", "");
				contentValues.put("address", address != null ? address.toString() : "");
				contentValues.put("icon_url", "");
				contentValues.put("latitude", (String) item.get("latitude"));
				contentValues.put("longitude", (String) item.get("longitude"));
				contentValues.put("more_info_url", "");
				contentValues.put("favorite", 0);
				contentValues.put("user_point", 1);
				contentValues.put("description", "");
				userTable.insert(contentValues);
				userTable.closeDatabase();

				// Resets the saved last camera latitude, longitude and zoom to 0.
				myPreferencesManager.saveFloatPreferences("last_latitude", 0);
				myPreferencesManager.saveFloatPreferences("last_longitude", 0);
				myPreferencesManager.saveIntPreferences("last_zoom", 0);

				Intent intent = new Intent();
				intent.putExtra("latitude", (String) item.get("latitude"));
				intent.putExtra("longitude", (String) item.get("longitude"));
				intent.putExtra("search_server_id", String.valueOf(random_num));
				// The context must be a SearchActivity, or this cast throws.
				SearchActivity searchActivity = (SearchActivity) context;
				searchActivity.setResult(Activity.RESULT_OK, intent);
				searchActivity.finish();
			}
		});

		return view;
	}
}
