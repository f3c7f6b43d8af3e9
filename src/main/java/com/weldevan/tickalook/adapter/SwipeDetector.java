/*
 * A touch listener that turns one drag into at most one directional swipe, forwarded to a
 * SwipeInterface. ACTION_DOWN records the start point and time and clears the detected flag. Each
 * ACTION_MOVE measures the distance from the start and fires the first direction whose distance
 * passes both the paging slop and a speed-scaled distance. Horizontal is checked before vertical.
 * After one swipe fires, later moves are ignored until the next ACTION_DOWN.
 */
package com.weldevan.tickalook.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private SwipeInterface activity;
    private float SWIPE_MIN_DISTANCE;
    private int SWIPE_THRESHOLD_VELOCITY;
    private float downX, downY, upX, upY;
    private long timeDown;
    private boolean swipeDetected;

    public SwipeDetector(Context context, SwipeInterface activity){
        this.activity = activity;
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Both values are density-scaled by ViewConfiguration: a minimum distance in pixels and a
        // minimum fling speed in pixels per second.
        SWIPE_MIN_DISTANCE = vc.getScaledPagingTouchSlop();
        SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity();
    }

    public void onRightToLeftSwipe(View v){
        activity.right2left(v);
    }

    public void onLeftToRightSwipe(View v){
        activity.left2right(v);
    }

    public void onTopToBottomSwipe(View v){
        activity.top2bottom(v);
    }

    public void onBottomToTopSwipe(View v){
        activity.bottom2top(v);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){

            case MotionEvent.ACTION_DOWN: {

                // Reset so a new swipe can be detected for this gesture
                swipeDetected = false;

                timeDown = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                // Returning true on down keeps the MOVE events of this gesture coming to this
                // listener.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {

                if (swipeDetected) return false;

                long timeUp = System.currentTimeMillis();
                upX = event.getX();
                upY = event.getY();

                // Deltas are start minus current, so a positive deltaX means the finger moved left
                // and a positive deltaY means it moved up.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                long time = timeUp - timeDown;


                // Horizontal swipe detection
                if (Math.abs(deltaX) > SWIPE_MIN_DISTANCE && absDeltaX > ((SWIPE_THRESHOLD_VELOCITY*time)/1000)) {
                    if (deltaX < 0){
                        this.onLeftToRightSwipe(v);
                        swipeDetected = true;
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe(v);
                        swipeDetected = true;
                        return true;
                    }
                }

                // Vertical swipe detection
                if (Math.abs(deltaY) > SWIPE_MIN_DISTANCE && absDeltaY > ((SWIPE_THRESHOLD_VELOCITY*time)/1000)) {
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe(v);
                        swipeDetected = true;
                        return true;
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe(v);
                        swipeDetected = true;
                        return true;
                    }
                }
                // Moves that do not qualify fall through to false. UP, CANCEL and any other action
                // also return false.
                break;
            }
        }
        return false;
    }

    public interface SwipeInterface {
        public void left2right(View v);
        public void right2left(View v);
        public void top2bottom(View v);
        public void bottom2top(View v);
    }
}
