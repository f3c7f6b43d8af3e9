/*
 * A fragment that shows a paged list of party search matches for a keyword, with a header row
 * giving the keyword and the match count. onSearch, pull-to-refresh and load-more all go through
 * search(), which registers apiCallback and asks the shared ApiManager for one page of offset
 * rows. The callback moves onto the fragment's handler, then replaces or appends rows, advances
 * page and clears the busy flag. It finally calls restoreLoadingStatus to stop the spinners and
 * decide whether more rows can be pulled. isLoadingContent and isLoadMore are shared state: the
 * first keeps one request in flight, the second picks append over replace.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.PartiesTermBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchPartiesFragment extends BaseFragment implements XListView.IXListViewListener{
	
	// Made with the fragment: SearchActivity searches through a new fragment before its
	// transaction has run, and the reply may come back first.
	private Handler handler = new Handler();
	/**
	 * True only while a load-more request is pending. It makes search keep the current page and
	 * setElements skip clearing the adapter, and every response resets it.
	 */
	private boolean isLoadMore;
	/**
	 * While true, search returns at once, so only one search request runs at a time.
	 */
	private boolean isLoadingContent;
	/**
	 * A 1-based page number sent to the API, advanced after each successful search response so it
	 * names the next page to fetch.
	 */
	private int page = 1;
	private final int offset = 20;
	/**
	 * The match count from the last response, compared with the adapter's row count to allow or
	 * stop load-more.
	 */
	private int total = 0;
	private String keyword = "";
	private XListView listView;
	private PartiesTermBucketListAdapter adapter;
	private XListViewHiddenHeader xListViewHeader;
	
	private ArrayList<HashMap<String, Object>> partiesList;
	private LinearLayout headerTxtLayout;
	private FontTextView titleTxt;
	private FontTextView totalTxt;

	/**
	 * The header is kept in a field instead of the arguments Bundle, so each use of it checks for
	 * null.
	 */
	public static SearchPartiesFragment newInstance(XListViewHiddenHeader xListViewHeader){
		SearchPartiesFragment f = new SearchPartiesFragment();
		f.xListViewHeader=xListViewHeader;
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		partiesList = new ArrayList<HashMap<String,Object>>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		callEnableDisableView(true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLoadingContent = false;
		restoreLoadingStatus();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The list is built in code on every view creation, with load-more off until a response
		// shows there are more rows.
		listView = new XListView(self);
		listView.setPullLoadEnable(false);
		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// The adapter outlives the view, so a recreated view reuses it and only refills it from
		// partiesList when it has no rows.
		if(adapter == null){
			adapter = new PartiesTermBucketListAdapter(self, partiesList, new PartiesTermBucketListAdapter.Listener() {
				
				@Override
				public void OnItemClick(String partyTag) {
					// Empty tags are ignored; otherwise views are disabled before the detail page
					// opens with "-1" as its first argument.
					if(!TextUtils.isEmpty(partyTag)){
						callEnableDisableView(false);
						self.showPartiesDetail("-1", partyTag);
					}
				}
			});
		}else if(adapter.getCount() == 0){
			adapter.setElements(partiesList);
		}
		listView.setAdapter(adapter);
		// The text header is added as a list header, which is why a fresh result scrolls with
		// setSelectionAfterHeaderView.
		listView.addHeaderView(initHeaderTxtView());
		isLoadMore = false;
		return listView;
	}
	
	private View initHeaderTxtView(){
		int hPadding = GeneralUtils.convertDipToPixels(10.0F) ;
		LayoutInflater inflater = (LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_header_txt, null);
		headerTxtLayout = (LinearLayout)v.findViewById(R.id.header_layout);
			titleTxt = (FontTextView)v.findViewById(R.id.title_txt);
			totalTxt = (FontTextView)v.findViewById(R.id.total_txt);
			FontTextView postTxtTxt = (FontTextView)v.findViewById(R.id.txt);
			postTxtTxt.setText(self.getString(R.string.matches));
			headerTxtLayout.setPadding(hPadding,0,hPadding,hPadding);
			headerTxtLayout.setVisibility(View.GONE);
		return v ;
	}
	
	private void setHeaderTxt(String total,String title){
		if(titleTxt != null){
			titleTxt.setText(title);
			titleTxt.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
		if(totalTxt != null){
			totalTxt.setText(total);
		}
		if (headerTxtLayout != null) headerTxtLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private boolean isKeywordEmpty(String keyword){
		// A keyword counts as empty when it is null, empty, or only spaces, e.g. "   ". Only the
		// space character is removed, so other whitespace still counts as text.
		return TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.replaceAll(" ", ""));
	}
	public void onSearch(String keyword){
		if(!isKeywordEmpty(keyword)){
			this.keyword = keyword;
			if(xListViewHeader != null){
				// Shows the hidden header at its refreshing height before the request.
				// restoreLoadingStatus sets it back to state 0 and height 0.
				xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
				xListViewHeader.setState(2);
			}
			search(keyword);
		}
	}
	
	private void search(String keyword){
		if(isKeywordEmpty(keyword)) return;
		// onRefresh and onLoadMore still reach this point during a request and are dropped here.
		if(isLoadingContent) return;
		isLoadingContent = true;
		// Menu selection stays blocked until the success or failure branch unblocks it.
		SearchActivity.blockMenuSelect(true);
		// Example: after page 1 succeeds, page is 2, so load-more asks for page 2; any other
		// search starts again at page 1.
		page = isLoadMore ? page : 1;
		this.keyword = keyword;
		// The listener is added for each request and removed in both callback branches for this
		// notification.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiSearchPartiesMatchResponse, apiCallback);
		ApiManager.sharedInstance().searchPartiesMatch(self, String.valueOf(page), String.valueOf(offset),keyword);
	}
	private void restoreLoadingStatus() {
		if(listView != null){
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}
			// Load more only while fewer than the total matches are shown
			if(adapter != null){
				// Example with total 45: 20 or 40 rows keep load-more on; 45 rows or 0 rows turn
				// it off.
				if(adapter.getCount() <= 0 || adapter.getCount() >= total){
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
			}
			if(xListViewHeader != null){
				xListViewHeader.setState(0);
				xListViewHeader.setVisiableHeight(0);
			}
		}
	}
	
	private void setElements(ArrayList<HashMap<String, Object>> partiesList){
		this.partiesList = partiesList;
		if(adapter != null){
			// A fresh search or refresh clears the adapter before handing over the new page;
			// load-more does not clear it.
			if(!isLoadMore) adapter.clearAll();
			adapter.setElements(partiesList);
		}
	}

	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		
		@Override
		public void onApiCallStart(ApiNotification type,Map<String, Object> apiParams) {

		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object,final Map<String, Object> apiParams) {
			
			// Both callbacks hop onto the fragment's handler before touching views or state.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
						case ApiSearchPartiesMatchResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchPartiesMatchResponse, apiCallback);
							HashMap<String, Object> data = (HashMap<String, Object>)object;
							String totalStr = (String)data.get("total");
							// A missing or empty total becomes 0, which hides load-more.
							total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
							setHeaderTxt(String.valueOf(total), keyword);
							ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>)data.get("list");
							// When the list is missing, rows stay as they were, but page still
							// advances below.
							if(arr != null){
								setElements(arr);
								if(!isLoadMore && listView != null){
									// A new result (not load-more) jumps to the first row under
									// the header.
									listView.setSelectionAfterHeaderView() ;
								}
							}
							SearchActivity.blockMenuSelect(false);
							page++;
							isLoadingContent = false;
							isLoadMore = false;
							restoreLoadingStatus();
							break;
						// The look detail reply hides the progress dialog, drops its listener and,
						// for a non-null item, opens the post page tagged "hashtag_look" with the
						// current keyword.
						case ApiGetLookDetailResponse:
							self.hideProgressDialog();
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							PostItem selectedPostItem = (PostItem)object;
							if(selectedPostItem != null){
								callEnableDisableView(false);
								callToPostDetailPage(selectedPostItem, "hashtag_look", keyword);
							}
							break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, ApiStatus apiStatus,final Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
						case ApiSearchPartiesMatchResponse:
							// On failure page is not advanced, so a retry asks for the same page
							// again.
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchPartiesMatchResponse, apiCallback);
							SearchActivity.blockMenuSelect(false);
							isLoadingContent = false;
							isLoadMore = false;
							restoreLoadingStatus();
							break;
						case ApiGetLookDetailResponse:
							self.hideProgressDialog();
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							// No page opens, so views disabled earlier are enabled again.
							callEnableDisableView(true);
							break;
					}
				}
			});
		}
	};
	
	@Override
	public void onRefresh() {
		// While a request is in flight, page and mode are left alone, and search returns early.
		if(!isLoadingContent){
			page = 1;
			isLoadMore = false;
		}
		search(keyword);
		self.getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Refresh_Data).setAction(GATrackerData.Action_Refresh_Data).setLabel(null).build());
	}
	@Override
	public void onLoadMore() {
		if(!isLoadingContent){
			isLoadMore = true;
		}
		search(keyword);
		self.getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Load_More).setAction(GATrackerData.Action_Load_More).setLabel(null).build());
	}
	@Override
	public boolean onListViewScrollDown() {
		return false;
	}
	
	@Override
	public boolean onListViewScrollUp() {
		return false;
	}
	
	@Override
	public boolean isTopBarHide() {
		return false;
	}
	
}
