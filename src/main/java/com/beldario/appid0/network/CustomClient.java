/*
 * Retrofit client that opens each request's connection through OkHttp's URL factory rather than
 * the platform HttpURLConnection. The no-argument constructor uses an OkHttpClient with 6-second
 * connect and read timeouts.
 */
package com.beldario.appid0.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class CustomClient extends UrlConnectionClient {

	private final OkUrlFactory okUrlFactory;

	public CustomClient() {
		this(generateDefaultOkHttp());
	}

	public CustomClient(final OkHttpClient client) {
		okUrlFactory = new OkUrlFactory(client);
	}

	private static OkHttpClient generateDefaultOkHttp() {

		final OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
		client.setReadTimeout(6000, TimeUnit.MILLISECONDS);

		return client;
	}

	@Override protected HttpURLConnection openConnection(Request request) {
		try {
			return okUrlFactory.open(new URL(request.getUrl()));
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	/**
	 * The cast to T is erased at runtime, so checked exceptions such as MalformedURLException
	 * leave openConnection unwrapped; the RuntimeException return type only lets callers write
	 * throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T)throwable;
	}
}
