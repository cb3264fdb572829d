/*
 * Queues map and database files with the system DownloadManager into the public Downloads folder
 * and tracks each by the download id kept in preferences, one key per object type. beginDownload
 * may first ask about Wi-Fi. startDownload then checks space and permission, and
 * makeDownloadRequest enqueues and saves the id. showProgress polls that id on its own thread and
 * posts percent to the views. stopDownload ends polling through the shared downloading flag and
 * removes the download.
 */
package com.beldario.appid0.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid0.R;
import com.beldario.appid0.menu.DownloadButton;

import java.io.File;

public class DownloadHelper {

    /**
     * The object type picks the preference key that holds a download id; saveEnqueue and
     * getEnqueue treat any value other than VECTOR_MAP and RASTER_MAP as DB.
     */
    public final static int VECTOR_MAP = 0;
    public final static int RASTER_MAP = 1;
    public final static int DB = 2;

    private DownloadManager dm;
    private Activity activity;
    private final String LOG_TAG = "DownloadHelper";
    private MyPreferencesManager myPreferencesManager;
    /**
     * The polling thread and stopDownload write this from different threads; volatile makes each
     * write visible at the loop's next check.
     */
    private volatile boolean downloading = false;

    public DownloadHelper(Activity activity) {
        this.activity =  activity;
        dm = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(activity);
    }

