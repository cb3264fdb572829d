/*
 * Holds the preference key names shared by the activity chain and leaves the catalog check to
 * subclasses; onCreate only delegates to BaseActivity.
 */
package com.beldario.appid0.activities;

import android.os.Bundle;

public abstract class PrefKeysActivity extends BaseActivity {

    public static String savedPathJsonKey = "saved_path_json";
    public static String tlkitOnKey = "is_tlkit_on";
    public static String trackerNewAbCheckedKey = "is_tracker_new_ab_checked";
    public static String trackerFirstOnKey = "is_tracker_first_on";

    @Override
    protected abstract boolean isCatalogAdded();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
