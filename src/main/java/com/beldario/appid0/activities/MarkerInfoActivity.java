/*
 * Manages one reusable bottom-sheet fragment that shows a marker's details over the map.
 * showInfoWindow toggles it. If the fragment is already added it calls hideInfoWindow; otherwise
 * it calls dispose, hides the map controls and adds the fragment on the back stack. hideInfoWindow
 * reverses these steps and pops the back stack. A back press and saving instance state both close
 * the sheet. Editing starts EditPointActivity with request code 647; the returned name is written
 * to the user table and shown in the sheet, and the favourites are redrawn.
 */
package com.beldario.appid0.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.AnalyticsSender;
import com.beldario.appid0.callbacks.MarkerListener;
import com.beldario.appid0.data.NoInternetSnackbar;
import com.beldario.appid0.database.UserTable;
import com.beldario.appid0.directions.InfoWindowFragment;
import com.beldario.appid0.objects.Marker;

import java.util.HashMap;

/**
 * Base for map screens that show a marker's details in a bottom-sheet fragment; subclasses supply
 * the map-side steps (dispose, zoom and my-position buttons, selected marker).
 */
public abstract class MarkerInfoActivity extends PopupActivity implements AnalyticsSender, MarkerListener {

    /**
     * Created once in onCreate and reused for every marker, so its compact and expanded flags
     * carry over from one show to the next.
     */
    private InfoWindowFragment infoWindowFragment;
    protected SparseArray<HashMap<String, String>> markerData;
    /**
     * Counts show requests that reach addInfoWindowFragment; only the debug logs read it.
     */
    private int infoWindowShowCount = 0;

    /**
     * Answers PopupActivity's visibility check with the info sheet's state.
     */
    @Override
    protected boolean isPopupVisible() {
        return infoWindowFragment != null && infoWindowFragment.isVisible();
    }

    protected boolean isInfoWindowAdded() {
        return infoWindowFragment != null && infoWindowFragment.isAdded();
    }

    @Override
    public void showNoInternetSnackbar() {
        NoInternetSnackbar noInternetSnackbar = new NoInternetSnackbar(mainLayout);
        noInternetSnackbar.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is only created here; addInfoWindowFragment attaches it later.
        infoWindowFragment = InfoWindowFragment.newInstance(primaryColor, appId, "", mediumMarginPx, fabOffsetPx);
    }

    @Override
    public void hideInfoWindow() {
        // Order matters: the map buttons are shown again before the sheet is collapsed and
        // popped, and showBanner runs last so the banner comes back after the fragment is gone.
        analytics.logEvent("hideInfoWindow", new Bundle());
        showTopButtons(false);
        showMyPositionButton();
        showZoomButtons();
        // The pop runs only when the sheet is attached, so hiding with no sheet shown leaves other
        // back-stack entries alone.
        if (infoWindowFragment.isAdded()) {
            infoWindowFragment.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
            infoWindowFragment.scrollToTop();
            fragmentManager.popBackStack();
        }
        clearSelectedMarker();
        showBanner();
    }

    /**
     * Pops the sheet without restoring the buttons, marker selection or banner, unlike
     * hideInfoWindow.
     */
    protected void removeInfoWindowIfAdded() {
        if (infoWindowFragment.isAdded()) {
            fragmentManager.popBackStack();
        }
    }

    protected abstract void hideZoomButtons();

    protected abstract void clearSelectedMarker();

    @Override
    public abstract void dispose();

    protected abstract void hideMyPositionButton();

    protected abstract void showZoomButtons();

    protected abstract void showMyPositionButton();

    @Override
    public abstract void showBanner();

    @Override
    public void editMarker(Marker marker) {
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        // onActivityResult matches 647 to pick up the edited marker.
        startActivityForResult(intent, 647);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit with data is applied. The name is updated in the user-table row
        // whose server_id matches and the database is closed; then the sheet title and the
        // favourites on the map are refreshed.
        if (requestCode == 647 && resultCode == RESULT_OK) {
            if (data != null) {
                Marker marker = (Marker) data.getSerializableExtra("marker");
                UserTable usertable = new UserTable(this);
                ContentValues values = new ContentValues();
                values.put("name", marker.getName());
                usertable.update(values, "server_id=?", new String[]{marker.getServerId()});
                usertable.closeDatabase();
                if (infoWindowFragment != null) {
                    infoWindowFragment.setTitle(marker.getName());
                }
                loadFavoriteMarkers();
                addFavoritesToMap();
                Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // hideInfoWindow runs before super, so the sheet is popped before the state is saved and
        // is closed rather than restored after recreation.
        hideInfoWindow();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back closes an attached sheet first; only when no sheet is attached does the press go to
        // PopupActivity.
        if (infoWindowFragment != null && infoWindowFragment.isAdded()) {
            hideInfoWindow();
        } else {
            super.onBackPressed();
        }
    }

    private void addInfoWindowFragment(HashMap<String, String> hashMap, String reason) {
        analytics.logEvent("openInfoWindowFragment", new Bundle());
        Marker marker = null;
        // If the Marker constructor cannot read the map it throws NullPointerException. The error
        // is sent to Flurry under the given reason, a toast is shown and no sheet opens.
        try {
            marker = new Marker(hashMap);
        } catch (NullPointerException e) {
            FlurryAgent.onError("InfoWindowActivity", reason, e);
            Toast.makeText(MarkerInfoActivity.this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("Test", "infoWindowFragment.isResumed(): " + infoWindowFragment.isResumed());
        Log.d("Test", "infoWindowFragment.isRemoving(): " + infoWindowFragment.isRemoving());
        Log.d("Test", "infoWindowFragment.isAdded(): " + infoWindowFragment.isAdded());
        // Skipped while the fragment is marked expanded, which keeps it from being added twice.
        // The marker goes into the arguments bundle when one exists.
        if (!infoWindowFragment.isExpanded()) {
            Bundle bundle = infoWindowFragment.getArguments();
            if (bundle != null) {
                bundle.putSerializable("marker", marker);
            }
            // "long_click" opens the sheet in compact form; any other reason opens it in full
            // form.
            if (reason.equals("long_click")) {
                infoWindowFragment.setCompact(true);
            } else {
                infoWindowFragment.setCompact(false);
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            fragmentTransaction.add(R.id.map_frame_container, infoWindowFragment);
            fragmentTransaction.addToBackStack(null);
            // The expanded flag is set before commit, so a second call made before the transaction
            // runs is already blocked by the check above.
            infoWindowFragment.setExpanded(true);
            fragmentTransaction.commit();
            Log.d("Test", "Fragment added: " + infoWindowShowCount);
        }
    }

    /**
     * reason is passed on to pick compact mode and to label error reports.
     */
    protected void showInfoWindow(HashMap<String, String> hashMap, String reason) {
        Log.d("Test", "showInfoWindow: " + infoWindowShowCount);
        Log.d("Test", "infoWindowFragment.isAdded(): " + infoWindowFragment.isAdded() + "" + infoWindowShowCount);
        if (infoWindowFragment.isAdded()) {
            hideInfoWindow();
        } else {
            dispose();
            hideMyPositionButton();
            hideZoomButtons();
            hideTopButtons(true);
            addInfoWindowFragment(hashMap, reason);
            infoWindowShowCount++;
        }
    }

}
