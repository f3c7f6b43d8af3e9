/*
 * Builds a suggestion panel that slides and fades in and out, listing entries from a refreshable
 * XListView. panelIsShow is the only visibility state: setMenuHeight gives the panel targetY
 * pixels of height when it is shown and 0 when hidden. Showing sets the height before animating;
 * hiding animates first and collapses the height when the animation ends. For paging, the list's
 * refresh and load-more callbacks set userPage and ask the listener for that page. The caller then
 * passes the rows to setElements and calls restoreLoadingStatus with the total count.
 */
package com.weldevan.tickalook.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.adapter.UserSuggestionAdapter;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.util.ArrayList;

public class UserSuggestionPanelView extends RelativeLayout implements XListView.IXListViewListener {
	/**
	 * This is the panel height used as the LayoutParams height while shown.
	 */
	private int targetY;
	/**
	 * It starts false, so the first init collapses the panel to height 0.
	 */
	private boolean panelIsShow;
	private XListView listView;
	/**
	 * This is the page last requested from the listener; it counts from 1.
	 */
	private int userPage = 1;
	private TextView userNotFoundTxt;
	private UserSuggestionAdapter adapter;
	private OnItemSelectedListener onItemSelectedListener;
	
	private int marginTop;
	private int marginBottom = 0;
	
	public UserSuggestionPanelView(Context context) {
		super(context);
	}
	
	public UserSuggestionPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressWarnings("deprecation")
	public void init(int heightY, int marginTop, int marginBottom, ArrayList<String[]> elements,
			OnItemSelectedListener listener) {
		
		this.targetY = heightY;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.onItemSelectedListener = listener;
		setMenuHeight();
		
		listView = (XListView) findViewById(R.id.xlistview);
		// Load-more stays off until restoreLoadingStatus finds that more items remain.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.TRANSPARENT);
		
		// On later init calls the adapter is kept and only its elements are replaced. Its callback
		// reads the onItemSelectedListener field, so it reaches the newest listener.
		if (adapter == null)
			adapter = new UserSuggestionAdapter((Activity) getContext(), elements, new UserSuggestionAdapter.CallBack() {
				@Override
				public void toUserProfile(String memberId) {
				}
				
				@Override
				public void memberSelected(String[] item) {
					if (item != null) {
						// The panel starts hiding before the selection is passed on.
						hidePanel();
						onItemSelectedListener.onSelected(item);
					}
				}
			});
		else
			adapter.setElements(elements);
		listView.setAdapter(adapter);
		
		userNotFoundTxt = (TextView) findViewById(R.id.user_not_found_txt);
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanel();
			}
		});
	}
	
	public interface OnItemSelectedListener {
		void onSelected(String[] item);
		void toUserProfile(String memberId);
		void getData(int onPage);
	}
	
	public void showUserNotFound(boolean isShow) {
		userNotFoundTxt.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Example: 20 rows loaded out of 45 turns load-more on; 45 out of 45 turns it off; 0 rows
	 * turns it off even if the total is 45.
	 */
	public void restoreLoadingStatus(int totalItem) {
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.stopRefresh();
			}
			if (listView.isLoadingMore()) {
				listView.stopLoadMore();
			}
			if (adapter != null) {
				if (adapter.getCount() > 0 && adapter.getCount() < totalItem) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
			}
		}
	}
	
	public void setElements(boolean isClearAll, ArrayList<String[]> elements) {
		if (adapter != null) {
			if (isClearAll) {
				adapter.clearAll();
				// When the list is replaced, it scrolls back to the first row.
				listView.smoothScrollToPosition(0);
			}
			adapter.setElements(elements);
		}
	}
	
	public void clearAll() {
		if (adapter != null) {
			adapter.clearAll();
		}
	}
	
	public boolean isShow() {
		return panelIsShow;
	}
	
	private void setMenuHeight() {
		int value = panelIsShow ? targetY : 0;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, value);
		// The side margins use GeneralUtils.convertDipToPixels(5); the top and bottom margins come
		// from init.
		params.leftMargin = GeneralUtils.convertDipToPixels(5);
		params.rightMargin = GeneralUtils.convertDipToPixels(5);
		params.topMargin = marginTop;
		params.bottomMargin = marginBottom;
		setLayoutParams(params);
	}
	
	public void hidePanel() {
		if (panelIsShow) {
			panelIsShow = false;
			
			// Hiding slides the panel from offset 0 down to convertDipToPixels(101) while alpha
			// goes from 1 to 0. The height drops to 0 only in the end listener, so the content
			// stays visible while it moves.
			startAnimation(0, GeneralUtils.convertDipToPixels(101), 1, 0, hideAnimationListener());
		}
	}
	
	public void showPanel() {
		if (!panelIsShow) {
			panelIsShow = true;
			
			// The height is restored before the slide-in, which moves it from the offset back to 0
			// while alpha goes from 0 to 1.
			setMenuHeight();
			startAnimation(GeneralUtils.convertDipToPixels(101), 0, 0, 1, null);
		}
	}
	
	private void startAnimation(float posValueStart, float posValueEnd, float alphaStart, float alphaEnd,
			Animator.AnimatorListener listener) {
		this.setPivotX(0);
		this.setPivotY(0);
		ObjectAnimator slideMenu = ObjectAnimator.ofFloat(this, "translationY", posValueStart, posValueEnd);
		ObjectAnimator fadeout = ObjectAnimator.ofFloat(this, "alpha", alphaStart, alphaEnd);
		fadeout.setDuration(300);
		slideMenu.setDuration(300);
		
		AnimatorSet showPanelAnimatorSet = new AnimatorSet();
		if (listener != null) {
			showPanelAnimatorSet.addListener(listener);
		}
		// Both animators last 300 ms and run together.
		showPanelAnimatorSet.play(fadeout).with(slideMenu);
		showPanelAnimatorSet.start();
	}
	
	private Animator.AnimatorListener hideAnimationListener() {
		return new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animator) {
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				setMenuHeight();
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			
			@Override
			public void onAnimationStart(Animator animator) {
			}
		};
	}
	
	@Override
	public void onRefresh() {
		// A refresh always asks again for page 1.
		userPage = 1;
		onItemSelectedListener.getData(userPage);
	}
	
	@Override
	public void onLoadMore() {
		// The page counter goes up before the request is made.
		userPage++;
		onItemSelectedListener.getData(userPage);
	}
	
	@Override
	public boolean onListViewScrollUp() {
		// The list scroll hooks and isTopBarHide all answer false here.
		return false;
	}
	
	@Override
	public boolean onListViewScrollDown() {
		return false;
	}
	
	@Override
	public boolean isTopBarHide() {
		return false;
	}
}
