/*
 * Parses a Bing Maps location JSON response into AddressItems. Only the first resource set is
 * read, and each resource's name becomes the address while point.coordinates gives its position. A
 * null or empty body, or text that is not valid JSON, gives null. Valid JSON with no resources
 * gives an empty list.
 */
package com.beldario.appid0.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid0.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

	// region Variables

	final String LOG_TAG = "BingRequestListener";

	// endregion

	// region Public Methods

	public ArrayList<AddressItem> parseBingAddress(final String responseBody) {

		ArrayList<AddressItem> addressList = null;

		if (responseBody != null && !responseBody.equals("")) {

			addressList = new ArrayList<AddressItem>();

			final JsonParser jsonParser = new JsonParser();

			JsonElement jsonElement;
			try {
				jsonElement = jsonParser.parse(responseBody);
			} catch(JsonSyntaxException e) {
				// Malformed JSON returns null rather than the empty list made above, which
				// separates a parse failure from an empty result.
				addressList = null;
				return addressList;
			}

			final JsonObject json = jsonElement.getAsJsonObject();

			if (json != null) {

				Log.d(LOG_TAG, "json= " + json);

				final JsonArray resourceSets = json.getAsJsonArray("resourceSets");

				if (resourceSets != null && resourceSets.size() > 0) {

					final JsonObject resourceSetsObject = resourceSets.get(0).getAsJsonObject();

					if (resourceSetsObject != null) {

						final JsonArray resources = resourceSetsObject.getAsJsonArray("resources");

						if (resources != null && resources.size() > 0) {

							addressList = new ArrayList<AddressItem>();

							for (int i = 0; i < resources.size(); i++) {

								final AddressItem item = new AddressItem();
								final JsonObject obj = resources.get(i).getAsJsonObject();

								item.setAddress(obj.get("name").getAsString());

								final JsonObject point = obj.getAsJsonObject("point");

								if (point != null) {

									final JsonArray coords = point.getAsJsonArray("coordinates");

									// Index 0 is read as latitude and index 1 as longitude, e.g.
									// [47.6, -122.3] gives latitude 47.6; with fewer than two
									// values the item is still added, with no coordinates set.
									if (coords != null && coords.size() > 1) {

										final double latitude = coords.get(0).getAsDouble();
										final double longitude = coords.get(1).getAsDouble();

										item.setLatitude(latitude);
										item.setLongitude(longitude);
									}
								}

								addressList.add(item);
							}
						}
					}
				}
			}
		}

		return addressList;
	}

	// endregion
}
