/*
 * Shows keyword search results for looks as a paged list inside an XListView whose pull header is
 * supplied by the caller. onSearch, pull-to-refresh and load-more all go through search. search
 * asks ApiManager for one page of 20 and registers apiCallback for the reply. The reply handlers
 * run on handler, fill the adapter, advance page and clear the loading flags, which are the state
 * shared between the request side and the callbacks. Tapping an item fetches its look detail
 * through the same callback before the detail page opens.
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
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListView.IXListViewListener;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchLooksFragment extends BaseFragment implements IXListViewListener {
	
	//ui
	private XListViewHiddenHeader xListViewHeader;
	// Made with the fragment: SearchActivity searches through a new fragment before its
	// transaction has run, and the reply may come back first.
	private Handler handler = new Handler();
	private XListView listView;
	    
	//data
	private LookBucketListAdapter adapter;    
    private ArrayList<PostItem> postList;
    /**
     * When true, the next reply is appended as a further page rather than replacing the list;
     * every reply or failure sets it back to false.
     */
    private boolean isLoadMore;
    /**
     * Number of the next page to request; a fresh search restarts at 1 and each successful reply
     * adds one, so after a search's first page it is 2.
     */
    private int page = 1;
    private final int offset = 20;
    /**
     * Result count reported for the current keyword; restoreLoadingStatus compares the adapter's
     * size to it to decide whether more pages exist.
     */
    private int total = 0;
    /**
     * Last keyword searched, reused by refresh, load-more, the header title and look-detail
     * requests.
     */
    private String keyword = "";
		   
    // loading
    private boolean isLoadingContent;
    
    //header
    private LinearLayout headerTxtLayout;
    private FontTextView titleTxt, totalTxt;
    	
	public static SearchLooksFragment newInstance(XListViewHiddenHeader xListViewHeader) {
		SearchLooksFragment fragment = new SearchLooksFragment();
		// onSearch and restoreLoadingStatus set this header's height and state directly, and
		// onCreateView attaches it to the list.
		fragment.xListViewHeader = xListViewHeader;
		return fragment;
	}
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than in onCreateView so the results outlive a rebuilt view.
		postList = new ArrayList<PostItem>();
	}
	    
	@Override
    public void onResume() {
		super.onResume();
		// Re-enables the view that an item tap disabled while its detail loaded.
		callEnableDisableView(true);	
	}
	    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the in-flight flag so a rebuilt view can search again; restoreLoadingStatus then
		// stops any refresh or load-more animation and collapses the header.
		isLoadingContent = false;
		restoreLoadingStatus();
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new XListView(self);
		listView.setPullLoadEnable(false);
		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		
		// The adapter outlives the view; when the view is rebuilt with an empty adapter, the
		// retained postList is handed back to it.
		if (adapter == null) {
	        adapter = new LookBucketListAdapter(self, postList, new LookBucketListAdapter.Listener() {
	        	
	        	@Override
	        	public void onItenClick(String lookId) {
	        		if (!TextUtils.isEmpty(lookId)) {
	        			// The view stays disabled while the detail loads. A failure or an empty answer, or the next
	        			// onResume, enables it again.
	        			callEnableDisableView(false);
	        			// The reply arrives as ApiGetLookDetailResponse in apiCallback, which
	        			// either opens the detail page or re-enables the view.
	        			self.getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookId, "search_look", keyword, apiCallback);
	        		}
	        	}
	        });
        	adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10));
		} else if (adapter.getCount() == 0) {
	        adapter.setElements(postList);
	    }
		
		listView.setAdapter(adapter);
		listView.addHeaderView(initHeaderTxtView());
        isLoadMore = false;
        
		return listView;
	}
	
	private View initHeaderTxtView() {
		int leftmargin = GeneralUtils.convertDipToPixels(10);
		View txtview = ((LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_header_txt, null);
		headerTxtLayout = (LinearLayout)txtview.findViewById(R.id.header_layout);
		titleTxt = (FontTextView)txtview.findViewById(R.id.title_txt);
		totalTxt = (FontTextView)txtview.findViewById(R.id.total_txt);
		((FontTextView)txtview.findViewById(R.id.txt)).setText(self.getString(R.string.matches));
		headerTxtLayout.setPadding(leftmargin, 0, leftmargin, leftmargin);
		// Stays hidden until the first search reply calls setHeaderTxt.
		headerTxtLayout.setVisibility(View.GONE);
		return txtview;
	}
	
	private void setHeaderTxt(String total, String title) {
		if (titleTxt != null) {
			titleTxt.setText(title);
			titleTxt.setVisibility(TextUtils.isEmpty(title)?View.GONE:View.VISIBLE);
		}
		if (totalTxt != null) totalTxt.setText(total);
		
		if (headerTxtLayout != null) {
			headerTxtLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
    private boolean isKeywordEmpty(String s) {
    	// Only plain spaces are removed before the check, so "   " counts as empty while a string
    	// of tabs does not.
    	return TextUtils.isEmpty(s) || TextUtils.isEmpty(s.replaceAll(" ", ""));
    }
        
    public void onSearch(String keyword) {
    	if (!isKeywordEmpty(keyword)) {
    		this.keyword = keyword;
    		if (xListViewHeader != null) {
    			// Shows the refreshing header for the search below; restoreLoadingStatus later
    			// sets it back to state 0 and height 0.
    			xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);	
    			xListViewHeader.setState(2);
    		}
    		search(keyword);
    	}
    }

    private void search(String keyword) {
	    // A request made while one is in flight is dropped, so refresh or load-more during loading
	    // sends nothing.
	    if (!isKeywordEmpty(keyword) && !isLoadingContent) {
	    	isLoadingContent = true;
	    	// Menu selection stays blocked until the success or failure handler releases it.
	    	SearchActivity.blockMenuSelect(true);
	    	
	    	// A load-more keeps the page counter advanced by the last reply; anything else
	    	// restarts at 1.
	    	page = isLoadMore?page:1;
	    	this.keyword = keyword;
	    	// Registered per request and removed by the matching success or failure handler.
	    	ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);
	    	ApiManager.sharedInstance().search(self, SearchActivity.SearchMode.LOOKS, self.getString(R.string.search_look_type), String.valueOf(page), String.valueOf(offset), keyword);
	    }
    }
        
    private void restoreLoadingStatus() {
    	if (listView != null) {
    		if (listView.isRefreshing()) listView.stopRefresh();
	    	if (listView.isLoadingMore()) listView.stopLoadMore(); 
	    	if (adapter != null) {
	    		// Pull-to-load is on only when some but not all results are shown: with total 45,
	    		// 20 loaded enables it, while 45 or 0 loaded disables it.
	    		if (adapter.getCount()>0 && adapter.getCount() < total) {
	    			listView.setPullLoadEnable(true);
	    		} else {
	    			listView.setPullLoadEnable(false);
	    		}
	    	}

	    	if (xListViewHeader != null) {
    			xListViewHeader.setState(0);
    			xListViewHeader.setVisiableHeight(0);
    		}
    	}
    }
    
    private void setElements(ArrayList<PostItem> postList) {
    	this.postList = postList;
    	if (adapter != null) {
    		// A fresh search clears the adapter first; on a load-more the new page is passed
    		// without clearing.
    		if (!isLoadMore) adapter.clearAll();
    		adapter.setElements(postList);
    	}	
    }
    
    @Override
	public void onRefresh() {
		// While a request is in flight, page and mode are left alone and search below returns at
		// once, though the analytics event is still sent.
		if (!isLoadingContent) {
			page = 1;
			isLoadMore = false;
		}
        search(keyword);
		self.getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(GATrackerData.Category_Refresh_Data)
	    .setAction(GATrackerData.Action_Refresh_Data)
	    .setLabel(null)
	    .build());
	}

	@Override
	public void onLoadMore() {
		// Same guard as onRefresh, so a pending fresh search is not turned into an append by a
		// load-more gesture.
		if (!isLoadingContent) {
			isLoadMore = true;
		}
        search(keyword);
        self.getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(GATrackerData.Category_Load_More)
	    .setAction(GATrackerData.Action_Load_More)
	    .setLabel(null)
	    .build());
	}
    
	@Override
	public boolean isTopBarHide() {
		return false;
	}
		
	@Override
	public boolean onListViewScrollUp() {
		return false;
	}
	
	@Override
	public boolean onListViewScrollDown() {
		return false;
	}
	
	//api
	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		
		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
		
		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object,Map<String, Object> apiParams) {
			// Posted to handler so the list, header and flags change on that handler's thread.
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
						case ApiSearchResponse: {
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);
							
							@SuppressWarnings("unchecked")
							HashMap<String, Object> data = (HashMap<String, Object>)object;
							String totalStr = (String)data.get("total");
							// A missing or empty total becomes 0, which also keeps load-more
							// disabled.
							total = TextUtils.isEmpty(totalStr)?0:Integer.valueOf(totalStr);
							setHeaderTxt(String.valueOf(total), keyword);
							
							@SuppressWarnings("unchecked")
							ArrayList<PostItem> arr = (ArrayList<PostItem>)data.get("list");					
							setElements(arr);
					        // Runs before isLoadMore is reset below, so only a fresh search
					        // scrolls back to the first result.
					        if (!isLoadMore && listView != null) listView.setSelectionAfterHeaderView();
					        
					        SearchActivity.blockMenuSelect(false);
					        // Advanced only on success, so a failed load-more asks for the same
					        // page next time.
					        page++;
					        isLoadingContent = false;
					        isLoadMore = false;
					        // Called after the flags are cleared so pull-to-load is recomputed
					        // from the new adapter size and total.
					        restoreLoadingStatus();
					        break;
						}
						case ApiGetLookDetailResponse: {
							self.hideProgressDialog();
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							PostItem selectedPostItem = (PostItem)object;
							// A null detail re-enables the view instead of navigating.
							if (selectedPostItem != null) {
								callEnableDisableView(false);
								callToPostDetailPage(selectedPostItem, "search_look", keyword); 
				        	} else {
								callEnableDisableView(true);
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, ApiStatus status,Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
						case ApiSearchResponse: {
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);
							// The list is left untouched on failure, so results already shown
							// stay.
							SearchActivity.blockMenuSelect(false);
							isLoadingContent = false;
					        isLoadMore = false;
							restoreLoadingStatus();
							break;
						}
						case ApiGetLookDetailResponse: {
							self.hideProgressDialog();
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
							// Undoes the disable done on item tap so another item can be chosen.
							callEnableDisableView(true);
							break;
						}
					}
				}
			});
		}
	};
}
