/*
 * Button that loads a custom font and switches between two colour and text resources for an on and
 * an off state, optionally telling a ToggleListener.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.weldevan.tickalook.R;

/*處理按鈕Text轉換狀態*/
public class ToggleButton extends Button {
	private ToggleListener listener;

	public void setListener(ToggleListener listener) {
		this.listener = listener;
	}
	
	public interface ToggleListener{
		public void toggleON();
		public void toggleOFF();
	}
	
	/**
	 * No attributes reach this constructor, so no custom font is set.
	 */
	public ToggleButton(Context context) {
		super(context);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}
	
	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		
		Typeface tf = null;
		try {
			// Bold typefaces get the bold asset. If loading fails, the font named by the first
			// CustomFontTxtView attribute is used instead, and with none set tf stays null.
			if(getTypeface()!=null  && getTypeface().getStyle() == Typeface.BOLD){
				tf = Typeface.createFromAsset(ctx.getAssets(), "LubalinGraphBold.otf");
			}else{
				tf = Typeface.createFromAsset(ctx.getAssets(), "LubalinGraph.otf");
			}			
		} catch (Exception e) {
			TypedArray a = ctx.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTxtView);
			String customFont = a.getString(0);
			if (null != customFont)
				tf = Typeface.createFromAsset(ctx.getAssets(), customFont);
			a.recycle();
		}
	
		setTypeface(tf);
	}
	
	public void toggle(boolean isToggle, int[] textColorArr, int[] textStringArr) {
		// Index 0 of each resource-id array is used when on and index 1 when off; the listener is
		// not called.
		int textColor 	= (isToggle?textColorArr[0]	:textColorArr[1]	);
		int textString 	= (isToggle?textStringArr[0]:textStringArr[1]	);
		
		this.setSelected(isToggle);
		this.setTextColor(getContext().getResources().getColor(textColor));
		this.setText(getContext().getString(textString));	
	}
	
	public void onClickToggle(boolean isToggle, int[] textColorArr, int[] textStringArr) {
		int textColor 	= (isToggle?textColorArr[0]	:textColorArr[1]	);
		int textString 	= (isToggle?textStringArr[0]:textStringArr[1]	);
		// The listener is called before the look changes and must already be set, since it is used
		// without a null check.
		if(isToggle){
			listener.toggleON();
		}else{
			listener.toggleOFF();
		}
		
		this.setSelected(isToggle);
		this.setTextColor(getContext().getResources().getColor(textColor));
		this.setText(getContext().getString(textString));
		
	}
}
