/*
 * Builds one look's detail screen: the post image with tag markers over it, a slide-open row per
 * tag, the description with clickable hash and user tags, tick and view counts, a comment preview
 * and a strip of related looks. Data comes in through newInstance or saved state, and onCreateView
 * builds every view from postItem and its PostDetail. refreshContent then asks the Callback for
 * comments and related looks, which come back through setCommentView and setRelatedLooksView.
 * Ticks, deletes and previous/next loads go through ApiManager, and their replies reach
 * apiCallback, which updates postItem's counts and the tick and download flags.
 */
package com.weldevan.tickalook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.CommentItem;
import com.weldevan.tickalook.data.CommentListItem;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.PostDetail;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.CommentView;
import com.weldevan.tickalook.view.IconTextView;
import com.weldevan.tickalook.view.LooksHorizontalScrollView;
import com.weldevan.tickalook.view.TagView;
import com.weldevan.tickalook.view.TextViewFixTouchConsume;
import com.weldevan.tickalook.view.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for a single look; every network request leaves through either the Callback listener or
 * ApiManager, and every reply is applied back onto postItem and the views built in onCreateView.
 */
public class PostDetailFragment extends BaseFragment {

	/**
	 * Bundle key under which onSaveInstanceState stores postItem and setPostItem reads it back.
	 */
	private static final String KEY_CONTENT_POST_ITEM = "PostDetailFragment:Content_PostItem";

	/**
	 * Starts at 81 dp and is the distance a tag row's edit panel slides. Rows whose tag has a link
	 * slide 121 dp instead; toSetEditPanelVisibility picks the distance for the active tag.
	 */
	private static int EDIT_PANEL_HIDDEN_OFFSET = GeneralUtils.convertDipToPixels(81.0f);
	private FrameLayout mainLayout;
	private Handler handler;
	private RelativeLayout commentLayout;
	private RelativeLayout addCommentLayout;
	private ImageDownloader imageDownloader;
	private ImageView userImage;
	private ImageView postImage;
	private PostItem postItem;
	private int postImageWidth;
	private int postImageHeight = 0;
	private LinearLayout tagDetailListView;
	private TagItem activeTagItem;
	private CommentView commentView;
	private GestureDetector gestureDetector;
	private RelativeLayout moreBtn;
	private RelativeLayout relatedLooksLayout;
	private LooksHorizontalScrollView relatedLooksScrollView;
	/**
	 * Paired by index with tickToggleStringArr: white goes with the untick label and label_green
	 * with the tick label. Both arrays are handed to every ToggleButton call together.
	 */
	private int[] tickToggleColorArr = new int[] {R.color.white, R.color.label_green};
	private int[] tickToggleStringArr = new int[] {R.string.untick, R.string.tick};
	private ToggleButton tickBtn;
	private ArrayList<CommentItem> commentList;
	/**
	 * Comments are always requested as page 1 with 5 items, because nothing in this class changes
	 * these two values.
	 */
	private int commentPage = 1;
	private int commentOffset = 5;
	private boolean currTick;
	private boolean newTick;
	private String currentListType;
	private String keyword;
	private String prevLookId;
	private String nextLookId;
	private boolean isDownloadingPrevLook;
	private boolean isDownloadingNextLook;
	private PostDetail postDetail;
	private ArrayList<TagView> tagViewList;
	private Callback listener;
	/**
	 * Passed to setNumOfItem on the related looks strip; the fractional value is the number of
	 * items shown at once.
	 */
	private float displayRelatedLooks = 3.5f;
	/**
	 * Filled from the "total" entry of each related looks reply; getData only asks for more while
	 * fewer looks than this are loaded.
	 */
	private int relatedLooksTotal = 0;
	/**
	 * False for the first related looks load and set to true once the strip scrolls for more. It
	 * is passed to addLookView on each result.
	 */
	private boolean isLoadMore;
	/**
	 * Incremented after each page of related looks is appended. With a total of 12 and an offset
	 * of 5, pages 1, 2 and 3 bring the strip to 5, 10 and 12 items.
	 */
	private int relatedLooksPage = 1;
	private int relatedLooksOffset = 5;

	/**
	 * Sets the fields directly on the new instance instead of through fragment arguments.
	 * onSaveInstanceState writes only postItem back, so the type, keyword and listener exist only
	 * when the fragment was made here.
	 */
	public static PostDetailFragment newInstance(PostItem postItem, String currentListType, String keyword, Callback listener) {
		PostDetailFragment fragment = new PostDetailFragment();
		fragment.postItem = postItem;
		fragment.currentListType = currentListType;
		fragment.keyword = keyword;
		fragment.listener = listener;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPostItem(savedInstanceState);

		handler = new Handler();
		imageDownloader = GeneralUtils.imageDownloader;
		tagViewList = new ArrayList<TagView>();
	}

