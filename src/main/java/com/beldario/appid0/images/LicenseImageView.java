/*
 * Composite view that shows a picture, an info button and an optional photo count. The
 * constructors inflate license_imageview into this layout, find the children, and then apply the
 * default image and info icon from XML attributes. Callers then use setImageInfo to make the info
 * button open a credits dialog, setImageByUrl to load the picture through Picasso,
 * setImageScaleType to pick the scaling, and setPhotoAmount to show the count.
 */
package com.beldario.appid0.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid0.R;
import com.beldario.appid0.StyleableResources;

/**
 * custom view of image
 */

public class LicenseImageView extends RelativeLayout {

    ImageView image;
    ImageView info;
    ImageView morePhotoIcon;
    TextView photoAmount;

    Context context;


    public LicenseImageView(Context context) {
        this(context, null);
    }

    public LicenseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The two shorter constructors delegate here, so every path runs init before setAttrs.
        // setAttrs needs the child views that init has found.
        init(context);
        setAttrs(attrs);
    }

    private void init(Context context) {
        this.context = context;
        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // so the findViewById calls below search them.
        inflate(this.context, R.layout.license_imageview, this);

        image = (ImageView) findViewById(R.id.license_imageview_image);
        info = (ImageView) findViewById(R.id.license_imageview_info);
        morePhotoIcon = (ImageView) findViewById(R.id.license_imageview_more_photo);
        photoAmount = (TextView) findViewById(R.id.license_imageview_photo_amount);
    }

    private void setAttrs(AttributeSet attrs) {
        if(attrs != null) {
            // Index 0 is read as the default picture and index 1 as the info icon, so the
            // attribute order in StyleableResources.Styleables.LicenseImageView must match.
            // recycle returns the TypedArray after both reads.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableResources.Styleables.LicenseImageView, 0, 0);

            setDefaultImage(typedArray.getDrawable(0));
            setInfoImage(typedArray.getDrawable(1));

            typedArray.recycle();
        }
    }

    public void setDefaultImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setInfoImage(Drawable drawable) {
        info.setImageDrawable(drawable);
    }

    /**
     * Makes the info icon visible even if the layout hid it. The three strings are captured by the
     * listener and are read only when the icon is tapped.
     */
    public void setImageInfo(final String author, final String imageName, final String license) {
        info.setVisibility(VISIBLE);

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(LicenseImageView.this.context);
                // The dialog view is inflated anew on each tap, so every dialog gets its own set
                // of text views.
                View alertView = View.inflate(LicenseImageView.this.context, R.layout.license_imageview_alert, null);

                TextView authorText = (TextView) alertView.findViewById(R.id.license_imageview_alert_author);
                TextView licenseText = (TextView) alertView.findViewById(R.id.license_imageview_alert_license);
                TextView linkText = (TextView) alertView.findViewById(R.id.license_imageview_alert_link);

                // LinkMovementMethod makes the links inside the HTML tappable; without it they
                // would render but not respond to a tap.
                authorText.setMovementMethod(LinkMovementMethod.getInstance());
                authorText.setText(Html.fromHtml(author));
                licenseText.setMovementMethod(LinkMovementMethod.getInstance());
                licenseText.setText(Html.fromHtml(license));
                linkText.setMovementMethod(LinkMovementMethod.getInstance());
                linkText.setText(Html.fromHtml(imageName));
                alert.setView(alertView);
                // The button listener does nothing, so pressing OK only dismisses the dialog.
                alert.setPositiveButton(LicenseImageView.this.context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Codes 0 to 3 map in turn to CENTER_CROP, CENTER, CENTER_INSIDE and FIT_CENTER. Any other
     * code leaves the current scale type unchanged.
     */
    public void setImageScaleType(int scaleType) {
        if (scaleType == 0) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (scaleType == 1) {
            image.setScaleType(ImageView.ScaleType.CENTER);
        } else if (scaleType == 2) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (scaleType == 3) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public void setImageByUrl(String url) {
        // The same drawable serves as the placeholder while loading and as the image on error. A
        // failed load therefore looks the same as one still in progress.
        Picasso.with(context).load(url).error(R.drawable.ic_noimage_big).placeholder(R.drawable.ic_noimage_big).into(image);
    }

    public void setPhotoAmount(String amount) {
        // The icon and the count are always shown together. Nothing in this view hides them again.
        morePhotoIcon.setVisibility(VISIBLE);
        photoAmount.setVisibility(VISIBLE);
        photoAmount.setText(amount);
    }
}
