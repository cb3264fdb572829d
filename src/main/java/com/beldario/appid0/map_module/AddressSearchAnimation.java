/*
 * Slides an address search panel and the list under it down by the panel's own height over 800 ms.
 * When each slide ends, its animated offset is replaced with real RelativeLayout margins, so the
 * views stay in the new place and take touches there. The constructor only stores the two views
 * and a 5 dp pixel unit, and slideDown does the work. slideDown reads the panel's measured height,
 * so it has to run after layout; before layout getHeight gives 0 and neither view would move.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldario.appid0.helper.Helper;

public class AddressSearchAnimation{
    LinearLayout linearLayout;
    ListView listView;
    Context context;
    /**
     * 5 dp in pixels, worked out once and used as the unit for every margin set below.
     */
    int dp5;

    public AddressSearchAnimation(Context _context, LinearLayout _linearLayout, ListView _listView){
        linearLayout = _linearLayout;
        listView = _listView;
        context = _context;
        dp5 = (int)Helper.dipToPixels(context, 5);
    }

    public void slideDown() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,1);
        animation.setDuration(800);
        // Fill-after holds the panel at its end position until onAnimationEnd swaps the offset for
        // margins; without it the panel would jump back for a frame.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        linearLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation){
                // The animation is cleared before the margins change, so the offset is not added
                // on top of the new margins. Example: height 120 px and dp5 10 px give a top
                // margin of 130 px.
                linearLayout.clearAnimation();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout
                        .getLayoutParams();
                lp.setMargins(dp5, linearLayout.getHeight() + dp5, dp5, dp5);
                linearLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation){
            }

            @Override
            public void onAnimationStart(Animation animation){
            }

        });
        // The list moves by the panel's height in absolute pixels, so it travels the same distance
        // as the panel.
        TranslateAnimation listAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0,Animation.ABSOLUTE,
                linearLayout.getHeight());
        listAnimation.setDuration(800);
        listAnimation.setFillAfter(true);
        listAnimation.setFillEnabled(true);
        listView.startAnimation(listAnimation);
        listAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation){
                listView.clearAnimation();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
                        .getLayoutParams();
                // The final top margin is eleven units plus the panel height. Example: with dp5 10
                // px and a 120 px panel it is 110 + 120 = 230 px.
                lp.setMargins(0, 11 * dp5 + linearLayout.getHeight(), 0, 0);
                listView.setLayoutParams(lp);
            }


            @Override
            public void onAnimationRepeat(Animation animation){

            }


            @Override
            public void onAnimationStart(Animation animation){

            }
        });

    }
}
