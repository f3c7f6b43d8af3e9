/*
 * Builds a home screen of stacked sections from one highlight-index API response and shows them as
 * rows of a pull-to-refresh XListView. The sections are a paged top-parties banner, horizontal
 * rows of popular parties, suggested brands, popular articles, most-ticked looks and editor's
 * picks, and a blank footer. A refresh registers apiCallback and calls getHighLightIndex, and the
 * isLoadingContent flag stops a second request while one is pending. Every reply is posted to the
 * handler made in onCreate, where the sections are rebuilt into viewList, handed to the adapter,
 * and the refresh header is reset. Tapping a look fetches its detail through the same callback,
 * and currentListType carries the source list on to the detail page.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.HighLightListAdapter;
import com.weldevan.tickalook.adapter.TopPartiesPagerAdapter;
import com.weldevan.tickalook.adapter.TopPartiesPagerAdapter.CallBack;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.ArticleDetail;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.HLBrandDetail;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.data.HighLightData;
import com.weldevan.tickalook.data.PartiesData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.ImageHorizontalScrollView;
import com.weldevan.tickalook.view.LooksHorizontalScrollView;
import com.weldevan.tickalook.view.PartiesHorizontalScrollView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements the list's listener so a pull-down refresh reaches onRefresh; load-more and the
 * scroll callbacks are implemented as no-ops or false.
 */
