package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Each row is one prebuilt View of the list, shown as it is and never recycled. A null list shows
 * no rows.
 */
public class HighLightListAdapter extends BaseAdapter {
	private List<View> views;

	public HighLightListAdapter(Activity ctx, List<View> views) {
		this.views = views;
	}

	/** Replaces all rows. */
	public void setElements(List<View> views) {
		this.views = views;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	@Override
	public View getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = views.get(position);
		// A row still held by the list of an earlier fragment view is taken out of it first.
		ViewParent oldParent = view.getParent();
		if (oldParent instanceof ViewGroup && oldParent != parent) {
			((ViewGroup) oldParent).removeViewInLayout(view);
		}
		return view;
	}
}
