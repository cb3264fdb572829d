/*
 * A round button view inflated from the circle_small layout that takes its icon and fill colour
 * from XML attributes and can slide up or down by 80 dp. The constructors inflate first and then
 * apply the attributes, because setIcon and setCircleBackGround write into the inflated icon and
 * circleLayout. Show and hide change the view's bottom margin on each frame instead of applying a
 * transform, and they start from whatever margin is current, so a show after a hide returns the
 * view to its old place. Hide ends by setting the view GONE; show makes it VISIBLE before it
 * starts.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid0.R;
import com.beldario.appid0.StyleableResources;
import com.beldario.appid0.helper.Helper;

public class CircleSmallView extends RelativeLayout{
    final String LOG_TAG = "CircleSmallView";

    Context context;
    ImageView icon;
    RelativeLayout circleLayout;

    public CircleSmallView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CircleSmallView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context _context){
        context = _context;
        inflate(context, R.layout.circle_small, this);
        icon = (ImageView)findViewById(R.id.circle_small_icon);
        circleLayout = (RelativeLayout)findViewById(R.id.circle_small_main);
    }

    private void setAttrs(AttributeSet attrs){
        // When the view is built in code with null attrs, no icon or background is set and the
        // inflated layout's defaults remain.
        if (attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    StyleableResources.Styleables.CircleSmallView, 0, 0);
            Drawable img = typedArray
                    .getDrawable(R.styleable.CircleSmallView_circleIcon);
            setIcon(img);
            int bgColor = typedArray
                    .getColor(R.styleable.CircleSmallView_circleBgColor, Color.BLUE);
            setCircleBackGround(bgColor);
            // The TypedArray is recycled only after both values have been read from it.
            typedArray.recycle();
        }
    }

    public void hideCircleWithAnimate(){
        Log.d(LOG_TAG, "showCircleWithAnimate");
        // The view is made visible first so the slide is seen even if an earlier hide left it
        // GONE.
        setVisibility(View.VISIBLE);
        final int dp80 = (int)Helper.dipToPixels(context, 80);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // The starting margin is captured once, so each frame is computed from the start and not
        // added up. Example: start 100 px and dp80 160 px (density 2) give 20 px at time 0.5 and
        // -60 px at time 1.
        final int startBottomMargin = layoutParams.bottomMargin;
        Animation hideCircleAnimation = new Animation(){

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.bottomMargin = startBottomMargin - (int)(dp80 * interpolatedTime);
                setLayoutParams(layoutParams);
                // The default interpolator reaches exactly 1.0 on the last frame, and only then is
                // the view removed from layout.
                if(interpolatedTime == 1.0f){
                    setVisibility(View.GONE);

                }
            }
        };
        hideCircleAnimation.setDuration(500);
        // The animation runs on circleLayout but changes the outer view's layout params, so it
        // acts only as a 500 ms frame clock.
        circleLayout.startAnimation(hideCircleAnimation);
    }

    public void setCircleBackGround(int color){
        // mutate() gives this view its own copy, so setting the colour does not recolour other
        // views that share the circle drawable.
        GradientDrawable background = (GradientDrawable)context.getResources().getDrawable(
                R.drawable.circle).mutate();
        if (background != null){
            background.setColor(color);
            // The pressed copy comes from the constant state and is mutated on its own, so setting
            // LightBlue leaves the normal fill unchanged.
            GradientDrawable pressedBackground = (GradientDrawable)background.getConstantState().newDrawable().mutate();
            pressedBackground.setColor(context.getResources().getColor(R.color.LightBlue));

            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first entry that matches and WILD_CARD matches every
            // state, so the pressed entry must be added first.
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedBackground);
            stateListDrawable.addState(StateSet.WILD_CARD, background);
            // setBackground exists from API 16; earlier versions fall back to
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                circleLayout.setBackground(stateListDrawable);
            } else{
                circleLayout.setBackgroundDrawable(stateListDrawable);
            }
        }
    }

    public void setIcon(Drawable drawable){
        icon.setImageDrawable(drawable);
    }

    public void setImageResource(int drawableId){
        icon.setImageResource(drawableId);
    }

    /**
     * Fill colour of the button; the pressed state gets the light-blue variant.
     */
    public void setPressedBackground(int color){
        setCircleBackGround(color);
    }

    public void showCircleWithAnimate(){
        Log.d(LOG_TAG, "showCircleWithAnimate");
        setVisibility(View.VISIBLE);
        final int dp80 = (int)Helper.dipToPixels(context, 80);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        final int startBottomMargin = layoutParams.bottomMargin;
        Animation startAnimation = new Animation(){

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // Adds 80 dp to the start margin. Example: a start of -60 px with dp80 at 160 px
                // ends at 100 px, which undoes a hide. Visibility is not changed at the end.
                layoutParams.bottomMargin = startBottomMargin + (int)(dp80 * interpolatedTime);
                setLayoutParams(layoutParams);
            }


        };
        startAnimation.setDuration(500);
        circleLayout.startAnimation(startAnimation);
    }

}
