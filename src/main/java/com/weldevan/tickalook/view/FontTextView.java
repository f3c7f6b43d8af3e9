package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weldevan.tickalook.R;

/**
 * TextView in the font named by the customFont attribute, or else LubalinGraph (LubalinGraphBold
 * for bold text), as ToggleButton uses.
 */
public class FontTextView extends TextView {

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(this, attrs);
	}

	/**
	 * Shared with FontButton. A font that fails to load leaves the view on its default font.
	 */
	static void setCustomFont(TextView view, AttributeSet attrs) {
		Context ctx = view.getContext();
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTxtView);
		String customFont = a.getString(R.styleable.CustomFontTxtView_customFont);
		a.recycle();
		if (customFont == null) {
			Typeface current = view.getTypeface();
			customFont = (current != null && current.isBold()) ? "LubalinGraphBold.otf" : "LubalinGraph.otf";
		}
		try {
			view.setTypeface(Typeface.createFromAsset(ctx.getAssets(), customFont));
		} catch (Exception e) {
			// No such asset: the default font stays.
		}
	}
}
