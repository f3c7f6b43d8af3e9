/*
 * Shows a paged list of looks for one party hashtag, using the party id and tag passed in the
 * launching intent. onCreate checks both extras, builds an XListView inside the layout's content
 * frame with a hidden pull header and a text header, then starts a refresh. onRefresh and
 * onLoadMore both go through search, which uses isLoadingContent to allow only one request at a
 * time and registers apiCallback for the search response. Responses are posted to a handler made
 * in onCreate; the search result sets total, the header text and the adapter rows, advances page
 * and restores the pull states. Tapping an item requests the look detail through the same
 * callback, which opens the post detail page or re-enables the UI.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListView.IXListViewListener;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PartiesActivity extends BaseFragmentActivity implements IXListViewListener{
	// put data
	public static final String EXTRA_INTENT_PARTY_ID_KEY 	= "EXTRA_INTENT_PARTY_ID_KEY";
	/**
	 * Both extras are required: onCreate finishes the activity without building any views if
	 * either is empty.
	 */
	public static final String EXTRA_INTENT_PARTY_TAG_KEY 	= "EXTRA_INTENT_PARTY_TAG_KEY";
	
	private String partyId = null;
	private String partyTag = null;
	
	private Handler handler = null;
	
	// view
	private XListView partiesListView = null;
	private XListViewHiddenHeader xListViewHeader = null;
	
	private FontTextView titleTxt = null;
	private LinearLayout headerTxtLayout = null;
	private FontTextView totalTxt = null;
	
	private LookBucketListAdapter adapter = null;
	
	// data
	private int total = 0;
	/**
	 * True from the moment search sends a request until its success or failure callback runs;
	 * while set, further search calls are ignored.
	 */
	private boolean isLoadingContent = false;
	/**
	 * When true, the next non-empty result clears the adapter before adding rows, so page 1
	 * replaces the list instead of extending it.
	 */
	private boolean isRefresh = false;
	/**
	 * One-based page number sent with each search; it only advances after a successful search
	 * response.
	 */
	private int page = 1;
	/**
	 * Page size sent with every search, so each page asks for 20 looks.
	 */
	private final int offset = 20;
	
	// data
	private ArrayList<PostItem> postList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// GA
		getTracker().setScreenName(GATrackerData.View_Parties_Look);		            	
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        
		partyId = getIntent().getStringExtra(EXTRA_INTENT_PARTY_ID_KEY);
		
		// Finishing here skips setContentView and handler creation, so no callback or list code
		// runs for an invalid launch.
		if (TextUtils.isEmpty(partyId)) {
			self.finish();
		} else {
			
			partyTag = getIntent().getStringExtra(EXTRA_INTENT_PARTY_TAG_KEY);
			
			if (TextUtils.isEmpty(partyTag)) {
				self.finish();
			} else {
				
				handler = new Handler();
				
				setContentView(R.layout.fragment_xlistview_with_hidden_header);
				
				xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);
				
				initTobBar();
				setTopBarView(ButtonMode.IconBtn, R.string.back_icon, new OnClickListener() {
					public void onClick(View v) {
						// finish this activity
						finishActivity();
					}
				}, MenuMode.Text, getString(R.string.parties), ButtonMode.Null, null, null);

				FrameLayout contentView = (FrameLayout) findViewById(R.id.listview_content);
				
				// The list is built in code and added to the layout's frame, with the hidden
				// header from the layout attached to it.
				partiesListView = new XListView(self);
				partiesListView.setHeaderView(xListViewHeader);
				// Load more stays off until restoreLoadingStatus sees fewer rows than the reported
				// total.
				partiesListView.setPullLoadEnable(false);
				partiesListView.setXListViewListener(this);
				partiesListView.setSelector(new ColorDrawable(0));
				partiesListView.setDivider(null);
				partiesListView.setCacheColorHint(0);
				partiesListView.setBackgroundColor(Color.TRANSPARENT);
				
				contentView.addView(partiesListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				
				if (adapter == null) {
					adapter = new LookBucketListAdapter(self, postList, new LookBucketListAdapter.Listener() {
						// A tapped post disables the UI until the detail callback or onResume
						// turns it back on.
						public void onItenClick(String postId) {
							// let post-detail to handle the following action;
							if (!TextUtils.isEmpty(postId)) {
								// stop all UI action
								enableDisableView(false);
								
				        		// get look detail
								getLookDetail(ApiNotification.ApiGetLookDetailResponse, postId, "hashtag_look", partyTag, apiCallback);
							}
						}
					});
					// Bucket padding is 10dp converted to pixels for the current screen density.
					adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10));
				} else {
					adapter.setElements(postList);
				}
				
				// set adapter
				partiesListView.setAdapter(adapter);
				
				partiesListView.addHeaderView(initHeaderTxtView());
	     		//When startup is the page, the Xlistview set to refresh the state
	     		xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
				// The hidden header is first opened to its refreshing height, so the first load
				// shows the same indicator as a pull refresh.
				partiesListView.startRefresh();
			}
		}
	}
	
	/**
	 * The header starts GONE and only appears once a search response calls setHeaderTxt with the
	 * total.
	 */
	private View initHeaderTxtView() {
		int padding = GeneralUtils.convertDipToPixels(10);
		
		LayoutInflater inflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_header_txt, null);

		headerTxtLayout = (LinearLayout) v.findViewById(R.id.header_layout);
		titleTxt = (FontTextView) v.findViewById(R.id.title_txt);
		totalTxt = (FontTextView) v.findViewById(R.id.total_txt);
		
		FontTextView txt = (FontTextView) v.findViewById(R.id.txt);
		txt.setText(self.getString(R.string.looks));
		
		headerTxtLayout.setPadding(padding, padding, padding, 0);
		headerTxtLayout.setVisibility(View.GONE);
		
		return v;
	}
	
	/**
	 * The title row is hidden for an empty title, but the whole header is made visible on every
	 * call, even when the total is 0.
	 */
	private void setHeaderTxt(String total, String title) {
		if (titleTxt != null) {
			titleTxt.setText(title);
			titleTxt.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
		
		if (totalTxt != null) totalTxt.setText(total);
		if (headerTxtLayout != null) headerTxtLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRefresh() {
		// If a request is already running, page and isRefresh are left as they are and search
		// returns without sending anything.
		if (!isLoadingContent) {
			page = 1;
			isRefresh = true;
		}
		
		// search
		search(partyTag);
		
		self.getTracker().send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Refresh_Data)
										.setAction(GATrackerData.Action_Refresh_Data)
										.setLabel(null)
										.build());
	}

	@Override
	public void onLoadMore() {
		// While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
		isRefresh = (page == 1);
		
		// search next page
		search(partyTag);
		
		self.getTracker().send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Load_More)
										.setAction(GATrackerData.Action_Load_More)
										.setLabel(null)
										.build());
	}

	@Override
	public boolean onListViewScrollUp() {
		// do nothing
		return false;
	}

	@Override
	public boolean onListViewScrollDown() {
		// do nothing
		return false;
	}

	@Override
	public boolean isTopBarHide() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the UI on each resume, which covers coming back from the post detail page
		// after an item tap disabled it.
		enableDisableView(true);
	}
	
	// restore the loading(refresh and load more) status
	private void restoreLoadingStatus() {
		// Called after every search response, success or failure, to end the pull indicators and
		// decide whether load more is offered.
		if (partiesListView != null) {
			if (partiesListView.isRefreshing()) partiesListView.stopRefresh();
			
			if (partiesListView.isLoadingMore()) partiesListView.stopLoadMore();
			
			// check having load more button or not
			if (adapter != null) {
				int count = adapter.getCount();
				
				// For example, 20 rows with a total of 45 enables load more; 45 rows, or an empty
				// adapter, disables it.
				if (count > 0 && count < total) {
					partiesListView.setPullLoadEnable(true);
				} else {
					partiesListView.setPullLoadEnable(false);
				}
			}
			
			// Collapses the hidden header that onCreate opened for the first refresh.
			if (xListViewHeader != null)
				xListViewHeader.setVisiableHeight(0);
		}
	}
	
	private void search(String word) {
		if (!isLoadingContent) {
			isLoadingContent = true;
			
			// The listener is added before the call and removed in both the success and failure
			// paths, so it lives for one request.
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);
			ApiManager.sharedInstance().search(self, SearchActivity.SearchMode.PARTIES, self.getString(R.string.search_hashtag_type), String.valueOf(page), String.valueOf(offset), word);
		}
	}

	private void setElements(ArrayList<PostItem> temp) {
		// A null or empty page changes nothing, so a refresh that returns no rows keeps the old
		// rows, and isRefresh stays set.
		if (temp != null && temp.size() > 0) {
			postList = temp;
			
			if (!self.isFinishing()) {
				if (adapter != null) {
					if (isRefresh) {
						isRefresh = false;
						// clear full page list
						adapter.clearAll();
					}
					
					adapter.setElements(postList);
				}
			}
		}
	}
	
	/**
	 * One callback serves both the search and the look detail requests; each branch is chosen by
	 * the response type.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		@Override
		public void onApiCallStart(final ApiNotification type, final Map<String, Object> apiParams) {}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object, final Map<String, Object> apiParams) {
			
			// Posting runs the work on the thread that created the handler in onCreate, where
			// views and the paging fields are updated.
			handler.post(new Runnable() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void run() {
					switch (type) {
						case ApiSearchResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);
							
							HashMap searchResult = (HashMap) object;
			        		
			        		String totalStr = (String) searchResult.get("total");
			        		
			        		// A missing or empty total counts as 0; a non-numeric string would
			        		// make Integer.valueOf throw.
			        		total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr).intValue();
			        		
			        		// For a tag of summer, the header title reads #summer.
			        		setHeaderTxt(String.valueOf(total), "#" + partyTag);
			        		
			        		ArrayList<PostItem> arr = (ArrayList<PostItem>) searchResult.get("list");

			            	// set elementes
			    			setElements(arr);
			            	
							// The page advances even when the list came back empty, so the next
							// load asks for the page after it.
							page++;
							
							// end of loading
							isLoadingContent = false;
							
							// restore the loading status
							restoreLoadingStatus();
							break;
						case ApiGetLookDetailResponse:
							// close progress dialog
							self.hideProgressDialog();
							
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							
							// A null detail result re-enables the UI instead of opening the post
							// detail page.
							PostItem selectedPostItem = (PostItem) object;
							if (selectedPostItem != null) {
								// stop all UI action
								enableDisableView(false);
								
								// go to post detail page
								toPostDetailPage(selectedPostItem, "hashtag_look", partyTag);
							} else {
								// resume all UI action
								enableDisableView(true);
							}
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, final ApiStatus result, final Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						// On failure the page stays the same, so the next refresh or load more
						// asks for that page again.
						case ApiSearchResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);

							// end of loading
							isLoadingContent = false;
							
							// restore the loading status
							restoreLoadingStatus();
							break;
						case ApiGetLookDetailResponse:
							// close progress dialog
							self.hideProgressDialog();
							
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							
							// resume all UI action
							enableDisableView(true);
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
}
