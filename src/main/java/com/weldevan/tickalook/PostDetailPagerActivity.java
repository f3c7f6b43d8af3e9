/*
 * Shows one post in a ViewPager and grows the page list on both sides as the neighbouring looks
 * arrive. The activity starts with the post from the intent as its only page, then requests the
 * previous and next looks by id and inserts each result at the front or back of postArr before
 * handing the list to the adapter again. Page fragments call back through
 * PostDetailFragment.Callback to load comments, related looks or another look's detail, or to
 * record changed counts. apiCallback receives every ApiManager reply, moves it onto the main
 * thread with the handler and routes it by notification type. currPos, blockPager and the two
 * download flags are shared by the page listener, the fragment callback and the API callback.
 */
package com.weldevan.tickalook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.PostDetailPagerAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.CommentListItem;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.UpdateLookData;
import com.weldevan.tickalook.utils.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostDetailPagerActivity extends BaseFragmentActivity {
    /**
     * The post extra must hold a serializable PostItem or the activity closes; the list type and
     * keyword extras may be absent and are passed on to the adapter and to every look request.
     */
    public static final String EXTRA_INTENT_POST_ITEM_KEY = "EXTRA_INTENT_POST_ITEM_KEY";
    public static final String EXTRA_INTENT_LIST_TYPE_KEY = "EXTRA_INTENT_LIST_TYPE_KEY";
    public static final String EXTRA_INTENT_KEYWORD_KEY = "EXTRA_INTENT_KEYWORD_KEY";

    private PostDetailPagerAdapter postDetailAdapter;
    /**
     * Kept so that a next-look response is accepted only when its look id matches the one
     * requested.
     */
    private String nextLookId;
    private String prevLookId;
    private ViewPager viewPager;
    private String currentListType;
    private String keyword;
    /**
     * Page order: a previous look is inserted at index 0 and a next look appended, and the adapter
     * is given this same list after each change.
     */
    private ArrayList<PostItem> postArr = new ArrayList<PostItem>();
    private PostItem currentPost;
    /**
     * Index into postArr of the visible page; every insert at the front must add one to it so it
     * still points at the same post.
     */
    private int currPos = 0;
    /**
     * Each flag is true while its request is in flight; the progress dialog is hidden and the view
     * enabled only once both are false.
     */
    private boolean isDownloadingPrevLook;
    private boolean isDownloadingNextLook;
    /**
     * Keyed by look id, so a later change for the same look replaces the earlier one.
     */
    private HashMap<String, UpdateLookData> updateLookDataArr;
    /**
     * Set when a previous look is prepended, so the next scroll report for a page other than
     * currPos snaps the pager back to currPos.
     */
    private boolean blockPager;
    private Handler handler;

    @Override
    public void onBackPressed() {
        this.self.hideSharePanel();
        // Empties the list and gives the empty list to the adapter so its pages are dropped before
        // the count changes are stored in AppSession and the activity finishes.
        postArr.clear();

        if (postDetailAdapter != null)
            postDetailAdapter.setPostDetails(postArr);

        AppSession.setUpdateLookDataArr(updateLookDataArr);

        finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built again from the intent below, so no page of the last instance is
        // restored: those would have no callback. The pager saves no state for the same reason.
        super.onCreate(null);
        setContentView(R.layout.activity_post_detail_pager);

        Intent i = getIntent();
        // A missing extra yields null here and takes the early return below, so the rest of
        // onCreate can rely on currentPost.
        currentPost = (PostItem) i.getSerializableExtra(EXTRA_INTENT_POST_ITEM_KEY);
        if(currentPost==null){
            // no post to show, close this page
            this.finish();
            DebugLogger.e("missing post details!!");
            return;
        }

        currentListType = i.getStringExtra(EXTRA_INTENT_LIST_TYPE_KEY);
        keyword = i.getStringExtra(EXTRA_INTENT_KEYWORD_KEY);
        prevLookId = currentPost.getPrevLookId();

        this.initSharePanel();
        updateLookDataArr = new HashMap<String, UpdateLookData>();
        handler = new Handler();
        this.setBackBtn();

        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        viewPager.setSaveEnabled(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // AS page-scrolled => hide share panel
                self.hideSharePanel();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example: the pager shows A at 0 and P is prepended, giving [P, A] with currPos
                // 1; a scroll report for position 0 would show P, so the pager jumps to 1 without
                // animation, and the flag is cleared after this single correction.
                if (position != currPos && blockPager) {
                    viewPager.setCurrentItem(currPos, false);
                    blockPager = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Runs before currPos changes, so this is the page being left.
                PostDetailFragment fragment = currentFragment();
                if(fragment!=null)
                    fragment.hideAllTagViews(); // goal: hide previously shown tag view

                currPos = position;

                // Build and send an Event.
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(GATrackerData.Category_Swift_Look)
                        .setAction(GATrackerData.Action_Swift_Look)
                        .setLabel(null)
                        .build());

                // Fetched again because currPos now names the newly selected page.
                fragment = currentFragment();
                if (fragment != null) {
                    fragment.refreshContent();

                    // With three pages, reaching index 2 asks for the next look and index 0 asks
                    // for the previous one. A single page matches the first test, so only the next
                    // look is asked for there.
                    if (currPos == postDetailAdapter.getPostDetails().size()-1 && isDownloadingNextLook==false) {
                        fragment.getNextLook();
                    } else if(currPos == 0){
                        fragment.getPrevLook();
                    }
                }
            }
        });

        // 先新增第一頁，前後的 look 於下載完成後補上
        postArr.add(currentPost);

        postDetailAdapter = new PostDetailPagerAdapter(getSupportFragmentManager(), postArr, currentListType, keyword, new PostDetailFragment.Callback() {
            @Override
            public void addPrevLook(PostItem prevPostItem) {
                // Same steps as a successful previous-look response: the front insert shifts
                // currPos by one and blockPager keeps the visible post in place.
                blockPager = true;
                postArr.add(0, prevPostItem);
                currPos += 1;
                postDetailAdapter.setPostDetails(postArr);
            }

            @Override
            public void addNextLook(PostItem nextPostItem) {
                postArr.add(nextPostItem);
                postDetailAdapter.setPostDetails(postArr);
            }

            @Override
            public void toGetRelatedLooks(String lookId, String memberId, int relatedLooksPage, int relatedLooksOffset) {
                // Requests from a page that is not the visible one are dropped, because the
                // replies are delivered to whatever currentFragment returns.
                if(lookId.equals(currentFragment().getLookId()))
                    getRelatedLooks(lookId, memberId, relatedLooksPage, relatedLooksOffset);
            }

            @Override
            public void toGetCommentList(String lookId, int commentPage, int commentOffset) {
                if(lookId.equals(currentFragment().getLookId()))
                    getCommentList(lookId, commentPage, commentOffset);
            }

            @Override
            public void toGetLookDetail(String lookId, String currentListType, String keyword) {
                // The view stays disabled until the detail request fails, returns null, or this
                // activity resumes after the opened page.
                enableDisableView(false);
                getLookDetail(ApiConfig.ApiNotification.ApiGetLookDetailResponse, lookId, currentListType, keyword, apiCallback);
            }

            @Override
            public void toAddUpdateLookData(String lookId, boolean newTick, String newTickCount, String newCommentCount, String newViewCount) {
                // An empty id is ignored before the comparison with the visible page's id.
                if (TextUtils.isEmpty(lookId)) {
                    return;
                }

                if(lookId.equals(currentFragment().getLookId())==true)
                    addUpdateLookData(lookId, newTick, newTickCount, newCommentCount, newViewCount);
            }
        });
        viewPager.setAdapter(postDetailAdapter);
        // Index 0 is the post from the intent; its neighbours are added as they arrive.
        viewPager.setCurrentItem(0);

        // init pager with previous look if have;
        if (TextUtils.isEmpty(prevLookId)==false) {
            // The previous and next requests may both be in flight at once, which is why each
            // response checks the other flag before enabling the view.
            enableDisableView(false);
            isDownloadingPrevLook = true;
            getLookDetail(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, prevLookId, currentListType, keyword, apiCallback);
        }

        // init pager with next look if have;
        nextLookId = currentPost.getNextLookId();
        // nextLookId is read here, just before its request, and the response handler compares
        // against it.
        if (TextUtils.isEmpty(nextLookId)==false) {
            enableDisableView(false);
            isDownloadingNextLook = true;
            getLookDetail(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, nextLookId, currentListType, keyword, apiCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the view, which may have been left disabled when another detail page was
        // opened, unless neighbour looks are still downloading, and refreshes the visible post.
        if (isDownloadingPrevLook == false && isDownloadingNextLook == false)
            enableDisableView(true);
        PostDetailFragment fragment = currentFragment();
        if(fragment!=null)
            fragment.refreshContent();
    }

    /**
     * Records only the latest tick, tick count, comment count and view count for the look.
     */
    private void addUpdateLookData(String lookId, boolean newTick, String newTickCount, String newCommentCount, String newViewCount) {
        UpdateLookData newData = new UpdateLookData(newTick, newTickCount, newCommentCount, newViewCount);
        updateLookDataArr.put(lookId, newData);
    }

    private PostDetailFragment currentFragment() {
        // Returns null until the adapter exists, so the page listener and onResume check for null
        // before using it.
        return postDetailAdapter==null?null:(PostDetailFragment) postDetailAdapter.getFragmentByPosition(currPos);
    }

    private void getCommentList(String lookId, int commentPage, int commentOffset) {
        // The listener is added before the request and removed in both the success and the failure
        // branch for this type.
        ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetLookCommentResponse, apiCallback);
        ApiManager.sharedInstance().getLookComment(this.self, lookId, String.valueOf(commentPage), String.valueOf(commentOffset));
    }

    private void getRelatedLooks(String lookId, String memberId, int relatedLooksPage, int relatedLooksOffset) {
        ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetRelatedLooksResponse, apiCallback);
        ApiManager.sharedInstance().getRelatedLooks(this.self, memberId, String.valueOf(relatedLooksPage), String.valueOf(relatedLooksOffset), lookId);
    }

    /**
     * ApiManager may call back on another thread; each reply is posted to the handler created in
     * onCreate on the main thread, so the switch and every change to postArr and currPos run
     * there.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {
        @Override
        public void onApiCallStart(final ApiConfig.ApiNotification type, final Map<String, Object> apiParams) {
        }

        @Override
        public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, final Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiGetLookDetailResponse:
                            // 從 post detail 點選 look 拿到資料
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookDetailResponse, apiCallback);

                            // A look fetched from a detail page opens a new detail page with list
                            // type "related_look"; the view stays disabled until onResume
                            // re-enables it.
                            PostItem selectedPostItem = (PostItem) object;
                            if (selectedPostItem != null) {
                                enableDisableView(false);
                                toPostDetailPage(selectedPostItem, "related_look", selectedPostItem.getMemberId());
                            } else {
                                enableDisableView(true);
                            }
                            break;

                        case ApiGetPrevLookDetailResponse:
                            // 拿到 previous look
                            isDownloadingPrevLook = false;
                            if(isDownloadingNextLook == false) {
                                // next look 也已下載完成，才隱藏 progress 並啟用畫面
                                self.hideProgressDialog();
                                enableDisableView(true);
                            }

                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, apiCallback);

                            PostItem prevPostItem = (PostItem)object;
                            // A reply whose look id differs from prevLookId is discarded. Example:
                            // prevLookId "12" with a reply for "15" leaves postArr and currPos
                            // unchanged.
                            if (prevPostItem!=null && prevPostItem.getLookId().equals(prevLookId)) {
                                blockPager = true;
                                postArr.add(0, prevPostItem);
                                // Example: [A] with currPos 0 becomes [P, A] with currPos 1, so A
                                // stays the selected post.
                                currPos += 1;
                                postDetailAdapter.setPostDetails(postArr);
                            }
                            break;

                        case ApiGetNextLookDetailResponse:
                            // 拿到 next look
                            isDownloadingNextLook = false;
                            if(isDownloadingPrevLook == false) {
                                // previous look 也已下載完成，才隱藏 progress 並啟用畫面
                                self.hideProgressDialog();
                                enableDisableView(true);
                            }
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, apiCallback);

                            PostItem nextPostItem = (PostItem) object;
                            // Appending does not move existing indexes, so currPos and blockPager
                            // are left alone.
                            if (nextPostItem!=null && nextPostItem.getLookId().equals(nextLookId)) {
                                postArr.add(nextPostItem);
                                postDetailAdapter.setPostDetails(postArr);
                            }
                            break;

                        case ApiGetLookCommentResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookCommentResponse, apiCallback);
                            // The comments go to the page visible when the reply arrives.
                            currentFragment().setCommentView((CommentListItem) object);
                            break;

                        case ApiGetRelatedLooksResponse:
                            ApiManager.sharedInstance().removeApiCallListener(type, apiCallback);
                            // The related-looks reply is a map of named values that the fragment
                            // reads itself.
                            HashMap<String, Object> data = (HashMap<String, Object>) object;
                            currentFragment().setRelatedLooksView(data);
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
                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            enableDisableView(true);
                            break;

                        case ApiGetPrevLookDetailResponse:
                            isDownloadingPrevLook = false;
                            // Cleared because no page was prepended, so no snap-back correction
                            // should happen.
                            blockPager = false;
                            if(isDownloadingNextLook == false) {
                                // 即使 previous look 下載失敗，next look 已完成時仍隱藏 progress 並啟用畫面
                                self.hideProgressDialog();
                                enableDisableView(true);
                            }

                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, apiCallback);
                            break;

                        case ApiGetNextLookDetailResponse:
                            isDownloadingNextLook = false;
                            if(isDownloadingPrevLook == false) {
                                // 即使 next look 下載失敗，previous look 已完成時仍隱藏 progress 並啟用畫面
                                self.hideProgressDialog();
                                enableDisableView(true);
                            }
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, apiCallback);
                            break;

                        case ApiGetLookCommentResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookCommentResponse, apiCallback);
                            // Null is handed to the visible page in place of a comment list when
                            // the request fails.
                            currentFragment().setCommentView(null);
                            break;

                        case ApiGetRelatedLooksResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetRelatedLooksResponse, apiCallback);
                            currentFragment().setRelatedLooksView(null);
                            break;
                    }
                }
            });
        }

        @Override
        public boolean doPrepareProgressDialog() {
            return false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any listener still registered, such as one for a request in flight, so later
        // replies no longer reach this finished activity.
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }
}
