/*
 * Builds view animations. Two factories return custom Animations that rewrite a ViewGroup's layout
 * width or height on every frame, and two helpers run fade resources while managing visibility.
 * The factories only configure and return the Animation; the caller must start it, for example
 * with view.startAnimation.
 */
package com.weldevan.tickalook.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.weldevan.tickalook.R;

public class AnimationHelper {
	
	/**
	 * Returns an unstarted 400 ms animation from startWidth to endWidth. The view must already
	 * have LayoutParams, since every frame writes into getLayoutParams().
	 */
	public static Animation expandWidthAnimation(final ViewGroup view, final int startWidth, final int endWidth, Animation.AnimationListener animlistener) {
		final int deltaWidth = endWidth - startWidth;

		// Animate the width of the view
		Animation expandAnim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear in interpolatedTime, then truncated by the cast. For example, with
				// startWidth 100, endWidth 300 and time 0.5, the width is 100 + 200 * 0.5 = 200. A
				// negative delta shrinks the view.
				int newWidth = (int) (startWidth + deltaWidth * interpolatedTime);
				view.getLayoutParams().width = newWidth;
				// Changing LayoutParams alone does not lay the view out again; requestLayout makes
				// the new width apply on the next layout pass.
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		expandAnim.setDuration(400);
		// The accelerate interpolator starts slowly and speeds up, so most of the size change
		// lands near the end of the 400 ms.
		expandAnim.setInterpolator(AnimationUtils.loadInterpolator(view.getContext(),
				android.R.anim.accelerate_interpolator));
		
		expandAnim.setAnimationListener(animlistener);
		
		return expandAnim;
	}
	
	/**
	 * Same as the width version but drives the layout height, for example from 0 to 250 to reveal
	 * a panel.
	 */
	public static Animation expandHeightAnimation(final ViewGroup view, final int startHeight, final int endHeight, Animation.AnimationListener animlistener) {
		final int deltaHeight = endHeight - startHeight;

		// Animate the height of the view
		Animation expandAnim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				int newHeight = (int) (startHeight + deltaHeight * interpolatedTime);
				view.getLayoutParams().height = newHeight;
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
			
		};
		expandAnim.setDuration(400);
		expandAnim.setInterpolator(AnimationUtils.loadInterpolator(view.getContext(),
				android.R.anim.accelerate_interpolator));
		
		expandAnim.setAnimationListener(animlistener);
		
		return expandAnim;
	}
	
	public static void fadeInView(View view, int duration) {
		Animation fadeInAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
		// Made visible before starting, so a view that was GONE or INVISIBLE can be drawn while it
		// fades in.
		view.setVisibility(View.VISIBLE);
		
		// This duration overrides whatever the fade_in resource declares.
		fadeInAnim.setDuration(duration);
		view.startAnimation(fadeInAnim);
	}
	
	public static void fadeOutView(final View view, int duration) {
		Animation fadeOutAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Hiding the view when the fade finishes also frees its layout space.
				view.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		
		// Forced visible first, so the fade-out is seen even if the view was hidden.
		view.setVisibility(View.VISIBLE);
		
		fadeOutAnim.setDuration(duration);
		view.startAnimation(fadeOutAnim);
	}
}
