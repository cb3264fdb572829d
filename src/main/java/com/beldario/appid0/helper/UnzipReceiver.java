/*
 * On the "com.beldario.supermap.downloadfinished" action, makes its activity refresh the download
 * button, reapply the offline map path and update the download buttons. These are the same steps
 * UnZipHelper runs after a successful unzip.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid0.activities.BaseDownloadActivity;

public class UnzipReceiver extends BroadcastReceiver {
    static final String TAG = "UnzipReceiver";
    Activity activity;

    public UnzipReceiver(Activity activity) {
        this.activity = activity;
    }

    /**
     * With this constructor, activity stays null, the instanceof test fails and broadcasts are
     * only logged.
     */
    public UnzipReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        if (action.equals("com.beldario.supermap.downloadfinished")) {
            if (activity instanceof BaseDownloadActivity) {
                ((BaseDownloadActivity) activity).refreshDownloadButton();
                ((BaseDownloadActivity) activity).applyOfflinePath(((BaseDownloadActivity) activity).getOfflineMapPath());
                ((BaseDownloadActivity) activity).updateDownloadButtons();
            }
        }
    }
}
