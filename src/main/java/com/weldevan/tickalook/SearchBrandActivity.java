/*
 * Shows a pull-to-refresh list of posts found for one brand and item pair, fetched page by page
 * through the shared ApiManager. onCreate reads the ids and title from the intent, builds the
 * XListView and adapter, then starts a refresh. onRefresh and onLoadMore both go through
 * searchItem, which registers apiCallback and sends the request. The callback posts each answer to
 * the handler, updates total, page and the adapter, then restoreLoadingStatus resets the list's
 * spinners. Tapping a post fetches its detail, and that answer opens the post page.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.LookBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchBrandActivity extends BaseFragmentActivity implements XListView.IXListViewListener {
    public static final String EXTRA_INTENT_ITEM_ID = "EXTRA_INTENT_ITEM_ID";
    public static final String EXTRA_INTENT_BRAND_ID = "EXTRA_INTENT_BRAND_ID";
    public static final String EXTRA_INTENT_TITLE_KEY = "EXTRA_INTENT_TITLE_KEY";
    private int brandId = -1;
    private int itemId;
    private Handler handler;
    private int total = 0;
    /**
     * page is the page number sent with the next search. It rises by one only after a successful
     * answer.
     */
    private int page = 1;
    private final int offset = 20;
    /**
     * isRefresh marks that the pending answer should replace the shown items rather than join
     * them. setElements clears it after use.
     */
    private boolean isRefresh;
    private LookBucketListAdapter adapter;
    private XListView listView;
    private XListViewHiddenHeader xListViewHeader;
    private ArrayList<PostItem> list;
    private String brandName = "";
    /**
     * isLoadingContent allows only one search in flight. searchItem sets it, and both the success
     * and the failure paths clear it. Without those resets, no further refresh or load more would
     * ever be sent.
     */
    private boolean isLoadingContent;
    /**
     * This listener is added to ApiManager before each request and removed again when that
     * request's answer or failure arrives.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {

        @Override
        public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
        }

        @Override
        public void onApiCallSuccess(final ApiNotification type, final Object object, Map<String, Object> apiParams) {
            // Posting to handler runs the update on the looper of the thread that created it in
            // onCreate, so the list and the fields are changed there.
            handler.post(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    switch (type) {
                        case ApiSearchItemResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchItemResponse,
                                    apiCallback);
                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("total");
                            // total arrives as a string. An empty or missing value counts as 0,
                            // which keeps load more switched off in restoreLoadingStatus.
                            total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
                            ArrayList<PostItem> arr = (ArrayList<PostItem>) data
                                    .get("list");
                            setElements(arr);
                            if (isRefresh) {
                                listView.setSelectionAfterHeaderView();
                            }
                            SearchActivity.blockMenuSelect(false);
                            // Because page advances only here, a failed search keeps the same page
                            // number, and the next pull or scroll retries it.
                            page += 1;
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            PostItem selectedPostItem = (PostItem) object;
                            if (selectedPostItem != null) {
                                // Views are disabled before the detail page opens. onResume
                                // enables them again when the user comes back to this screen.
                                enableDisableView(false);
                                toPostDetailPage(selectedPostItem, "corporate", brandName);
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onApiCallFail(final ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiSearchItemResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchItemResponse,
                                    apiCallback);
                            // On failure, page and the shown items stay as they were. Only the
                            // loading flag and the spinners are reset, so the user can try again.
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetLookDetailResponse, apiCallback);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        brandName = getIntent().getStringExtra(EXTRA_INTENT_TITLE_KEY);
        itemId = getIntent().getIntExtra(EXTRA_INTENT_ITEM_ID, -1);
        brandId = getIntent().getIntExtra(EXTRA_INTENT_BRAND_ID, -1);
        // getIntExtra returns -1 for a missing extra, so a screen opened without both ids closes
        // at once and builds no views.
        if (itemId < 0 || brandId < 0) {
            self.finish();
        } else {
            handler = new Handler();
            setContentView(R.layout.activity_user_listview);
            initTobBar();
            setTopBarView(ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            }, MenuMode.Text, brandName, ButtonMode.Null, null, null);
            list = new ArrayList<PostItem>();
            xListViewHeader = (XListViewHiddenHeader) findViewById(R.id.xlistview_header);
            listView = new XListView(self);
            listView.setPullLoadEnable(false);
            listView.setHeaderView(xListViewHeader);
            listView.setXListViewListener(this);
            listView.setSelector(new ColorDrawable(0));
            listView.setDivider(null);
            listView.setCacheColorHint(0);
            listView.setBackgroundColor(0);
            if (adapter == null) {
                adapter = new LookBucketListAdapter(self, list, new LookBucketListAdapter.Listener() {

                    @Override
                    public void onItenClick(String lookId) {
                        // Empty look ids are ignored. Otherwise getLookDetail fetches the post,
                        // and the ApiGetLookDetailResponse case in apiCallback opens it.
                        if (!TextUtils.isEmpty(lookId)) {
                            getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookId,
                                    "corporate", apiCallback);
                        }
                    }
                });
                adapter.setBucketPadding(GeneralUtils.convertDipToPixels(10));
            } else {
                adapter.setElements(list);
            }
            listView.setAdapter(adapter);
            FrameLayout layout = (FrameLayout) findViewById(R.id.realtabcontent);
            layout.setPadding(0, 0, 0, 0);
            layout.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // get data
            xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
            // The header is opened to its refreshing height before startRefresh.
            // restoreLoadingStatus sets it back to 0 once the first answer or failure arrives.
            listView.startRefresh();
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
    public void onResume() {
        super.onResume();
        enableDisableView(true);
    }

    /**
     * Does nothing while a search is running, so repeated pulls or scrolls do not stack requests.
     * The listener is added before the call so that the answer has somewhere to go.
     */
    private void searchItem() {
        if (!isLoadingContent) {
            isLoadingContent = true;
            ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiSearchItemResponse, apiCallback);
            ApiManager.sharedInstance().searchItem(self, String.valueOf(brandId), String.valueOf(itemId),
                    String.valueOf(page), String.valueOf(offset));
        }
    }

    @Override
    public boolean isTopBarHide() {
        return false;
    }

    /**
     * Load more is enabled only when the adapter holds some items but fewer than total. With total
     * 45, a count of 20 enables it, while a count of 45, or 0 after an empty answer, disables it.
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
                // Check is there more product
                if (adapter.getCount() > 0 && adapter.getCount() < total) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }
            }
            xListViewHeader.setVisiableHeight(0);
        }
    }

    /**
     * On a refresh the adapter is cleared first, so the new first page replaces the old rows. On
     * load more, the new page is handed straight to setElements.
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
        // A refresh restarts from page 1. The analytics event below is sent even when a search is
        // already running and this pull is ignored.
        if (!isLoadingContent) {
            page = 1;
            isRefresh = true;
            searchItem();
        }
        self.getTracker().send(
                new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Refresh_Data)
                        .setAction(GATrackerData.Action_Refresh_Data).setLabel(null).build());
    }

    @Override
    public void onLoadMore() {
        // Skipped while a search is in flight, but the load-more event below is still tracked.
        if (!isLoadingContent) {
            // While page is still 1 (a refresh failed) the page 1 answer replaces the items.
            isRefresh = (page == 1);
            searchItem();
        }
        self.getTracker().send(
                new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Load_More)
                        .setAction(GATrackerData.Action_Load_More).setLabel(null).build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops apiCallback from ApiManager for any notification it is still registered for, such
        // as a request still pending when the screen closes.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }
}
