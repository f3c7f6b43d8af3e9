/*
 * Shows one party: a header with cover image, title, tagged description and look count, above a
 * paged list of looks for that party's hashtag. A refresh first requests the party detail. When it
 * succeeds, the header is filled, the title is kept and looks are searched by that title, while
 * load-more asks for the next page of the same search. The isLoadingContent flag lets only one
 * detail or search request run at a time, page names the next search page, and total decides
 * whether pull-to-load stays on. Each request registers apiCallback for its response type just
 * before the call and removes it when the answer or the failure arrives.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.data.PartyDetail;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.TextViewFixTouchConsume;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopPartiesActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener {
	/**
	 * Intent extra holding the party id; onCreate finishes the activity at once when it is missing
	 * or empty.
	 */
	public static final String EXTRA_INTENT_PARTY_ID_KEY = "EXTRA_INTENT_PARTY_ID_KEY";

	// ********** Widget ********** //
	private XListViewHiddenHeader xListViewHeader;
	private XListView partiesListView;
	private FontTextView totalTxt;
	private FontTextView titleTxt;
	private TextView descTxt;
	private LinearLayout headerTxtLayout;
	private LookBucketListAdapter adapter;

	// ********** Data ********** //
	private ImageDownloader imageDownloader;
	/**
	 * isRefresh marks that the next non-empty search page replaces the rows instead of being added
	 * to them; isLoadingContent blocks a second detail or search request while one is pending.
	 */
	private boolean isRefresh, isLoadingContent;
	/**
	 * total is the look count reported by the server; page is the next search page to request,
	 * reset to 1 by a refresh and raised after each successful search.
	 */
	private int total = 0, page = 1;
	private final int offset = 20; // load 20 item each page
	/**
	 * partyTitle comes from the party detail; stripped of '#' it is the hashtag searched for
	 * looks, and load-more does nothing while it is empty.
	 */
	private String partyTitle, partyId;
	/**
	 * Last non-empty page received; it is still null when the adapter is built in onCreate.
	 */
	private ArrayList<PostItem> postList;
	/**
	 * Created in onCreate on the main thread, so API callbacks posted to it run there and may
	 * touch views.
	 */
	private Handler handler;
	private ImageView coverImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		partyId = getIntent().getStringExtra(EXTRA_INTENT_PARTY_ID_KEY);
		if (TextUtils.isEmpty(partyId)) {
			self.finish();
		} else {
			handler = new Handler();
			imageDownloader = GeneralUtils.imageDownloader;
			setContentView(R.layout.fragment_xlistview_with_hidden_header);
			getTracker().setScreenName(GATrackerData.View_Top_Parties);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());

			xListViewHeader = (XListViewHiddenHeader) (this
					.findViewById(R.id.xlistview_header));

			// set top bar view
			initTobBar();
			setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finishActivity();
						}
					}, TopBarView.MenuMode.Text, getString(R.string.parties),
					TopBarView.ButtonMode.Null, null, null);

			FrameLayout contentView = (FrameLayout) findViewById(R.id.listview_content);
			partiesListView = new XListView(self);
			partiesListView.setHeaderView(xListViewHeader);
			partiesListView.setPullLoadEnable(false);
			partiesListView.setXListViewListener(this);
			partiesListView.setSelector(new ColorDrawable(0x00000000));
			partiesListView.setDivider(null);
			partiesListView.setCacheColorHint(0x00000000);
			partiesListView.setBackgroundColor(0x00000000);
			contentView.addView(partiesListView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			// On a new instance adapter is still null, so it is built with the null postList; rows
			// arrive later through setElements.
			if (adapter == null) {
				adapter = new LookBucketListAdapter(self, postList,
						new LookBucketListAdapter.Listener() {

							@Override
							public void onItenClick(String siId) {
								if (!TextUtils.isEmpty(siId)) {
									// Views stay disabled while the look detail loads; onResume or
									// a failed detail request enables them again.
									enableDisableView(false);
									getLookDetail(
											ApiNotification.ApiGetLookDetailResponse,
											siId, "hashtag_look", partyTitle.toString().replace("#", ""), apiCallback);
								}
							}
						});
				adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10f));
			} else {
				adapter.setElements(postList);
			}
			partiesListView.setAdapter(adapter);
			// The header is added starting hidden; setHeaderTxt shows it only once a party detail
			// with looks arrives.
			partiesListView.addHeaderView(initHeaderTxtView());
			// The hidden header is opened to its refreshing height so the loading indicator shows
			// at once; restoreLoadingStatus collapses it to 0.
			xListViewHeader
					.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
			partiesListView.startRefresh();
		}
	}

	/*
	 * Init Header Text ListView
	 */
	private View initHeaderTxtView() {
		LayoutInflater inflater = (LayoutInflater) self
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_top_header_txt, null);
		headerTxtLayout = (LinearLayout) v.findViewById(R.id.header_layout);
		// The cover fills the screen width and keeps a 960:538 ratio, e.g. a 1080 px wide screen
		// gives scale 1.125 and height 538 × 1.125 = 605.25, cast to 605.
		final float baseWidth = 960f;
		final float baseHeight = 538f;
		final float itemWidth = GeneralUtils.getScreenSize()[0];
		final float lookScale = itemWidth / baseWidth;
		int imageWidth = (int) (itemWidth);
		int imageHeight = (int) (baseHeight * lookScale);

		// Cover Image
		coverImage = (ImageView) v.findViewById(R.id.cover_image);
		LinearLayout.LayoutParams imageParam = (LinearLayout.LayoutParams) coverImage
				.getLayoutParams();
		imageParam.width = imageWidth;
		imageParam.height = imageHeight;
		coverImage.requestLayout();
		// Stays gone until setHeaderTxt receives a non-empty image path.
		coverImage.setVisibility(View.GONE);

		// Description
		descTxt = (TextView) v.findViewById(R.id.desc_txt);
		titleTxt = (FontTextView) v.findViewById(R.id.title_txt);
		totalTxt = (FontTextView) v.findViewById(R.id.total_txt);

		// set looks string
		FontTextView txt = (FontTextView) v.findViewById(R.id.txt);
		txt.setText(self.getString(R.string.looks));

		// hide until the header text is ready
		headerTxtLayout.setVisibility(View.GONE);
		return v;
	}

	/*
	 * Set header text
	 */
	private void setHeaderTxt(String total, String title, String imagePath,
			String desc) {
		// Cover Photo
		if (coverImage != null && !TextUtils.isEmpty(imagePath)) {
			imageDownloader.download(imagePath, coverImage, null, handler);
			coverImage.setVisibility(View.VISIBLE);
		}

		// Title desription
		if (titleTxt != null) {
			titleTxt.setText(title);
			titleTxt.setVisibility(TextUtils.isEmpty(title) ? View.GONE
					: View.VISIBLE);

		}

		// Content description
		if (descTxt != null) {
			descTxt.setText(desc);
			descTxt.setVisibility(TextUtils.isEmpty(desc) ? View.GONE
					: View.VISIBLE);

			// Tags are formatted only for a non-empty description: a hashtag tap opens the hashtag
			// gallery, and a user tag tap opens the profile only when an id is given.
			if (!TextUtils.isEmpty(desc)) {
				// format the tags first, then set the movement method
				GeneralUtils.setTextWithTag(self, descTxt, desc,
						Color.BLACK,
						self.getResources().getColor(R.color.user_tag_color),
						self.getResources().getColor(R.color.label_green),
						new GeneralUtils.CallBack() {

							@Override
							public void OnHashTagClick(String name) {
								toHashTagGalleryActivity(name);
							}

							@Override
							public void OnUserTagClick(String userId) {
								if (!TextUtils.isEmpty(userId)) {
									toProfile(userId);
								}
							}
						});
				descTxt.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
						.getInstance_2());
				descTxt.setHighlightColor(Color.TRANSPARENT);
			}
		}

		// set total looks
		if (totalTxt != null) {
			totalTxt.setText(total);
		}

		// make the header text view visible
		if (headerTxtLayout != null) {
			headerTxtLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// A refresh restarts from the first page and reloads the party detail before the
		// looks. It is dropped while another request is in flight.
		if (isLoadingContent) {
			return;
		}
		// Page 1 with isRefresh set makes the first search after the detail replace the current
		// rows.
		page = 1;
		isRefresh = true;
		getHighLightPartyDetail(partyId);
		self.getTracker().send(
				new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Refresh_Data)
						.setAction(GATrackerData.Action_Refresh_Data)
						.setLabel(null).build());
	}

	@Override
	public void onLoadMore() {
		// While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
		isRefresh = (page == 1);
		// Without a title from a successful detail response there is no hashtag to search, so no
		// request is made.
		if (!TextUtils.isEmpty(partyTitle)) {
			getHighLightPartyLook();
			self.getTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory(GATrackerData.Category_Load_More)
							.setAction(GATrackerData.Action_Load_More)
							.setLabel(null).build());
		}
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
		// Re-enables the views disabled when a look was tapped, such as after coming back from the
		// detail page.
		enableDisableView(true);
	}

	/**
	 * Callback listener for api calling status
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiNotification type,
				Map<String, Object> apiParams) {

		}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object,
				Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {

					// Each case first removes the listener added for its request, so a later
					// response of the same type reaches this activity only after a new request
					// registers again.
					case ApiSearchResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiSearchResponse, apiCallback);
						HashMap<String, Object> data = (HashMap<String, Object>) object;
						String totalStr = (String) data.get("total");
						// A missing or empty total counts as 0, which keeps pull-to-load off in
						// restoreLoadingStatus.
						total = TextUtils.isEmpty(totalStr) ? 0 : Integer
								.valueOf(totalStr);
						ArrayList<PostItem> arr = (ArrayList<PostItem>) data
								.get("list");
						setElements(arr);
						// page advances even when the list was empty and setElements ignored it.
						page++;
						isLoadingContent = false;
						restoreLoadingStatus();
						break;

					case ApiGetHighLightPartyDetailResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiGetHighLightPartyDetailResponse,
								apiCallback);
						PartyDetail item = (PartyDetail) object;
						// The flag is cleared before getHighLightPartyLook, whose guard would
						// otherwise drop the search.
						isLoadingContent = false;
						// A missing detail or a look count of 0 ends loading with the header still
						// hidden and the rows unchanged.
						if (item != null && item.getTotalLook() > 0) {
							HLPartiesDetail detail = item.getPartiesDetail();
							total = item.getTotalLook();
							partyTitle = detail.getTitle();
							setHeaderTxt(String.valueOf(total),
									detail.getTitle(), detail.getImagePath(),
									detail.getDescription());
							getHighLightPartyLook();
						} else {
							restoreLoadingStatus();
						}
						break;

					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiGetLookDetailResponse,
										apiCallback);
						PostItem postItem = (PostItem) object;
						if (postItem != null) {
							// Views stay disabled while the post detail page opens; onResume
							// enables them again.
							enableDisableView(false);
							toPostDetailPage(postItem, "hashtag_look",
									partyTitle.toString().replace("#", ""));
						}
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, ApiManager.ApiStatus status,
				Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {

					case ApiSearchResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiSearchResponse, apiCallback);
						// A failed search leaves page and the rows as they were, so the next
						// load-more asks for the same page again; if page is still 1, that answer
						// replaces the rows.
						isLoadingContent = false;
						restoreLoadingStatus();
						break;

					case ApiGetHighLightPartyDetailResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiGetHighLightPartyDetailResponse,
								apiCallback);
						// partyTitle keeps any value from an earlier success, so load-more can
						// still search after a failed detail refresh.
						isLoadingContent = false;
						restoreLoadingStatus();
						break;

					case ApiGetLookDetailResponse:
						self.hideProgressDialog();
						ApiManager.sharedInstance()
								.removeApiCallListener(
										ApiNotification.ApiGetLookDetailResponse,
										apiCallback);
						// No detail page opens, so the views disabled by the item click are
						// enabled here.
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

	/**
	 * Restore the loading status
	 */
	private void restoreLoadingStatus() {
		if (partiesListView != null) {
			if (partiesListView.isRefreshing()) {
				partiesListView.stopRefresh();
			}
			if (partiesListView.isLoadingMore()) {
				partiesListView.stopLoadMore();
			}
			if (adapter != null) {
				if (adapter.getCount() > 0 && adapter.getCount() < total) {
					partiesListView.setPullLoadEnable(true);
				} else {
					partiesListView.setPullLoadEnable(false);
				}
			}
			if (xListViewHeader != null) {
				xListViewHeader.setVisiableHeight(0);
			}
		}
	}

	/**
	 * Call HighLight Party Detail API
	 */
	private void getHighLightPartyDetail(String partyId) {
		// A detail request while another request is pending is dropped without any callback.
		if (!isLoadingContent) {
			isLoadingContent = true;
			ApiManager
					.sharedInstance()
					.addApiCallListener(
							ApiConfig.ApiNotification.ApiGetHighLightPartyDetailResponse,
							apiCallback);
			ApiManager.sharedInstance().getHighLightPartyDetail(self, partyId);
		}
	}

	/*
	 * Call HighLight Party Look API
	 */
	private void getHighLightPartyLook() {
		if (!isLoadingContent) {
			isLoadingContent = true;
			// The title without '#' is the search tag; page and the fixed offset of 20 are sent as
			// strings to pick the slice of results.
			String tag = partyTitle.replace("#", "");
			ApiManager.sharedInstance().addApiCallListener(
					ApiConfig.ApiNotification.ApiSearchResponse, apiCallback);
			ApiManager.sharedInstance().search(self, SearchActivity.SearchMode.PARTIES,
					self.getString(R.string.search_hashtag_type),
					String.valueOf(page), String.valueOf(offset), tag);
		}
	}

	/**
	 * Set the list to adapter
	 * 
	 * @param list
	 */
	private void setElements(ArrayList<PostItem> list) {
		// Null or empty pages are ignored, so isRefresh stays set and the current rows remain. On
		// a refresh the adapter is cleared before the new page is handed over. Nothing reaches the
		// adapter once the activity is finishing.
		if (list != null && list.size() > 0) {
			postList = list;
			if (!self.isFinishing() && adapter != null) {
				if (isRefresh) {
					isRefresh = false;
					adapter.clearAll();
				}
				adapter.setElements(postList);
			}
		}
	}
}
