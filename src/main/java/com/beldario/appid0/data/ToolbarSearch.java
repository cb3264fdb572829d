/*
 * Drives a toolbar search bar for a host context that must implement ToggleListener. The
 * constructor casts the context and fails at once if it does not. setSearchVisible(true) hides the
 * search menu item and the top buttons, locks the navigation drawer closed and raises the
 * keyboard. setSearchVisible(false) reverses these steps, clears the field and the results, and
 * hides the keyboard. setMenu must be called first for the search menu item to be toggled.
 */
package com.beldario.appid0.data;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.ToggleListener;

import java.lang.reflect.Field;

public class ToolbarSearch {

    /**
     * True while the bar is closed and a search can be started. Opening the bar sets it false.
     */
    protected boolean searchEnabled = true;

    private LinearLayout searchBar;
    private EditText searchField;
    private ImageView clearButton;

    private Toolbar toolbar;

    private Context context;

    private ProgressBar progressBar;

    private ToggleListener listener;

    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    private ListView resultsList;
    private TextView infoText;

    private Menu menu;

    /**
     * When true, clearing the field leaves the catalog shown.
     */
    private boolean keepOpen = false;

    public ToolbarSearch(Context context,
                         Toolbar toolbar,
                         LinearLayout searchBar,
                         EditText searchField,
                         ImageView clearButton,
                         ProgressBar progressBar,
                         DrawerLayout drawerLayout,
                         android.support.v7.app.ActionBarDrawerToggle drawerToggle,
                         ListView resultsList,
                         TextView infoText) {

        this.context = context;
        this.toolbar = toolbar;

        this.searchBar = searchBar;
        this.searchField = searchField;
        this.clearButton = clearButton;
        this.progressBar = progressBar;

        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;

        this.resultsList = resultsList;
        this.infoText = infoText;

        try {
            // A failed cast is rethrown with a message naming the context.
            listener = (ToggleListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnToolbarSearch");
        }

        setupSearchView();
    }


    /**
     * Builds the hint from three strings, lowercasing the last two. Example: "Address", "Category"
     * and "Name" give "Address, category, name". The bar starts hidden.
     */
    protected void setupSearchView() {

        String hint = context.getResources().getString(R.string.address) + ", " +
                (context.getResources().getString(R.string.category)).toLowerCase() + ", " +
                (context.getResources().getString(R.string.name)).toLowerCase();

        searchField.setHint(hint);


        // Sets the custom cursor drawable through the private TextView field
        try {
            // This reflects on a private framework field. Any failure, such as the field being
            // absent on a platform version, is swallowed and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchField, R.drawable.cursor);
        } catch (Exception ex) {
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoText.setVisibility(View.GONE);
                listener.finishSearch();
                if (!keepOpen)
                    listener.showCatalog(false);
                searchField.setText("");
            }
        });

        searchBar.setVisibility(View.GONE);
    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Without a menu, setSearchVisible cannot hide or restore the search action item.
     */
    public void setMenu(Menu menu) {
        Log.d("ToolbarSearch", "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setKeepOpen(boolean open) {
        keepOpen = open;
    }

    public void setSearchVisible(boolean visible) {
        if (visible) {
            listener.hideTopButtons(true);

            searchEnabled = false;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (menu != null) {
                Log.d("ToolbarSearch", "menu.size() 3: " + menu.size());
                MenuItem searchMenu = menu.findItem(R.id.action_bar_search);
                if (searchMenu != null)
                    searchMenu.setVisible(false);
            }

            searchBar.setVisibility(View.VISIBLE);

            listener.showBackIcon();

            // Focus alone does not always raise the keyboard, so after 200 ms a synthetic down and
            // up tap at the field's origin is dispatched.
            searchField.requestFocus();

            // Simulated tap on the field to bring up the keyboard
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);

        } else {
            Log.d("ToolbarSearch", "Close search view");

            // The host restores tourist mode, route info and the top buttons before the local
            // state below is reset.
            listener.showTouristMode("displaySearchView");

            listener.restoreRouteInfo();

            listener.showTopButtons(false);

            searchEnabled = true;

            // Detaching the adapter drops the old results as well as hiding the list.
            resultsList.setAdapter(null);
            resultsList.setVisibility(View.GONE);

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            searchField.setText("");

            searchBar.setVisibility(View.GONE);

            if (menu != null) {
                MenuItem searchMenu = menu.findItem(R.id.action_bar_search);
                if (searchMenu != null)
                    searchMenu.setVisible(true);
            }

            listener.setSearchMenuVisible(true);

            listener.showMenuIcon();

            // Uses the field's window token, so the field must still be attached to a window.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * Locks the drawer closed and hides the toggle's drawer indicator while disabled.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Reads true only while the search bar is closed.
     */
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

}
