/*
 * Holds the default language codes stored as a JSON array under the "start_default_languages"
 * preference and answers whether a code is among them. The constructor loads the list once;
 * updateArray reloads it after the preference changes. Helper.getLang calls isLangDefLang.
 */
package com.beldario.appid0.helper;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class LangHelper {

    private static final String TAG = "LangHelper";

    /**
     * Stays null when the preference is empty or not a JSON array, and then no language counts as
     * default.
     */
    private JsonArray langArray = null;

    public LangHelper(MyPreferencesManager myPreferencesManager) {

        String langStr = myPreferencesManager.loadStringPreferences("start_default_languages");
        if (langStr != null && !langStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(langStr);
            if (jsonElement.isJsonArray()) {
                langArray = jsonElement.getAsJsonArray();
            }
        }
    }

    /**
     * Compares each element's string form exactly; with ["de","fr"] stored, "fr" gives true and
     * "FR" false.
     */
    public boolean isLangDefLang(String lang) {
        Log.d(TAG, "isLangDefLang: " + lang);
        Log.d(TAG, "langArray: " + langArray);
        boolean isDefLang = false;
        if(langArray!=null) {
            for (int i = 0; i < langArray.size(); i++) {
                if (langArray.get(i).getAsString().equals(lang)) {
                    isDefLang = true;
                    return isDefLang;
                }
            }
        }
        return isDefLang;
    }

    /**
     * Keeps the previous array if the preference is now empty or not an array.
     */
    public void updateArray(MyPreferencesManager myPreferencesManager) {
        String langStr = myPreferencesManager.loadStringPreferences("start_default_languages");
        if (langStr != null && !langStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(langStr);
            if (jsonElement.isJsonArray()) {
                langArray = jsonElement.getAsJsonArray();
            }
        }
    }
}
