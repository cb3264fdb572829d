/*
 * Keeps the app's main JSON configuration. applyConfig writes the received config object to a file
 * named by the suffix, then copies its known keys into preferences. loadJson reads that file back
 * and falls back to a bundled asset chosen by the device language. The suffix given at
 * construction names the file and is added to two server build-date preference keys, so instances
 * with different suffixes keep separate files and dates. Preference writes go through
 * MyPreferencesManager, except the pop-up item lists, which saveItems serializes with Gson into
 * the default SharedPreferences.
 */
package com.beldario.appid0.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.theme.TitleColorStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonStorage {


	/**
	 * Receives every scalar setting copied out of the config; the pop-up lists and the title
	 * colour are stored by other means.
	 */
	private MyPreferencesManager preferences;

	private Context context;

    /**
     * Appended to "main_json_" to form the file name, e.g. suffix "3" gives data/main_json_3 under
     * the helper's folder, and appended to the two server build-date keys.
     */
    private String suffix = "";

	public JsonStorage(Context context, MyPreferencesManager preferences, String suffix) {
		this.context = context;
		this.preferences = preferences;
        this.suffix = suffix;
	}

	/**
	 * Overwrites the whole file with the given text. An IOException is only logged and the caller
	 * carries on, so the next loadJson may still see the previous file or fall back to the asset.
	 */
	private void writeJsonToFile(String json) {
        String fileName = "main_json_" + suffix;

		String path = new Helper(context).getMobotexFolder() + "data/" + fileName;
        try {
			// FileUtils.writeStringToFile without a charset argument uses the platform default
			// encoding and creates missing parent directories.
			FileUtils.writeStringToFile(new File(path), json);
		} catch (IOException e) {
			Log.d("MainJsonHelper", "File write failed: " + e.toString());
		}
	}

	/**
	 * Returns the parsed content of the suffix file, or null when the file can't be read or isn't
	 * valid JSON; loadJson treats both cases as having no cached config.
	 */
	private Object readJsonFromFile() {
		Object resultJson = null;


        String fileName = "main_json_" + suffix;

		String path = new Helper(context).getMobotexFolder() + "data/" + fileName;
        String json;
        try {
            // readFileToString without a charset reads in the platform default encoding, the same
            // one writeJsonToFile writes with.
            json = FileUtils.readFileToString(new File(path));
        } catch (IOException e) {
            Log.d("MainJsonHelper", "File read failed: " + e.toString());
            return resultJson;
        }
        JSONParser parser = new JSONParser();

        try {
            // json-simple returns a JSONObject, JSONArray or boxed scalar, hence the Object type.
            resultJson = parser.parse(json);
        } catch (ParseException c) {
            return resultJson;
        }
		return resultJson;
	}

	/**
	 * Returns the cached config when readJsonFromFile succeeds, and otherwise parses the asset for
	 * the current language. It returns null only when both sources fail. Callers get whatever the
	 * parser produced and must cast it themselves.
	 */
	public Object loadJson() {
		Object resultJson = null;
		Log.d("MainJsonHelper", "readJsonFromMobotex");

		resultJson = readJsonFromFile();

		if (resultJson == null) {
			BufferedReader br = null;
			try {
				// Only the nine listed language codes are used as the asset folder; any other code
				// falls back to en. For example, "ru" opens ru/main_json.txt while "nl" opens
				// en/main_json.txt.
				String language = Locale.getDefault().getLanguage();
                if (!language.equals("ru") && !language.equals("de") && !language.equals("fr") && !language.equals("es") && !language.equals("pt") && !language.equals("it") && !language.equals("ja") && !language.equals("zh") && !language.equals("ko")) {
					language = "en";
				}

                String mainJsonPath = language + "/main_json.txt";
                InputStream is = context.getAssets().open(mainJsonPath);
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				String line;
				StringBuilder builder = new StringBuilder();

				// Lines are joined without separators, which leaves JSON intact because line
				// breaks between tokens are only whitespace.
				while ((line = br.readLine()) != null) {
					builder.append(line);
				}
				String json = builder.toString();

                JSONParser parser = new JSONParser();
                resultJson = parser.parse(json);

			} catch (IOException e) {
				Log.e("MainJsonHelper", "IOException");
			} catch (ParseException e) {
				Log.e("MainJsonHelper", "ParseException");
			} finally {
				// Closing in finally releases the asset stream on every path, including a parse
				// failure.
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					Log.d("MainJsonHelper", "IOException 2");
				}
			}

		}
		return resultJson;
	}


	/**
	 * Serializes the list with Gson and stores it as one string under storageName in the default
	 * SharedPreferences, replacing any earlier list. apply() updates the in-memory preferences at
	 * once and writes to disk in the background.
	 */
	public void saveItems(ArrayList<PopUpItem> dataSet, String storageName) {
		SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
		Gson gson = new Gson();
		prefsPrivateEditor.putString(storageName, gson.toJson(dataSet));
		prefsPrivateEditor.apply();
	}


	/**
	 * Does nothing for a null config. Otherwise the raw JSON is written to the file first, then
	 * each known key is copied if present. An absent key leaves the earlier stored value as it
	 * was, except style_level, which is reset to 1. Nested values are cast directly, so a value of
	 * another JSON type throws a ClassCastException after the keys before it have already been
	 * saved.
	 */
	public void applyConfig(JSONObject config) {
		if (config != null) {
			writeJsonToFile(config.toJSONString());

			// The shared loader is initialised with default settings only if nothing has
			// initialised it yet.
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				ImageLoaderConfiguration loaderConfig = ImageLoaderConfiguration.createDefault(context);
				imageLoader.init(loaderConfig);
			}
			// The banner is displayed into an ImageView that is never attached, which makes the
			// loader fetch the image and, with cacheOnDisk, keep it in its disk cache.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
			ImageView banner = new ImageView(context);

			Object obj = config.get("isset_routers");
			if (obj != null) {
				// toString lets both a JSON number 1 (parsed as Long) and the string "1" enable
				// the flag; any other value, e.g. 0 or "yes", stores 0.
				if (obj.toString().equals("1")) {
					preferences.saveIntPreferences("is_have_guide", 1);
				} else {
					preferences.saveIntPreferences("is_have_guide", 0);
				}
			}


			obj = config.get("banner_author");
			if (obj != null) {
				preferences.saveStringPreferences("banner_author", obj.toString());
			}

			obj = config.get("banner_url");
			if (obj != null) {
				preferences.saveStringPreferences("top_banner_url", obj.toString());
				imageLoader.displayImage(obj.toString(), banner, options);

			}

			obj = config.get("default_languages");
			if (obj != null) {
				preferences.saveStringPreferences("start_default_languages", obj.toString());
			}

			// A present but non-numeric value such as "high" stores 0, "2" stores 2, and an absent
			// key stores 1.
			obj = config.get("style_level");
			if (obj != null) {
				int styleLevel = 0;
				try {
					styleLevel = Integer.parseInt(obj.toString());
				} catch (NumberFormatException nfe) {
				}
				preferences.saveIntPreferences("style_level", styleLevel);
			} else {
				preferences.saveIntPreferences("style_level", 1);
			}


			// The four corners map to edge keys: left-up to left, left-down to bottom, right-down
			// to right and right-up to top. Each corner value is stored as its text, so a nested
			// object there is saved as its JSON string.
			obj = config.get("map_borders");
			Log.d("MainJsonHelper", "mapBorders: " + obj);
            if (obj != null) {
                Object leftUp = ((JSONObject) obj).get("ca_left_up");
                if (leftUp != null) {
                    preferences.saveStringPreferences("map_border_left", leftUp.toString());
                }
                Object leftDown = ((JSONObject) obj).get("ca_left_down");
                if (leftDown != null) {
                    preferences.saveStringPreferences("map_border_bottom", leftDown.toString());
                }
                Object rightDown = ((JSONObject) obj).get("ca_right_down");
                if (rightDown != null) {
                    preferences.saveStringPreferences("map_border_right", rightDown.toString());
                }
                Object rightUp = ((JSONObject) obj).get("ca_right_up");
                if (rightUp != null) {
                    preferences.saveStringPreferences("map_border_top", rightUp.toString());
                }
            }


			// Null elements are skipped. A missing title, subtitle or uri becomes an empty string,
			// and a missing or non-numeric type becomes 0. Each item gets the same drawable for
			// both icon arguments, and the new list replaces the stored one.
			obj = config.get("pop_up_items");
			if (obj != null) {
				JSONArray popUpItems = (JSONArray) obj;
				ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();
				for (int i = 0; i < popUpItems.size(); i++) {

					Object o = popUpItems.get(i);
					if (o != null) {
						JSONObject popUpItem = (JSONObject) o;
						String title = "";
						if (popUpItem.get("title") != null) {
							title = popUpItem.get("title").toString();
						}

						String subtitle = "";
						if (popUpItem.get("subtitle") != null) {
							subtitle = popUpItem.get("subtitle").toString();
						}

						String url = "";
						if (popUpItem.get("uri") != null) {
							url = popUpItem.get("uri").toString();
						}

						int type = 0;
						if (popUpItem.get("type") != null) {
							try {
								type = Integer.valueOf(popUpItem.get("type").toString());
							} catch (NumberFormatException e) {
							}
						}
						items.add(new PopUpItem(title, subtitle, url, type, R.drawable.icon, R.drawable.icon, -1));
					}
				}
				saveItems(items, "pop_up_items");
			}


			// Built exactly like pop_up_items but saved under the key pop_game_items, which
			// differs from the config's own key name.
			obj = config.get("pop_up_game_items");
			if (obj != null) {
				JSONArray popUpItems = (JSONArray) obj;
				ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();
				for (int i = 0; i < popUpItems.size(); i++) {

					Object o = popUpItems.get(i);
					if (o != null) {
						JSONObject popUpItem = (JSONObject) o;
						String title = "";
						if (popUpItem.get("title") != null) {
							title = popUpItem.get("title").toString();
						}

						String subtitle = "";
						if (popUpItem.get("subtitle") != null) {
							subtitle = popUpItem.get("subtitle").toString();
						}

						String url = "";
						if (popUpItem.get("uri") != null) {
							url = popUpItem.get("uri").toString();
						}

						int type = 0;
						if (popUpItem.get("type") != null) {
							try {
								type = Integer.valueOf(popUpItem.get("type").toString());
							} catch (NumberFormatException e) {
							}
						}
						items.add(new PopUpItem(title, subtitle, url, type, R.drawable.icon, R.drawable.icon, -1));
					}
				}
				saveItems(items, "pop_game_items");
			}

			obj = config.get("offlineMap");
			// equals("") skips an empty-string value; any other non-null value must be a JSON
			// object. Each present field is stored as text, and fileTime_v3 goes to a key ending
			// with the suffix.
			if (obj != null && !obj.equals("")) {


				Object sub = ((JSONObject) obj).get("fileSize_v2");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_file_size_v2", sub.toString());
				}

				sub = ((JSONObject) obj).get("fileSize_v3");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_file_size_v3", sub.toString());
				}

				sub = ((JSONObject) obj).get("fileTime_v3");
				if (sub != null) {
					preferences.saveStringPreferences("map_build_date_v3_server_" + suffix, sub.toString());
				}

				sub = ((JSONObject) obj).get("url");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_url", sub.toString());
				}

				sub = ((JSONObject) obj).get("name");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_name", sub.toString());
				}

				sub = ((JSONObject) obj).get("fileSize");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_file_size", sub.toString());
				}

				sub = ((JSONObject) obj).get("vector_url");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_url_vector", sub.toString());
				}

				sub = ((JSONObject) obj).get("vector_name");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_name_vector", sub.toString());
				}

				sub = ((JSONObject) obj).get("vector_fileSize");
				if (sub != null) {
					preferences.saveStringPreferences("offline_map_file_size_vector", sub.toString());
				}

			}


			obj = config.get("active");
			if (obj != null) {
				preferences.saveStringPreferences("active", obj.toString());
			}


			obj = config.get("show_map");
			if (obj != null) {
				preferences.saveStringPreferences("show_map", obj.toString());
			}


			obj = config.get("latitude_center");
			if (obj != null) {
				preferences.saveStringPreferences("latitude_center", obj.toString());
			}


			obj = config.get("longitude_center");
			if (obj != null) {
				preferences.saveStringPreferences("longitude_center", obj.toString());
			}


			// The colour is stored through TitleColorStore rather than the preferences manager.
			obj = config.get("navbar_background");
			if (obj != null) {
				TitleColorStore store = new TitleColorStore(context);
				int color = TitleColorStore.parseColor(obj, 255);
				store.setTitleColor(color);
			}


			obj = config.get("is_offline_map_paid");
			if (obj != null) {
				preferences.saveStringPreferences("is_offline_map_paid", obj.toString());
			}


			obj = config.get("is_show_ads");
            if (obj != null) {
                preferences.saveStringPreferences("is_show_ads", obj.toString());
            }

			obj = config.get("admob_number");
            if (obj != null) {
                preferences.saveStringPreferences("admob_number", obj.toString());
            }

			obj = config.get("admob_number_banner");
            if (obj != null) {
                preferences.saveStringPreferences("admob_number_banner", obj.toString());
            }

			obj = config.get("admob_number_banner_guide");
            if (obj != null) {
                preferences.saveStringPreferences("admob_number_banner_guide", obj.toString());
            }

			obj = config.get("admob_number_guide");
            if (obj != null) {
                preferences.saveStringPreferences("admob_number_guide", obj.toString());
            }

			obj = config.get("native_offline");
			if (obj != null) {
				preferences.saveStringPreferences("admob_number_native_offline", obj.toString());
			}

			obj = config.get("native_guide");
			if (obj != null) {
				preferences.saveStringPreferences("admob_number_native_guide", obj.toString());
			}


			obj = config.get("other_cities");
            if (obj != null) {
                // Only the guide array is kept, stored as its JSON text; other members of
                // other_cities are ignored.
                Object sub = ((JSONObject) obj).get("guide");
                if (sub != null) {
                    JSONArray cities = (JSONArray) sub;
                    preferences.saveStringPreferences("other_cities_guide", cities.toString());
                }
            }

			// Non-numeric text stores 0, but unlike style_level an absent key leaves the old value
			// in place.
			obj = config.get("map_setting_type_server");
			if (obj != null) {
				int type = 0;
				try {
					type = Integer.valueOf(obj.toString());
				} catch (NumberFormatException e) {
				}
				preferences.saveIntPreferences("map_setting_type_server", type);
			}


			obj = config.get("public_key");
			if (obj != null) {
				preferences.saveStringPreferences("public_key", obj.toString());
			}


			// Uses a suffixed key, like the offline map build date, so each suffix keeps its own
			// database date.
			obj = config.get("sqlite_time");
			if (obj != null) {
				preferences.saveStringPreferences("db_build_date_server_" + suffix, obj.toString());
			}


			obj = config.get("sqlite_size");
			// Stored as a float, e.g. "12.5" gives 12.5f. An empty string is skipped before
			// parsing, and unparsable text is reported to Flurry while the old value is kept.
			if (obj != null && !obj.equals("")) {
				try {
					preferences.saveFloatPreferences("db_size_server", Float.valueOf(obj.toString()));
				} catch (NumberFormatException e) {
					FlurryAgent.onError("main json helper", "sqliteSize", e);
				}
			}
		}
	}
}
