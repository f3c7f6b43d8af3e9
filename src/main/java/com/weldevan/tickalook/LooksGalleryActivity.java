/*
 * Shows a paged, pull-to-refresh list of looks for one of five modes picked from intent extras,
 * and opens a look's detail page when a row is tapped. onCreate checks the extras, sends one
 * analytics screen view, builds an XListView around a LookBucketListAdapter inside the
 * realtabcontent frame and starts a refresh. The list view's onRefresh and onLoadMore go through
 * getAPIData, which picks the request by lookType; each request sets isLoadingContent and
 * registers apiCallback for its own notification. The callback posts to the main-thread handler,
 * unregisters itself, stores total, passes the page to the adapter, advances page and calls
 * restoreLoadingStatus to reset the list's indicators.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.adapter.LookBucketListAdapter.Listener;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.api.ApiManager.Callback;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListView.IXListViewListener;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LooksGalleryActivity extends BaseFragmentActivity implements IXListViewListener{
	
	// intent extra key
	public static final String EXTRA_INTENT_LIST_TYPE_KEY = "EXTRA_INTENT_LIST_TYPE_KEY";
	/**
	 * Required member id extra; onCreate finishes the activity when it is missing or empty.
	 */
	public static final String EXTRA_INTENT_MEMBER_ID_KEY = "EXTRA_INTENT_LOOKS_ARR_KEY";
	public static final String EXTRA_INTENT_LOOK_TYPE_KEY = "EXTRA_INTENT_LOOK_TYPE_KEY";
	public static final String EXTRA_INTENT_TITLE_KEY = "EXTRA_INTENT_TITLE_KEY";
	/**
	 * Read only in RELATED_LOOK mode and passed to getRelatedLooks with every page request.
	 */
	public static final String EXTRA_INTENT_EXCLUDE_LOOK_ID_KEY = "EXTRA_INTENT_EXCLUDE_LOOK_ID_KEY"; 
	

	// field
	private int total = 0;
	/**
	 * Next page to request, starting at 1; onRefresh resets it to 1, and it grows only when a
	 * response carries at least one item.
	 */
	private int page = 1;
	/**
	 * Page size, sent as the string "20" with every list request.
	 */
	private final int offset = 20;
	private XListViewHiddenHeader xListViewHeader;
	private XListView listView;
	private LookBucketListAdapter adapter;
	private ArrayList<PostItem> list;
	private String memberId;
	private String excludeLookId;
	private String currentListType;
	/**
	 * When true, the next non-empty page clears the adapter before its rows are set, so a refresh
	 * replaces the list.
	 */
	private boolean isRefresh;
	/**
	 * Allows one list request at a time; set by each get* method and cleared on both the success
	 * and the failure path.
	 */
	private boolean isLoadingContent;
	/**
	 * Ensures the bottom margin footer is added to the list view only once.
	 */
	private boolean hasMarginFooter;
	private Handler handler;
	
	// enum
	public enum LookMode {
		USER_LOOK,
		USER_TICKED_LOOK,
		RELATED_LOOK,
		MOST_TICKED_LOOK,
		EDITORS_PICK_LOOK
	}
	/**
	 * Set from the intent; selects the endpoint, the analytics screen, and whether memberId is
	 * passed on to the detail page.
	 */
	private LookMode lookType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		String titleStr = getIntent().getStringExtra(EXTRA_INTENT_TITLE_KEY);
		// getSerializableExtra returns null when the extra is absent, which ends the activity
		// before any view is built.
		lookType = (LookMode) getIntent().getSerializableExtra(EXTRA_INTENT_LOOK_TYPE_KEY);
		if (lookType == null) {
			self.finish();
			return;
		} else {
			memberId =  getIntent().getStringExtra(EXTRA_INTENT_MEMBER_ID_KEY); 
			if (TextUtils.isEmpty(memberId)) {
				self.finish();
				return;
			} else {
				currentListType = getIntent().getStringExtra(EXTRA_INTENT_LIST_TYPE_KEY);
				if (TextUtils.isEmpty(currentListType)) {
					self.finish();
					return;
				}
				// Compares with the logged-in member so analytics can tell a user's own profile
				// from another user's.
				boolean isSelfProfile = memberId.equals(AppSession.sharedInstance().userInfo().memberId);
				trackUserLookGA(isSelfProfile ? GATrackerData.Self : GATrackerData.Other_User);
				trackGA();
				if (lookType == LookMode.RELATED_LOOK)
					excludeLookId = getIntent().getStringExtra(EXTRA_INTENT_EXCLUDE_LOOK_ID_KEY);
				handler = new Handler();
				setContentView(R.layout.activity_user_listview);
				// init top bar view
				initTobBar();
				setTopBarView(ButtonMode.IconBtn, R.string.back_icon, new OnClickListener() {
					@Override
					public void onClick(View v) {
						finishActivity();
					}
				}, MenuMode.Text, titleStr, ButtonMode.Null, null, null);
				// init data source;
				list = new ArrayList<PostItem>();
				// init xlistview
				xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);
				// Pull-to-load starts disabled; restoreLoadingStatus turns it on only after a
				// response shows that more rows exist than are loaded.
				listView = new XListView(self);
				listView.setPullLoadEnable(false);
				listView.setHeaderView(xListViewHeader);
				listView.setXListViewListener(this);
				// Transparent selector, no divider and no cache colour hint, so only the adapter's
				// bucket views are drawn.
				listView.setSelector(new ColorDrawable(0));
				listView.setDivider(null);
				listView.setCacheColorHint(0);
				listView.setBackgroundColor(0);
				// init Adapter
				if (adapter == null) {
					// A tap fetches the look's detail, answered as ApiGetLookDetailResponse;
					// memberId is sent only for the three member-scoped modes, and an empty string
					// is sent otherwise.
					adapter = new LookBucketListAdapter(self, list, new Listener() {
						
						@Override
						public void onItenClick(String lookId) {
							if (!TextUtils.isEmpty(lookId)) 
								getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookId, currentListType, 
										((lookType == LookMode.USER_LOOK || lookType == LookMode.USER_TICKED_LOOK || lookType == LookMode.RELATED_LOOK) ? memberId : ""), apiCallback);
						}
					});
					// 10 dp is converted to pixels for the space around each bucket.
					adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10));
				} else {
					adapter.setElements(list);
				}
				listView.setAdapter(adapter);
				// attach list view and start the first load
				FrameLayout container = (FrameLayout) findViewById(R.id.realtabcontent);
				container.setPadding(0, 0, 0, 0);
				container.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// The hidden header is opened to its refreshing height so the loading indicator
				// shows during the first load; restoreLoadingStatus collapses it again.
				xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
				listView.startRefresh();
			}
		}
	}
	
	/**
	 * Covers the three modes that are not tied to a member; the two member modes are handled in
	 * trackUserLookGA, so each mode sends exactly one screen view.
	 */
	private void trackGA() 
	{
		if (lookType == LookMode.RELATED_LOOK) {
			// Google analytics
			getTracker().setScreenName(GATrackerData.View_Related_Looks);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (lookType == LookMode.MOST_TICKED_LOOK) {
			getTracker().setScreenName(GATrackerData.View_Most_Ticked);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (lookType == LookMode.EDITORS_PICK_LOOK) {
			getTracker().setScreenName(GATrackerData.View_Editors);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} 
	}
	
	/**
	 * The screen name is memberType followed by the mode's suffix, for example Self plus
	 * View_My_Look_I for a user viewing their own looks.
	 */
	private void trackUserLookGA(String memberType) 
	{
		if (lookType == LookMode.USER_LOOK) {
			// Google analytics
			getTracker().setScreenName(memberType + GATrackerData.View_My_Look_I);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (lookType == LookMode.USER_TICKED_LOOK) {
			getTracker().setScreenName(memberType + GATrackerData.View_My_Ticks_I);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} 
	}
	
	/**
	 * MOST_TICKED_LOOK and EDITORS_PICK_LOOK share the look index endpoint and differ only in the
	 * filter string taken from resources.
	 */
	private void getAPIData() 
	{
		if (lookType == LookMode.USER_LOOK) {
			getUserLook();
		} else if (lookType == LookMode.USER_TICKED_LOOK) {
			getUserTickedLook();
		} else if (lookType == LookMode.RELATED_LOOK) {
			getRelatedLook();
		} else if (lookType == LookMode.MOST_TICKED_LOOK) {
			getLookIndex(self.getString(R.string.filter_most_ticked));
		} else if (lookType == LookMode.EDITORS_PICK_LOOK) {
			getLookIndex(self.getString(R.string.filter_editor_pick));
		}
	}
	
	/**
	 * Each get* method follows the same pattern: a call made while a request is running does
	 * nothing, and the listener is added only for this request and removed when its answer
	 * arrives.
	 */
	private void getUserLook() 
	{
		if (!isLoadingContent) {
			isLoadingContent = true;
			// ask for new feed data
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetUserLooksResponse, apiCallback);
			ApiManager.sharedInstance().getUserLook(self, memberId, String.valueOf(page), String.valueOf(offset));
		}
	}
	
	private void getUserTickedLook() 
	{
		if (!isLoadingContent) {
			isLoadingContent = true;
			// ask for new feed data
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetTickedLooksResponse, apiCallback);
			ApiManager.sharedInstance().getUserTickedLook(self, memberId, String.valueOf(page), String.valueOf(offset));
		}
	}
	
	private void getRelatedLook() 
	{
		if (!isLoadingContent) {
			isLoadingContent = true;
			// ask for new feed data
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetRelatedLooksResponse, apiCallback);
			ApiManager.sharedInstance().getRelatedLooks(self, memberId, String.valueOf(page), String.valueOf(offset), excludeLookId);
		}
	}
	
	private void getLookIndex(String filter)
	{
		if (!isLoadingContent) {
			isLoadingContent = true;
			// ask for new feed data
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetLookResponse, apiCallback);
			// The index call also takes the notification type, which must match the one registered
			// just above so apiCallback receives the answer.
			ApiManager.sharedInstance().getLookIndex(self, ApiNotification.ApiGetLookResponse, filter, String.valueOf(page), String.valueOf(offset));
		}
	}
	
	/**
	 * Runs after every list response, success or failure. It stops both indicators and enables
	 * pull-to-load only when 0 < rows < total; for example, total 45 with 40 rows enables it,
	 * while 45 rows or an empty list disables it and adds the margin footer.
	 */
	private void restoreLoadingStatus() {
		if (listView != null) {
			if (listView.isRefreshing()) 
				listView.stopRefresh();
			
			if (listView.isLoadingMore()) 
				listView.stopLoadMore();
			
			if (adapter != null) {
            	if (adapter.getCount() > 0 && adapter.getCount() < total)
            		listView.setPullLoadEnable(true);
            	else {
            		listView.setPullLoadEnable(false);
            		// The flag stops a second footer from being stacked when several responses end
            		// with no more pages.
            		if (!hasMarginFooter) {
            			listView.addFooterView(GeneralUtils.marginForListView(self, 10));
            			hasMarginFooter = true;
            		}
            	}
            }
			// Collapses the header that onCreate opened for the first load.
			if (xListViewHeader != null)
				xListViewHeader.setVisiableHeight(0);
		}
	}
	
	/**
	 * Keeps the latest page as list and hands it to the adapter. isRefresh is cleared here, so
	 * only the first non-empty page after a refresh clears the adapter.
	 */
	private void setElements(ArrayList<PostItem> list) 
	{
		this.list = list;
		if (adapter != null) {
			if (isRefresh) {
				isRefresh = false;
				adapter.clearAll();
			}
			adapter.setElements(list);
		}
	}

	@Override
	public void onRefresh() {
		// A refresh that arrives while another request runs is dropped; the running request
		// stops the refresh indicator when it finishes.
		if (isLoadingContent)
			return;
		// A refresh starts again from page 1; getAPIData reads page when it builds the request.
		page = 1;
		isRefresh = true;
		getAPIData();
		// Google analytics
		self.getTracker().send(new EventBuilder().setCategory(GATrackerData.Category_Refresh_Data)
                .setAction(GATrackerData.Action_Refresh_Data)
                .setLabel(null)
                .build());
	}

	@Override
	public void onLoadMore() {
		// While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
		isRefresh = (page == 1);
		// Does nothing if a request is already running, because each get* method checks
		// isLoadingContent.
		getAPIData();
		// Google analytics
		self.getTracker().send(new EventBuilder().setCategory(GATrackerData.Category_Load_More)
                .setAction(GATrackerData.Action_Load_More)
                .setLabel(null)
                .build());
	}
	
	/**
	 * Scroll callbacks are not used here; both return false.
	 */
	@Override
	public boolean onListViewScrollUp() 
	{
		return false;
	}
	
	@Override
	public boolean onListViewScrollDown() 
	{
		return false;
	}
	
	@Override
	public boolean isTopBarHide() 
	{
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the views that were disabled just before the detail page was opened.
		enableDisableView(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes every listener registered for apiCallback, so no response reaches this activity
		// after it is destroyed.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
	}
	
	/****************************************  API call back *******************************************/
	Callback apiCallback = new Callback() {

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) 
		{
		}

		@Override
		public void onApiCallSuccess(ApiNotification type, Object object, Map<String, Object> apiParams)
		{
			// The handler was created on the main thread in onCreate, so the fields and views are
			// updated there whatever thread delivers the callback.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
					case ApiGetLookResponse:
						// get look
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookResponse, apiCallback);
						HashMap<String, Object> resultsLook = (HashMap<String, Object>)object;
						String totalStr = (String)resultsLook.get("total");
						// A missing or empty total counts as 0; a non-numeric string makes
						// Integer.valueOf throw.
						total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr).intValue();
						ArrayList<PostItem> looksList =  (ArrayList<PostItem>) resultsLook.get("list");
						// An empty or missing list leaves the rows and page unchanged, so the next
						// load asks for the same page again.
						if (looksList != null && looksList.size() > 0) {
							setElements(looksList);
							page++;
						}
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					// The three remaining list responses follow the same steps as
					// ApiGetLookResponse, each removing its own listener.
					case ApiGetUserLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserLooksResponse, apiCallback);
						HashMap<String, Object> results = (HashMap<String, Object>)object;
						String totals = (String)results.get("total");
						total = TextUtils.isEmpty(totals) ? 0 : Integer.valueOf(totals).intValue();
						ArrayList<PostItem> userList =  (ArrayList<PostItem>) results.get("list");
						if (userList != null && userList.size() > 0) {
							setElements(userList);
							page++;
						}
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetRelatedLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetRelatedLooksResponse, apiCallback);
						HashMap<String, Object> resultsRelated = (HashMap<String, Object>)object;
						String totalsRelated = (String)resultsRelated.get("total");
						total = TextUtils.isEmpty(totalsRelated) ? 0 : Integer.valueOf(totalsRelated).intValue();
						ArrayList<PostItem> relatedList =  (ArrayList<PostItem>) resultsRelated.get("list");
						if (relatedList != null && relatedList.size() > 0) {
							setElements(relatedList);
							page++;
						}
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetTickedLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetTickedLooksResponse, apiCallback);
						HashMap<String, Object> resultsTicked = (HashMap<String, Object>)object;
						String totalTicked = (String)resultsTicked.get("total");
						total = TextUtils.isEmpty(totalTicked) ? 0 : Integer.valueOf(totalTicked).intValue();
						ArrayList<PostItem> TickedList =  (ArrayList<PostItem>) resultsTicked.get("list");
						if (TickedList != null && TickedList.size() > 0) {
							setElements(TickedList);
							page++;
						}
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
						PostItem selectedPostItem = (PostItem) object;
						if (selectedPostItem != null) {
							// Views stay disabled while the detail page opens and are turned back
							// on in onResume.
							enableDisableView(false);
							toPostDetailPage(selectedPostItem, currentListType, ((lookType == LookMode.USER_LOOK || lookType == LookMode.USER_TICKED_LOOK || lookType == LookMode.RELATED_LOOK) ? memberId : ""));
						}
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(ApiNotification type, ApiStatus status, Map<String, Object> apiParams)
		{
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
					// On failure only the guard and the indicators are reset; page and rows stay
					// as they were, so a retry requests the same page.
					case ApiGetLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookResponse, apiCallback);
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetUserLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserLooksResponse, apiCallback);
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetRelatedLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetRelatedLooksResponse, apiCallback);
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetTickedLooksResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetTickedLooksResponse, apiCallback);
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					// A failed detail request only hides the progress dialog and unregisters; no
					// page is opened.
					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public boolean doPrepareProgressDialog() 
		{
			return true;
		}
		
	};

}
