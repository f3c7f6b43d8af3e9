/*
 * A bottom share menu whose child buttons, found by id, forward the current look's description and
 * URL, or its id for deletion, to an OnClickListener. init must run once those children exist and
 * before any click, because it looks them up by id. showMenu stores the look data and an
 * ApiManager callback, then reveals the panel by switching its height from 0 to WRAP_CONTENT and
 * sliding it in. Every button hides the menu, and the height collapses back to 0 only when the
 * slide-out animation ends. FrameLayout parameters are set on the panel, so its parent must be a
 * FrameLayout.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.utils.GeneralUtils;

public class SharePanelView extends LinearLayout implements View.OnClickListener{

    public interface OnClickListener {
        void OnFbShareBtnClicked(String lookDescription, String lookUrl);
        void OnTwitterShareBtnClicked(String lookDescription, String lookUrl);
        void OnPinShareBtnClicked(String lookDescription, String lookUrl);
        void OnWeiboShareBtnClicked(String lookDescription, String lookUrl);
        void OnDeleteLookBtnClicked(String lookId);
    }

    private SharePanelView.OnClickListener listener;
    private ApiManager.Callback apiCallback;
    private boolean panelIsShow;
    /**
     * These hold the values from the latest showMenu call and are what the buttons report.
     */
    private String lookDesc, lookUrl, lookId;
    private RelativeLayout delectLookBtn;


    public SharePanelView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public SharePanelView(Context context){
        super(context);
    }

    /**
     * The delete button is not wired here; showMenu wires it, depending on allowDelete.
     */
    public void init(SharePanelView.OnClickListener listener) {
        this.listener = listener;

        this.setMenuHeight();

        findViewById(R.id.fb_share_btn).setOnClickListener(this);
        findViewById(R.id.twitter_share_btn).setOnClickListener(this);
        findViewById(R.id.pin_share_btn).setOnClickListener(this);
        findViewById(R.id.weibo_share_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * Returns the callback passed to the latest showMenu, or null before the first call.
     */
    public ApiManager.Callback getApiCallBack(){
        return apiCallback;
    }

    public boolean isShow() { return panelIsShow; }

    private void setMenuHeight(){
        int height = 0;
        // A height of 0 hides the panel while keeping it in layout; WRAP_CONTENT sizes it to its
        // buttons.
        if(panelIsShow) height = ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        int margin5 = GeneralUtils.convertDipToPixels(5);
        fp.leftMargin = margin5;
        fp.rightMargin = margin5;

        this.setLayoutParams(fp);
    }

    public void hideMenu() {
        if(panelIsShow) {
            panelIsShow = false;
            // The panel keeps its full height during the slide-out; menuHideAnimationListener
            // collapses it at the end.
            this.startAnimation(GeneralUtils.startAnimation(R.anim.slide_out_bottom, menuHideAnimationListener()));
        }
    }

    public void showMenu(final boolean allowDelete, final String lookId, final String lookDesc, final String lookUrl, ApiManager.Callback callback) {
        // Look data is replaced on every call, even while the panel is already showing, so clicks
        // always report the latest look.
        this.apiCallback = callback;
        this.lookId = lookId;
        this.lookDesc = lookDesc;
        this.lookUrl = lookUrl;

        // The delete button's listener and visibility change only when the panel goes from hidden
        // to shown.
        if(!panelIsShow) {
            panelIsShow = true;

            delectLookBtn = (RelativeLayout) findViewById(R.id.delete_look_btn);
            // Passing null detaches the click handler, and GONE removes the button from layout
            // when deletion is not allowed.
            delectLookBtn.setOnClickListener(allowDelete ? this : null);
            delectLookBtn.setVisibility(allowDelete ? View.VISIBLE : View.GONE);

            setMenuHeight();

            this.startAnimation(GeneralUtils.startAnimation(R.anim.slide_in_bottom, null));

        }
    }

    private Animation.AnimationListener menuHideAnimationListener() {
        return new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                setMenuHeight();
            }
        };
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fb_share_btn:
                // Each action hides the panel before notifying the listener; hideMenu does nothing
                // if the panel is already hidden.
                hideMenu();
                listener.OnFbShareBtnClicked(lookDesc, lookUrl);
                break;

            case R.id.twitter_share_btn:
                hideMenu();
                listener.OnTwitterShareBtnClicked(lookDesc,lookUrl);
                break;

            case R.id.pin_share_btn:
                hideMenu();
                listener.OnPinShareBtnClicked(lookDesc,lookUrl);
                break;

            case R.id.weibo_share_btn:
                hideMenu();
                listener.OnWeiboShareBtnClicked(lookDesc,lookUrl);
                break;


            case R.id.delete_look_btn:
                hideMenu();
                listener.OnDeleteLookBtnClicked(lookId);
                break;

            case R.id.cancel_btn:
                hideMenu();
                break;

            default: break;
        }
    }
}
