/*
 * Text view that sets its typeface at construction. It loads the tal.otf asset, and only if that
 * load throws does it load the font file named by the first CustomFontTxtView attribute.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weldevan.tickalook.R;

public class IconTextView extends TextView {

	  
	 public IconTextView(Context context) {
		  super(context); 
		  setCustomFont(context, null);
	 }

	 public IconTextView(Context context, AttributeSet attrs) {  
		  super(context, attrs);
		  setCustomFont(context, attrs);
	 }

	 public IconTextView(Context context, AttributeSet attrs, int defStyle) {  
		  super(context, attrs, defStyle); 
		  setCustomFont(context, attrs);
	 }  

	 private void setCustomFont(Context ctx, AttributeSet attrs) {
	  Typeface tf = null;
	  try
	  {
		  tf  = Typeface.createFromAsset(ctx.getAssets(), "tal.otf");
	  } catch (Exception e) {
		  // On this fallback path, a missing attribute leaves tf null, so setTypeface receives
		  // null and the view keeps the default typeface.
		  TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTxtView);
		  String customFont = a.getString(0);
		  if (customFont != null) {
			  tf  = Typeface.createFromAsset(ctx.getAssets(), customFont);
		  }
		  a.recycle();
	  }
	  setTypeface(tf);
	 }
}
