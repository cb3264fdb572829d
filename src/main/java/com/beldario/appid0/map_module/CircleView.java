/*
 * A round button view with an icon and a text label, inflated from the circle layout. XML
 * attributes set the icon, the fill colour (blue by default) and the text colour (white by
 * default). The fill is a StateListDrawable: a LightBlue copy for the pressed state and the chosen
 * colour for every other state. setCircleTextWithAnimate swaps the label while rotation animations
 * play, and startVibration plays the vibrate animation resource. All of these animations run on
 * the inner circleLayout.
 */
package com.beldario.appid0.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.StyleableResources;

public class CircleView extends LinearLayout{
    Context context;
    ImageView icon;
    RelativeLayout circleLayout;
    TextView textView;

    public CircleView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Inflating in init must come before setAttrs, because the setters it calls write into the
        // views that init looks up.
        init(context);
        setAttrs(attrs);
    }

    private void init(Context _context){
        context = _context;
        inflate(context, R.layout.circle, this);
        icon = (ImageView)findViewById(R.id.circle_icon);
        circleLayout = (RelativeLayout)findViewById(R.id.circle_main);
        textView = (TextView)findViewById(R.id.circle_text);
    }

    private void setAttrs(AttributeSet attrs){
        // With null attrs, the icon, fill and text colour stay as the inflated layout defines
        // them.
        if (attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    StyleableResources.Styleables.CircleView, 0, 0);
            Drawable img = typedArray
                    .getDrawable(R.styleable.CircleView_circleIcon);
            setIcon(img);
            int bgColor = typedArray
                    .getColor(R.styleable.CircleView_circleBgColor, Color.BLUE);
            setCircleBackGround(bgColor);
            int textColor = typedArray
                    .getColor(R.styleable.CircleView_circleTextColor, Color.WHITE);
            setCircleTextColor(textColor);
            // Recycled only after all three attributes have been read.
            typedArray.recycle();
        }
    }

    private void startRotateTo180(){
        // The rotation is defined in the animation resource and loaded fresh on each call.
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_180);
        circleLayout.startAnimation(animation);
    }

    private void startRotateTo360(){
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_360);
        circleLayout.startAnimation(animation);
    }

    public void setCircleBackGround(int color){
        // mutate() keeps the colour change private to this view and out of the shared circle
        // drawable.
        GradientDrawable background = (GradientDrawable)context.getResources().getDrawable(
                R.drawable.circle).mutate();
        if (background != null){
            background.setColor(color);
            GradientDrawable pressedBackground = (GradientDrawable)background.getConstantState().newDrawable().mutate();
            pressedBackground.setColor(context.getResources().getColor(R.color.LightBlue));

            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed entry goes before WILD_CARD because the first matching entry wins.
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedBackground);
            stateListDrawable.addState(StateSet.WILD_CARD, background);
            // API 16 and later use setBackground; older versions use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                circleLayout.setBackground(stateListDrawable);
            } else{
                circleLayout.setBackgroundDrawable(stateListDrawable);
            }
        }
    }

    public void setCircleText(String text){
        textView.setText(text);
    }

    public void setCircleTextColor(int color){
        textView.setTextColor(color);
    }

    public void setCircleTextWithAnimate(String text){
        // The text is set right away, between the two calls, without waiting for an animation to
        // end. Both animations are started on circleLayout within this one call.
        startRotateTo180();
        textView.setText(text);
        startRotateTo360();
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

    public void startVibration(){
        // The vibrate resource is started on circleLayout, which replaces any animation running on
        // it.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.vibrate);
        circleLayout.startAnimation(animation);
    }
}
