/*
 * Runs the settings screen: it shows the build dates and sizes of the offline map and database
 * held in preferences, drives download, update and delete of the vector map, and sets the
 * interface language and map detail level. It also copies the maps folder and database file to
 * another storage volume. Preferences are opened in attachBaseContext, before onCreate, and each
 * build-date key carries the appId read in onCreate, so the version getters and alert checks
 * depend on that order. Device and server build dates are compared as strings to decide whether
 * update alerts and buttons show. A storage copy runs from the storage dialog through a free-space
 * check to a background copy task, then restarts the app at the splash screen, while a media mount
 * receiver keeps the storage section current.
 */
package com.beldario.appid0.preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.activities.PrefKeysActivity;
import com.beldario.appid0.activities.SplashActivity;
import com.beldario.appid0.callbacks.StepListener;
import com.beldario.appid0.data.OfflineMapInstaller;
import com.beldario.appid0.helper.CopyFolderTask;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.map_module.MapForgeDownloadReceiver;
import com.beldario.appid0.menu.DownloadButton;
import com.beldario.appid0.start.StartActivity;
import com.beldario.appid0.theme.TitleColorStore;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Implements StepListener and passes itself to the vector map DownloadButton, so the button can
 * call back into the overridden refreshDownloadButton, startDownload and cancelDownload below.
 */
public class SettingsActivity extends DrawerActivity implements StepListener {

    final String defaultTag = "SettingsActivity";
    /**
     * The int stored under saved_map_style_level is used directly as an index into these four
     * labels, both in onCreate and in the detail dialog, so stored values must stay within 0 to 3.
     */
    private final CharSequence[] detailLevelLabels = new CharSequence[]{" Auto ",  " Low ", " Medium ", " High " };
    /**
     * Stays empty until onCreate reads it from Settings, and every build-date preference key in
     * this class ends with it, so those reads only find their values after onCreate has set it.
     */
    private String appId = "";
    MapForgeDownloadReceiver mapDownloadReceiver;
    String mapName;
    String mapUrl;
    public DownloadButton vectorMapButton;
    ProgressBar vectorProgressBar;
    /**
     * Keeps the watcher thread returned by DownloadHelper.showProgress; onResume starts a new one
     * only when this is null or has stopped, so a running watcher is not duplicated.
     */
    Thread vectorProgressThread;
    public DownloadHelper downloadHelper;

    MyPreferencesManager preferences;
    String[] userTypes;
    String[] styleFiles;
    String[] onOffLabels;
    private Helper helper;
    DownloadButton dbDownloadButton;
    ProgressBar dbProgressBar;
    DateFormatter dateFormatter;
    Thread dbProgressThread;
    Button updateDbButton;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private StorageStateReceiver storageReceiver;

    /**
     * Returns the position of the device's default language code in the alias array, or 0 when no
     * alias matches. For example, aliases {"en", "ru"} with device language "ru" give 1, and "de"
     * falls back to 0, the first entry.
     */
    private int findLanguageIndex(String[] aliases) {
        int i = 0;
        for (String alias : aliases) {
            if (alias.equals(Locale.getDefault().getLanguage()))
                return i;
            else i++;
        }
        return 0;
    }

    /**
     * Trims paths longer than 20 characters to their first 21 characters plus "..." for the dialog
     * list, so a 30-character path shows as 24 characters; shorter paths pass through unchanged.
     */
    private String shortenPath(String path) {
        return path.length() > 20 ? path.substring(0, 21) + "..." : path;
    }

