package com.beldario.appid0.services;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.c.a.f;
import com.c.a.t;
import com.c.a.w;
import com.c.a.y;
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
        t client = new t();
        w request = new w.a_2().
                a(url).
                a();

        client.a(20L, TimeUnit.SECONDS);
        client.a(request).
                a(new f() {

                    @Override
                    public void a(w request, IOException throwable) {
                    }

                    @Override
                    public void a(y response) throws IOException {
                        if (response.d()) {
                            String content = response.h().f();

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
        url = "http://api.example/api.php?action=getRelation&relationVersion=3?lang=" +
                Locale.getDefault().getLanguage();
        downloadFile(url, "relations2.json");

        String appId = new Settings().getAppId(this);
        url = "http://api.example/api/GetDetailsJ?appId=" + appId + "&v=2";

        downloadFile(url, "config2_" + appId + ".json");

    }
}
