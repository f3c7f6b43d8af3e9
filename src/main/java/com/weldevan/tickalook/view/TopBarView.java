/*
 * Builds a title bar with a left button slot, a centered title with an optional arrow glyph, and a
 * right button slot. init must run first: it finds the child containers, adds the arrow once, and
 * on the root's next layout pass pins the three slots to the left, center and right. setLeftBtn
 * and setRightBtn switch each slot between an image, a text label and an icon, or none, and move
 * the click listener to whichever child they show. setMenu needs init's arrow and titleView, and
 * it sets titleTxt, which setMenuTitle depends on.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

public class TopBarView extends RelativeLayout {
	public static enum ButtonMode {
		ImageBtn, IconBtn, TextBtn, Null
	};
	
	public static enum MenuMode {
		Menu, Text
	};
	
	public interface OnClickListener {
		void OnMenuBtnClicked();
	}
	
	private RelativeLayout leftBtn;
	private RelativeLayout titleView;
	private RelativeLayout rightBtn;
	private RelativeLayout titleSubview;
	private TextView titleTxt;
	
	/**
	 * Receives title taps in Menu mode; it is set only by init.
	 */
	private TopBarView.OnClickListener listener;
	private IconTextView arrow;
	
	public TopBarView(Context context) {
		super(context);
	}
	
	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Calling this again is allowed: the null check on arrow keeps a second arrow from being added
	 * to titleSubview.
	 */
	public void init(final View rootLayout, TopBarView.OnClickListener listener) {
		this.listener = listener;
		
		leftBtn = (RelativeLayout) findViewById(R.id.left_btn);
		titleView = (RelativeLayout) findViewById(R.id.title_view);
		rightBtn = (RelativeLayout) findViewById(R.id.right_btn);
		titleSubview = (RelativeLayout) findViewById(R.id.title_subview);
		if (arrow == null) {
			arrow = new IconTextView(getContext());
			arrow.setText(getContext().getString(R.string.arrow_down_icon));
			arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			arrow.setTextColor(Color.WHITE);
			titleSubview.addView(arrow);
		}
		
		// The listener removes itself on its first callback, so the layout params below are
		// applied once per init call.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The subview fills the whole title container.
				RelativeLayout.LayoutParams subViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				titleSubview.setLayoutParams(subViewParams);
				LayoutParams leftBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				leftBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				// The title is centered on the whole bar, not on the space between the buttons, so
				// its position does not depend on the button widths.
				LayoutParams titleViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				titleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				LayoutParams rightBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				rightBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				
				leftBtn.setLayoutParams(leftBtnParams);
				titleView.setLayoutParams(titleViewParams);
				rightBtn.setLayoutParams(rightBtnParams);
			}
		});
	}
	
	/**
	 * The mode fixes the type of value: ImageBtn needs an Integer drawable resource id, IconBtn an
	 * Integer string resource id, TextBtn any object, shown through toString, and Null ignores it.
	 * A value of the wrong type throws ClassCastException, and a null value throws
	 * NullPointerException in TextBtn mode.
	 */
	public void setLeftBtn(ButtonMode mode, Object value, View.OnClickListener onClickListener) {
		ImageView image = (ImageView) findViewById(R.id.left_btn_image);
		TextView txt = (TextView) findViewById(R.id.left_btn_txt);
		IconTextView iconTxt = (IconTextView) findViewById(R.id.left_btn_icon);
		// The icon colour is set on every call, whatever the mode.
		iconTxt.setTextColor(Color.WHITE);
		
		switch (mode) {
			case ImageBtn:
				image.setImageDrawable(getContext().getResources().getDrawable((Integer) value));
				image.setBackgroundColor(Color.TRANSPARENT);
				image.setVisibility(View.VISIBLE);
				image.setOnClickListener(onClickListener);
				// Each branch also takes the listener off the two hidden children, so a listener
				// from an earlier mode is not kept on a view that is now gone.
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
			
			case IconBtn:
				iconTxt.setText(getContext().getString((Integer) value));
				// The left icon hugs the left edge; setRightBtn uses RIGHT for its icon.
				iconTxt.setGravity(Gravity.LEFT);
				iconTxt.setVisibility(View.VISIBLE);
				iconTxt.setOnClickListener(onClickListener);
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				break;
			
			case TextBtn:
				txt.setText(value.toString());
				txt.setGravity(Gravity.CENTER);
				txt.setVisibility(View.VISIBLE);
				txt.setOnClickListener(onClickListener);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
			
			case Null:
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * The arrow is placed right of the title text with its bottom aligned to the text. It is only
	 * shown in Menu mode.
	 */
	public void setMenu(MenuMode mode, String title) {
		titleTxt = (TextView) findViewById(R.id.title_view_txt);
		titleTxt.setText(title);
		titleTxt.setGravity(Gravity.CENTER);
		titleTxt.setVisibility(View.VISIBLE);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, titleTxt.getId());
		params.addRule(RelativeLayout.ALIGN_BOTTOM, titleTxt.getId());
		arrow.setLayoutParams(params);
		switch (mode) {
			case Menu:
				arrow.setVisibility(View.VISIBLE);
				// The right padding in Menu mode leaves a gap between the text and the arrow; Text
				// mode sets it back to zero.
				titleTxt.setPadding(0, 0, GeneralUtils.convertDipToPixels(5), 0);
				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener passed to init is called here, so a null listener fails on
						// tap, not when it is set.
						listener.OnMenuBtnClicked();
					}
				});
				break;
			case Text:
				arrow.setVisibility(View.GONE);
				titleTxt.setPadding(0, 0, 0, 0);
				// Removing the listener makes the title stop responding to taps when it switches
				// back from Menu mode.
				titleView.setOnClickListener(null);
				break;
		}
		
	}
	
	/**
	 * titleTxt is assigned only in setMenu, so calling this first throws NullPointerException.
	 */
	public void setMenuTitle(String title) {
		titleTxt.setText(title);
	}
	
	/**
	 * This swaps the arrow glyph between its up and down strings. Before init there is no arrow,
	 * and the call does nothing.
	 */
	public void setMenuArrow(boolean isUp) {
		if (arrow != null) {
			arrow.setText(getContext().getString(isUp ? R.string.arrow_up_icon : R.string.arrow_down_icon));
		}
	}
	
	/**
	 * This works like setLeftBtn but on the right-side children, with the icon gravity set to
	 * RIGHT.
	 */
	public void setRightBtn(ButtonMode mode, Object value, View.OnClickListener onClickListener) {
		ImageView image = (ImageView) findViewById(R.id.right_btn_image);
		TextView txt = (TextView) findViewById(R.id.right_btn_txt);
		IconTextView iconTxt = (IconTextView) findViewById(R.id.right_btn_icon);
		iconTxt.setTextColor(Color.WHITE);
		
		switch (mode) {
			case ImageBtn:
				image.setImageDrawable(getContext().getResources().getDrawable((Integer) value));
				image.setBackgroundColor(Color.TRANSPARENT);
				image.setVisibility(View.VISIBLE);
				image.setOnClickListener(onClickListener);
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
			
			case IconBtn:
				iconTxt.setText(getContext().getString((Integer) value));
				iconTxt.setGravity(Gravity.RIGHT);
				iconTxt.setVisibility(View.VISIBLE);
				iconTxt.setOnClickListener(onClickListener);
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				break;
			
			case TextBtn:
				txt.setText(value.toString());
				txt.setGravity(Gravity.CENTER);
				txt.setVisibility(View.VISIBLE);
				txt.setOnClickListener(onClickListener);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
			
			case Null:
				txt.setOnClickListener(null);
				txt.setVisibility(View.GONE);
				image.setOnClickListener(null);
				image.setVisibility(View.GONE);
				iconTxt.setOnClickListener(null);
				iconTxt.setVisibility(View.GONE);
				break;
		}
	}
	
}
