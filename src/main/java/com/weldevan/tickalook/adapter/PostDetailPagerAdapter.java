package com.weldevan.tickalook.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.weldevan.tickalook.PostDetailFragment;
import com.weldevan.tickalook.data.PostItem;

import java.util.ArrayList;

/**
 * One PostDetailFragment page per look. The adapter uses the caller's list itself. Looks are added
 * at either end, which shifts positions, so setPostDetails rebuilds every page.
 */
public class PostDetailPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<PostItem> postDetails;
	private String currentListType;
	private String keyword;
	private PostDetailFragment.Callback callback;
	// The live page of each position.
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	// Set once setPostDetails has rebuilt the pages.
	private boolean rebuilt;
	// Positions whose saved state was taken from a page built after the last rebuild.
	private SparseBooleanArray freshStates = new SparseBooleanArray();
	// Pages built before the last rebuild that are not yet destroyed.
	private ArrayList<Object> oldPages = new ArrayList<Object>();

	public PostDetailPagerAdapter(FragmentManager fm, ArrayList<PostItem> postDetails, String currentListType, String keyword, PostDetailFragment.Callback callback) {
		super(fm);
		this.postDetails = postDetails;
		this.currentListType = currentListType;
		this.keyword = keyword;
		this.callback = callback;
	}

	public void setPostDetails(ArrayList<PostItem> postDetails) {
		this.postDetails = postDetails;
		rebuilt = true;
		freshStates.clear();
		oldPages.clear();
		for (int i = 0; i < fragments.size(); i++) {
			oldPages.add(fragments.valueAt(i));
		}
		notifyDataSetChanged();
	}

	public ArrayList<PostItem> getPostDetails() {
		return postDetails;
	}

	/** Null when no page is built at that position. */
	public Fragment getFragmentByPosition(int position) {
		return fragments.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return PostDetailFragment.newInstance(postDetails.get(position), currentListType, keyword, callback);
	}

	@Override
	public int getCount() {
		return postDetails.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (rebuilt && fragments.get(position) != fragment && !freshStates.get(position)) {
			fragment.setInitialSavedState(null);
		}
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		if (!oldPages.remove(object)) {
			freshStates.put(position, true);
		}
		super.destroyItem(container, position, object);
	}
}
