/*
 * Shows a paged list of suggested brands to follow, with a skip button that reports to a host
 * Handler. onActivityCreated asks for the first page and onLoadMore for later ones; both go
 * through getSuggestBrand, and apiCallback posts each result onto the fragment's own handler
 * before touching the list, progress dialog or pull-to-load state. isLoadingContent keeps a single
 * page request in flight, and isLoadMore decides whether the blocking progress dialog is shown.
 * Each page that returns members bumps page and passes only that page's rows to the adapter.
 * Following a brand refreshes its row and relabels skip as next.
 */
package com.weldevan.tickalook;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.SuggestedArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SuggestedBrandsFragment extends BaseFragment implements XListView.IXListViewListener{
	
	/**
	 * One-based page number sent with each request; it advances only when a response carries at
	 * least one member.
	 */
	private int page = 1;
	/**
	 * Fixed at 20 and sent with every page request next to the page number.
	 */
	private final int offset = 20;
	/**
	 * Total count from the latest list response, compared with the adapter's row count to decide
	 * whether pull-to-load stays enabled.
	 */
	private int total = 0;
	
	private XListView listView;
	private SuggestedArrayAdapter adapter;
	private ArrayList<HashMap<String, Object>> suggestedList;
	
	private TextView skipBtn;
	
	/**
	 * True from sending a page request until its success or failure is handled, so repeated
	 * load-more triggers are ignored meanwhile.
	 */
	private boolean isLoadingContent;
	/**
	 * False for the first load, which shows a progress dialog; true for pull-up loads, which rely
	 * on the list footer instead.
	 */
	private boolean isLoadMore;
	private Handler callback;
	private Handler handler;
	
	public static SuggestedBrandsFragment newInstance(Handler listener) {
		SuggestedBrandsFragment aFragment = new SuggestedBrandsFragment();
		// The handler is set here, or in onAttach for a fragment the system restored. The skip
		// button sends messages to it without a null check; onResume sends only when it is set.
		aFragment.callback = listener;
		return aFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A fragment the system restored after a recreate takes its screen's handler.
		if (callback == null)
			callback = activity instanceof StartActivity ? ((StartActivity) activity).fragmentCallBackHandler
					: ((SuggestActivity) activity).fragmentCallBackHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread here, so the runnables apiCallback posts touch views on that
		// thread.
		handler = new Handler();
		suggestedList = new ArrayList<HashMap<String,Object>>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the view that toUserProfile disables before opening a profile.
		callEnableDisableView(true);
		if (callback != null) {
			callback.sendEmptyMessage(1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_suggested_users_brands, null);
		
		listView = (XListView) v.findViewById(R.id.suggested_listview);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.TRANSPARENT);
		
		// The adapter outlives view recreation; if it has no rows, it is handed the last kept list
		// again.
		if (adapter == null) {
			adapter = new SuggestedArrayAdapter(self, R.layout.view_suggested_item, suggestedList, SuggestedArrayAdapter.SuggestedMode.Brand, false, "",
					new SuggestedArrayAdapter.OnItemClickListener() {

						@Override
						public void toUserProfile(String userId) {
							if (!TextUtils.isEmpty(userId)) {
								callEnableDisableView(false);
								callToProfile(userId);
							}
						}

						@Override
						public void toFollowUser(boolean isFollowed, String userId, ApiManager.FollowUserCallBack followCallback) {
							String token = ApiManager.sharedInstance().token;
							// Follow and unfollow are sent only with a non-empty session token;
							// otherwise the tap does nothing.
							if (!TextUtils.isEmpty(token)) {
								// The action is the lowercased unfollow string for a brand already
								// followed, else the lowercased follow string.
								String action = self.getString(isFollowed ? R.string.unfollow_str : R.string.follow_str);
								followBrand(token, action.toLowerCase(), userId, followCallback);
							}
						}
			});
		} else if (adapter.getCount() == 0) {
			adapter.setElements(suggestedList);
		}
		listView.setAdapter(adapter);
		
		skipBtn = (TextView) v.findViewById(R.id.skip_btn);
		skipBtn.setText(getString(R.string.skip));
		skipBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Message 4 tells the host screen the user is done with this step.
				callback.sendEmptyMessage(4);
			}
		});
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Marks this as the first load, so the progress dialog is shown.
		isLoadMore = false;
		getSuggestBrand();
		self.getTracker().send(new HitBuilders.EventBuilder()
		.setCategory(GATrackerData.Category_Refresh_Data)
		.setAction(GATrackerData.Action_Refresh_Data)
		.setLabel(null)
		.build());
	}
	
	private void getSuggestBrand () {
		if (!isLoadingContent) {
			isLoadingContent = true;
			if (!isLoadMore) {
				self.showProgressDialog();
			}
			callGetSuggestUser(self.getString(R.string.suggest_brand_type), String.valueOf(page), String.valueOf(offset), apiCallback);
		}
	}
	
	private void followBrand (String token, String action, String userId, ApiManager.FollowUserCallBack followCallback) {
		callFollowUser(token, action, userId, followCallback, apiCallback);
	}
	
	
	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		
		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {
			
		}
		
		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type,
				final Object object, Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
					case ApiFollowUserResponse:
						// Stops listening for follow responses once one arrives.
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiFollowUserResponse, apiCallback);
						String userId = (String) object;
						if (!TextUtils.isEmpty(userId)) {
							// An empty id means the server returned no brand to update, so the row
							// and button stay as they are.
							ProfileFragment.toRefresh = true;
							adapter.refreshRow(userId);
							skipBtn.setText(getString(R.string.next));
						}
						break;
					case ApiGetSuggestUserResponse:
						// The list listener is removed on every response, success or failure.
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetSuggestUserResponse, apiCallback);
						if (!isLoadMore) {
							self.hideProgressDialog();
						}
						
						HashMap<String, Object> response = (HashMap<String, Object>) object;
						total = Integer.valueOf((String) response.get("total"));
						ArrayList<TALMember> membersArr = (ArrayList<TALMember>) response.get("list");
						// An empty or missing list leaves both the rows and the page number
						// unchanged.
						if (membersArr != null && membersArr.size() > 0) {
							getBrandData(membersArr);
						}
						
						// Cleared before restoreLoadingStatus so the next scroll can request
						// another page.
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					default:
						break;
					}
				}
			});
		}
		
		@Override
		public void onApiCallFail(final ApiConfig.ApiNotification type,
				ApiManager.ApiStatus failedStatus, Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
					case ApiFollowUserResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiFollowUserResponse, apiCallback);
						break;
					case ApiGetSuggestUserResponse:
						// On failure the page number stays put, so the next load asks for the same
						// page again.
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetSuggestUserResponse, apiCallback);
						if (!isLoadMore) {
							self.hideProgressDialog();
						}
						isLoadingContent = false;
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
	

	private void getBrandData (ArrayList<TALMember> arr) {
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		for (int i = 0; i < arr.size(); i ++) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put(SuggestedArrayAdapter.MEMBER_ID_KEY, arr.get(i).getMemberId());
			hash.put(SuggestedArrayAdapter.IMAGE_PATH_KEY, arr.get(i).getUserThumbnail());
			hash.put(SuggestedArrayAdapter.NAME_KEY, arr.get(i).getDisplayName());
			String looks = String.valueOf(arr.get(i).getNumOfLook());
			String followers = String.valueOf(arr.get(i).getNumOfFollower());
			// For example, 12 looks and 340 followers fill the format's two slots in that order.
			String detailStr = String.format(getString(R.string.brand_detail_format), looks, followers);
			hash.put(SuggestedArrayAdapter.DETAIL_KEY, detailStr);
			hash.put(SuggestedArrayAdapter.IS_FOLLOW_KEY, arr.get(i).isFollowed());
			
			list.add(hash);
		}
		setElements(list);
		
		// After page 1 returns members the next request asks for page 2.
		page++;
	}
	
	private void restoreLoadingStatus () {
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			
			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}
			
			if (adapter != null) {
				// For example, 20 rows with a total of 45 keeps pull-to-load on; 0 rows, or 45 of
				// 45, turns it off.
				if (adapter.getCount() > 0 && adapter.getCount() < total) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
		}
	}
	
	private void setElements (ArrayList<HashMap<String, Object>> elements) {
		// Kept so onCreateView can give it back to an adapter that lost its rows.
		suggestedList = elements;
		if (adapter != null) {
			adapter.setElements(elements);
		}
	}

	/**
	 * Pull-to-refresh loads nothing here; only loading more pages is handled.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Pull-up loads skip the progress dialog and, through the loading flag, are dropped while
		// a request is pending.
		isLoadMore = true;
		getSuggestBrand();
		self.getTracker().send(new HitBuilders.EventBuilder()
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
