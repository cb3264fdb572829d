/*
 * Wraps the app's default SharedPreferences for the other helpers. Loads return a fixed default
 * for an absent key: false, 0, an empty string, or null for string sets and serialized objects.
 * Every save commits synchronously before returning. Objects are stored as JSON strings produced
 * by Gson.
 */
package com.beldario.appid0.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Set;

public class MyPreferencesManager {

    private static final String TAG = "MyPreferencesManager";
    private Context context;
    private SharedPreferences settings;
    /**
     * Created once per instance and reused; each save puts one value and commits, so nothing is
     * left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public MyPreferencesManager(Context context) {

        this.context = context;

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();
    }

    public boolean loadBooleanPreferences(String name) {
        return settings.getBoolean(name, false);
    }

    public float loadFloatPreferences(String name) {
        return settings.getFloat(name, 0);
    }

    public int loadIntPreferences(String name) {
        return settings.getInt(name, 0);
    }

    public long loadLongPreferences(String name) {
        return settings.getLong(name, 0);
    }

    /**
     * Returns null for a missing key; otherwise deserializes the stored JSON into cls, and the
     * caller casts to the saved type. An object stored with saveSerializable("x", obj) is read
     * back with loadSerializable("x", obj.getClass()).
     */
    public Object loadSerializable(String preferenceName, Class<?> cls) {
        Gson gson = new Gson();
        String json = settings.getString(preferenceName, "");
        Log.d(TAG, "json: " + json);
        if (json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, cls);
    }

    /**
     * Returns an empty string rather than null for a missing key, which lets callers such as
     * getMobotexFolder call isEmpty directly.
     */
    public String loadStringPreferences(String name) {
        return settings.getString(name, "");
    }

    public Set<String> loadStringSet(String name) {
        return settings.getStringSet(name, null);
    }

    public void saveBooleanPreferences(String name, boolean value) {

        editor.putBoolean(name, value);
        // commit writes synchronously, so every save blocks the calling thread on disk I/O.
        editor.commit();
    }

    public void saveFloatPreferences(String name, float value) {
        editor.putFloat(name, value);
        editor.commit();
    }

    public void saveIntPreferences(String name, int value) {
        editor.putInt(name, value);
        editor.commit();
    }

    public void saveLongPreferences(String name, long value) {
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Stores the JSON under a plain string key, so loadStringPreferences on the same name returns
     * the raw JSON text.
     */
    public void saveSerializable(String name, Object object) {

        Gson gson = new Gson();
        String json = gson.toJson(object);

        editor.putString(name, json);
        editor.commit();
    }

    public void saveStringPreferences(String name, String value) {
        editor.putString(name, value);
        editor.commit();
    }

    public void saveStringSet(String name, Set<String> value) {
        editor.putStringSet(name, value);
        editor.commit();
    }
}
