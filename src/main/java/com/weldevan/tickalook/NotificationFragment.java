/*
 * Shows the signed-in member's notifications as a pull-to-refresh list with a banner ad on top,
 * fetched from the API 20 rows per page. A refresh or load-more gesture calls getNotice, which
 * registers apiCallback and requests the next page; the reply is posted to a Handler, handed to
 * the adapter, and then restoreLoadingStatus closes the spinners and decides whether load-more
 * stays on. isLoadingContent keeps to one list request at a time. Tapping a row opens a member
 * profile, or fetches a look and opens its post page.
 */
package com.weldevan.tickalook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.NotificationArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.NotificationData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.CustomAdView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHeader;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationFragment extends BaseFragment implements XListView.IXListViewListener {
    private XListView listView;
    private XListViewHeader headerView;
    private NotificationArrayAdapter adapter;

    private ArrayList<NotificationData> list;

    /**
     * Total row count reported by the last list reply; restoreLoadingStatus compares it with the
     * adapter's count.
     */
    private int total = 0;
    /**
     * One-based page number sent with the next request; it rises only after a reply that holds
     * rows.
     */
    private int page = 1;
    /**
     * Page size sent to the API as the second paging value.
     */
    private final int offset = 20;

    /**
     * Set while a list request is in flight, so further refresh or load-more gestures are ignored
     * until the reply or failure clears it.
     */
    private boolean isLoadingContent;
    private Handler handler;

    /**
     * Static flag that onResume reads once and clears, starting one refresh the next time the
     * fragment resumes.
     */
    public static boolean toRefresh = false;

    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();

        return fragment;
    }

    public NotificationFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so API callbacks posted through it run on that thread, not on the
        // caller's.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (list == null) {// 设置数组数据

            list = new ArrayList<>();
        }

        // The header is shared from the host, so this cast needs the fragment to live inside
        // HomeActivity.
        headerView = ((HomeActivity) getActivity()).xListViewHeader;// 设置xlistview。

        listView = new XListView(getActivity());
        listView.addHeaderView(addHeaderAdView());
        if(headerView != null)
            listView.setHeaderView(headerView);

        // Load-more stays off until a reply shows that more rows exist than are listed.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setSelector(new ColorDrawable(0));
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.TRANSPARENT);

        // 设置adapter。
        if(adapter ==null){
            // The adapter and list survive view recreation; a new adapter is only built the first
            // time, later views just rebind the kept list.
            adapter = new NotificationArrayAdapter(self, list, new NotificationArrayAdapter.OnItemClickListener() {
                @Override
                public void toUserProfile(String memberId) {
                    if (!TextUtils.isEmpty(memberId)) {
                        callEnableDisableView(false);
                        callToProfile(memberId);
                    }
                }

                @Override
                public void showPostDetail(String lookId) {
                    // Only a non-empty id with a positive numeric value triggers the look-detail
                    // request, whose reply arrives in apiCallback.
                    if (!TextUtils.isEmpty(lookId) && Integer.valueOf(lookId) > 0) {
                        self.getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookId, "", apiCallback);
                    }
                }
            });
        }
        else
            adapter.setElements(list);
        if(adapter != null)
            listView.setAdapter(adapter);

        return listView;
    }

    // 第一次启动自动刷新
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the header at its refreshing height and starts the list's refresh, so the first
        // page loads without a pull.
        if(headerView != null) {
            headerView.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
            listView.startRefresh();
        }
    }

    // 增加header
    private View addHeaderAdView() {
        View view;

        ArrayList<DFPBannerData> bannerList = ApiManager.sharedInstance().getBannerListByType("activity");
        // Only the first banner of the "activity" type is shown, with 10dp of bottom padding; with
        // none, an empty View fills the header slot.
        if (bannerList != null && bannerList.size() > 0) {
            DFPBannerData banner = bannerList.get(0);
            CustomAdView adView = new CustomAdView(self, banner);
            view = adView;
            adView.setPadding(0, 0, 0, GeneralUtils.convertDipToPixels(10));
        } else
            view = new View(self);

        return view;
    }

    private void getNotice() {
        String memberId = AppSession.sharedInstance().userInfo().memberId;
        // Nothing is sent without a member id or while another list request is pending.
        if (!TextUtils.isEmpty(memberId) && !isLoadingContent) {
            isLoadingContent = true;
            // The listener is added per request and removed again in both the success and failure
            // branches of apiCallback.
            ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetActivityResponse, apiCallback);
            ApiManager.sharedInstance().getActivity(self, memberId, String.valueOf(page), String.valueOf(offset));
        }
    }

    private void restoreLoadingStatus() {
        if (listView != null) {
            if (listView.isRefreshing())
                listView.stopRefresh();
            if (listView.isLoadingMore())
                listView.stopLoadMore();

            // set if XListView can load more or not
            if (adapter != null) {
                // Example: 20 rows shown and total 45 turns load-more on; 45 of 45, or 0 rows,
                // turns it off.
                if (adapter.getCount() > 0 && adapter.getCount() < total)
                    listView.setPullLoadEnable(true);
                else
                    listView.setPullLoadEnable(false);
            }

            if (headerView != null)
                headerView.setVisiableHeight(0);
        }
    }

    /**
     * Stores the received page as the fragment's list and passes it to the adapter so the view
     * reloads.
     */
    private void setElements(ArrayList<NotificationData> list) {
        this.list = list;
        if (adapter != null)
            adapter.setElements(list);// 在更新数据之后重装载。
    }

    private void refreshData() {
        // Refresh starts again from page 1 and empties the adapter before fetching, so old rows
        // are not mixed with the new first page. While a request is in flight nothing is reset;
        // its reply ends the refresh state.
        if (isLoadingContent)
            return;
        page = 1;
        if (adapter != null)
            adapter.clearAll();
        getNotice();
    }

    @Override
    public void onRefresh() {
        refreshData();

        // Each refresh gesture is reported as an analytics event, even when refreshData returns
        // early.
        self.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Refresh_Data).setAction(GATrackerData.Action_Refresh_Data)
                .setLabel(null).build());
    }

    @Override
    public void onLoadMore() {
        // Fetches the page numbered by page; getNotice drops it if a request is still running.
        getNotice();

        self.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Load_More).setAction(GATrackerData.Action_Load_More)
                .setLabel(null).build());
    }

    /**
     * Returning false for both scroll hooks and isTopBarHide leaves the top bar shown while this
     * list scrolls.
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
        // Re-enables the view, which is disabled before leaving for a profile or post page.
        callEnableDisableView(true);

        // Only starts when both the shared header and the list exist, so the flag is cleared even
        // if no refresh runs.
        if (toRefresh) {
            toRefresh = false;

            if (headerView != null && listView != null) {
                headerView.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
                listView.startRefresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the in-flight flag so a recreated view can fetch again, then stops any spinner on
        // the old list.
        isLoadingContent = false;
        restoreLoadingStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops every listener registration for apiCallback so the manager keeps no reference to
        // this fragment.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }

    /** api callback */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {
        @Override
        public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {}

        @SuppressWarnings("unchecked")
        @Override
        public void onApiCallSuccess(final ApiNotification apiType, final Object object, final Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (apiType) {
                        case ApiGetActivityResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetActivityResponse, apiCallback);

                            // The reply is a map with "total" as a string and "list" as the page;
                            // an empty or missing total becomes 0.
                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("total");
                            total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
                            ArrayList<NotificationData> list = (ArrayList<NotificationData>) data.get("list");
                            // An empty page keeps the current rows and page number; only the
                            // loading state is reset.
                            if (list != null && list.size() > 0) {
                                setElements(list);
                                page++;
                            }

                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;

                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();

                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);

                            // A null result leaves the user on this list; otherwise the view is
                            // disabled before opening the post page.
                            PostItem selectedPostItem = (PostItem) object;
                            if (selectedPostItem != null) {
                                callEnableDisableView(false);
                                callToPostDetailPage(selectedPostItem, "", "");
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onApiCallFail(final ApiNotification type, final ApiStatus status, final Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiGetActivityResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetActivityResponse, apiCallback);

                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;

                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();

                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);

                            // On failure the view is re-enabled, since no page was opened.
                            callEnableDisableView(true);
                            break;
                    }
                }
            });
        }

        @Override
        public boolean doPrepareProgressDialog() {
            // Returning true asks the manager to prepare its progress dialog, which the
            // look-detail branches hide again.
            return true;
        }
    };
}
