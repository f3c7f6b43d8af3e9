/*
 * Shows one paged, pull-to-refresh list of members: a member's followers or followings, suggested
 * users or brands, or all brands, chosen by a ListMode passed in the intent. onCreate validates
 * the extras, sends the analytics screen view, builds the top bar and the list, shows the
 * refreshing header and starts the list's refresh. getAPIData sends the mode's request with the
 * current page and page size, and every reply returns through apiCallback on the main thread.
 * There, getData turns each member into a row map and advances the page, and restoreLoadingStatus
 * resets the indicators and sets load-more from the row count versus total. isLoadingContent keeps
 * list requests from overlapping; isRefresh makes the next batch replace the rows.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.SuggestedArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserListActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener 

{

	// Intent
	public static final String EXTRA_INTENT_TITLE_KEY = "EXTRA_INTENT_TITLE_KEY";

	/**
	 * The type extra carries a serialized ListMode; the id extra is a member id and is read only
	 * in the follower and following modes.
	 */
	public static final String EXTRA_INTENT_TYPE_KEY = "EXTRA_INTENT_TYPE_KEY";
	public static final String EXTRA_INTENT_ID_KEY = "EXTRA_INTENT_ID_KEY";

	/**
	 * The mode picks the request getAPIData sends and the analytics screen name; SUGGEST_BRAND and
	 * ALL_BRAND also switch rows to the brand layout and detail text.
	 */
	public enum ListMode {
		USER_FOLLOWERS, USER_FOLLOWING, SUGGEST_USER, SUGGEST_BRAND, ALL_BRAND;
	}

	private ListMode type;
	private String id;
	private boolean isBrand = false;
	/**
	 * Created on the main thread in onCreate; API callbacks post to it so list and adapter changes
	 * happen on that thread.
	 */
	private Handler handler;

	// View
	private XListView listView;
	private XListViewHiddenHeader xListViewHeader;
	/**
	 * Set when the next batch must replace the rows instead of being added to them; setElements
	 * clears it once the adapter has been emptied.
	 */
	private boolean isRefresh;
	/**
	 * Set by each fetch wrapper before its request and cleared in the success and failure branches
	 * of the list responses, so at most one list request is in flight.
	 */
	private boolean isLoadingContent;
	/**
	 * Holds only the latest batch; setElements overwrites it with each new one.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private SuggestedArrayAdapter adapter;
	
	/**
	 * One-based page sent with each list request; getData advances it only after a non-empty
	 * batch. offset is the page size, 20, and total is the server's count, which
	 * restoreLoadingStatus compares with the adapter.
	 */
	private int page = 1;
	private final int offset = 20;
	private int total = 0;

	/**
	 * Covers only the suggested and brand modes; the follower and following screens are sent by
	 * trackFollowGA, which needs the member type.
	 */
	private void trackGA() {
		if (type == ListMode.SUGGEST_USER) {
			getTracker().setScreenName(GATrackerData.View_Suggested_Users);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (type == ListMode.SUGGEST_BRAND) {
			getTracker().setScreenName(GATrackerData.View_Suggested_Brands);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (type == ListMode.ALL_BRAND) {
			getTracker().setScreenName(GATrackerData.View_Brands);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	private void trackFollowGA(String memberType) {
		if (type == ListMode.USER_FOLLOWERS) {
			// The screen name is the member type (own profile or another user) followed by the
			// follower or following suffix.
			getTracker().setScreenName(
					memberType + GATrackerData.View_Follower_I);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} else if (type == ListMode.USER_FOLLOWING) {
			getTracker().setScreenName(
					memberType + GATrackerData.View_Following_I);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String titleStr = getIntent().getStringExtra(EXTRA_INTENT_TITLE_KEY);
		type = (ListMode) getIntent().getSerializableExtra(
				EXTRA_INTENT_TYPE_KEY);

		// Without a mode the activity finishes before setContentView, so no views, handler or
		// adapter exist.
		if (type == null) {
			self.finish();
			return;
		}

		isBrand = type == ListMode.SUGGEST_BRAND
				|| type == ListMode.ALL_BRAND;

		if (type == ListMode.USER_FOLLOWERS || type == ListMode.USER_FOLLOWING) {
			id = getIntent().getStringExtra(EXTRA_INTENT_ID_KEY);
			if (TextUtils.isEmpty(id)) {
				self.finish();
				return;
			} else {
				// Compares the requested id with the session's own member id to tag the screen as
				// the user's own profile or another user's.
				boolean isSelfProfile = id.equals(AppSession.sharedInstance().userInfo().memberId);
				trackFollowGA(isSelfProfile ? GATrackerData.Self : GATrackerData.Other_User);
			}
		}
		
		trackGA();

		handler = new Handler();
		setContentView(R.layout.activity_user_listview);

		initTobBar();

		// Back icon on the left and the title in the middle; the right search button, which sends
		// a search event and opens brand search, exists only in ALL_BRAND mode.
		setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UserListActivity.this.finishActivity();

					}
				}, TopBarView.MenuMode.Text, titleStr,
				type == ListMode.ALL_BRAND ? TopBarView.ButtonMode.IconBtn : TopBarView.ButtonMode.Null,
				type == ListMode.ALL_BRAND ? Integer.valueOf(R.string.search_icon) : null,
				type == ListMode.ALL_BRAND ? new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTracker().send(new HitBuilders.EventBuilder()
														 .setCategory(GATrackerData.Category_Search)
														 .setAction(GATrackerData.Action_Search)
														 .setLabel(null).build());
						UserListActivity.this.toSearchView(SearchActivity.SearchMode.BRANDS);
					}
				} : null);


		list = new ArrayList<HashMap<String, Object>>();

		// listview header
		xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);
		// The list is built in code with a 20-unit top margin header and the hidden header from
		// the layout, and this activity as its refresh and load-more listener.
		listView = new XListView(self);
		// Load-more starts off; restoreLoadingStatus turns it on once a reply leaves fewer rows
		// shown than total.
		listView.setPullLoadEnable(false);
		listView.addHeaderView(GeneralUtils.marginForListView(self, 20));
		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);

		// Transparent selector, cache hint and background with no divider, so only the row layouts
		// are drawn.
		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setDivider(null);
		listView.setCacheColorHint(0x00000000);
		listView.setBackgroundColor(0x00000000);

		if (adapter == null) {
			// The adapter starts with the empty list; its listener opens profiles and toggles
			// follows for the rows.
			adapter = new SuggestedArrayAdapter(
					self,
					R.layout.view_user_list_item,
					list,
					isBrand ? SuggestedArrayAdapter.SuggestedMode.Brand : SuggestedArrayAdapter.SuggestedMode.User,
					false, "", new SuggestedArrayAdapter.OnItemClickListener() {
						
						@Override
						public void toUserProfile(String memberId) {
							// An empty id does nothing; otherwise views are disabled while the
							// profile opens, and onResume enables them again.
							if (!TextUtils.isEmpty(memberId)) {
								UserListActivity.this.callEnableDisableView(false);
								UserListActivity.this.callToProfile(memberId);
							}
							
						}

						@Override
						public void toFollowUser(boolean isFollowed, String requesedId, ApiManager.FollowUserCallBack callback) {
							String token = ApiManager.sharedInstance().token;
							// Follow requests need a token; the action is the lowercased follow or
							// unfollow string, the opposite of the row's current state.
							if (!TextUtils.isEmpty(token)) {
								String action = self
										.getString(isFollowed ? R.string.unfollow
												: R.string.follow);
								UserListActivity.this.follow(token,
										action.toLowerCase(), requesedId,
										callback);
							}
						
							
						}
					});

		} else {
			adapter.setElements(list);
		}

		listView.setAdapter(adapter);

		FrameLayout layout = (FrameLayout) findViewById(R.id.realtabcontent);
		layout.addView(listView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The header is shown at refreshing height before the refresh starts; restoreLoadingStatus
		// sets it back to 0 when a list reply arrives.
		xListViewHeader
				.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
		listView.startRefresh();
	}

	/**
	 * The follower and following modes send the id taken from the intent; both suggested modes use
	 * the same request and differ only in the type string.
	 */
	private void getAPIData() {
		if (type == ListMode.USER_FOLLOWERS) {
			getUserFollowers(id);
		} else if (type == ListMode.USER_FOLLOWING) {
			getUserFollowing(id);
		} else if (type == ListMode.SUGGEST_USER) {
			getSuggestUser(self.getString(R.string.suggest_user_type));
		} else if (type == ListMode.SUGGEST_BRAND) {
			getSuggestUser(self.getString(R.string.suggest_brand_type));
		} else if (type == ListMode.ALL_BRAND) {
			getAllBrand();
		}
	}

	private void getAllBrand() {
		// Each wrapper drops the call while a request is in flight and sets the flag before
		// sending the current page and offset as strings with apiCallback.
		if (isLoadingContent == false) {
			isLoadingContent = true;
			getAllBrands(String.valueOf(page), String.valueOf(offset), apiCallback);
		}
	}

	private void getSuggestUser(String type) {
		if (isLoadingContent == false) {
			isLoadingContent = true;
			getSuggestUser(type, String.valueOf(page),
					String.valueOf(offset), apiCallback);
		}
	}

	private void getUserFollowers(String memberId) {
		if (isLoadingContent == false) {
			isLoadingContent = true;

			getUserFollowers(memberId, String.valueOf(page),
					String.valueOf(offset), apiCallback);
		}
	}

	private void getUserFollowing(String memberId) {
		if (isLoadingContent == false) {
			isLoadingContent = true;

			getUserFollowing(memberId, String.valueOf(page),
					String.valueOf(offset), apiCallback);
		}
	}

	private void follow(String token, String action, String requestedId,
			ApiManager.FollowUserCallBack callback) {
		// Both the adapter's callback and apiCallback are handed over; this activity handles the
		// follow reply in its ApiFollowUserResponse branch.
		followUser(token, action, requestedId, callback, apiCallback);
	}

	/**
	 * One callback serves every request here; each handled branch removes it as the listener for
	 * that notification before acting on the result.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification apiType,
				final Object object, Map<String, Object> apiParams) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					switch (apiType) {

					case ApiFollowUserResponse: {

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiFollowUserResponse,
										apiCallback);
						// The follow reply carries the member id; that row is refreshed, and in
						// follower and following modes the profile screen is flagged to reload its
						// counts.
						String memberId = (String) object;
						if (!TextUtils.isEmpty(memberId)) {
							adapter.refreshRow(memberId);
							if (type == ListMode.USER_FOLLOWERS
									|| type == ListMode.USER_FOLLOWING) {
								ProfileFragment.toRefresh = true;
							}

						}
					}
						break;

					case ApiGetUserFollowersResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserFollowersResponse,
										apiCallback);

						// getData runs before the flag is cleared and restoreLoadingStatus runs,
						// so load-more is decided from the updated adapter count and the new
						// total.
						getData((HashMap<String, Object>) object);
						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetUserFollowingResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserFollowingResponse,
										apiCallback);

						getData((HashMap<String, Object>) object);
						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetSuggestUserResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetSuggestUserResponse,
										apiCallback);

						getData((HashMap<String, Object>) object);
						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetAllBrandsResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetAllBrandsResponse,
										apiCallback);

						getData((HashMap<String, Object>) object);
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
				ApiManager.ApiStatus apiStatus, Map<String, Object> apiParams) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					switch (type) {

					// A failed follow only removes the listener; the row keeps its old state.
					case ApiFollowUserResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiFollowUserResponse,
										apiCallback);

						break;

					case ApiGetUserFollowersResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserFollowersResponse,
										apiCallback);

						// A failed list request leaves page, rows and isRefresh as they were, so a
						// later refresh or load-more asks for the same page again.
						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetUserFollowingResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserFollowingResponse,
										apiCallback);

						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetSuggestUserResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetSuggestUserResponse,
										apiCallback);

						isLoadingContent = false;
						restoreLoadingStatus();

						break;

					case ApiGetAllBrandsResponse:

						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetAllBrandsResponse,
										apiCallback);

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
			// Returns true for every request sent with this callback.
			return true;
		}

	};

	private void getData(HashMap<String, Object> data) {

		
		// The count arrives as a string under total and is parsed before the rows are built.
		total = Integer.valueOf((String)data.get("total"));
		
		ArrayList<TALMember> membersArr = (ArrayList<TALMember>) data.get("list");
		// This local list shadows the field until setElements stores it.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		// With total 45, page 1 returns 20 members: 20 rows are shown and page becomes 2. An empty
		// batch leaves page as it is and replaces the rows only when it answers a refresh.
		if ( membersArr != null && membersArr.size() > 0 ) {

			for (int i = 0; i < membersArr.size(); i++) {
				HashMap<String, Object> userData = new HashMap<String, Object>();
				userData.put(SuggestedArrayAdapter.MEMBER_ID_KEY, membersArr.get(i).getMemberId());
				userData.put(SuggestedArrayAdapter.IMAGE_PATH_KEY, membersArr.get(i).getUserThumbnail());
				userData.put(SuggestedArrayAdapter.NAME_KEY, membersArr.get(i).getDisplayName());
				
				String numOfLook = String.valueOf(membersArr.get(i).getNumOfLook());
				String numOfTick = String.valueOf(membersArr.get(i).getNumOfTick());
				String numOfFollower = String.valueOf(membersArr.get(i).getNumOfFollower());
				String detailStr;
				
				// The brand text takes looks and followers; the user text takes looks, ticks and
				// followers, in that order.
				if ( isBrand ) {
					detailStr = String.format(getString(R.string.brand_detail_format), numOfLook, numOfFollower);
				} else {
					detailStr = String.format(getString(R.string.user_detail_format), 
							numOfLook, 
							numOfTick,
							numOfFollower);
				}
				
				userData.put(SuggestedArrayAdapter.DETAIL_KEY, detailStr);
				userData.put(SuggestedArrayAdapter.IS_FOLLOW_KEY, membersArr.get(i).isFollowed());
				list.add(userData);
			}
			
			setElements(list);
			page++;
		} else if (isRefresh) {
			setElements(list);
		}

	}

	/**
	 * With 20 rows and total 45, load-more is enabled; with 45 of 45, or with no rows, it is
	 * disabled.
	 */
	private void restoreLoadingStatus() {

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

			if (xListViewHeader != null) {
				xListViewHeader.setVisiableHeight(0);
			}
		}

	}

	/**
	 * On a refresh the adapter is cleared before the batch is handed over, and the flag is reset
	 * so later load-more batches skip the clear.
	 */
	private void setElements(ArrayList<HashMap<String, Object>> list) {

		this.list = list;

		if (adapter != null) {

			if (isRefresh) {
				isRefresh = false;
				adapter.clearAll();
			}

			adapter.setElements(list);

		}
	}

	/**
	 * Both scroll hooks return false for every scroll.
	 */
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

	@Override
	public void onResume() {
		super.onResume();
		// Enables the views again after a profile tap disabled them.
		enableDisableView(true);
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts from page 1 and marks the next response to replace the
		// existing rows. It is dropped while a request is in flight; that request's
		// restoreLoadingStatus ends the refresh indicator.
		if (isLoadingContent) {
			return;
		}
		page = 1;
		isRefresh = true;
		getAPIData();
		self.getTracker().send(new HitBuilders.EventBuilder()
													.setCategory(GATrackerData.Category_Refresh_Data)
													.setAction(GATrackerData.Action_Refresh_Data)
													.setLabel(null).build());
	}

	@Override
	public void onLoadMore() {
		// Load-more keeps the current page, which getData advanced after the last non-empty batch.
		// While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
		isRefresh = (page == 1);
		// No in-flight check is made here; the fetch wrapper drops the call while isLoadingContent
		// is set.
		getAPIData();
		self.getTracker().send(new HitBuilders.EventBuilder()
													.setCategory(GATrackerData.Category_Load_More)
													.setAction(GATrackerData.Action_Load_More)
													.setLabel(null).build());
	}
}
