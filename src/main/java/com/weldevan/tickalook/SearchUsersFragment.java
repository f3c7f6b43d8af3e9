/*
 * Shows a paged list of users or brands matching a search keyword in an XListView with
 * pull-to-refresh and load-more. onSearch, onRefresh and onLoadMore all go through search, which
 * registers apiCallback and asks ApiManager for one page. The reply is posted back through the
 * handler: getUserData turns each TALMember into a row map, the header shows the match count, and
 * restoreLoadingStatus decides whether load-more stays enabled. The flags isLoadingContent and
 * isLoadMore, together with page and total, are shared by these steps to keep one request in
 * flight and to choose between replacing and extending the rows. Follow taps from the adapter
 * reuse the same callback, which refreshes the tapped row.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.SuggestedArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchUsersFragment extends BaseFragment implements
		XListView.IXListViewListener {

	private ArrayList<HashMap<String, Object>> userList;
	private SuggestedArrayAdapter adapter;
	/**
	 * One-based page number sent with each search; getUserData advances it after every received
	 * list, so the next load-more asks for the following page.
	 */
	private int page = 1;
	/**
	 * Page size sent with each request.
	 */
	private final int offset = 20;
	private XListViewHiddenHeader xListViewHeader;
	private XListView listView;
	/**
	 * isLoadingContent blocks a second request while one is pending; isLoadMore makes search keep
	 * the current page and makes setElements skip clearing the adapter.
	 */
	private boolean isLoadingContent, isLoadMore;
	// Made with the fragment: SearchActivity searches through a new fragment before its
	// transaction has run, and the reply may come back first.
	private Handler handler = new Handler();
	private SearchActivity.SearchMode mode;
	private LinearLayout headerTxtLayout;
	private FontTextView titleTxt, totalTxt;
	/**
	 * Match count reported by the last search reply, compared with the row count to decide whether
	 * more pages remain.
	 */
	private int total = 0;
	/**
	 * Last non-blank keyword, reused by refresh and load-more.
	 */
	private String keyword = "";

	public static SearchUsersFragment newInstance(
			XListViewHiddenHeader xListViewHeader, SearchActivity.SearchMode mode) {
		SearchUsersFragment fragment = new SearchUsersFragment();
		// The header and mode are stored directly on the instance, not in a Bundle.
		fragment.xListViewHeader = xListViewHeader;
		fragment.mode = mode;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userList = new ArrayList<HashMap<String, Object>>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the callEnableDisableView(false) made when a row opens a profile.
		callEnableDisableView(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag here means a reply still pending when the view goes does not keep the
		// next search blocked.
		isLoadingContent = false;
		restoreLoadingStatus();
	}

	/**
	 * One callback serves both search and follow replies; each branch removes its own listener, so
	 * a listener is added again for every request.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type,
				final Object object, final Map<String, Object> apiParams) {
			// Responses are posted to the handler made with the fragment, so list and header updates
			// run on that thread.
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
					case ApiFollowUserResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiFollowUserResponse,
								apiCallback);
						String memberId = (String) object;
						if (!TextUtils.isEmpty(memberId)) {
							adapter.refreshRow(memberId);
							ProfileFragment.toRefresh = true;
						}
						break;
					case ApiSearchResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiSearchResponse,
								apiCallback);
						HashMap<String, Object> data = (HashMap<String, Object>) object;
						String totalStr = (String) data.get("total");
						// An empty or missing total counts as zero; "45" becomes 45.
						total = TextUtils.isEmpty(totalStr) ? 0 : Integer
								.valueOf(totalStr);
						setHeaderTxt(String.valueOf(total), keyword);
						ArrayList<TALMember> membersArr = (ArrayList<TALMember>) data
								.get("list");
						if (membersArr != null) {
							getUserData(membersArr);
						} else {
							SearchActivity.blockMenuSelect(false);
						}
						// Only a fresh search jumps back to the top; load-more keeps the scroll
						// position.
						if (!isLoadMore && listView != null) {
							listView.setSelectionAfterHeaderView();
						}
						// Flags are cleared before restoreLoadingStatus so the load-more check
						// sees the new row count.
						isLoadingContent = false;
						isLoadMore = false;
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
				ApiManager.ApiStatus status, Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
					case ApiFollowUserResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiFollowUserResponse,
								apiCallback);
						break;
					case ApiSearchResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiSearchResponse,
								apiCallback);
						// A failed search leaves page unchanged and frees the flags, so the same
						// page can be asked for again.
						SearchActivity.blockMenuSelect(false);
						isLoadingContent = false;
						isLoadMore = false;
						restoreLoadingStatus();
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {

		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any listeners still registered for this callback once the fragment is gone.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(
				apiCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listView = new XListView(self);
		// Load-more stays off until restoreLoadingStatus sees fewer rows than the total.
		listView.setPullLoadEnable(false);
		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(0));
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(0);
		// The adapter outlives the view; if it has no rows when the view is recreated, userList is
		// handed back to it.
		if (adapter == null) {
			adapter = new SuggestedArrayAdapter(self,
					R.layout.view_leaderboard_item, userList,
					SuggestedArrayAdapter.SuggestedMode.User, false, "",
					new SuggestedArrayAdapter.OnItemClickListener() {

						@Override
						public void toUserProfile(String memberId) {
							if (!TextUtils.isEmpty(memberId)) {
								callEnableDisableView(false);
								callToProfile(memberId);
							}
						}

						@Override
						public void toFollowUser(boolean isFollowed,
								String requestedId, ApiManager.FollowUserCallBack callback) {
							// Follow is only sent when a token is present; the action is the
							// follow or unfollow string in lower case.
							String token = ApiManager.sharedInstance().token;
							if (!TextUtils.isEmpty(token)) {
								String action = self
										.getString(isFollowed ? R.string.unfollow_str
												: R.string.follow_str)
										.toLowerCase();
								followUser(token, action, requestedId,
										callback);
							}
						}
					});
		} else if (adapter.getCount() == 0) {
			adapter.setElements(userList);
		}
		listView.setAdapter(adapter);
		listView.addHeaderView(initHeaderTxtView());
		isLoadMore = false;
		return listView;
	}

	private View initHeaderTxtView() {
		int margin = GeneralUtils.convertDipToPixels(10f);
		View v = ((LayoutInflater) self
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_header_txt, null);
		headerTxtLayout = (LinearLayout) v.findViewById(R.id.header_layout);
		titleTxt = (FontTextView) v.findViewById(R.id.title_txt);
		totalTxt = (FontTextView) v.findViewById(R.id.total_txt);
		((FontTextView) v.findViewById(R.id.txt)).setText(self
				.getString(R.string.matches));
		headerTxtLayout.setPadding(margin, 0, margin, margin);
		// Hidden until the first reply calls setHeaderTxt.
		headerTxtLayout.setVisibility(View.GONE);
		return v;
	}

	private void setHeaderTxt(String total, String title) {
		// Views are null-checked because a reply can arrive before onCreateView has built them.
		if (titleTxt != null) {
			titleTxt.setText(title);
			titleTxt.setVisibility(TextUtils.isEmpty(title) ? View.GONE
					: View.VISIBLE);
		}
		if (totalTxt != null) {
			totalTxt.setText(total);
		}
		if (headerTxtLayout != null) {
			headerTxtLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A keyword of only spaces, such as "   ", becomes "" and counts as empty; other whitespace is
	 * not stripped.
	 */
	private boolean isKeywordEmpty(String keyword) {
		return TextUtils.isEmpty(keyword)
				|| TextUtils.isEmpty(keyword.replaceAll(" ", ""));
	}

	/**
	 * Blank keywords are ignored entirely; otherwise the header is opened at refreshing height
	 * before the request goes out.
	 */
	public void onSearch(String keyword) {
		if (!isKeywordEmpty(keyword)) {
			this.keyword = keyword;
			if (xListViewHeader != null) {
				xListViewHeader
						.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
				xListViewHeader.setState(2);
			}
			search(keyword);
		}
	}

	private void search(String keyword) {
		// With no mode set, nothing is requested.
		if (!isKeywordEmpty(keyword) && mode != null) {
			String s = mode == SearchActivity.SearchMode.BRANDS ? self
					.getString(R.string.search_brands_type) : self
					.getString(R.string.search_user_type);
			// A call made while a request is pending is dropped, including its keyword.
			if (!isLoadingContent) {
				isLoadingContent = true;
				SearchActivity.blockMenuSelect(true);
				page = isLoadMore ? page : 1;
				this.keyword = keyword;
				ApiManager.sharedInstance().addApiCallListener(
						ApiConfig.ApiNotification.ApiSearchResponse,
						apiCallback);
				// Page and size go as strings; after one fresh page, a load-more sends page "2"
				// with size "20".
				ApiManager.sharedInstance().search(self, mode, s,
						String.valueOf(page), String.valueOf(offset), keyword);
			}
		}
	}

	private void followUser(String token, String action, String requestedId,
            final ApiManager.FollowUserCallBack callback) {
		callFollowUser(token, action, requestedId, callback, apiCallback);
	}

	/**
	 * Builds one row map per member, with a detail line formatted from its look, tick and follower
	 * counts.
	 */
	private void getUserData(ArrayList<TALMember> arr) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < arr.size(); i++) {
			HashMap<String, Object> userData = new HashMap<String, Object>();
			userData.put(SuggestedArrayAdapter.MEMBER_ID_KEY, arr.get(i)
					.getMemberId());
			userData.put(SuggestedArrayAdapter.IMAGE_PATH_KEY, arr.get(i)
					.getUserThumbnail());
			userData.put(SuggestedArrayAdapter.NAME_KEY, arr.get(i)
					.getDisplayName());
			String numOfLook = String.valueOf(arr.get(i).getNumOfLook());
			String numOfTick = String.valueOf(arr.get(i).getNumOfTick());
			String numOfFollower = String
					.valueOf(arr.get(i).getNumOfFollower());
			String detailStr = String.format(
					getString(R.string.user_detail_format), numOfLook,
					numOfTick, numOfFollower);
			userData.put(SuggestedArrayAdapter.DETAIL_KEY, detailStr);
			userData.put(SuggestedArrayAdapter.IS_FOLLOW_KEY, arr.get(i)
					.isFollowed());
			list.add(userData);
		}
		setElements(list);
		SearchActivity.blockMenuSelect(false);
		// Advances even when the reply held an empty list.
		page++;
	}

	private void restoreLoadingStatus() {
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			if (listView.isLoadingMore())
				listView.stopLoadMore();
			if (adapter != null) {
				// more pages remain only while fewer rows than the reported total are shown
				if (adapter.getCount() > 0 && adapter.getCount() < total) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
			if (xListViewHeader != null) {
				// State 0 with zero height collapses the pull header again.
				xListViewHeader.setState(0);
				xListViewHeader.setVisiableHeight(0);
			}
		}
	}

	private void setElements(ArrayList<HashMap<String, Object>> userList) {
		// On a fresh search the adapter is cleared first; on load-more it is not, and only the new
		// page is handed to it.
		this.userList = userList;
		if (adapter != null) {
			if (!isLoadMore) {
				adapter.clearAll();
			}
			adapter.setElements(userList);
		}
	}

	@Override
	public void onRefresh() {
		// Page and mode are reset only when idle; if a request is pending, search drops the call
		// but the analytics event is still sent.
		if (!isLoadingContent) {
			page = 1;
			isLoadMore = false;
		}
		search(keyword);
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Refresh_Data)
						.setAction(GATrackerData.Action_Refresh_Data)
						.setLabel(null).build());
	}

	@Override
	public void onLoadMore() {
		// Marks load-more only when idle, so a pending fresh search is not turned into a page
		// append.
		if (!isLoadingContent) {
			isLoadMore = true;
		}
		search(keyword);
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Load_More)
						.setAction(GATrackerData.Action_Load_More)
						.setLabel(null).build());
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
