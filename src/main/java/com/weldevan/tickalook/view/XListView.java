package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weldevan.tickalook.R;

/**
 * ListView with pull-to-refresh and load-more.
 * The refresh header is not a row of the list: the screen places an XListViewHeader above the list
 * and hands it over with setHeaderView; without one, pulling refreshes nothing. Pulling at the top
 * grows the header, and a release past REFRESHING_STATE_HEADER_HEIGHT starts a refresh. The header
 * is left open until the caller sets its height again.
 * The footer (xlistview_footer) shows while pull-load is enabled. A tap on it, or pushing the list up
 * past its end, starts a load-more.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();

		/** Called when the finger starts moving up the screen. The return value is not used. */
		public boolean onListViewScrollUp();

		/** Called when the finger starts moving down the screen. The return value is not used. */
		public boolean onListViewScrollDown();

		/** Not queried by XListView. */
		public boolean isTopBarHide();
	}

	// The header grows by the finger's travel divided by this.
	private final static float OFFSET_RATIO = 1.8f;
	// Push past the end, in dp, that starts a load-more.
	private final static int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener listener;
	private XListViewHeader header;
	private View footerView;
	private View footerContent;
	private View footerProgress;
	private View footerHint;
	private boolean footerAdded;
	private boolean enablePullLoad;
	private boolean pullRefreshing;
	private boolean pullLoading;
	private float lastY = -1;
	private float downY;
	// 1 while the finger moves up, -1 while it moves down, 0 at the start of a touch.
	private int scrollDirection;

	public XListView(Context context) {
		super(context);
		initFooter(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	private void initFooter(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = footerView.findViewById(R.id.xlistview_footer_hint_imageview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad && !pullLoading) {
					startLoadMore();
				}
			}
		});
		setFooterLoading(false);
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, as old ListViews require.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The header may be shared with other lists. Null turns pull-to-refresh off.
	 */
	public void setHeaderView(XListViewHeader header) {
		this.header = header;
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts the list in the refreshing state and calls onRefresh. Callers open the header first.
	 */
	public void startRefresh() {
		pullRefreshing = true;
		if (header != null) {
			header.setState(XListViewHeader.STATE_REFRESHING);
		}
		if (listener != null) {
			listener.onRefresh();
		}
	}

	/**
	 * Ends the refreshing state. The header keeps its height: callers collapse it.
	 */
	public void stopRefresh() {
		pullRefreshing = false;
		if (header != null) {
			header.setState(XListViewHeader.STATE_NORMAL);
		}
	}

	public void stopLoadMore() {
		pullLoading = false;
		setFooterLoading(false);
	}

	public boolean isRefreshing() {
		return pullRefreshing;
	}

	public boolean isLoadingMore() {
		return pullLoading;
	}

	/**
	 * Sets the header to its rest height: the refreshing height while a refresh runs, unless
	 * closeAll is set, else 0.
	 */
	public void resetHeaderHeight(boolean closeAll) {
		if (header != null) {
			header.setVisiableHeight(pullRefreshing && !closeAll ? XListViewHeader.REFRESHING_STATE_HEADER_HEIGHT : 0);
			if (!pullRefreshing) {
				header.setState(XListViewHeader.STATE_NORMAL);
			}
		}
	}

	private void startLoadMore() {
		pullLoading = true;
		setFooterLoading(true);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setFooterLoading(boolean loading) {
		footerProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		footerHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A drag that began on a row may arrive here without its ACTION_DOWN.
		if (lastY == -1) {
			lastY = downY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = ev.getRawY();
			scrollDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int direction = deltaY < 0 ? 1 : (deltaY > 0 ? -1 : 0);
			if (listener != null && direction != 0 && direction != scrollDirection) {
				scrollDirection = direction;
				if (direction > 0) {
					listener.onListViewScrollUp();
				} else {
					listener.onListViewScrollDown();
				}
			}
			if (header != null && !pullRefreshing && isAtTop() && (deltaY > 0 || header.getVisiableHeight() > 0)) {
				int height = header.getVisiableHeight() + Math.round(deltaY / OFFSET_RATIO);
				header.setVisiableHeight(height);
				header.setState(height > XListViewHeader.REFRESHING_STATE_HEADER_HEIGHT ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (header != null && !pullRefreshing && header.getVisiableHeight() > 0) {
				if (header.getVisiableHeight() > XListViewHeader.REFRESHING_STATE_HEADER_HEIGHT) {
					header.setVisiableHeight(XListViewHeader.REFRESHING_STATE_HEADER_HEIGHT);
					startRefresh();
				} else {
					resetHeaderHeight(true);
				}
			} else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
					&& downY - ev.getRawY() > PULL_LOAD_MORE_DELTA * getResources().getDisplayMetrics().density) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
