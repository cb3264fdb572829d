/*
 * Hosts a directions panel with origin and destination buttons, a car or walk toggle and a
 * bottom-sheet list of ways to pick a point, and forwards every choice to the hosting activity as
 * a MapStateListener. Labels, colour, status bar height and the history flag must be set before
 * onCreateView, which reads them once while wiring the views. The origin or destination button
 * opens the sheet and records which endpoint is being edited in routeOption. A list item click
 * then passes that flag to the listener and closes the sheet. The panel slides in from above once
 * its view exists and slides out before asking the listener to remove it.
 */
package com.beldario.appid0.directions;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid0.R;
import com.beldario.appid0.adapters.RouteInputAdapter;
import com.beldario.appid0.callbacks.MapStateListener;
import com.beldario.appid0.touch.RecyclerTouchListener;

public class GetDirectionsFragment extends Fragment implements View.OnClickListener {

    private Button fromButton;
    private Button toButton;
    private Button generateButton;
    private MapStateListener listener;
    private LinearLayout sheet;
    /**
     * Read only in onCreateView; the default 0 is the fully transparent colour int.
     */
    private int sheetColor = 0;
    /**
     * Becomes the panel's top margin on SDK 19 and later, so it must be set before the view is
     * created.
     */
    private int statusBarHeight = 0;
    /**
     * True while the origin is being chosen and false for the destination, as set by the two
     * button bindings; passed unchanged to the listener's pick methods.
     */
    private boolean routeOption = false;
    /**
     * Dark layer shown behind the open sheet; tapping it closes the sheet through onClick.
     */
    private View overlay;

    /**
     * Controls the option list, not the panel itself.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Starts as car, but onCreateView overwrites it from listener.isWalkMode.
     */
    private boolean carMode = true;

    public boolean isCarSelected() {
        return carMode;
    }

    private void setCarMode(boolean carMode) {
        this.carMode = carMode;
    }

    /**
     * The chosen mode's icon is drawn fully opaque (255) and the other one dimmed (130). carMode
     * is read through isCarSelected.
     */
    private void selectCarMode() {
        listener.setWalkMode(false);
        carIcon.setAlpha(255);
        walkIcon.setAlpha(130);
        setCarMode(true);
        carMode = true;
    }

    private void selectWalkMode() {
        listener.setWalkMode(true);
        carIcon.setAlpha(130);
        walkIcon.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        setCarMode(false);
        carMode = false;
    }

    private ImageView walkIcon;
    private ImageView carIcon;
    /**
     * 190 dp in pixels, computed at the end of onCreateView; for a density of 2.0 this is 380 px.
     */
    private int peekHeight = 0;
    /**
     * An empty value keeps the layout's own button text.
     */
    private String fromText = "";
    private String toText = "";
    /**
     * When true, onCreateView asks the listener to load both endpoints.
     */
    private boolean loadHistory = true;

    /**
     * Only updates a button that already exists. Before the view is created the text is dropped,
     * and setEndLabel must be used instead so onCreateView can apply it.
     */
    public void setEndText(String toText) {
        if (toButton != null) {
            toButton.setText(toText);
        }
    }

