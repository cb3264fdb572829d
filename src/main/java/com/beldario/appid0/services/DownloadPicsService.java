package com.beldario.appid0.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import c.d;
import c.m;

import com.c.a.t;
import com.c.a.w;
import com.c.a.y;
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

            t client = new t();
            String appId = new Settings().getAppId(this);
            Helper helper = new Helper(this);
            String mobotexFolder = helper.getMobotexFolder();
            File appFolder = new File(mobotexFolder + "pics/" + appId + "/");
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
            addNoMediaFile(appId);

            Log.d("DownloadPicsService", "Start download: " + serverIds.size());
            for (String serverId : serverIds) {
                try {
                    File imageFile = new File(appFolder, serverId + ".jpg");
                    if (!imageFile.exists()) {
                        String imagePath = "http://api.example/files/jsonsGuidePreview/" + appId
                                + "/pics/" + serverId + "/" + "204x204.jpg";
                        w request = new w.a_2().
                                a(imagePath).
                                a();

                        y response = client.a(request).a();
                        d sink = m.a(m.b(imageFile));
                        sink.a(response.h().c());
                        sink.close();
                        response.h().close();
                    }
                } catch (Exception e) {
                    Log.d("DownloadPicsService", "" + e.getMessage());
                    return;
                }
            }

            Log.d("DownloadPicsService", "End download");


        }

    }
}
