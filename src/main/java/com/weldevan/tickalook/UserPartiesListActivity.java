/*
 * Shows a paged, pull-to-refresh list of parties for the member whose id arrives as an intent
 * extra, and closes at once when that id is empty. onCreate builds the list view and starts a
 * refresh; the refresh and load-more callbacks call getUserParties, which registers apiCallback
 * and requests the current page. Success and failure replies are posted to the main thread through
 * handler, where the listener is removed, page and isLoadingContent are updated and
 * restoreLoadingStatus stops the spinners. isLoadingContent allows only one request at a time, and
 * isRefresh tells setElements to clear the old rows first.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.UserPartiesBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPartiesListActivity extends BaseFragmentActivity implements XListView.IXListViewListener
{
	/**
	 * Intent key for the member id; a missing or empty value makes onCreate finish without setting
	 * a layout.
	 */
	public final static String EXTRA_INTENT_MEMBER_ID_KEY = "EXTRA_INTENT_MEMBER_ID_KEY";
	
	private ArrayList<HLPartiesDetail> partiesList;
	private XListViewHiddenHeader xListViewHeader;	
	private XListView listView;
	private UserPartiesBucketListAdapter adapter;
	private Handler handler;
	private boolean isRefresh;
	private boolean isLoadingContent;
	/**
	 * Next 1-based page to request, advanced only after a successful reply; after the first
	 * refresh succeeds it is 2, so load-more asks for page 2.
	 */
	private int page = 1;
	/**
	 * Page saved when a refresh starts, so a failed refresh can put page back and load-more
	 * continues from where it was.
	 */
	private int pageBeforeRefresh = 1;
	private String memberId;
	/**
	 * Page size sent with every request, so each page holds up to 20 rows.
	 */
	private final int offset = 20;
	/**
	 * Row count reported by the server, compared with the adapter's count to decide whether
	 * load-more is offered.
	 */
	private int total = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.getTracker().setScreenName(GATrackerData.View_Parties);
		this.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		
		handler = new Handler();
		partiesList = new ArrayList<HLPartiesDetail>();
		memberId = getIntent().getStringExtra(EXTRA_INTENT_MEMBER_ID_KEY);
		if(TextUtils.isEmpty(memberId))
		{
			finish();
		}
		else
		{
			setContentView(R.layout.activity_user_listview);
			initTobBar();
			this.setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishActivity();
				}
			}, TopBarView.MenuMode.Text, self.getString(R.string.parties), TopBarView.ButtonMode.IconBtn, R.string.search_icon, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Search)
						.setAction(GATrackerData.Action_Search)
						.setLabel(null)
						.build());
					toSearchView(SearchActivity.SearchMode.PARTIES);
				}
			});			
	
			xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);		
	
			listView = new XListView(self);
			listView.setPullLoadEnable(false);
			listView.setHeaderView(xListViewHeader);
			listView.setXListViewListener(this);
			listView.setSelector(new ColorDrawable(0));
			listView.setDivider(null);
			listView.setCacheColorHint(0);
			listView.setBackgroundColor(0);
	
			if (adapter == null) 
			{
				adapter = new UserPartiesBucketListAdapter(self, partiesList, new UserPartiesBucketListAdapter.Listener() {
					@Override
					public void OnItemClick(String partyId) {
						if(!TextUtils.isEmpty(partyId))
						{
							// The view stays disabled while the detail screen opens; onResume
							// enables it again when the user comes back.
							enableDisableView(false);
							showTopPartiesDetail(partyId);
						}
					}
				});
			} 
			else 
			{
				adapter.setElements(partiesList);
			}
			listView.setAdapter(adapter);
		
			FrameLayout realtabcontent = (FrameLayout) findViewById(R.id.realtabcontent);
			realtabcontent.setPadding(0, 0, 0, 0);
			realtabcontent.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	
			// Opens the hidden header to its refreshing height so the first load shows a spinner;
			// restoreLoadingStatus collapses it to 0.
			xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
			listView.startRefresh();
		}
	}
	
	/**
	 * Ends both spinners and offers load-more only when some rows are shown but fewer than total;
	 * with 20 of 45 rows it is enabled, with 45 of 45 or 0 rows it is disabled.
	 */
	private void restoreLoadingStatus() 
	{
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}

			if (adapter != null) {
				if (adapter.getCount() > 0 && adapter.getCount() < total) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}

			if (xListViewHeader != null) 
			{
				xListViewHeader.setVisiableHeight(0);
			}
		}
	}

	/**
	 * A refresh clears the adapter before handing it the new page, so page 1 replaces the old
	 * rows; a load-more keeps them.
	 */
	private void setElements(ArrayList<HLPartiesDetail> partiesList) {
		this.partiesList = partiesList;
		if (adapter != null) {
			if (isRefresh) {
				isRefresh = false;
				adapter.clearAll();
			}
			adapter.setElements(partiesList);
		}
	}
	
	/**
	 * Both result callbacks post their work to handler, which was created on the main thread in
	 * onCreate, so fields and views are changed there.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

        @Override
        public void onApiCallStart(final ApiConfig.ApiNotification type, Map<String, Object> apiParams) {
        }

        @Override
        public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    switch (type) {

                        case ApiGetUserPartiesResponse: {
                            // The listener is removed on every reply, and getUserParties adds it
                            // again before each request.
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetUserPartiesResponse, apiCallback);
                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("total");
                            // total arrives as a string; a missing or empty value counts as 0,
                            // which turns load-more off.
                            total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
                            ArrayList<HLPartiesDetail> arr = (ArrayList<HLPartiesDetail>) data.get("list");

                            setElements(arr);
                            // Advanced only here, so a failed load-more asks for the same page
                            // again next time.
                            page++;

                            isLoadingContent = false;

                            // report refresh is done
                            restoreLoadingStatus();
                            break;
                        }

                        default:
                            break;

                    }
                }
            });
        }

        @Override
        public void onApiCallFail(final ApiConfig.ApiNotification type, ApiManager.ApiStatus status, Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    switch (type) {

                        case ApiGetUserPartiesResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetUserPartiesResponse, apiCallback);

                            isLoadingContent = false;
                            // A failed refresh puts back the page that was current before it, so
                            // the rows already shown and the next page number still match.
                            if (isRefresh) {
                                page = pageBeforeRefresh;
                            }
                            isRefresh = false;
                            restoreLoadingStatus();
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
    
    public void getUserParties()
    {
    	// Refresh and load-more both go through this guard, so a second request is dropped while
    	// one is pending.
    	if(!isLoadingContent)
    	{
    		isLoadingContent = true;
    		
    		ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetUserPartiesResponse, apiCallback);
    		ApiManager.sharedInstance().getUserParties(self, memberId, String.valueOf(page), String.valueOf(offset));
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Re-enables the view that an item click disabled.
    	enableDisableView(true);
    }
	
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
		// Drops every registration of apiCallback, whichever notification it was added for.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
	}

	@Override
	public void onRefresh() 
	{
		// The refresh is skipped while a load is pending, but the tracking event below is still
		// sent.
		if(!isLoadingContent)
		{
			pageBeforeRefresh = page;
			page = 1;
			isRefresh = true;
			getUserParties();
		}
		
		this.getTracker().send(new HitBuilders.EventBuilder()
		.setCategory(GATrackerData.Category_Refresh_Data)
		.setAction(GATrackerData.Action_Refresh_Data)
		.setLabel(null)
		.build());
	}

	@Override
	public void onLoadMore() 
	{
		if(!isLoadingContent)
		{
			// Clears isRefresh so the reply is added to the current rows instead of replacing
			// them.
			isRefresh = false;
			getUserParties();
		}
		        
		this.getTracker().send(new HitBuilders.EventBuilder()
			.setCategory(GATrackerData.Category_Load_More)
			.setAction(GATrackerData.Action_Load_More)
			.setLabel(null)
			.build());
	}

	@Override
	public boolean onListViewScrollUp() {
		return false;
	}

	@Override
	public boolean onListViewScrollDown() {
		return false;
	}

	@Override
	public boolean isTopBarHide() {
		return false;
	}
}
