/*
 * A horizontally scrolling strip that shows one card per party, each card being a row of look
 * thumbnails that download in the background, covered by a dark translucent layer with the party
 * name centred on top. setNumOfItem must run before addLookView, because it derives every card and
 * thumbnail size from the screen width; until then those sizes are 0. A scroll-changed listener,
 * hooked to the view tree while the view is attached, asks the ScrollListener for more data once
 * the scroll position passes a threshold and the loading flag is clear. showLoading sets that flag
 * and appends a spinner, and addLookView clears both through hideLoading after appending cards.
 * Tapping a card reports its party id and tag.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PartiesData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;

/**
 * custom UI component, display looks for parties
 */

public class PartiesHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout itemLayout;
    private ProgressBar loadingView;
    private ArrayList<PartiesData> partiesList;
    private ScrollListener listener;

    private Handler handler;
    private ImageDownloader imageDownloader;

    /**
     * viewWidth and viewHeight size a whole card, while lookWidth and lookHeight size one
     * thumbnail; all are in pixels and set only by setNumOfItem.
     */
    private int lookWidth, lookHeight, viewWidth, viewHeight;
    private int lookPadding = 0;
    /**
     * How many cards fit across the screen at once. It may be fractional, so the next card peeks
     * in at the edge.
     */
    private float numOfItem = 0;
    private boolean loading = false;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public PartiesHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PartiesHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PartiesHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public int getListSize() {
        return partiesList.size();
    }

    /**
     * Width left for cards is the screen width minus the caller's reserved width minus 10dp,
     * divided by number; a thumbnail is lookRatio times narrower. Example at 3x density: screen
     * 1080, reserved 0, 10dp = 30: (1080-30)/2.5 = 420 per card, lookRatio 3 gives 140 per
     * thumbnail, and the height is 140/625*875 = 196. The card height equals the thumbnail height.
     */
    public void setNumOfItem(float number, float lookRatio, float leftWidthBesideView) {
        this.numOfItem = number;
        float viewWith = (GeneralUtils.getScreenSize()[0]-leftWidthBesideView-GeneralUtils.convertDipToPixels(10))/number;
        float lookWidth = viewWith / lookRatio;
        //75:105 aspect ratio;
        float height = (lookWidth / (float) 625) * 875;
        this.viewWidth  = (int)viewWith;
        this.lookWidth  = (int)lookWidth;
        this.viewHeight = (int)height;
        this.lookHeight = (int)height;
        this.lookPadding = GeneralUtils.convertDipToPixels(10);

    }

    public boolean getLoading(){
        return this.loading;
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setMeasureAllChildren(false);
        setFillViewport(true);

        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if(partiesList != null && partiesList.size()>0){
                    int scrollX = PartiesHorizontalScrollView.this.getScrollX();
                    // Load threshold in pixels is (size - numOfItem) * card width plus one
                    // lookPadding per party. With 10 parties, numOfItem 2.5, card width 404 and
                    // padding 30: 7.5*404 + 300 = 3330.
                    float topMargin = lookPadding*partiesList.size() ;
                    float viewWidth = (partiesList.size() - numOfItem)*PartiesHorizontalScrollView.this.viewWidth + topMargin;

                    // This fires on every scroll event past the threshold until the caller sets
                    // the loading flag, for example by calling showLoading inside getData.
                    if (!(scrollX < viewWidth) && !loading) {
                        listener.getData();
                    }
                }

            }
        };

        itemLayout = new LinearLayout(getContext());
        // WRAP_CONTENT width lets the row grow past the viewport so that it can scroll.
        addView(itemLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A Handler created here is bound to the constructing thread's Looper and is passed to
        // each download.
        handler = new Handler();
        imageDownloader = GeneralUtils.imageDownloader;
        partiesList = new ArrayList<PartiesData>();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal on detach, so the tree observer drops its reference
        // to this view.
        if (scrollChangedListener != null) {
            getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollChangedListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        super.onDetachedFromWindow();
    }

    public interface ScrollListener {
        void getData();
        void onItemClick(String id,String tag);
    }

    /**
     * Clears the cards and the list, but not the loading flag or the spinner.
     */
    public void removeListView() {
        partiesList.clear();
        partiesList = new ArrayList<PartiesData>();
        itemLayout.removeAllViews();
    }

    public void addLookView(final ArrayList<PartiesData> partiesDataList) {

        for (int i = 0; i < partiesDataList.size(); i++) {
            boolean haveMargin;
            final PartiesData data = partiesDataList.get(i);
            final ArrayList<PostItem> itemList = data.getLookList();
            if (itemList != null && itemList.size() > 0) {
                final int dataId;
                String id = data.getPartyId();
                // A null or empty id becomes -1; a non-numeric id makes Integer.valueOf throw
                // NumberFormatException.
                if(TextUtils.isEmpty(id)){
                    dataId = -1;
                }else {
                    dataId = Integer.valueOf(id);
                }
                final String tag = data.getTag();

                // Every card except the last one of this batch gets half a lookPadding of right
                // padding.
                if(i < partiesDataList.size() -1) {
                    haveMargin = true;
                }else{
                    haveMargin = false;
                }

                RelativeLayout relativeLayout = getItemView(itemList,haveMargin);

                relativeLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A missing party id is reported as "-1".
                        listener.onItemClick(String.valueOf(dataId),tag);
                    }
                } );

                View bgView = new View(getContext());
                bgView.setBackgroundColor(getColor(R.color.transparent_black_70));

                // The name label spans the card minus lookPadding on each side, so single-line
                // text ellipsizes before it reaches the edges.
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                rp.setMargins(lookPadding,0,lookPadding,0);
                TextView textView = new TextView(getContext());

                textView.setText(data.getName());
                textView.setTextColor(getColor(R.color.white));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                // The overlay is added before the label, so the label is drawn above it.
                relativeLayout.addView(bgView,rp1);
                relativeLayout.addView(textView,rp);

                // Cards are appended after any earlier cards, and after the spinner if it is
                // showing; hideLoading then removes the spinner.
                itemLayout.addView(relativeLayout);
            }else {
                // a party without looks is skipped
                continue;
            }
        }

        // This runs even when no card was added, so the loading flag resets and further scrolling
        // can request data again.
        hideLoading();
    }

    /**
     * Builds a card of the full card size with a horizontal row of fixed-size thumbnails, one per
     * look. A green background shows until each image arrives.
     */
    private RelativeLayout getItemView(ArrayList<PostItem> itemList, boolean haveMargin) {

        int layoutPadding, verticalMargin;

        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        layoutPadding = (lookPadding/2);

        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        relativeLayout.setLayoutParams(rl);

        verticalMargin = haveMargin ? layoutPadding: 0 ;
        // Only right padding is applied, which keeps a gap between this card and the next.
        relativeLayout.setPadding(0, 0, verticalMargin, 0);

        LinearLayout layout = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        for(PostItem postItem:itemList){
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(lookWidth, lookHeight);
            imageView.setLayoutParams(imgParams);
            imageView.setBackgroundColor(getColor(R.color.background_green));
            layout.addView(imageView);
            imageDownloader.download(postItem.getPostThumbnailPath(), imageView, null, handler);
        }
        relativeLayout.addView(layout);

        return relativeLayout;
    }

    /**
     * Adds a 20dp spinner with a -40dp left margin, so it overlaps the end of the last card rather
     * than widening the row.
     */
    public void showLoading() {
        this.loading = true;
        int size = GeneralUtils.convertDipToPixels(20);
        int margin = GeneralUtils.convertDipToPixels(40);
        loadingView = new ProgressBar(this.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(-margin, 0, 0, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        loadingView.setLayoutParams(lp);
        itemLayout.addView(loadingView);
    }

    public void hideLoading() {
        // The guard skips removeView when no spinner was shown.
        if(loading) {
            this.loading = false;
            itemLayout.removeView(loadingView);
        }
    }

    private int getColor(int id) {
        return getContext().getResources().getColor(id);
    }
}
