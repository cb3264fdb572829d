/*
 * Shows one list row per MarkersSorted entry, titled with the entry map's "msa_address" text and
 * followed by its stored distance, given in miles for US or GB locales and in kilometres
 * otherwise. Tapping a row inserts a user point into UserTable under a random server id. It then
 * zeroes the saved last latitude, longitude and zoom, and returns the coordinates, address and id
 * to the hosting SearchActivity with RESULT_OK before finishing it. The context must be a
 * SearchActivity, because the click handler casts it.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class SearchAddressOwnTableAdapter extends BaseAdapter
{
   final String LOG_TAG = "SearchAddressOwnTableAdapter";

   Context context;

   TextView textView;
   TextView coordinates;
   LinearLayout layout;

   /**
    * Rows in display order; getCount returns its length, and each entry supplies both the item map
    * and the distance that was already computed for it.
    */
   MarkersSorted[] array;

   /**
    * Created once in the constructor and shared by every row's click handler.
    */
   MyPreferencesManager myPreferencesManager;

   public SearchAddressOwnTableAdapter(Context context, MarkersSorted[] array)
   {
      this.context = context;
      this.array = array;

      myPreferencesManager = new MyPreferencesManager(this.context);
   }

   @Override
   public int getCount()
   {
      return array.length;
   }

   /**
    * Rows are not exposed as items: every position gives null here and 0 from getItemId, so row
    * data is reached only through the position inside getView.
    */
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
      // A recycled view is reused as is, so every text and listener below must be set again on
      // each bind.
      if (convertView == null)
         convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);


      // These fields are overwritten on every bind and so point at the last bound row; the click
      // handler relies on the final locals instead.
      textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
      coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

      final HashMap item = array[position].item;

      // Kept final so the click handler stores the same address the row shows; a missing key gives
      // an empty title and an empty stored name.
      final Object obj = item.get("msa_address");
      if (obj != null)
         textView.setText(obj.toString());
      else
         textView.setText("");

      // A distance of exactly 0 clears the distance text, so a recycled row does not keep the
      // previous row's text.
      if (array[position].distance != 0)
      {
         // US or UK Country
         if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB"))
         {
            // Divides kilometres by 1.609344 to get miles, e.g. 16.09344 km shows as "10.00".
            float miles = (float) (array[position].distance / 1.609344);
            // String.format uses the default locale, so the decimal separator follows the device,
            // e.g. "3,50" rather than "3.50" in some locales.
            coordinates.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
         } else
         {
            coordinates.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
         }
      } else
      {
         coordinates.setText("");
      }

      layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);

      // Replaced on every bind, so a recycled row's handler always refers to the item at the
      // current position.
      layout.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            DbManager dbManager = new UserTable(context);
            ContentValues params = new ContentValues();

            Random random = new Random();
            // nextInt spans the whole int range, negatives included; the same value goes into the
            // stored row and into the search_server_id extra as a string.
            final int serverID = random.nextInt();
            final String address = obj != null ? obj.toString() : "";

            params.put("server_id", serverID);
            params.put("name", address);
            params.put("country", "");
            params.put("city", "");
            params.put("address", address);
            params.put("icon_url", "");
            // The map must hold latitude and longitude as Strings, otherwise this cast throws
            // ClassCastException.
            params.put("latitude", (String) item.get("latitude"));
            params.put("longitude", (String) item.get("longitude"));
            params.put("more_info_url", "");
            params.put("favorite", 0);
            params.put("user_point", 1);
            params.put("description", "");
            dbManager.insert(params);
            dbManager.closeDatabase();

            myPreferencesManager.saveFloatPreferences("last_latitude", 0);
            myPreferencesManager.saveFloatPreferences("last_longitude", 0);
            myPreferencesManager.saveIntPreferences("last_zoom", 0);

            Intent intent = new Intent();
            // Both strings must parse as numbers, because Double.valueOf throws
            // NumberFormatException otherwise.
            intent.putExtra("latitude", Double.valueOf((String) item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf((String) item.get("longitude")));
            intent.putExtra("name", address);
            intent.putExtra("search_server_id", String.valueOf(serverID));

            // Works only while the adapter's context is the SearchActivity that shows the list.
            SearchActivity searchActivity = (SearchActivity) context;
            searchActivity.setResult(Activity.RESULT_OK, intent);
            searchActivity.finish();
         }
      });

      return convertView;
   }
}
