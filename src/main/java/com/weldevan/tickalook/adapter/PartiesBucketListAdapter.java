/*
 * Shows each party as a row with a title above a strip of three equal image slots, filled from the
 * party's first posts. getView reuses a tagged row or builds one through newView, which sizes the
 * strip and its three ImageViews from the screen width. bindView then sets the title, wires the
 * click and starts up to three thumbnail downloads. A tap on the strip sends the party id, as a
 * string, and the party tag to the Listener. setElements appends to the inherited elements list,
 * clearAll empties it, and both refresh the list.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PartiesData;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class PartiesBucketListAdapter extends BucketListAdapter<PartiesData>{

	public interface Listener {
		void OnItemClick(String partyId, String tag);
	}
	private Listener listener;
	private ImageDownloader imageDownloader;
	private Handler handler;
	
	public PartiesBucketListAdapter(Activity context, List<PartiesData> list, Listener listener) {
		super(context, list);
		this.listener = listener;
		this.imageDownloader = GeneralUtils.imageDownloader;
		// The Handler binds to the constructing thread's looper and is passed to every thumbnail
		// download.
		this.handler = new Handler();
	}
	
	// setElements
	@Override
	public void setElements(List<PartiesData> elements) {
		// A null list is ignored. Items are appended, so clearAll must come first to replace the
		// contents.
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
		public PartiesData data;
	}
	
	class BucketViewHolder {
		ArrayList<ViewHolder> viewItems = new ArrayList<ViewHolder>();
	}

	// newView
	private View newView(ViewGroup parent, int position) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.view_party_list_item, parent, false);
		
		BucketViewHolder bucketHolder = new BucketViewHolder();
		ViewHolder vh1 = new ViewHolder();
		
		// Three images share the screen width minus padding on both sides, and their height keeps
		// the 625:875 proportion. With a 720 px screen and 20 px padding, the strip is 680 wide
		// and each image is 226 (truncated before the ratio), so the ratio is 0.3616 and the
		// height is 316.
		int padding = GeneralUtils.convertDipToPixels(10);
		float thumImageWidthOrg = 625, thumImageHeightOrg = 875;
		float screenWidth = GeneralUtils.getScreenSize()[0] - padding*2;
		// ImageView
		int imageWidth = (int) (screenWidth/3f);
		float imageRatio = imageWidth/thumImageWidthOrg;
		int imageHeight = (int) (thumImageHeightOrg * imageRatio);
		vh1.layout = (RelativeLayout) view.findViewById(R.id.party_layout);
		// The row root gets list-level params. Padding is set on the left, top and right only,
		// with none at the bottom.
		vh1.layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		vh1.layout.setPadding(padding, padding, padding, 0);
		vh1.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
		// The strip is exactly the padded screen width and one image tall, centred in the row. The
		// -1 is the value RelativeLayout uses for a rule that is on.
		RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams((int) screenWidth, imageHeight);
		itemLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		vh1.itemLayout.setLayoutParams(itemLayoutParams);
		vh1.imageArr = new ArrayList<ImageView>();
		// Exactly three slots are made, and bindView indexes 0 to 2 without checking the size.
		for (int i = 0; i < 3; i++) {
			ImageView imageView = new ImageView(ctx);
			imageView.setImageBitmap(null);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			// Weight 1 on each slot shares any spare strip width equally among the three.
			imageLayoutParams.weight = 1f;
			vh1.imageArr.add(imageView);
			vh1.itemLayout.addView(imageView, imageLayoutParams);
		}
		// TextView
		vh1.titleTxt = (TextView) view.findViewById(R.id.party_title);
		
		bucketHolder.viewItems.add(vh1);
		view.setTag(bucketHolder);
		return view;
	}
	
	// bindView
	private void bindView(ViewHolder viewHolder, PartiesData data, int position) {
		if (viewHolder.data!=null && viewHolder.data==data) {
			return; // we've just avoided calling setText() with the same value
		} else {
			ArrayList<PostItem> postList = data.getLookList();
				// Data is remembered only when the party has posts. A party with no posts stores
				// null, so the identity check above never matches it and it is bound again on
				// every getView.
				viewHolder.data = (postList!=null && postList.size()>0)? data : null;
				
				String partyIdStr = data.getPartyId();
				// A null or empty id becomes -1 and reaches the listener as "-1". A non-numeric id
				// makes Integer.valueOf throw NumberFormatException.
				int partyId = (TextUtils.isEmpty(partyIdStr))? -1 : Integer.valueOf(partyIdStr);
				final String partyTag = data.getTag();
				String partyName = data.getName();
				// Title
				viewHolder.titleTxt.setText(partyName);
				viewHolder.itemLayout.setOnClickListener(new PartyClickListener(String.valueOf(partyId), partyTag));
				// Looks
				for (int i=0; i<3; i++) {
					viewHolder.imageArr.get(i).setImageBitmap(null);
				}
				// At most three posts are loaded. A null list skips the loop, because the null
				// test is part of its condition.
				for (int i=0; postList!=null && i<Math.min(3, postList.size()); i++) {
					String imageUrl = postList.get(i).getPostThumbnailPath();
					ImageView imageView = viewHolder.imageArr.get(i);
					imageView.setImageBitmap(null);
					imageDownloader.download(imageUrl, imageView, null, handler);
				}
		}
	}
	
	// -------------------------------- ListAdapter ---------------------------------------
	@Override
	public int getCount() {
		return (this.elements != null)?this.elements.size():0;
	}
	
	@Override
	public PartiesData getItem(int position) {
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
		PartiesData data = (PartiesData) this.elements.get(position);
		bindView(viewHolder, data, position);
		
		return itemView;
	}
	
	
	/**
	 * The listener holds copies of the id and tag passed at bind time, so each row reports its own
	 * party.
	 */
	class PartyClickListener implements OnClickListener {
		private String partyId;
		private String partyTag;
		public PartyClickListener(String partyId, String partyTag) {
			this.partyId = partyId;
			this.partyTag = partyTag;
		}
		@Override
		public void onClick(View v) {
			listener.OnItemClick(this.partyId, this.partyTag);
		}
	}
}
