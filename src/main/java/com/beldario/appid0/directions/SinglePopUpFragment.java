/*
 * Shows one promotional pop-up, picked at random from the promo apps PromoHelper returns plus a
 * fixed premium offer. onAttach builds the list and requires the host to implement AlertListener;
 * onCreateView shuffles the list, fills the layout from the first item and wires up the controls.
 * The close icon and the action button both ask the host to hide the pop-up, and the button then
 * acts according to the item's type. The checkbox stores the don't-show preference.
 */
package com.beldario.appid0.directions;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.PopupActivity;
import com.beldario.appid0.ads.PromoHelper;
import com.beldario.appid0.callbacks.AlertListener;
import com.beldario.appid0.helper.IntentChooser;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.start.PopUpItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SinglePopUpFragment extends Fragment {

    private PromoHelper popUpProvider;
    private AlertListener listener;
    private MyPreferencesManager preferences;
    /**
     * Starts empty and is replaced in onAttach, which runs before onCreateView, so the list is
     * built by the time a view is made.
     */
    private ArrayList<PopUpItem> popUps = new ArrayList<>();


    /**
     * A static factory with a Bundle lets the system recreate the fragment with the same
     * arguments.
     */
    public static SinglePopUpFragment newInstance(int titleColor) {
        SinglePopUpFragment f = new SinglePopUpFragment();

        // Supply titleColor as an argument.
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        f.setArguments(args);

        return f;
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("SinglePopUpFragment","onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement AlertListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (AlertListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnGuideManager");
        }

        // Kept for the checkbox handler, which writes to these preferences.
        preferences = new MyPreferencesManager(context);

        popUpProvider = new PromoHelper();
        // Replaces the initial list; appending premium below adds at least one item to whatever
        // PromoHelper returns, for get(0) in onCreateView.
        popUps = popUpProvider.getPromoApps(context, preferences);
        String text = context.getString(R.string.buy_premium_q) + " " + context.getString
                (R.string.you_get_no_ads_offline_search_offline_routing);
        // Type 4 marks the premium offer: onCreateView labels its button with the buy string, and
        // a click calls listener.onAlert.
        PopUpItem premium = new PopUpItem("Premium", text, "premium", 4, R
                .drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#1a6856"));
        popUps.add(premium);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_pop_up, container, false);
        // Shuffles in place on each call, so each newly created view may show a different item.
        Collections.shuffle(popUps);
        // Final so that both click handlers act on the item displayed.
        final PopUpItem popUp = popUps.get(0);
        FrameLayout bg = (FrameLayout) v.findViewById(R.id.new_popup_bg);
        bg.setBackgroundColor(popUp.backgroundColor);
        TextView text = (TextView) v.findViewById(R.id.new_popup_text);
        text.setText(popUp.text);
        ImageView icon = (ImageView) v.findViewById(R.id.new_popup_big_icon);
        icon.setImageResource(popUp.bigIconResId);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.new_popup_chk);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, so unchecking stores false again.
                preferences.saveBooleanPreferences(PopupActivity.popUpDontShowKey, isChecked);
            }
        });
        ImageView close = (ImageView) v.findViewById(R.id.new_popup_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing logs no Flurry event; only the action button logs one.
                listener.hidePopup(true);
            }
        });
        Button button = (Button) v.findViewById(R.id.new_popup_button);
        // Other types keep the button label from the layout.
        if (popUp.type == 4) {
            button.setText(getString(R.string.buy));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before acting, so the pop-up is gone by the time the target opens.
                listener.hidePopup(true);
                Map<String, String> params = new HashMap<>();
                // The target string is what gets logged, so a premium click logs the literal
                // premium.
                params.put("click", popUp.target);
                FlurryAgent.logEvent("pop up new", params);
                // Type 0 goes to openMarket, type 1 to a new IntentChooser, type 2 to openLink and
                // type 4 to onAlert; any other type only hides the pop-up and logs the click.
                if (popUp.type == 0) {
                    popUpProvider.openMarket(getContext(), popUp.target);
                } else if (popUp.type == 1) {
                    // The chooser is constructed only for the effect of its constructor; the
                    // instance is not kept.
                    new IntentChooser(getContext(), popUp
                            .target, null,
                            null);
                } else if (popUp.type == 2) {
                    popUpProvider.openLink(getContext(), popUp.target);
                } else if (popUp.type == 4) {
                    listener.onAlert();
                    // hidePopup(true) has already been called at the start of this handler, so it
                    // runs twice for premium.
                    listener.hidePopup(true);
                }
            }
        });
        return v;
    }
}
