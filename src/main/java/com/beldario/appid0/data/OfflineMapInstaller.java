/*
 * Installs an offline map from an APK expansion (.obb) zip into the helper's app folder and
 * answers the startup checks around it: whether the map, world map and expansion file exist,
 * whether storage has room, and whether the local database has a given version. copyExpansionFiles
 * finds the main expansion with getExpansionFilePath and extracts each entry through
 * extractArchive and extractEntry, reporting every file name to the subclass's onMapPath. On
 * success it copies the server build date to the device key. mapName, which can be changed after
 * construction, selects both those preference keys and the directory checked by isMapDownloaded.
 */
package com.beldario.appid0.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid0.database.DbManager;
import com.beldario.appid0.database.VersionTable;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public abstract class OfflineMapInstaller {

    private Context context;
    private Helper helper;

    private MyPreferencesManager preferences;

    public abstract void onMapPath(String path);

    public OfflineMapInstaller(Context context, String mapName, MyPreferencesManager preferences) {

        this.mapName = mapName;

        this.context = context;
        helper = new Helper(context);
        this.preferences = preferences;
    }

    /**
     * Rejects an entry whose canonical path is neither the destination itself nor beneath it, so a
     * name such as "../x" cannot write outside it. Comparing against the base plus a separator
     * stops a sibling like "/data/maps2" from matching the base "/data/maps".
     */
    private void ensureInsideDestination(File file, String destination) throws IOException {
        String basePath = new File(destination, "").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + file);
        }
    }

    /**
     * Directory entries only create folders. File entries get their parent folders made first,
     * since an archive need not list a directory before its files, and are then streamed into
     * place, replacing any existing file.
     */
    private void extractEntry(ZipFile zipfile, ZipEntry entry, String destination) throws IOException {
        if (entry.isDirectory()) {
            File directory = new File(destination, entry.getName());
            ensureInsideDestination(directory, destination);
            if (!directory.exists()) {
                createDirectory(directory);
            }
        } else {
            File f = new File(destination, entry.getName());
            ensureInsideDestination(f, destination);
            if (!f.getParentFile().exists()) {
                createDirectory(f.getParentFile());
            }
            // The subclass is told the entry's name before its bytes are copied.
            this.onMapPath(entry.toString());
            BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            try {
                IOUtils.copy(bis, bos);
            } finally {
                bos.close();
                bis.close();
            }
        }
    }

    private boolean unzipMap(File zipFile) {
        return extractArchive(zipFile, helper.getMobotexFolder());
    }

    /**
     * A null destination falls back to the archive's own folder. Any exception stops the loop and
     * returns false, including the outside-target IOException and the RuntimeException from
     * createDirectory. Files already extracted stay on disk. The result is true only after every
     * entry has been extracted.
     */
    private boolean extractArchive(File archive, String destination) {
        if (destination == null)
            destination = archive.getParent();
        boolean result = false;

        try (ZipFile zfile = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                extractEntry(zfile, entry, destination);
            }
            result = true;
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Callers check exists first, because mkdirs also returns false for a directory that is
     * already there, and that would throw here.
     */
    private void createDirectory(File directory) {
        Log.d("StartHelper", "Creating dir " + directory.getName());
        if (!directory.mkdirs())
            throw new RuntimeException("Can not create dir " + directory);
    }

    /**
     * The stored size is treated as bytes by hasEnoughSpace. A missing, empty or unparsable value
     * gives 0, which makes the space check pass whenever storage is mounted.
     */
    private float getOfflineMapSize() {
        String mapSize = preferences.loadStringPreferences("offline_map_file_size_v3");
        float mSize = 0;

        if (mapSize != null && !mapSize.equals("")) {
            try {
                mSize = Float.parseFloat(mapSize);
            } catch (NumberFormatException exc) {
            }
        }

        return mSize;
    }
    
    /**
     * Marks the installed map as matching the server build by copying the server date for the
     * current mapName to the device key. An empty date leaves the device key unchanged.
     */
    private void copyBuildDate() {
        String date = preferences.loadStringPreferences("map_build_date_v3_server_" + mapName);
        if (!date.isEmpty()) {
            preferences.saveStringPreferences("map_build_date_v3_device_" + mapName, date);
        }
    }

    /**
     * Overwrites any existing world.map in the files dir. On an IOException the streams are
     * closed and the file may be left partly written.
     */
    public void copyWorldMap() {
        // closeQuietly in the finally block closes both streams whether or not the copy finished,
        // and does nothing for a stream that was never opened.
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open("world.map");
            String outFileName = context.getFilesDir() + File.separator + "world.map";


            myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }


            myOutput.flush();

        } catch (IOException e) {

            Log.d("StartHelper", "IOException");
        } finally {
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
        }
    }

    /**
     * Returns false without opening the database when, on API 23 or later, write-storage
     * permission is not granted, or when no database file name is configured. Otherwise it reads
     * the "sqlite" column of the row keyed 0 in the version table. A missing table or an empty
     * result counts as version 0. Example: stored "3" with minVersion 2 gives true.
     */
    public boolean isDatabaseVersionAtLeast(int minVersion) {
        boolean atLeast = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
            return false;

        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(context, "StartHelper");
        Log.d("StartHelper", "mainDbFileName: " + mainDbFileName);

        if (!mainDbFileName.isEmpty()) {
            DbManager dbManager;
            dbManager = new VersionTable(context, mainDbFileName);

            int ver = 0;
            if (dbManager.isTableExistsWithoutCreating()) {
                SparseArray<HashMap<String, String>> result = dbManager.select(new String[]{"sqlite"});
                if (result != null && result.size() != 0) {
                    String verStr = result.get(0).get("sqlite");
                    ver = Integer.valueOf(verStr);
                }
            }
            dbManager.closeDatabase();

            Log.d("StartHelper", "currentVersion: " + ver);

            if (ver >= minVersion) {
                atLeast = true;
            }

        }

        return atLeast;
    }

    private String mapName = "";

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public boolean hasWorldMap() {
        boolean success = false;

        File world = new File(context.getFilesDir() + File.separator + "world.map");
        if (world.exists()) {
            Log.d("StartHelper", "World map exist");
            success = true;
        }

        return success;
    }

    /**
     * Builds <external storage>/Android/obb/<package>/<type>.150.<package>.obb and returns it only
     * if that file exists, otherwise "". Example: type "main" with package com.beldario.appid0
     * gives main.150.com.beldario.appid0.obb.
     */
    public String getExpansionFilePath(String type) {
        String expansionFile = "";

        String packageName = context.getPackageName();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File rootPath = Environment.getExternalStorageDirectory();
            File expPath = new File(rootPath.toString() + "/Android/obb/" + packageName);
            Log.d("StartHelper", "expPath =  " + expPath);
            if (expPath.exists()) {
                int patchVersion = 150; // version code in the expansion file name
                String strMainPath =
                        expPath
                                + File.separator
                                + type
                                + "."
                                + patchVersion
                                + "."
                                + packageName
                                + ".obb";
                File main = new File(strMainPath);
                if (main.isFile()) {
                    expansionFile = strMainPath;
                }
            }
        }

        return expansionFile;
    }

    /**
     * The map counts as downloaded when <folder>offlineMap<mapName>-gh/offlineMap<mapName>.map
     * exists. Example: mapName "X" checks offlineMapX-gh/offlineMapX.map. The helper folder is
     * joined without a separator, so it is expected to end with one.
     */
    public boolean isMapDownloaded() {
        boolean success = false;

        File mapDir = new File(helper.getMobotexFolder() + "offlineMap" + mapName + "-gh");
        if (mapDir.isDirectory()) {
            File map = new File(helper.getMobotexFolder() + "offlineMap" + mapName + "-gh/offlineMap" + mapName + ".map");
            if (map.exists()) {
                success = true;
                Log.d("StartHelper", "Map exist");
            }
        }

        return success;
    }

    /**
     * The build date is copied only after the whole archive has been extracted. A missing or
     * failed expansion just logs and leaves the device date as it was.
     */
    public void copyExpansionFiles() {
        String expansionPath = getExpansionFilePath("main");
        Log.d("StartHelper", "expansionPath: " + expansionPath);
        File expansionFile = new File(expansionPath);
        if (expansionFile.exists()) {
            if (unzipMap(expansionFile)) {
            	copyBuildDate();
                Log.d("StartHelper", "Map copied success");
                return;
            }
        }

        Log.d("StartHelper", "Map not copied");
    }

    public boolean isExpansionAvailable() {
        String expansionPath = getExpansionFilePath("main");
        File expansionFile = new File(expansionPath);
        Log.d("StartHelper", "expansionFile: " + expansionFile);
        Log.d("StartHelper", "expansionFile.exists(): " + expansionFile.exists());

        return expansionFile.exists();
    }

    /**
     * Requires 1.5 times the map size to be free on external storage. Example: a 200 MB map needs
     * 300 MB, so 250 MB available gives false. Unmounted storage shows a toast and returns false.
     */
    public boolean hasEnoughSpace() {
        float mapSize = getOfflineMapSize();

        boolean freeSpace = true;

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getAvailableBlocks();
            // Both counts are already longs, so the product does not overflow int on large
            // volumes.
            long availableSize = blockSize * blockCount;
            Log.d("StartHelper", "Всего места: " + availableSize / 1024 / 1024);
            Log.d("StartHelper", "Нужно места: " + mapSize / 1024 / 1024 * 1.5);
            if (availableSize < mapSize * 1.5) {
                freeSpace = false;
            }
        } else {
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            freeSpace = false;
        }

        return freeSpace;
    }



}
