/*
 * Shows a paged list of posts tagged with the hashtag passed in the launching intent, loading them
 * through ApiManager's hashtag search. Pull-to-refresh and load-more both go through search, which
 * registers the shared apiCallback, sends the current page number with 20 items per page, and sets
 * isLoadingContent so requests cannot overlap. The callback re-posts each answer to the handler,
 * updates the header count, hands the rows to the adapter, advances page, and then
 * restoreLoadingStatus decides whether more pages can be loaded. Tapping a row requests the look's
 * details, and a successful answer opens the post detail page.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.SearchActivity.SearchMode;
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.adapter.LookBucketListAdapter.Listener;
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

public class HashTagGalleryActivity extends BaseFragmentActivity implements
		IXListViewListener {

	public static final String EXTRA_INTENT_HASHTAG_KEY = "EXTRA_INTENT_HASHTAG_KEY";

	private Handler handler;

	private LookBucketListAdapter adapter;
	private XListView listView;

	private boolean isLoadingContent;
	private boolean isRefresh;
	private int total = 0;
	private int page = 1;
	private final int offset = 20;

	private ArrayList<PostItem> list;

	private FontTextView titleTxt;
	private FontTextView totalTxt;
	private LinearLayout headerTxtLayout;

	private String hashTagStr;
	private XListViewHiddenHeader xListViewHeader;
	private boolean isMarginFooterAdded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		hashTagStr = this.getIntent().getStringExtra(EXTRA_INTENT_HASHTAG_KEY);

		// Without a hashtag there is nothing to search, so the activity closes and returns before
		// any view is built.
		if (TextUtils.isEmpty(hashTagStr)) {
			self.finish();
			return;
		}

		handler = new Handler();
		setContentView(R.layout.activity_user_listview);
		this.initTobBar();
		// Top Bar Setting
		setTopBarView(ButtonMode.IconBtn, R.string.back_icon,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishActivity();
					}
				}, MenuMode.Text, "", ButtonMode.Null, null, null);

		list = new ArrayList<PostItem>();

		xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);
		listView = new XListView(self);
		listView.setPullLoadEnable(false);
		listView.setHeaderView(xListViewHeader);
		listView.setXListViewListener(this);

		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(0);

		// The text header goes in as a list header so that it scrolls with the rows;
		// initHeaderTxtView keeps it hidden until the first search answer arrives.
		listView.addHeaderView(initHeaderTxtView());

		if (adapter == null) {
			adapter = new LookBucketListAdapter(self, list, new Listener() {

				@Override
				public void onItenClick(String lookID) {
					if (!TextUtils.isEmpty(lookID)) {
						// The answer comes back through apiCallback's ApiGetLookDetailResponse
						// branch, which opens the detail page with the same "hashtag_look" source
						// and tag.
						getLookDetail(
								ApiNotification.ApiGetLookDetailResponse,
								lookID, "hashtag_look",
								hashTagStr, apiCallback);
					}
				}
			});
			adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10));
		} else {
			adapter.setElements(list);
		}
		listView.setAdapter(adapter);

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.realtabcontent);
		frameLayout.setPadding(0, 0, 0, 0);
		frameLayout.addView(listView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The hidden header is opened to its refreshing height so the refresh indicator shows
		// during the first load; restoreLoadingStatus collapses it back to 0.
		xListViewHeader
				.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
		listView.startRefresh();
	}

	private View initHeaderTxtView() {
		int padding = GeneralUtils.convertDipToPixels(10);

		LayoutInflater inflater = (LayoutInflater) self
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_header_txt, null);

		headerTxtLayout = (LinearLayout) view
				.findViewById(R.id.header_layout);
		titleTxt = (FontTextView) view
				.findViewById(R.id.title_txt);
		totalTxt = (FontTextView) view
				.findViewById(R.id.total_txt);
		FontTextView txt = (FontTextView) view.findViewById(R.id.txt);

		txt.setText(self.getString(R.string.matches));

		headerTxtLayout.setPadding(padding, padding, padding, padding);

		headerTxtLayout.setVisibility(View.GONE);

		return view;
	}

	/**
	 * The tag line hides itself when the tag is empty, while the total text is always set and the
	 * whole header is made visible.
	 */
	private void setHeaderTxt(String totalStr, String tag) {
		if (titleTxt != null) {
			titleTxt.setText(tag);
			titleTxt.setVisibility(TextUtils.isEmpty(tag) ? View.GONE
					: View.VISIBLE);
		}

		if (totalTxt != null) {
			totalTxt.setText(totalStr);
		}

		if (headerTxtLayout != null) {
			headerTxtLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One callback serves both the search and the look-detail requests. Each branch unregisters
	 * itself for its own notification once an answer arrives, so search has to add it again on
	 * every call.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiNotification type,
				Map<String, Object> apiParams) {

		}

		@SuppressWarnings("unchecked")
		@Override
		public void onApiCallSuccess(ApiNotification type, Object object,
				Map<String, Object> apiParams) {
			// The values are copied into final locals so that the Runnable can read them on the
			// handler's thread.
			final ApiNotification Type = type;
			final Object Object = object;

			handler.post(new Runnable() {
				public void run() {
					switch (Type) {
					case ApiSearchResponse:
						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiSearchResponse,
										apiCallback);
						HashMap<String, Object> map = (HashMap<String, Object>) Object;

						String totalStr = (String) map.get("total");
						// A missing or empty "total" counts as 0, which later turns load-more off.
						total = TextUtils.isEmpty(totalStr) ? 0 : Integer
								.valueOf(totalStr);

						setHeaderTxt(String.valueOf(total), hashTagStr);

						ArrayList<PostItem> postList = (ArrayList<PostItem>) map
								.get("list");

						// page moves forward only when a non-empty list arrives, so after an empty
						// answer the next request asks for the same page again.
						if (postList != null && postList.size() > 0) {
							setElements(postList);
							page++;
						}

						isLoadingContent = false;

						restoreLoadingStatus();
						break;
					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiGetLookDetailResponse,
										apiCallback);

						PostItem selectedPostItem = (PostItem) Object;
						if (selectedPostItem != null) {
							// disable screen view
							enableDisableView(false);
							toPostDetailPage(selectedPostItem,
									"hashtag_look", hashTagStr);
						}
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(ApiNotification type, ApiStatus status,
				Map<String, Object> apiParams) {
			final ApiNotification Type = type;

			handler.post(new Runnable() {
				public void run() {
					switch (Type) {
					case ApiSearchResponse:
						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiSearchResponse,
										apiCallback);
						// Clearing the flag lets a later refresh or load-more retry. page is left
						// as it was, so the retry asks for the same page.
						isLoadingContent = false;
						restoreLoadingStatus();
						break;
					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager
								.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiGetLookDetailResponse,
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

	private void search(String str) {
		// isLoadingContent is cleared only in the search branches of apiCallback, so while a
		// request is open any further refresh or load-more is dropped.
		if (!TextUtils.isEmpty(str) && !isLoadingContent) {
			isLoadingContent = true;

			// Every '#' is removed before sending, so "#summer" is searched as "summer".
			String urlStr = str.replace("#", "");

			ApiManager.sharedInstance().addApiCallListener(
					ApiNotification.ApiSearchResponse, apiCallback);

			ApiManager.sharedInstance().search(self,
					SearchMode.PARTIES,
					self.getString(R.string.search_hashtag_type),
					String.valueOf(page), String.valueOf(offset), urlStr);
		}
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
				int count = adapter.getCount();
				// Load-more stays on only while the adapter holds some rows but fewer than total.
				// For example, a count of 20 with a total of 45 keeps it on, while a count of 0,
				// or a count of 45 or more, turns it off.
				if (count > 0 && count < total) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
					// The flag makes sure the bottom margin footer is added once, even though this
					// branch runs again after each later refresh.
					if (!isMarginFooterAdded) {
						isMarginFooterAdded = true;
						listView.addFooterView(GeneralUtils.marginForListView(self,
								10));
					}
				}
			}

			if (xListViewHeader != null)
				xListViewHeader.setVisiableHeight(0);
		}
	}

	/**
	 * When a refresh is pending, the adapter's rows are cleared before the new page is handed
	 * over, and the flag is reset so later pages are not cleared. The list field keeps only the
	 * most recent page.
	 */
	private void setElements(ArrayList<PostItem> list) {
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
		// A refresh that arrives while a request is open is ignored, and page and isRefresh stay
		// untouched.
		if (isLoadingContent) {
			return;
		}
		// The page goes back to 1 and the refresh is marked, so the first answer replaces the
		// current rows.
		page = 1;
		isRefresh = true;
		search(hashTagStr);
		self.getTracker()
				.send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Refresh_Data)
						.setAction(GATrackerData.Action_Refresh_Data)
						.setLabel(null).build());
	}

	@Override
	public void onLoadMore() {
		// While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
		isRefresh = (page == 1);
		search(hashTagStr);

		self.getTracker()
				.send(new HitBuilders.EventBuilder()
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

	@Override
	public void onResume() {
		super.onResume();
		enableDisableView(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any callbacks still registered, such as for a request that has not yet answered, are
		// removed so that answers do not reach a destroyed activity.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(
				apiCallback);
	}
}
