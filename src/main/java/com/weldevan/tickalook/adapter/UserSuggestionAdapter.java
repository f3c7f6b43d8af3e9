package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each element is read as [0] member id, [1] display name, [2] image path. Arrays shorter than
 * three entries cannot be bound.
 */
public class UserSuggestionAdapter extends BucketListAdapter<String[]> {
	
	private CallBack listener;
	
	public UserSuggestionAdapter(Activity context, List<String[]> data, CallBack listener) {
		super(context, data);
		
		this.listener = listener;
	}
	
	/**
	 * Insert new objects to the collection
	 * 
	 * @param moreData New collection
	 */
	@Override
	public void setElements(List<String[]> moreData) {
		// New items are appended to the current ones. A null list is ignored without notifying.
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
	 * 
	 * @param parent The parent ViewGroup
	 * @param position The position of the object
	 * 
	 * @return The new created view
	 */
	private View newView(ViewGroup parent, int position) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_txt_item, parent, false);

		BucketViewHolder bucketHolder = new BucketViewHolder();
		ViewHolder views = new ViewHolder();
		
		// The divider and picture container are made visible for every suggestion row.
		itemView.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.users_pic_layout).setVisibility(View.VISIBLE);

		views.userImage = (RoundedImageView) itemView.findViewById(R.id.users_pic);
		
		views.displayName = (TextView)itemView.findViewById(R.id.item_txt);
		views.displayName.setPadding(GeneralUtils.convertDipToPixels(20), GeneralUtils.convertDipToPixels(10), GeneralUtils.convertDipToPixels(20), GeneralUtils.convertDipToPixels(10));
		
		bucketHolder.viewItems.add(views);
		itemView.setTag(bucketHolder);
		return itemView;
	}

	/**
	 * Bind view with data
	 * 
	 * @param views The existing view
	 * @param data Data to assign to the view
	 * @param position The position of the object
	 */
	private void bindView(ViewHolder views, final String[] data, int position) {
		// Comparison is by array reference. The same array skips rebinding, while a new array with
		// equal contents is rebound.
		if (views.data == null || views.data != data) {
			views.data = data;
			
			final String memberId = data[0];
			final String displayName = data[1];
			final String imagePath = data[2];
			
			// image
			views.userImage.setImageBitmap(null);
			new GeneralUtils.DownloadImage().execute(imagePath, views.userImage, memberId);
			views.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.toUserProfile(memberId);
				}
			});
			
			// name
			views.displayName.setText(displayName);
			
			views.displayName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection passes only id and display name, not the image path.
					listener.memberSelected(new String[] {memberId, displayName} );
				}
			});
		}
	}

	/**
	 * Call to return a view on demand
	 * 
	 * @param position The position of the object
	 * @param convertView The exiting view, to be updated
	 * @param parent The parent ViewGroup
	 * 
	 * @return A view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A convertView without a holder tag is replaced by a freshly inflated view.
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
		return elements != null ? elements.size() : 0;
	}

	@Override
	public String[] getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and change whenever elements are added or cleared.
		return position;
	}

	class ViewHolder {
		public RoundedImageView userImage;
		public TextView displayName;
		public String[] data;
	}

	class BucketViewHolder {
		ArrayList<ViewHolder> viewItems = new ArrayList<ViewHolder>();
	}
	
    public interface CallBack {
        public void memberSelected(String[] member);
        public void toUserProfile(String memberId);
    }
}
