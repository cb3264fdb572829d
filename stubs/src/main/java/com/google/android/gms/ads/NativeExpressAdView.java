/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView (its client needs other Play services
 * versions than the location 16 this app uses): a native ad slot that asks the no-fill ad service,
 * so it stays empty and its listener hears that loading failed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context, "native ad");
    }
}
