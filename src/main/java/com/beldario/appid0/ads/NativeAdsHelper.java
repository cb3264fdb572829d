/*
 * Fills view groups with app-promotion cards and network native ads for several screen placements.
 * showNativeAd first calls showPopUpAd, which builds a card from a shuffled promo item, stores it
 * in internalView and adds it to the group. It then calls loadNativeAd, which requests a
 * NativeExpressAdView and, once the ad loads, swaps the card out for it. createAdView builds list
 * rows from the same promoApps list. That list is built once in the constructor and reshuffled in
 * place each time a card is made, so its order changes between calls.
 */
package com.beldario.appid0.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid0.R;
import com.beldario.appid0.helper.IntentChooser;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.start.PopUpItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdsHelper {

    Context context;
    MyPreferencesManager preferences;
    /**
     * Built once by PromoHelper.getPromoApps, which always appends two fixed entries, so it is
     * never empty; the card builders shuffle it in place and take its first item.
     */
    ArrayList<PopUpItem> promoApps;
    PromoHelper promoHelper;
    /**
     * Holds the promo view most recently made by showPopUpAd. A loaded ad removes the one its
     * group held when loading began.
     */
    View internalView = null;

    /**
     * Non-empty, so the isEmpty check in showNativeAd passes and a network ad is requested on
     * every call.
     */
    private final String mainAdUnitId = "YOUR_MAIN_AD_UNIT_ID";
    private final String nativeListAdUnitId = "YOUR_NATIVE_LIST_AD_UNIT_ID";
    private final String popUpAdUnitId = "YOUR_POP_UP_AD_UNIT_ID";
    private final String detailAdUnitId = "YOUR_DETAIL_AD_UNIT_ID";
    private final String settingsAdUnitId = "YOUR_SETTINGS_AD_UNIT_ID";
    private final String nativeLabel = "Native";

    /**
     * Picks the Flurry key used in showPopUpAd (MAIN_MENU, POP_UP and DETAIL_PAGE each get one,
     * the rest an empty key) and whether loadNativeAd delays its swap (EASY_MAP only).
     */
    public enum AdPlacement {
        MAIN_MENU,
        DETAIL_PAGE,
        POP_UP,
        EASY_MAP,
        SETTINGS
    }

    /**
     * The promo list is read here only once, so items stored in preferences later are not seen by
     * this instance.
     */
    public NativeAdsHelper(Context context) {
        this.context = context;
        preferences = new MyPreferencesManager(context);
        promoHelper = new PromoHelper();
        promoApps = promoHelper.getPromoApps(context, preferences);
    }

    /**
     * A fresh request is built for every load, each with the same test devices and travel-related
     * keywords.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addKeyword("travel")
                .addKeyword("maps")
                .addKeyword("navigation")
                .addKeyword("flights")
                .addKeyword("hotels")
                .build();
    }

    /**
     * internalView is copied into promoView before the async load starts, so the callback removes
     * the card made for this group even if showPopUpAd runs again meanwhile. On failure only a log
     * line is written and the promo card stays in place.
     */
    private void loadNativeAd(final ViewGroup group, String adUnitId, final int w, final int h, final AdPlacement placement) {
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        final View promoView = internalView;
        AdSize adSize = new AdSize(w, h);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(buildAdRequest());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("Test", "onAdFailedToLoad");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Test", "onAdLoaded");
                // EASY_MAP waits 1000 ms after the load before swapping; every other placement
                // swaps at once.
                if(placement.equals(AdPlacement.EASY_MAP)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Test", "internalView = " + promoView);
                            // The promo view is the one this group got when loading began, so a
                            // later showPopUpAd call for another group does not change it.
                            if(promoView != null)
                                group.removeView(promoView);
                            group.addView(adView);
                        }
                    }, 1000);
                } else {
                    if(promoView != null)
                        group.removeView(promoView);
                    group.addView(adView);
                }

            }
        });
    }

    /**
     * Returns a row that holds an ad view under a spinner; the row comes back before the ad loads,
     * and the spinner is hidden on either load or failure. The row is inflated unattached, so the
     * caller adds it.
     */
    private View inflateNativeListAd(LayoutInflater inflater, ViewGroup viewGroup) {
        final View itemView = inflater.inflate(R.layout.ads_native_list, viewGroup, false);
        FrameLayout mainLayout = (FrameLayout) itemView.findViewById(R.id.ads_native_list_container);
        final NativeExpressAdView adView = new NativeExpressAdView(context);

        // getDimension gives pixels as a float and the cast drops the fraction, e.g. 320.75
        // becomes 320.
        int w = (int) context.getResources().getDimension(R.dimen.native_width);
        int h = (int) context.getResources().getDimension(R.dimen.native_height_small);

        final AdSize adSize = new AdSize(w, h);
        adView.setAdSize(adSize);
        adView.setAdUnitId(nativeListAdUnitId);
        adView.setBackgroundColor(Color.WHITE);
        mainLayout.addView(adView);

        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.ads_native_pb);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });
        // Raises the spinner in its parent's drawing order so it draws above its siblings while
        // the ad loads.
        progressBar.bringToFront();

        adView.loadAd(buildAdRequest());
        return itemView;
    }

    // Action types: 0 opens the market, 1 the intent chooser, 2 a link, 3 shows the "show" label
    private View inflateMyAdView(LayoutInflater inflater, ViewGroup viewGroup) {
            // Shuffling the shared list and taking entry 0 gives a random pick; the row is filled
            // only if the list has items.
            View itemView = inflater.inflate(R.layout.ads_my_native_list, viewGroup, false);
            Collections.shuffle(promoApps);
            if(promoApps.size() > 0) {
                final PopUpItem item = promoApps.get(0);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.ads_my_native_icon);
                if(item.icon != 0) Picasso.with(context).load(item.icon).into(imageView);
                TextView title = (TextView) itemView.findViewById(R.id.ads_my_native_title);
                title.setText(item.title);
                TextView subtitle = (TextView) itemView.findViewById(R.id.ads_my_native_subtitle);
                subtitle.setText(item.subtitle);

                Button button = (Button) itemView.findViewById(R.id.ads_my_native_button);
                // Type 3 only changes the button label; the click handler acts on types 0 to 2.
                if(item.actionType == 3) {
                    button.setText(context.getString(R.string.show));
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 opens the store without a Flurry event; types 1 and 2 first log
                        // the target under the key list.
                        if (item.actionType == 0) {
                            promoHelper.openMarket(context, item.target);
                        } else if (item.actionType == 1) {
                            Map<String, String> flurryMap = new HashMap<>();
                            flurryMap.put("list", item.target);
                            FlurryAgent.logEvent("my ads", flurryMap);
                            new IntentChooser(context, item.target, null, null);
                        } else if(item.actionType == 2) {
                            Map<String, String> flurryMap = new HashMap<>();
                            flurryMap.put("list", item.target);
                            FlurryAgent.logEvent("my ads", flurryMap);
                            promoHelper.openLink(context, item.target);
                        }
                    }
                });
            }
            return itemView;
        }

    /**
     * Each call inflates a new row with a freshly shuffled pick.
     */
    public View createAdView(LayoutInflater inflater, ViewGroup viewGroup) {
        // No list ad unit is set, so only own promo items are shown
        if(!"".isEmpty()) {
            boolean showSwitch = new Random().nextBoolean();
            return showSwitch ? inflateNativeListAd(inflater, viewGroup) : inflateMyAdView(inflater, viewGroup);
        } else {
            return inflateMyAdView(inflater, viewGroup);
        }
    }

    /**
     * Order matters: showPopUpAd must run first so that loadNativeAd captures the card it added
     * and the loaded ad can replace it. The card shows at once and stays if the ad fails.
     */
    public void showNativeAd(final ViewGroup group, final AdPlacement placement) {
        if(placement != null && placement.equals(AdPlacement.MAIN_MENU)
                || placement != null && placement.equals(AdPlacement.POP_UP)) {
        }

        // Both sizes come from dimension resources as truncated pixels, the same small height used
        // for list rows.
        int w = (int) context.getResources().getDimension(R.dimen.native_width);
        int h = (int) context.getResources().getDimension(R.dimen.native_height_small);
        showPopUpAd(group, placement);
        if(!mainAdUnitId.isEmpty()) {
            Log.d("NativeAdsHelper", "type = " + placement);
            Log.d("NativeAdsHelper", "h = " + h);
            loadNativeAd(group, mainAdUnitId, w, h, placement);
        }
    }

    /**
     * internalView is replaced on every call. placement must be non-null here, since switching on
     * a null enum throws NullPointerException.
     */
    public void showPopUpAd(final ViewGroup group, final AdPlacement placement) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        internalView = inflater.inflate(R.layout.pop_up_item, group, false);
        Collections.shuffle(promoApps);
        Log.d("NativeAdsHelper", "popUpItems.size() = " + promoApps.size());
        Log.d("NativeAdsHelper", "type = " + placement);
        if(promoApps.size() > 0) {
            final PopUpItem item = promoApps.get(0);
            ImageView imageView = (ImageView) internalView.findViewById(R.id.pop_up_item_icon);
            if(item.icon != 0) Picasso.with(context).load(item.icon).into(imageView);
            TextView title = (TextView) internalView.findViewById(R.id.pop_up_item_title);
            title.setText(item.title);
            TextView subtitle = (TextView) internalView.findViewById(R.id.pop_up_item_subtitle);
            subtitle.setText(item.subtitle);
            Button button = (Button) internalView.findViewById(R.id.pop_up_item_button);
            if(item.actionType == 3) {
                button.setText(context.getString(R.string.show));
            }

            // EASY_MAP and SETTINGS keep the empty key, so their clicks log the target under an
            // empty name.
            String key = "";
            switch (placement) {
                case MAIN_MENU:
                    key = "main";
                    break;
                case POP_UP:
                    key = "pop_up";
                    break;
                case DETAIL_PAGE:
                    key = "detail_page";
                    break;
            }
            final String mapKey = key;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.actionType == 0) {
                        promoHelper.openMarket(context, item.target);
                    } else if (item.actionType == 1) {
                        Map<String, String> flurryMap = new HashMap<>();
                        flurryMap.put(mapKey, item.target);
                        FlurryAgent.logEvent("my ads", flurryMap);
                        new IntentChooser(context, item.target, null, null);
                    } else if(item.actionType == 2) {
                        Map<String, String> flurryMap = new HashMap<>();
                        flurryMap.put(mapKey, item.target);
                        FlurryAgent.logEvent("my ads", flurryMap);
                        promoHelper.openLink(context, item.target);
                    }
                }
            });
            // Added only after the listener is set; loadNativeAd later removes this same view once
            // its ad loads.
            group.addView(internalView);
        }
    }
}
