/*
 * Shows paged article search results in an XListView that supports pull-to-refresh and
 * pull-to-load-more. Searches come from onSearch, onRefresh or onLoadMore, and all of them go
 * through search. search registers apiCallback with the shared ApiManager and asks for one page of
 * offset rows. The reply is handled through handler: it unregisters the callback, fills the header
 * with the total and keyword, replaces or appends rows, advances page and resets the list's
 * loading state. isLoadingContent prevents overlapping requests, and isLoadMore decides between
 * replacing and appending.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weldevan.tickalook.adapter.ArticleBucketListAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.ArticleDetail;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchArticlesFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * The header is kept only in a field, not in the arguments bundle, so a fragment built through
     * the empty constructor has a null header, which the null checks below allow for.
     */
    public static SearchArticlesFragment newInstance(XListViewHiddenHeader xListViewHeader) {
        SearchArticlesFragment fragment = new SearchArticlesFragment();
        fragment.xListViewHeader = xListViewHeader;
        return fragment;
    }

    /**************************************************************************
     * Properties
     **************************************************************************/

    private XListView listView;
    private XListViewHiddenHeader xListViewHeader;

    private boolean isLoadMore;
    /**
     * One-based number of the next page to request; it is advanced only after a successful reply.
     */
    private int page = 1;
    /**
     * Page size sent with every search request.
     */
    private final int offset = 20;
    /**
     * Match count from the last reply, compared with the adapter's row count to decide whether
     * load-more stays enabled.
     */
    private int total = 0;

    // Made with the fragment: SearchActivity searches through a new fragment before its
    // transaction has run, and the reply may come back first.
    private Handler handler = new Handler();
    private LinearLayout headerTxtLayout;
    private FontTextView titleTxt;
    private FontTextView totalTxt;
    /**
     * Set when a request is sent and cleared on success, on failure or when the view is destroyed;
     * search drops calls while it is set.
     */
    private boolean isLoadingContent;

    private ArticleBucketListAdapter adapter;
    private ArrayList<ArticleDetail> articleList;

    /**
     * Last searched keyword, reused by refresh and load-more and shown as the header title.
     */
    private String keyword = "";

    /**************************************************************************
     * Constructor
     **************************************************************************/
    public SearchArticlesFragment() {
        // Required empty constructor
    }

    /**************************************************************************
     * Override Methods
     **************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so results outlive view recreation.
        articleList = new ArrayList<ArticleDetail>();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the callEnableDisableView(false) made on an item click, so coming back to
        // this screen re-enables it.
        callEnableDisableView(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag lets the next search run after the view is rebuilt, and
        // restoreLoadingStatus stops any running refresh or load-more animation.
        isLoadingContent = false;
        restoreLoadingStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops ApiManager from calling back into a destroyed fragment.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new XListView(self);
        // Load-more starts disabled and is only turned on by restoreLoadingStatus when rows remain
        // to fetch.
        listView.setPullLoadEnable(false);
        listView.setHeaderView(xListViewHeader);
        listView.setXListViewListener(this);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.TRANSPARENT);

        // The adapter is created once and kept across views; on later view creation an empty
        // adapter is refilled from articleList.
        if (adapter == null) {
            adapter = new ArticleBucketListAdapter(self, articleList, new ArticleBucketListAdapter.Listener() {

                @Override
                public void OnItemClick(String articleLink) {
                    // Empty links are ignored; otherwise the views are disabled before navigating
                    // to the article.
                    if (!TextUtils.isEmpty(articleLink)) {
                        callEnableDisableView(false);
                        callToArticleDetail(articleLink);
                    }
                }
            });
        } else if (adapter.getCount() == 0) {
            adapter.setElements(articleList);
        }
        listView.setAdapter(adapter);

        listView.addHeaderView(initHeaderTxtView());

        // Reset so the first request after view recreation replaces rows instead of appending.
        isLoadMore = false;
        return listView;
    }


    private View initHeaderTxtView() {
        // The 10dp value becomes the left, right and bottom padding of the header.
        int margin = GeneralUtils.convertDipToPixels(10.0f);
        View headerView = ((LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_header_txt, null);
        headerTxtLayout = (LinearLayout) headerView.findViewById(R.id.header_layout);
        titleTxt = (FontTextView) headerView.findViewById(R.id.title_txt);
        totalTxt = (FontTextView) headerView.findViewById(R.id.total_txt);

        FontTextView matchesTxt = (FontTextView) headerView.findViewById(R.id.txt);
        matchesTxt.setText(self.getString(R.string.matches));

        headerTxtLayout.setPadding(margin, 0, margin, margin);
        // Stays hidden until setHeaderTxt runs on the first reply.
        headerTxtLayout.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Null checks are needed because a reply can arrive before onCreateView has built the header.
     * An empty title is hidden, while the total is always shown.
     */
    private void setHeaderTxt(String total, String title) {
        if (titleTxt != null) {
            titleTxt.setText(title);
            titleTxt.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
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

    private boolean isKeywordEmpty(String keyword) {
        // Null, empty or spaces-only input counts as empty; for example "   " becomes "" after
        // removing spaces and is rejected.
        return TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.replaceAll(" ", ""));
    }

    /**
     * Sets the hidden header to its refreshing height before the request, so the user sees loading
     * even when the call comes from outside the list.
     */
    public void onSearch(String keyword) {
        if (!isKeywordEmpty(keyword)) {
            this.keyword = keyword;

            if (xListViewHeader != null) {
                xListViewHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
                xListViewHeader.setState(2);
            }

            search(keyword);
        }
    }

    private void search(String keyword) {
        // While a request is in flight, further calls are dropped rather than queued.
        if (!isKeywordEmpty(keyword) && !isLoadingContent) {
            isLoadingContent = true;

            SearchActivity.blockMenuSelect(true);

            // Load-more keeps the current page and anything else restarts at 1; for example, after
            // two successful loads page is 3, so load-more asks for page 3 with 20 rows.
            page = isLoadMore ? page : 1;
            this.keyword = keyword;

            // The listener is added for each request and removed when its reply is handled.
            ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiSearchResponse, apiCallback);
            ApiManager.sharedInstance().search(self, SearchActivity.SearchMode.ARTICLES, self.getString(R.string.search_article_type), String.valueOf(page), String.valueOf(offset), keyword);
        }
    }

    /**
     * Stops both animations, then enables load-more only when some rows are shown but fewer than
     * total; for example 40 of 55 enables it, while 55 of 55 or 0 disables it. Finally the hidden
     * header is collapsed.
     */
    private void restoreLoadingStatus() {
        if (listView != null) {
            if (listView.isRefreshing()) {
                listView.stopRefresh();
            }
            if (listView.isLoadingMore()) {
                listView.stopLoadMore();
            }

            if (adapter != null){
                if (adapter.getCount() > 0 && adapter.getCount() < total) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }
            }

            if (xListViewHeader != null) {
                xListViewHeader.setState(0);
                xListViewHeader.setVisiableHeight(0);
            }
        }
    }

    private void setElements(ArrayList<ArticleDetail> articleList) {
        // The field is replaced by the latest page only, so after a load-more it holds just that
        // page.
        this.articleList = articleList;
        if (adapter != null) {
            // On a refresh the adapter is cleared first, so the new page replaces the old rows; on
            // load-more the page is passed without clearing.
            if (!isLoadMore) {
                //Remove all items if refresh.
                adapter.clearAll();
            }
            adapter.setElements(articleList);
        }
    }

    /**************************************************************************
     * Interface Methods
     **************************************************************************/

    ApiManager.Callback apiCallback = new ApiManager.Callback() {

        @Override
        public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
        }

        @Override
        public boolean doPrepareProgressDialog() {
            return true;
        }

        @Override
        public void onApiCallSuccess(final ApiNotification type, final Object object, Map<String, Object> apiParams) {
            // Reply handling is posted through handler so it runs on the thread that created the
            // fragment.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiSearchResponse:
                            // Unregistered first, so later search replies do not reach this
                            // fragment until the next search registers it again.
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);

                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            String totalStr = (String) data.get("total");
                            // A missing or empty total is treated as 0, which also keeps load-more
                            // disabled.
                            total = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
                            setHeaderTxt(String.valueOf(total), keyword);
                            ArrayList<ArticleDetail> arr = (ArrayList<ArticleDetail>) data.get("list");

                            setElements(arr);
                            // On a fresh search the list scrolls back to the first row below the
                            // header.
                            if (!isLoadMore && listView != null) {
                                listView.setSelectionAfterHeaderView();
                            }

                            SearchActivity.blockMenuSelect(false);

                            // Advanced only on success, so a failed load-more asks for the same
                            // page again.
                            page++;
                            isLoadingContent = false;
                            isLoadMore = false;
                            restoreLoadingStatus();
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
                        case ApiSearchResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiSearchResponse, apiCallback);

                            SearchActivity.blockMenuSelect(false);

                            // A failure leaves page, total and rows unchanged and only resets the
                            // loading state.
                            isLoadingContent = false;
                            isLoadMore = false;
                            restoreLoadingStatus();
                            break;
                    }
                }
            });
        }
    };

    @Override
    public boolean onListViewScrollUp() {
        return false;
    }

    @Override
    public boolean onListViewScrollDown() {
        return false;
    }

    @Override
    public void onRefresh() {
        // While a request is running, page is left alone and search ignores the call; the pending
        // reply's restoreLoadingStatus then stops this refresh animation. The analytics event is
        // sent either way.
        if (!isLoadingContent) {
            page = 1;
            isLoadMore = false;
        }
        search(keyword);

        Tracker tracker = self.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Refresh_Data)
                .setAction(GATrackerData.Action_Refresh_Data)
                .setLabel(null);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void onLoadMore() {
        // The flag is only set when no request is running, so a load-more during a refresh cannot
        // turn that refresh's reply into an append.
        if (!isLoadingContent) {
            isLoadMore = true;
        }
        search(keyword);

        Tracker tracker = self.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(GATrackerData.Category_Load_More)
                .setAction(GATrackerData.Action_Load_More)
                .setLabel(null);
        tracker.send(eventBuilder.build());
    }

    @Override
    public boolean isTopBarHide() {
        return false;
    }
}
