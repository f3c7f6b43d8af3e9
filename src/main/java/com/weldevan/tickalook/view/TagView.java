/*
 * Draws a product tag as a horizontal bubble: a background drawable plus a brand-name label
 * inflated from a layout, with one look for each of two pointing directions. An optional TagItem
 * mirrors the brand name, item id, name, link, colour and direction, and the setters write through
 * to it when it is present. setState and toggleState show or hide the view with an optional 300 ms
 * fade. flipTagView switches direction in place by swapping the background, gravity and padding.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.GeneralUtils;

public class TagView extends LinearLayout {

	public static enum Orientation {
		Left_To_Right, Right_To_Left
	}

	public static enum State {
		Hidden, Show
	}

	private TextView brandNameView;

	private Orientation currentOrientation;

	private TagItem tagItem;

	/**
	 * Starts null, so toggleState does nothing until setState has run once.
	 */
	private TagView.State state;

	/**
	 * Does nothing when the state is unchanged; the new state is stored at once, even while a fade
	 * is still running.
	 */
	public void setState(TagView.State state, boolean animated) {
		if (this.state != state) {
			switch (state) {
				case Hidden:
					if(animated){
						Animation anim = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
						anim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The view turns invisible only when the fade-out ends, so the
								// fade stays visible.
								setVisibility(View.INVISIBLE);
							}
						});
						anim.setDuration(300);
						startAnimation(anim);
					}else{
						requestLayout();
						setVisibility(View.INVISIBLE);
					}		
					break;
				case Show:
					if(animated){
						Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
						
						anim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								setVisibility(View.VISIBLE);
							}
						});
						anim.setDuration(300);
						// Made visible before the fade-in starts, since an invisible view would
						// not draw the animation.
						setVisibility(View.VISIBLE);
						startAnimation(anim);
					}else{
						requestLayout();
						setVisibility(View.VISIBLE);
					}
			}
			this.state = state;
		}
	}

	public TagView(Context context) {
		this(context, Orientation.Left_To_Right);
	}

	public TagView(Context context, TagView.Orientation orientation) {
		this(context, orientation, null);
	}

	public TagView(Context context, TagView.Orientation orientation, TagItem tagItem) {
		super(context, null);
		init(context, orientation, tagItem);
	}

	private void init(Context context, TagView.Orientation orientation, TagItem tagItem) {
		this.currentOrientation = orientation;
		this.tagItem = tagItem;
		// Must run before setBrandName, because it inflates the label layout and sets
		// brandNameView.
		this.setOrientation((this.currentOrientation));
		if (tagItem != null) {
			setBrandName(tagItem.getBrandName());
			setItemId(tagItem.getItemId());
			setItemName(tagItem.getItemName());
			setTagColor(tagItem.getColorCode());
		}

	}

	public void toggleState(boolean animated) {
		if (state == State.Hidden) {
			setState(State.Show, animated);
		}else if(state == State.Show){
			setState(State.Hidden, animated);
		}
	}

	public TextView getTextView() {
		return this.brandNameView;
	}

	public int getTagWidth() {
		// Intrinsic width of the background; a background that is not a NinePatchDrawable makes
		// the cast throw ClassCastException.
		return ((NinePatchDrawable) getBackground()).getIntrinsicWidth();
	}

	public TagItem getTagItem() {
		return this.tagItem;
	}

	/**
	 * The label is updated even when there is no TagItem.
	 */
	public void setBrandName(String brandName) {
		this.brandNameView.setText(brandName);
		if (tagItem != null) {
			this.tagItem.setBrandName(brandName);
		}
	}

	public void setItemId(int itemId) {
		if (tagItem != null) {
			this.tagItem.setItemId(itemId);
		}
	}

	public void setItemName(String itemName) {
		if (tagItem != null) {
			this.tagItem.setItemName(itemName);
		}
	}

	public void setItemLink(String itemLink) {
		if (tagItem != null) {
			this.tagItem.setItemLink(itemLink);
		}
	}

	public String getBrandName() {
		return this.brandNameView.getText().toString();
	}

	public void setTagColor(String tagColor) {
		if (tagItem != null) {
			tagItem.setColorCode(tagColor);
		}
	}

	/**
	 * Overloads LinearLayout.setOrientation(int) and sets the tag direction, not the layout axis.
	 * Each call inflates that direction's layout into this view, while flipTagView only restyles
	 * the existing one.
	 */
	public void setOrientation(Orientation orientation) {
		this.currentOrientation = orientation;
		if (tagItem != null) {
			tagItem.setTagOrientation(orientation);
		}
		if (orientation == Orientation.Left_To_Right) {
			this.setBackgroundResource(R.drawable.upload_tag_bg);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			((LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tag, this);
			setTextPadding(new int[] { 0, 0 });
		} else {
			setBackgroundResource(R.drawable.upload_tag_bg_flip);
			this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tag_flip, this);
			// Right-to-left leaves 5dp on the label's left side.
			setTextPadding(new int[] { GeneralUtils.convertDipToPixels(5.0F), 0 });
		}
	}

	private void setTextPadding(int[] padding) {
		// Looks up the label again on every call and takes left and right padding from padding[0]
		// and padding[1].
		this.brandNameView = (TextView) findViewById(R.id.brand_name);
		this.brandNameView.setPadding(padding[0], 0, padding[1], 0);
	}

	public Orientation getTagOrientation() {
		return this.currentOrientation;
	}

	public int flipTagView() {
		int offset = 0;
		if (this.currentOrientation == Orientation.Left_To_Right) {
			this.currentOrientation = Orientation.Right_To_Left;
			this.setBackgroundResource(R.drawable.upload_tag_bg_flip);
			this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// Returns 10dp in pixels when turning to right-to-left, and 0 when turning back.
			offset = GeneralUtils.convertDipToPixels(10.0F);
			setTextPadding(new int[] { GeneralUtils.convertDipToPixels(5.0F), 0 });
		} else {
			this.currentOrientation = Orientation.Left_To_Right;
			this.setBackgroundResource(R.drawable.upload_tag_bg);
			this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			setTextPadding(new int[] { 0, 0 });
		}

		if (tagItem != null) {
			this.tagItem.setTagOrientation(this.currentOrientation);
		}
		return offset;
	}

}
