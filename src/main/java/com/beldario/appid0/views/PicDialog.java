/*
 * Builds a dialog from the license_imageview_alert layout and fills its three text fields with the
 * owner, licence and link strings, rendered from HTML; touching outside the dialog closes it.
 */
package com.beldario.appid0.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.beldario.appid0.R;

/**
 * Shows who took a photo, its licence and a link to the original. The three strings are HTML, so
 * their links are clickable.
 */
public class PicDialog extends Dialog {

    public PicDialog(Context context, String owner, String license, String originalLink) {
        super(context);
        setContentView(R.layout.license_imageview_alert);
        setCanceledOnTouchOutside(true);

        TextView authorText = (TextView) findViewById(R.id.license_imageview_alert_author);
        TextView licenseText = (TextView) findViewById(R.id.license_imageview_alert_license);
        TextView linkText = (TextView) findViewById(R.id.license_imageview_alert_link);

        // Each field gets LinkMovementMethod so that the anchor spans made by Html.fromHtml
        // respond to taps instead of showing only as styled text.
        authorText.setMovementMethod(LinkMovementMethod.getInstance());
        authorText.setText(Html.fromHtml(owner));
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseText.setText(Html.fromHtml(license));
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setText(Html.fromHtml(originalLink));
    }
}
