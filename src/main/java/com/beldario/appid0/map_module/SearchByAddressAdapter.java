/*
 * Lists geocoded AddressItem results, each row showing the address and, when a current location is
 * known, its straight-line distance. The distance is worked out in kilometres and shown in miles
 * for US or GB locales. Tapping a row stores a user point named after the typed search query, with
 * the geocoded address in the address column. It then zeroes the saved last latitude, longitude
 * and zoom and returns coordinates, address and a random id to SearchActivity before finishing it.
 * The current location is read once, in the constructor, from a MyLocationManager that the
 * constructor builds itself.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter
{
   Context context;
   ArrayList<AddressItem> addressItems;
   TextView textView;
   TextView coordinates;
   LinearLayout layout;
   String searchQuery;
   String masterType;

   /**
    * Fixed for the adapter's lifetime; null when no location was available, in which case no
    * distance is shown.
    */
   Location myLocation;
   /**
    * Reused as the distanceTo target for whichever row is being bound.
    */
   Location location;

   public SearchByAddressAdapter(Context context, ArrayList<AddressItem> addressItems, String searchQuery, String masterType, MyLocationManager myLocationManager)
   {
      this.addressItems = addressItems;
      this.context = context;
      this.searchQuery = searchQuery;
      this.masterType = masterType;

      MyLocationManager locationManager = new MyLocationManager(this.context, null);
      this.myLocation = locationManager.getLocation();
   }

   @Override
   public int getCount()
   {
      return addressItems.size();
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


      final AddressItem addressItem = addressItems.get(position);

      // The provider label is only a tag; distanceTo needs just the coordinates set below.
      location = new Location("location");
      location.setLatitude(addressItem.getLatitude());
      location.setLongitude(addressItem.getLongitude());

      // Starts at 0 for each row, so without a location fix the distance branch below is skipped.
      float distance = 0;
      if (myLocation != null)
      {
         // distanceTo returns metres; dividing by 1000 gives kilometres, e.g. 2500 m becomes 2.5,
         // shown as "2.50" or, in US or GB, as 2.5 / 1.609344 ≈ "1.55" miles.
         distance = location.distanceTo(myLocation);
         distance = distance / 1000;
      }


      textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
      textView.setText(addressItem.getAddress());

      coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

      // A distance of exactly 0 leaves the text view untouched for this row.
      if (distance != 0)
      {
         if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB"))
         {
            float miles = (float) (distance / 1.609344);
            coordinates.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
         } else
         {
            coordinates.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
         }
      }


      layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);

      layout.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            DbManager dbManager = new UserTable(context);
            ContentValues params = new ContentValues();

            Random random = new Random();
            // The same random value is stored in the row and returned as the search_server_id
            // extra, so the caller can find the inserted point.
            final int serverID = random.nextInt();

            params.put("server_id", serverID);
            // The stored name is what the user typed, while the returned name extra is the
            // geocoded address.
            params.put("name", searchQuery);
            params.put("country", "");
            params.put("city", "");
            params.put("address", addressItem.getAddress());
            params.put("icon_url", "");
            // Stored as double values taken straight from the AddressItem.
            params.put("latitude", addressItem.getLatitude());
            params.put("longitude", addressItem.getLongitude());
            params.put("more_info_url", "");
            params.put("favorite", 0);
            params.put("user_point", 1);
            params.put("description", "");
            dbManager.insert(params);
            dbManager.closeDatabase();

            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            myPreferencesManager.saveFloatPreferences("last_latitude", 0);
            myPreferencesManager.saveFloatPreferences("last_longitude", 0);
            myPreferencesManager.saveIntPreferences("last_zoom", 0);

            Intent intent = new Intent();
            intent.putExtra("latitude", addressItem.getLatitude());
            intent.putExtra("longitude", addressItem.getLongitude());
            intent.putExtra("name", addressItem.getAddress());
            intent.putExtra("search_server_id", String.valueOf(serverID));

            // Requires the adapter's context to be the SearchActivity that shows the list.
            SearchActivity searchActivity = (SearchActivity) context;
            searchActivity.setResult(Activity.RESULT_OK, intent);
            searchActivity.finish();
         }
      });

      return convertView;
   }
}
