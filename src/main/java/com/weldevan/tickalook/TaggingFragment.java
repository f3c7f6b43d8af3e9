/*
 * Lets the user drop, drag, flip and edit tags over a tagging area, and keeps the confirmed tags
 * for the host screen. Releasing a touch on the tag layout builds a TagView at the touch point,
 * clamps it inside the screen width and taggingHeight, attaches it, and opens the TagEditPanel
 * popup. Each tag's own touch listener moves the tag on drags and passes every event to one shared
 * GestureDetector, which opens the panel on a single tap and flips the tag on a double tap. The
 * panel's listener moves confirmed tags into the static tagViewList or removes canceled new tags,
 * and reports state to the parent through callbackHandler messages. apiCallback loads the type,
 * color and brand lists that the panel asks for.
 */
package com.weldevan.tickalook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.Point;
import com.weldevan.tickalook.view.TagEditPanel;
import com.weldevan.tickalook.view.TagView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Each tag position lives in its TagItem's tag point, so layout margins are always rebuilt from
 * that point and never read back from the view.
 */
public class TaggingFragment extends BaseFragment {

    // Store all the TagView
    private static ArrayList<TagView> tagViewList = new ArrayList<TagView>();

    // Tag Editing Panel
    private TagEditPanel tagEditPanel;
    // Popup
    private PopupWindow popUp;
    // Track shown status
    private boolean showingPanel = false;
    // Handler to callback parent activity
    private Handler callbackHandler;

    /**
     * Margins computed for the most recently created tag; addTagView builds its own params from
     * the stored point instead.
     */
    private RelativeLayout.LayoutParams newTagViewParams;
    /**
     * Replaced on every drag step and after each finished edit, then set on the active tag.
     */
    private RelativeLayout.LayoutParams activeTagViewParams;
    /**
     * Fixed tag height of 30dp in pixels, used as every tag's layout height and as the height in
     * vertical clamping.
     */
    private final int tagHeight = GeneralUtils.convertDipToPixels(30);

    /**
     * Finger position from onDown, in the touched tag's own coordinates; drag deltas are measured
     * from it.
     */
    private float m_lastTouchX;
    private float m_lastTouchY;
    /**
     * Candidate top-left of the dragged tag, stored point plus delta, before the bounds check.
     */
    private float m_posX;
    private float m_posY;
    /**
     * Finger travel since onDown for the current move event.
     */
    private float m_dx;
    private float m_dy;

    /**
     * Popup height, worked out once per view creation in onCreateView.
     */
    private float popupHeight;

    // Tagging layout
    private RelativeLayout tagLayout;
    // Top Tip
    private TextView tapToTagTip;

    // Active tag view
    private TagView activeTagView;

    /**
     * One detector, rebuilt whenever a tag is created and shared by every tag's listener, so its
     * callbacks act on activeTagView, which each listener sets before forwarding the event.
     */
    private GestureDetector gestureDetector;

    /**
     * Created in onCreate on the main thread; API results are posted to it so panel updates run on
     * that thread.
     */
    private Handler handler;

    /**
     * Lower limit for tag placement; onCreateView swaps a value of zero or less for the screen
     * height.
     */
    private float taggingHeight;

    /**
     * Because tagViewList is static and shared by all instances, each new fragment clears it so it
     * starts with no tags.
     */
    public static TaggingFragment newInstance(Handler callbackHandler, float taggingHeight) {
        TaggingFragment f = new TaggingFragment();
        f.callbackHandler = callbackHandler;
        f.taggingHeight = taggingHeight;
        TaggingFragment.tagViewList.clear();
        tagViewList = new ArrayList<TagView>();
        return f;
    }

