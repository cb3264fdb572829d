/*
 * Adds two fragments over the map: a promo pop-up, opened when the intent carries showPopUpKey,
 * and a set-mark fragment that asks for a rating. Both are created once in onCreate. A check
 * posted half a second after each onResume opens them. addOverMap puts each one on the back stack,
 * so closing either is a back-stack pop. Answering the rating prompt by email or store page saves
 * "is_need_ask_rate_app" as 1, which stops later prompts.
 */
package com.beldario.appid0.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.AlertListener;
import com.beldario.appid0.callbacks.PlacesListener;
import com.beldario.appid0.directions.SetMarkFragment;
import com.beldario.appid0.directions.SinglePopUpFragment;

import java.io.File;

public abstract class PopupActivity extends MapDrawerActivity implements AlertListener, PlacesListener {

    public static String popUpDontShowKey = "is_pop_up_dont_show";
    // Extra of MainActivity's offer: the screen opens with the promo pop-up.
    public static String showPopUpKey = "show_pop_up";
    /**
     * Snapshot of "is_need_ask_rate_app" taken in onCreate; a later save to that preference takes
     * effect only at the next creation.
     */
    private int needAskRateApp;
    /**
     * Raised and saved once per onCreate; the modulo-7 check in showSetMarkIfNeeded reads it.
     */
    private int activityCounter;
    private Fragment popupFragment;
    private SetMarkFragment setMarkFragment;

    protected abstract boolean isPopupVisible();

    public abstract void dispose();

    protected boolean isPopupAdded() {
        return popupFragment != null && popupFragment.isAdded();
    }

    protected boolean isSetMarkAdded() {
        return setMarkFragment != null && setMarkFragment.isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment.newInstance(primaryColor);
        popupFragment = SinglePopUpFragment.newInstance(primaryColor);
        activityCounter = preferences.loadIntPreferences("sub_activity_counter");
        needAskRateApp = preferences.loadIntPreferences("is_need_ask_rate_app");
        activityCounter++;
        preferences.saveIntPreferences("sub_activity_counter", activityCounter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A visible pop-up is removed on pause; false keeps this from being logged as a user
        // close.
        if (popupFragment != null && popupFragment.isVisible()) {
            hidePopup(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("PopUpActivity", "onResume");
        // A map target counts as a handled launch, which blocks the set-mark prompt.
        if (hasMapTarget()) {
            firstLaunchHandled = true;
        }
        // The checks run half a second later through a Handler on the main thread, and their
        // conditions are checked again after every resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopUpIfNeeded();
                showSetMarkIfNeeded();
            }
        }, 500);
    }

    private void showPopUpIfNeeded() {
        if (getIntent().getBooleanExtra(showPopUpKey, false) && !popupFragment.isAdded()) {
            // Removing the extra makes the pop-up open once per intent instead of on every resume.
            getIntent().removeExtra(showPopUpKey);
            addOverMap(popupFragment);
        }
    }

    // Opens the fragment over the map with the ads and map buttons hidden.
    private void addOverMap(Fragment fragment) {
        firstLaunchHandled = true;
        dispose();
        hideTopButtons(true);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.map_frame_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    // Opens the set-mark fragment on every seventh launch while the rating has not been asked for yet
    private void showSetMarkIfNeeded() {
        if (!firstLaunchHandled && isOfflineMapDownloaded() && hasStoragePermission()) {
            Log.d("PopUpActivity", "activityCounter: " + activityCounter);
            Log.d("PopUpActivity", "is_need_ask_rate_app: " + needAskRateApp);
            // For example, a counter of 14 opens it and 15 does not; internet availability is
            // checked last.
            if (needAskRateApp == 0 && activityCounter % 7 == 0 && helper.isInternetAvailable()) {
                Log.d("PopUpActivity", "openSetMarkFragment");
                openSetMarkFragment();
            }
        }
    }

    private void openSetMarkFragment() {
        analytics.logEvent("openSetMarkFragment", new Bundle());
        if (setMarkFragment != null && !setMarkFragment.isAdded()) {
            try {
                addOverMap(setMarkFragment);
            } catch (IllegalStateException e) {
                Log.e("PopUpActivity", "" + e.getMessage());
                closeRatePrompt();
            }

        }
    }

    /**
     * Brings the banner back and shows the top buttons only when a file exists at
     * getOfflineMapPath.
     */
    private void restoreMapScreen() {
        showBanner();
        String appPath = getOfflineMapPath();
        File file = new File(appPath);
        if (file.exists()) {
            showTopButtons(false);
        }
    }

    public abstract void showBanner();

    @Override
    public void onAlert() {
        Log.d("PopUpActivity", "startBuy");
        // Answers the AlertListener callback by starting a purchase through billingManager.
        billingManager.purchase(false);
    }

    @Override
    public void closeRatePrompt() {
        showBanner();
        String appPath = getOfflineMapPath();
        File file = new File(appPath);
        if (file.exists()) {
            showTopButtons(false);
        }
        // Same restore steps as restoreMapScreen, followed by popping the prompt off the back
        // stack.
        fragmentManager.popBackStack();
    }

    @Override
    public void sendSupportEmail() {
        closeRatePrompt();
        // Marks the rating as asked, so showSetMarkIfNeeded stops offering the prompt from the
        // next creation on.
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        super.sendSupportEmail();
    }

    @Override
    public void openStorePage(String packageName) {
        closeRatePrompt();
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        // Falls back to the web URL of the same store page when no app handles the market scheme.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * hide popup, logging the close when it was clicked
     *
     * @param isClicked whether the popup was closed by a click
     */
    @Override
    public void hidePopup(boolean isClicked) {
        restoreMapScreen();
        if (isClicked) {
            analytics.logEvent("popup_close", new Bundle());
        }
        fragmentManager.popBackStack();
    }

    @Override
    public void onBackPressed() {
        // Only logs the close and restores the map screen; super handles the back press itself.
        if (popupFragment != null && popupFragment.isVisible()) {
            analytics.logEvent("popup_close", new Bundle());
            restoreMapScreen();
        }
        super.onBackPressed();
    }

}
