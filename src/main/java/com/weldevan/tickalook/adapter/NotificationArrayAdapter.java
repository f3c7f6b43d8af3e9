/*
 * Feeds a list of notifications into list rows, each showing a sender thumbnail, a message and an
 * optional post thumbnail. getView builds a row through newView only when it gets no recycled row
 * with a tag, then bindView fills that row from the element at the given position. The row's tag
 * holds a BucketViewHolder whose single ViewHolder keeps the row's views and the data last bound
 * to them. Taps on the row or on the post image call showPostDetail with the look id, and taps on
 * the user image call toUserProfile with the member id. setElements appends to the inherited
 * elements list and clearAll empties it, and both then refresh the list.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.NotificationData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class NotificationArrayAdapter extends BucketListAdapter<NotificationData>{
	
	public interface OnItemClickListener{
		void toUserProfile(String memberId);
		void showPostDetail(String lookId);
	}
	private ImageDownloader imageDownloader;
	private Handler handler;
	private OnItemClickListener listener;
				
	/**
	 * The downloader is read from the static GeneralUtils field once, at construction. The Handler
	 * binds to the constructing thread's looper and is handed to every post-image download.
	 */
	public NotificationArrayAdapter(Activity context, List<NotificationData> list, OnItemClickListener listener) {
		super(context, list);
		this.listener = listener;
		this.imageDownloader = GeneralUtils.imageDownloader;
		this.handler = new Handler();
	}
	
	// setElements
	@Override
	public void setElements(List<NotificationData> elements) {
		// A null list is ignored. Items are appended rather than replaced, so callers that want a
		// fresh list call clearAll first.
		if (elements != null) {
			this.elements.addAll(elements);
			notifyDataSetChanged();
		}
	}
	
	//clearAll
	public void clearAll() {
		this.elements.clear();
		this.notifyDataSetChanged();
	}
	
	//ViewHolder
	class ViewHolder {
		public RoundedImageView userImage;
		public ImageView lookImage;
		public TextView displayMessage;
		public View rootView;
		public NotificationData data;
	}
	
	class BucketViewHolder {
		ArrayList<ViewHolder> viewItems = new ArrayList<ViewHolder>();
	}

	// newView
	private View newView(ViewGroup parent, int position) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.view_notification_item, parent, false);
		
		BucketViewHolder bucketHolder = new BucketViewHolder();
		ViewHolder vh1 = new ViewHolder();
		
		// The thumbnail is 15% of the screen width, and its height keeps the 625:875 proportion.
		// For example, a 1080 px screen gives width 162 and ratio 162/625 = 0.2592, so the height
		// is 875 * 0.2592 = 226.8, truncated to 226.
		float thumIcon_width_ratio = 0.15f;
		float thumImageWidthOrg = 625, thumImageHeightOrg = 875;
		float screenWidth = GeneralUtils.getScreenSize()[0]*thumIcon_width_ratio;
		float imageRatio = screenWidth/thumImageWidthOrg;
		int imageWidth = (int)screenWidth;
		int imageHeight = (int)(thumImageHeightOrg * imageRatio);
		// rootView
		vh1.rootView = view;
		// UserImage
		vh1.userImage = (RoundedImageView) view.findViewById(R.id.user_pic);
		// LookImage
		AbsListView.LayoutParams params = (AbsListView.LayoutParams)view.getLayoutParams();
		// The whole row is made as tall as the thumbnail. The cast depends on the row having been
		// inflated against a list parent, so its params are AbsListView ones.
		params.height = imageHeight;
		view.requestLayout();
		vh1.lookImage = (ImageView) view.findViewById(R.id.look_image);
		// This cast depends on look_image sitting directly inside a RelativeLayout in the row
		// layout.
		RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams) vh1.lookImage.getLayoutParams();
		paramsImg.width = imageWidth;
		paramsImg.height = imageHeight;
		vh1.lookImage.requestLayout();
		// DisplayMessage
		vh1.displayMessage = (TextView) view.findViewById(R.id.notice_txt);
		

		bucketHolder.viewItems.add(vh1);
		view.setTag(bucketHolder);
		return view;
	}
	
	// bindView
	private void bindView(ViewHolder viewHolder, final NotificationData data, int position) {
		// The check compares references, so only the very same object is skipped. An equal but
		// distinct NotificationData is bound again.
		if (viewHolder.data!=null && viewHolder.data==data) {
			return; // we've just avoided calling setText() with the same value
		}
		viewHolder.data = data;
		
		final String lookId = data.getLookId();
		final String memberId = data.getMemberId();
		String userURI = data.getUserThumbnail();
		String lookURI = data.getPostThumbnailPath();
		String displayMessage = data.getDisplayMessage();
		
		// New listeners are made on each bind so they capture this row's current lookId and
		// memberId, not those of an earlier item.
		viewHolder.rootView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.showPostDetail(lookId);
			}
		});
		
		// The old bitmap is cleared before the fetch starts, so a recycled row does not show the
		// previous sender's picture while the new one loads.
		viewHolder.userImage.setImageBitmap(null);
		new GeneralUtils.DownloadImage().execute(userURI, viewHolder.userImage, memberId);
		viewHolder.userImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.toUserProfile(memberId);
			}
		});
		
		viewHolder.displayMessage.setText(displayMessage);
		// An empty or null thumbnail path hides the post image with GONE, so it takes up no space.
		// Otherwise the image is shown again, since a recycled row may have hidden it.
		if (!TextUtils.isEmpty(lookURI)) {
			viewHolder.lookImage.setVisibility(View.VISIBLE);
			viewHolder.lookImage.setImageBitmap(null);
			this.imageDownloader.download(lookURI, viewHolder.lookImage, null, handler);
			viewHolder.lookImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.showPostDetail(lookId);
				}
			});
		} else {
			viewHolder.lookImage.setVisibility(View.GONE);
		}
	}
	
	// -------------------------------- ListAdapter ---------------------------------------
	@Override
	public int getCount() {
		return (this.elements != null)?this.elements.size():0;
	}
	public NotificationData getItem(int position) {
		return this.elements.get(position);
	}
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are inserted before a row.
		return position;
	}
	// getView
	public View getView(int position, View itemView, ViewGroup parent) {
		// A recycled row without a tag cannot give a holder, so a new row is built for it.
		if (null == itemView || itemView.getTag() == null) {
			itemView = newView(parent, position);
		}
		
		BucketViewHolder bucketHolder = (BucketViewHolder) itemView.getTag();
		// newView always adds exactly one ViewHolder, so index 0 is the only entry.
		ViewHolder viewHolder = bucketHolder.viewItems.get(0);
		NotificationData data = this.elements.get(position);
		bindView(viewHolder, data, position);
		
		return itemView;
	}
}
