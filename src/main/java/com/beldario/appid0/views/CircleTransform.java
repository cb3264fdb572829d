package com.beldario.appid0.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the picture into a round icon (a corner radius at least half
 * the size gives a circle) and draws a ring of the given colour around it.
 */
public class CircleTransform implements Transformation {

    private final int radius;
    private final int margin;
    private final int color;

    public CircleTransform(int radius, int margin, int color) {
        this.radius = radius;
        this.margin = margin;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        // The ring is a twentieth of the width, drawn just inside the picture's edge.
        float stroke = Math.max(2, width / 20f);
        Paint ring = new Paint();
        ring.setAntiAlias(true);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setColor(color);
        float inset = margin + stroke / 2;
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), radius, radius, ring);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "circle(radius=" + radius + ", margin=" + margin + ", color=" + color + ")";
    }
}
