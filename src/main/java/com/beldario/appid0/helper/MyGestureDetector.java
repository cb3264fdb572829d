/*
 * Gesture listener that reacts to flings by showing a short toast, with thresholds in pixels and
 * pixels per second. onDown returns true so the detector keeps tracking the gesture and later
 * delivers onFling.
 */
package com.beldario.appid0.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private static final String LOG_TAG = "MyGestureDetector";

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Static, so all instances share whichever Context was passed most recently.
     */
    private static Context context;

    public MyGestureDetector(Context context) {
        MyGestureDetector.context = context;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        try {

            Log.d(LOG_TAG, "e1.getY()= " + e1.getY());
            Log.d(LOG_TAG, "e2.getY()= " + e2.getY());

            // A fling whose vertical travel exceeds 250 pixels is ignored before any toast.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // upward swipe
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Needs more than 120 pixels of upward travel and horizontal speed above 200.
                // Because vertical travel is capped at 250, only moves of 121 to 250 pixels
                // qualify.
                Toast.makeText(context,"UP Swipe",Toast.LENGTH_SHORT ).show();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context,"Down Swipe",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // nothing
        }

        // Always false, so the fling is never reported as consumed; exceptions, such as from a
        // null first event, are swallowed above.
        return false;
    }

}