public class HighlightFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * Created in onCreate; both API callbacks post their work through it, so building views and
     * updating the adapter happen on the thread that created it.
     */
    private Handler handler;
    private RelativeLayout rootlayout;
    private XListView highlightListView;
    /**
     * Survives view recreation: onCreateView reuses this adapter and gives it the last viewList,
     * so earlier sections reappear without a new request.
     */
    private HighLightListAdapter adapter;
    /**
     * Null until the first successful index response; each success replaces it with a freshly
     * built list of section views.
     */
    private ArrayList<View> viewList;
    /**
     * True while an index request is pending; cleared on success, on failure and in onDestroyView
     * so the next refresh can send again.
     */
    private boolean isLoadingContent;

    /**
     * Item-count settings passed to setNumOfItem of the looks, articles and popular-parties rows;
     * the parties row takes both of the last two values.
     */
    private float displayLooks = 3.5f;
    private float displayPopularArticles = 1.5f;
    private float displayPopularParties = 1.5f;
    private float displayPopularPartiesItem = 3f;

    private ImageHorizontalScrollView articlesHSL;
    private LooksHorizontalScrollView editorsPickHSL;
    private LooksHorizontalScrollView mostTickedHSL;
    private PartiesHorizontalScrollView popularPartiesHSL;
    private ImageHorizontalScrollView brandsHSL;

    private ArrayList<PostItem> editorsPickList;
    private ArrayList<PostItem> mostTickedList;

    /**
     * Set by a most-ticked or editor's-pick click just before a look-detail request, then read
     * when the reply arrives to pass the same list key to callToPostDetailPage; a later click
     * overwrites it.
     */
    private String currentListType;

    /**
     * partiesIndicatorView is the frame holding both the pager and its dot row; indicatorView is
     * the current dot row, replaced on every page change.
     */
    private TopPartiesPagerAdapter partiesAdapter;
    private ViewPager partiesPager;
    private FrameLayout partiesIndicatorView;
    private LinearLayout indicatorView;

    public static HighlightFragment newInstance() {
        HighlightFragment fragment = new HighlightFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootlayout = new RelativeLayout(getActivity());
        highlightListView = new XListView(getActivity());
        // The header view is shared with HomeActivity, which is why onActivityCreated and
        // restoreLoadingStatus set that header's height directly.
        highlightListView.setHeaderView(((HomeActivity) getActivity()).xListViewHeader);
        // Only pull-to-refresh is used; load-more stays off and onLoadMore is empty.
        highlightListView.setPullLoadEnable(false);
        highlightListView.setXListViewListener(this);
        highlightListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        highlightListView.setDivider(null);
        highlightListView.setCacheColorHint(Color.TRANSPARENT);
        highlightListView.setBackgroundColor(Color.TRANSPARENT);

        rootlayout.addView(highlightListView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // On first creation the adapter gets whatever viewList holds, which is null before any
        // reply; on later creations, such as after onDestroyView, the same adapter receives the
        // last built sections.
        if (adapter == null) {
            adapter = new HighLightListAdapter(self, viewList);
        } else {
            adapter.setElements(viewList);
        }
        highlightListView.setAdapter(adapter);

        return rootlayout;
    }

    /**
     * Builds one section header from view_hsl_header: the title from the string resource id, the
     * total as plain text, and the click handler on the show-all button. The count comes from the
     * response total, not from the number of items actually shown.
     */
    private View initHeaderView(int title, int total, OnClickListener onClick) {

        RelativeLayout view = new RelativeLayout(self);
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        LayoutInflater vi = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's own root params are not applied; the
        // RelativeLayout wrapper supplies width and height, and callers replace its list-row
        // params with params[0] when adding it.
        View header = vi.inflate(R.layout.view_hsl_header, null);

        TextView type = (TextView) header.findViewById(R.id.hsl_type);
        type.setText(self.getString(title));
        type.setShadowLayer(1.5f, -1, 1, Color.BLACK);

        TextView num = (TextView) header.findViewById(R.id.hsl_type_num);
        num.setText(String.valueOf(total));
        num.setVisibility(View.VISIBLE);

        TextView showLooksBtn = (TextView) header.findViewById(R.id.show_all_looks_btn);
        showLooksBtn.setOnClickListener(onClick);

        view.addView(header);
        return view;
    }

    /**
     * Creates only the empty frame and pager; size, pages and dots are added by
     * initTopPartiesList, which must run after this because it uses the partiesPager and
     * partiesIndicatorView fields set here.
     */
    private View initTopPartiesView() {

        partiesIndicatorView = new FrameLayout(self);
        partiesPager = new ViewPager(self);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        partiesIndicatorView.setLayoutParams(params);

        LinearLayout view = getItemRootView();
        partiesIndicatorView.addView(partiesPager);

        view.addView(partiesIndicatorView);

        return view;
    }

    /**
     * Builds a fresh row of size square dots, 10dp each with a 5dp right gap, where only the dot
     * at scrolledPos uses the selected drawable; for size 4 and scrolledPos 2 the row is normal,
     * normal, selected, normal. The row is stored in indicatorView and sits centred at the frame's
     * bottom, 8dp up.
     */
    private View setPagerIndicator(final int size, int scrolledPos) {
        int height = GeneralUtils.convertDipToPixels(10.0f);
        indicatorView = new LinearLayout(self);
        indicatorView.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < size; i++) {
            View v = new View(self);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
            params.rightMargin = GeneralUtils.convertDipToPixels(5.0f);
            v.setLayoutParams(params);
            v.setBackground((i == scrolledPos) ? getResources().getDrawable(R.drawable.indicator_selected)
                    : getResources().getDrawable(R.drawable.indicator));

            indicatorView.addView(v);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = GeneralUtils.convertDipToPixels(8.0f);
        indicatorView.setLayoutParams(params);

        return indicatorView;
    }

    private void initTopPartiesList(final ArrayList<HLPartiesDetail> list) {
        // A null or empty list leaves the pager with no adapter and the frame with no dots.
        if (list != null && list.size() > 0) {
            final int listSize = list.size();

            // Scales a 960 by 538 reference to the screen width, keeping its ratio: on a 1080px
            // wide screen the scale is 1.125, so the pager is 1080 by 605 (538 * 1.125 = 605.25,
            // truncated by the int cast).
            float baseWidth = 960.0f;
            float baseHeight = 538.0f;

            float width = GeneralUtils.getScreenSize()[0];
            float lookScale = width / baseWidth;

            int imageWidth = (int) width;
            int imageHeight = (int) (baseHeight * lookScale);

            partiesPager.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
            // The first dot row marks page 0, matching the pager's starting page.
            partiesIndicatorView.addView(setPagerIndicator(listSize, 0));
            partiesPager.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    // The previous row is removed before a new one is added with the selected
                    // page, so the frame holds only one dot row at a time.
                    if (indicatorView != null) {
                        partiesIndicatorView.removeView(indicatorView);
                    }
                    partiesIndicatorView.addView(setPagerIndicator(listSize, pos));
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The adapter gets the same pixel size as the pager so its pages fill it exactly.
            partiesAdapter = new TopPartiesPagerAdapter(self, list, imageWidth, imageHeight,
                    new CallBack() {

                        @Override
                        public void onItemClick(String partyId) {
                            // Blank ids are ignored; otherwise views are disabled, a top-parties
                            // click event goes to the analytics tracker, and the party detail
                            // opens.
                            if (!TextUtils.isEmpty(partyId)) {
                                callEnableDisableView(false);
                                self.getTracker().send(
                                        new HitBuilders.EventBuilder().setCategory(
                                                GATrackerData.Category_Click_Top_Parties)
                                                .setAction(GATrackerData.Action_Click_Top_Parties)
                                                .setLabel(null).build());
                                self.showTopPartiesDetail(partyId);
                            }
                        }
                    });

            partiesPager.setAdapter(partiesAdapter);
        }
    }

    /**
     * Builds the popular parties section: a header whose show-all button opens
     * PopularPartiesListActivity, then the horizontal row, which stays empty until
     * initPopularPartiesList fills it.
     */
    private View initPopularPartiesView(int total) {
        popularPartiesHSL = new PartiesHorizontalScrollView(self);
        popularPartiesHSL.setListener(new PartiesHorizontalScrollView.ScrollListener() {

            @Override
            public void onItemClick(String partyId, String partyTag) {
                // Both id and tag must be non-empty; if either is blank the click does nothing.
                if (!TextUtils.isEmpty(partyId) && !TextUtils.isEmpty(partyTag)) {
                    callEnableDisableView(false);
                    self.showPartiesDetail(partyId, partyTag);
                }
            }

            @Override
            public void getData() {

            }
        });

        popularPartiesHSL.setNumOfItem(displayPopularParties, displayPopularPartiesItem,
                getItemMargin());

        // params[0] places the header and params[1] the row; a new pair is made per section so no
        // two views share params.
        LayoutParams[] params = getItemLayoutParams();
        LinearLayout view = getItemRootView();

        view.addView(initHeaderView(R.string.popular_parties, total, new OnClickListener() {

            @Override
            public void onClick(View v) {
                callEnableDisableView(false);
                Intent intent = new Intent(self, PopularPartiesListActivity.class);
                callStartActFromRight(intent);
            }
        }), params[0]);
        view.addView(popularPartiesHSL, params[1]);

        return view;
    }

    private void initPopularPartiesList(final ArrayList<PartiesData> list) {
        if (list != null && list.size() > 0) {
            popularPartiesHSL.addLookView(list);
        }
    }

    /**
     * Unlike the other rows, brands use setNumOfItemCustomWidth with fixed 50dp sizes rather than
     * a fractional count.
     */
    private View initSuggestedBrandsView(int total) {
        brandsHSL = new ImageHorizontalScrollView(self);
        brandsHSL.setListener(new ImageHorizontalScrollView.ScrollListener() {

            @Override
            public void onItemClick(String memberId) {
                if (!TextUtils.isEmpty(memberId)) {
                    callEnableDisableView(false);
                    callToProfile(memberId);
                }
            }

            @Override
            public void getData() {
            }
        });
        brandsHSL.setNumOfItemCustomWidth(GeneralUtils.convertDipToPixels(50),
                GeneralUtils.convertDipToPixels(50), getItemMargin());

        LayoutParams[] params = getItemLayoutParams();
        LinearLayout view = getItemRootView();

        view.addView(initHeaderView(R.string.suggested_brands, total, new OnClickListener() {

            @Override
            public void onClick(View v) {
                callToUserListView(self.getString(R.string.suggested_brands), null,
                        UserListActivity.ListMode.SUGGEST_BRAND);
            }
        }), params[0]);
        view.addView(brandsHSL, params[1]);

        return view;
    }

    private void initSuggestedBrandsList(final ArrayList<HLBrandDetail> list) {
        // Inflates one rounded-image item per brand and passes the member id as a string key,
        // which the row's onItemClick later hands to callToProfile. hideLoading runs only after at
        // least one item has been added.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                HLBrandDetail brand = list.get(i);
                int memberId = brand.getMemberId();
                String imagePath = brand.getProfilePath();

                LayoutInflater vi = (LayoutInflater) self
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.view_rounded_image_item, null);
                ImageView brandImage = (ImageView) v.findViewById(R.id.rounded_image);

                brandsHSL.addUserItemView(v, brandImage, String.valueOf(memberId), imagePath,
                        brand, true);
            }
            brandsHSL.hideLoading();
        }
    }

    /**
     * Articles use the setNumOfItem overload that takes two extra sizes, 725 and 520, together
     * with the 1.5 count.
     */
    private View initPopularArticlesView(int total) {
        articlesHSL = new ImageHorizontalScrollView(self);
        articlesHSL.setListener(new ImageHorizontalScrollView.ScrollListener() {

            @Override
            public void onItemClick(String articleUrl) {
                if (!TextUtils.isEmpty(articleUrl)) {
                    callEnableDisableView(false);
                    callToArticleDetail(articleUrl);
                }
            }

            @Override
            public void getData() {
            }
        });

        articlesHSL.setNumOfItem(displayPopularArticles, 725.0f, 520.0f, getItemMargin());

        LayoutParams[] params = getItemLayoutParams();
        LinearLayout view = getItemRootView();

        view.addView(initHeaderView(R.string.popular_articles, total, new OnClickListener() {

            @Override
            public void onClick(View v) {
                callEnableDisableView(false);
                Intent intent = new Intent(self, ArticlesListActivity.class);
                callStartActFromRight(intent);
            }
        }), params[0]);
        view.addView(articlesHSL, params[1]);

        return view;
    }

    /**
     * Each article's link is its click key, later passed to callToArticleDetail; a null or empty
     * list adds nothing and leaves the loading state in place.
     */
    private void initPopularArticlesList(final ArrayList<ArticleDetail> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ArticleDetail article = list.get(i);
                String link = article.getArticleLink();
                String imagePath = article.getImagePath();

                LayoutInflater vi = (LayoutInflater) self
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.view_article_item, null);
                ImageView articleImage = (ImageView) v.findViewById(R.id.look_image);

                // The last argument is true for every item except the last; with three articles it
                // is true, true, false.
                articlesHSL.addItemView(v, articleImage, link, imagePath, article,
                        i < list.size() - 1 ? true : false);

                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(article.getTitle());
                // The title's params are changed in place to match the scroll view's image width,
                // so requestLayout is needed for the new width to take effect.
                LayoutParams p = title.getLayoutParams();
                p.width = articlesHSL.getImageWidth();
                title.requestLayout();
            }
            articlesHSL.hideLoading();
        }
    }

    /**
     * Unlike the other sections, a total of zero or less yields a bare placeholder View and does
     * not create mostTickedHSL, which is why initMostTickedList checks it for null.
     */
    private View initMostTickedView(int total) {
        View view;
        if (total <= 0) {
            view = new View(self);
        } else {
            mostTickedHSL = new LooksHorizontalScrollView(self);
            mostTickedHSL.setListener(new LooksHorizontalScrollView.ScrollListener() {

                @Override
                public void onItemClick(String lookID) {
                    // The "most_tick" key is stored before the request so the reply handler passes
                    // it to the post detail page; the gallery button uses the same key.
                    currentListType = "most_tick";
                    getLookDetail(lookID, currentListType);
                }

                @Override
                public void getData() {
                }
            });

            mostTickedHSL.setNumOfItem(displayLooks, getItemMargin());

            LayoutParams[] params = getItemLayoutParams();
            LinearLayout itemRootView = getItemRootView();

            itemRootView.addView(initHeaderView(R.string.most_ticked, total, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    callEnableDisableView(false);
                    callToGalleryView(self.getString(R.string.most_ticked), "-1", "-1",
                            LooksGalleryActivity.LookMode.MOST_TICKED_LOOK, "most_tick");
                }
            }), params[0]);
            itemRootView.addView(mostTickedHSL, params[1]);

            view = itemRootView;
        }

        return view;
    }

    private void initMostTickedList(final ArrayList<PostItem> list) {
        if (mostTickedHSL != null && list != null && list.size() > 0) {
            mostTickedHSL.addLookView(list, false);
        }
    }

    /**
     * Always builds the full section, even for a zero total, and uses "weekly_editor_pick" as the
     * list key for both item clicks and the gallery button.
     */
    private View initEditorsPickView(int total) {
        editorsPickHSL = new LooksHorizontalScrollView(self);
        editorsPickHSL.setListener(new LooksHorizontalScrollView.ScrollListener() {

            @Override
            public void onItemClick(String lookID) {
                currentListType = "weekly_editor_pick";
                getLookDetail(lookID, currentListType);
            }

            @Override
            public void getData() {
            }
        });

        editorsPickHSL.setNumOfItem(displayLooks, getItemMargin());

        LayoutParams[] params = getItemLayoutParams();
        LinearLayout view = getItemRootView();

        view.addView(initHeaderView(R.string.editors_pick, total, new OnClickListener() {

            @Override
            public void onClick(View v) {
                callEnableDisableView(false);
                callToGalleryView(self.getString(R.string.editors_pick), "-1", "-1",
                        LooksGalleryActivity.LookMode.EDITORS_PICK_LOOK, "weekly_editor_pick");
            }
        }), params[0]);
        view.addView(editorsPickHSL, params[1]);

        return view;
    }

    private void initEditorsPickList(final ArrayList<PostItem> list) {
        if (list != null && list.size() > 0) {
            editorsPickHSL.addLookView(list, false);
        }
    }

    /**
     * A blank 20dp row that ends the list after the last section.
     */
    private View initFooterView() {
        View v = new View(self);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                GeneralUtils.convertDipToPixels(20)));
        return v;
    }

    /**
     * Vertical container with list-row params; every section, including the top-parties frame, is
     * one such row in the adapter.
     */
    private LinearLayout getItemRootView() {
        LinearLayout view = new LinearLayout(self);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.VERTICAL);

        return view;
    }

    /**
     * Header gets 6dp left and bottom and 10dp top margins with none on the right; the row gets
     * only a 6dp left margin.
     */
    private LayoutParams[] getItemLayoutParams() {
        int margin = GeneralUtils.convertDipToPixels(6);
        int topMargin = GeneralUtils.convertDipToPixels(10);

        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParam.setMargins(margin, topMargin, 0, margin);

        LinearLayout.LayoutParams hslParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hslParam.setMargins(margin, 0, 0, 0);

        LayoutParams[] params = { headerParam, hslParam };
        return params;
    }

    private int getItemMargin() {
        return GeneralUtils.convertDipToPixels(20);
    }

    /**
     * Runs after onCreateView, so the list exists; it shows the shared header at its refreshing
     * height and puts the list into the refreshing state that restoreLoadingStatus later ends.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((HomeActivity) getActivity()).xListViewHeader
                .setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
        highlightListView.startRefresh();
    }

    /**
     * Registers apiCallback for the index response before calling the API, so the reply has a
     * listener; both reply paths remove it again. While the flag is set, repeated refreshes send
     * nothing.
     */
    private void getHighLightIndex() {
        if (!isLoadingContent) {
            isLoadingContent = true;
            ApiManager.sharedInstance().addApiCallListener(
                    ApiNotification.ApiGetHighLightIndexResponse, apiCallback);
            ApiManager.sharedInstance().getHighLightIndex(self);
        }
    }

    /**
     * The null check covers calls made before onCreateView has run.
     */
    public void resetHeader() {
        if (highlightListView != null) {
            highlightListView.resetHeaderHeight(true);
        }
    }

    @Override
    public void onRefresh() {
        // The analytics refresh event below is sent even when getHighLightIndex skips the request
        // because one is already pending.
        getHighLightIndex();
        self.getTracker().send(
                new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Refresh_Data)
                        .setAction(GATrackerData.Action_Refresh_Data).setLabel(null).build());
    }

    @Override
    public void onLoadMore() {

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

    /**
     * Ends whichever list animation is running and collapses the shared header to zero height;
     * called after every index reply and from onDestroyView.
     */
    private void restoreLoadingStatus() {
        if (highlightListView != null) {
            if (highlightListView.isRefreshing()) {
                highlightListView.stopRefresh();
            }

            if (highlightListView.isLoadingMore()) {
                highlightListView.stopLoadMore();
            }

            ((HomeActivity) getActivity()).xListViewHeader.setVisiableHeight(0);
        }
    }

    /**
     * Always stores the list so a later onCreateView can use it, but updates the adapter only
     * while the fragment is attached.
     */
    private void setElements(ArrayList<View> viewList) {
        this.viewList = viewList;
        if (isAdded() && adapter != null) {
            adapter.setElements(viewList);
        }
    }

    /**
     * One callback serves both the highlight-index and look-detail requests and tells them apart
     * by type; each reply removes its own type's registration, and onDestroy removes any that
     * remain.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {

        @Override
        public void onApiCallStart(final ApiNotification type, Map<String, Object> apiParams) {
        }

        @Override
        public void onApiCallSuccess(final ApiNotification type, final Object object,
                Map<String, Object> apiParams) {

            // All handling is posted to handler, so views are built and the adapter is changed on
            // the thread that created it in onCreate.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiGetHighLightIndexResponse:
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetHighLightIndexResponse, apiCallback);
                            HighLightData data = (HighLightData) object;

                            if (data != null) {
                                // Sections are rebuilt from scratch in a fixed order; each
                                // init*View runs before its init*List because the list methods
                                // fill the scroll view fields the view methods just assigned.
                                viewList = new ArrayList<View>();

                                viewList.add(initTopPartiesView());
                                initTopPartiesList(data.getHLPartiesDetail());

                                viewList.add(initPopularPartiesView(data.getTotalPopularParties()));
                                initPopularPartiesList(data.getPartiesData());

                                viewList.add(initSuggestedBrandsView(data.getTotalHLBrand()));
                                initSuggestedBrandsList(data.getHLBrandDetail());

                                viewList.add(initPopularArticlesView(data.getTotalArticle()));
                                initPopularArticlesList(data.getArticleDetail());

                                mostTickedList = data.getMostTickedLook();
                                viewList.add(initMostTickedView(data.getTotalMostTicked()));
                                initMostTickedList(mostTickedList);

                                editorsPickList = data.getEditorsPick();
                                viewList.add(initEditorsPickView(data.getTotalEditorsPick()));
                                initEditorsPickList(editorsPickList);

                                viewList.add(initFooterView());

                                setElements(viewList);
                            }

                            // Cleared whether or not the data was null, so a null reply still lets
                            // the next refresh send a request.
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;

                        case ApiGetLookDetailResponse:
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            // A non-null item keeps views disabled while the post detail page
                            // opens; a null item re-enables them because no navigation happens.
                            self.hideProgressDialog();
                            PostItem selectedPostItem = (PostItem) object;
                            if (selectedPostItem != null) {
                                callEnableDisableView(false);
                                callToPostDetailPage(selectedPostItem, currentListType, "");
                            } else {
                                callEnableDisableView(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        }

        @Override
        public void onApiCallFail(final ApiNotification type, final ApiStatus status,
                Map<String, Object> apiParams) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiGetHighLightIndexResponse:
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetHighLightIndexResponse, apiCallback);
                            // On failure the existing sections stay as they are; only the flag and
                            // the refresh state are reset.
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;

                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(
                                    ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            // Re-enables the views that getLookDetail disabled, since no detail
                            // page will open.
                            callEnableDisableView(true);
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
     * Disables views before the request; they come back through the failure or null-result path,
     * or through onResume when the fragment returns.
     */
    private void getLookDetail(String lookID, String listType) {
        callEnableDisableView(false);
        self.getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookID, listType, apiCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the views that item clicks and header buttons disabled before navigating
        // away.
        callEnableDisableView(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the flag so a refresh after the view is recreated can send a new request, even if
        // an earlier one never answered.
        isLoadingContent = false;
        restoreLoadingStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every registration of apiCallback, including any still waiting for a reply, so no
        // reply reaches this fragment after it is destroyed.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }
}
