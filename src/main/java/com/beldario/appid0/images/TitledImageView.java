/*
 * Composite view of an image and a title over a colored background. Construction inflates
 * titled_image_view into this view through the hosting Activity's inflater and finds the three
 * children. It then applies the color, title and image from XML attributes, and the public setters
 * can change them later.
 */
package com.beldario.appid0.images;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.StyleableResources;

/**
 * Custom view for image with title.
 */

public class TitledImageView extends RelativeLayout {

    private ImageView image;
    private TextView title;
    private RelativeLayout layout;

    /**
     * Layout inflation uses the two-argument constructor. The context must be an Activity, or
     * the cast throws ClassCastException.
     */
    public TitledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.titled_image_view, this, true);

        // setUpViews must run before setAttrs, because the setters that setAttrs calls use the
        // fields it fills.
        setUpViews();
        setAttrs(attrs);
    }

    private void setAttrs(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableResources.Styleables.TitledImageView, 0, 0);

            // Index 0 is read as the background color, with opaque white 0xFFFFFFFF as the
            // default. Index 2 is read as the title and index 1 as the image, and these indices
            // must line up with StyleableResources.Styleables.TitledImageView.
            setColor(typedArray.getColor(0, 0xFFFFFFFF));
            setTitle(typedArray.getString(2));
            setImage(typedArray.getDrawable(1));

            typedArray.recycle();
        }
    }

    private void setUpViews() {
        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        layout = (RelativeLayout) findViewById(R.id.layout);
    }

    public void setColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void setImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
