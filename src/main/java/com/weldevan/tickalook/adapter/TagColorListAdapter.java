/*
 * Shows a colour swatch per list entry. Each row inflates view_color_item, sets the swatch height
 * to viewHeight and fills it with the colour parsed from the trimmed string.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.util.List;

/**
 * Shows one colour swatch per string. Each string, trimmed, must be accepted by
 * Color.parseColor, such as "#RRGGBB", or getView throws IllegalArgumentException.
 */
public class TagColorListAdapter extends ArrayAdapter<String> {
	private List<String> list;
    /**
     * Defaults to 30dp in pixels. The constructor replaces it only with a positive value, so
     * passing 0 keeps the 30dp default.
     */
    private int viewHeight = GeneralUtils.convertDipToPixels(30);
	
	public TagColorListAdapter(Context context, List<String> objects, int viewHeight) {
		super(context, 0, objects);
		list = objects;
		
		if(viewHeight > 0)
			this.viewHeight = viewHeight;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if(convertView == null)
			convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.view_color_item, parent, false);
		
		View colorView = convertView.findViewById(R.id.tag_color_view);
		// The swatch's parent in view_color_item must be a LinearLayout for this cast to work.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) colorView.getLayoutParams();
        params.height = viewHeight;
        colorView.setLayoutParams(params);

		String colorCode = list.get(position);
		colorView.setBackgroundColor(Color.parseColor(colorCode.trim()));
		
		return convertView;
	}
}
