/*
 * Base class for the app's fragments. It binds each fragment to its host activity, which must be a
 * BaseFragmentActivity that also implements OnFragmentCallBackListener, and passes every
 * navigation, API and UI request to that listener. The static self field holds a single activity
 * shared by all fragments at once. onAttach and onResume point it at the current host, and
 * onDetach clears it only when that host is going away. The helpers work only between onAttach and
 * onDetach, because the listener is set in onAttach.
 */
package com.weldevan.tickalook;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.PostItem;

public class BaseFragment extends Fragment{
	/**
	 * Shared by every fragment and read by subclasses as their context; CropProfilePhotoFragment,
	 * for example, decodes its image and builds views with it. It points to whichever host
	 * attached or resumed last.
	 */
	public static BaseFragmentActivity self;
	
	/**
	 * Null until onAttach, so any helper below throws NullPointerException if it is used before
	 * the fragment is attached.
	 */
	private OnFragmentCallBackListener callBackListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Both casts must succeed, and a host of the wrong type becomes a ClassCastException that
		// names the activity. If only the second cast fails, self has already been set to that
		// host.
		try {
			self = (BaseFragmentActivity) activity;
			callBackListener = (OnFragmentCallBackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement OnArticleSelectedListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A screen opened over this one took self, and clears it when it finishes.
		self = (BaseFragmentActivity) getActivity();
	}
	
	@Override
	public void onDetach() {
		Activity activity = getActivity();
		// self is cleared only when it still points to this host and that host is finishing or
		// being recreated. A host that merely stops keeps it, and a newer screen that has taken
		// self is left alone.
		if (activity != null && self == activity
				&& (activity.isFinishing() || activity.isChangingConfigurations())) {
			self = null;
		}
		super.onDetach();
	}
	
	protected void setBackBtn(View v) {
		// Layouts without a back_btn view are skipped, so any fragment may call this.
		ImageButton backBtn = (ImageButton) v.findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Calls the host's onBackPressed, so the tap acts exactly like the device back
					// key.
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	protected void callGetSuggestUser(String keyword, String page, String per_page, final ApiManager.Callback apiCallback) {
		// Each helper below passes its arguments unchanged to the host listener, and the host
		// decides how the request is carried out.
		callBackListener.callGetSuggestUser(keyword, page, per_page, apiCallback);
	}
	
	protected void callFollowUser(String action, String memberId, String status, final ApiManager.FollowUserCallBack callback, final ApiManager.Callback apiCallback) {
		callBackListener.callFollowUser(action, memberId, status, callback, apiCallback);
	}
	
	protected void callGetUserFollowers(String memberId, String curMemberId, String per_page, final ApiManager.Callback apiCallback) {
		callBackListener.callGetUserFollowers(memberId, curMemberId, per_page, apiCallback);
	}
	
	protected void callGetUserFollowing(String memberId, String curMemberId, String per_page, final ApiManager.Callback apiCallback) {
		callBackListener.callGetUserFollowing(memberId, curMemberId, per_page, apiCallback);
	}
	
	protected void callEnableDisableView(boolean enable) {
		callBackListener.callEnableDisableView(enable);
	}
	
	protected void callStartActFromRight(Intent intent) {
		callBackListener.callStartActFromRight(intent);
	}
	
	protected void callStartActFromBottom(Intent intent) {
		callBackListener.callStartActFromBottom(intent);
	}
	
	protected void callAddFragment(Fragment fragment) {
		callBackListener.callAddFragment(fragment);
	}
	
	protected void callReplaceFragmentFromBottom(Fragment fragment, boolean newFragment) {
		callBackListener.callReplaceFragmentFromBottom(fragment, newFragment);
	}
	
	protected void callReplaceFragmentFromRight(Fragment fragment, boolean newFragment) {
		callBackListener.callReplaceFragmentFromRight(fragment, newFragment);
	}
	
	protected void callToGalleryView(String title, String keyword, String memberId, LooksGalleryActivity.LookMode mode, String tagId) {
		callBackListener.callToGalleryView(title, keyword, memberId, mode, tagId);
	}
	
	protected void callToUserListView(String title, String id, UserListActivity.ListMode mode) {
		callBackListener.callToUserListView(title, id, mode);
	}
	
	protected void callToProfile(String memberId) {
		callBackListener.callToProfile(memberId);
	}
	
	protected void callToPostDetailPage(PostItem item, String type, String typeId) {
		callBackListener.callToPostDetailPage(item, type, typeId);
	}
	
	protected void showOrHideTopBar(boolean flag) {
		callBackListener.showOrHideTopBar(flag);
	}
	
	protected void callToArticleDetail(String articleLink) {
		callBackListener.callToArticleDetail(articleLink);
	}
	
	/**
	 * The contract the host activity fulfils; adding a method here requires each implementing
	 * activity to add it too.
	 */
	public interface OnFragmentCallBackListener {
		public void callGetSuggestUser(String keyword, String page, String per_page, final ApiManager.Callback apiCallback);
		
		public void callFollowUser(String action, String memberId, String status, final ApiManager.FollowUserCallBack callback, final ApiManager.Callback apiCallback);
		
		public void callGetUserFollowers(String memberId, String curMemberId, String per_page, final ApiManager.Callback apiCallback);
		
		public void callGetUserFollowing(String memberId, String curMemberId, String per_page, final ApiManager.Callback apiCallback);
		
		public void callEnableDisableView(boolean enable);
		
		public void callStartActFromRight(Intent intent);
		
		public void callStartActFromBottom(Intent intent);
		
		public void callAddFragment(Fragment fragment);
		
		public void callReplaceFragmentFromBottom(Fragment fragment, boolean newFragment);
		
		public void callReplaceFragmentFromRight(Fragment fragment, boolean newFragment);
		
		public void callToGalleryView(String title, String keyword, String memberId, LooksGalleryActivity.LookMode mode, String tagId);
		
		public void callToUserListView(String title, String id, UserListActivity.ListMode mode);
		
		public void callToProfile(String memberId);
	
		public void callToPostDetailPage(PostItem item, String type, String typeId);
		
		public void showOrHideTopBar(boolean flag);

		public void callToArticleDetail(String articleLink);
	}
}
