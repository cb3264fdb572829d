/*
 * A ShapeDrawable painted in one colour, which is set once on its paint in the constructor.
 */
package com.beldario.appid0.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        Paint paint = getPaint();
        paint.setColor(color);
    }

}
