/*
 * Installs MultiDex as soon as the base context is attached, then starts Flurry analytics with the
 * key from ApiKeys when the process is created.
 */
package com.beldario.appid0;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.keys.ApiKeys;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run in attachBaseContext, before any class from a secondary dex file is
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("MyApplication", "onCreate");

        // configure Flurry
        new FlurryAgent.Builder().build(this, new ApiKeys().getApiKey());
    }
}
