/*
 * Polls Android's DownloadManager for one download, whose id is kept in preferences under a key
 * picked by the map type, and copies its progress into optional UI views. isDownloading does a
 * one-off status check. startProgress starts a background thread that queries once a second and
 * posts percentages to the UI thread through the activity. The volatile downloading flag is the
 * shared state: startProgress sets it, the loop clears it when the row disappears or the download
 * succeeds, and stopProgress clears it from outside.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid0.menu.DownloadButton;

public class ProgressManager {
    final String LOG_TAG = "ShowProgress";

    DownloadManager dm;
    Activity activity;
    MyPreferencesManager myPreferencesManager;

    /**
     * Every thread started by startProgress reads this one flag, so clearing it ends all of them
     * at their next check.
     */
    public volatile boolean downloading = false;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * VECTOR_MAP and RASTER_MAP have their own keys, and any other value falls through to the db
     * key, so an unknown type reads the db download id.
     */
    private long getEnqueue(int type) {
        if (type == DownloadHelper.VECTOR_MAP)
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        else if (type == DownloadHelper.RASTER_MAP)
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        else
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
    }

    /**
     * True only when the stored id matches a row whose status is STATUS_RUNNING; a pending,
     * paused, successful, failed or missing row gives false.
     */
    public boolean isDownloading(int type) {
        DownloadManager.Query query = new DownloadManager.Query();
        long enqueue = getEnqueue(type);
        Log.d(LOG_TAG, "enqueue = " + enqueue);
        query.setFilterById(enqueue);
        Cursor c = dm.query(query);

        boolean isDownloading = false;
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_RUNNING) {
                isDownloading = true;
            }
        }
        c.close();
        return isDownloading;
    }

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {
        // The flag is set before the thread starts, so a stopProgress call made right after this
        // returns is not overwritten by the thread.
        downloading = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The flag is volatile, so a stop from the UI thread is seen on the next pass.
                while (downloading) {
                    // The sleep comes first, so the first reading appears about a second after the
                    // call, and a stop during the sleep still lets one more query and UI update
                    // run.
                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();
                    // The id is re-read from preferences on every pass, so a new enqueue saved
                    // under the same key is picked up without restarting the thread.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);
                    Cursor cursor = dm.query(q);

                    // No row for the id, for example after the download was removed, ends polling.
                    if (cursor == null || !cursor.moveToFirst()) {
                        downloading = false;
                    } else {
                        final long bytes_so_far =
                                cursor.getLong(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final long bytes_total =
                                cursor.getLong(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));


                        // Success ends the loop after this pass, but this final reading is still
                        // turned into a percentage below.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                        }

                        // The total size is -1 while the size is still unknown, so no
                        // percentage is drawn until it is known.
                        if (bytes_total > 0) {
                            // Multiplying before dividing keeps the math in longs: 512 of 2048
                            // bytes gives 51200 / 2048 = 25.
                            final int progress = (int) ((bytes_so_far * 100L) / bytes_total);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // When both byte counts are equal, the button and views keep
                                    // their last value instead of showing 100.
                                    if (button != null && bytes_so_far != bytes_total)
                                        button.setType("cancel", progress, false, false);

                                    if (progressBar != null && bytes_so_far != bytes_total)
                                        progressBar.setProgress(progress);
                                    if (textProgress != null && bytes_so_far != bytes_total)
                                        textProgress.setText(progress + "%");
                                }
                            });
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        t.start();
    }

    public void stopProgress() {
        downloading = false;
    }
}
