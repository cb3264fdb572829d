/*
 * Builds one shared Picasso instance lazily. Its OkHttp downloader is given Integer.MAX_VALUE as
 * the disk cache size, and every later call returns the stored instance.
 */
package com.beldario.appid0.images;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

/**
 * Class for image caching.
 */

public class PicassoCache {
    private static Picasso picassoInstance = null;

    private PicassoCache(Context context) {
        OkHttpDownloader downloader = new OkHttpDownloader(context, Integer.MAX_VALUE);
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(downloader);
        picassoInstance = builder.build();
    }

    public static Picasso getPicassoInstance(Context context) {
        if(picassoInstance == null) {
            // The constructor is called only because it assigns picassoInstance; the PicassoCache
            // object itself is thrown away.
            new PicassoCache(context);

            return picassoInstance;
        } else {
            return picassoInstance;
        }
    }
}
