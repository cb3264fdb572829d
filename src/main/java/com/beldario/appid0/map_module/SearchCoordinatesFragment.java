/*
 * Provides a screen where the user types latitude and longitude, each split into a whole part and
 * a fractional part. On search, each pair is joined with a dot and parsed, and a user point named
 * "latitude, longitude" is stored under a random id. The saved last latitude, longitude and zoom
 * are then zeroed, and the coordinates and id are returned to SearchActivity before it finishes.
 * The host must be a SearchActivity, cast in onAttach, which also receives the sendEvent calls and
 * hides the soft keyboard on pause.
 */
package com.beldario.appid0.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldario.appid0.R;
import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.theme.TitleColorStore;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment
{
   final String LOG_TAG = "SearchCoordinates";

   /**
    * Set in onAttach; onCreateView, the click handler and onPause all rely on it being non-null.
    */
   SearchActivity searchActivity;

   /**
    * Kept across onCreateView calls so the same view can be handed back again.
    */
   View fragmentView;

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      Log.d(LOG_TAG, "onAttach");

      searchActivity = (SearchActivity) activity;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.d(LOG_TAG, "onCreateView");

      if (fragmentView != null)
      {
         ViewGroup parent = (ViewGroup) fragmentView.getParent();
         // A view can have only one parent, and adding one that still has a parent throws
         // IllegalStateException, so it is detached first.
         if (parent != null) parent.removeView(fragmentView);
      }

      try
      {
         // If inflation fails, fragmentView keeps its earlier value, which is null on the first
         // call, and that value is what gets returned.
         fragmentView = inflater.inflate(R.layout.search_coordinates, container, false);
      } catch (InflateException e)
      {
         // the previous view, if any, is kept
      }

      // Sent on every view creation, including one where inflation failed.
      searchActivity.sendEvent("search", "coordinates search", "loads");

      if (fragmentView != null)
      {
         final EditText latitudeWholeText = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_start1);
         final EditText latitudeFractionText = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_end1);

         final EditText longitudeWholeText = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_start1);
         final EditText longitudeFractionText = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_end1);

         final Button searchButton = (Button) fragmentView.findViewById(R.id.search_coordinates_search);
         searchButton.setBackgroundColor(new TitleColorStore(searchActivity).getTitleColor());

         searchButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               searchActivity.sendEvent("search", "coordinates search", "search press");

               double latitude;
               try
               {
                  // Joins the parts with a dot, e.g. "48" and "8566" give 48.8566, "-33" and "86"
                  // give -33.86, "" and "5" give ".5" = 0.5, while two empty fields give "." and
                  // fail.
                  latitude = Double.valueOf(latitudeWholeText.getText().toString() + "." + latitudeFractionText.getText().toString());
               } catch (java.lang.NumberFormatException e)
               {
                  Toast.makeText(searchActivity, "Invalid latitude", Toast.LENGTH_LONG).show();
                  // Returning here means nothing is stored and the activity stays open for another
                  // attempt.
                  return;
               }

               double longitude;
               try
               {
                  longitude = Double.valueOf(longitudeWholeText.getText().toString() + "." + longitudeFractionText.getText().toString());
               } catch (java.lang.NumberFormatException e)
               {
                  Toast.makeText(searchActivity, "Invalid longitude", Toast.LENGTH_LONG).show();
                  return;
               }

               DbManager dbManager = new UserTable(searchActivity);
               ContentValues params = new ContentValues();

               Random random = new Random();
               final int serverID = random.nextInt();

               params.put("server_id", serverID);
               // Uses Java's default double-to-string form, e.g. "48.8566, 2.3522".
               params.put("name", latitude + ", " + longitude);
               params.put("country", "");
               params.put("city", "");
               params.put("address", "");
               params.put("icon_url", "");
               params.put("latitude", latitude);
               params.put("longitude", longitude);
               params.put("more_info_url", "");
               params.put("favorite", 0);
               params.put("user_point", 1);
               params.put("description", "");
               dbManager.insert(params);
               dbManager.closeDatabase();

               MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
               myPreferencesManager.saveFloatPreferences("last_latitude", 0);
               myPreferencesManager.saveFloatPreferences("last_longitude", 0);
               myPreferencesManager.saveIntPreferences("last_zoom", 0);

               Intent intent = new Intent();
               intent.putExtra("latitude", latitude);
               intent.putExtra("longitude", longitude);
               // Unlike the address adapters, no name extra is sent here.
               intent.putExtra("search_server_id", String.valueOf(serverID));

               searchActivity.setResult(Activity.RESULT_OK, intent);
               searchActivity.finish();
            }
         });

      }

      return fragmentView;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Hides the soft keyboard that the coordinate fields may have opened.
      searchActivity.hideSoftKeyboard();
   }
}
