package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;

import com.weldevan.tickalook.R;

/**
 * The header screens place above their lists (R.id.xlistview_header): a spinning circle, hidden
 * until a list opens it.
 */
public class XListViewHiddenHeader extends XListViewHeader {

	public XListViewHiddenHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.xlistview_hidden_header;
	}
}
