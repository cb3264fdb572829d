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

/**
 * A round counter with an icon and a text, whose text change is animated by spinning the inner
 * layout.
 */
public class CircleView extends LinearLayout{
    Context context;
    ImageView icon;
    RelativeLayout linearLayout;
    TextView textView;

    public CircleView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context _context){
        context = _context;
        inflate(context, R.layout.circle, this);
        icon = (ImageView)findViewById(R.id.circle_icon);
        linearLayout = (RelativeLayout)findViewById(R.id.circle_main);
        textView = (TextView)findViewById(R.id.circle_text);
    }

    private void setAttrs(AttributeSet attrs){
        if (attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    StyleableResources.Styleables.CircleView, 0, 0);
            Drawable img = typedArray
                    .getDrawable(1);
            setIcon(img);
            int bgColor = typedArray
                    .getColor(0, Color.BLUE);
            setCircleBackGround(bgColor);
            // Index 2 is the text colour, which defaults to white.
            int textColor = typedArray
                    .getColor(2, Color.WHITE);
            setCircleTextColor(textColor);
            typedArray.recycle();
        }
    }

    private void startRotateTo180(){
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_180);
        linearLayout.startAnimation(animation);
    }

    private void startRotateTo360(){
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_360);
        linearLayout.startAnimation(animation);
    }

    public void setCircleBackGround(int resId){
        GradientDrawable background2 = (GradientDrawable)context.getResources().getDrawable(
                R.drawable.circle).mutate();
        if (background2 != null){
            background2.setColor(resId);
            // The pressed-state copy keeps the drawable's shape but gets its own light-blue
            // colour.
            GradientDrawable background2Clicked = (GradientDrawable)background2.getConstantState().newDrawable().mutate();
            background2Clicked.setColor(context.getResources().getColor(R.color.LightBlue));

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, background2Clicked);
            // The wildcard must be added last so the pressed state can still match first.
            stateListDrawable.addState(StateSet.WILD_CARD, background2);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                linearLayout.setBackground(stateListDrawable);
            } else{
                linearLayout.setBackgroundDrawable(stateListDrawable);
            }
        }
    }

    public void setCircleText(String text){
        textView.setText(text);
    }

    public void setCircleTextColor(int resId){
        textView.setTextColor(resId);
    }

    public void setCircleTextWithAnimate(String text){
        // Each startAnimation replaces the previous one on the same view, so only the 360 rotation
        // is shown, and the text changes at once.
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
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.vibrate);
        linearLayout.startAnimation(animation);
    }
}
