package com.beldario.appid0.images;

import android.content.Context;

import com.c.b.t;
import com.c.b.u;

/**
 * Class for image caching.
 */

public class PicassoCache {
    /**
     * A single shared instance, built lazily on the first request.
     */
    private static u picassoInstance = null;

    private PicassoCache(Context context) {
        // The cache size is set to Integer.MAX_VALUE, so no size limit applies in practice.
        t cachePicasso = new t(context, 2147483647L);
        u.a_2 builder = new u.a_2(context);
        builder.a(cachePicasso);
        picassoInstance = builder.a();
    }

    /**
     * Not synchronized: two threads calling at once may each build an instance. Later calls ignore
     * their context argument.
     */
    public static u getPicassoInstance(Context context) {
        if(picassoInstance == null) {
            new PicassoCache(context);

            return picassoInstance;
        } else {
            return picassoInstance;
        }
    }
}
