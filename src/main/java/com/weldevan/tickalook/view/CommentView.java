/*
 * Stacks comments vertically, each one a user name above its message text. The message is rendered
 * by GeneralUtils.setTextWithTag, which marks user and hash tags. A tap on the name, a user tag or
 * a hash tag reaches the CallBack only when the id or keyword is non-empty. The view must be
 * created inside an Activity, because that context is cast for tag rendering.
 */
package com.weldevan.tickalook.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

public class CommentView extends LinearLayout
{
	/**
	 * Set only by the two-argument constructor; with the AttributeSet constructor it stays null,
	 * so clicks would fail.
	 */
	private CallBack listener;
	
	public CommentView(Context context,CallBack cb)
	{
		super(context);
		this.listener = cb;
		setOrientation(VERTICAL);
	}
	
	public interface CallBack
	{
		public void OnHashTagClick(String key);
		
		public void OnUserTagClick(String memberId);
	}

	public CommentView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	/**
	 * Appends one comment block to the bottom. An 8dp bottom padding separates it from the next
	 * block.
	 */
	public void addComment(final String commMemberId,String userNameStr,String msgStr)
	{
		LinearLayout layout = new  LinearLayout (getContext());
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		layout.setPadding(0,0,0,GeneralUtils.convertDipToPixels(8));
		layout.setOrientation(VERTICAL);
		
		TextView nameTxt = new TextView(getContext());
		LinearLayout.LayoutParams nameParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		nameParam.gravity = Gravity.TOP | Gravity.LEFT;
		nameParam.setMargins(0, 0, GeneralUtils.convertDipToPixels(10), 0);
		nameTxt.setLayoutParams(nameParam);
		// Every comment's name view gets the same fixed id 101.
		nameTxt.setId(101);
		nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		nameTxt.setTextColor(getColor(R.color.label_green));
		nameTxt.setText(userNameStr);
		nameTxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Name taps are ignored when the comment has no member id.
				if(!TextUtils.isEmpty(commMemberId))
				{
					listener.OnUserTagClick(commMemberId);
				}
			}
		});
		layout.addView(nameTxt);
		
		TextView msgTxt = new TextView(getContext());
		LinearLayout.LayoutParams msgParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		msgParam.gravity = Gravity.TOP | Gravity.LEFT;
		msgTxt.setLayoutParams(msgParam);
		msgTxt.setLineSpacing(0f, 1.2f);
		msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		msgTxt.setTextColor(getColor(R.color.label_green));
		layout.addView(msgTxt);
		
		// The context is cast to Activity here, so building a comment from a non-Activity context
		// throws ClassCastException.
		GeneralUtils.setTextWithTag((Activity) getContext(), msgTxt, msgStr,Color.BLACK, getColor(R.color.user_tag_color), getColor(R.color.label_green), new GeneralUtils.CallBack() {
			
			@Override
			public void OnUserTagClick(String memberId) {
				if(!TextUtils.isEmpty(memberId))
				{
					listener.OnUserTagClick(memberId);
				}
			}
			
			@Override
			public void OnHashTagClick(String keyword) {
				if(!TextUtils.isEmpty(keyword))
				{
					listener.OnHashTagClick(keyword);
				}
			}
		});
		
		// The block is added only after the message text and its tag handlers are set.
		addView(layout);
	}
	
	/**
	 * Resolves a colour resource through the view's context resources.
	 */
	private int getColor(int colorId)
	{
		return getContext().getResources().getColor(colorId);
	}
}
