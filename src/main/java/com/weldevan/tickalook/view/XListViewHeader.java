package com.weldevan.tickalook.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.weldevan.tickalook.R;

/**
 * Pull-to-refresh header that XListView opens while the user pulls. It is 0 px high at rest and
 * sits outside the list, so one header can serve several lists.
 */
public class XListViewHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	/** Height in px (60dp) held while refreshing. A pull released past it starts a refresh. */
	public final static int REFRESHING_STATE_HEADER_HEIGHT = (int) (60 * Resources.getSystem().getDisplayMetrics().density);

	private View content;

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		content = LayoutInflater.from(context).inflate(getLayoutId(), this, false);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setState(STATE_NORMAL);
	}

	/** The layout shown inside the header. */
	protected int getLayoutId() {
		return R.layout.xlistview_normal_header;
	}

	public void setVisiableHeight(int height) {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = Math.max(height, 0);
		content.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return content.getLayoutParams().height;
	}

	/**
	 * Normal and ready show the pull arrow (turned up when a release would refresh), refreshing
	 * shows the spinner. A layout without those views is left as it is.
	 */
	public void setState(int state) {
		View arrow = content.findViewById(R.id.reload_view);
		View progress = content.findViewById(R.id.progressBar1);
		if (arrow != null) {
			arrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
			arrow.setRotation(state == STATE_READY ? 180 : 0);
		}
		if (progress != null) {
			progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
