/*
 * Shows a paged list of suggested users to follow, with a skip button, and reports back to the
 * host screen through a message handler. The first load starts in onActivityCreated, and later
 * pages come from onLoadMore. Both go through getSuggestUser, which passes the current page and
 * page size to the API along with apiCallback. apiCallback posts each result onto the fragment's
 * handler and turns the returned members into row maps for the adapter. It then advances the page
 * and enables pull-to-load-more only while fewer rows are shown than the server's total. A busy
 * flag stops requests from overlapping, and isLoadMore decides whether the progress dialog is
 * shown.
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

public class SuggestedUsersFragment extends BaseFragment implements
		XListView.IXListViewListener {

	/**
	 * Starts at 1 and only grows in getUserData. A failed or empty response leaves it unchanged,
	 * so the next request asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Page size, sent to the API as the string "20".
	 */
	private final int offset = 20;
	/**
	 * Row count reported by the last list response. restoreLoadingStatus compares the adapter's
	 * count against it.
	 */
	private int total = 0;
	/**
	 * False for the first load and true for pull-up loads. It decides whether the progress dialog
	 * is shown and later hidden.
	 */
	private boolean isLoadMore;

	/**
	 * Created in onCreate. API results are posted through it so that list and view updates run on
	 * the thread that created the fragment.
	 */
	private Handler handler;
	private Handler callback;
	/**
	 * Reassigned to each new page's list by setElements rather than extended.
	 */
	private ArrayList<HashMap<String, Object>> suggestedList;
	private SuggestedArrayAdapter adapter;

	private XListView listView;
	private TextView skipBtn;

	/**
	 * Set when a list request starts and cleared only by its success or fail callback. Any
	 * getSuggestUser call in between is ignored.
	 */
	private boolean isLoadingContent;

	// =====================================================
	// Initialization
	// =====================================================
	public static SuggestedUsersFragment newInstance(Handler handler) {
		SuggestedUsersFragment fragment = new SuggestedUsersFragment();
		// The callback is set here, or in onAttach for a fragment the system restored. onResume and
		// the skip button both send messages to it.
		fragment.callback = handler;
		return fragment;
	}

	// =====================================================
	// Life cycle
	// =====================================================
	@Override
	public void onAttach(Activity activity) {
		// Assumes the host is a StartActivity or a SuggestActivity. Any other host makes the cast
		// below throw ClassCastException.
		super.onAttach(activity);
		// A fragment the system restored after a recreate takes its screen's handler.
		if (callback == null)
			callback = activity instanceof StartActivity ? ((StartActivity) activity).fragmentCallBackHandler
					: ((SuggestActivity) activity).fragmentCallBackHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		suggestedList = new ArrayList<HashMap<String, Object>>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the false call made in toUserProfile, so returning from a profile turns the
		// views back on.
		callEnableDisableView(true);
		if (callback != null) {
			callback.sendEmptyMessage(2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_suggested_users_brands, null);

		listView = (XListView) v.findViewById(R.id.suggested_listview);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.TRANSPARENT);

		// The adapter field outlives the view, so when the view is rebuilt the existing adapter is
		// reused. If it has no rows, it is given the current list.
		if (adapter == null) {
			adapter = new SuggestedArrayAdapter(self,
					R.layout.view_suggested_item, suggestedList,
					SuggestedArrayAdapter.SuggestedMode.User, false,
					"", new SuggestedArrayAdapter.OnItemClickListener() {

						@Override
						public void toFollowUser(boolean isFollowed,
								String requestedId,
								final ApiManager.FollowUserCallBack callback) {
							String token = ApiManager.sharedInstance().token;
							if (!TextUtils.isEmpty(token)) {
								// A user who is already followed gets the unfollow action. The
								// localized label is lowercased before it is sent.
								String action = isFollowed ? self.getString(R.string.unfollow_str) : self.getString(R.string.follow_str);
								followUser(token, action.toLowerCase(), requestedId, callback);
							}
						}

						@Override
						public void toUserProfile(String memberId) {
							if (!TextUtils.isEmpty(memberId)) {
								// Turned back on by onResume when this fragment shows again.
								callEnableDisableView(false);
								callToProfile(memberId);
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
				callback.sendEmptyMessage(6);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load content
		isLoadMore = false;
		// isLoadMore is false here, so the first request shows the progress dialog.
		getSuggestUser();
		
		/*
		 * Track event refresh
		 */
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Refresh_Data)
						.setAction(GATrackerData.Action_Refresh_Data)
						.setLabel(null).build());
	}

	// =====================================================
	//Call API to get result
	// =====================================================
	private void getSuggestUser() {
		// Drops the call while a list request is still in flight, for example a second pull-up
		// before the first page returns.
		if (!isLoadingContent) {
			isLoadingContent = true;
			
			if (!isLoadMore) {
				self.showProgressDialog();
			}
			
			// On the first call this sends page "1" and offset "20". Responses arrive through
			// apiCallback.
			callGetSuggestUser(self.getString(R.string.suggest_user_type),
					String.valueOf(page), String.valueOf(offset), apiCallback);
		}
	}

	private void followUser(String token, String action, String requestedId, ApiManager.FollowUserCallBack callback) {
		callFollowUser(token, action, requestedId, callback, apiCallback);
	}

	// =====================================================
	// Handle data
	// =====================================================
	private void getUserData(ArrayList<TALMember> arr) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < arr.size(); i++) {
			HashMap<String, Object> userData = new HashMap<String, Object>();
			userData.put(SuggestedArrayAdapter.MEMBER_ID_KEY, arr.get(i).getMemberId());
			userData.put(SuggestedArrayAdapter.IMAGE_PATH_KEY, arr.get(i).getUserThumbnail());
			userData.put(SuggestedArrayAdapter.NAME_KEY, arr.get(i).getDisplayName());

			String numOfLook = String.valueOf(arr.get(i).getNumOfLook());
			String numOfTick = String.valueOf(arr.get(i).getNumOfTick());
			String numOfFollower = String.valueOf(arr.get(i).getNumOfFollower());
			// The three counts fill the format in this order. A member with 5 looks, 12 ticks and
			// 3 followers passes "5", "12" and "3".
			String detailStr = String
					.format(getString(R.string.user_detail_format),
							numOfLook, numOfTick, numOfFollower);

			userData.put(SuggestedArrayAdapter.DETAIL_KEY, detailStr);
			userData.put(SuggestedArrayAdapter.IS_FOLLOW_KEY, arr.get(i).isFollowed());

			list.add(userData);
		}

		setElements(list);

		// Only reached for a non-empty page, so the next request asks for the following page.
		page++;
	}

	private void restoreLoadingStatus() {
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}

			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}

			if (adapter != null) {
				// With total 45, a count of 20 keeps load-more enabled and a count of 45 turns it
				// off. A count of 0 also turns it off, even when total is above zero.
				if ((adapter.getCount() > 0) && (adapter.getCount() < total)) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
		}
	}

	private void setElements(ArrayList<HashMap<String, Object>> suggestedList) {
		this.suggestedList = suggestedList;

		if (adapter != null) {
			adapter.setElements(suggestedList);
		}
	}

	// =====================================================
	// Callback
	// =====================================================
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {
			
		}

		@Override
		public void onApiCallSuccess(
				com.weldevan.tickalook.api.ApiConfig.ApiNotification type,
				Object object, Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				public void run() {
					switch (type) {
					case ApiFollowUserResponse:
						// Each response unregisters this callback for its notification type before
						// handling the result.
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiFollowUserResponse,
										apiCallback);
						String memberId = (String) object;
						if (!TextUtils.isEmpty(memberId)){
							adapter.refreshRow(memberId);
							// Static flag set so the profile screen knows a follow state changed.
							ProfileFragment.toRefresh = true;
							// After any successful follow, the skip button reads next instead.
							skipBtn.setText(getString(R.string.next));
						}
						break;

					case ApiGetSuggestUserResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetSuggestUserResponse,
										apiCallback);

						if (!isLoadMore)
							self.hideProgressDialog();

						@SuppressWarnings("unchecked")
						HashMap<String, Object> data = (HashMap<String, Object>) object;
						// The total arrives as a String. It must be numeric for Integer.valueOf to
						// succeed.
						total = Integer.valueOf((String) data.get("total"));
						@SuppressWarnings("unchecked")
						ArrayList<TALMember> membersArr = (ArrayList<TALMember>) data
								.get("list");
						// An empty or missing member list leaves the rows and the page number as
						// they were.
						if (membersArr != null && membersArr.size() > 0) {
							getUserData(membersArr);
						}

						// Cleared on success and on failure, so the next load-more can start.
						isLoadingContent = false;
						restoreLoadingStatus();

						break;
					}
				}
			});

		}

		@Override
		public void onApiCallFail(ApiConfig.ApiNotification type, ApiManager.ApiStatus status,
				Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					// A failed follow only unregisters; the row keeps its previous state.
					case ApiFollowUserResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiFollowUserResponse,
										apiCallback);
						break;

					case ApiGetSuggestUserResponse:
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiConfig.ApiNotification.ApiGetSuggestUserResponse,
										apiCallback);
						if (!isLoadMore)
							self.hideProgressDialog();

						isLoadingContent = false;
						restoreLoadingStatus();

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
	
	// =====================================================
	// Override XListView callback
	// =====================================================
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// Marks this as a pull-up load, so no progress dialog is shown and the list view's own
		// footer indicator is stopped in restoreLoadingStatus.
		isLoadMore = true;
		getSuggestUser();
		
		/*
		 * Track event load more
		 */
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Load_More)
						.setAction(GATrackerData.Action_Load_More)
						.setLabel(null).build());
	}

	/**
	 * Scrolling never hides the top bar here: both scroll callbacks and isTopBarHide return false.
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
}
