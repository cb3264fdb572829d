/*
 * Parses a Yandex geocoder JSON response into AddressItems by walking
 * response.GeoObjectCollection.featureMember. For each GeoObject it reads the address from
 * metaDataProperty.GeocoderMetaData.text and the position from Point.pos. Null or empty input and
 * malformed JSON give null, while valid JSON lacking that path gives an empty list.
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

public class YandexResultParser {

	// region Variables

	final String LOG_TAG = "YandexResultParser";

	// endregion

	// region Public Methods

	public ArrayList<AddressItem> parseYandexAddress(final String responseBody) {

		ArrayList<AddressItem> addressList = null;

		if (responseBody != null && !responseBody.equals("")) {

			addressList = new ArrayList<AddressItem>();

			final JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement;

			try {
				jsonElement = jsonParser.parse(responseBody);
			} catch(JsonSyntaxException e) {
				// Malformed JSON returns null instead of the empty list created above.
				addressList = null;
				return addressList;
			}

			final JsonObject json = jsonElement.getAsJsonObject();

			if (json != null) {

				Log.d(LOG_TAG, "json= " + json);

				final JsonObject response = json.getAsJsonObject("response");

				if (response != null) {

					final JsonObject geoObjectCollection = response.getAsJsonObject("GeoObjectCollection");

					if (geoObjectCollection != null) {

						final JsonArray featureMember = geoObjectCollection.getAsJsonArray("featureMember");

						if (featureMember != null) {

							// Replaces the list from the start of the method; when featureMember
							// is missing, that earlier empty list is what gets returned.
							addressList = new ArrayList<AddressItem>();

							for (int i = 0; i < featureMember.size(); i++) {

								final JsonObject collection = featureMember.get(i).getAsJsonObject();

								if (collection != null) {

									// Every feature member that reaches this point yields one
									// item, even when its address or point is absent.
									final JsonObject geoObject = collection.get("GeoObject").getAsJsonObject();

									if (geoObject != null) {

										final AddressItem item = new AddressItem();

										// Address and point are read independently, so an item can
										// carry one without the other.
										final JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();

										if (metaDataProperty != null) {

											final JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();

											if (geocoderMetaData != null) {

												item.setAddress(geocoderMetaData.get("text").getAsString());
											}
										}

										final JsonObject point = geoObject.getAsJsonObject("Point");

										if (point != null) {

											// pos holds two numbers separated by a space, with
											// longitude first.
											final String pos = point.get("pos").getAsString();

											if (pos != null) {

												String longitudeString = "";
												String latitudeString = "";

												boolean space = false;

												// Characters before the first space build the
												// longitude and every non-space character after it
												// builds the latitude, e.g. "37.62 55.75" gives
												// longitude 37.62 and latitude 55.75.
												for (int r = 0; r < pos.length(); r++) {

													final char symbol = pos.charAt(r);

													if (symbol == ' ') {
														space = true;
													} else {

														if (!space) {
															longitudeString += symbol;
														} else {
															latitudeString += symbol;
														}
													}
												}

												Log.d(LOG_TAG, "longitudeString= " + longitudeString);
												Log.d(LOG_TAG, "latitudeString= " + latitudeString);

												double latitude = 0;
												double longitude = 0;

												// A part that does not parse, such as an empty one
												// when pos has no space, leaves that coordinate at
												// 0.
												try {
													latitude = Double.parseDouble(latitudeString);
												} catch (NumberFormatException e) {/* NOP */}

												try {
													longitude = Double.parseDouble(longitudeString);
												} catch (NumberFormatException e) {/* NOP */}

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
			}
		}

		return addressList;
	}

	// endregion
}
