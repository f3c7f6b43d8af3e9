/*
 * Shows tag types in sections taken from a SectionedTags. Each section has a header tinted with
 * its header colour, and each row shows a type name and an icon glyph. Tapping a row sends the
 * handler a message with what set to 9 and a bundle holding the type's name and id. All sections
 * have headers of one view type.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.SectionedTags;
import com.weldevan.tickalook.view.SectionAdapter;

public class TagTypeListAdapter extends SectionAdapter {

	private Context context = null;
    private Typeface iconFont;
    private SectionedTags sectionedTags = null;
    private Handler handler;

	public TagTypeListAdapter(Context context, SectionedTags cells, Typeface iconFont, Handler handler) {
		super();
		this.context = context;
        this.handler = handler;
        this.iconFont = iconFont;

        // All lookups go through the SectionedTags built here from cells.
        this.sectionedTags = new SectionedTags(cells);
	}
	@Override
	public int numberOfSections() {
		return this.sectionedTags.getNumberOfHeaders();
	}

	@Override
	public int numberOfRows(int section) {
		return this.sectionedTags.getNumberOfItems(section);
	}

    @Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// Inflating with a null parent drops the layout root's params. The context must be an
			// Activity for the cast to work.
			view = ((Activity)context).getLayoutInflater().inflate(R.layout.view_tag_type_row, null);
		}

        TextView typeName = (TextView) view.findViewById(R.id.type_name);
        TextView typeIcon = (TextView) view.findViewById(R.id.type_icon);

        // A new holder is created and stored as the tag on every call, and the views are looked up
        // by id each time, because the tag is never read back here.
        ItemViewHolder itemViewHolder = new ItemViewHolder();
        itemViewHolder.typeName = typeName;
        itemViewHolder.typeIcon = typeIcon;
        view.setTag(itemViewHolder);

        final String name = sectionedTags.getItem(section, row).getName();
		typeName.setText(name);
        final int itemId = sectionedTags.getItem(section, row).getId();

        // With iconFont set, each row shows its own glyph from getFont. Without it, tal.otf is
        // loaded from assets on every row and every row shows the same placeholder icon.
        if (iconFont != null){
            typeIcon.setTypeface(iconFont);
            typeIcon.setText(sectionedTags.getItem(section, row).getFont());
        } else {
            typeIcon.setTypeface(Typeface.createFromAsset(context.getAssets(), "tal.otf"));
            typeIcon.setText(context.getString(R.string.tag_temp_icon));
        }

        // name and itemId are captured per binding, so a recycled view reports the row it
        // currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(name, itemId);
            }
        });

		return view;
	}

	private void typeSelected(String typeName, int id) {
		// Send the selected type to the handler
		Message msg = new Message();
		// The receiving handler tells a selection apart by what == 9, then reads
		// SELECTED_TYPE_NAME and SELECTED_TYPE_ID from the data bundle.
		msg.what = 9;
		Bundle data = new Bundle();
		data.putString("SELECTED_TYPE_NAME", typeName);
		data.putInt("SELECTED_TYPE_ID", id);

		msg.setData(data);
		// handler must be non-null. The message is handled on the handler's own thread.
		handler.sendMessage(msg);
	}

    @Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = ((Activity)context).getLayoutInflater().inflate(R.layout.view_tag_type_header, null);
		}

		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		String headerTxt = this.sectionedTags.getHeader(section);
		tvHeader.setText(headerTxt);
		// The header colour is looked up by header text and must be a string that Color.parseColor
		// accepts.
		tvHeader.setBackgroundColor(Color.parseColor(this.sectionedTags.getHeaderColor(headerTxt)));

		return view;
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		// Every section gets a header, all with the single header view type 0.
		return true;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	@Override
	public Object getRowItem(int section, int row) {
		return this.sectionedTags.getItem(section, row);
	}

	public class HeaderViewHolder {
		public TextView tvHeader = null;
	}
	
	public class ItemViewHolder {
		public TextView typeName;
        public TextView typeIcon;
        public int itemId;
	}
}
