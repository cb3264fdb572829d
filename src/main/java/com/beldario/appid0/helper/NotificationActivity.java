/*
 * Activity that calls finish right after creation, so launching it displays no screen of its own.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
