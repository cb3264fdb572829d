/*
 * Downloads a URL on AsyncTask's background thread, parses the body as JSON and reports back on
 * the UI thread. doInBackground passes the first execute argument to fetchJson, and the parsed
 * element or null then goes through onPostExecute into dispatchResult, which calls exactly one of
 * onSuccess or onFailure.
 */
package com.beldario.appid0.data;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public abstract class JsonFetchTask extends AsyncTask {

    public abstract void onSuccess(JsonElement result);
    public abstract void onFailure();

    protected void onPreExecute() {}

    /**
     * Only url[0] is used. A non-2xx status, a network error or unparsable JSON all give null.
     */
    public JsonElement fetchJson(String... url) {

        JsonElement jsonElement = null;
        OkHttpClient client = new OkHttpClient();

        try {
            Request request = new Request.Builder()
                    .url(url[0])
                    .build();
            Response serverResponse = client.newCall(request).execute();

            if (serverResponse.isSuccessful()) {
                JsonParser parser = new JsonParser();
                String body = serverResponse.body().string();
                jsonElement = parser.parse(body);
            }
        } catch (Exception exception) {
            // any failure leaves the result null
        }

        return jsonElement;
    }

    /**
     * A null element, whatever caused it, goes to onFailure.
     */
    protected void dispatchResult(JsonElement jsonElement) {
        super.onPostExecute(jsonElement);

        if (jsonElement != null)
            onSuccess(jsonElement);
         else
            onFailure();

    }

    @Override
    public Object doInBackground(Object[] params) {
        // A raw execute(url) hands over an Object[]; its first element is the url.
        return fetchJson((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((JsonElement)result);
    }
}