	public PostItem getPostItem() {
		return postItem;
	}

	/**
	 * Called from both onCreate and onCreateView. It restores postItem from the bundle only when
	 * none was set by newInstance, then caches its PostDetail, which onCreateView reads without a
	 * null check.
	 */
	private void setPostItem(Bundle savedInstanceState) {
		if (savedInstanceState != null && postItem == null && savedInstanceState.containsKey(KEY_CONTENT_POST_ITEM)) {
			postItem = (PostItem) savedInstanceState.getSerializable(KEY_CONTENT_POST_ITEM);
		}
		if (postItem != null) {
			postDetail = postItem.getPostDetail();
			if (postDetail == null) {
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_CONTENT_POST_ITEM, postItem);
	}

	/**
	 * Must run after setPostItem has produced a non-null postItem and postDetail, because nearly
	 * every view built here reads from them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setPostItem(savedInstanceState);

		mainLayout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_post_detail, null);
		((TextView) mainLayout.findViewById(R.id.user_name)).setText(postItem.getDisplayName());
		((TextView) mainLayout.findViewById(R.id.post_time)).setText(postItem.getUpdateTime());
		final TextView descTextView = ((TextView) mainLayout.findViewById(R.id.post_msg));
		String desc = postDetail.getDescription();

		// An empty description hides its view. Otherwise the text is styled so hash tags open the
		// tag gallery and user tags open a profile, and a user tag with an empty member id does
		// nothing.
		if (TextUtils.isEmpty(desc)) {
			descTextView.setVisibility(View.GONE);
		} else {
            GeneralUtils.setTextWithTag(self, descTextView, desc,
					Color.BLACK,
					self.getResources().getColor(R.color.user_tag_color),
					self.getResources().getColor(R.color.label_green),
					new GeneralUtils.CallBack() {

						@Override
						public void OnHashTagClick(String keyword) {
							self.toHashTagGalleryActivity(keyword);
						}

						@Override
						public void OnUserTagClick(String memberId) {
							if (!TextUtils.isEmpty(memberId)) {
								self.toProfile(memberId);
							}
						}

					});
			descTextView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance_2());
			descTextView.setHighlightColor(Color.TRANSPARENT); // make transparent background to avoid highlight when click
		}

		// Sizes the post image to the screen width with a fixed 625:875 aspect ratio. On a 1080 px
		// wide screen the scale is 1.728 and the height is 1512 px. The same scale is later used
		// to place the tag markers.
		float scale = (GeneralUtils.getScreenSize()[0] / 625.0f);
		float height = 875.0f * scale;
		postImageWidth = GeneralUtils.getScreenSize()[0];
		postImageHeight = (int) height;
		FrameLayout postInfoView = (FrameLayout) mainLayout.findViewById(R.id.post_info);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postInfoView.getLayoutParams();
        // Pulls the info bar 40 dp up so it overlaps the bottom of the post image.
        params.setMargins(0, postImageHeight - GeneralUtils.convertDipToPixels(40), 0, 0);
        postInfoView.setLayoutParams(params);
		userImage = ((ImageView) mainLayout.findViewById(R.id.user_pic));
		userImage.setImageBitmap(null);
		new GeneralUtils.DownloadImage().execute(postItem.getUserThumbnailPath(), userImage, postItem.getMemberId());
		userImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.toProfile(postItem.getMemberId());
			}
		});

		postImage = ((ImageView) mainLayout.findViewById(R.id.post_image));
		postImage.setLayoutParams(new RelativeLayout.LayoutParams(postImageWidth, postImageHeight));
		postImage.setImageBitmap(null);
		imageDownloader.download(postItem.getPostThumbnailPath(), postImage,
				null, handler);
		// The listener reads the gestureDetector field at touch time, so creating the detector
		// just below is enough, as long as it happens before the first touch.
		postImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		gestureDetector = new GestureDetector(self, new GestureDetector.SimpleOnGestureListener() {

			// Returning true from onDown makes the detector keep receiving the rest of the
			// gesture, which single-tap and double-tap detection need.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap shows or hides every tag marker at once, with animation.
				toggleTagViewState();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap ticks only when the look is not ticked yet and the tick button is
				// enabled; the button stays disabled while a tick request is pending. An
				// already-ticked look gets a dialog instead, and no request is sent.
				if (!postItem.getPostDetail().isTicked()) {
					if (tickBtn.isEnabled()) {
						tickLook(postItem.getLookId(), getString(R.string.action_tick));
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(self)
					.setMessage(R.string.already_ticked)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}

				// Whether or not a tick was sent, a large tick icon is shown over the image. Its
				// text size in sp is half the screen width converted from pixels to dip. After 600
				// ms it fades out and is set to GONE once the fade ends.
				final TextView tickIcon = (TextView) mainLayout.findViewById(R.id.post_tick_icon);
				tickIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, GeneralUtils.convertPixelsToDip(GeneralUtils.getScreenSize()[0]/2));
				tickIcon.bringToFront();
				tickIcon.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						tickIcon.startAnimation(GeneralUtils.startAnimation(android.R.anim.fade_out, new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								tickIcon.setVisibility(View.GONE);
							}
						}));
					}
				}, 600);
				return true;
			}
		}, null, true);

        ArrayList<TagItem> tagList = postDetail.getTagsList();
        // Markers are placed on the image with the same scale as the image size, so that they line
        // up with the picture.
        attachTagItems(tagList, scale);
        tagDetailListView = (LinearLayout) mainLayout.findViewById(R.id.tag_detail_view);
        // Each tag gets one detail row below the image. With no tags the whole list is hidden.
        if (tagList != null && tagList.size() > 0) {
        	for (TagItem tagItem : tagList) {
        		tagDetailListView.addView(getTagDetail(tagItem));
        	}
        	tagDetailListView.setVisibility(View.VISIBLE);
        } else {
        	tagDetailListView.setVisibility(View.GONE);
        }

        int viewCount = postItem.getViewCount();
        ((TextView) mainLayout.findViewById(R.id.post_view_count)).setText(String.format(getString(R.string.total_view),
        		viewCount));

        // Pushes the current tick state and counts to the listener before the tick count text is
        // filled in.
        updateLookData();
        updateTickCount();

        commentLayout = (RelativeLayout) mainLayout.findViewById(R.id.tag_comment_view);
        addCommentLayout = (RelativeLayout) mainLayout.findViewById(R.id.add_comment_view);
        // The comment preview view is created once here. initCommentListView refills it each time
        // a comment list arrives, and the layout stays hidden until then.
        commentView = new CommentView(self, new CommentView.CallBack() { // initial comment view

			@Override
			public void OnUserTagClick(String memberId) {
				self.toProfile(memberId);
			}
			@Override
			public void OnHashTagClick(String keyword) {
				self.toHashTagGalleryActivity(keyword);
			}
		});
        addCommentLayout.addView(commentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		commentList = new ArrayList<CommentItem>();
		commentLayout.setVisibility(View.GONE);
		Button commentBtn = (Button) mainLayout.findViewById(R.id.post_comment_btn);
		commentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				self.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Click_Comment)
						.setAction(GATrackerData.Action_Click_Comment)
						.setLabel(null)
						.build());

				toCommentPage(postItem.getLookId());
			}
		});

		LinearLayout.LayoutParams bottomBarParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomBarParam.setMargins(0, GeneralUtils.convertDipToPixels(8), 0, GeneralUtils.convertDipToPixels(16));
		mainLayout.findViewById(R.id.post_bottom_view).setLayoutParams(bottomBarParam);
		tickBtn = (ToggleButton) mainLayout.findViewById(R.id.post_tick_btn);
		// The toggle listener is what actually sends the request: turning on sends the tick action
		// and turning off sends the untick action.
		tickBtn.setListener(new ToggleButton.ToggleListener() {

			@Override
			public void toggleON() {
				tickLook(postItem.getLookId(), getString(R.string.action_tick));
			}

			@Override
			public void toggleOFF() {
				tickLook(postItem.getLookId(), getString(R.string.action_untick));
			}
		});
		tickBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Tick_Untick)
						.setAction(GATrackerData.Action_Tick_Untick)
						.setLabel(null)
						.build());

				// A click asks the button to switch to the opposite of its current selected state,
				// and that switch leads into the toggle listener above.
				tickBtn.onClickToggle(!tickBtn.isSelected(),
						tickToggleColorArr, tickToggleStringArr);
			}
		});
		// The button starts in the tick state stored in PostDetail.
		boolean isTicked = postDetail.isTicked();
		tickBtn.toggle(isTicked, tickToggleColorArr, tickToggleStringArr);
		final boolean allowDelete = postItem.isAllowDelete();

		moreBtn = (RelativeLayout) mainLayout.findViewById(R.id.post_more_layout);
		IconTextView arrow = new IconTextView(self);
		arrow.setText(getString(R.string.more_icon));
		arrow.setGravity(Gravity.CENTER);
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
		arrow.setTextColor(getResources().getColor(R.color.label_green));
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		arrowParams.setMargins(0, -GeneralUtils.convertDipToPixels(5), 0, 0);
		arrow.setLayoutParams(arrowParams);
		moreBtn.addView(arrow);
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Click_More)
						.setAction(GATrackerData.Action_Click_More)
						.setLabel(null)
						.build());

				// The share panel receives apiCallback, so a delete started from it is handled by
				// the ApiDeleteLookResponse cases below.
				self.showSharePanel(allowDelete, postItem.getLookId(), descTextView.getText().toString(), postItem.getPostThumbnailPath(), apiCallback);
			}
		});

		relatedLooksLayout = (RelativeLayout) mainLayout.findViewById(R.id.related_look_layout);
		relatedLooksScrollView = new LooksHorizontalScrollView(self);
		relatedLooksScrollView.setListener(new LooksHorizontalScrollView.ScrollListener() {

			@Override
			public void getData() {
				// load related looks
				if (relatedLooksScrollView.getListSize() < relatedLooksTotal) {
					isLoadMore = true;
					if (!relatedLooksScrollView.getLoading()) {
						relatedLooksScrollView.showLoading();
						toGetRelatedLooks();
					}
				}
			}

			@Override
			public void onItemClick(String lookID) {
				if (!TextUtils.isEmpty(lookID)) {
					// Opening a related look goes through the listener with the list type
					// "related_look" and the current poster's member id.
					listener.toGetLookDetail(lookID,
							"related_look",
							postItem.getMemberId());
				}
			}
		});
		relatedLooksScrollView.setNumOfItem(displayRelatedLooks);
		((RelativeLayout) mainLayout.findViewById(R.id.looks_scrollview)).addView(relatedLooksScrollView);
		((TextView) mainLayout.findViewById(R.id.hsl_type)).setText(getString(R.string.related_looks));
		// The related looks section stays hidden until setRelatedLooksView receives a non-empty
		// page.
		relatedLooksLayout.setVisibility(View.GONE);

		// Starts the comment and related looks requests only after every view they will fill
		// exists.
		refreshContent();
		return mainLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the view, which getPrevLook and getNextLook disable while a neighbouring look
		// is loading.
		self.enableDisableView(true);
	}

	public void refreshContent() {
		toGetCommentList();
		toGetRelatedLooks();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Dims the button to half opacity and disables it, or restores it. Nothing changes once the
	 * fragment is detached.
	 */
	private void dimTickBtn(boolean isDim) {
		if (!isDetached()) {
			tickBtn.setAlpha(isDim ? 0.5f : 1f);
			tickBtn.setEnabled(isDim ? false : true);
		}
	}

	/**
	 * Records the state to roll back to in currTick and the requested state in newTick. The action
	 * is compared with the tick string, and anything else counts as an untick. The listener is
	 * registered before the request so the reply can reach apiCallback, and the button stays
	 * disabled until either reply arrives.
	 */
	private void tickLook(String lookID, String action) {
		currTick = !action.equals(getString(R.string.action_tick));
		newTick = action.equals(getString(R.string.action_tick));
		dimTickBtn(true);
		ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiTickLookResponse, apiCallback);
		ApiManager.sharedInstance().tickLook(self,
				ApiManager.sharedInstance().token, lookID, action);
	}

