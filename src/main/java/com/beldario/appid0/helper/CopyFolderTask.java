/*
 * Copies one database file and every top-level entry of a map folder in the background, publishing
 * percent progress after each copy. Subclasses receive the result through onEnd. performTask
 * copies the database first. When destination lies under external storage, the database goes to
 * defDbPath instead, and it is skipped if it already sits there. onCatch only logs the failure's
 * message.
 */
package com.beldario.appid0.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class CopyFolderTask extends SaneAsyncTask<Boolean> {

    private static String TAG = "CopyFolderTask";

    private File mapSource;
    private File dbSource;
    private File destination;
    private File defDbPath;

    public CopyFolderTask(File mapSource, File dbSource, File destination, File defDbPath) {
        this.mapSource = mapSource;
        this.dbSource = dbSource;
        this.destination = destination;
        this.defDbPath = defDbPath;
    }

    @Override
    public void onCatch(Throwable t) {
        Log.d(TAG, "onCatch: " + t.getLocalizedMessage());
    }

    public abstract void onEnd(boolean result);

    @Override
    public void onFinish(Boolean result) {
        super.onFinish(result);
        onEnd(result);
    }

    @Override
    public Boolean performTask() throws IOException {
        Log.d(TAG, "performTask");
        File[] filesArray = mapSource.listFiles();

        // There is one step per map entry plus one for the database. Three entries give length 4,
        // so progress reads 25, 50, 75, 100; two entries give 33, 66, 99.
        int length = filesArray.length + 1;

        if (destination.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Log.d(TAG, "Need def db");
            if (!dbSource.getAbsolutePath().equals(defDbPath.getAbsolutePath())) {
                Log.d(TAG, "defDbPath: " + defDbPath);
                FileUtils.copyFileToDirectory(dbSource, defDbPath);
            } else {
                Log.d(TAG, "Ooops. Path is same.");
            }
        } else {
            FileUtils.copyFileToDirectory(dbSource, destination);
        }

        float index = 100 / length;
        publishProgress((int) index);

        for (File file : filesArray) {
            index += 100 / length;

            Log.d(TAG, "File: " + file.getAbsolutePath());
            // A subdirectory is copied whole, under its own name, inside destination.
            if(file.isDirectory()) {
                FileUtils.copyDirectory(file, new File(destination, file.getName()));
            } else {
                FileUtils.copyFileToDirectory(file, destination);
            }

            Log.d(TAG, "Progress: " + index);
            publishProgress((int) index);
        }

        return true;
    }

}
