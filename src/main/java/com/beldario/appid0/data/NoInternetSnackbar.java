/*
 * Builds a long-duration snackbar with the no-connection message for the given view and shows it
 * on demand. Its OK action dismisses that same snackbar.
 */
package com.beldario.appid0.data;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.beldario.appid0.R;

/**
 * Simply displays an alert for our users.
 */
public class NoInternetSnackbar {

    private Snackbar snackbar = null;

    public NoInternetSnackbar(View view) {

        snackbar = Snackbar
                .make(view, view.getContext().getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is assigned when the constructor returns, which is before show
                        // can display the action, so it is set by the time of any click.
                        snackbar.dismiss();
                    }
                });

    }

    public void show(){
        if (snackbar != null) {
            snackbar.show();
        }
    }
}
