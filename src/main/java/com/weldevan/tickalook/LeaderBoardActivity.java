/*
 * Shows a ranked list of members in one of two modes chosen by an intent extra. Period mode pages
 * through a public ranking, filtered by the day/week/month/year/all menu. Self mode loads one
 * fixed window starting at the viewer's own rank. The list's onRefresh and onLoadMore callbacks go
 * through getRankingData to getSelfRanking or getMemberRanking, which register apiCallback and
 * send the request. Replies are posted to the handler, turned into row maps by getUserData and
 * passed to the adapter through setElements. The fields isLoadingContent, isRefresh, loadingPeriod
 * and pageNum are shared by these paths, so only one ranking request runs at a time and a reply
 * for a period no longer selected is thrown away and fetched again.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.SuggestedArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.MemberRankingData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.HorizontalMenuView;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHeader;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LeaderBoardActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener {

	// extra
	public static final String EXTRA_INTENT_MEMBER_ID_KEY = "EXTRA_INTENT_MEMBER_ID_KEY";
	/**
	 * Boolean extra; true selects self mode, false (the default) selects period mode.
	 */
	public static final String EXTRA_INTENT_RANK_TYPE_KEY = "EXTRA_INTENT_RANK_TYPE_KEY";
	/**
	 * String extra holding the viewer's rank; a missing or empty value becomes -1, and then self
	 * mode loads nothing.
	 */
	public static final String EXTRA_INTENT_SELF_RANK_KEY = "EXTRA_INTENT_SELF_RANK_KEY";

	// const
	private final int offSet = 10;
	/**
	 * Period code used by every self-mode request and as the last menu entry.
	 */
	public static final String RANK_ALL = "all";
	/**
	 * Next page to request in period mode; refreshData resets it to 1 and getUserData increments
	 * it after each non-empty page.
	 */
	private int pageNum = 1;
	private int currentMenuIndex = 0;
	/**
	 * Period codes sent to the server, indexed by menu position, so their order must match the
	 * labels built in initHeaderMenuView (day, week, month, year, all).
	 */
	private final String[] menuArr = { "d", "w", "m", "y", RANK_ALL };
	private int selfRank = -1;

	// handler
	private Handler handler;

	// UI
	private SuggestedArrayAdapter adapter;
	private XListView listView;
	private HorizontalMenuView menuView;
	/**
	 * True while a ranking request is outstanding; cleared by getRankingData(list), by the failure
	 * branches and by onDestroy.
	 */
	private boolean isLoadingContent;
	/**
	 * Set by refreshData so the next delivered page replaces the rows instead of adding to them;
	 * setElements clears it.
	 */
	private boolean isRefresh;
	private XListViewHeader xListViewHeader;
	private ArrayList<HashMap<String, Object>> userList;
	private boolean isSelfRanking;
	/**
	 * Period code of the member-ranking request in flight, compared with the selected menu entry
	 * to detect stale replies.
	 */
	private String loadingPeriod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String profileMemberId = getIntent().getStringExtra(
				EXTRA_INTENT_MEMBER_ID_KEY);
		isSelfRanking = getIntent().getBooleanExtra(EXTRA_INTENT_RANK_TYPE_KEY,
				false);

		String rank = getIntent().getStringExtra(EXTRA_INTENT_SELF_RANK_KEY);
		// For example "42" becomes 42; Integer.valueOf throws NumberFormatException for text that
		// is not a number.
		selfRank = !TextUtils.isEmpty(rank) ? Integer.valueOf(rank) : -1;

		setContentView(R.layout.activity_leaderboard);

		handler = new Handler();
		userList = new ArrayList<HashMap<String, Object>>();
		pageNum = 1;

		initTobBar();
		setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishActivity();
					}
				}, TopBarView.MenuMode.Text,
				getString(isSelfRanking ? R.string.my_ranking
						: R.string.leaderboard), TopBarView.ButtonMode.Null, null, null);

		xListViewHeader = (XListViewHeader) findViewById(R.id.xlistview_header);
		LinearLayout listviewLayout = (LinearLayout) findViewById(R.id.xlistview_layout);
		// The list is created here but added to listviewLayout only after the period menu, so in
		// period mode the menu sits above it.
		listView = new XListView(self);

		if (isSelfRanking) {
			// Decides whether the screen name is tracked with the Self or the Other_User prefix.
			boolean isSelfProfile = profileMemberId
					.equals(AppSession.sharedInstance().userInfo().memberId);

			getTracker()
					.setScreenName(
							(isSelfProfile ? GATrackerData.Self
									: GATrackerData.Other_User)
											+ GATrackerData.View_Profile_Leaderboard_I);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());

			// Self mode fetches a single fixed window, so load-more is off and a margin header
			// takes the place of the menu.
			listView.setPullLoadEnable(false);
			listView.addHeaderView(GeneralUtils.marginForListView(self, 20));
		} else {
			getTracker().setScreenName(GATrackerData.View_Leaderboard);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());

			listView.setPullLoadEnable(true);
			listviewLayout.addView(initHeaderMenuView());
		}

		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);

		listView.setSelector(new ColorDrawable(0));
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(0);

		// The adapter is built around userList; later pages reach it through setElements.
		if (adapter == null) {
			adapter = new SuggestedArrayAdapter(self,
					R.layout.view_leaderboard_item, userList,
					SuggestedArrayAdapter.SuggestedMode.User, isSelfRanking, profileMemberId,
					new SuggestedArrayAdapter.OnItemClickListener() {

						@Override
						public void toUserProfile(String memberId) {
							if (!TextUtils.isEmpty(memberId)) {
								// Views are disabled while the profile opens; onResume turns them
								// back on.
								callEnableDisableView(false);
								callToProfile(memberId);
							}
						}

						@Override
						public void toFollowUser(boolean isFollowed,
								String requestedId,
								ApiManager.FollowUserCallBack callback) {
							String token = ApiManager.sharedInstance().token;
							if (!TextUtils.isEmpty(token)) {
								String action = self
										.getString(isFollowed ? R.string.unfollow_str
												: R.string.follow_str);

								// The localized follow or unfollow label, lowercased, is sent as
								// the action.
								followUser(token, action.toLowerCase(),
										requestedId, callback);
							}
						}
					});
		} else {
			adapter.setElements(userList);
		}

		listView.setAdapter(adapter);
		listviewLayout.addView(listView);

		// Opens the header to its refreshing height before the refresh starts, so the indicator
		// shows while data loads.
		xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
		listView.startRefresh();

	}

	private View initHeaderMenuView() {
		int margin = GeneralUtils.convertDipToPixels(10);
		int top = GeneralUtils.convertDipToPixels(20);
		// For example, with 10dp equal to 30 px on a 1080 px wide screen, the menu width is 1080 -
		// 60 = 1020.
		float width = GeneralUtils.getScreenSize()[0] - (margin * 2);

		menuView = new HorizontalMenuView(self, new String[] {
				getString(R.string.day), getString(R.string.week),
				getString(R.string.month), getString(R.string.year),
				getString(R.string.all) }, width,
				new HorizontalMenuView.OnMenuItemSelectedListener() {

					@Override
					public void onMenuItemSelected(int index) {
						// Re-selecting the period already shown does nothing.
						if (currentMenuIndex != index) {
							String menuStr = menuView.getMenuItemNamec(index);
							getTracker()
									.send(new HitBuilders.EventBuilder()
											.setCategory(
													menuStr
															+ GATrackerData.Category_Leaderboard_Selected_I)
											.setAction(
													menuStr
															+ GATrackerData.Action_Leaderboard_Selected_I)
											.setLabel(null).build());

							currentMenuIndex = index;

							if ((xListViewHeader != null) && (listView != null)) {
								// If a request for the old period is still pending, refreshData
								// goes ahead because loadingPeriod no longer matches.
								// getMemberRanking then returns early because isLoadingContent is
								// still true, and the old reply's stale-period check reloads page
								// 1 for the new period.
								userList.clear();
								userList = new ArrayList<HashMap<String, Object>>();
								adapter.clearAll();

								xListViewHeader
										.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
								listView.startRefresh();
							}
						}
					}
				});
		// Highlights the stored period when the menu is rebuilt.
		menuView.setMenuItemSelected(currentMenuIndex);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(margin, top, margin, margin);

		menuView.setLayoutParams(p);

		return menuView;
	}

	private void followUser(String token, String action, String requestedId,
			ApiManager.FollowUserCallBack callback) {
		// Passing apiCallback sends the follow result to its ApiFollowUserResponse branch.
		super.followUser(token, action, requestedId, callback, apiCallback);
	}

	private void getRankingData() {
		if (isSelfRanking) {
			getSelfRanking();
		} else {
			getMemberRanking();
		}
	}

	private void getSelfRanking() {
		// Requests offSet * 2 = 20 rows starting at selfRank for period "all"; while a load is
		// running, the call is ignored.
		if ((isLoadingContent == false) && (selfRank >= 0)) {
			isLoadingContent = true;

			ApiManager.sharedInstance().addApiCallListener(
					ApiConfig.ApiNotification.ApiGetUserRankingResponse, apiCallback);
			ApiManager.sharedInstance().getUserRankingRange(
					self,
					String.valueOf(selfRank),
					ApiManager.sharedInstance().token,
					String.valueOf(offSet * 2), RANK_ALL);
		} else if (selfRank < 0) {
			// With no rank there is nothing to fetch, so only the refresh indicator is closed, on
			// a later turn of the handler's loop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					restoreLoadingStatus();
				}
			});
		}
	}

	private void getMemberRanking() {
		if (isLoadingContent == false) {
			isLoadingContent = true;
			// Stores the period at request time so the reply can be checked against the menu.
			loadingPeriod = menuArr[currentMenuIndex];

			ApiManager.sharedInstance().addApiCallListener(
					ApiConfig.ApiNotification.ApiGetMemberRankingResponse, apiCallback);
			// Asks for a page of offSet = 10 rows.
			ApiManager.sharedInstance().getMemberRanking(self,
					String.valueOf(pageNum), String.valueOf(offSet), "",
					loadingPeriod);
		}
	}

	/**
	 * Stops whichever indicator is running and collapses the header.
	 */
	private void restoreLoadingStatus() {
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}
			xListViewHeader.setVisiableHeight(0);
		}
	}

	private void getUserData(ArrayList<MemberRankingData> arr) {
		// This local list shadows the field; setElements stores it into the field.
		ArrayList<HashMap<String, Object>> userList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < arr.size(); i++) {
			HashMap<String, Object> userData = new HashMap<String, Object>();
			userData.put(SuggestedArrayAdapter.MEMBER_ID_KEY, arr.get(i)
					.getMemberId());
			userData.put(SuggestedArrayAdapter.IMAGE_PATH_KEY,
					arr.get(i).getUserThumbnailPath());
			userData.put(SuggestedArrayAdapter.NAME_KEY, arr.get(i)
					.getDisplayName());
			String numOfLook = arr.get(i).getNoOfLook();
			String numOfTick = arr.get(i).getNoOfTickEarn();
			String score = arr.get(i).getScore();
			// The detail line is formatted from the look count, tick count and score, in that
			// order.
			String detailStr = String.format(
					getString(R.string.user_score_detail_format), numOfLook,
					numOfTick, score);
			userData.put(SuggestedArrayAdapter.DETAIL_KEY, detailStr);
			userData.put(SuggestedArrayAdapter.IS_FOLLOW_KEY,
					arr.get(i).isFollowed());
			userData.put(SuggestedArrayAdapter.RANK_KEY, arr.get(i).getRank());

			userList.add(userData);
		}

		setElements(userList);

		// Runs only for non-empty replies, so an empty page leaves pageNum unchanged and a later
		// load-more asks for the same page again.
		pageNum++;
	}

	private void setElements(ArrayList<HashMap<String, Object>> userList) {
		this.userList = userList;
		if (adapter != null) {
			if (isRefresh) {
				isRefresh = false;
				// On a refresh the old rows are cleared before the new page is passed in.
				adapter.clearAll();
			}

			adapter.setElements(userList);
		}
	}

	/**
	 * A single listener serves three notification types; each branch removes its own registration,
	 * so every request registers it again. The work is posted to the handler created in onCreate.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type,
				final Object object, final Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
					case ApiGetMemberRankingResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetMemberRankingResponse,
										apiCallback);
						// The menu changed while this page was loading; the reply is dropped and
						// the selected period is requested instead.
						if (!menuArr[currentMenuIndex].equals(loadingPeriod)) {
							isLoadingContent = false;
							getMemberRanking();
							break;
						}
						getRankingData((ArrayList<MemberRankingData>) object);
						break;
					case ApiGetUserRankingResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserRankingResponse,
										apiCallback);
						// Self mode has no menu, so its reply needs no period check.
						getRankingData((ArrayList<MemberRankingData>) object);
						break;
					case ApiFollowUserResponse:

						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiFollowUserResponse,
								apiCallback);

						String memberId = (String) object;
						if (!TextUtils.isEmpty(memberId)) {
							adapter.refreshRow(memberId);
							// After a follow change, sets a static flag on ProfileFragment so it
							// reloads.
							ProfileFragment.toRefresh = true;
						}

						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiConfig.ApiNotification type,
				final ApiManager.ApiStatus status, final Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
					case ApiGetMemberRankingResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetMemberRankingResponse,
										apiCallback);
						isLoadingContent = false;
						// A failure for a period no longer selected starts a request for the
						// current one instead of closing the indicator.
						if (!menuArr[currentMenuIndex].equals(loadingPeriod)) {
							getMemberRanking();
							break;
						}
						restoreLoadingStatus();

						break;
					case ApiGetUserRankingResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetUserRankingResponse,
										apiCallback);
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiFollowUserResponse:

						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiFollowUserResponse,
								apiCallback);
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

	private void getRankingData(ArrayList<MemberRankingData> list) {
		// Saved before getUserData runs, because setElements resets isRefresh to false; it is used
		// to scroll back to the top after a refresh.
		boolean wasRefresh = isRefresh;
		// A null or empty reply leaves the rows as they are but still ends the loading state.
		if ((list != null) && (list.size() > 0)) {
			getUserData(list);
		}

		if (wasRefresh) {
			listView.setSelectionAfterHeaderView();
		}

		isLoadingContent = false;
		restoreLoadingStatus();
	}

	// ------------------------------------------------------------------------------
	// lv refresh
	private void refreshData() {
		// A refresh restarts at page 1 and marks isRefresh so setElements clears the old rows. One
		// made while a page of the same period loads is dropped; that reply stops the indicator.
		if (isLoadingContent && menuArr[currentMenuIndex].equals(loadingPeriod)) {
			return;
		}
		pageNum = 1;
		isRefresh = true;
		getRankingData();
	}

	@Override
	public void onRefresh() {
		refreshData();
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Refresh_Data)
						.setAction(GATrackerData.Action_Refresh_Data)
						.setLabel(null).build());
	}

	@Override
	public void onLoadMore() {
		// isRefresh is cleared only when idle, so a refresh still in flight keeps its replace
		// behaviour; if a load is running, the loader's guard drops this call.
		if (isLoadingContent == false) {
			isRefresh = false;
		}
		getRankingData();
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Load_More)
						.setAction(GATrackerData.Action_Load_More)
						.setLabel(null).build());
	}

	@Override
	public boolean onListViewScrollUp() {
		// Both scroll callbacks return false and do nothing else.
		return false;
	}

	@Override
	public boolean onListViewScrollDown() {
		return false;
	}

	// ------------------------------------------------------------------------------

	@Override
	public boolean isTopBarHide() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the loading flag, closes the indicators and unregisters apiCallback from every
		// notification.
		isLoadingContent = false;
		restoreLoadingStatus();
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(
				apiCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Turns the views back on after returning from a profile opened through toUserProfile.
		callEnableDisableView(true);
	}

}
