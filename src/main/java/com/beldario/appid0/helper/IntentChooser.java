/*
 * Maps an action string to an Intent and launches it from the constructor, so creating an
 * IntentChooser is the whole operation. "email" is started at once through a chooser and skips the
 * shared path. Every other action goes through a single launch step that checks the intent
 * resolves, attaches value and title as "url" and "title" extras, and starts it. When no intent
 * was built for an action other than "search", an alert is shown instead.
 */
package com.beldario.appid0.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.appid0.R;
import com.beldario.appid0.billing.BillingActivity;
import com.beldario.appid0.binder_module.NewBindActivity;
import com.beldario.appid0.binder_module.RegionBindActivity;
import com.beldario.appid0.images.ImageActivity;
import com.beldario.appid0.preferences.SettingsActivity;

import java.util.Locale;

public class IntentChooser {

    final String LOG_TAG = "IntentChooser";

    public IntentChooser(Context context, String action, String value, String title) {

        Intent intent = null;

        Log.d(LOG_TAG, action);

        // For "link" with a null value, intent stays null, which leads to the alert further down.
        if (action.equals("link") && value != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        }

        if (action.equals("picture")) {
            intent = new Intent(context, ImageActivity.class);
        }

        if (action.equals("add_company")) {
            String link = "http://company-signup.example/client/reg";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

        if (action.equals("apps_relations")) {
            intent = new Intent(context, NewBindActivity.class);
        }

        if (action.equals("easy_apps_relations")) {
            intent = new Intent(context, RegionBindActivity.class);
        }

        if (action.equals("settings")) {
            intent = new Intent(context, SettingsActivity.class);
        }

        // Opens the store page for this app's own package name.
        if (action.equals("review")) {
            String appPackageName = context.getPackageName();

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

        }

        if (action.equals("link_to_single_guide")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + value));
        }

        // value is the recipient address; the subject depends only on whether the device language
        // is Russian.
        if (action.equals("contact_us")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
            if (Locale.getDefault().getLanguage().equals("ru")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Title");
            }
        }

        if (action.equals("call")) {

            intent = new Intent(Intent.ACTION_CALL);
            // Dials the number saved under the "telephone" preference, not value; ACTION_CALL
            // needs the CALL_PHONE permission at run time.
            intent.setData(Uri.parse("tel:" + new MyPreferencesManager(context).loadStringPreferences("telephone")));
            Log.d(LOG_TAG, "Звоноим по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
        }

        if (action.equals("tel")) {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + value));
        }

        if (action.equals("email")) {


            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("plain/text");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
            send.putExtra(Intent.EXTRA_SUBJECT,
                    "Вопрос отправлен из мобильного приложения");
            send.setType("text/plain");

            context.startActivity(Intent.createChooser(send, "Отправка письма..."));

        } else {

            // A parse failure leaves uri null, so no intent is built and the alert below appears.
            if (action.equals("site")) {

                Uri uri = null;
                try {
                    uri = Uri.parse(value);

                } catch (Exception e) {

                }

                if (uri != null) {

                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
            }

            if (action.equals("premium_access")) {
                intent = new Intent(context, BillingActivity.class);
            }

            // Intents that no installed app can handle are dropped silently here. The alert below
            // checks only for a null intent, so it does not fire for them. The url and title
            // extras are added to every intent, including external views.
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {

                if (value != null)
                    intent.putExtra("url", value);

                if (title != null) {
                    intent.putExtra("title", title);
                }
                try {
                    Log.d(LOG_TAG, "Start Activity");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(LOG_TAG, "ActivityNotFoundException");
                }
            }


            // Covers unknown actions and the link or site cases that produced no intent; "search"
            // is excluded and so fails silently.
            if (intent == null && !action.equals("search")) {

                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.start_update_requited))
                        .setPositiveButton(context.getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                            // The OK button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.show();
            }
        }
    }
}
