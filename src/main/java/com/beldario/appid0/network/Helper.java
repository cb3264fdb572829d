/*
 * Turns a Retrofit response body into text through StringConverter, logging each step and
 * returning null when the response or its body is null.
 */
package com.beldario.appid0.network;

import android.util.Log;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class Helper {

	static final String LOG_TAG = "Network Helper";

	public String getMyBodyString(Response response) {

		String responseString = null;

		if (response != null) {

			Log.d(LOG_TAG, "response = " + response);

			final StringConverter stringConverter = new StringConverter();
			Log.d(LOG_TAG, "stringConverter = " + stringConverter);

			final TypedInput typedInput = response.getBody();
			Log.d(LOG_TAG, "typedInput = " + typedInput);

			if (typedInput != null) {
				// This is also null when reading the stream fails, because fromBody swallows the
				// IOException.
				final String body = stringConverter.fromBody(typedInput);
				Log.d(LOG_TAG, "body = " + body);

				responseString = body;
			}
		}

		return responseString;
	}
}
