/*
 * Shows one text row per string. The adapter keeps the given list itself, not a copy, so later
 * edits to that list appear after notifyDataSetChanged.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldevan.tickalook.R;

import java.util.List;

/**
 * One line of centred text per string, in view_list_txt_item rows. A row height of zero or less
 * keeps the layout's height.
 */
public class ListTextAdapter extends BaseAdapter {
	private Activity ctx;
	private List<String> list;
	/**
	 * Set as a pixel height on the text view's layout params once, when a row is inflated.
	 */
	private int itemHeight;

	public ListTextAdapter(Activity ctx, List<String> list, int itemHeight) {
		this.ctx = ctx;
		this.list = list;
		this.itemHeight = itemHeight;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Height and gravity are set only on a freshly inflated row. A recycled convertView
		// already has them, so only its text is replaced.
		if (convertView == null) {
			// Passing parent with attachToRoot false gives the row layout params suited to the
			// list without adding it to the parent.
			convertView = ctx.getLayoutInflater().inflate(R.layout.view_list_txt_item, parent, false);
			TextView txt = (TextView) convertView.findViewById(R.id.item_txt);
			if (itemHeight > 0) {
				txt.getLayoutParams().height = itemHeight;
			}
			txt.setGravity(Gravity.CENTER);
		}
		((TextView) convertView.findViewById(R.id.item_txt)).setText(list.get(position));
		return convertView;
	}
}
