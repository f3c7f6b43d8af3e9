/*
 * A white panel pinned to the bottom of its RelativeLayout parent that slides in to host a
 * caller-supplied view and slides out when hidden. It shows and hides itself by setting its own
 * height, using selectorHeight while shown and 0 while hidden. Showing always asks the callback to
 * hide the keyboard first.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

public class SelectorView extends RelativeLayout {
    private float selectorHeight;
    private boolean selectorIsShow = false;
    private CallBackListener listener;

    /**
     * This constructor leaves selectorHeight at 0 and the callback null.
     */
    public SelectorView(Context context) {
        super(context);
    }

    public SelectorView(Context context, float selectorHeight, CallBackListener listener) {
        super(context);
        this.listener = listener;
        this.selectorHeight = selectorHeight;

        this.setBackgroundColor(Color.WHITE);
    }

    public interface CallBackListener{
        public void hideKeyboard();
    }

    public boolean isShow() {
        return selectorIsShow;
    }

    public void showSelector(View view) {
        if(listener != null) {
            listener.hideKeyboard();
        }

        // A first show sets the flag before sizing, because setSelectorHeight reads it to choose
        // the full height.
        if(!selectorIsShow) {

            selectorIsShow = true;
            setSelectorHeight();

            this.addView(view);
            this.startAnimation(GeneralUtils.startAnimation(R.anim.slide_in_bottom, null));

        }else {
            // Already shown: just swap the content.
            this.removeAllViews();
            this.addView(view);
        }
    }

    public void hideSelector() {
        // The flag clears at once, but the content and height are removed only when the slide-out
        // ends.
        if(selectorIsShow) {
            selectorIsShow = false;
            this.startAnimation(GeneralUtils.startAnimation(R.anim.slide_out_bottom, selectorHideAnimationListener()));
        }
    }

    /**
     * These are RelativeLayout parameters, so the parent must be a RelativeLayout; the float
     * height is truncated to whole pixels.
     */
    public void setSelectorHeight() {
        int height = 0;
        if(selectorIsShow) height = (int) selectorHeight;

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.setLayoutParams(rp);
    }


    private Animation.AnimationListener selectorHideAnimationListener() {
        return new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                SelectorView.this.removeAllViews();
                setSelectorHeight();
            }
        };
    }
}
