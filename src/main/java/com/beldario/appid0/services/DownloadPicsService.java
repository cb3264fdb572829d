/*
 * Downloads preview images for the server ids passed in the "server_ids" extra into pics/<appId>/
 * under the Helper's folder. It makes one synchronous request per id on the service's worker
 * thread. The folder is created first, and a .nomedia marker is added so the Android media scanner
 * skips the images. An id whose .jpg already exists is skipped, so a repeated run fetches only the
 * missing images.
 */
package com.beldario.appid0.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.helper.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadPicsService extends IntentService {

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    private void addNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        Helper helper = new Helper(this);
        String mobotexFolder = helper.getMobotexFolder();
        File noMediaFile = new File(mobotexFolder + "pics/" + appId + "/"
                + ".nomedia");

        // An empty file is enough, because only its presence matters. It is written once and kept
        // after that.
        if (!noMediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            FileOutputStream out;
            try {
                out = new FileOutputStream(noMediaFile);

                byte[] contents = {};
                out.write(contents);
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");
        if (intent != null) {
            ArrayList<String> serverIds = intent.getStringArrayListExtra("server_ids");

            OkHttpClient client = new OkHttpClient();
            String appId = new Settings().getAppId(this);
            Helper helper = new Helper(this);
            String mobotexFolder = helper.getMobotexFolder();
            // The folder path matches the one addNoMediaFile builds, so the marker lands beside
            // the images.
            File appFolder = new File(mobotexFolder + "pics/" + appId + "/");
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
            addNoMediaFile(appId);

            Log.d("DownloadPicsService", "Start download: " + serverIds.size());
            for (String serverId : serverIds) {
                // The local name is <serverId>.jpg, so id 42 becomes 42.jpg, while the remote file
                // fetched is the 204x204 variant.
                File imageFile = new File(appFolder, serverId + ".jpg");
                try {
                    if (!imageFile.exists()) {
                        String imagePath = "http://api.example/files/jsonsGuidePreview/" + appId
                                + "/pics/" + serverId + "/" + "204x204.jpg";
                        Request request = new Request.Builder().
                                url(imagePath).
                                build();

                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            BufferedSink sink = Okio.buffer(Okio.sink(imageFile));
                            sink.writeAll(response.body().source());
                            sink.close();
                        }
                        // The body is closed even when the status was not successful, which
                        // releases the connection for the next request on the shared client.
                        response.body().close();
                    }
                } catch (Exception e) {
                    Log.d("DownloadPicsService", "" + e.getMessage());
                    // Any failure deletes the local file. The next run checks only whether the
                    // file exists, so a partly written image would otherwise be kept as if
                    // complete.
                    imageFile.delete();
                }
            }

            Log.d("DownloadPicsService", "End download");


        }

    }
}