    /**
     * The runtime check only runs from API 23 up; below that this returns true unchecked. A denial
     * shows a toast and returns false.
     */
    private boolean checkWriteToStoragePermission() {
        //Check SD card
        boolean available = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
                available = false;
            }
        }
        return available;
    }

    /**
     * Needs free external space of at least twice fileDataSize, so a 100 MB file needs 200 MB. Too
     * little space shows the alert, and an unmounted card shows a toast; both return false.
     */
    private boolean isHaveFreeSpace(float fileDataSize) {

        String state = Environment.getExternalStorageState();
        boolean havefreespace = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            //Check space SD card
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying, since 4096-byte blocks times
            // 1,000,000 blocks already exceeds int range.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

            if (bytesAvailable < fileDataSize * 2) {
                showNoSpaceAlert(bytesAvailable, fileDataSize);

            } else {
                havefreespace = true;
            }
        } else {
            //CardState Fault
            Toast.makeText(activity, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
        }
        return havefreespace;
    }


    /**
     * Returns false for a null or empty URL, a URL Uri.parse rejects, or an unusable destination.
     * Otherwise it enqueues the request and stores its id for objectType.
     */
    private boolean makeDownloadRequest(String fileUrl, String fileName, boolean wifiOnly, int objectType) {

        boolean ok = false;
        Uri uri = null;
        if (fileUrl != null && !fileUrl.equals("")) {

            try {
                uri = Uri.parse(fileUrl);
            } catch (Exception e) {
                return ok;
            }
        }


                if (uri != null) {


                    DownloadManager.Request request = new DownloadManager.Request(uri);

                    try {
                        // DownloadManager throws IllegalStateException here when the public
                        // Downloads directory cannot be found or created; that becomes a toast and
                        // false.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    } catch (IllegalStateException e) {
                        Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
                        return ok;
                    }

                    // wifiOnly limits the download to Wi-Fi.
                    if(wifiOnly) {
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    }
                    request.setTitle(activity.getString(R.string.app_name));

                    // The returned id is how the system names this download; saving it lets
                    // getEnqueue and the polling thread find it later.
                    long enqueue = dm.enqueue(request);
                    saveEnqueue(enqueue, objectType);
                    ok = true;
                }

        return ok;
    }

    private void saveEnqueue(long enqueue, int objectType) {
        if (objectType == VECTOR_MAP) {
            Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        } else if (objectType == RASTER_MAP) {
            Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        } else {
            Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    /**
     * Sizes are shown in units of 1048576 bytes. A fileDataSize of 52428800 shows 100.00 Mb
     * needed, and available bytes are cut to whole Mb by long division.
     */
    private void showNoSpaceAlert(long bytesAvailable, float fileDataSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        long megAvailable = bytesAvailable / 1048576;
        final String out = activity.getString(R.string.map_no_space_1) + String.format("%.2f", fileDataSize * 2/1048576) + " Mb, " + activity.getString(R.string.map_no_space_2) + megAvailable + " Mb";
        builder.setMessage(out);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private boolean startDownload(float fileDataSize, String fileUrl, String fileName, boolean wifiOnly, int objectType) {

        boolean success = false;

        // A file of the same name in the folder Helper.getMobotexFolder returns is deleted before
        // the checks run, so it is gone even if no download starts.
        File xmlMap = new File(new Helper(this.activity).getMobotexFolder() + fileName);

        if(xmlMap.exists()) {
            xmlMap.delete();
        }

        if (isHaveFreeSpace(fileDataSize) && checkWriteToStoragePermission()) {
            success = makeDownloadRequest(fileUrl, fileName, wifiOnly, objectType);
        }

        return success;
    }

    /**
     * When Wi-Fi is required but reports not connected, a dialog offers any network instead: OK
     * calls startDownload with wifiOnly false, and Cancel does nothing. A null connectivity
     * service or null Wi-Fi info skips the dialog.
     */
    public boolean beginDownload(final float fileDataSize, final String fileUrl, final String fileName, final int objectType, boolean wifiOnly) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        if(connManager != null) {
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        boolean result;

        if(wifiOnly && mWifi != null && !mWifi.isConnected()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.default_no_wifi));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(fileDataSize, fileUrl, fileName, false, objectType);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

            // Reported as true as soon as the dialog shows, before the user picks OK or Cancel.
            result = true;

        } else {

            // Wi-Fi is connected or not needed; the request is limited to Wi-Fi only when needed.
            result = startDownload(fileDataSize, fileUrl, fileName, wifiOnly, objectType);

        }

        return result;
    }

    public DownloadManager getDownloadManager() {
        return dm;
    }

    /**
     * Reads the last id saved for the type; DB and any unknown type share the db key, which
     * startDownloadSQLite also writes.
     */
    public long getEnqueue(int objectType) {
        long enqueue;

        if (objectType == VECTOR_MAP) {
            enqueue =  myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == RASTER_MAP) {
            enqueue =  myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            enqueue =  myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }

        return enqueue;
    }

    /**
     * True from the moment a polling thread sets it until its loop ends or stopDownload runs.
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Starts and returns a polling thread, and each null view is skipped. The id is reread from
     * preferences on every pass, so a later enqueue for the same type is followed by the running
     * thread.
     */
    public Thread showProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {

        class DownloadStatusRunnable implements Runnable{
            @Override
            public void run() {
                long enqueue;
                Log.d(LOG_TAG, "START NEW THREAD");
                // Set inside the thread, so isDownloading can still read false just after
                // showProgress returns.
                downloading = true;
                while(downloading){
                    // The sleep comes before each query, so the first update arrives about a
                    // second after start.
                    SystemClock.sleep(1000);
                    DownloadManager.Query query = new DownloadManager.Query();
                    enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);

                    // No row for the id, as after stopDownload removed it, ends polling.
                    if(c.moveToFirst()) {
                        int col_index_bytes_total = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int col_index_bytes_filled = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int col_index_status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        final long bytes_downloaded = c.getLong(col_index_bytes_filled);
                        final long bytes_total = c.getLong(col_index_bytes_total);
                        // A total of -1 means the size is still unknown, so polling goes on; a
                        // failed download ends it.
                        if(c.getInt(col_index_status) == DownloadManager.STATUS_FAILED) downloading = false;
                        if(c.getInt(col_index_status) == DownloadManager.STATUS_SUCCESSFUL) downloading = false;
                        // For example, 50 of 200 bytes gives 25. The view updates below are
                        // skipped once downloaded equals total, leaving the last percent shown.
                        if(bytes_total > 0){
                            // Long byte counts, so sizes above 2 GiB and large byte counts times
                            // 100 do not overflow.
                            final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {

                                    if(button != null && bytes_downloaded != bytes_total) {
                                        button.setType("cancel", dl_progress, false, false);
                                    }

                                    if(progressBar != null && bytes_downloaded != bytes_total) {
                                        progressBar.setProgress(dl_progress);
                                    }

                                    if(textProgress != null && bytes_downloaded != bytes_total) {
                                        textProgress.setText(dl_progress + "%");
                                    }
                                }
                            });
                        }
                    } else{
                        downloading = false;
                    }
                    c.close();
                }
            }
        }
        Thread downloadingThread = new Thread(new DownloadStatusRunnable());
        downloadingThread.start();
        return downloadingThread;
    }

    /**
     * Enqueues a fixed main.sqlite download with no space, permission or Wi-Fi checks and stores
     * its id under the db key.
     */
    public void startDownloadSQLite(String url) {

        Log.d(LOG_TAG, "fileUrl: " + url);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        request.setTitle(activity.getString(R.string.app_name));
        long enqueue = dm.enqueue(request);
        myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
    }

    /**
     * Clears the flag first so the polling thread exits at its next check, then removes the
     * download by its saved id.
     */
    public void stopDownload(int objectType) {
        downloading = false;
        dm.remove(getEnqueue(objectType));
    }
}
