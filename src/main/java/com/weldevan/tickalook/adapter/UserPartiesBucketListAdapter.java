package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter used to display Parties in a 1-column ListView
 * The layout of each item inflated from a XML resource bundle
 */
public class UserPartiesBucketListAdapter extends BucketListAdapter<HLPartiesDetail> {

	private Listener listener;
	
	private ImageDownloader imageDownloader;
	private Handler handler;
	
	// Constructor
	public UserPartiesBucketListAdapter(Activity context, List<HLPartiesDetail> data, Listener listener) {
		super(context, data);
		
		this.listener = listener;

		imageDownloader = GeneralUtils.imageDownloader;
		// The handler binds to the constructing thread's Looper and is handed to every download,
		// so that thread must have a Looper.
		handler = new Handler();
	}
	
	/**
	 * Insert new objects to the collection
	 * @param moreData New collection
	 */
	@Override
	public void setElements(List<HLPartiesDetail> moreData) {
		// New items are appended, never replacing existing ones. A null list is ignored and does
		// not notify.
		if(moreData != null) {
	    	this.elements.addAll(moreData);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Delete all objects in the collection
	 */
	public void clearAll() {
		this.elements.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Create a new view
	 * @param parent The parent ViewGroup
	 * @param position The position of the object
	 * @return The new created view
	 */
	private View newView(ViewGroup parent, int position) {

		View itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.view_profile_parties_item, parent, false);
		BucketViewHolder bucketHolder = new BucketViewHolder();
		ViewHolder views = new ViewHolder();

		final int margin = GeneralUtils.convertDipToPixels(10);
		// The image fills the screen width and keeps a 960:538 ratio. For example, a 1080 px wide
		// screen gives scale 1.125 and height (int)(538 × 1.125) = 605.
		final float baseWidth = 960f;
		final float baseHeight = 538f;
		final int imageWidth = GeneralUtils.getScreenSize()[0];
		final float lookScale = imageWidth / baseWidth;
		final int imageHeight = (int)(baseHeight * lookScale);

		// party body layout
		LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.party_layout);
		((AbsListView.LayoutParams) layout.getLayoutParams()).width = imageWidth;
		layout.setPadding(margin, margin, margin, margin);
		layout.requestLayout();
		views.layout = layout;

		// party image
		ImageView partyImage = (ImageView) itemView.findViewById(R.id.party_image);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) partyImage.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		partyImage.requestLayout();
		views.partyImage = partyImage;

		// title
		views.titleTxt = (TextView) itemView.findViewById(R.id.title);
		
		// Each bucket holds exactly one holder, which getView reads at index 0.
		bucketHolder.viewItems.add(views);
		itemView.setTag(bucketHolder);
		return itemView;
	}

	/**
	 * Bind view with data
	 * @param views The existing view
	 * @param data Data to assign to the view
	 * @param position The position of the object
	 */
	private void bindView(ViewHolder views, final HLPartiesDetail data, int position) {
		// Comparison is by reference, so rebinding the same object skips the text, listener and
		// image download. An equal but distinct object is rebound.
		if (views.data == null || views.data != data) {
			views.data = data;
			
			// Values are copied into finals so the click listener reports this row's party id.
			final String partyId = String.valueOf(data.getHLPartyId());
			final String imagePath = data.getImagePath();
			final String title = data.getTitle();
			
			views.titleTxt.setText(title);
			
			views.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.OnItemClick(partyId);
				}
			});
			
			imageDownloader.download(imagePath, views.partyImage, null, handler);
		}
	}

	/**
	 * Call to return a view on demand
	 * @param position The position of the object
	 * @param convertView The exiting view, to be updated
	 * @param parent The parent ViewGroup
	 * @return A view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled view without a holder tag cannot be bound, so a fresh view is inflated
		// instead.
		if (convertView == null || convertView.getTag() == null) {
			view = newView(parent, position);
		} else {
			view = convertView;
		}

		BucketViewHolder bucketHolder = (BucketViewHolder) view.getTag();
		ViewHolder viewHolder = bucketHolder.viewItems.get(0);
		bindView(viewHolder, elements.get(position), position);

		return view;
	}

	@Override
	public int getCount() {
		// A null element list counts as empty.
		return elements != null ? elements.size() : 0;
	}

	@Override
	public HLPartiesDetail getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or cleared.
		return position;
	}

	class ViewHolder {
		public View layout;
		public ImageView partyImage;
		public TextView titleTxt;
		public HLPartiesDetail data;
	}

	class BucketViewHolder {
		ArrayList<ViewHolder> viewItems = new ArrayList<ViewHolder>();
	}
	
	public interface Listener {
		public void OnItemClick(String PartyId);
	}
}
