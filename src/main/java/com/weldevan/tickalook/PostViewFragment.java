/*
 * Shows a pull-to-refresh list of looks for one menu filter, loaded from ApiManager in pages of
 * 12, and sends row actions (open detail, tick, comment, share, delete, hashtag) to other screens
 * or to API calls. Every API reply arrives at the single apiCallback, which posts its work through
 * handler and switches on the notification type. isLoadingContent allows at most one index request
 * at a time, postPageNumber picks the page the next request asks for, and newIsTick carries the
 * requested tick state from the button tap to the reply. The index listener is registered in
 * onCreate and released in onDestroy, while the tick, detail and delete reply handlers each remove
 * their own listener.
 */
package com.weldevan.tickalook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.PostBucketListAdapter;
import com.weldevan.tickalook.adapter.PostBucketListAdapter.OnUIChangeListener;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.UpdateLookData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostViewFragment extends BaseFragment implements
		XListView.IXListViewListener {

	/**
	 * Read in onResume: when it is true and this fragment is on screen, the list starts a refresh
	 * and the flag is cleared, so one request to refresh causes one reload. Other classes can set
	 * it because it is public and static.
	 */
	public static boolean toRefresh = false;
	private static final String KEY_CONTENT_POST_DETAILS = "PostViewFragment:Content_PostDetails";
	private static final String KEY_CONTENT_MENU_ITEM = "PostViewFragment:Content_MenuItem";
	
	/**
	 * newIsTick is -1 while no tick request is pending, 1 for a pending tick and 0 for a pending
	 * untick; both tick reply branches read it and then reset it to -1.
	 */
	private int postPageNumber, newIsTick = -1;
	/**
	 * isLoadingContent blocks new index requests until a reply or failure clears it; isRefreshData
	 * marks the pending request as a refresh, so its reply scrolls back to the top.
	 */
	private boolean isLoadingContent, isRefreshData;
	/**
	 * Created in onCreate on the main thread, so the Runnables posted by apiCallback run there and
	 * may touch views.
	 */
	private Handler handler;
	/**
	 * The list the adapter shows. It is saved in onSaveInstanceState and restored in onCreate, and
	 * a null value makes onCreateView start a refresh instead of showing stored items.
	 */
	private ArrayList<PostItem> postDetails;
	private ArrayList<DFPBannerData> bannerList;
	
	private XListView postListView;
	private PostBucketListAdapter postListAdapter;
	private TextView noResultText;
	private CallBack callBack;
	
	private RelativeLayout rootlayout;
	private String menuItem;

	/**
	 * content becomes menuItem, the filter sent with every index request and named in the
	 * no-result message.
	 */
	public static PostViewFragment newInstance(String content, ArrayList<PostItem> postDetails, ArrayList<DFPBannerData> bannerList, CallBack callBack) {
		PostViewFragment fragment = new PostViewFragment();
		fragment.menuItem = content;
		fragment.postDetails = postDetails;
		fragment.bannerList = bannerList;
		fragment.callBack = callBack;

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Values saved by onSaveInstanceState take the place of those given to newInstance; each
		// key is checked, so a missing key leaves its field as it was.
		if ((savedInstanceState != null)) {
			if(savedInstanceState.containsKey(KEY_CONTENT_POST_DETAILS)){
				postDetails = (ArrayList<PostItem>)savedInstanceState.getSerializable(KEY_CONTENT_POST_DETAILS);
			}
			
			if(savedInstanceState.containsKey(KEY_CONTENT_MENU_ITEM)){
				menuItem = (String) savedInstanceState.getSerializable(KEY_CONTENT_MENU_ITEM);
			}
		}

		handler = new Handler();
		postPageNumber = 1;
		// Index replies that arrive after onDestroyView still reach apiCallback until onDestroy,
		// which then skips them because postListView is null.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetLookIndexResponse, apiCallback);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootlayout = new RelativeLayout(getActivity());
		
		postListView = new XListView(getActivity());
		// The list uses the host activity's shared header view, so this fragment needs
		// HomeActivity as its activity; the cast throws otherwise.
		postListView.setHeaderView(((HomeActivity)getActivity()).xListViewHeader);
		postListView.setPullLoadEnable(false);
		postListView.setXListViewListener(this);
		postListView.setSelector(new ColorDrawable(0));
		postListView.setDivider(null);
		postListView.setCacheColorHint(0);
		postListView.setBackgroundColor(0);

		// The adapter outlives the view, since onDestroyView leaves it set, so a recreated view
		// reuses it and only gives it the current postDetails.
		if(postListAdapter == null){
			postListAdapter = new PostBucketListAdapter(getActivity(), this.postDetails, new OnUIChangeListener() {
								
								@Override
								public void postImageOnClick(String lookID, boolean isTick) {
									// Empty ids are ignored. The screen stays disabled until the
									// detail reply: a null item or a failure enables it again,
									// while a found item keeps it disabled and opens the detail
									// page.
									if(!TextUtils.isEmpty(lookID)){
										callEnableDisableView(false);
										self.getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookID, self.getMenuFilterStr(), apiCallback);
									}
								}
								
								@Override
								public void userInfoOnClick(String memberID) {
									if(!TextUtils.isEmpty(memberID)){
										callToProfile(memberID);
									}
								}
								
								@Override
								public void tickBtnToggle(View v, String lookID, boolean isTick) {
									self.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory(GATrackerData.Category_Tick_Untick)
									.setAction(GATrackerData.Action_Tick_Untick)
									.setLabel(null)
									.build());
									
									if(!TextUtils.isEmpty(lookID)){
										String action = isTick ? getString(R.string.action_tick) : getString(R.string.action_untick);
										// Records the requested state so the reply can apply it on
										// success or undo it on failure.
										newIsTick = (isTick) ? 1 : 0;
										// The tick button stays dimmed, and the screen disabled, until
										// ApiTickLookResponse returns, as the adapter holds one row.
										postListAdapter.dimTickBtn(v, true);
										callEnableDisableView(false);
										tickLook(lookID, action);
									}
								}
								
								@Override
								public void commentBtnToggle(String lookID) {
									self.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory(GATrackerData.Category_Click_Comment)
									.setAction(GATrackerData.Action_Click_Comment)
									.setLabel(null)
									.build());
									
									if(!TextUtils.isEmpty(lookID)){
										callEnableDisableView(false);
										toCommentPage(lookID);
									}
								}
								
								@Override
								public void moreBtnOnClick(boolean allowDelete, String lookId, String lookDesc, String lookUrl) {
									self.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory(GATrackerData.Category_Click_More)
									.setAction(GATrackerData.Action_Click_More)
									.setLabel(null)
									.build());
									
									// apiCallback is handed to the host so that replies to actions
									// started from the share panel, such as ApiDeleteLookResponse,
									// reach this fragment.
									callBack.toShowSharePanel(allowDelete, lookId, lookDesc, lookUrl, apiCallback);
								}
								
								@Override
								public void postDeleted(PostItem lookToDelete) {
									self.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory(GATrackerData.Category_Delete_Look)
									.setAction(GATrackerData.Action_Delete_Look)
									.setLabel(null)
									.build());
									
									// Removes the item from the local list and passes the list
									// back to the adapter, so rows are rebuilt without a new
									// request.
									postDetails.remove(lookToDelete);
									postListAdapter.setElements(postDetails);
								}
								
								@Override
								public void hashTagOnClick(String keyword) {
									Intent intent = new Intent(self, HashTagGalleryActivity.class);
									intent.putExtra("EXTRA_INTENT_HASHTAG_KEY", keyword);
									
									callStartActFromRight(intent);
								}
			});
			postListAdapter.enableAutoMeasure(GeneralUtils.getScreenSize()[0]);
			
			// Banners are passed only when the list is non-empty; later lists arrive through
			// setBannerList.
			if(bannerList != null && bannerList.size() > 0){
				postListAdapter.setBannerList(this.menuItem, bannerList);
			}
		}else{
			postListAdapter.setElements(this.postDetails);
		}

		postListView.setAdapter(postListAdapter);
		
		if(this.postDetails != null){
			isLoadingContent = false;
			restoreLoadingStatus();
			// Works out the next page from the items already held, at 12 per page. For example, 25
			// items gives ceil(25/12)=3, so page 4 comes next; 24 items gives 2+1=3.
			postPageNumber = ((int) Math.ceil((float)(this.postDetails.size()) / 12f)) + 1;
		}else{
			((HomeActivity)getActivity()).xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
			// No items yet, so the header is shown at its refreshing height and the list begins a
			// refresh.
			postListView.startRefresh();
		}
		
		this.rootlayout.addView(postListView);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Centers the no-result message over the list; setNoResultText("") below starts it hidden.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		noResultText = new TextView(getActivity());
		noResultText.setLayoutParams(layoutParams);
		noResultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		noResultText.setTextColor(Color.BLACK);
		noResultText.setGravity(Gravity.CENTER);
		setNoResultText("");
		this.rootlayout.addView(noResultText);
		
		return rootlayout;
	}

	/**
	 * Stores the list and passes it, with the current menu item, to the adapter if one exists;
	 * otherwise onCreateView passes it when it builds the adapter.
	 */
	public void setBannerList(ArrayList<DFPBannerData> data){
		this.bannerList = data;
		
		if(postListAdapter != null){
			postListAdapter.setBannerList(this.menuItem, data);
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void setNoResultText(String filter){
		if(noResultText != null){
			if(TextUtils.isEmpty(filter)){
				noResultText.setVisibility(View.GONE);
			}else{
				noResultText.setText(String.format(getString(R.string.no_result), filter.toUpperCase()));
				noResultText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void resetHeader(){
		if(postListView != null){
			postListView.resetHeaderHeight(true);
		}
	}
	
	/**
	 * Applies edits made on other screens and stored in AppSession, then clears them so each is
	 * applied once: row updates are reset to null, and the comment count uses -1 to mean nothing
	 * pending. Before the adapter exists, pending values stay in AppSession.
	 */
	public void refreshContent(){
		if(postListAdapter != null){
			HashMap<String, UpdateLookData> updateLookDataArr = AppSession.getUpdateLookDataArr();
			
			if(updateLookDataArr != null && updateLookDataArr.size() > 0){
				AppSession.setUpdateLookDataArr(null);
				postListAdapter.updateRow(updateLookDataArr);
			}
			
			int cmtCount = AppSession.getUpdateCommentCount();
			
			if(cmtCount > -1){
				AppSession.setUpdateCommentCount(-1);
				postListAdapter.updateRowComment(cmtCount);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Enables the screen again after tap handlers disabled it before leaving for another page
		// or waiting on a reply.
		callEnableDisableView(true);
		
		// Pending updates and the refresh flag are used only while self.atPostViewFragment() is
		// true; otherwise they wait for a later resume.
		if(self.atPostViewFragment()){
			refreshContent();
		}
		
		if(toRefresh && self.atPostViewFragment()){
			((HomeActivity)getActivity()).xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
			postListView.startRefresh();
			toRefresh = false;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Without the view reference, later index replies skip their UI work; clearing
		// isLoadingContent lets the next view start its own request.
		postListView = null;
		isLoadingContent = false;
		restoreLoadingStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters apiCallback from ApiManager as the fragment ends, matching the registration
		// in onCreate.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_CONTENT_POST_DETAILS, this.postDetails);
		outState.putSerializable(KEY_CONTENT_MENU_ITEM, this.menuItem);
        super.onSaveInstanceState(outState);
	}
	
	/**
	 * A null list is ignored, so the current items stay.
	 */
	public void setPostDetails(ArrayList<PostItem> postList){
		if(postList != null){
			this.postDetails = postList;
			
			if(postListAdapter != null){
				postListAdapter.setElements(this.postDetails);
			}
		}
	}
	
	/**
	 * Switches the filter and reloads from the top; the view must exist, because postListView is
	 * used without a null check.
	 */
	public void changeTypeRefreshData(String menuItem){
		this.menuItem = menuItem;
		
		((HomeActivity)getActivity()).xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
		postListView.startRefresh();
	}
	
	/**
	 * Asks for page postPageNumber of menuItem, 12 items per page. The flag stays set until the
	 * index reply or failure clears it, so calls made in the meantime do nothing.
	 */
	private void getLookIndex() {
		if(!isLoadingContent){
			isLoadingContent = true;
			
			ApiManager.sharedInstance().getLookIndex(self, ApiNotification.ApiGetLookIndexResponse, this.menuItem, String.valueOf(this.postPageNumber), String.valueOf(12));
		}
	}

	private void refreshData() {
		// A refresh restarts from page 1. One made while a page loads is dropped; that page's
		// reply stops the indicator.
		if(isLoadingContent){
			return;
		}
		postPageNumber = 1;
		isRefreshData = true;
		getLookIndex();
	}

	/**
	 * Asks for postPageNumber, which each non-empty index reply has moved up by one.
	 */
	private void loadMoreData() {
		getLookIndex();
	}
	
	/**
	 * The tick listener is added before the request so its reply is not missed; both reply
	 * branches remove it again.
	 */
	private void tickLook(String lookID, String action){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiTickLookResponse, apiCallback);
		ApiManager.sharedInstance().tickLook(self, ApiManager.sharedInstance().token, lookID, action);
	}
	
	@Override
	public void onRefresh() {
		refreshData();
		
		self.getTracker().send(new HitBuilders.EventBuilder()
		.setCategory(GATrackerData.Category_Refresh_Data)
		.setAction(GATrackerData.Action_Refresh_Data)
		.setLabel(null)
		.build());
	}
	
	@Override
	public void onLoadMore() {
		loadMoreData();
		
		self.getTracker().send(new HitBuilders.EventBuilder()
		.setCategory(GATrackerData.Category_Load_More)
		.setAction(GATrackerData.Action_Load_More)
		.setLabel(null)
		.build());
	}

	@Override
	public boolean onListViewScrollUp() {
		return true;
	}

	@Override
	public boolean onListViewScrollDown() {
		return true;
	}

	@Override
	public boolean isTopBarHide() {
		return false;
	}

	/**
	 * Stops any refresh or load-more indicator and decides whether pulling up may load more.
	 * Load-more is on when the count is a nonzero multiple of 12, meaning the last page was full
	 * (24 yes, 25 no), and it is also on for an empty list. For any other count, including a null
	 * list, the shared header height goes back to 0.
	 */
	private void restoreLoadingStatus() {
		if(postListView != null){
			if (postListView.isRefreshing()) {
				postListView.stopRefresh();
			}
			
			if (postListView.isLoadingMore()) {
				postListView.stopLoadMore();
			}
			
			if (postDetails != null && postDetails.size() >= 12 && postDetails.size()%12 == 0) {
				postListView.setPullLoadEnable(true);
			} else {
				postListView.setPullLoadEnable(false);
			}
			
			if(postDetails != null && postDetails.size() <= 0){
				postListView.setPullLoadEnable(true);
			}else{
				((HomeActivity)getActivity()).xListViewHeader.setVisiableHeight(0);
			}
		}
	}

	private void toCommentPage(String lookID){
		Intent intent = new Intent(self, CommentViewActivity.class);
		intent.putExtra("EXTRA_INTENT_LOOK_ID_KEY", lookID);
		
		callStartActFromBottom(intent);
	}
	
	/**
	 * One callback serves every request this fragment makes; each method posts to handler, so the
	 * switch runs on the main thread.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> info) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object success, Map<String, Object> info) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
					case ApiGetLookIndexResponse:
						// Once the view is gone, the whole reply is skipped.
						if(postListView != null){
							HashMap<String, ArrayList<PostItem>> response = (HashMap<String, ArrayList<PostItem>>) success;
	
							ArrayList<PostItem> postArr = response.get("list");
	
							if (postArr != null && postArr.size() > 0) {
								setNoResultText("");
								// The reply's list takes the place of postDetails rather than
								// being added to it. The page number moves up only when items came
								// back.
								setElements(postArr);
								
								postPageNumber++;
							}else{
								// An empty or missing list clears the rows and shows the no-result
								// message with the current menuItem.
								setNoResultText(menuItem);
								setElements(new ArrayList<PostItem>());
							}
							
							if (isRefreshData) {
								// After a refresh the list scrolls back to the first row below the
								// header.
								postListView.setSelectionAfterHeaderView();
								isRefreshData = false;
							}
							
							isLoadingContent = false;
							restoreLoadingStatus();
						}
						break;
					case ApiGetLookDetailResponse:
						callBack.hideProgresssBar();
						
						// Removing the listener after one reply means each tap on a look handles
						// exactly one detail reply.
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
						PostItem postToView = (PostItem) success;
						
						if(postToView != null){
							callEnableDisableView(false);
							callToPostDetailPage(postToView, self.getMenuFilterStr(), "");
						} else {
							callEnableDisableView(true);
						}
						break;
					case ApiTickLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiTickLookResponse, apiCallback);
						
						// Applies the requested state; for example, newIsTick 1 gives
						// setTick(true, true). ProfileFragment.toRefresh asks the profile list to
						// reload the next time it checks.
						if(newIsTick > -1){
							boolean isTick = newIsTick == 0 ? false : true;
							postListAdapter.setTick(true, isTick);
							ProfileFragment.toRefresh = true;
						}
						newIsTick = -1;
						
						callEnableDisableView(true);
						break;
					case ApiDeleteLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiDeleteLookResponse, apiCallback);
						callBack.hideProgresssBar();
						ProfileFragment.toRefresh = true;
						// The delete is confirmed, so the adapter drops its row and the profile
						// list is marked for reload.
						postListAdapter.toDeleteRow();
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, final ApiManager.ApiStatus status, Map<String, Object> info) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						case ApiGetLookIndexResponse:
							// Clearing the flag lets a later pull try again; the page number is
							// left unchanged.
							isLoadingContent = false;
							restoreLoadingStatus();
							break;
						case ApiGetLookDetailResponse:
							callBack.hideProgresssBar();
							
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							callEnableDisableView(true);
							break;
						case ApiTickLookResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiTickLookResponse, apiCallback);
							
							if(newIsTick > -1){
								// The opposite of the requested state goes to the adapter with
								// false; for example, a failed tick (newIsTick 1) gives
								// setTick(false, false).
								boolean isTick = newIsTick == 0 ? true : false;
								postListAdapter.setTick(false, isTick);
							}
							newIsTick = -1;
							
							callEnableDisableView(true);
							break;
						case ApiDeleteLookResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiDeleteLookResponse, apiCallback);
							
							callBack.hideProgresssBar();
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};
	
	/**
	 * Implemented by the host: it shows the share panel for a look and hides the progress bar once
	 * a detail or delete reply arrives.
	 */
	public interface CallBack{
		public void toShowSharePanel(boolean allowDelete, final String lookId, final String lookDesc, final String lookUrl, ApiManager.Callback apiCallback);
		public void hideProgresssBar();
	}

	/**
	 * Replaces the stored list. The adapter is updated only while the fragment is attached;
	 * otherwise the list is kept for onCreateView to pass on.
	 */
	private void setElements(ArrayList<PostItem> postArr){
		this.postDetails = postArr;
		
		if(isAdded() && postListAdapter != null){
			postListAdapter.setElements(this.postDetails);
		}
	}
}