    /**
     * listener.dispose runs first, then the flag is stored so the next list item click knows which
     * endpoint it fills.
     */
    public void openSheet(boolean routeOption) {
        listener.dispose();
        this.routeOption = routeOption;
        overlay.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Also reached from the overlay tap and after any option item click, so closing always
     * notifies the listener through showBanner and then onSheetClosed.
     */
    public void closeSheet() {
        listener.showBanner();
        listener.onSheetClosed();
        overlay.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Has no effect on a view that already exists.
     */
    public void setStatusBarHeight(int height) {
        Log.d("Test", "statusBarHeight = " + height);
        this.statusBarHeight = height;
    }

    /**
     * Same rule as setEndText: without a view nothing is stored, and setStartLabel holds the value
     * for onCreateView.
     */
    public void setStartText(String fromText) {
        if (fromButton != null) {
            fromButton.setText(fromText);
        }
    }

    public void setLoadHistory(boolean loadHistory) {
        this.loadHistory = loadHistory;
    }

    /**
     * Slides the sheet up by its own measured height and calls listener.closeDirectionFragment only when the
     * animation ends. A cancelled animation leaves closeDirectionFragment uncalled.
     */
    public void hideSheetAnimated() {
        // For a 600 px tall panel the target is -600, so its bottom edge ends at the top of its
        // parent.
        sheet.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.closeDirectionFragment();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(-sheet.getHeight());
    }

    public void setStartLabel(String fromLabel) {
        this.fromText = fromLabel;
    }

    public void showSheetAnimated() {
        // start above the screen and slide down into place
        sheet.setTranslationY(-peekHeight);
        sheet.setVisibility(View.VISIBLE);
        // view.animate returns the same animator each time, and its listener persists across
        // animations, so this empty listener replaces the one from hideSheetAnimated; otherwise
        // finishing the show would call closeDirectionFragment.
        sheet.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(0);
    }

    public void setEndLabel(String toLabel) {
        this.toText = toLabel;
    }

    /**
     * The context must implement MapStateListener; any other type is rethrown as
     * ClassCastException with the context named in the message.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        super.onAttach(context);

        try {
            listener = (MapStateListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFavorite");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_directions_drawer_black_fon) {
            closeSheet();
        }

        if (v.getId() == R.id.get_directions_drawer_close) {
            hideSheetAnimated();
        }

        if (v.getId() == R.id.get_directions_drawer_generate) {
            // While listener.isVisible returns true the generate click has no effect.
            if (!listener.isVisible()) {
                hideSheetAnimated();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);

        view.findViewById(R.id.get_directions_drawer_close).setOnClickListener(this);

        overlay = view.findViewById(R.id.get_directions_drawer_black_fon);
        // Registered here so onClick can match the overlay by its id.
        overlay.setOnClickListener(this);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.get_directions_drawer_rv);


        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rv, new RecyclerTouchListener.OnItemTouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions 0 to 2 map to my position, catalog and favorites. Any other position
                // only closes the sheet.
                if (position == 0) {
                    listener.useMyPosition(routeOption);
                }

                if (position == 1) {
                    listener.pickPointFromCatalog(routeOption);
                }

                if (position == 2) {
                    listener.pickFavoritePoint(routeOption);
                }
                closeSheet();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        rv.setAdapter(new RouteInputAdapter(getContext()));

        // Peek height 0 makes the collapsed state hide the list completely, so it appears only
        // through openSheet.
        sheetBehavior = BottomSheetBehavior.from(rv);
        sheetBehavior.setPeekHeight(0);

        sheet = (LinearLayout) view.findViewById(R.id.get_directions_drawer_ll);
        if (Build.VERSION.SDK_INT >= 19) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
            params.setMargins(0, statusBarHeight, 0, 0); //substitute parameters for left, top, right, bottom
            sheet.setLayoutParams(params);
        }
        sheet.setBackgroundColor(sheetColor);
        // Kept hidden until showSheetAnimated makes it visible from onViewCreated.
        sheet.setVisibility(View.GONE);

        walkIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_walk);
        carIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_car);

        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCarMode();
            }
        });

        walkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalkMode();
            }
        });

        fromButton = (Button) view.findViewById(R.id.get_directions_drawer_from);
        if (!fromText.isEmpty()) {
            fromButton.setText(fromText);
        }

        toButton = (Button) view.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) {
            toButton.setText(toText);
        }

        generateButton = (Button) view.findViewById(R.id.get_directions_drawer_generate);
        ImageView imageView = (ImageView) view.findViewById(R.id.get_directions_drawer_change);
        // The swap control is optional in the layout, so a missing view just leaves swapping
        // unavailable.
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.swapDirections();
                }
            });
        }

        // Bound only after both buttons are found; binding earlier would dereference null fields.
        bindFromButtonClick();
        bindToButtonClick();
        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);
        // Runs after both buttons exist, so setStartText and setEndText calls made by the listener
        // during loading reach real views.
        if (loadHistory) {
            listener.loadFromDirection();
            listener.loadToDirection();
        }

        // The initial travel mode follows listener.isWalkMode. Walk mode stores true as the route type, and
        // car mode stores false.
        if (listener.isWalkMode()) {
            // Both select methods touch carIcon and walkIcon, so this must stay after the icons
            // are looked up.
            selectWalkMode();
        } else {
            selectCarMode();
        }

        peekHeight = (int) (190 * getContext().getResources().getDisplayMetrics().density);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so peekHeight and sheet are already set when the slide-in
        // starts.
        showSheetAnimated();
    }


    /**
     * Only applied in onCreateView; a later call does not recolour an existing panel.
     */
    public void setSheetColor(int color) {
        sheetColor = color;
    }


    private void bindToButtonClick() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks the destination as the endpoint being chosen.
                openSheet(false);
            }
        });
    }

    private void bindFromButtonClick() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks the origin as the endpoint being chosen.
                openSheet(true);
            }
        });
    }
}
