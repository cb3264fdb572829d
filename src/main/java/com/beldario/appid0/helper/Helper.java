/*
 * Collects shared utilities: view clearing, file copying, dp-to-pixel conversion, device-size
 * classification, storage location lookup, language selection and connectivity checks. Instance
 * methods use the Context given to the constructor, so a Helper must be built with a live Context
 * before they are called. getMobotexFolder joins several of them. It reads the saved
 * "maps_storage" path through MyPreferencesManager and asks checkIsSavedStorageAlive, which
 * compares that path with the list from getExternalDirs. If the check fails, it falls back to a
 * folder on primary external storage. getLang consults LangHelper before narrowing the device
 * language to a fixed supported set.
 */
package com.beldario.appid0.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;

import com.beldario.appid0.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Helper {

    private static final String LOG_TAG = "Helper";

    /**
     * Used by every instance method; the static methods take their own Context instead.
     */
    private Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * Removes every child of the container. A null or already empty container is left alone, and
     * an exception from the removal is printed with printStackTrace rather than thrown.
     */
    public static void cleanView(ViewGroup containerView) {
        if (containerView != null) {
            if (containerView.getChildCount() > 0) {
                try {
                    containerView.removeViews(0, containerView.getChildCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the whole source into destFile by transferring source.size() bytes starting at
     * position 0; an existing destination is opened with FileOutputStream, which truncates it
     * first. Both channels are closed in finally even when the transfer throws, and IOException
     * reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Converts density-independent pixels with the metrics of the given context; at density 2.0,
     * 16 dip returns 32 pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Returns one absolute path per app-specific external files directory. Any path inside primary
     * external storage is replaced by the mobotex folder at that storage's root, so a saved path
     * of that form matches in checkIsSavedStorageAlive. Needs API 19 and the constructor's
     * Context.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String[] getExternalDirs() {

        File files[] = context.getExternalFilesDirs(null);
        String[] paths = new String[files.length];
        int index = 0;
        for (File f : files) {
            // An unavailable volume is listed as null and keeps a null path.
            if (f == null) {
                index++;
                continue;
            }
            paths[index] = f.getAbsolutePath();
            if (f.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                paths[index] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
            }
            index++;
        }
        return paths;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; returns the default
     * display's height in pixels.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }


    //Check whether the given package is installed on the device.
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // A successful lookup means installed; only NameNotFoundException is caught and mapped
            // to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Starts StartActivity from the given context with no extra flags; the calling activity is not
     * finished here.
     */
    public static void restartActivity(Context context) {
        Intent i = new Intent(context, StartActivity.class);
        context.startActivity(i);
    }

    /**
     * Classifies the screen by its smallest width in dp, which is pixels divided by density. A
     * 1200x1920 screen at density 2.0 gives 600 by 960 dp; 600 is not above 600, so the result is
     * 0. At density 1.5 the smallest width is 800 dp, giving 10.
     */
    public int checkDeviceType(Activity activity) {
        int device_type = 0; // '0' for phones, '7' for 7" tablets and '10' for 10" tablets
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;

        float smallestWidth = Math.min(widthDp, heightDp);

        if (smallestWidth > 720) {
            device_type = 10; //Device is a 10" tablet
        } else if (smallestWidth > 600) {
            device_type = 7; //Device is a 7" tablet
        }

        return device_type;
    }

    /**
     * Returns true as soon as the saved path equals one of the getExternalDirs paths exactly. The
     * comparison is plain, case-sensitive string equality, so a path with a trailing slash never
     * matches.
     */
    public boolean checkIsSavedStorageAlive(String savedPath) {
        boolean isAlive = false;
        String[] paths = getExternalDirs();
        for (int i = 0; i < paths.length; i++) {
            Log.d(LOG_TAG, "paths[i]: " + paths[i]);
            if (savedPath.equals(paths[i])) {
                isAlive = true;
                Log.d(LOG_TAG, "Storage alive");
                return isAlive;
            }
        }
        Log.d(LOG_TAG, "Storage died");
        return isAlive;
    }

    /**
     * Same conversion as dipToPixels but uses the constructor's Context.
     */
    public float dipToPixel(float dipValue) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * On Lollipop and later, returns the app-specific external files directories that sit on
     * removable storage and creates a mobotex subfolder in each. Below Lollipop the result is
     * always empty. If any mobotex folder cannot be created, the whole result is an empty array,
     * discarding directories already collected. The returned paths are the files directories
     * themselves, not the mobotex subfolders.
     */
    public String[] getExternalStorageDirectories() {

        List<String> results = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] externalDirs = context.getExternalFilesDirs(null);
            for (File file : externalDirs) {
                // An unavailable volume is listed as null and is skipped.
                if (file == null) {
                    continue;
                }
                String path = file.getAbsolutePath();
                Log.d(LOG_TAG, "File path: " + path);

                boolean addPath = Environment.isExternalStorageRemovable(file);

                if (addPath) {
                    File mobotexFolder_ext = new File(path, "mobotex");
                    Log.d(LOG_TAG, "Mobotex folder ext path: " + mobotexFolder_ext.getAbsolutePath());
                    if (!mobotexFolder_ext.exists()) {
                        boolean made = mobotexFolder_ext.mkdirs();
                        if (!made) {
                            Log.d(LOG_TAG, "Dir made false");
                            return new String[0];
                        }
                    }
                    results.add(path);
                }
            }
        }

        String[] returner = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            returner[i] = results.get(i);
        }

        return returner;
    }

    /**
     * A language that LangHelper lists as a default becomes "zz"; one of the nine listed codes is
     * returned unchanged; anything else becomes "en". The default check runs first: with "de" in
     * the default list, a German locale yields "zz", while Korean yields "ko".
     */
    public String getLang(LangHelper langHelper) {
        String lang = Locale.getDefault().getLanguage();
        Log.d(LOG_TAG, "lang 1: " + lang);
        if (langHelper.isLangDefLang(lang)) {
            lang = "zz";
        } else if (lang.equals("ru") || lang.equals("de") || lang.equals("fr") || lang.equals("es") || lang.equals("pt")
                || lang.equals("it") || lang.equals("ja") || lang.equals("zh") || lang.equals("ko")) {
        } else {
            lang = "en";
        }
        Log.d(LOG_TAG, "lang 2: " + lang);
        return lang;
    }

    /**
     * Falls back to mobotex at the root of primary external storage in two cases. One is an empty
     * saved path, which is what the preference returns when never set. The other is a path no
     * longer among the current external directories. The result always ends with a slash, so
     * callers can append file names directly.
     */
    public String getMobotexFolder() {
        String savedPath;
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        savedPath = myPreferencesManager.loadStringPreferences("maps_storage");
        String mobotexFolder;
        if (savedPath.isEmpty() || !checkIsSavedStorageAlive(savedPath)) {
            mobotexFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
        } else {
            mobotexFolder = savedPath;
        }
        mobotexFolder = mobotexFolder + "/";
        return mobotexFolder;
    }

    /**
     * Like getLang but without the default-language check, so it never returns "zz"; unsupported
     * languages become "en".
     */
    public String getPersistLang() {
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("ru") && !lang.equals("de") && !lang.equals("fr") && !lang.equals("es") && !lang.equals("pt")
                && !lang.equals("it") && !lang.equals("ja") && !lang.equals("zh") && !lang.equals("ko")) {
            lang = "en";
        }
        return lang;
    }

    /**
     * True only when an active network exists, is Wi-Fi or mobile, and is connected; no active
     * network, or any other type such as Ethernet, gives false.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();


        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.isConnected()) {
                    return true;
                }
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                //  check connectivity

                if (netInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