    /**
     * Does nothing before onCreateView, when the panel does not exist yet.
     */
    public void hideTagSelectorPanel() {
        if (tagEditPanel != null) {
            tagEditPanel.hideSelector();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Reports a screen view to Analytics once per fragment creation.
        self.getTracker().setScreenName(GATrackerData.View_Add_Tags);
        self.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against a
        // container.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_tag, null);

        // The panel must exist before the touch listener below can create tags from it.
        initTagEditPanel();

        // The popup is shown 60dp below the top, so it fills the rest of the layout above the nav
        // bar: for example 1800 - 180 (60dp at density 3) - 126 = 1494 px.
        popupHeight = PhotoGridInfoActivity.layoutHeight -
                GeneralUtils.convertDipToPixels(60) - PhotoGridInfoActivity.navBarHeight;

        taggingHeight = taggingHeight <= 0? GeneralUtils.getScreenSize()[1] : taggingHeight;

        tapToTagTip = (TextView) v.findViewById(R.id.tap_to_tag_tip);
        tagLayout = (RelativeLayout) v.findViewById(R.id.tag_layout);

        // Returns true for every event, even while the panel is showing, so the layout keeps the
        // gesture and gets ACTION_UP; a new tag is made only when no panel is open.
        tagLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!showingPanel) {
                    switch (event.getAction()) {

                        // A tag is created on release, not on press, so a touch that ends
                        // elsewhere still places it at the final point.
                        case MotionEvent.ACTION_UP:
                            tapToTagTip.setVisibility(View.GONE);
                            // Get the touched point
                            float x = event.getX();
                            float y = event.getY();

                            TagView.Orientation initOri = TagView.Orientation.Left_To_Right;

                            // Centers the tag on the finger vertically: with a 90 px tag, a tap at
                            // y = 400 gives a top of 355.
                            y -= tagHeight / 2.0f;

                            final TagView tagView = tagEditPanel.createTagView(initOri);

                            // Keeps the right edge on screen: screen 1080, tag 300 wide, tap at x
                            // = 900 moves x to 780.
                            if (x + tagView.getTagWidth() > GeneralUtils.getScreenSize()[0]) {
                                x = GeneralUtils.getScreenSize()[0] - tagView.getTagWidth();
                            }

                            // Clamps the top to the range 0 to taggingHeight - tagHeight so the
                            // whole tag stays inside the tagging area.
                            if (y < 0) {
                                y = 0;
                            } else if (y + tagHeight > taggingHeight) {
                                y = taggingHeight - tagHeight;
                            }

                            newTagViewParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);

                            newTagViewParams.leftMargin = (int)x;
                            newTagViewParams.topMargin = (int)y;

                            // The stored point is what addTagView uses for margins and what drags
                            // later move from.
                            tagView.getTagItem().setTagPoint(new Point(x, y));

                            tagView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    // Marks this tag active before the shared detector sees the
                                    // event, so tap and double-tap act on the touched tag.
                                    activeTagView = tagView;

                                    switch (event.getAction()) {

                                        case MotionEvent.ACTION_MOVE:
                                            // Coordinates are local to the tag, which is moved
                                            // under the finger, so this is the offset from where
                                            // the finger first landed on the tag.
                                            m_dx = event.getX() - m_lastTouchX;
                                            m_dy = event.getY() - m_lastTouchY;
                                            Point point = tagView.getTagItem().getTagPoint();
                                            m_posX = point.x + m_dx;
                                            m_posY = point.y + m_dy;

                                            // Each axis is checked on its own: a step that would
                                            // cross the left or right edge keeps the old x but
                                            // still applies the y change, so the tag slides along
                                            // the edge.
                                            if ((m_posX < 0 || m_posX + activeTagView.getWidth() > GeneralUtils.getScreenSize()[0])) {
                                                m_posX = point.x;
                                            }

                                            // Same rule vertically, bounded by 0 and taggingHeight
                                            // - tagHeight.
                                            if ((m_posY < 0 || m_posY + tagHeight > taggingHeight)) {
                                                m_posY = point.y;
                                            }

                                            activeTagView.getTagItem().setTagPoint(new Point(m_posX, m_posY));

                                            activeTagViewParams = new RelativeLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);

                                            activeTagViewParams.leftMargin = (int)m_posX;
                                            activeTagViewParams.topMargin = (int)m_posY;

                                            activeTagView.setLayoutParams(activeTagViewParams);

                                            break;
                                    }

                                    // The detector's result is returned; onDown returns true, so
                                    // the tag keeps receiving the rest of the gesture.
                                    return gestureDetector.onTouchEvent(event);
                                }
                            });

                            // No handler is given, so the detector uses the current thread's
                            // looper; multitouch is ignored.
                            gestureDetector = new GestureDetector(self, new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onDown(MotionEvent e) {
                                    m_lastTouchX = e.getX();
                                    m_lastTouchY = e.getY();
                                    return true;
                                }

                                @Override
                                public boolean onSingleTapConfirmed(MotionEvent e) {
                                    // Fires only once a second tap is ruled out, so a double tap
                                    // flips the tag without also opening the panel.
                                    showTagEditPanel(activeTagView, true);
                                    return true;
                                }

                                @Override
                                public boolean onDoubleTap(MotionEvent e) {
                                    flipit(activeTagView);
                                    return true;
                                }

                            }, null, true);

                            // addTagView makes the new tag active, so the panel opens in create
                            // mode (isUpdate false), where canceling removes the tag again.
                            addTagView(tagView);

                            showTagEditPanel(activeTagView, false);
                            break;
                    }
                }

                return true;
            }
        });

        return v;
    }

    /**
     * Flips a tag in two 500 ms halves: it turns edge-on with acceleration, then at the end its
     * content is mirrored, it is re-laid out, and it turns back into view with deceleration. A
     * software layer is set for the rotation.
     */
    private void flipit(final TagView v) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ObjectAnimator[] animSet = getFlipAnim(v);
        ObjectAnimator visToInvis = animSet[0];
        final ObjectAnimator invisToVis = animSet[1];
        visToInvis.setDuration(500);
        visToInvis.setInterpolator(accelerator);
        invisToVis.setDuration(500);
        invisToVis.setInterpolator(decelerator);
        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {

                invisToVis.start();
                // flipTagView returns the margin used in the width estimate below.
                int margin = v.flipTagView();

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);

                // x is nudged one pixel right and y is kept.
                float newX = v.getTagItem().getTagPoint().x + 1;
                float newY = v.getTagItem().getTagPoint().y;

                Rect bounds = new Rect();
                Paint textPaint = v.getTextView().getPaint();
                textPaint.getTextBounds(v.getBrandName(), 0, v.getBrandName().length(), bounds);

                int tagWidth = v.getTagWidth();
                int textViewMargin = margin;

                // Text width plus margin, capped at 140dp, plus the rest of the tag: text 200,
                // margin 30, cap 420, tag width 360 gives min(230, 420) + 330 = 560.
                tagWidth = Math.min(bounds.width() + textViewMargin, GeneralUtils.convertDipToPixels(140)) +
                        (tagWidth - textViewMargin);

                // Pulls the tag left if the flipped width would run past the right edge of the
                // screen.
                if (newX + tagWidth > GeneralUtils.getScreenSize()[0]) {
                    newX = GeneralUtils.getScreenSize()[0] - tagWidth;
                }

                layoutParams.leftMargin = (int)newX;
                layoutParams.topMargin = (int)newY;

                v.setLayoutParams(layoutParams);
            }
        });
        visToInvis.start();
    }

    /**
     * The rotation sign follows orientation; the second half starts from the opposite angle, so a
     * left-to-right tag turns 0 to 90 then -90 to 0.
     */
    private ObjectAnimator[] getFlipAnim(final TagView v) {
        float rot = 90f;
        if (v.getTagOrientation() == TagView.Orientation.Right_To_Left) {
            rot = -90f;
        }
        ObjectAnimator visToInvis = ObjectAnimator.ofFloat(v, "rotationY", 0f, rot);
        ObjectAnimator invisToVis = ObjectAnimator.ofFloat(v, "rotationY", -rot, 0f);
        return new ObjectAnimator[]{visToInvis,invisToVis};
    }

    /**
     * Pins a tag to the layout's top-left at its stored point, makes it the active tag, binds it
     * to the panel and attaches it; used for new tags and when re-adding saved ones.
     */
    private void addTagView(TagView theTagView) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);

        Point point = theTagView.getTagItem().getTagPoint();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = (int)point.x;

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = (int)point.y;

        theTagView.setState(TagView.State.Show, false);

        activeTagView = theTagView;

        tagEditPanel.setTagView(theTagView);

        tagLayout.addView(theTagView, layoutParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a fresh panel each call, seeded from the lists cached in AppSession and the
     * activity's tag icon, and wires its listener back to this fragment.
     */
    private void initTagEditPanel() {

        tagEditPanel = new TagEditPanel(self);
        tagEditPanel.initTypeList(AppSession.getTagItemList(self));
        tagEditPanel.initColorList(AppSession.getTagColorList(self));
        tagEditPanel.initTagIcon(self.getTagIcon());

        tagEditPanel.setListener(new TagEditPanel.Listener() {
            @Override
            public void onEditTagFinished(final TagView tagView) {

                // Posted, so the repositioning runs after this callback and reads activeTagView
                // when it runs, not now.
                activeTagView.post(new Runnable() {
                    @Override
                    public void run() {
                        activeTagViewParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);

                        float newX = activeTagView.getTagItem().getTagPoint().x + 1;
                        float newY = activeTagView.getTagItem().getTagPoint().y;

                        Rect bounds = new Rect();
                        Paint textPaint = activeTagView.getTextView().getPaint();
                        textPaint.getTextBounds(activeTagView.getBrandName(), 0, activeTagView.getBrandName().length(), bounds);

                        // Orientation-dependent margins: 0dp or 10dp added to the text width, 5dp
                        // or 10dp taken from the full tag width.
                        int margin = GeneralUtils.convertDipToPixels(
                                activeTagView.getTagOrientation() == TagView.Orientation.Left_To_Right ? 0 : 10);
                        int textViewMargin = GeneralUtils.convertDipToPixels(
                                activeTagView.getTagOrientation() == TagView.Orientation.Left_To_Right ? 5 : 10);

                        // At density 3, left-to-right: text 200, margin 0, textViewMargin 15, tag
                        // 360 gives min(200, 420) + 345 = 545.
                        int tagWidth = Math.min(bounds.width() + margin, GeneralUtils.convertDipToPixels(140)) +
                                (activeTagView.getTagWidth() - textViewMargin);

                        if (newX + tagWidth > GeneralUtils.getScreenSize()[0]) {
                            newX = GeneralUtils.getScreenSize()[0] - tagWidth;
                        }

                        activeTagViewParams.leftMargin = (int)newX;
                        activeTagViewParams.topMargin = (int)newY;

                        activeTagView.setLayoutParams(activeTagViewParams);
                    }
                });

                // Unbinds the tag, hides the selector and keyboard, then dismisses the popup.
                tagEditPanel.setTagView(null);
                tagEditPanel.hideSelector();
                tagEditPanel.toHideKeyboard();

                hideTagEditPanel();

                // A tag is listed only once; editing a tag already in the list returns here and
                // skips changeTopBottomView.
                if (activeTagView != null) {

                    if (tagViewList.contains(activeTagView)) {
                        return;
                    }
                    tagViewList.add(activeTagView);
                }

                changeTopBottomView();
            }

            @Override
            public void onEditTagCanceled(TagView tagView, boolean isUpdate) {

                // Only canceling a new tag removes it from the list and the layout; canceling an
                // update keeps the tag.
                if (activeTagView != null && !isUpdate) {

                    if (tagViewList.contains(tagView)) {
                        tagViewList.remove(tagView);
                    }

                    tagLayout.removeView(activeTagView);
                    activeTagView = null;
                    tagEditPanel.setTagView(null);
                }

                changeTopBottomView();
                // Dismissing the popup also runs the dismiss listener set in showTagEditPanel.
                hideTagEditPanel();
            }

            @Override
            public void onTextChanged(String s) {
                // Matches brands by a case-sensitive or case-insensitive substring; with no cached
                // brands it fetches them, and apiCallback passes the result to autoComplete.
                ArrayList<String> brandsTagList = AppSession.getBrandsTagList(self);
                if (brandsTagList != null && brandsTagList.size() > 0) {
                    ArrayList<String> arr = new ArrayList<String>();
                    for (String brand : brandsTagList) {
                        if(brand.contains(s) || brand.toLowerCase().contains(s.toLowerCase())) {
                            arr.add(brand);
                        }
                    }
                    tagEditPanel.autoComplete(arr);
                } else {
                    self.showProgressDialog();
                    self.getBrandTag(apiCallback);
                }
            }

            @Override
            public void showAlertDialog(String message) {
                self.showAlertDialog(message);
            }

            @Override
            public void toGetColorList() {
                // The progress dialog stays up until apiCallback handles the color list response
                // or failure.
                self.showProgressDialog();
                self.getColorList(apiCallback);
            }

            @Override
            public void toGetTagList() {
                // Same pattern for the tag type list.
                self.showProgressDialog();
                self.getLookItemTag(apiCallback);
            }
        });
    }

    /**
     * Binds the tag when one is given, but builds and shows a popup only when none is showing; the
     * isUpdate flag is fixed for that popup's life.
     */
    private void showTagEditPanel(TagView tagView, boolean isUpdate) {
        if (tagView != null) {
            tagEditPanel.setTagView(tagView);
            tagEditPanel.setTagItem(tagView.getTagItem());
        }
        if (popUp == null || !popUp.isShowing()) {
            popUp = new PopupWindow(tagEditPanel, ViewGroup.LayoutParams.MATCH_PARENT, (int)popupHeight);
            popUp.setAnimationStyle(R.style.PopupAnimation);
            popUp.setOutsideTouchable(false);
            popUp.setFocusable(true);
            popUp.setBackgroundDrawable(new BitmapDrawable());
            // Captured for the dismiss listener, so every way of closing this popup cancels in the
            // same mode.
            final boolean finalIsUpdate = isUpdate;
            popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs on every dismissal, by code or by the user, and tells the panel to
                    // cancel with the captured flag.
                    canceledEdit(finalIsUpdate);
                    popUp.dismiss();
                }
            });
            // The 60dp offset matches the amount taken off popupHeight.
            popUp.showAtLocation(tagLayout, Gravity.TOP, 0, GeneralUtils.convertDipToPixels(60));
            // Blocks new tags while the panel is open.
            showingPanel = true;

            // Tell the parent the edit panel is shown
            if (callbackHandler != null)
                callbackHandler.sendEmptyMessage(96);
        }
    }

    /**
     * Hands the cancel straight to the panel with the flag given.
     */
    public void canceledEdit(boolean isUpdate) {
        tagEditPanel.canceledEdit(isUpdate);
    }

    /**
     * Does nothing if no popup was ever made; otherwise re-enables tap-to-tag.
     */
    private void hideTagEditPanel() {
        if (popUp != null) {
            popUp.dismiss();
            showingPanel = false;

            // Tell the parent the edit panel is hidden
            if (callbackHandler != null)
                callbackHandler.sendEmptyMessage(95);
        }
    }

    /**
     * Shows the tip only while no tag is listed and sends message 97 with the HAVE_TAG_KEY flag,
     * if a callback handler was given.
     */
    private void changeTopBottomView() {
        boolean haveTag = tagViewList.size() > 0? true : false;
        tapToTagTip.setVisibility(haveTag? View.GONE : View.VISIBLE);

        // Ask the parent to update its top and bottom views
        Message msg = new Message();
        msg.what = 97;
        Bundle bundle = new Bundle();
        bundle.putBoolean("HAVE_TAG_KEY", haveTag);
        msg.setData(bundle);
        if (callbackHandler != null)
            callbackHandler.sendMessage(msg);
    }

    /**
     * Returns a new list each call with the items of listed tags in the order they were confirmed,
     * or an empty list.
     */
    public ArrayList<TagItem> getTagItemArr() {
        ArrayList<TagItem> tagItemArr = new ArrayList<TagItem>();

        if (tagViewList.size() > 0) {
            for (TagView tagView : tagViewList) {
                tagItemArr.add(tagView.getTagItem());
            }
            return tagItemArr;
        }

        return tagItemArr;
    }

    public boolean isShowingEditPanel() {
        return showingPanel;
    }

    /**
     * False before the panel exists.
     */
    public boolean isShowingSelector() {
        return tagEditPanel != null? tagEditPanel.isShowingSelector() : false;
    }

    /**
     * Re-adds each listed tag through addTagView after detaching it from its current parent, and
     * rebuilds the panel first; it runs only after onCreateView has made both the panel and the
     * layout. Afterwards the last tag in the list is active.
     */
    private void genTagView() {
        if (tagViewList.size() > 0 && tagEditPanel != null && tagLayout != null) {
            initTagEditPanel();
            for (TagView tagView : tagViewList) {
                ViewGroup vg = (ViewGroup) tagView.getParent();
                vg.removeView(tagView);
                addTagView(tagView);
            }
        }
    }

    @Override
    public void onResume() {
        // Tip state and the parent message are refreshed before tags are re-added.
        changeTopBottomView();
        genTagView();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles the type, color and brand requests; every handled response, success or failure,
     * hides the dialog and unregisters this listener for that type.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {
        @Override
        public void onApiCallStart(ApiConfig.ApiNotification type, Map<String, Object> apiParams) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, Map<String, Object> apiParams) {
            // Posted to the main-thread handler, since the panel is updated here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiGetColorListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetColorListResponse, apiCallback);

                            // An empty or null list leaves the panel and cached list unchanged.
                            ArrayList<GeneralTagItem> colorArr = (ArrayList<GeneralTagItem>) object;
                            if (colorArr != null && colorArr.size() > 0) {
                                tagEditPanel.initColorList(colorArr);
                                tagEditPanel.showSelector(tagEditPanel.getColorSelectorView());

                                // Cached in the activity so later edits skip the request.
                                self.updateTagColorList(colorArr);
                            }
                            break;
                        case ApiGetBrandTagResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetBrandTagResponse, apiCallback);

                            ArrayList<String> brandsTagList = (ArrayList<String>) object;
                            if (brandsTagList != null && brandsTagList.size() > 0) {
                                // Shows every fetched brand, without filtering by the typed text.
                                tagEditPanel.autoComplete(brandsTagList);

                                self.updateBrandsTagList(brandsTagList);
                            }
                            break;
                        case ApiGetLookItemTagResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookItemTagResponse, apiCallback);
                            ArrayList<LookItemTag> tagData = (ArrayList<LookItemTag>) object;
                            if (tagData != null && tagData.size() > 0) {
                                tagEditPanel.initTypeList(tagData);
                                tagEditPanel.showSelector(tagEditPanel.getTypeSelectorView());

                                self.updateTagItemList(tagData);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onApiCallFail(final ApiConfig.ApiNotification type, final ApiManager.ApiStatus status, Map<String, Object> apiParams) {
            // Failures only clean up; the panel keeps its current lists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiGetColorListResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetColorListResponse, apiCallback);
                            break;
                        case ApiGetBrandTagResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetBrandTagResponse, apiCallback);
                            break;
                        case ApiGetLookItemTagResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookItemTagResponse, apiCallback);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public boolean doPrepareProgressDialog() {
            return false;
        }
    };

    /**
     * The flip uses these: accelerate into the edge-on pose, decelerate out of it.
     */
    private AccelerateInterpolator accelerator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerator = new DecelerateInterpolator();
}
