/*
 * Runs the unpacking on an AsyncTask, writing each entry next to the archive and reporting a rough
 * percentage to optional views. unzipFile drives the task; each entry goes through unzipEntry,
 * which gets its target from entryFile and makes folders with createDir. Any exception stops the
 * remaining entries and skips both the delete and the success steps. On success, an activity that
 * is a BaseDownloadActivity refreshes its download button, applies the offline map path and
 * updates its buttons.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.activities.BaseDownloadActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

// Extracts a zip archive into its own folder and deletes the archive afterwards
public class UnZipHelper {
    final static String LOG_TAG = "UnZipHelper";

    /**
     * mkdirs also returns false when the folder already exists, which is why both callers check
     * exists first; the RuntimeException is caught by the general handler in doInBackground.
     */
    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Rejects any entry whose canonical path falls outside the output folder, such as "../x": base
     * "/data/maps" gives prefix "/data/maps/", so "/data/x" fails. Adding the separator stops a
     * sibling such as "/data/maps2" from passing the startsWith test.
     */
    private static File entryFile(String outputDir, ZipEntry entry) throws IOException {
        File file = new File(outputDir, entry.getName());
        String base = new File(outputDir != null ? outputDir : ".").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside the target dir: " + entry.getName());
        }
        return file;
    }

    private static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = entryFile(outputDir, entry);
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = entryFile(outputDir, entry);
        // Parent folders are made on demand, because a file entry can come before its directory
        // entry or have none.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }


        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    public void unzipFile(final Activity activity, final File zipped, final ProgressBar progressBar, final TextView textProgress) {
        AsyncTask<File, Integer, Integer> task = new AsyncTask<File, Integer, Integer>() {
            protected Integer doInBackground(File... params) {
                Log.d(LOG_TAG, "Start unzip");
                int progress = 0;
                // try-with-resources closes the ZipFile on both the success and error paths,
                // before the archive is deleted.
                try (ZipFile zipfile = new ZipFile(params[0])) {
                    int countEntries = zipfile.size();
                    Enumeration<? extends ZipEntry> entries = zipfile.entries();

                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        unzipEntry(zipfile, entry, params[0].getParent());
                        // Each entry adds 100 / countEntries in integer math, so 4 entries give
                        // 25, 50, 75, 100.
                        progress += 100 / countEntries;
                        publishProgress(progress);
                    }
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "IOException", ex);
                    // A null result makes onPostExecute skip the success steps.
                    return null;
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "Exception", ex);
                    return null;
                }
                params[0].delete();
                return 1;
            }

            protected void onProgressUpdate(Integer... values) {
                // Both views must be present; with only one of them, no progress is shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(values[0]);
                    textProgress.setText(values[0] + "%");
                }
            }

            protected void onPostExecute(Integer success) {
                Log.d(LOG_TAG, "Finished unzip");
                if (success != null) {
                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("vector", "unzip through activity finished");
                    FlurryAgent.logEvent("map", articleParams);
                    if (activity instanceof BaseDownloadActivity) {
                        ((BaseDownloadActivity) activity).refreshDownloadButton();
                        ((BaseDownloadActivity) activity).applyOfflinePath(((BaseDownloadActivity) activity).getOfflineMapPath());
                        ((BaseDownloadActivity) activity).updateDownloadButtons();
                    }
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
        // thread pool lets this unzip run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipped);
        } else
            task.execute(zipped);
    }
}
