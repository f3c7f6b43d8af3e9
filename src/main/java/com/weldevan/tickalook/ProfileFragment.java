/*
 * Shows one member's profile, either a person or a brand, as a pull-to-refresh list of section
 * rows laid over a background image. The caller supplies the member id and an optional hidden
 * header through newInstance, and onCreate works out whether the profile is the session user's
 * own. Loading starts from onRefresh, which picks the self or other-member profile request and
 * registers apiCallback for the response. The response is posted back through the handler into
 * setProfileData. That method rebuilds the ordered viewList of sections, fills each section and
 * hands the list to the adapter. isLoadingContent blocks overlapping loads, and each API listener
 * is removed by the case that handles its response.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.HighLightListAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.FollowDetail;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.data.MemberRankingData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.ProfileDetail;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.ImageHorizontalScrollView;
import com.weldevan.tickalook.view.LooksHorizontalScrollView;
import com.weldevan.tickalook.view.RoundedImageView;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHeader;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.Map;

public class ProfileFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Static, so it is shared by every instance of this fragment. A follow response on another
     * member's profile sets it to true. onResume of a self profile clears it and reloads, so a
     * follow change made elsewhere shows up on the user's own page.
     */
    public static boolean toRefresh = false;

    /**
     * Created once in onCreateView and kept across view recreation; only its element list is
     * swapped afterwards.
     */
    private HighLightListAdapter adapter;

    /**
     * Ordered section rows shown by the list. It stays null until the first profile arrives and is
     * replaced as a whole on every setProfileData.
     */
    private ArrayList<View> viewList;

    private RelativeLayout rootlayout;

    private TextView userNameTxt,
                     userAgeTxt,
                     userDescTxt,
                     userOccupationTxt,
                     userRankCountTxt,
                     userPointsCountTxt;

    private ImageView userPict,
                      lookImageBg,
                      coverImage;

    private LinearLayout brandInfoLayout;

    private RelativeLayout fbShareBtn,
                           twitterShareBtn,
                           pinShareBtn,
                           weiboShareBtn;
    private RelativeLayout rankLayout;

    private ImageHorizontalScrollView followingsScrollView,
                                      followersScrollView,
                                      partiesScrollView;

    private XListView  profileListView;
    private LooksHorizontalScrollView looksScrollView,
                                      ticksScrollView;
    
    /**
     * Supplied by the caller and may be null; when present it is attached to the list and sized to
     * show or collapse the refreshing state.
     */
    private XListViewHeader xListViewHiddenHeader;

    private ProfileDetail profile;

    /**
     * Id of the member being shown. When it is empty, onCreate only asks for a session check and
     * getProfileDetail does nothing.
     */
    private String memberId;

    /**
     * isSelfProfile becomes true only when memberId matches the session user's id, and stays false
     * if onCreate takes a session-check branch. isLoadingContent is set before a profile request
     * and cleared on its success, failure or view teardown.
     */
    private boolean isSelfProfile,
                    isLoadingContent;

    private ImageDownloader imageDownloader;

    private Handler handler;

    private Button lbBtn, followBtn;

    private ArrayList<HLPartiesDetail> partiesArr;

    private ArrayList<PostItem> looksList,
                                tickedLooksList;

    private ArrayList<FollowDetail> followingsList,
                                    followersList;

    /**
     * Written by a look-strip click just before the look-detail request, and read again when that
     * response arrives, so the detail page opens with the list type of the strip that was tapped.
     */
    private String currentListType;
    
    /**
     * Item counts passed to the horizontal strips; looks and ticks use 3.5, parties use 1.5.
     */
    private float numOfDisplayItem = 3.5f;
    private float numOfPartiesDisplayItem = 1.5f;
    
    /**
     * Holds the thumbnail path of the first look, which is also loaded as the full-screen
     * background. It stays empty until a look list with at least one item arrives.
     */
    private String bgURL = "";
    
    /**
     * Text alpha for the follow button: 255 is fully opaque, and 128 dims it to about half while a
     * follow request is pending.
     */
    private final int ALPHA_100 = 255,
                      ALPHA_50 = 128;
    
    /**
     * Prefix for analytics screen names, chosen by whether the profile is the user's own.
     */
    private String getGAType(){
        return isSelfProfile ? GATrackerData.Self : GATrackerData.Other_User;
    }
    
    /**
     * Stores the member id and hidden header directly on the new instance, before any lifecycle
     * method reads them.
     */
    public static ProfileFragment newInstance(String memberId, XListViewHiddenHeader xListViewHiddenHeader) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.memberId = memberId;
        fragment.xListViewHiddenHeader = xListViewHiddenHeader;
        return fragment;
    }

    /**
     * Sends analytics and clears the member's cached profile data only when both the requested
     * member id and the session user's id are present. Otherwise it just asks the host to validate
     * the session, leaving isSelfProfile false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageDownloader = GeneralUtils.imageDownloader;
        handler = new Handler();
        
        if (TextUtils.isEmpty(memberId)) {
            self.checkIfAppSessionValid();
        } else {
            if(TextUtils.isEmpty(AppSession.sharedInstance().userInfo().memberId))
                self.checkIfAppSessionValid();
            else {
                isSelfProfile = memberId.equals(AppSession.sharedInstance().userInfo().memberId);
                self.getTracker().setScreenName(getGAType()+GATrackerData.View_Profile_I);
                self.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                
                /*clear cache */                
                GeneralUtils.cleanProfileCacheArr(memberId);
            }
        }

    }

    /**
     * Builds the view in code. The background image is added first so it sits beneath the list.
     * The list has pull-to-load-more disabled, no selector highlight, no dividers and a
     * transparent cache hint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        rootlayout = new RelativeLayout(getActivity());

        lookImageBg = new ImageView(getActivity());
        lookImageBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lookImageBg.setImageBitmap(null);
        rootlayout.addView(lookImageBg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        profileListView = new XListView(getActivity());
        if (xListViewHiddenHeader != null)
            profileListView.setHeaderView(xListViewHiddenHeader);
        profileListView.setPullLoadEnable(false);
        profileListView.setXListViewListener(this);
        profileListView.setSelector(new ColorDrawable(0));
        profileListView.setDivider(null);
        profileListView.setCacheColorHint(0);
        profileListView.setBackground(self.getResources().getDrawable(R.drawable.background_profile));
        rootlayout.addView(profileListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // On the first creation viewList may still be null. On a later recreation the existing
        // adapter receives whatever viewList the last load produced.
        if (adapter == null) {
            adapter = new HighLightListAdapter(self, viewList);
        } else {
            adapter.setElements(viewList);
        }
        // Passing the list to the adapter here means rows loaded while the view was gone appear as
        // soon as the view is rebuilt.
        profileListView.setAdapter(adapter);

        return rootlayout;
    }
    
    /**
     * Opens the leaderboard with the member id, a rank-type flag fixed at true and the member's
     * rank string as extras.
     */
    private void toLeaderBoardActivity(String memberId, String rank) {
        Intent intent = new Intent(self, LeaderBoardActivity.class);
        intent.putExtra("EXTRA_INTENT_MEMBER_ID_KEY", memberId);
        intent.putExtra("EXTRA_INTENT_RANK_TYPE_KEY", true);
        intent.putExtra("EXTRA_INTENT_SELF_RANK_KEY", rank);
        callStartActFromRight(intent);
    }

    /**
     * Inflates the brand layout or the person layout and rebinds the shared view fields to it, so
     * setUserInfo, setBrandInfo, setRank and setFollow act on the most recently inflated header.
     * For that reason it must run before them, which setProfileData ensures. The menu title also
     * switches between brands and profile here.
     */
    private View initInfoView(boolean isBrand) {
        self.setMenuTitle(isBrand ? getString(R.string.brands) : getString(R.string.profile));
        
        View v;
        
        if(isBrand) {
            v = LayoutInflater.from(getActivity())
                              .inflate(R.layout.view_brand_profile_item, null);
            coverImage = (ImageView) v.findViewById(R.id.cover_image);
            brandInfoLayout = (LinearLayout) v.findViewById(R.id.profile_info_layout);
        } else {
            v = LayoutInflater.from(getActivity())
                              .inflate(R.layout.view_profile_item, null);
            lbBtn = (Button) v.findViewById(R.id.leaderboard_button);
            LayoutParams lbBtnParam = (LayoutParams)lbBtn.getLayoutParams();
            // A rule value of -1 equals RelativeLayout.TRUE. The leaderboard button is centred on
            // the user's own profile and aligned left otherwise.
            lbBtnParam.addRule(isSelfProfile ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_LEFT, -1);
            lbBtn.setLayoutParams(lbBtnParam);
            
            userAgeTxt = (TextView) v.findViewById(R.id.user_age);
            userOccupationTxt = (TextView) v.findViewById(R.id.user_occupation);
            
            rankLayout = (RelativeLayout)v.findViewById(R.id.rank_layout);
            userRankCountTxt = (TextView) v.findViewById(R.id.user_rank_count);
            userPointsCountTxt = (TextView) v.findViewById(R.id.user_points_count);
        }
        
        followBtn = (Button)v.findViewById(R.id.follow_button);
        // The follow button is hidden on the user's own profile, so setFollow's click listener
        // only matters for other members.
        followBtn.setVisibility(isSelfProfile ? Button.GONE : Button.VISIBLE);
        
        userPict = (ImageView) v.findViewById(R.id.profile_pic);
        userNameTxt = (TextView) v.findViewById(R.id.user_name);
        userDescTxt = (TextView) v.findViewById(R.id.user_desc);
        fbShareBtn = (RelativeLayout) v.findViewById(R.id.share_fb_btn);
        twitterShareBtn = (RelativeLayout) v.findViewById(R.id.share_twitter_btn);
        pinShareBtn = (RelativeLayout) v.findViewById(R.id.share_pin_btn);
        weiboShareBtn = (RelativeLayout) v.findViewById(R.id.share_weibo_btn);
        
        return v;
    }
    
    /**
     * When the total is zero or less, returns a bare placeholder View so viewList still gains a
     * row, and no look strip is created. Otherwise it returns a vertical row holding a header with
     * the total and a show-all action, followed by the look strip.
     */
    private View initLooksView(final boolean isBrand, int total) {
        if(total <= 0) return new View(self);
        
        looksScrollView = new LooksHorizontalScrollView(self);
        looksScrollView.setListener(new LooksHorizontalScrollView.ScrollListener(){
            @Override
            public void getData() {}

            @Override
            public void onItemClick(String lookID) {
                // The list type is stored before the request because the look-detail response
                // handler reads it later.
                currentListType = "self_look";
                getLookDetail(lookID, currentListType, memberId);
            }

        });
        looksScrollView.setNumOfItem(numOfDisplayItem, getItemMargin());
        
        final String title = self.getString(isBrand ? R.string.look_posted : R.string.my_looks);
        ViewGroup.LayoutParams[] params = getItemLayoutParams();
        LinearLayout itemRootView = getItemRootView();
        // The show-all action opens the gallery in user-look mode for this member. params[0] gives
        // the header margins and params[1] the strip margins.
        itemRootView.addView(initHeaderView(title, total, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callToGalleryView(title, 
                                  memberId, 
                                  "", 
                                  LooksGalleryActivity.LookMode.USER_LOOK, 
                                  "self_look");
            }
        }), params[0]);
        itemRootView.addView(looksScrollView, params[1]);
        
        return itemRootView;
    }
    
    /**
     * Uses the first look's thumbnail as both bgURL and the background image, then adds the whole
     * list to the strip. With a null or empty list it only clears the background, and bgURL keeps
     * its previous value.
     */
    private void initLooksList(ArrayList<PostItem> list) {
        if(list != null && list.size() > 0) {
            bgURL = list.get(0).getPostThumbnailPath();
            imageDownloader.download(bgURL, lookImageBg, null, handler);
            looksScrollView.addLookView(list, false);
        } else {
            lookImageBg.setImageResource(0);
        }
    }
    
    /**
     * Same structure as initLooksView, but for ticked looks. It uses the my_tick list type and the
     * ticked-look gallery mode, and for brands the title switches to the tagged-looks string.
     */
    private View initTickedLooksView(final boolean isBrand, int total) {
        if(total <= 0) return new View(self);
        
        ticksScrollView = new LooksHorizontalScrollView(self);
        ticksScrollView.setListener(new LooksHorizontalScrollView.ScrollListener(){
            @Override
            public void getData() {}

            @Override
            public void onItemClick(String lookID) {
                currentListType = "my_tick";
                getLookDetail(lookID, currentListType, memberId);
            }

        });
        ticksScrollView.setNumOfItem(numOfDisplayItem, getItemMargin());
        
        final String title = self.getString(isBrand ? R.string.look_tagged : R.string.my_ticks);
        ViewGroup.LayoutParams[] params = getItemLayoutParams();
        LinearLayout itemRootView = getItemRootView();
        itemRootView.addView(initHeaderView(title, total, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callToGalleryView(title, 
                                  memberId, 
                                  "", 
                                  LooksGalleryActivity.LookMode.USER_TICKED_LOOK, 
                                  "my_tick");
            }
        }), params[0]);
        itemRootView.addView(ticksScrollView, params[1]);
        
        return itemRootView;
    }
    
    /**
     * Unlike initLooksList, it leaves the background untouched and does nothing for a null or
     * empty list.
     */
    private void initTickedLooksList(ArrayList<PostItem> list) {
        if(list != null && list.size() > 0) {
            ticksScrollView.addLookView(list, false);
        }
    }
    
    /**
     * Followings strip with fixed 50dp by 50dp avatar items. Tapping an avatar opens that member's
     * profile unless it is the member already shown. Show-all opens the user list in following
     * mode.
     */
    private View initFollowingsView(int total) {
        if(total <= 0) return new View(self);
        
        followingsScrollView = new ImageHorizontalScrollView(self);
        followingsScrollView.setListener(new ImageHorizontalScrollView.ScrollListener(){
            @Override
            public void getData() {}

            @Override
            public void onItemClick(String id) {
                if(!memberId.equals(id))
                    callToProfile(id); 
            }
        });
        followingsScrollView.setNumOfItemCustomWidth(GeneralUtils.convertDipToPixels(50), GeneralUtils.convertDipToPixels(50), getItemMargin());
        
        final String title = self.getString(R.string.following);
        ViewGroup.LayoutParams[] params = getItemLayoutParams();
        LinearLayout itemRootView = getItemRootView();
        itemRootView.addView(initHeaderView(title, total, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callToUserListView(title, 
                                   memberId, 
                                   UserListActivity.ListMode.USER_FOLLOWING);
            }
        }), params[0]);
        itemRootView.addView(followingsScrollView, params[1]);
        
        return itemRootView;
    }
    
    /**
     * Inflates one rounded avatar item per entry and hands the item, its image view, the entry's
     * id and image path, and the entry itself to the strip. The loading indicator is hidden only
     * after all entries are added, and is left as is for a null or empty list.
     */
    private void initFollowingsList(ArrayList<FollowDetail> list) {
        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                FollowDetail following = list.get(i);
                // This local shadows the memberId field; inside the loop it is the followed
                // member's id, not the profile owner's.
                String memberId = following.getMemberId();
                String imagePath = following.getProfilePath();
                
                LayoutInflater layoutInflater = (LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = layoutInflater.inflate(R.layout.view_rounded_image_item, null);
                RoundedImageView userImage = (RoundedImageView) v.findViewById(R.id.rounded_image);
                // A 100dp corner radius is well beyond the 50dp item size set on the strip.
                userImage.setCornerRadius(GeneralUtils.convertDipToPixels(100));
                followingsScrollView.addUserItemView(v, userImage, memberId, imagePath, following, true);
            }
            
            followingsScrollView.hideLoading();
        }
    }
    
    /**
     * Mirrors initFollowingsView for followers; the only differences are the title and the
     * follower list mode.
     */
    private View initFollowersView(int total) {
        if(total <= 0) return new View(self);
        
        followersScrollView = new ImageHorizontalScrollView(self);
        followersScrollView.setListener(new ImageHorizontalScrollView.ScrollListener(){
            @Override
            public void getData() {}

            @Override
            public void onItemClick(String id) {
                if(!memberId.equals(id))
                    callToProfile(id);
            }
        });
        followersScrollView.setNumOfItemCustomWidth(GeneralUtils.convertDipToPixels(50), GeneralUtils.convertDipToPixels(50), getItemMargin());
        
        final String title = self.getString(R.string.follower);
        ViewGroup.LayoutParams[] params = getItemLayoutParams();
        LinearLayout itemRootView = getItemRootView();
        itemRootView.addView(initHeaderView(title, total, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callToUserListView(title, 
                                   memberId, 
                                   UserListActivity.ListMode.USER_FOLLOWERS);    
            }
        }), params[0]);
        itemRootView.addView(followersScrollView, params[1]);
        
        return itemRootView;
    }
    
    /**
     * Same per-entry inflation as initFollowingsList, applied to the followers strip.
     */
    private void initFollowersList(ArrayList<FollowDetail> list) {
        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                FollowDetail following = list.get(i);
                String memberId = following.getMemberId();
                String imagePath = following.getProfilePath();
                
                LayoutInflater layoutInflater = (LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = layoutInflater.inflate(R.layout.view_rounded_image_item, null);
                RoundedImageView userImage = (RoundedImageView) v.findViewById(R.id.rounded_image);
                userImage.setCornerRadius(GeneralUtils.convertDipToPixels(100));
                followersScrollView.addUserItemView(v, userImage, memberId, imagePath, following, true);
            }
            
            followersScrollView.hideLoading();
        }
    }
    
    /**
     * Parties strip showing 1.5 items across. Tapping a party with a non-empty id shows its detail
     * through the host, and show-all opens the member's party list.
     */
    private View initPartiesView(int total) {
        if(total <= 0) return new View(self);
        
        partiesScrollView = new ImageHorizontalScrollView(self);
        partiesScrollView.setListener(new ImageHorizontalScrollView.ScrollListener(){
            @Override
            public void getData() {}

            @Override
            public void onItemClick(String id) {
                if(!TextUtils.isEmpty(id)) {
                    self.showTopPartiesDetail(id);
                }
            }
        });
        partiesScrollView.setNumOfItem(numOfPartiesDisplayItem, 960.0f, 538.0f, getItemMargin());
        
        final String title = self.getString(R.string.my_parties);
        ViewGroup.LayoutParams[] params = getItemLayoutParams();
        LinearLayout itemRootView = getItemRootView();
        itemRootView.addView(initHeaderView(title, total, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                self.toUserPartiesListView(memberId);    
            }
        }), params[0]);
        itemRootView.addView(partiesScrollView, params[1]);
        
        return itemRootView;
    }
    
    /**
     * For each party, the numeric id is turned into a string to act as the item id. The width
     * returned by addUserItemView is copied onto the title's layout params so the caption is no
     * wider than its image. Empty titles are hidden.
     */
    private void initPartiesList(ArrayList<HLPartiesDetail> list) {
        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                HLPartiesDetail parties = list.get(i);
                String partyId = String.valueOf(parties.getHLPartyId());
                String imagePath = parties.getImagePath();
                String title = parties.getTitle();
                
                LayoutInflater layoutInflater = (LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = layoutInflater.inflate(R.layout.view_profile_parties_item, null);
                ImageView userImage = (ImageView) v.findViewById(R.id.party_image);
                
                int imageWidth = partiesScrollView.addUserItemView(v, userImage, partyId, imagePath, parties, true);
                TextView titleView = (TextView)v.findViewById(R.id.title);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)titleView.getLayoutParams();
                param.width = imageWidth;
                titleView.setText(title);
                titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            }
            
            partiesScrollView.hideLoading();
        }
    }
    
    /**
     * Wraps the inflated header in a RelativeLayout with AbsListView params. Title and action text
     * use color -1, which is opaque white (0xFFFFFFFF). The count shows the server total rather
     * than the strip's size, so a total of 42 with 10 items loaded still reads 42.
     */
    private View initHeaderView(String title, int total, View.OnClickListener onClick) {
        RelativeLayout view = new RelativeLayout(self);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        
        LayoutInflater layoutInflater = (LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = layoutInflater.inflate(R.layout.view_hsl_header, null);
        
        TextView hslType = (TextView)header.findViewById(R.id.hsl_type);
        hslType.setText(title);
        hslType.setTextColor(-1);
        TextView num = (TextView)header.findViewById(R.id.hsl_type_num);
        num.setText(String.valueOf(total));
        num.setVisibility(View.VISIBLE);
        num.setTextColor(self.getResources().getColor(R.color.transparent_white_50));
        TextView showLooksBtn = (TextView) header.findViewById(R.id.show_all_looks_btn);
        showLooksBtn.setTextColor(-1);
        showLooksBtn.setOnClickListener(onClick);
        
        view.addView(header);
        
        return view;
    }
    
    /**
     * A 20dp spacer row that ends the list.
     */
    private View initFooterView() {
        View v = new View(self);
        v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, GeneralUtils.convertDipToPixels(20))); 
        return v;
    }
    
    /**
     * Container for one section row. It carries AbsListView params because it is placed directly
     * in the list as an adapter row.
     */
    private LinearLayout getItemRootView() {
        LinearLayout view = new LinearLayout(self);
        view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }
    
    /**
     * Returns a new pair on every call so no two rows share a params object. The header gets a 6dp
     * left and bottom margin and a 10dp top margin, and the strip gets only a 6dp left margin.
     */
    private ViewGroup.LayoutParams[] getItemLayoutParams(){
        int margin = GeneralUtils.convertDipToPixels(6);
        int topMargin = GeneralUtils.convertDipToPixels(10);
        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParam.setMargins(margin, topMargin, 0, margin);
        LinearLayout.LayoutParams hslParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hslParam.setMargins(margin, 0, 0, 0);
        
        return new ViewGroup.LayoutParams[] { headerParam, hslParam } ; 
    }
    
    /**
     * Spacing passed to every strip's item sizing: 20dp converted to pixels.
     */
    private int getItemMargin(){
        return GeneralUtils.convertDipToPixels(20);
    }

    /**
     * The initial load is triggered only when a hidden header was supplied. The header is opened
     * to its refreshing height and the list's refresh is started; onRefresh is the listener method
     * that fetches the profile.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (xListViewHiddenHeader != null && profileListView != null) {
            xListViewHiddenHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
            profileListView.startRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-enables views that were disabled before opening a look detail page.
        callEnableDisableView(true);
        // Consumes the shared refresh flag only on the user's own profile and only while the host
        // reports the profile fragment as current. The flag is reset before reloading so one
        // follow change triggers one reload.
        if (isSelfProfile && toRefresh && self.atProfileFragment()) {
            toRefresh = false;
            xListViewHiddenHeader.setVisiableHeight(XListViewHiddenHeader.REFRESHING_STATE_HEADER_HEIGHT);
            profileListView.startRefresh();
        }
    }
    
    /**
     * Delegates to the host with the look-detail notification and apiCallback; the member id is
     * sent as the keyword.
     */
    private void getLookDetail(String lookID, String listType, String keyword) {
        self.getLookDetail(ApiNotification.ApiGetLookDetailResponse, lookID, listType, keyword, apiCallback);
    }
    
    /**
     * Returns null until a profile with member info has been loaded.
     */
    public TALMember getMemberInfo() {
        return (profile != null && profile.getMemberInfo() != null) ? profile.getMemberInfo() : null;
    }
    
    /**
     * Never returns null: an empty or null bgURL becomes an empty string.
     */
    public String getBgURL() {
        return !TextUtils.isEmpty(bgURL) ? bgURL : "";
    }
    
    /**
     * Scales the cover to the screen width while keeping the image's aspect ratio, then pulls the
     * info block up so it overlaps the cover's bottom 70dp. Example: a 1080 px screen and a
     * 1600x900 image give a scale of 0.675 and a height of 607.5, set as 607 px. If 70dp converts
     * to 210 px, the top margin is 397 px. Callers pass only positive dimensions, so the division
     * is never by zero.
     */
    private void setCoverImage(String path, int width, int height) {
        coverImage.setImageBitmap(null);
        
        float coveWidth = (float)GeneralUtils.getScreenSize()[0];
        float scale = (float)coveWidth / width;
        float coverHeight = (float)height * scale;
        
        RelativeLayout.LayoutParams coverParams = (LayoutParams)coverImage.getLayoutParams();
        coverParams.width = (int)coveWidth;
        coverParams.height = (int)coverHeight;
        coverImage.requestLayout();
        
        imageDownloader.download(path, coverImage, null, handler);
        
        float topMargin = coverHeight - (float)GeneralUtils.convertDipToPixels(70);   
        
        RelativeLayout.LayoutParams listParams = (LayoutParams)brandInfoLayout.getLayoutParams();
        listParams.setMargins(0, (int)topMargin, 0, 0);
        brandInfoLayout.requestLayout();
    }
    
    /**
     * Sets the label first; the click listener then sends follow when the label matches the follow
     * string (compared case-insensitively) and unfollow otherwise. Without a token the click does
     * nothing. The label itself is not flipped here: the follow response reloads the profile, and
     * the rebuilt header gets its label from the server's followed state.
     */
    private void setFollow(boolean isFollowed, final String requestedId) {
        setFollowText(isFollowed);
        followBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                String token = ApiManager.sharedInstance().token;
                
                if (!TextUtils.isEmpty(token)) {
                    callFollowUser(token, 
                                   followBtn.getText().toString().toLowerCase().equals(getString(R.string.follow).toLowerCase()) ? getString(R.string.follow_str) : getString(R.string.unfollow_str), 
                                   requestedId,
                                   new ApiManager.FollowUserCallBack() {
                        // The three callbacks may arrive off the main thread, so each posts to the
                        // UI thread. onStart dims and disables the button to block repeated taps,
                        // while onFinish and onFail restore full alpha and enable it again.
                        public void onFinish(String memberId) {
                            self.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    followBtn.setTextColor(followBtn.getTextColors().withAlpha(ALPHA_100));
                                    followBtn.setEnabled(true);
                                }
                                
                            });
                        }
                        public void onStart(String memberId) {
                            self.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    followBtn.setTextColor(followBtn.getTextColors().withAlpha(ALPHA_50));
                                    followBtn.setEnabled(false);
                                }
                                
                            });
                        }
                        public void onFail(String memberId) {
                            self.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    followBtn.setTextColor(followBtn.getTextColors().withAlpha(ALPHA_100));
                                    followBtn.setEnabled(true);
                                }
                                
                            });
                        }
                    }, apiCallback);     
                }

            }
        });
    }
    
    private void setFollowText(boolean isFollowed) {
        String s = isFollowed ? self.getString(R.string.unfollow) : self.getString(R.string.follow);
        followBtn.setText(s);
    }
    
    /**
     * Returns early when the profile has no member info. The avatar is cleared and then downloaded
     * asynchronously; the texts and follow state are applied on the UI thread. Age is passed
     * through the age format string, and empty fields are hidden by setText.
     */
    private void setUserInfo() {
        final TALMember member = profile.getMemberInfo();
        
        if (member == null) return;
        
        userPict.setImageBitmap(null);
        new GeneralUtils.DownloadImage().execute(member.getUserThumbnail(), userPict, member.getMemberId());
        
        self.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                setText(userNameTxt, member.getDisplayName(), null);
                setText(userAgeTxt, member.getAge(), self.getString(R.string.age));
                setText(userDescTxt, member.getDescription(), null);
                setText(userOccupationTxt, member.getOccupation(), null);
                setFollow(member.isFollowed(), member.getMemberId());
            }
            
        });
    }
    
    /**
     * Brand variant of setUserInfo, without age, occupation or ranking. The cover is applied only
     * when its path is non-empty and both dimensions are positive, so setCoverImage never divides
     * by zero.
     */
    private void setBrandInfo() {
        final TALMember member = profile.getMemberInfo();
        
        if (member == null) return;
        
        userPict.setImageBitmap(null);
        new GeneralUtils.DownloadImage().execute(member.getUserThumbnail(), userPict, member.getMemberId());
        
        String coverPath = member.getBigImagePath();
        int coverWidth = member.getBigImageWidth();
        int coverHeight = member.getBigImageHeight();
        
        if (!TextUtils.isEmpty(coverPath) && coverWidth > 0 && coverHeight > 0) {
            setCoverImage(coverPath, coverWidth, coverHeight);   
        }

        self.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setText(userNameTxt, member.getDisplayName(), null);
                setText(userDescTxt, member.getDescription(), null);
                setFollow(member.isFollowed(), member.getMemberId());
            }

        });
    }
    
    /**
     * Called only from the ranking response, which is requested only for non-brand profiles, so
     * rankLayout and the rank texts belong to the person layout. The click listener captures this
     * rank so the leaderboard opens with the same value that is displayed.
     */
    private void setRank(final String rank, final String score) {
        rankLayout.setVisibility(View.VISIBLE);
        userRankCountTxt.setText(rank);
        userPointsCountTxt.setText(score);
        if(lbBtn != null) {
            lbBtn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    self.getTracker().send(new HitBuilders.EventBuilder()
                      .setCategory(GATrackerData.Category_Click_Leaderboard)
                      .setAction(GATrackerData.Action_Click_Profile_Leaderboard)
                      .setLabel(null)
                      .build()); 
                    toLeaderBoardActivity(memberId, rank);
                }
            });
        }
    }
    
    /**
     * Hides the view when the value is null, empty or the literal text "null"; otherwise it shows
     * the value, inserted through String.format when a format is given. For example, a format of
     * "%s yrs" with "30" shows "30 yrs".
     */
    private void setText(TextView v, String str, String formatStr) {
        if (TextUtils.isEmpty(str) || str.equals("null"))
            v.setVisibility(View.GONE);
        else {
            v.setText(formatStr != null ? String.format(formatStr, str) : str);
        }
    }

    /**
     * Runs only with a member id and no load already in flight. Without a token it just stops the
     * refresh indicators and returns, leaving the flag clear. Otherwise the flag is set before the
     * request so a second pull cannot start a duplicate.
     */
    private void getProfileDetail() {
        if (!TextUtils.isEmpty(memberId) && !isLoadingContent) {
            if (TextUtils.isEmpty(ApiManager.sharedInstance().token)) {
                restoreLoadingStatus();
                return;
            }
            isLoadingContent = true;
            if (isSelfProfile) getSelfProfile();
            else getMemberProfile();
        }
    }
    
    /**
     * The listener is registered before the request so the response cannot arrive unobserved. Only
     * the first entry of the returned list is used.
     */
    private void getMemberRanking() {
        ApiManager.sharedInstance()
                  .addApiCallListener(ApiNotification.ApiGetMemberRankingResponse, apiCallback);
        ApiManager.sharedInstance().getMemberRanking(self, 
                                                     String.valueOf(1), 
                                                     String.valueOf(10),
                                                     memberId,
                                                     "all");          
    }

    /**
     * Registers for the self-profile response before sending, and sends nothing without a token.
     */
    private void getSelfProfile() {
        String token = ApiManager.sharedInstance().token;

        if (!TextUtils.isEmpty(token)) {
            ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetSelfProfileResponse, apiCallback);
            ApiManager.sharedInstance().getSelfProfile(self, token);
        }
    }

    /**
     * Same pattern for another member's profile; it requires both a member id and a token.
     */
    private void getMemberProfile() {
        String token = ApiManager.sharedInstance().token;

        if (!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(token)) {
            ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetUserProfileResponse, apiCallback);
            ApiManager.sharedInstance().getUserProfile(self, token, memberId);
        }
    }

    /**
     * Captures the description, thumbnail and profile URL at bind time, so the buttons share the
     * data from the load that bound them. Every click logs a share event before calling the host's
     * share method.
     */
    private void initShareBtn(TALMember member) {
        if (member == null) return;

        final String desc = member.getDescription();
        final String userImagePath = member.getUserThumbnail();
        final String userProfilePath = member.getProfileUrl();
        
        fbShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.getTracker().send(new HitBuilders.EventBuilder()
                                      .setCategory(GATrackerData.Category_Share)
                                      .setAction(GATrackerData.Action_Share_FB)
                                      .setLabel(null)
                                      .build()); 
                self.shareToFacebook(desc, userImagePath);
            }
        });

        twitterShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.getTracker().send(new HitBuilders.EventBuilder()
                                      .setCategory(GATrackerData.Category_Share)
                                      .setAction(GATrackerData.Action_Share_Twitter)
                                      .setLabel(null)
                                      .build()); 
                self.shareToTwitter(desc, userImagePath);
            }
        });

        pinShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.getTracker().send(new HitBuilders.EventBuilder()
                                      .setCategory(GATrackerData.Category_Share)
                                      .setAction(GATrackerData.Action_Share_Pint)
                                      .setLabel(null)
                                      .build()); 
                // Links to the profile URL when one exists and falls back to the thumbnail; the
                // thumbnail is always sent as the image.
                String s = !TextUtils.isEmpty(userProfilePath) ? userProfilePath : userImagePath;
                self.shareToPinterest(desc, s, userImagePath);
            }
        });

        weiboShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.getTracker().send(new HitBuilders.EventBuilder()
                                      .setCategory(GATrackerData.Category_Share)
                                      .setAction(GATrackerData.Action_Share_Weibo)
                                      .setLabel(null)
                                      .build()); 
                self.shareToWeibo(desc, userImagePath);
            }
        });
    }
    
    /**
     * A null object is ignored. Rows are built in this order: info, parties (only when the parties
     * array is non-empty), looks, ticked looks, followings, followers, footer. Each init*View must
     * run before its init*List, because the list step fills the strip field that the view step
     * creates.
     */
    private void setProfileData(final ProfileDetail object) {
        if (object != null) {
            profile = object;
            viewList = new ArrayList<View>();

            // Member type "C" selects the brand layout. Missing member info falls through to the
            // person path, where setUserInfo returns early but the ranking request is still sent.
            boolean isBrand = profile.getMemberInfo() != null && profile.getMemberInfo().getMemberType().equals("C");
            viewList.add(initInfoView(isBrand));
            if(isBrand) {
                setBrandInfo();
            } else {
                setUserInfo();
                getMemberRanking();
            }
            initShareBtn(profile.getMemberInfo());

            partiesArr = profile.getPartiesArr();
            if(partiesArr != null && partiesArr.size() > 0){
                viewList.add(initPartiesView(profile.getTotalParties()));
                initPartiesList(partiesArr);
            }

            looksList = profile.getLooksArr();
            viewList.add(initLooksView(isBrand, profile.getTotalLook()));
            initLooksList(looksList);
            
            tickedLooksList = profile.getTickedArr();
            viewList.add(initTickedLooksView(isBrand, profile.getTotalTickedLook()));
            initTickedLooksList(tickedLooksList);
            
            followingsList = profile.getFollowingArr();
            viewList.add(initFollowingsView(profile.getTotalFollowing()));
            initFollowingsList(followingsList);
            
            followersList = profile.getFollowerArr();
            viewList.add(initFollowersView(profile.getTotalFollower()));
            initFollowersList(followersList);
            
            viewList.add(initFooterView());

            // Assigned first, then pushed to the adapter only if the fragment is attached.
            setElements(viewList);

            // For person profiles, the ranking response clears the flag and stops the indicators
            // again once it arrives.
            isLoadingContent = false;
            restoreLoadingStatus();
        }
    }

    /**
     * Does nothing without a list view. Otherwise it stops whichever indicator is running and
     * collapses the hidden header to zero height.
     */
    private void restoreLoadingStatus() {
        if (profileListView != null) {
            if (profileListView.isRefreshing()) profileListView.stopRefresh();
            if (profileListView.isLoadingMore()) profileListView.stopLoadMore();
            if (xListViewHiddenHeader != null)
                xListViewHiddenHeader.setVisiableHeight(0);
        }
    }

    /**
     * The list is stored even when the fragment is not added, so a later onCreateView can give it
     * to the adapter.
     */
    private void setElements(final ArrayList<View> viewList) {
        this.viewList = viewList;
        if (!isAdded() || adapter == null) return;

        adapter.setElements(viewList);
    }

    @Override
    public boolean isTopBarHide() { 
        return false; 
    }
    
    @Override
    public boolean onListViewScrollUp() { 
        return false; 
    }
    
    @Override
    public boolean onListViewScrollDown() { 
        return false; 
    }

    /**
     * Logs a refresh event on every pull, including pulls where getProfileDetail skips the request
     * because a load is in flight.
     */
    @Override
    public void onRefresh() {
        getProfileDetail();
        self.getTracker().send(new HitBuilders.EventBuilder()
                               .setCategory(GATrackerData.Category_Refresh_Data)
                               .setAction(GATrackerData.Action_Refresh_Data)
                               .setLabel(null)
                               .build());  
    }

    /**
     * Left empty because pull-to-load-more is disabled in onCreateView.
     */
    @Override
    public void onLoadMore() { 
    }
    
    /**
     * Clears the loading flag so a recreated view can start a fresh load, and resets the
     * indicators of the outgoing list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isLoadingContent = false;
        restoreLoadingStatus();
    }
    
    /**
     * One callback serves every request this fragment makes. The handler was created in onCreate,
     * which runs on the main thread, so all UI work here runs on the main thread. Each case
     * removes the listener for its own notification, so one registration covers one response, and
     * unlisted types are ignored.
     */
    ApiManager.Callback apiCallback = new ApiManager.Callback() {
        public void onApiCallStart(ApiNotification type, final Map<String, Object> apiParams) { 
        }
        
        public void onApiCallSuccess(final ApiNotification type, final Object object, final Map<String, Object> apiParams) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case ApiGetSelfProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetSelfProfileResponse, apiCallback);
                            setProfileData((ProfileDetail) object);
                            break;
                        case ApiGetUserProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserProfileResponse, apiCallback);
                            setProfileData((ProfileDetail) object);
                            break;
                        // On another member's profile, flags the user's own profile for reload. In
                        // both cases it reloads this profile so the follow label and counts come
                        // from the server.
                        case ApiFollowUserResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiFollowUserResponse, apiCallback);        
                            if (!isSelfProfile)
                                toRefresh = true;
                            getProfileDetail();
                            break;
                        // The progress dialog is hidden first in both the success and failure
                        // cases. Views stay disabled after opening the detail page until onResume
                        // re-enables them; a null item leaves them enabled.
                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            PostItem selectedPostItem = (PostItem) object;
                            if (selectedPostItem != null) {
                                callEnableDisableView(false);
                                callToPostDetailPage(selectedPostItem, currentListType, memberId);
                            }
                            break;
                        // Only the first ranking entry is shown. The loading flag and indicators
                        // are reset here as well, because this response can arrive after the
                        // profile data.
                        case ApiGetMemberRankingResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetMemberRankingResponse, apiCallback);
                            final ArrayList<MemberRankingData> arr = (ArrayList<MemberRankingData>)object;
                            if(arr != null && arr.size() > 0) {
                                setRank(arr.get(0).getRank(), arr.get(0).getScore());
                            }
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                    }
                }
            });
        }
        
        // Profile and ranking failures clear the loading flag and stop the indicators. A follow
        // failure only unregisters, since the button is restored by the follow callback's onFail.
        // A look-detail failure re-enables the views.
        public void onApiCallFail(final ApiNotification type, final ApiManager.ApiStatus apiStatus, final Map<String, Object> apiParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ApiGetSelfProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetSelfProfileResponse, apiCallback);
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                        case ApiGetUserProfileResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserProfileResponse, apiCallback);
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                        case ApiFollowUserResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiFollowUserResponse, apiCallback);        
                            break;
                        case ApiGetLookDetailResponse:
                            self.hideProgressDialog();
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookDetailResponse, apiCallback);
                            callEnableDisableView(true);
                            break;
                        case ApiGetMemberRankingResponse:
                            ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetMemberRankingResponse, apiCallback);
                            isLoadingContent = false;
                            restoreLoadingStatus();
                            break;
                    }
                }
            });
        }
        
        public boolean doPrepareProgressDialog() { return true; }
    };
    
    /**
     * Unregisters every listener this fragment added with apiCallback, including those whose
     * response never arrived, so no callback reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
    }
}
