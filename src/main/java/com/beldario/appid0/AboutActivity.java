/*
 * Builds one centred TextView with the app name and, on the next line, the installed version name,
 * and makes it the whole content view after DrawerActivity's onCreate. The drawer tag and the
 * title come from the two overrides.
 */
package com.beldario.appid0;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.beldario.appid0.activities.DrawerActivity;

/**
 * Info screen opened from the drawer: the app name and its version.
 */
public class AboutActivity extends DrawerActivity {

    final String LOG_TAG = "AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getString(R.string.app_name);
        // If the package lookup fails, the screen shows the name alone and the error is only
        // logged.
        try {
            text += "\n" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "No package info: " + e.getMessage());
        }
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        setContentView(textView);
    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    public void setActionBarTitle() {
        setTitle(R.string.app_name);
    }
}
