package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the same font as FontTextView.
 */
public class FontButton extends Button {

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontTextView.setCustomFont(this, attrs);
	}
}
