/*
 * Lists previously saved search points, held as string maps, showing each point's "name" and its
 * distance from a location read once at construction. Rows get a lavender background while pressed
 * or focused. Tapping a row does not write to the database: it returns the point's stored
 * coordinates, name and server_id to SearchActivity with RESULT_OK. It then zeroes the saved last
 * latitude, longitude and zoom and finishes the activity.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchByAddressHistoryAdapter extends BaseAdapter
{
   Context context;
   /**
    * getView looks entries up by key equal to the position, and getCount returns size, so keys
    * must run from 0 to size minus 1; a missing key yields a null map and a NullPointerException.
    */
   SparseArray<HashMap<String, String>> data;

   TextView textView;
   TextView coordinateTextView;
   LinearLayout layout;

   StateListDrawable states;
   ShapeDrawable pressedSd;
   ShapeDrawable focusedSd;
   ShapeDrawable normalSd;

   Location myLocation;
   Location location;
   /**
    * A field rather than a local, and reassigned only when myLocation is non-null.
    */
   float distance;

   public SearchByAddressHistoryAdapter(Context context, SparseArray<HashMap<String, String>> data, MyLocationManager myLocationManager)
   {
      this.data = data;
      this.context = context;

      // myLocationManager must be non-null; its location is read only here.
      this.myLocation = myLocationManager.getLocation();
   }

   @Override
   public int getCount()
   {
      return data.size();
   }

   @Override
   public Object getItem(int i)
   {
      return null;
   }

   @Override
   public long getItemId(int i)
   {
      return 0;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (convertView == null)
         convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);

      // StateListDrawable picks the first state set that matches, so the empty set, which matches
      // everything, must stay last as the normal fallback.
      states = new StateListDrawable();

      pressedSd = new ShapeDrawable(new RectShape());
      pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
      states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);

      focusedSd = new ShapeDrawable(new RectShape());
      focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
      states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

      normalSd = new ShapeDrawable(new RectShape());
      normalSd.getPaint().setColor(Color.WHITE);
      states.addState(new int[]{}, normalSd);

      convertView.setBackgroundDrawable(states);

      final HashMap<String, String> item = data.get(position);
      // Both values are stored as strings; Double.valueOf throws NullPointerException for a
      // missing key and NumberFormatException for non-numeric text.
      final double latitude = Double.valueOf(item.get("latitude"));
      final double longitude = Double.valueOf(item.get("longitude"));

      coordinateTextView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);
      location = new Location("location");
      location.setLatitude(latitude);
      location.setLongitude(longitude);

      if (myLocation != null)
      {
         distance = location.distanceTo(myLocation);
         // Metres to kilometres, e.g. 1200 m becomes 1.2, shown as "1.20" km or "0.75" miles.
         distance = distance / 1000;
      }

      if (distance != 0)
      {
         if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB"))
         {
            float miles = (float) (distance / 1.609344);
            coordinateTextView.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
         } else
         {
            coordinateTextView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
         }
      }


      textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
      textView.setText(item.get("name"));

      layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);

      layout.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent();
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("name", item.get("name"));
            // Returns the stored id rather than a new one, because this path inserts nothing.
            intent.putExtra("search_server_id", item.get("server_id"));

            SearchActivity searchActivity = (SearchActivity) context;
            searchActivity.setResult(Activity.RESULT_OK, intent);

            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            myPreferencesManager.saveFloatPreferences("last_latitude", 0);
            myPreferencesManager.saveFloatPreferences("last_longitude", 0);
            myPreferencesManager.saveIntPreferences("last_zoom", 0);

            // Finishing comes last, after the result and the preference resets are in place.
            searchActivity.finish();
         }
      });

      return convertView;
   }
}
