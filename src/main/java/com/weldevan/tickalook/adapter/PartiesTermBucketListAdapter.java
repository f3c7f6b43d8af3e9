/*
 * Shows each hashtag as a row with a "#tag" title and a strip of up to three post thumbnails. Each
 * element is a HashMap whose "tag" entry is a String and whose "list" entry is an ArrayList of
 * PostItem. getView reuses a tagged row or builds one through newView, which sizes the strip and
 * title from the screen width, and bindView fills it. A tap on the strip sends the tag to the
 * Listener. setElements appends to the inherited elements list, clearAll empties it, and both
 * refresh the list.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartiesTermBucketListAdapter extends BucketListAdapter<HashMap<String, Object>> {
	
	public interface Listener {
		void OnItemClick(String tag);
	}
	private Listener listener;
	private ImageDownloader imageDownloader;
	private Handler handler;

	public PartiesTermBucketListAdapter(Activity context, List<HashMap<String, Object>> list, Listener listener) {
		super(context, list);
		this.listener = listener;
		this.imageDownloader = GeneralUtils.imageDownloader;
		// The Handler binds to the constructing thread's looper and goes with every thumbnail
		// download.
		this.handler = new Handler();
	}
	
	// setElements
	@Override
	public void setElements(List<HashMap<String, Object>> elements) {
		// A null list is ignored. Items are added after the current ones, not in their place.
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
		public RelativeLayout layout;
		public LinearLayout itemLayout;
		public ArrayList<ImageView> imageArr;
		public TextView titleTxt;
		public HashMap<String, Object> data;
	}
	
	class BucketViewHolder {
		ArrayList<ViewHolder> viewItems = new ArrayList<ViewHolder>();
	}

	// newView
	private View newView(ViewGroup parent, int position) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.view_parties_match_item, parent, false);
		
		BucketViewHolder bucketHolder = new BucketViewHolder();
		ViewHolder vh1 = new ViewHolder();
		
		// Each of the three images gets a third of the screen width minus padding, and its height
		// keeps the 625:875 proportion. With a 720 px screen and 20 px padding: 680 / 3 = 226
		// after truncation, ratio 0.3616, height 316.
		int padding = GeneralUtils.convertDipToPixels(10);
		float thumImageWidthOrg = 625, thumImageHeightOrg = 875;
		float screenWidth = GeneralUtils.getScreenSize()[0] - padding*2;
		// ImageView
		int imageWidth = (int) (screenWidth/3f);
		float imageRatio = imageWidth/thumImageWidthOrg;
		int imageHeight = (int) (thumImageHeightOrg * imageRatio);
		vh1.layout = (RelativeLayout) view.findViewById(R.id.party_layout);
		// The row root gets list-level params. Padding is set on three sides, with none at the
		// bottom.
		vh1.layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		vh1.layout.setPadding(padding, padding, padding, 0);
		vh1.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
		// The strip spans the padded width and is one image tall, centred. Here -1 marks the rule
		// as on.
		RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams((int) screenWidth, imageHeight);
		itemLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		vh1.itemLayout.setLayoutParams(itemLayoutParams);
		vh1.imageArr = new ArrayList<ImageView>();
		// Three slots are always created, and bindView relies on indexes 0 to 2 existing.
		for (int i = 0; i < 3; i++) {
			ImageView imageView = new ImageView(ctx);
			imageView.setImageBitmap(null);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			imageLayoutParams.weight = 1f;
			vh1.imageArr.add(imageView);
			vh1.itemLayout.addView(imageView, imageLayoutParams);
		}
		// TextView
		vh1.titleTxt = (TextView) view.findViewById(R.id.party_title);
		// The title is made as tall as the thumbnails, so it lines up with the strip.
		RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) vh1.titleTxt.getLayoutParams();
		paramsText.height = imageHeight;
		vh1.titleTxt.requestLayout();
		
		bucketHolder.viewItems.add(vh1);
		view.setTag(bucketHolder);
		return view;
	}
	
	// bindView
	private void bindView(ViewHolder viewHolder, HashMap<String, Object> data, int position) {
		if (viewHolder.data!=null && viewHolder.data==data) {
			return; // we've just avoided calling setText() with the same value
		} else {
			// Unlike the party adapter, the map is remembered even when it has no posts, so
			// rebinding the same map is always skipped.
			viewHolder.data = data;
			
			// A missing "tag" gives null, which the concatenation below shows as "#null". A value
			// of another type throws ClassCastException.
			final String tag = (String)data.get("tag");
			// Title
			viewHolder.titleTxt.setText("#"+tag);
			viewHolder.itemLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.OnItemClick(tag);
				}
			});
			// Looks
			for (int i=0; i<3; i++) {
				viewHolder.imageArr.get(i).setImageBitmap(null);
			}
			// This is an unchecked cast. An absent "list" yields null and leaves all three slots
			// empty.
			ArrayList<PostItem> postList = (ArrayList<PostItem>)data.get("list");
			if (postList!=null && postList.size()>0) {
				// Only the first three posts are shown, and fewer slots are filled when the list
				// is shorter.
				for (int i=0; i<Math.min(3, postList.size()); i++) {
					String imageUrl = postList.get(i).getPostThumbnailPath();
					ImageView imageView = viewHolder.imageArr.get(i);
					imageView.setImageBitmap(null);
					imageDownloader.download(imageUrl, imageView, null, handler);
				}
			}
		}
	}
	
	// -------------------------------- ListAdapter ---------------------------------------
	@Override
	public int getCount() {
		return (this.elements != null)?this.elements.size():0;
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return this.elements.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// getView
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		if (null == itemView || itemView.getTag() == null) {
			itemView = newView(parent, position);
		}
		
		BucketViewHolder bucketHolder = (BucketViewHolder) itemView.getTag();
		ViewHolder viewHolder = bucketHolder.viewItems.get(0);
		// The cast only restates the element type.
		HashMap<String, Object> data = (HashMap<String, Object>) this.elements.get(position);
		bindView(viewHolder, data, position);
		
		return itemView;
	}
	

}
