/*
 * Background service that fetches three JSON documents and stores each one in the app's files
 * directory. Two are relation lists, localised by the default locale's language code, and one is a
 * config file named after the current app id. onHandleIntent only builds the URLs and calls
 * downloadFile, which queues each request asynchronously on OkHttp, so the service's worker may
 * finish before the downloads do. A response is written only when it is successful; a failed
 * request is ignored, and a failed write shows a toast.
 */
package com.beldario.appid0.services;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.beldario.appid0.helper.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    private void downloadFile(final String url, final String fileName) {
        // A fresh client is made for each download, with a 20-second connect timeout. The callback
        // below runs on an OkHttp thread, not on the service's worker thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().
                url(url).
                build();

        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        client.newCall(request).
                enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException throwable) {
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String content = response.body().string();

                            // The file is overwritten on each successful download, so the latest
                            // one wins. For example, app id 7 gives files/config2_7.json.
                            String filePath = getFilesDir().getAbsolutePath() + "/" +
                                    fileName;
                            try {
                                FileUtils.writeStringToFile(new File(filePath), content);
                            } catch (IOException e) {
                                Toast.makeText(BinderService.this, "Can't write to files directory",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // relations.json
        String url = "http://api.example/appsRelations/api/getList/module/35561/v/1/?lang=" +
                Locale.getDefault().getLanguage();
        downloadFile(url, "relations.json");

        // relations2.json
        url = "http://api.example/api.php?action=getRelation&relationVersion=3&lang=" +
                Locale.getDefault().getLanguage();
        downloadFile(url, "relations2.json");

        // The config file name embeds the app id, so each app id keeps its own cached config.
        String appId = new Settings().getAppId(this);
        url = "http://api.example/api/GetDetailsJ?appId=" + appId + "&v=2";

        downloadFile(url, "config2_" + appId + ".json");

    }
}
