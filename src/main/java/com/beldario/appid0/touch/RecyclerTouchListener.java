/*
 * Turns touches on a RecyclerView into click and long-click callbacks that carry the touched child
 * and its adapter position. A GestureDetector decides what counts as a tap or a long press.
 * onInterceptTouchEvent feeds it events and reports a click when it answers true. The detector's
 * onLongPress finds the child under the finger itself.
 */
package com.beldario.appid0.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{
    private OnItemTouchCallback listener;

    GestureDetector gestureDetector;

    public interface OnItemTouchCallback {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, OnItemTouchCallback listener){
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e){
                // Returning true on tap-up makes the detector's onTouchEvent answer true, which
                // turns a completed tap into onItemClick and intercepts that event.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e){
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && RecyclerTouchListener.this.listener != null){
                    RecyclerTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent){
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // The detector only sees events over a child while a listener is set, because && stops
        // before onTouchEvent otherwise.
        if(child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)){
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            return true;
        }
       return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent){

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b){

    }
}