    private void showDetailLevelDialog(Button button) {
        // Preselects the saved level in the dialog; the stored int must be a valid index into
        // detailLevelLabels.
        int currentValue = preferences.loadIntPreferences("saved_map_style_level");

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Select detail Level")
                .setSingleChoiceItems(detailLevelLabels, currentValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A choice is saved at once, with no confirm button, and the activity then
                        // returns RESULT_OK and closes, so the caller learns that the level
                        // changed.
                        preferences.saveIntPreferences("saved_map_style_level", i);
                        button.setText(detailLevelLabels[i]);
                        SettingsActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The lint suppression covers the anonymous task subclass, which holds a reference to this
     * activity for as long as the copy runs.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyMapsToStorage(File mapSource, File dbSource, File destination, File defDbPath) {
        // Compares whole absolute paths only: choosing the current maps folder, or the database
        // file itself, as destination stops the copy before any dialog opens.
        if (mapSource.getAbsolutePath().equals(destination.getAbsolutePath()) || dbSource.getAbsolutePath().equals(destination.getAbsolutePath())) {
            Toast.makeText(this, "Maps not copied. Same path.", Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.copying));
        // Not cancelable, so the user cannot leave the blocking dialog while files are still being
        // copied.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new CopyFolderTask(mapSource, dbSource, destination, defDbPath) {
            @Override
            public void onEnd(boolean result) {
                Log.d(TAG, "result: " + result);
                if (result) {
                    // Sources are removed only after the task reports success; the new location is
                    // then stored under maps_storage, which showCopyToSdDialog later reads to
                    // preselect the current storage.
                    renameAndDelete(mapSource);
                    renameAndDelete(dbSource);
                    preferences.saveStringPreferences("maps_storage", destination.getAbsolutePath());
                    progressDialog.dismiss();
                    showCopyCompleteDialog();
                } else {
                    Toast.makeText(SettingsActivity.this, "Maps not copied. Error.", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The dialog's maximum stays at its default of 100, so the task's first progress
                // value is shown on that scale.
                progressDialog.setProgress(values[0]);
            }

            @Override
            public void onCatch(Throwable e) {
                // Failure through onCatch also dismisses the non-cancelable dialog, so the screen
                // is not left blocked.
                super.onCatch(e);
                Toast.makeText(SettingsActivity.this, "Maps not copied. Error.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }

        }.execute();
    }

    private boolean hasEnoughSpace(File mapSource, File dbSource, File destination) {
        // This adds the sizes of all files in the map folder and its subfolders to the size of
        // the single database file.
        long needSpace = folderSize(mapSource) + dbSource.length();
        // Logs the need in megabytes by dividing by 1024 twice; 52428800 bytes logs as 50.
        Log.d(TAG, "Need space: " + needSpace / 1024 / 1024);
        long freeSpace = getFreeSpace(destination);
        Log.d(TAG, "Free space: " + freeSpace);
        // Strict comparison: equal sizes count as not enough. Because getFreeSpace returns 0 on
        // any error, a failed measurement always refuses the copy unless nothing needs copying,
        // and even then 0 < 0 is false.
        return needSpace < freeSpace;
    }

    /**
     * Fills the database path label from Settings with the "settings_1" key; a layout without this
     * view is skipped.
     */
    private void showDbPath() {
        TextView pathView = findViewById(R.id.settings_db_path);

        if (pathView != null) {
            String dbPath = new Settings().getDbFileName(this, "settings_1");
            pathView.setText(dbPath);
        }
    }

    /**
     * Moves the source aside under a new name in the same parent, then deletes that renamed tree.
     * For example, /x/maps becomes /x/_maps42, where the number is random from 0 to 99.
     */
    private void renameAndDelete(File source) {
        File destination = new File(source.getParent() + File.separator + "_" + source.getName() + new Random().nextInt(100));
        source.renameTo(destination);
        deleteRecursively(destination);
    }

    private void showVectorMapPath() {
        TextView pathView = findViewById(R.id.setting_vector_map_path);

        if (pathView != null) {
            // The label shows the full folder string from Helper without shortening.
            String mapPath = helper.getMobotexFolder();
            pathView.setText(mapPath);
        }
    }

    /**
     * Deletes depth first, children before their directory, because File.delete only removes empty
     * directories; a null argument does nothing.
     */
    private void deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (File currentFile : files) {
                    deleteRecursively(currentFile);
                }
            }
            file.delete();
        }
    }

    /**
     * Sums file lengths through all subfolders. listFiles returns null for a file that is not a
     * directory or cannot be read, and that case counts as 0 bytes.
     */
    private long folderSize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        if (files == null) {
            return length;
        }
        for (File file : files) {
            length += file.isDirectory() ? folderSize(file) : file.length();
        }
        return length;
    }

    /**
     * Shows the copy-to-storage section only on Lollipop or later and only when Helper reports at
     * least one external storage directory. Runs from onCreate and again from
     * StorageStateReceiver, so the section appears and disappears as media is mounted or removed.
     */
    private void refreshStorageOptions() {
        final LinearLayout container = findViewById(R.id.settings_sd_container);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || helper.getExternalStorageDirectories().length == 0) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        Button copyToDbButton = findViewById(R.id.settings_copy_to_db);
        // The dialog reached from here calls getStoragePaths, which needs KitKat; the Lollipop
        // check above keeps older devices from reaching it.
        copyToDbButton.setOnClickListener(l -> showCopyToSdDialog());
    }

