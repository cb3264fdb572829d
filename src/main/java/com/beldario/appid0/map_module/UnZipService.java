/*
 * Unpacks a downloaded offline map archive from the public Downloads directory into the folder
 * returned by Helper, handling one intent at a time on IntentService's worker thread. Each entry's
 * name is put into the static entryName while it is extracted. On success, entryName is emptied,
 * the archive is deleted and a download-finished broadcast is sent. On an IOException, the map
 * directory for the current app id and the archive are both deleted, entryName holds an error
 * message, and no broadcast is sent.
 */
package com.beldario.appid0.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends IntentService {
    final String LOG_TAG = "UnZipService";
    /**
     * Public and static, so the status lives outside any one instance: the entry being extracted,
     * an error text, or empty before a run and after success.
     */
    public static String entryName = "";
    String mapFileName = "";

    public UnZipService() {
        super("UnZipService");
    }

    /**
     * Deletes children before the directory itself, since File.delete cannot remove a non-empty
     * directory; a null argument is ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory != null){
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
    }

    private void renameAndDeleteMap(File mapDir){
        // The directory is first renamed in place to _<name><0-99>, and the renamed path is
        // deleted; if the rename fails, deletion targets the new path and the original stays.
        File mapCurrentDir = new File(mapDir.getParent() + File.separator + "_" + mapDir.getName() + new Random().nextInt(100));
        mapDir.renameTo(mapCurrentDir);
        deleteRecursive(mapCurrentDir);

    }

    private void removeMap(String appId){
        String mapName = "offlineMap" + appId;
        Helper helper = new Helper(this);
        String basePath = helper.getMobotexFolder();
        // Targets basePath + offlineMap<appId>-gh, the directory removed after a failed unzip.
        File mapDirOld = new File(basePath + mapName + "-gh/");
        renameAndDeleteMap(mapDirOld);
    }

    /**
     * Compares canonical paths so that .. segments and symlinks are resolved. With outputDir
     * /maps, an entry a/b.dat resolves inside and is returned, while ../x.dat resolves to /x.dat
     * and throws IOException. The separator suffix stops a sibling such as /maps2 from passing the
     * prefix test.
     */
    private File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File file = new File(outputDir, entryName);
        String basePath = new File(outputDir, ".").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return file;
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = resolveEntryFile(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        // Parents are created on demand because an archive may list a file before its directory
        // entry, or without one.
        if (!outputFile.getParentFile().exists()) {
            Log.d(LOG_TAG, "outputFile.getParentFile() = " + outputFile.getParentFile());
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {

            IOUtils.copy(inputStream, outputStream);

        } finally {
            // Output is closed first so buffered bytes are flushed; both streams close even when
            // the copy fails.
            outputStream.close();
            inputStream.close();
        }

    }

    private void createDir(File dir){
        // mkdirs also returns false when the directory already exists, so only a directory that is
        // still missing is an error, raised unchecked.
        if(!dir.mkdirs() && !dir.isDirectory())
            throw new RuntimeException("Can not create dir " + dir);
        else
            Log.d(LOG_TAG, "Zip directory is created");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "Start Service");
        mapFileName = intent.getStringExtra("mapFileName");
        if(mapFileName != null) {
            // The archive name comes from the mapFileName extra plus .zip; an intent without that
            // extra does nothing.
            File zipfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + mapFileName + ".zip");

            Helper helper = new Helper(this);
            String outputDir = helper.getMobotexFolder();
            Log.d(LOG_TAG, "Start unzip: " + zipfile.getAbsolutePath());
            // The archive is closed before the catch below or the code after it deletes the file.
            try (ZipFile zip = new ZipFile(zipfile)) {
                int mapZipSize = zip.size();
                int percentFinished = 0;
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    entryName = entry.getName();
                    unzipEntry(zip, entry, outputDir);
                    percentFinished += 100 / mapZipSize;
                }
            }
            catch (IOException e) {
                Toast.makeText(this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, e.getMessage());
                entryName = "Unzip error. No free space.";
                // The partly extracted map for the current app id is removed along with the
                // archive.
                removeMap(new Settings().getAppId(this));
                zipfile.delete();
                return;
            }
            entryName = "";
            zipfile.delete();
            Log.d(LOG_TAG, "Unzip finished");
            Intent intentSend = new Intent("com.beldario.supermap.downloadfinished");
            sendBroadcast(intentSend);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
