/*
 * Builds a row of equally weighted buttons from a string array and uses it as a single-choice
 * menu. The array constructor works out a column width. init then creates each button, measures
 * its label and shrinks one shared text size until the widest label fits that column. A click
 * marks that button selected, recolours the others and reports the index to the listener, unless
 * selection is blocked. Only the array constructor sets the fields the other methods read.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.util.ArrayList;

public class HorizontalMenuView extends LinearLayout {

	private String[] menuArr;
	private ArrayList<Button> btnList;
	/**
	 * Measured pixel width of each label's text, indexed like menuArr; getMaxIndex reads it to
	 * find the label that sets the shared text size.
	 */
	private int[] widthArr;
	/**
	 * Pixel width that each label's text must fit inside.
	 */
	private int columnWidth;
	private final int btnMargin = GeneralUtils.convertDipToPixels(8);
	private OnMenuItemSelectedListener listener;
	private boolean isBlockSelectMenu;

	public interface OnMenuItemSelectedListener {
		public void onMenuItemSelected(int index);
	}

	public HorizontalMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalMenuView(Context context, String[] menuArr,
			float screenWidth, OnMenuItemSelectedListener listener) {
		super(context);
		this.menuArr = menuArr;
		this.listener = listener;
		btnList = new ArrayList<Button>();
		widthArr = new int[menuArr.length];
		// Each button is charged a margin on both sides. For example, 1080 px across 3 items with
		// 24 px margins leaves 1080 − 144 = 936 px, so columnWidth is 312.
		float width = screenWidth - (btnMargin * 2 * menuArr.length);
		columnWidth = (int) (width / menuArr.length);
		init();
	}

	private void init() {
		setBackground(getDrawable(R.drawable.listview_border));
		setOrientation(LinearLayout.HORIZONTAL);
		setDividerDrawable(getDrawable(R.drawable.black_divider_horizontal));
		setShowDividers(SHOW_DIVIDER_MIDDLE);

		for (int i = 0; i < this.menuArr.length; i++) {
			// init menu btn
			Button btn = this.initMenuButton(i, this.menuArr[i]);
			// get text width
			this.addView(btn);
			Rect bounds = new Rect();
			Paint textPaint = btn.getPaint();
			textPaint.getTextBounds(btn.getText().toString(), 0, btn.getText()
					.length(), bounds);
			int width = bounds.width();
			widthArr[i] = width;
		}
		this.getMinTextSize();
	}

	/**
	 * Shrinks the widest label's text size one pixel at a time until its bounds fit columnWidth.
	 * It then applies that size to every button so all labels match.
	 */
	public void getMinTextSize() {
		int maxBtnIndex = this.getMaxIndex();
		Button btn = this.btnList.get(maxBtnIndex);
		Paint paint = new Paint();
		Rect bounds = new Rect();
		paint.setTypeface(btn.getTypeface());
		float textSize = btn.getTextSize();
		paint.setTextSize(textSize);
		String text = btn.getText().toString();
		paint.getTextBounds(text, 0, text.length(), bounds);
		while (bounds.width() > columnWidth) {
			textSize--;
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), bounds);
		}
		// The applied size never goes below 9 px, even when the loop went lower.
		textSize = Math.max(9, textSize);
		this.setBtnTextSize(textSize);
	}

	public void setBtnTextSize(float textSize) {
		for (int i = 0; i < btnList.size(); i++) {
			this.btnList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (textSize));
		}
	}

	/**
	 * Returns the first index of the largest width, so a tie keeps the earlier index. An empty
	 * widthArr throws at index 0.
	 */
	public int getMaxIndex() {
		int maxIndex = 0;
		int maxValue = this.widthArr[maxIndex];
		for (int i = 0; i < this.widthArr.length; i++) {
			if (this.widthArr[i] > maxValue) {
				maxValue = this.widthArr[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	public String getMenuItemNamec(int position) {
		return this.menuArr == null ? "" : this.menuArr[position];
	}

	/**
	 * Weight 1 makes every button take an equal share of the row. The click handler captures index
	 * and ignores clicks while isBlockSelectMenu is true.
	 */
	private Button initMenuButton(final int index, String menuTxt) {
		int padding = GeneralUtils.convertDipToPixels(10);

		Button btn = new Button(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1f;
		params.gravity = Gravity.CENTER;
		btn.setLayoutParams(params);
		btn.setBackground(getDrawable(R.drawable.tick_toggle_selector));
		btn.setPadding(0, padding, 0, padding);
		btn.setText(menuTxt);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"LubalinGraph.ttf");
		btn.setTypeface(tf);
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(getColor(R.color.black));

		btnList.add(btn);

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isBlockSelectMenu)
					setMenuItemSelected(index);
			}
		});

		return btn;
	}

	/**
	 * The listener fires only when index matches a button, and it fires before that button is
	 * styled. An out-of-range index just deselects every button. Calling this method directly
	 * skips the block flag.
	 */
	public void setMenuItemSelected(int index) {
		for (int i = 0; i < this.btnList.size(); i++) {
			if (index == i) {
				listener.onMenuItemSelected(index);
				this.btnList.get(i).setSelected(true);
				this.btnList.get(i).setTextColor(getColor(R.color.white));
			} else {
				this.btnList.get(i).setSelected(false);
				this.btnList.get(i).setTextColor(getColor(R.color.black));
			}
		}
	}

	public void blockMenuSelect(boolean isBlockSelectMenu) {
		this.isBlockSelectMenu = isBlockSelectMenu;
	}

	private int getColor(int color) {
		return this.getContext().getResources().getColor(color);
	}

	private Drawable getDrawable(int drawable) {
		return this.getContext().getResources().getDrawable(drawable);
	}
}
