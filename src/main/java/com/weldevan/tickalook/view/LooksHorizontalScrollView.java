/*
 * Horizontally scrolling strip of look thumbnails that builds one tappable column per PostItem,
 * sizes each image to a fixed 625 by 875 aspect ratio and downloads its thumbnail. setNumOfItem
 * must run before addLookView, because it sets the image size and padding the builder reads. A
 * scroll listener requests the next page through ScrollListener.getData once the scroll offset
 * passes the width of the items beyond the visible ones. The spinner's loading flag mutes those
 * requests. addLookView ends by hiding the spinner, so showLoading, getData and then addLookView
 * make one paging round. Only the Context constructor runs init.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;

public class LooksHorizontalScrollView extends HorizontalScrollView{

	private LinearLayout itemLayout;
	private int lookWidth;
	private int lookHeight;
	private Handler handler;
	private ImageDownloader imageDownloader;
	private ScrollListener listener;
	/**
	 * Gap between items, split as half-padding on item sides; it stays 0 until setNumOfItem runs.
	 */
	private int lookPadding = 00;
	/**
	 * Number of thumbnails that fit across the screen; it may be fractional.
	 */
	private float numOfItem = 0;
	/**
	 * Every PostItem added so far; its size drives the end-of-scroll check.
	 */
	private ArrayList<PostItem> looksList;
	private boolean loading = false;
	private ProgressBar loadingView;
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

	public interface ScrollListener {
		public void getData();

		public void onItemClick(String lookId);
	}

    public LooksHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public LooksHorizontalScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

    public LooksHorizontalScrollView(Context context) {
        super(context);
        this.init();
    }

    public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

    public int getListSize() {
    	return looksList == null ? 0 : looksList.size();
    }
    
    public void setNumOfItem(float numOfItem) {
    	this.numOfItem = numOfItem;
    	float screenSize = (float) GeneralUtils.getScreenSize()[0];
    	// For example, a 1080 px screen with 30 px padding and 3 items gives (1080 − 30) / 3 = 350
    	// px wide. The scale is 350/625 = 0.56, so the height is 875 × 0.56 = 490 px.
    	float widthOfItem = (screenSize - GeneralUtils.convertDipToPixels(10)) / numOfItem;
    	float scale = widthOfItem / 625;
    	this.lookWidth = (int) widthOfItem;
    	this.lookHeight = (int) (875 * scale );
    	this.lookPadding = GeneralUtils.convertDipToPixels(10);
	}
    
    public void setNumOfItem(float numOfItem, float filterWidth) {
    	this.numOfItem = numOfItem;
    	float screenSize = (float) GeneralUtils.getScreenSize()[0];
    	// Works like the one-argument form but also subtracts filterWidth from the screen width
    	// before dividing.
    	float widthOfItem = (screenSize - filterWidth - GeneralUtils.convertDipToPixels(10)) / numOfItem;
    	float scale = widthOfItem / 625;
    	this.lookWidth = (int) widthOfItem;
    	this.lookHeight = (int) (875 * scale );
    	this.lookPadding = GeneralUtils.convertDipToPixels(10);
	}

	public boolean getLoading() {
		return this.loading;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrollChangedListener != null) {
			ViewTreeObserver observer = this.getViewTreeObserver();
			// Removing the listener before adding it keeps it registered only once if it is
			// already on this observer.
			observer.removeOnScrollChangedListener(scrollChangedListener);
			observer.addOnScrollChangedListener(scrollChangedListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scrollChangedListener != null) {
			this.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
		}
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("deprecation")
	private void init() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setMeasureAllChildren(false);
        this.setFillViewport(true);
        
		// request more looks once the scroll reaches the end of the loaded items
		this.getViewTreeObserver().addOnScrollChangedListener(
				scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						if (looksList != null 
								&& looksList.size() > 0) {
							int scrollX = getScrollX() ;
							// Scroll distance at which the last thumbnail is fully shown. With 350
							// px items, 10 loaded, 3 visible and 30 px padding: 350 × 7 + 15 × 10
							// = 2600 px.
							float fullDistance = ((lookWidth ) * (looksList.size() - numOfItem)) 
									+ ((((lookPadding/2f) ) * looksList.size()));
							if (scrollX >= fullDistance) {
								if (!loading) {
									listener.getData();
								}
							}
						}
					}
				});
		
		itemLayout = new LinearLayout(this.getContext());
		this.addView(itemLayout, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		this.handler = new Handler();
		this.imageDownloader = GeneralUtils.imageDownloader;
		looksList = new ArrayList<PostItem>();
	}
    
	/**
	 * Clears the tracked items and every child view, spinner included, but leaves the loading flag
	 * unchanged.
	 */
	public void removeListView() {
		looksList.clear();
		looksList = new ArrayList<PostItem>();
		itemLayout.removeAllViews();
	}
	

	/**
	 * The looksList parameter is the new batch, and this.looksList is the running list it is
	 * appended to. Each item becomes a vertical LinearLayout wrapping one ImageView.
	 */
	public void addLookView(ArrayList<PostItem> looksList, boolean haveMargin) {
		for (int x = 0; x < looksList.size(); x++) {
			PostItem item = looksList.get(x);
			final String lookId = item.getLookId();
			LinearLayout v = new LinearLayout(this.getContext());
			v.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			v.setOrientation(LinearLayout.VERTICAL);
			int i = lookPadding / 2;
			int leftPadding = 0;
			int rightPadding = 0;
			if (haveMargin) {
				leftPadding = i;
			}
			// Every item except the last of this batch gets half-padding on the right. Left
			// padding goes only to the first item, and only when haveMargin is true.
			if (x < looksList.size() - 1) {
				rightPadding = i;
			}
			v.setPadding(leftPadding,
					0, rightPadding, 0);
			// only the first added item gets the left margin
			haveMargin = false;
			
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(lookId);
				}
			});

			ImageView lookImage = new ImageView(this.getContext());
			lookImage.setLayoutParams(new LinearLayout.LayoutParams(lookWidth,
					lookHeight));
			lookImage.setBackground(this.getContext().getResources().getDrawable(R.drawable.background_post_image));
			lookImage.setScaleType(ImageView.ScaleType.FIT_XY);
			v.addView(lookImage);
			// Downloads run through the shared downloader and the handler created in init.
			imageDownloader.download(item.getPostThumbnailPath(), lookImage, null,
					handler);

			this.looksList.add(item);
			this.itemLayout.addView(v);
		}
		// Hiding the spinner after the batch is added clears the loading flag, so the scroll
		// listener can request the next page again.
		this.hideLoading();
	}

	/**
	 * Sets loading to mute getData requests and appends a 20 dp spinner whose −40 dp left margin
	 * overlaps the last thumbnail.
	 */
	public void showLoading() {
		loading = true;
		int size = GeneralUtils.convertDipToPixels(20);
		int margin = GeneralUtils.convertDipToPixels(40);
		loadingView = new ProgressBar(this.getContext());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
		param.setMargins(-margin, 0, 0, 0);
		param.gravity = Gravity.CENTER_VERTICAL;
		loadingView.setLayoutParams(param);
		itemLayout.addView(loadingView);
	}

	public void hideLoading() {
		if (loading) {
			loading = false;
			itemLayout.removeView(loadingView);
		}
	}
}
