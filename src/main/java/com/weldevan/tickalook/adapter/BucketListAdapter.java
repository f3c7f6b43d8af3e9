package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's list adapters. Each row holds bucketSize elements (1 unless a subclass or
 * enableAutoMeasure changes it). The adapter keeps its own copy of the list it is given, and a
 * null list starts it empty.
 */
public abstract class BucketListAdapter<T> extends BaseAdapter {
	protected List<T> elements;
	protected Activity ctx;
	protected int bucketSize = 1;

	public BucketListAdapter(Activity ctx, List<T> elements) {
		this.ctx = ctx;
		this.elements = elements != null ? new ArrayList<T>(elements) : new ArrayList<T>();
	}

	public abstract void setElements(List<T> elements);

	/**
	 * Sets bucketSize to how many elements at least minBucketElementWidth dp wide fit across the
	 * screen, and at least 1.
	 */
	public void enableAutoMeasure(float minBucketElementWidth) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		bucketSize = Math.max(1, (int) (dm.widthPixels / dm.density / minBucketElementWidth));
		notifyDataSetChanged();
	}

	/** The number of rows. */
	@Override
	public int getCount() {
		return (elements.size() + bucketSize - 1) / bucketSize;
	}

	@Override
	public T getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
