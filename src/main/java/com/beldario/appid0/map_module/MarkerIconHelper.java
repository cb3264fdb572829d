/*
 * Builds the bitmap drawn for an attraction marker. It uses a circular icon from a cached picture
 * file, else from the icon URL when network loading is allowed, else the default pin. The circle
 * is gold for markers with ratingPlus above 100 and white otherwise. Picasso's get() loads and
 * transforms synchronously, so these calls block the caller.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.appid0.views.CircleTransform;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MarkerIconHelper {

    final String LOG_TAG = "MarkerIconHelper";
    private Context context;
    private String appId = "";
    private TitleColorStore colorsManager;
    private Helper helper;

    public MarkerIconHelper(Context context, String appId) {
        this.context = context;
        this.colorsManager = new TitleColorStore(context);
        this.appId = appId;
        helper = new Helper(context);
    }

    public Bitmap getBitmapIconForAttractions(HashMap<String, String> marker, boolean isLoadFromNet) {
        Bitmap bitmap;
        String iconUrl = marker.get("icon_url");
        String server_id = marker.get("server_id");
        int ratingPlus = 0;
        // parseInt throws NumberFormatException for a missing or non-numeric value, leaving 0, so
        // such markers get a white circle. "150" gives gold and "100" gives white.
        try {
            ratingPlus = Integer.parseInt(marker.get("ratingPlus"));
        } catch(NumberFormatException e) {
        }
        int color;
        if (ratingPlus > 100) {
            color = Color.parseColor("#FFD700");
        } else {
            color = android.graphics.Color.WHITE;
        }
        // The cached file is tried even when network loading is off. Markers without an icon URL
        // skip both loads and use the default pin.
        if ((iconUrl != null) && (!iconUrl.isEmpty())){
            bitmap = bitmapFromFile(server_id, color);
            if ((bitmap == null) && isLoadFromNet) {
                bitmap = bitmapFromUrl(iconUrl, color);
            }
        } else {
            bitmap = getNormalBitmap();
        }
        // Covers a missing file with network loading off, so a failed load falls back to the
        // default pin.
        if (bitmap == null) {
            bitmap = getNormalBitmap();
        }

        return bitmap;
    }

    private Bitmap getNormalBitmap() {
        Drawable defaultIcon = getDrawableById(R.drawable.normal_pin);
        return drawableToBitmap(defaultIcon);
    }

    /**
     * Reads pics/<appId>/<server_id>.jpg under the helper's folder. Any exception, such as a
     * missing file, yields null so the caller can try the URL.
     */
    private Bitmap bitmapFromFile(String server_id, int color) {

        File file = new File(helper.getMobotexFolder() + "pics/" + appId + "/" + server_id + ".jpg");

        // Converts 68 dp to pixels for the current screen, e.g. 136 px at density 2.0. The icon is
        // resized to this square before the circle transform.
        int pinSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68,
                context.getResources().getDisplayMetrics());
        try {

            return Picasso.with(context).load(file).resize(pinSize, pinSize).transform(new CircleTransform(250, 0, color)).get();
        } catch (Exception e) {
        }
        return null;
    }

    private Bitmap bitmapFromUrl(String iconUrl, int color) {
        Bitmap bitmap;
        int pinSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68,
                context.getResources().getDisplayMetrics());
        try {
            bitmap = Picasso.with(context).load(iconUrl).resize(pinSize, pinSize).transform(new CircleTransform(250, 0, color)).get();
        } catch (IOException e) {
            bitmap = getNormalBitmap();
        }
        return bitmap;
    }

    private Drawable getDrawableById(int drawableId) {
        return context.getResources().getDrawable(drawableId);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable's own bitmap is returned directly. Other drawables are painted onto a
        // new ARGB_8888 bitmap of their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

}
