/*
 * Horizontally scrolling strip of item views, each holding an image sized by setNumOfItem or
 * setNumOfItemCustomWidth. One of those must therefore run before items are added. Items go into
 * an inner horizontal LinearLayout, and objList records one entry per item. A scroll listener
 * compares the scroll offset with the width of the items beyond the visible ones and asks the
 * ScrollListener for more data once that end is reached, unless showLoading has set the loading
 * flag. Only the Context constructor creates the handler and downloader and runs init.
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

import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;

public class ImageHorizontalScrollView extends HorizontalScrollView{

	private LinearLayout itemLayout;
	private int imageWidth;
	private int imageHeight;
	private Handler handler;
	private ImageDownloader imageDownloader;
	private ScrollListener listener;
	/**
	 * Gap between items; item views take half of it as right padding. It stays 0 until a sizing
	 * method runs.
	 */
	private int lookPadding = 00;
	/**
	 * Number of items that fit across the screen; it may be fractional.
	 */
	private float numOfItem = 0;
	private boolean loading = false;
	private ProgressBar loadingView;
	/**
	 * Holds one entry per added item; only its size is read, by the end-of-scroll check.
	 */
	private ArrayList<Object> objList;
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

	public interface ScrollListener {
		public void getData();

		public void onItemClick(String id);
	}

	public ImageHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public ImageHorizontalScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

    public ImageHorizontalScrollView(Context context) {
        super(context);
        handler = new Handler();
        imageDownloader = GeneralUtils.imageDownloader;
        this.init();
    }

    public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

    public void setNumOfItem(float numOfItem, float imageWidth, float imageHeight, float fixedWidth) {
    	this.numOfItem = numOfItem;
    	this.lookPadding = GeneralUtils.convertDipToPixels(10);
    	float screenSize = GeneralUtils.getScreenSize()[0];
    	// For example, a 1080 px screen, fixedWidth 0, 30 px padding and 3 items give 350 px per
    	// item. A 300×400 source then scales by 350/300 to a 350×466 image.
    	float widthOfItem = (screenSize - fixedWidth - (this.lookPadding)) / numOfItem;
    	float scale = widthOfItem / imageWidth;
    	this.imageWidth = (int) widthOfItem;
    	this.imageHeight = (int) (imageHeight * scale );
	}
    
    public void setNumOfItemCustomWidth(float customWidth, float imageHeight, float fixedWidth) {
    	this.lookPadding = GeneralUtils.convertDipToPixels(10);
    	float screenSize = GeneralUtils.getScreenSize()[0];
    	// Here the item count follows from a fixed width: 1080 px with 200 px items and 15 px
    	// half-padding gives 1080 / 215 ≈ 5.02 items.
    	this.numOfItem = (screenSize - fixedWidth) / (customWidth + (lookPadding/2f));
    	this.imageWidth = (int) customWidth;
    	this.imageHeight = (int) imageHeight;
	}
    
	public boolean getLoading() {
		return this.loading;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing the listener before adding it keeps it registered only once if it is already on
		// this observer.
		if (scrollChangedListener != null) {
			ViewTreeObserver observer = this.getViewTreeObserver();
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
        
		// request more data once the scroll reaches the end of the loaded items
		this.getViewTreeObserver().addOnScrollChangedListener(
				scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						if (objList != null 
								&& objList.size() > 0) {
							int scrollX = getScrollX() ;
							// Scroll needed to bring the last item fully into view. With 10 items
							// 350 px wide, 3 visible and 30 px padding: 350 × 7 + 15 × 10 = 2600
							// px.
							float fullDistance = ((imageWidth ) * (objList.size() - numOfItem)) 
									+ ((((lookPadding/2f) ) * objList.size()));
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
		objList = new ArrayList<Object>();
	}
	
	public int getListSize() {
		return objList.size();
	}
    
	public void removeListView() {
		objList.clear();
		objList = new ArrayList<Object>();
		itemLayout.removeAllViews();
	}

	public void addItemView(View v, final ImageView lookImage,
			final String id, String imagePath, Object obj, boolean haveMargin) {
		// Half of lookPadding goes on the right only when haveMargin is true; no other side is
		// padded.
		int i = lookPadding / 2;
		int rightPadding = haveMargin ? i : 0;
		v.setPadding(0,
				0, rightPadding, 0);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(id);
			}
		});

		// Unlike addUserItemView, this replaces the image's layout params outright with the
		// computed size.
		lookImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth,
				imageHeight));
		lookImage.setScaleType(ImageView.ScaleType.FIT_XY);
		imageDownloader.download(imagePath, lookImage, null, handler);

		objList.add(obj);
		this.itemLayout.addView(v);
	}

	public int addUserItemView(View v, final ImageView lookImage,
			final String memberId, String imagePath, Object obj, boolean haveMargin) {
		int i = lookPadding / 2;
		int rightPadding = haveMargin ? i : 0;
		v.setPadding(0,
				0, rightPadding, 0);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(memberId);
			}
		});

		// Resizes the image's existing layout params in place, so lookImage must already carry
		// LinearLayout params. The image loads through GeneralUtils.DownloadImage with the member
		// id, and the method returns the image width it applied.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) lookImage.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		lookImage.setScaleType(ImageView.ScaleType.FIT_XY);
		GeneralUtils.DownloadImage download = new GeneralUtils.DownloadImage();
		download.execute(imagePath, lookImage, memberId);

		objList.add(obj);
		this.itemLayout.addView(v);
		
		return imageWidth;
	}
	
	public int getImageWidth() {
		return this.imageWidth;
	}
	
	/**
	 * Sets loading so the scroll listener stops calling getData. It then appends a 20 dp spinner
	 * whose −40 dp left margin pulls it back over the end of the last item.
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

	/**
	 * Does nothing unless showLoading has run since the last hide.
	 */
	public void hideLoading() {
		if (loading) {
			loading = false;
			itemLayout.removeView(loadingView);
		}
	}
}
