/*
 * Shows the popular parties as a pull-to-refresh list that fetches them from ApiManager page by
 * page, twenty rows per request. onCreate builds the top bar, the XListView and its adapter, then
 * starts a refresh. onRefresh and onLoadMore both go through getPopularParties, and the
 * isLoadingContent flag keeps that to one request at a time. The shared apiCallback handles each
 * response on the main thread: it stores total, passes the rows to the adapter through
 * setElements, advances page and calls restoreLoadingStatus, which ends the indicators and decides
 * whether loading more is allowed. isRefresh carries, from the request to its response, whether
 * the adapter is cleared before the new rows are added.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.PartiesBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PartiesData;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PopularPartiesListActivity extends BaseFragmentActivity implements XListView.IXListViewListener {


    /**
     * Created in onCreate on the main thread, so runnables posted from apiCallback run on that
     * thread's looper and may touch views.
     */
    private Handler handler;

    private XListViewHiddenHeader xListViewHeader;
    private XListView listView;
    private PartiesBucketListAdapter adapter;
    /**
     * Next page to request, starting at 1; it advances only after a successful response.
     */
    private int page = 1;
    /**
     * Number of rows asked for per request, sent as the second request parameter.
     */
    private final int offset = 20;
    /**
     * Row count the server reported in the last successful response; 0 when it sent none.
     */
    private int total = 0;
    private ArrayList<PartiesData> partiesList;


    /**
     * True from sending a request until its success or failure is handled; while set, new requests
     * are dropped.
     */
    private boolean isLoadingContent;
    private boolean isRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTracker().setScreenName(GATrackerData.View_Parties);
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        handler = new Handler();
        partiesList = new ArrayList<PartiesData>();
        setContentView(R.layout.activity_user_listview);
        initTobBar();

        setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        }, TopBarView.MenuMode.Text,
                self.getString(R.string.parties),
                TopBarView.ButtonMode.IconBtn, R.string.search_icon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Search button is clicked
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
        // Load-more stays off until a response shows that rows are left to fetch.
        listView.setPullLoadEnable(false);
        listView.setHeaderView(xListViewHeader);
        listView.setXListViewListener(this);
        // The selector, cache hint and background are transparent and there is no divider, so only
        // the rows' own drawing shows.
        listView.setSelector(new ColorDrawable(0));
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(0);

        if (adapter == null) {
            adapter = new PartiesBucketListAdapter(self, partiesList, new PartiesBucketListAdapter.Listener() {

                @Override
                public void OnItemClick(String partyId, String partyTag) {

                    // Taps with an empty id or tag are ignored. The view is disabled before the
                    // detail screen opens and onResume enables it again, so further taps are
                    // blocked until this screen is back.
                    if (TextUtils.isEmpty(partyId) == false && TextUtils.isEmpty(partyTag) == false) {
                        enableDisableView(false);
                        showPartiesDetail(partyId, partyTag);
                    }
                }
            });
        } else {
            adapter.setElements(partiesList);
        }

        listView.setAdapter(adapter);

        FrameLayout fl = (FrameLayout) findViewById(R.id.realtabcontent);
        fl.setPadding(0, 0, 0, 0);
        fl.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The header is opened to its refreshing height so the first load shows its indicator;
        // restoreLoadingStatus collapses it to 0 afterwards.
        xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
        listView.startRefresh();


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

                // For example, with total 45 and 20 rows in the adapter, load-more is enabled;
                // once 45 rows are shown, or none at all, it is disabled.
                if (adapter.getCount() > 0 && adapter.getCount() < total) {
                    // 설정한 값 보다 작으면, 더보기 버튼은 나타나고
                    listView.setPullLoadEnable(true);
                } else {
                    // 설정한 값 보다 크거나 같으면, 더보기 버튼이 사라진다.
                    listView.setPullLoadEnable(false);
                }
            }

            if (xListViewHeader != null) {
                xListViewHeader.setVisiableHeight(0);
            }

        }
    }


    /**
     * Keeps the latest page in the field and hands it to the adapter, clearing the adapter first
     * when the response belongs to a refresh.
     */
    private void setElements(ArrayList<PartiesData> partiesList) {

        this.partiesList = partiesList;
        if (adapter != null) {

            if (isRefresh) {
                // Reset here so that later pages are not cleared.
                isRefresh = false;
                adapter.clearAll();
            }

            adapter.setElements(partiesList);
        }
    }


    /**
     * The listener is registered again for every request because apiCallback removes it while
     * handling each success or failure.
     */
    public void getPopularParties() {

        if (!isLoadingContent) {
            isLoadingContent = true;

            ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetPopularPartiesResponse, apiCallback);
            ApiManager.sharedInstance().getPopularParties(self, String.valueOf(page), String.valueOf(offset));
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        enableDisableView(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches apiCallback from the shared ApiManager so it does not stay registered after
        // this activity is gone.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }


    @Override
    public void onRefresh() {
        // A refresh restarts from page 1, and its response replaces the list. It is dropped while
        // a request is in flight; that request's restoreLoadingStatus ends the refresh indicator.
        if (isLoadingContent) {
            return;
        }
        page = 1;
        isRefresh = true;
        getPopularParties();

        self.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Refresh_Data)
                .setAction(GATrackerData.Action_Refresh_Data)
                .setLabel(null)
                .build());
    }


    @Override
    public void onLoadMore() {
        // A page 1 response replaces the rows shown; any later page is appended to them.
        isRefresh = (page == 1);
        getPopularParties();

        self.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Load_More)
                .setAction(GATrackerData.Action_Load_More)
                .setLabel(null)
                .build());
    }


    ApiManager.Callback apiCallback = new ApiManager.Callback() {


        @Override
        public void onApiCallStart(final ApiConfig.ApiNotification type, final Map<String, Object> apiParams) {}


        @Override
        public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, final Map<String, Object> apiParams) {

            // The callback may arrive on another thread; posting moves the adapter and list
            // updates onto the main thread.
            handler.post(new Runnable() {


                @SuppressWarnings("unchecked")
                @Override
                public void run() {


                    switch (type) {

                        case ApiGetPopularPartiesResponse:

                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPopularPartiesResponse, apiCallback);

                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("total");
                            // A missing or empty total counts as 0, which keeps load-more
                            // disabled.
                            total = (TextUtils.isEmpty(totalStr) == true ? 0 : Integer.valueOf(totalStr));

                            // This local list shadows the field; setElements stores it there.
                            ArrayList<PartiesData> partiesList = (ArrayList<PartiesData>) data.get("list");
                            setElements(partiesList);

                            // page advances only on success, so after a failure the same page
                            // number is requested again.
                            page++;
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
        public void onApiCallFail(final ApiConfig.ApiNotification type, final ApiManager.ApiStatus status, final Map<String, Object> apiParams) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    switch (type) {

                        case ApiGetPopularPartiesResponse:

                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPopularPartiesResponse, apiCallback);

                            isLoadingContent = false;
                            // The flag is cleared on failure too; onLoadMore sets it again while
                            // page is still 1.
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


    /**
     * Both scroll hooks return false on every call.
     */
    @Override
    public boolean onListViewScrollUp() {
        return false;
    }


    @Override
    public boolean onListViewScrollDown() {
        return false;
    }


    /**
     * Reports the top bar as not hidden on every call.
     */
    @Override
    public boolean isTopBarHide() {
        return false;
    }

}
