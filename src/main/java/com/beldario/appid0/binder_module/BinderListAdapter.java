/*
 * Lists other apps from a JSON array of objects holding name and package, marking each with an
 * icon that depends on whether that package is installed. Tapping a row logs a Flurry event with
 * the row's name and opens its store page. It tries the market: scheme first and falls back to the
 * web address when no activity handles that scheme.
 */
package com.beldario.appid0.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BinderListAdapter extends BaseAdapter {

    /**
     * No constructor sets these fields, so both must be assigned before the list is shown;
     * getCount and getView dereference them.
     */
    Context context;
    JSONArray items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Callers cannot look rows up by position, because getItem and getItemId return fixed
        // values.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.binder_listview_item, null);
        }


        // Each item needs non-null name and package values, since both are read through toString.
        final JSONObject item = (JSONObject) items.get(position);
        Log.d("BinderListAdapter", "item= " + item);
        TextView textView = (TextView) convertView.findViewById(R.id.binder_listview_item_text);
        textView.setText(item.get("name").toString());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.binder_listview_item_icon);

        boolean isPackageInstalled = Helper.isPackageInstalled(item.get("package").toString(), context);
        if(isPackageInstalled) {
            imageView.setImageResource(R.drawable.abc_cab_background_top_material);
        } else {
            imageView.setImageResource(R.drawable.abc_cab_background_internal_bg);
        }

        // A new listener is set on every bind, so a recycled row opens the package of the item it
        // now shows, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> articleParams = new HashMap<>();
                articleParams.put("button_press", item.get("name").toString());
                FlurryAgent.logEvent("binder_menu", articleParams);

                String packageName = item.get("package").toString();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anf) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        return convertView;
    }


}
