/*
 * Stacks a ListView and a pinned-header frame in one FrameLayout, with the frame added second so
 * it draws over the list's top edge. On each scroll callback, the first visible position goes
 * through the adapter's locate to find its section. When that section differs from the pinned one,
 * the frame's content is rebuilt from the adapter's header view, so the pinned header follows the
 * section at the top.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView of a SectionAdapter. The header of the section at the top stays pinned over the rows
 * while they scroll.
 */
public class HeaderListView extends FrameLayout implements AbsListView.OnScrollListener {
	private ListView listView;
	private FrameLayout pinnedHeader;
	private SectionAdapter adapter;
	/**
	 * Section whose header fills the frame now. A value of -1 means none, so the next scroll
	 * always rebuilds the frame.
	 */
	private int pinnedSection = -1;

	public HeaderListView(Context context) {
		super(context);
		listView = new ListView(context);
		listView.setOnScrollListener(this);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pinnedHeader = new FrameLayout(context);
		addView(pinnedHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(SectionAdapter adapter) {
		this.adapter = adapter;
		// Resetting to -1 and emptying the frame drops any header left over from the previous
		// adapter.
		pinnedSection = -1;
		pinnedHeader.removeAllViews();
		listView.setAdapter(adapter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// locate throws past the last position, so an empty adapter, or a position beyond the
		// count, leaves the pinned header as it is.
		if (adapter == null || firstVisibleItem >= adapter.getCount()) {
			return;
		}
		int section = adapter.locate(firstVisibleItem)[0];
		if (section != pinnedSection) {
			pinnedSection = section;
			pinnedHeader.removeAllViews();
			if (adapter.hasSectionHeaderView(section)) {
				View header = adapter.getSectionHeaderView(section, null, pinnedHeader);
				pinnedHeader.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
