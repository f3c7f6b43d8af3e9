package com.weldevan.tickalook.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.data.PostDetail;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.UpdateLookData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.CustomAdView;
import com.weldevan.tickalook.view.FontButton;
import com.weldevan.tickalook.view.FontTextView;
import com.weldevan.tickalook.view.IconTextView;
import com.weldevan.tickalook.view.RoundedImageView;
import com.weldevan.tickalook.view.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostBucketListAdapter extends BucketListAdapter<PostItem> {

	private static final int ITEM_TYPE_POST_BUCKET = 0;
	private static final int ITEM_TYPE_BANNER = 1;

	private OnUIChangeListener onUIChangeListener;
	private ImageDownloader imageDownloader;
	/**
	 * Index 0 holds the unticked style and index 1 the ticked style. tickToggleStringArr follows
	 * the same order.
	 */
	private int[] tickToggleColorArr = { R.color.white, R.color.label_green };

	private int[] tickToggleStringArr = { R.string.untick, R.string.tick };
	private PostItemViewHolder activeViewHolder;
	private PostItemViewHolder clickViewHolder;

	private PostItemViewHolder activeCommentHolder;

	private String clickLookId;
	private int activePosition = -1;

	private int activeCommentPosition = -1;
	private View viewToDelete;
	private PostItem lookToDelete;

	private Handler handler;

	private ArrayList<DFPBannerData> oriBannerList;
	private ArrayList<DFPBannerData> bannerList;
	private Set<Integer> bannerPosition;

	private HashMap<DFPBannerData, View> bannerCacheViews;

	private SparseIntArray rowMapping;

	private int numItemType;

	public PostBucketListAdapter(Activity ctx, List<PostItem> postDetails,
			OnUIChangeListener listener) {
		super(ctx, postDetails);
		onUIChangeListener = listener;
		imageDownloader = GeneralUtils.imageDownloader;
		handler = new Handler();
		oriBannerList = new ArrayList<DFPBannerData>();
		bannerList = new ArrayList<DFPBannerData>();
		bannerPosition = new HashSet<Integer>();
		bannerCacheViews = new HashMap<DFPBannerData, View>();
		rowMapping = new SparseIntArray();
		numItemType = 1;
	}

	@Override
	public void setElements(List<PostItem> elements) {
		if (elements != null) {
			this.elements.clear();
			this.elements.addAll(elements);
			// Banner placement depends on the post count, so it is rebuilt before the data set is
			// refreshed. A null list is ignored.
			constructBannerList();
			notifyDataSetChanged();
		}
	}

	public void setBannerList(String menuStr, ArrayList<DFPBannerData> bannerList) {
		// A null or empty list leaves the current banners as they are. Otherwise only banners
		// whose category equals the lowercased menu string are kept.
		if (bannerList != null && bannerList.size() > 0) {
			oriBannerList.clear();
			for (DFPBannerData banner : bannerList) {
				if (banner.getBannerCatType().equals(menuStr.toLowerCase())) {
					oriBannerList.add(banner);
				}
			}
			// Cached ad views belong to the previous banner set, so they are dropped before the
			// layout is rebuilt.
			bannerCacheViews.clear();
			Collections.sort(oriBannerList);
			constructBannerList();
			notifyDataSetChanged();
		}
	}

	private void constructBannerList() {
		int numRowForPosts = super.getCount();
		bannerList.clear();
		bannerPosition.clear();
		rowMapping.clear();
		if (oriBannerList.size() > 0 && numRowForPosts > 0) {
			int count = oriBannerList.size();
			for (int i = 0; i < count; i++) {
				DFPBannerData banner = oriBannerList.get(i);
				int row = banner.getRow();
				// A banner is kept only if no earlier banner claimed its row and the row lies
				// within the post count, or directly follows an accepted banner, so banners can
				// chain past the last post but never leave a gap. With 3 posts, banners at rows 3
				// and 4 are both kept, but one at row 5 alone is dropped.
				if (!bannerPosition.contains(row) && (numRowForPosts >= row || bannerPosition.contains(row - 1))) {
					bannerList.add(banner);
					bannerPosition.add(row);
				}
			}
			int totalRow = numRowForPosts + bannerList.size();
			int postIndex = 0;
			int bannerIndex = 0;
			// Maps each list row to an index into bannerList for banner rows, or into elements for
			// post rows. With 3 posts and banners at rows 1 and 3, rows 0 to 4 map to post 0,
			// banner 0, post 1, banner 1, post 2.
			for (int i = 0; i < totalRow; i++) {
				if (bannerPosition.contains(i)) {
					rowMapping.put(i, bannerIndex++);
				} else {
					rowMapping.put(i, postIndex++);
				}
			}

			if (bannerList.size() > 0) {
				// Two view types are reported only when some banner was placed, since the banner
				// type value 1 has to stay below the view type count.
				numItemType = 2;
			} else {
				numItemType = 1;
			}
		} else {
			numItemType = 1;
		}
	}

	class BucketViewHolder {
		ArrayList<PostItemViewHolder> postItems = new ArrayList<PostItemViewHolder>();
	}

	class PostItemViewHolder {
		public View rootView;
		public ImageView userImage;
		public FontTextView displayName;
		public ImageView postImage;
		public TextView numberOfView;
		public TextView numberOfTick;
		public TextView numberOfComment;
		public FontTextView postTime;
		public PostItem postItem;
		public ToggleButton tickBtn;
		public TextView descText;
		public RelativeLayout descLayout;
		public FontButton commentBtn;
		public RelativeLayout commentlayout;
		public RelativeLayout moreBtn;
	}

	/**
	 * This function creates and returns BucketCells for one row. The returned
	 * ViewGroup must have BucketViewHolder set as tag.
	 * 
	 * @param rowWidth
	 *            the width of the row where these cells will be added, and
	 *            usually the width of the containing ListView.
	 * @return A new ViewGroup that is meant to act as one Row in the
	 *         BucketListView.
	 */
	@SuppressLint("InflateParams")
	private ViewGroup newBucketCellsForRow(int rowWidth) {
		BucketViewHolder bucketHolder = new BucketViewHolder();
		PostItemViewHolder view = new PostItemViewHolder();
		LinearLayout convertView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.view_post_item, null);
		view.rootView = convertView;
		view.userImage = (RoundedImageView) convertView.findViewById(R.id.user_pic);
		view.displayName = (FontTextView) convertView.findViewById(R.id.user_name);
		view.postImage = (ImageView) convertView.findViewById(R.id.post_image);
		// Keeps the post image at a 625:875 ratio across the screen width minus 10dp on each side.
		// A 1080px screen at density 3 gives 1020px wide, a scale of 1.632 and a height of 1664px.
		float viewWidth = GeneralUtils.getScreenSize()[0] - (2 * GeneralUtils.convertDipToPixels(10));
		float scale = viewWidth / 625f;
		float height = 875 * scale;
		LinearLayout.LayoutParams postImageParams = new LinearLayout.LayoutParams((int) viewWidth, (int) height);
		view.postImage.setLayoutParams(postImageParams);
		view.postImage.setImageBitmap(null);
		view.numberOfView = (TextView) convertView.findViewById(R.id.post_view_txt);
		view.numberOfTick = (TextView) convertView.findViewById(R.id.post_tick_txt);
		view.commentlayout = (RelativeLayout) convertView.findViewById(R.id.comment_layout);
		view.numberOfComment = (TextView) convertView.findViewById(R.id.post_comment_txt);
		view.postTime = (FontTextView) convertView.findViewById(R.id.post_time);
		view.descLayout = (RelativeLayout) convertView.findViewById(R.id.desc_layout);
		view.descText = (TextView) convertView.findViewById(R.id.post_msg);
		LinearLayout.LayoutParams bottomBarParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomBarParam.setMargins(0, GeneralUtils.convertDipToPixels(16), 0, GeneralUtils.convertDipToPixels(16));
		convertView.findViewById(R.id.post_bottom_view).setLayoutParams(bottomBarParam);
		view.moreBtn = (RelativeLayout) convertView.findViewById(R.id.post_more_layout);
		IconTextView arrow = new IconTextView(ctx);
		arrow.setText(ctx.getString(R.string.more_icon));
		arrow.setGravity(Gravity.CENTER);
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		arrow.setTextColor(ctx.getResources().getColor(R.color.label_green));
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		arrowParams.setMargins(0, -GeneralUtils.convertDipToPixels(5), 0, 0);
		arrow.setLayoutParams(arrowParams);
		view.moreBtn.addView(arrow);
		view.commentBtn = (FontButton) convertView.findViewById(R.id.post_comment_btn);
		view.tickBtn = (ToggleButton) convertView.findViewById(R.id.post_tick_btn);
		bucketHolder.postItems.add(view);
		convertView.setTag(bucketHolder);
		return convertView;
	}

	private View newBannerView(DFPBannerData bannerData) {
		CustomAdView adView = new CustomAdView(ctx, bannerData);
		// The row tag lets getView tell whether a recycled banner view still belongs to the same
		// banner.
		adView.setTag(bannerData.getRow());
		bannerCacheViews.put(bannerData, adView);
		return adView;
	}

	/**
	 * This method is where we populate the bucket cells allocated for one row.
	 * 
	 * @param position
	 *            row number of the bucketCellView, after any adjustments in
	 *            ordering were done. In other words, the index into the
	 *            list/array of data after any data manipulation was done at
	 *            this level.
	 * @param convertView
	 *            An old view previously used for this row/position, if
	 *            available.
	 * @param parent
	 *            Should not be used, unless newBucketCellsForRow needs some
	 *            info from ListView about width, margins, etc.
	 * @return A ViewGroup that is populated with cells with data. This ViewGroup
	 *         will be returned while the actual list view items are rendering,
	 *         or when onScroll events are fired.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (viewType == ITEM_TYPE_POST_BUCKET) {
			// 2. check if need to create a new bucket cell
			if (numItemType > 1) {
				// Converts the list row into the post index, so the position passed to
				// bindPostItemView and captured by its listeners is an index into elements, not a
				// list row.
				position = rowMapping.get(position);
			}
			// A recycled banner view carries an Integer tag, so the tag class check stops it from
			// being cast to BucketViewHolder below.
			if (convertView == null || convertView.getTag().getClass() != BucketViewHolder.class) {
				convertView = newBucketCellsForRow(parent.getWidth());
			}
			// 3. get bucket cells for row:
			BucketViewHolder bucketHolder = (BucketViewHolder) convertView.getTag();
			PostItemViewHolder postViewHolder = null;
			// 4. for each bucket cell, set the data object
			postViewHolder = bucketHolder.postItems.get(0);// index is always 0
			bindPostItemView(postViewHolder, elements.get(position), position, false);
		} else if (viewType == ITEM_TYPE_BANNER) {
			DFPBannerData bannerData = bannerList.get(rowMapping.get(position));
			// A banner view is reused only if its tag is the row of this banner. Otherwise the
			// view cached for this banner is taken, so each ad view is created once per banner
			// list.
			if (convertView == null || convertView.getTag().getClass() != Integer.class
					|| (Integer) convertView.getTag() != bannerData.getRow()) {
				convertView = bannerCacheViews.get(bannerData);
				if (convertView == null) {
					convertView = newBannerView(bannerData);
				}
				convertView.setPadding(0, 0, 0, GeneralUtils.convertDipToPixels(10));
			}
		}
		return convertView;
	}

	/**
	 * This method is called by {@code getView} to populate the data or to
	 * update specific data in an existing PostItemViewHolder.
	 * 
	 * @param postViewHolder
	 *            PostItemViewHolder that should have its data set or updated.
	 * @param postItem
	 *            The PostItem with the data that will be used to update the
	 *            PostItemViewHolder
	 * @param position
	 *            The position of the PostItemViewHolder
	 * @param isUpdate
	 *            if true, indicates that we will perform an update of the given
	 *            PostItemViewHolder with the given PostItem. If false, we will
	 *            reset the PostItemViewHolder and apply a new PostItem.
	 */
	private void bindPostItemView(final PostItemViewHolder postViewHolder, final PostItem postItem, final int position,
			boolean isUpdate) {
		// The same item rebound without an update only reloads the user thumbnail and refreshes the
		// counters and the tick state. Other texts, the post image and the listeners already set
		// for it are kept.
		if (postViewHolder.postItem != null && postViewHolder.postItem == postItem && !isUpdate) {
			new GeneralUtils.DownloadImage().execute(postItem.getUserThumbnailPath(), postViewHolder.userImage,
					postItem.getMemberId());
			int sameCommentCount = postItem.getCommentCount();
			postViewHolder.numberOfComment.setText(String.valueOf(sameCommentCount));
			postViewHolder.commentlayout.setVisibility(sameCommentCount > 0 ? View.VISIBLE : View.GONE);
			postViewHolder.numberOfTick.setText(String.valueOf(postItem.getTickCount()));
			postViewHolder.numberOfView.setText(String.valueOf(postItem.getViewCount()));
			if (postItem.getPostDetail() != null) {
				postViewHolder.tickBtn.toggle(postItem.getPostDetail().isTicked(), tickToggleColorArr, tickToggleStringArr);
			}
		} else {
			postViewHolder.postItem = postItem;
			int commentCount = postItem.getCommentCount();
			postViewHolder.numberOfComment.setText(String.valueOf(commentCount));
			postViewHolder.commentlayout.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
			postViewHolder.numberOfTick.setText(String.valueOf(postItem.getTickCount()));
			postViewHolder.numberOfView.setText(String.valueOf(postItem.getViewCount()));
			postViewHolder.postTime.setText(postItem.getUpdateTime());
			// An update only refreshes the counters and time above. Images, name, description and
			// listeners stay from the first bind.
			if (!isUpdate) {
				postViewHolder.displayName.setText(postItem.getDisplayName());
				postViewHolder.postImage.setImageBitmap(null);
				postViewHolder.userImage.setImageBitmap(null);
				imageDownloader.download(postItem.getPostThumbnailPath(), postViewHolder.postImage, null, handler);
				String memberId = postViewHolder.postItem.getMemberId();
				new GeneralUtils.DownloadImage().execute(postItem.getUserThumbnailPath(), postViewHolder.userImage, memberId);
				final boolean allowDelete = postViewHolder.postItem.isAllowDelete();
				// set onclick listener for imageview and
				// textview
				postViewHolder.displayName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onUIChangeListener.userInfoOnClick(postItem.getMemberId());
					}
				});
				postViewHolder.userImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onUIChangeListener.userInfoOnClick(postItem.getMemberId());
					}
				});
				postViewHolder.postImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Only the first click is recorded until updateRowData consumes it for a
						// matching look and clears it. Later clicks still notify the listener but
						// do not replace the pending holder.
						if (clickViewHolder == null) {
							clickViewHolder = postViewHolder;
						}
						if (TextUtils.isEmpty(clickLookId)) {
							clickLookId = postItem.getLookId();
						}
						onUIChangeListener.postImageOnClick(postItem.getLookId(), postItem.getPostDetail().isTicked());
					}
				});
				postViewHolder.tickBtn.setListener(new ToggleButton.ToggleListener() {
					@Override
					public void toggleON() {
						onUIChangeListener.tickBtnToggle(postViewHolder.tickBtn, postItem.getLookId(), true);
					}

					@Override
					public void toggleOFF() {
						onUIChangeListener.tickBtnToggle(postViewHolder.tickBtn, postItem.getLookId(), false);
					}
				});

				// handle tick button onclick to toggle it
				postViewHolder.tickBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The holder and position are kept only while no tick result is pending.
						// setTick consumes and resets them; the screen takes no second click before
						// that result.
						if (activeViewHolder == null) {
							activeViewHolder = postViewHolder;
						}
						if (activePosition == -1) {
							activePosition = position;
						}
						postViewHolder.tickBtn.onClickToggle(!postViewHolder.tickBtn.isSelected(), tickToggleColorArr,
								tickToggleStringArr);
					}
				});

				// handle comment button onclick to toggle it
				postViewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same pending pattern as the tick button. updateRowComment consumes and
						// resets these.
						if (activeCommentHolder == null) {
							activeCommentHolder = postViewHolder;
						}
						if (activeCommentPosition == -1) {
							activeCommentPosition = position;
						}
						onUIChangeListener.commentBtnToggle(postItem.getLookId());
					}
				});

				final PostDetail detail = postItem.getPostDetail();
				if (detail != null) {
					String descStr = detail.getDescription();
					GeneralUtils.setTextWithTag(ctx, postViewHolder.descText, descStr, Color.BLACK, ctx.getResources().getColor(
							R.color.user_tag_color), ctx.getResources().getColor(R.color.label_green), new GeneralUtils.CallBack() {
						@Override
						public void OnHashTagClick(final String keyword) {
							onUIChangeListener.hashTagOnClick(keyword);
						}

						@Override
						public void OnUserTagClick(final String memberId) {
							onUIChangeListener.userInfoOnClick(memberId);
						}
					});
					// A transparent highlight keeps tapped hash tags and user tags from showing a
					// selection color.
					postViewHolder.descText.setHighlightColor(0x00000000);
					// The description area is hidden for an empty or null description, but tags
					// are still applied to the text view.
					postViewHolder.descLayout.setVisibility(TextUtils.isEmpty(descStr) ? View.GONE : View.VISIBLE);
					postViewHolder.tickBtn.toggle(elements.get(position).getPostDetail().isTicked(), tickToggleColorArr,
							tickToggleStringArr);

					postViewHolder.moreBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewToDelete = postViewHolder.rootView;
							lookToDelete = postViewHolder.postItem;
							onUIChangeListener.moreBtnOnClick(allowDelete, postItem.getLookId(), postViewHolder.descText
									.getText().toString(), postItem.getPostThumbnailPath());
						}
					});
				}
			}
		}
	}

	/**
	 * Slides the row of the look chosen for deletion out of the list and then
	 * reports the deleted look to the listener.
	 */
	public void toDeleteRow() {
		// The row is kept in the list until the 300 ms slide ends, and only then is the listener
		// told which look was deleted. Nothing happens if the more button was never clicked.
		if(viewToDelete != null) {
			Animation deleteAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
			deleteAnim.setDuration(300);
			deleteAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onUIChangeListener.postDeleted(lookToDelete);
				}
			});
			viewToDelete.startAnimation(deleteAnim);
		}
	}
	
	/**
	 * Half alpha plus disabled marks a tick request in progress. setTick restores full alpha and
	 * enables the button again.
	 */
	public void dimTickBtn(View tickBtn, boolean isDim) {
		tickBtn.setAlpha(isDim ? 0.50f : 1f);
		tickBtn.setEnabled(!isDim);
	}
	
	public void setTick(boolean isUpdate, boolean isTick){
		if (activeViewHolder != null && activePosition > -1) {
			activeViewHolder.tickBtn.toggle(isTick, tickToggleColorArr, tickToggleStringArr);
			dimTickBtn(activeViewHolder.tickBtn, false);
			// The model is changed before rebinding, so both the data set refresh and the direct
			// rebind of the held view show the new state.
			elements.get(activePosition).getPostDetail().setTicked(isTick);
			if (isUpdate) {
				int currTickCount = elements.get(activePosition).getTickCount();
				// The count moves by one in the direction of the new tick state, for example 7
				// becomes 8 on tick and 6 on untick.
				elements.get(activePosition).setTickCount(isTick ? currTickCount + 1 : currTickCount  - 1);
			}
			notifyDataSetChanged();
			bindPostItemView(activeViewHolder, elements.get(activePosition), activePosition, true);
			activeViewHolder = null;
			activePosition = -1;
		}
	}

	public void updateRowComment(int commentCount) {
		if (activeCommentHolder != null && activeCommentPosition > -1) {
			// Negative counts are shown as 0.
			elements.get(activeCommentPosition).setCommentCount(commentCount < 0 ? 0 : commentCount);
			notifyDataSetChanged();
			bindPostItemView(activeCommentHolder, elements.get(activeCommentPosition), activeCommentPosition,
					true);
			activeCommentHolder = null;
			activeCommentPosition = -1;
		}
	}

	public void updateRow(HashMap<String, UpdateLookData> updateLookDataArr) {
		for (int i = 0; i < elements.size(); i++) {
			// Rows whose look id is not a key in the map are left untouched.
			String lookId = elements.get(i).getLookId();
			if (updateLookDataArr.containsKey(lookId)) {
				UpdateLookData updateData = updateLookDataArr.get(lookId);
				updateRowData(i, lookId, updateData);
			}
		}
	}

	private void updateRowData(int position, String lookId, UpdateLookData updateData) {
		boolean newTick = updateData.getNewTick();
		String newTickCount = updateData.getNewTickCount();
		String newCommentCount = updateData.getNewCommentCount();
		String newViewCount = updateData.getNewViewCount();
		// An empty string leaves that field unchanged. The tick state is written only together
		// with a tick count, and negative counts are stored as 0. Integer.valueOf throws
		// NumberFormatException on a non-numeric count.
		if (!TextUtils.isEmpty(newTickCount)) {
			elements.get(position).getPostDetail().setTicked(newTick);
			int count = Integer.valueOf(newTickCount);
			elements.get(position).setTickCount(count < 0 ? 0 : count);
		}
		if (!TextUtils.isEmpty(newCommentCount)) {
			int count = Integer.valueOf(newCommentCount);
			elements.get(position).setCommentCount(count < 0 ? 0 : count);
		}
		if (!TextUtils.isEmpty(newViewCount)) {
			int count = Integer.valueOf(newViewCount);
			elements.get(position).setViewCount(count < 0 ? 0 : count);
		}
		notifyDataSetChanged();
		// Only the view opened from a post image click is rebound directly, and only when its look
		// id matches this update.
		if (clickViewHolder != null && !TextUtils.isEmpty(clickLookId) && lookId.equals(clickLookId)) {
			clickViewHolder.tickBtn.toggle(newTick, tickToggleColorArr, tickToggleStringArr);
			bindPostItemView(clickViewHolder, elements.get(position), position, true);
			clickViewHolder = null;
			clickLookId = null;
		}
	}

	@Override
	public int getCount() {
		int count = super.getCount() + bannerList.size();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		if (bannerPosition != null && bannerPosition.contains(position)) {
			return ITEM_TYPE_BANNER;
		}
		return ITEM_TYPE_POST_BUCKET;
	}

	@Override
	public int getViewTypeCount() {
		return numItemType;
	}

	class BannerViewHolder {
		public CustomAdView adView;
	}

	public interface OnUIChangeListener {
		/**
		 * Called when the more button of a look item is clicked.
		 * 
		 * @param isAllowDelete indicator of deleteable look or not 
		 * @param lookId Look Id
		 * @param descText The user's description of this look.
		 * @param postThumbnailPath The look's image URL.
		 */
		public void moreBtnOnClick(boolean isAllowDelete, String lookId, String descText, String postThumbnailPath);

		public void postImageOnClick(String lookId, boolean isTicked);

		public void userInfoOnClick(String memberId);

		public void commentBtnToggle(String lookId);

		public void tickBtnToggle(View tickBtn, String lookId, boolean isTick);

		public void postDeleted(PostItem item);

		public void hashTagOnClick(String hashTagKey);
	}
}
