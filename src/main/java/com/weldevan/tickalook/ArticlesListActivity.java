/*
 * Shows a list of articles in a pull-to-refresh list view, fetching them page by page through the
 * shared ApiManager with 20 rows per request. onCreate builds the top bar and list, then starts
 * the list in its refreshing state. onRefresh and onLoadMore both go through getArticleIndex,
 * which registers apiCallback and requests the current page. The callback moves onto the UI
 * thread, unregisters itself, stores the rows and total page count, and advances page on success.
 * It then calls restoreLoadingStatus to stop the indicators and decide whether more pages can be
 * pulled; isLoadingContent keeps requests from overlapping and isRefresh decides whether existing
 * rows are cleared first.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.SearchActivity.SearchMode;
import com.weldevan.tickalook.adapter.ArticleBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.api.ApiManager.Callback;
import com.weldevan.tickalook.data.ArticleDetail;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListView.IXListViewListener;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArticlesListActivity extends BaseFragmentActivity
        implements IXListViewListener {

    /**
     * Created in onCreate on the UI thread, so runnables posted to it from the API callback run on
     * that thread and may touch views.
     */
    private Handler handler;
    /**
     * True from the moment getArticleIndex sends a request until the callback handles its answer;
     * while set, new requests are refused.
     */
    private boolean isLoadingContent;
    /**
     * 1-based page sent with the next request; reset to 1 by onRefresh and raised by one after
     * each successful answer only.
     */
    private int page = 1;
    private final int offset = 20;
    private ArticleBucketListAdapter adapter;
    private ArrayList<ArticleDetail> articleList;
    private XListViewHiddenHeader xlistviewHeader;
    private XListView listView;
    /**
     * When true, the next successful answer clears the adapter before the new rows are given to
     * it.
     */
    private boolean isRefresh;
    /**
     * Page count from the last successful answer; stays 0 when the value is missing or empty,
     * which keeps pull-to-load disabled.
     */
    private int totalPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTracker().setScreenName(GATrackerData.View_Articles);
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        handler = new Handler();
        articleList = new ArrayList<ArticleDetail>();
        setContentView(R.layout.activity_user_listview);
        initTobBar();
        setTopBarView(
                ButtonMode.IconBtn, R.string.back_icon, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                }, MenuMode.Text, self
                        .getString(R.string.articles), ButtonMode.IconBtn,
                R.string.search_icon, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getTracker()
                                .send(new HitBuilders.EventBuilder()
                                        .setCategory(GATrackerData.Category_Search)
                                        .setAction(GATrackerData.Action_Search)
                                        .setLabel(null)
                                        .build());
                        toSearchView(SearchMode.ARTICLES);
                    }
                });

        xlistviewHeader = (XListViewHiddenHeader) this
                .findViewById(R.id.xlistview_header);
        // The list is built in code and added to the realtabcontent frame below; pull-to-load
        // stays off until a page has arrived.
        listView = new XListView(self);
        listView.setPullLoadEnable(false);
        listView.setHeaderView(xlistviewHeader);
        listView.setXListViewListener(this);
        // Colour 0 is fully transparent, so the selector, cache hint and background draw nothing.
        listView.setSelector(new ColorDrawable(0));
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(0);

        // On a new activity the field is still null here, so the adapter is built with the click
        // listener.
        if (adapter == null) {
            adapter = new ArticleBucketListAdapter(self, articleList,
                    new ArticleBucketListAdapter.Listener() {

                        @Override
                        public void OnItemClick(String articleId) {
                            // Empty ids are ignored; otherwise views are disabled before leaving,
                            // and onResume enables them again on return.
                            if (!TextUtils.isEmpty(articleId)) {
                                callEnableDisableView(false);
                                callToArticleDetail(articleId);
                            }
                        }
                    });
        } else {
            adapter.setElements(articleList);
        }

        listView.setAdapter(adapter);

        FrameLayout ll = (FrameLayout) findViewById(R.id.realtabcontent);
        ll.setPadding(0, 0, 0, 0);
        ll.addView(listView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        isRefresh = false;
        // The header is opened to its refreshing height so the screen shows the refreshing state
        // before the first page arrives.
        xlistviewHeader
                .setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
        listView.startRefresh();
    }

    /**
     * No scroll handling is done here, and the top bar is never hidden on this screen.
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
    public void onRefresh() {
        // A refresh while a request is pending is dropped, leaving page and isRefresh untouched.
        if (isLoadingContent) {
            return;
        }
        page = 1;
        isRefresh = true;
        getArticleIndex();
        self.getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory(GATrackerData.Category_Refresh_Data)
                        .setAction(GATrackerData.Action_Refresh_Data)
                        .setLabel(null)
                        .build());
    }

    @Override
    public void onLoadMore() {
        // While page is still 1 (a refresh failed or is in flight) the page 1 answer replaces the rows.
        isRefresh = (page == 1);
        // getArticleIndex ignores the call if a request is still pending, though the tracking
        // event below is still sent.
        getArticleIndex();
        self.getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory(GATrackerData.Category_Load_More)
                        .setAction(GATrackerData.Action_Load_More)
                        .setLabel(null)
                        .build());
    }

    /**
     * Run after every answer, success or failure: stops whichever indicator is running, sets
     * pull-to-load from the row count and pages left, and collapses the header.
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
                // Pull-to-load is enabled only when rows exist and page <= totalPage. For example,
                // with totalPage "3", page is 2 after the first load and 2 <= 3 enables it. After
                // the third load page is 4, which disables it.
                if (adapter.getCount() > 0 && page <= totalPage) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }
            }
            if (xlistviewHeader != null) {
                xlistviewHeader.setVisiableHeight(0);
            }
        }
    }

    /**
     * The refresh flag is consumed here, so only the first answer after a refresh clears the
     * adapter.
     */
    private void setElements(ArrayList<ArticleDetail> articleList) {
        this.articleList = articleList;

        if (adapter != null) {
            if (isRefresh) {
                isRefresh = false;
                adapter.clearAll();
            }
            adapter.setElements(articleList);
        }
    }

    /**
     * Added to the manager for each request in getArticleIndex and removed on the first matching
     * answer, so each registration handles one response.
     */
    Callback apiCallback = new Callback() {

        @Override
        public void onApiCallStart(ApiNotification type,
                                   Map<String, Object> apiParams) {
        }

        @Override
        public void onApiCallSuccess(final ApiNotification type,
                                     final Object object,
                                     final Map<String, Object> apiParams) {
            // The answer may come from another thread; posting to handler runs the update on the
            // thread that created it.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiGetArticleIndexResponse:
                            // 成功
                            ApiManager
                                    .sharedInstance()
                                    .removeApiCallListener(
                                            ApiNotification.ApiGetArticleIndexResponse,
                                            apiCallback);
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("totalPage");
                            // The count comes as a string: "5" gives 5, and an empty or missing
                            // value gives 0; a non-numeric string makes Integer.valueOf throw
                            // NumberFormatException.
                            totalPage = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);

                            @SuppressWarnings("unchecked")
                            ArrayList<ArticleDetail> arr = (ArrayList<ArticleDetail>) data
                                    .get("list");
                            setElements(arr);
                            // Raised only here, so after a failure the next request asks for the
                            // same page again.
                            page = page + 1;
                            // The flag is cleared before restoreLoadingStatus so a new pull can
                            // start a request right away.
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
        public void onApiCallFail(final ApiNotification type, ApiStatus status,
                                  final Map<String, Object> apiParams) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiGetArticleIndexResponse:
                            ApiManager
                                    .sharedInstance()
                                    .removeApiCallListener(
                                            ApiNotification.ApiGetArticleIndexResponse,
                                            apiCallback);
                            // page is left as it was, so a later pull retries the page that
                            // failed.
                            isLoadingContent = false;
                            // The flag is reset on failure too; onLoadMore sets it again while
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
     * Does nothing while a request is pending. The callback is registered before the request is
     * sent, and page and offset go as strings, such as "2" and "20" for the second page.
     */
    public void getArticleIndex() {
        if (!isLoadingContent) {
            isLoadingContent = true;

            ApiManager
                    .sharedInstance()
                    .addApiCallListener(
                            ApiNotification.ApiGetArticleIndexResponse,
                            apiCallback);
            ApiManager.sharedInstance().getArticleIndex(
                    self,
                    String.valueOf(page),
                    String.valueOf(offset));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the views that an item click disabled before opening the article detail.
        enableDisableView(true);
    }
}