    private void showCopyToSdDialog() {
        Log.d(TAG, "copyToSD");
        // Works out the current storage location: the saved maps_storage value, or the primary
        // external storage root plus the fixed folder suffix when nothing is saved or Helper says
        // the saved location is no longer usable.
        String savedStorage = preferences.loadStringPreferences("maps_storage");

        if (savedStorage.isEmpty()) {
            savedStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
        }
        // Covers a saved volume that has since been removed, so the dialog does not preselect a
        // path that is gone.
        if (!helper.checkIsSavedStorageAlive(savedStorage)) {
            savedStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
        }
        Log.d(TAG, "savedStorage: " + savedStorage);

        String[] paths = getStoragePaths();
        String[] names = new String[paths.length];

        // A one-element array so the anonymous click listeners can change the choice; -1 means
        // nothing is checked, which the dialog shows as no selection.
        final int selectedI[] = {-1};
        for (int i = 0; i < paths.length; i++) {
            names[i] = shortenPath(paths[i]);
            Log.d(TAG, "paths[i]: " + paths[i]);
            // Needs an exact string match, which is why getStoragePaths builds the primary entry
            // the same way as the default above.
            if (paths[i].equals(savedStorage)) {
                selectedI[0] = i;
            }
        }
        Log.d(TAG, "selectedI: " + selectedI[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_storage))
                .setSingleChoiceItems(names, selectedI[0], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG, "onClick: " + i);
                        selectedI[0] = i;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG, "i: " + i);
                        // With no storage chosen, Start closes the dialog without copying.
                        if (selectedI[0] == -1) {
                            return;
                        }
                        sendEvent("settings", "copy_to_sd_start");
                        File mapSource = new File(helper.getMobotexFolder());
                        new OfflineMapInstaller(SettingsActivity.this, appId, preferences) {
                            @Override
                            public void onMapPath(String path) {

                            }
                        };
                        // Builds the database source path: if the stored name is not already a
                        // path, it is joined to the app's database directory, found as the parent
                        // of getDatabasePath("user_db.sqlite"). For example, "a.sqlite" becomes
                        // "<db dir>/a.sqlite".
                        String dbFileName = new Settings().getDbFileName(SettingsActivity.this, "settings");
                        String defDbPathStr = getDatabasePath("user_db.sqlite").getParent();
                        String dbPathStr = !Settings.isDbPath(dbFileName) ? defDbPathStr + "/" + dbFileName : dbFileName;
                        // defDbPath is passed on to the copy task together with the chosen
                        // destination.
                        File defDbPath = new File(defDbPathStr);
                        File dbSource = new File(dbPathStr);
                        Log.d(TAG, "dbSource: " + dbSource.getAbsolutePath());
                        Log.d(TAG, "dbSource.canRead(): " + dbSource.canRead());
                        Log.d(TAG, "dbSource.exists(): " + dbSource.exists());
                        Log.d(TAG, "mapSource: " + mapSource.getAbsolutePath());
                        Log.d(TAG, "defDbPath: " + defDbPath.getAbsolutePath());
                        // selectedI[0] is at least 0 here and indexes the same paths array the
                        // names list was built from, so list positions map one to one onto paths.
                        File destination = new File(paths[selectedI[0]]);
                        Log.d(TAG, "To: " + destination.getAbsolutePath());
                        Log.d(TAG, "destination.canWrite(): " + destination.canWrite());
                        // Checks that the whole maps tree and the database file fit on the
                        // destination before any copy work or dialog starts.
                        if (hasEnoughSpace(mapSource, dbSource, destination)) {
                            copyMapsToStorage(mapSource, dbSource, destination, defDbPath);
                        } else {
                            Toast.makeText(SettingsActivity.this, "No free space", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns one entry per external volume reported by getExternalFilesDirs, primary first. An
     * app-specific directory on the primary volume is replaced by the primary root plus the fixed
     * folder suffix; directories on other volumes are kept as they are, since those are the app's
     * own folders there.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String[] getStoragePaths() {
        File[] files = getExternalFilesDirs(null);
        File primParent = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        String[] paths = new String[files.length];
        int i = 0;
        for (File file : files) {
            // A substring test: any directory whose path contains the primary root's path counts
            // as being on the primary volume.
            if (file.getAbsolutePath().contains(primParent.getAbsolutePath())) {
                paths[i] = primParent.getAbsolutePath() + "/mobotex";
            } else {
                paths[i] = file.getAbsolutePath();
            }
            i++;
        }
        return paths;
    }

    /**
     * Non-cancelable, so OK is the only way out; it restarts at SplashActivity and finishAffinity
     * closes this task's activities, so the app reloads using the newly saved storage path.
     */
    private void showCopyCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Copy complete")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendEvent("settings", "copy_to_sd_end");
                        Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finishAffinity();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates preferences here rather than in onCreate because this hook runs first, and the saved
     * language has to wrap the base context before any resources load. An empty user_lang_pref
     * keeps the system language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        preferences = new MyPreferencesManager(newBase);
        String userLang = preferences.loadStringPreferences("user_lang_pref");

        if (!userLang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, userLang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendEvent("settings", "onCreate");
        // Listens for media mount and unmount for the whole life of the activity; onDestroy
        // removes the receiver.
        storageReceiver = new StorageStateReceiver();
        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        registerReceiver(storageReceiver, storageFilter);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.settings, null, false);
        // Adds the settings layout at index 0 of the drawer, so the findViewById calls below can
        // reach its views.
        mDrawer.addView(contentView, 0);

        // Must come before isMapUpdateNeeded and the version text getters, since their preference
        // keys end with appId.
        appId = new Settings().getAppId(this);

        dateFormatter = new DateFormatter();

        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);

        userTypes = new String[]{"Tourist", "Citizen"};
        styleFiles = new String[]{
                "low/my_style.xml",
                "low/my_style_2.xml"};
        onOffLabels = new String[]{getString(R.string.off), getString(R.string.on)};


        // Called for its side effect of showing or hiding the map build alert; the returned flag
        // is not used here.
        isMapUpdateNeeded();

        ImageView mapInfoIcon = findViewById(R.id.settings_offline_map_info);
        if (mapInfoIcon != null) {
            mapInfoIcon.setOnClickListener(new View.OnClickListener() {
                // The listener keeps the dialog it last showed so the OK handler can dismiss that
                // instance.
                private AlertDialog dialog;

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getDeviceMapVersionText() + "\n" + getServerMapVersionText());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog = builder.show();
                }
            });
        }

        ImageView dbInfoIcon = findViewById(R.id.settings_db_info);
        if (dbInfoIcon != null) {
            dbInfoIcon.setOnClickListener(new View.OnClickListener() {
                private AlertDialog dialog;

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getDeviceDbVersionText() + "\n" + getServerDbVersionText());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog = builder.show();
                }
            });
        }

        TextView dbSizeView = findViewById(R.id.settings_db_build_size);
        float dbSize = preferences.loadFloatPreferences("db_size_server");
        // The server size is stored in bytes and shown in megabytes with at most two decimals;
        // 5767168 bytes shows as "5.5".
        String dbSizeText = new DecimalFormat("#.##").format(dbSize / (1024 * 1024));
        if (dbSizeView != null) {
            dbSizeView.setText(String.format("%s %s Mb", getString(R.string.size_of_database) + ":", dbSizeText));
        }


        // replaceAll reads ".zip" as a regular expression in which the dot matches any character;
        // a name such as "city.zip" becomes "city", which later names the map folder and download
        // file.
        mapName = preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
        mapUrl = preferences.loadStringPreferences("offline_map_url");
        // Turns a stored URL ending in "name.zip" into one ending in "name-v3.zip" before any
        // download starts.
        mapUrl = mapUrl.replace(".zip", "-v3.zip");

        vectorMapButton = findViewById(R.id.settings_vector_button);
        // Must be set before refreshDownloadButton, which wires this activity into the button's
        // click handling.
        vectorMapButton.setOnMapDownload(this);
        vectorProgressBar = findViewById(R.id.settings_vector_loader);

        TextView mapSizeView = findViewById(R.id.setting_vector_map_size);

        if (mapSizeView != null) {
            mapSizeView.setText(String.format("%s: %s Mb", getString(R.string.map_type_map_size), getOfflineMapSizeText()));
        }

        showVectorMapPath();
        showDbPath();
        refreshDownloadButton();

        // Set to true when the screen was opened with is_from_service; the bottom button then
        // opens the map through SplashActivity instead of only closing the screen.
        boolean isFromService = getIntent().getBooleanExtra("is_from_service", false);

        Button openCloseButton = (Button) findViewById(R.id.settings_open_close);
        if (openCloseButton != null) {
            if (isFromService)
                openCloseButton.setText(R.string.open_map);
            else
                openCloseButton.setText(getString(R.string.close));

            openCloseButton.setBackgroundColor(new TitleColorStore(this).getTitleColor());
            openCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFromService) {
                        Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            });
        }

        updateDbButton = findViewById(R.id.settings_update_db);
        if (updateDbButton != null) {
            updateDbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sets the is_db_need_update flag to 1 before starting StartActivity, so the
                    // database update there happens through that flag rather than any call from
                    // here.
                    MyPreferencesManager preferencesManager = new MyPreferencesManager(SettingsActivity.this);
                    preferencesManager.saveIntPreferences("is_db_need_update", 1);

                    Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Runs after updateDbButton is assigned, because it shows or hides that button along with
        // the alert.
        updateDbAlertVisibility();

        Spinner langsSpinner = findViewById(R.id.settings_langs_spinner);
        final String[] langs = getResources().getStringArray(R.array.languages);
        final String[] langAliases = getResources().getStringArray(R.array.languageAlias);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.my_spinner_item, langs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langsSpinner.setAdapter(adapter);

        // The spinner starts on the device language, and the listener compares choices against
        // this same index.
        final int languageIndex = findLanguageIndex(langAliases);

        langsSpinner.setSelection(languageIndex);

        langsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A Spinner reports its first selection once it is laid out; this check ignores
                // that report, otherwise the screen would save the language and restart the app in
                // a loop. A real change saves the alias and restarts from SplashActivity so
                // attachBaseContext applies the new language.
                if (languageIndex != i) {
                    String selectedLang = langAliases[i];
                    preferences.saveStringPreferences("user_lang_pref", selectedLang);
                    Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finishAffinity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView dbTitle = findViewById(R.id.settings_db_title);
        dbTitle.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                String date = "Empty";
                // A hidden long-press diagnostic: the saved JSON is expected to be an array whose
                // last element holds a millisecond timestamp under "ts", and the toast shows that
                // moment in the device's locale.
                String pathJsonString = preferences.loadStringPreferences(PrefKeysActivity.savedPathJsonKey);
                if (pathJsonString != null && !pathJsonString.isEmpty()) {
                    JsonElement jsonTree = new JsonParser().parse(pathJsonString);
                    if (jsonTree != null) {
                        JsonArray jsonArray = jsonTree.getAsJsonArray();
                        if (jsonArray.size() > 0) {
                            JsonElement lastObject = jsonArray.get(jsonArray.size() - 1);
                            long timestamp = lastObject.getAsJsonObject().get("ts").getAsLong();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(timestamp);
                            SimpleDateFormat timeFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
                            date = timeFormatter.format(calendar.getTime());
                        }
                    }
                }
                Toast.makeText(SettingsActivity.this, "Last Tl date:: " + date, Toast.LENGTH_LONG).show();
                // Returning false leaves the long press unconsumed, so other handling of it still
                // runs.
                return false;
            }
        });

        TextView offlineMapTitle = findViewById(R.id.settings_offline_map_title);

        Button detailLevel = findViewById(R.id.settings_detail);

        int currentValue = preferences.loadIntPreferences("saved_map_style_level");
        // The saved level must be 0 to 3 here, or indexing the labels fails while the screen is
        // being created.
        detailLevel.setText(detailLevelLabels[currentValue]);
        detailLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetailLevelDialog((Button) view);
            }
        });


        // Storage options come last because they need helper and preferences, both set above; the
        // permission request's result is ignored, since onRequestPermissionsResult closes the
        // screen on denial.
        refreshStorageOptions();
        requestStoragePermission();
    }
    

    /**
     * Builds the server database line from a stored count of seconds. An empty or non-numeric
     * value gives "Unknown"; a number is multiplied by 1000 into milliseconds for dateFormatter,
     * so "1500" is formatted as 1500000 ms. A stored "0" matches neither case and leaves the text
     * empty.
     */
    final String getServerDbVersionText() {
        String dbBuildDateStr = preferences.loadStringPreferences("db_build_date_server_" + appId);
        String result = "";
        if (dbBuildDateStr.isEmpty()) {
            result = "DB version (Server): Unknown";
        } else {
            long dbBuildDateInt = 0;
            try {
                dbBuildDateInt = Long.parseLong(dbBuildDateStr);
                dbBuildDateInt = dbBuildDateInt * 1000;
                Log.d(defaultTag, "mapBuildDateInt = " + dbBuildDateInt);
            } catch (NumberFormatException nfe) {
                result = "DB version (Server): Unknown";
            }
            if (dbBuildDateInt != 0) {
                String textDate = dateFormatter.format(dbBuildDateInt);
                result = "DB version (Server): " + textDate;
            }
        }
        return result;
    }

    /**
     * Same steps as the server database line, but reads the device key, so both halves of the info
     * dialog use the same parsing and formatting.
     */
    final String getDeviceDbVersionText() {
        String dbDateDevice = preferences.loadStringPreferences("db_build_date_device_" + appId);
        String result = "";
        if (dbDateDevice.isEmpty()) {
            result = "DB version (Device): Unknown";
        } else {
            long dbBuildDeviceInt = 0;
            try {
                dbBuildDeviceInt = Long.parseLong(dbDateDevice);
                dbBuildDeviceInt = dbBuildDeviceInt * 1000;
            } catch (NumberFormatException nfe) {
                result = "DB version (Device): Unknown";
            }
            if (dbBuildDeviceInt != 0) {
                String textDate = dateFormatter.format(dbBuildDeviceInt);
                result = "DB version (Device): " + textDate;
            }
        }
        return result;
    }

    /**
     * Reads the v3 map key for the server build; the info dialog shows it under the device line,
     * using the same parse, multiply and format steps as the database lines.
     */
    final String getServerMapVersionText() {
        String mapBuildDate = preferences.loadStringPreferences("map_build_date_v3_server_" + appId);
        String result = "";
        if (mapBuildDate.isEmpty()) {
            result = "Map version (Server): Unknown";
        } else {
            long mapBuildDateInt = 0;
            try {
                mapBuildDateInt = Long.parseLong(mapBuildDate);
                mapBuildDateInt = mapBuildDateInt * 1000;
                Log.d(defaultTag, "mapBuildDateInt = " + mapBuildDateInt);
            } catch (NumberFormatException nfe) {
                result = "Map version (Server): Unknown";
            }
            if (mapBuildDateInt != 0) {
                String textDate = dateFormatter.format(mapBuildDateInt);
                result = "Map version (Server): " + textDate;
            }
        }
        return result;
    }

    /**
     * Measures the free bytes left on the volume as block size times available blocks; 4096-byte
     * blocks with 1000 free give 4096000. Any exception, such as a path StatFs cannot open, leaves
     * the result at 0.
     */
    public long getFreeSpace(File selectedFile) {
        long result = 0;
        try {
            // measure the volume that holds the maps folder
            StatFs stat = new StatFs(selectedFile.getPath().replace("mobotex", ""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The long getters need API 18, which is why the branch checks JELLY_BEAN_MR2.
                result = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                // Casting to long before multiplying keeps the int product from overflowing on
                // volumes larger than about 2 GB.
                result = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Device counterpart of getServerMapVersionText, read from the device v3 key and formatted the
     * same way.
     */
    final String getDeviceMapVersionText() {
        String mapBuildDateDevice = preferences.loadStringPreferences("map_build_date_v3_device_" + appId);
        String result = "";
        if (mapBuildDateDevice.isEmpty()) {
            result = "Map version (Device): Unknown";
        } else {
            long mapBuildDateDeviceInt = 0;
            try {
                mapBuildDateDeviceInt = Long.parseLong(mapBuildDateDevice);
                mapBuildDateDeviceInt = mapBuildDateDeviceInt * 1000;
                Log.d(defaultTag, "mapBuildDateDeviceInt = " + mapBuildDateDeviceInt);
            } catch (NumberFormatException nfe) {
                result = "Map version (Device): Unknown";
            }
            if (mapBuildDateDeviceInt != 0) {
                String textDate = dateFormatter.format(mapBuildDateDeviceInt);
                result = "Map version (Device): " + textDate;
            }
        }
        return result;
    }

    /**
     * Shows the database alert and update button when no device build date is stored or it differs
     * from the server's, as plain strings. It returns true when the alert view is missing from the
     * layout, unlike isMapUpdateNeeded, which returns false in that case.
     */
    private boolean updateDbAlertVisibility() {
        String dbBuildDate = preferences.loadStringPreferences("db_build_date_server_" + appId);
        String dbBuildDateDevice = preferences.loadStringPreferences("db_build_date_device_" + appId);
        TextView alert = findViewById(R.id.settings_db_build_alert);
        boolean isAlertNeeded = true;
        if (alert != null) {
            if (dbBuildDateDevice.isEmpty() || !dbBuildDate.equals(dbBuildDateDevice)) {
                alert.setVisibility(View.VISIBLE);
                if (updateDbButton != null) {
                    updateDbButton.setVisibility(View.VISIBLE);
                }
            } else {
                alert.setVisibility(View.GONE);
                if (updateDbButton != null) {
                    updateDbButton.setVisibility(View.GONE);
                }
                isAlertNeeded = false;
            }
        }
        return isAlertNeeded;
    }

    /**
     * Reads the expected map size in bytes from a string preference; a missing, empty or
     * non-numeric value gives 0. The same value sets the size label and the expected size passed
     * to beginDownload.
     */
    private float getOfflineMapSize() {
        float offlineMapSize = 0;
        String offlineMapSizeString = this.preferences.loadStringPreferences("offline_map_file_size_v3");

        if (offlineMapSizeString != null && !offlineMapSizeString.equals("")) {
            try {
                offlineMapSize = Float.parseFloat(offlineMapSizeString);
            } catch (NumberFormatException nfe) {
            }
        }
        return offlineMapSize;
    }

    /**
     * Converts bytes to megabytes with at most two decimals, so 0 bytes shows as "0".
     */
    private String getOfflineMapSizeText() {
        float offlineMapSize = getOfflineMapSize();

        return new DecimalFormat("#.##").format(offlineMapSize / (1024 * 1024));
    }

    /**
     * The folder string from Helper is joined directly to the name without a separator; for
     * mapName "city" the file is <folder>city-gh/city.map, and its existence decides the button
     * state.
     */
    private File getVectorMapFile() {
        return new File(helper.getMobotexFolder() + mapName + "-gh/", mapName + ".map");
    }

    /**
     * On Marshmallow and later, asks for storage write access with request code 112 and returns
     * false while the request is pending; onRequestPermissionsResult matches that code. Older
     * versions are treated as already granted.
     */
    private boolean requestStoragePermission() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Picks the button mode: an existing map file with a non-empty name shows update when the
     * build dates differ and delete when they match, with a full progress bar; otherwise the
     * button offers a download and the bar is emptied. Runs from onCreate and onResume.
     */
    @Override
    public void refreshDownloadButton() {
        boolean needUpdate = isMapUpdateNeeded();
        // An empty mapName gives the path "<folder>-gh/.map", so the name check keeps a stray file
        // there from being taken for a downloaded map.
        if (getVectorMapFile().exists() && !mapName.equals("")) {
            if (needUpdate) {
                vectorMapButton.setType("update", 0, false, false);
            } else {
                vectorMapButton.setType("delete", 0, false, false);
            }
            vectorProgressBar.setProgress(100);
        } else {
            vectorMapButton.setType("startDownload", 0, false, false);
            vectorProgressBar.setProgress(0);
        }
        // Hands the button the map's folder, the same "-gh" folder that holds the map file, for
        // its own click handling.
        File saveFile = new File(helper.getMobotexFolder() + mapName + "-gh/");
        vectorMapButton.setupClickListener(this, saveFile);
    }

    /**
     * Registers the completion receiver before the download begins, then starts a progress watcher
     * and switches the button to cancel.
     */
    @Override
    public void startDownload() {
        mapDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        intentFilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        // Registered on the application context rather than the activity, so a finished download
        // can still be received after this screen closes.
        getApplicationContext().registerReceiver(mapDownloadReceiver, intentFilter);
        // Downloads from the v3 URL built in onCreate and saves as mapName plus ".zip", passing
        // the expected size from preferences.
        downloadHelper.beginDownload(getOfflineMapSize(), mapUrl, mapName + ".zip", DownloadHelper.VECTOR_MAP, true);
        vectorProgressThread = downloadHelper.showProgress(vectorProgressBar, null, vectorMapButton, DownloadHelper.VECTOR_MAP);
        vectorMapButton.setType("cancel", 0, false, false);
    }

    /**
     * Only stops the vector map download; the button's state is set elsewhere.
     */
    @Override
    public void cancelDownload() {
        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
    }

    /**
     * Undoes the registration from onCreate; the map download receiver is registered on the
     * application context and is not removed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(storageReceiver);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first grant result is checked, matching the single permission requested
            // with this code. An interrupted request delivers no results and is no denial.
            case 112: {

                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "No permission to read external storage.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            // Results for code 113 turn the tracker setting on only when access was granted; a
            // denial or an empty result shows a toast and leaves the setting as it was.
            case 113: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    preferences.saveBooleanPreferences(PrefKeysActivity.tlkitOnKey, true);
                } else {
                    Toast.makeText(this, "No permission to activate tracker.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns true when no device map build date is stored or it differs from the server's,
     * comparing strings, and shows or hides the alert to match. Returns false when the alert view
     * is missing, so refreshDownloadButton then offers delete for an existing map rather than
     * update.
     */
    public boolean isMapUpdateNeeded() {
        TextView alert = findViewById(R.id.settings_map_build_alert);
        String mapBuildDateDevice = preferences.loadStringPreferences("map_build_date_v3_device_" + appId);
        String mapBuildDate = preferences.loadStringPreferences("map_build_date_v3_server_" + appId);
        boolean isAlertNeeded = false;
        if (alert != null) {
            if (mapBuildDateDevice.isEmpty() || !mapBuildDate.equals(mapBuildDateDevice)) {
                alert.setVisibility(View.VISIBLE);
                isAlertNeeded = true;
            } else {
                alert.setVisibility(View.GONE);
                isAlertNeeded = false;
            }
        }
        return isAlertNeeded;
    }


    @Override
    public void onResume() {
        Log.d(defaultTag, "onResume");
        super.onResume();
        // Restarts the progress watchers when there is none or the old one has ended, so a
        // download that continued while the screen was paused goes back to updating the bar.
        if (vectorProgressThread == null || !vectorProgressThread.isAlive()) {
            vectorProgressThread = downloadHelper.showProgress(vectorProgressBar, null, vectorMapButton, DownloadHelper.VECTOR_MAP);
        }
        if (dbProgressThread == null || !dbProgressThread.isAlive()) {
            dbProgressThread = downloadHelper.showProgress(dbProgressBar, null, dbDownloadButton, 1);
        }
        // Files may have changed while the screen was paused, for example a finished download, so
        // the button state is recomputed.
        refreshDownloadButton();
    }

    @Override
    public void setActionBarTitle() {
        // A caller's "title" extra suppresses the default; only when it is absent does the action
        // bar get the settings string.
        String titleString = getIntent().getStringExtra("title");
        if (titleString == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings));
            }
        }
    }

    @Override
    public void setTag() {
        // Gives TAG its value for the log calls in this class.
        TAG = defaultTag;
    }


    /**
     * Inner rather than static so it can call refreshStorageOptions on this activity; the action
     * check repeats the filter from onCreate and also guards against a null action.
     */
    public class StorageStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "intent.getAction(): " + intent.getAction());
            if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))) {
                refreshStorageOptions();
            }
        }
    }
}