	private void updateTickCount() {
		if (!isDetached()) {
	        ((TextView) mainLayout.findViewById(R.id.post_tick_count)).setText(String.format(getString(R.string.total_ticks),
	        		postItem.getTickCount()));
		}
	}

	/**
	 * Inflates one 50 dp high tag row. Its button slides an edit panel in or out, and the row also
	 * offers a brand search and, when the tag has a link, a browser link.
	 */
	private View getTagDetail(final TagItem tagItem) {
		LinearLayout view = (LinearLayout) self.layoutInflater().inflate(R.layout.view_tag_detail_item, null);
		final RelativeLayout tagPanel = (RelativeLayout) view.findViewById(R.id.tag_panel);
    	final LinearLayout editPanel = (LinearLayout) view.findViewById(R.id.edit_panel);
    	view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GeneralUtils.convertDipToPixels(50)));

    	TextView panelBtn = (TextView) view.findViewById(R.id.edit_panel_btn);
		panelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Swift)
						.setAction(GATrackerData.Action_Swift)
						.setLabel(null)
						.build());

				// Records which tag the slide applies to, because toSetEditPanelVisibility reads
				// the link and the shown state from activeTagItem.
				activeTagItem = tagItem;
				toSetEditPanelVisibility(editPanel, tagPanel, (TextView) v,
						!activeTagItem.isEditPanelShown(), true);
			}
		});
    	String colorCode = tagItem.getColorCode();
    	int bgcolor = Color.TRANSPARENT;
    	// The colour strip is filled only for a non-empty value that is not the text "null" and
    	// starts with "#". Any other value leaves it transparent.
    	if (!TextUtils.isEmpty(colorCode) && !colorCode.toLowerCase().equals("null") && colorCode.startsWith("#")) { // is hex color code
    		bgcolor = Color.parseColor(colorCode.trim());
    	}
		view.findViewById(R.id.tag_color_view).setBackgroundColor(bgcolor);
    	TextView typeIcon = (TextView) view.findViewById(R.id.tag_icon);
    	Typeface iconFont = self.getTagIcon();
		// When no icon font is available, the row falls back to the tal.otf asset with a
		// placeholder glyph instead of the tag's own icon.
		if (iconFont != null) {
			typeIcon.setTypeface(iconFont);
			typeIcon.setText(tagItem.getIconFont());
		} else {
			typeIcon.setTypeface(Typeface.createFromAsset(self.getAssets(), "tal.otf"));
			typeIcon.setText(getString(R.string.tag_temp_icon)); // demo temp font
		}

		final String brandName = tagItem.getBrandName();
		final int brandId = tagItem.getBrandId();
		final int itemId = tagItem.getItemId();
		final String link = tagItem.getItemLink();
		final TextView tagTypeTxt = (TextView) view.findViewById(R.id.tag_type);
		final TextView tagBrandTxt = (TextView) view.findViewById(R.id.tag_brand);
		final RelativeLayout tagTxtLayout = (RelativeLayout) view.findViewById(R.id.tag_txt_layout);
		tagTxtLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself so the split runs only on the first layout, when the
				// width is known. It then gives 30% of the width to the item name and 70% to the
				// brand, so a 600 px layout splits into 180 and 420 px.
				tagTxtLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int width = tagTxtLayout.getWidth();
				float typeTxtWidth = 0.3f;
				float brandTxtWidth = 0.7f;
				float typeWidthVal = width * typeTxtWidth;
				ViewGroup.LayoutParams tagTypeTxtParam = tagTypeTxt.getLayoutParams();
				tagTypeTxtParam.width = (int) typeWidthVal;
				tagTypeTxt.requestLayout();
				tagTypeTxt.setText(tagItem.getItemName());
				float brandWidthVal = width * brandTxtWidth;
				ViewGroup.LayoutParams tagBrandTxtParam = tagBrandTxt.getLayoutParams();
				tagBrandTxtParam.width = (int) brandWidthVal;
				tagBrandTxt.requestLayout();
				tagBrandTxt.setText(brandName);
			}
		});

		((TextView) view.findViewById(R.id.to_brand_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The brand search opens only when both the brand id and the item id are zero or
				// more.
				if (brandId > -1 && itemId > -1) {

					self.getTracker().send(new HitBuilders.EventBuilder()
							.setCategory(GATrackerData.Category_Search_Tag)
							.setAction(GATrackerData.Action_Search_Tag)
							.setLabel(null)
							.build());

					Intent intent = new Intent(self, SearchBrandActivity.class);
					intent.putExtra("EXTRA_INTENT_TITLE_KEY", brandName);
					intent.putExtra("EXTRA_INTENT_BRAND_ID", brandId);
					intent.putExtra("EXTRA_INTENT_ITEM_ID", itemId);
					self.startActFromRight(intent);
				}
			}
		});
		// The link icon is shown only for a link that is non-empty and not the text "null", the
		// same test toSetEditPanelVisibility uses to pick the wider slide.
		if (!TextUtils.isEmpty(link)
				&& !link.equals("null")) {
			TextView linkIcon = (TextView) view.findViewById(R.id.to_link_icon);
			linkIcon.setVisibility(View.VISIBLE);
			linkIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = link;
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
				        url = "http://" + url;
					}

					self.getTracker().send(new HitBuilders.EventBuilder()
							.setCategory(GATrackerData.Category_Click_Tag_Link)
							.setAction(GATrackerData.Action_Click_Tag_Link)
							.setLabel(null)
							.build());

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        startActivity(browserIntent);
				}
			});
		}
		return view;
	}

	/**
	 * Creates one TagView per tag on root_layout, positioned from the tag's point multiplied by
	 * the image scale. A null or empty list leaves the existing markers and tagViewList as they
	 * were.
	 */
	public void attachTagItems(ArrayList<TagItem> tagItemsList, float scale) {
		if (tagItemsList != null && tagItemsList.size() != 0) {
			tagViewList.clear();
			int tagHeight = GeneralUtils.convertDipToPixels(30);
			RelativeLayout rootLayout = (RelativeLayout) mainLayout.findViewById(R.id.root_layout);
			for (TagItem tagItem : tagItemsList) {
				TagView.Orientation orientation = tagItem.getTagOrientation();
				TagView tagView = new TagView(rootLayout.getContext(), orientation, tagItem);
				tagView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// used to prevent passing the click to the underlying view
					}
				});

				float x = tagItem.getTagPoint().x;
				// Subtracts half of the 30 dp marker height so the marker is vertically centred on
				// the tagged point.
				float y = tagItem.getTagPoint().y * scale - tagHeight/2f;

				// Right-to-left markers are moved left by their brand text width plus a 10 dp
				// margin, so they end at the point. Because x is multiplied by scale afterwards,
				// the result is x*scale minus the text width minus 10 dp times scale.
				if (orientation == TagView.Orientation.Right_To_Left) {
					// get text view width
					Rect bounds = new Rect();
					Paint textPaint = tagView.getTextView().getPaint();
					textPaint.getTextBounds(tagView.getBrandName(), 0, tagView.getBrandName().length(), bounds);
					// calculate position
					int margin = GeneralUtils.convertDipToPixels(10);
					float tagWidth = bounds.width()/scale + margin;
					x -= tagWidth;
				}

				x *= scale;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.leftMargin = (int) x;
				params.topMargin = (int) y;
				rootLayout.addView(tagView, params);
				// Markers start visible and are placed without animation.
				tagView.setState(TagView.State.Show, false); // set default to show
				tagViewList.add(tagView);
			}
		}
	}

	/**
	 * Slides the row's edit panel and tag panel together by one offset: 121 dp for tags with a
	 * link, otherwise EDIT_PANEL_HIDDEN_OFFSET. It does nothing when the active tag is already in
	 * the requested state, and activeTagItem must be set before calling.
	 */
	private void toSetEditPanelVisibility(ViewGroup view, ViewGroup tagPanel, TextView panelBtn, boolean isVisible, boolean isAnimate) {
		if (activeTagItem.isEditPanelShown() != isVisible) {
			activeTagItem.setEditPanelShown(isVisible);
			view.clearAnimation();
			String link = activeTagItem.getItemLink();
			int offset = (!TextUtils.isEmpty(link) && !link.equals("null")) ? GeneralUtils.convertDipToPixels(121.0f) : EDIT_PANEL_HIDDEN_OFFSET;
			// When showing, the margins become 0 and the panels slide by minus the offset; when
			// hiding, the margins become minus the offset and the panels slide back by plus the
			// offset. With 81 dp, hiding sets -81 dp margins and slides +81 dp.
			int leftMargin = isVisible ? 0 : -offset;
			int translateLeft = isVisible ? -offset : offset;
			int rightMargin = isVisible ? 0 : -offset;
			int translateRight = isVisible ? -offset : offset;
			int panelBtnMargin = GeneralUtils.convertDipToPixels(8);
			// The panel button keeps an 8 dp right margin when hidden and moves left by offset
			// plus 8 dp when the panel is shown.
			int panelBtnRightMargin = isVisible ? offset + panelBtnMargin : panelBtnMargin;

			if (isAnimate) {
				LinearLayout.LayoutParams oriLeftParam = (LinearLayout.LayoutParams) view.getLayoutParams();
				oriLeftParam.leftMargin = leftMargin;
				LinearLayout.LayoutParams oriRightParam = (LinearLayout.LayoutParams) tagPanel.getLayoutParams();
				oriRightParam.leftMargin = rightMargin;
				final int i = panelBtnRightMargin;
				Animation.AnimationListener listener = new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						RelativeLayout.LayoutParams oriPanelBtnParam = (RelativeLayout.LayoutParams) panelBtn.getLayoutParams();
						oriPanelBtnParam.rightMargin = i;
						panelBtn.requestLayout();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				};
				view.startAnimation(GeneralUtils.translateLeft(view, translateLeft, null));
				tagPanel.startAnimation(GeneralUtils.translateLeft(tagPanel, translateRight, listener));
			} else {
				LinearLayout.LayoutParams oriLeftParam = (LinearLayout.LayoutParams) view.getLayoutParams();
				oriLeftParam.leftMargin = translateLeft;
				view.requestLayout();
				RelativeLayout.LayoutParams oriPanelBtnParam = (RelativeLayout.LayoutParams) panelBtn.getLayoutParams();
				oriPanelBtnParam.rightMargin = panelBtnRightMargin;
				panelBtn.requestLayout();
				setTagPanelMargin(tagPanel, rightMargin);
			}
		}
	}

	private void setTagPanelMargin(ViewGroup tagPanel, int rightMargin) {
		LinearLayout.LayoutParams oriRightParam = (LinearLayout.LayoutParams) tagPanel.getLayoutParams();
		oriRightParam.leftMargin = rightMargin;
		tagPanel.requestLayout();
	}

	// initialize look gallery view according to the list of posts passed
	private void initRelatedLookView(ArrayList<PostItem> list, boolean isLoadMore) {
		relatedLooksScrollView.addLookView(list, isLoadMore);

		mainLayout.findViewById(R.id.show_all_looks_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(GATrackerData.Category_Click_Related_Looks)
						.setAction(GATrackerData.Action_Click_Related_Looks)
						.setLabel(null)
						.build());

				self.toGalleryView(self.getString(R.string.related_looks),
						postItem.getMemberId(),
						postItem.getLookId(),
						LooksGalleryActivity.LookMode.RELATED_LOOK,
						"related_look");
			}
		});
	}

	/**
	 * Reports the look's tick state and its tick, comment and view counts, as strings, to the
	 * listener. It is called after every change to any of them. Nothing is sent once the fragment
	 * is detached.
	 */
	private void updateLookData() {
		if (!isDetached()) {
			listener.toAddUpdateLookData(postItem.getLookId(), postItem.getPostDetail().isTicked(), String.valueOf(postItem.getTickCount()),
					String.valueOf(postItem.getCommentCount()), String.valueOf(postItem.getViewCount()));
		}
	}

	/**
	 * Clears the preview and re-adds every comment in commentList, so repeated replies never stack
	 * duplicates.
	 */
	private void initCommentListView() {
		commentView.removeAllViews();
		for (CommentItem comment : commentList) {
			commentView.addComment(comment.getMemberId(), comment.getDisplayName(), comment.getMessage());
		}
	}

	private void toCommentPage(String lookID) {
		Intent intent = new Intent(self, CommentViewActivity.class);
		intent.putExtra("EXTRA_INTENT_LOOK_ID_KEY", lookID);
		self.startActFromBottom(intent);
	}

	private void toGetCommentList() {
		listener.toGetCommentList(postItem.getLookId(), commentPage, commentOffset);
	}

	/**
	 * Called with the reply to toGetCommentList. A null or empty list hides the preview, and a
	 * non-empty list replaces commentList and shows it.
	 */
	public void setCommentView(CommentListItem commentListItem) {
		if (commentListItem != null) {
			ArrayList<CommentItem> commentItems = commentListItem.getCommentList();
			if (commentItems != null && commentItems.size() > 0) {
				commentList = commentItems;
				initCommentListView();
				commentLayout.setVisibility(View.VISIBLE);
			} else {
				commentLayout.setVisibility(View.GONE);
			}
			// update comment total count
			int i = (commentItems == null || commentItems.size() < 0) ? postItem.getCommentCount() : commentListItem.getTotalComment();
			postItem.setCommentCount(i);
			updateLookData();
		} else {
			commentLayout.setVisibility(View.GONE);
		}
	}

	private void toGetRelatedLooks() {
		listener.toGetRelatedLooks(postItem.getLookId(), postItem.getMemberId(), relatedLooksPage, relatedLooksOffset);
	}

	/**
	 * Always hides the loading indicator first. A null reply, or a page that adds nothing, hides
	 * the section only when the strip is still empty, so looks that were already loaded stay
	 * visible.
	 */
	public void setRelatedLooksView(HashMap<String, Object> data) {
		relatedLooksScrollView.hideLoading();
		if (data == null) {
			if (relatedLooksScrollView.getListSize() <= 0) {
				relatedLooksLayout.setVisibility(View.GONE);
			}
		} else {
			String totalStr = (String) data.get("total");
			relatedLooksTotal = TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);
			ArrayList<PostItem> looksList = (ArrayList<PostItem>) data.get("list");
			// A page is appended only when it has items and the total is still above what the
			// strip holds. Only then does the page number advance, so a failed or empty reply
			// repeats the same page next time.
			if (looksList != null && looksList.size() > 0 && relatedLooksTotal > relatedLooksScrollView.getListSize()) {
				initRelatedLookView(looksList, isLoadMore);
				relatedLooksPage++; // next page
				relatedLooksLayout.setVisibility(View.VISIBLE);
			} else if (relatedLooksScrollView.getListSize() <= 0) { // hide if empty result
				relatedLooksLayout.setVisibility(View.GONE);
			}
		}
	}

	public String getLookId() {
		return postItem.getLookId();
	}

	/**
	 * Host-side operations for this fragment: fetching comments, related looks and other looks,
	 * receiving loaded neighbouring looks, and mirroring tick and count changes.
	 */
	public interface Callback {
		public void toGetLookDetail(String lookId, String listType, String memberId);
		public void addPrevLook(PostItem lookItem);
		public void addNextLook(PostItem lookItem);
		public void toAddUpdateLookData(String lookId, boolean isTicked, String postTick, String postComment, String postView);
		public void toGetCommentList(String lookId, int page, int offset);
		public void toGetRelatedLooks(String lookId, String userId, int page, int offset);
	}

	/**
	 * Does nothing when the post has no previous look id. Otherwise it disables the view, marks
	 * the previous download as pending and asks for the detail, and the reply is checked against
	 * prevLookId.
	 */
	public void getPrevLook() {
		prevLookId = postItem.getPrevLookId();
		if (!TextUtils.isEmpty(prevLookId)) {
			self.enableDisableView(false);
			isDownloadingPrevLook = true;
			self.getLookDetail(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, prevLookId, currentListType, keyword, apiCallback);
		}
	}

	/**
	 * Same as getPrevLook but for the next look id. Both can be pending at once, which the two
	 * download flags track.
	 */
	public void getNextLook() {
		nextLookId = postItem.getNextLookId();
		if (!TextUtils.isEmpty(nextLookId)) {
			self.enableDisableView(false);
			isDownloadingNextLook = true;
			self.getLookDetail(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, nextLookId, currentListType, keyword, apiCallback);
		}
	}

	private void toggleTagViewState() {
		for (TagView view : tagViewList) {
			view.toggleState(true); // allow animation
		}
	}

	/**
	 * Hides every marker at once without animation, unlike the single-tap toggle, which animates.
	 */
	public void hideAllTagViews() {
		for (TagView tagView : tagViewList) {
			tagView.setState(TagView.State.Hidden, false);
		}
	}

	/**
	 * One callback serves the previous/next detail, tick and delete requests. Each case removes
	 * its own registration, so one registration covers exactly one reply.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public boolean doPrepareProgressDialog() {
			return false;
		}

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type,
				Map<String, Object> apiParams) {}

		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object result,
				Map<String, Object> apiParams) {
			// Replies are posted to the handler created in onCreate, so every view change below
			// runs on that thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch(type) {
					case ApiGetPrevLookDetailResponse:
						isDownloadingPrevLook = false;
						// The progress dialog and input are restored only when the other
						// neighbouring download is not also pending, so a pending load keeps the
						// screen locked.
						if (!isDownloadingNextLook) {
							self.hideProgressDialog();
							self.enableDisableView(true);
						}
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, apiCallback);
						PostItem selectedPostItem = (PostItem) result;
						// A reply is passed on only when its look id matches the id last
						// requested, so an outdated reply does not add the wrong look.
						if (selectedPostItem != null && selectedPostItem.getLookId().equals(prevLookId)) {
							listener.addPrevLook(selectedPostItem);
						}
						break;
					case ApiGetNextLookDetailResponse:
						isDownloadingNextLook = false;
						if (!isDownloadingPrevLook) {
							self.hideProgressDialog();
							self.enableDisableView(true);
						}
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, apiCallback);
						selectedPostItem = (PostItem) result;
						if (selectedPostItem != null && selectedPostItem.getLookId().equals(nextLookId)) {
							listener.addNextLook(selectedPostItem);
						}
						break;
					case ApiTickLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiTickLookResponse, apiCallback);
						int currTickCount = postItem.getTickCount();
						// Adjusts the local count by one in the ticked direction instead of
						// reloading it, clamped at zero. Unticking with a count of 0 gives -1 and
						// stores 0.
						int i = newTick ? currTickCount + 1 : currTickCount - 1;
						postItem.setTickCount(i < 0 ? 0 : i);
						updateTickCount();
						postItem.getPostDetail().setTicked(newTick);
						dimTickBtn(false);
						tickBtn.toggle(newTick, tickToggleColorArr, tickToggleStringArr);
						// Flags the profile screen to reload, since its tick data has changed.
						ProfileFragment.toRefresh = true;
						updateLookData();
						break;
					case ApiDeleteLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiDeleteLookResponse, apiCallback);
						self.hideProgressDialog();
						// After a delete, both the post list and the profile are flagged to reload
						// before the host activity closes.
						PostViewFragment.toRefresh = true;
						ProfileFragment.toRefresh = true;

						self.finishActivity();
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiConfig.ApiNotification type,
				ApiManager.ApiStatus status, Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch(type) {
					case ApiGetPrevLookDetailResponse:
						// A failed neighbouring load releases its own pending flag with the same
						// rule as success, but adds no look.
						isDownloadingPrevLook = false;
						if (!isDownloadingNextLook) {
							self.hideProgressDialog();
							self.enableDisableView(true);
						}
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetPrevLookDetailResponse, apiCallback);
						break;
					case ApiGetNextLookDetailResponse:
						isDownloadingNextLook = false;
						if (!isDownloadingPrevLook) {
							self.hideProgressDialog();
							self.enableDisableView(true);
						}
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetNextLookDetailResponse, apiCallback);
						break;
					case ApiTickLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiTickLookResponse, apiCallback);
						dimTickBtn(false);
						// A failed tick restores the button to the state from before the request.
						// The tick count and PostDetail were never changed, so nothing else needs
						// rolling back.
						tickBtn.toggle(currTick, tickToggleColorArr, tickToggleStringArr);
						break;
					case ApiDeleteLookResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiDeleteLookResponse, apiCallback);
						self.hideProgressDialog();
						break;
					default:
						break;
					}
				}
			});
		}
	};

}
