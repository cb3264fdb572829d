/*
 * Broadcast receiver that turns off the boolean preference stored under
 * PrefKeysActivity.tlkitOnKey by writing false, but only for an intent whose action is "stop". A
 * null intent or any other action is ignored.
 */
package com.beldario.appid0.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid0.activities.PrefKeysActivity;
import com.beldario.appid0.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TrackerReceiver","onReceive");

        if (intent != null) {
            String action = intent.getAction();
            if ("stop".equals(action)) {
                MyPreferencesManager preferencesManager =
                        new MyPreferencesManager(context);

                preferencesManager.saveBooleanPreferences(PrefKeysActivity.tlkitOnKey, false);

            }
        }
    }
}
