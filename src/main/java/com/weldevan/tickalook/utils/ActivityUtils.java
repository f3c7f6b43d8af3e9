/*
 * Static helpers that launch screens from a calling Activity. One routes a schema URL through
 * HomeActivity as intent data. The other opens the post detail pager with a PostItem extra and a
 * custom transition.
 */
package com.weldevan.tickalook.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weldevan.tickalook.HomeActivity;
import com.weldevan.tickalook.PostDetailPagerActivity;
import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PostItem;

public class ActivityUtils {
	
	public static void goToSearch(final Activity context) {
		goToSearch(context, null);
	}
	
	public static void goToSearch(final Activity context, final String textToSearch) {
	}
	
	
	/**
	 * CLEAR_TOP brings an existing HomeActivity to the front by finishing the activities above it.
	 * NO_ANIMATION suppresses the switch animation. The schema URL is attached as the intent's
	 * data Uri.
	 */
	public static void processSchemaAtHome(Activity context, String schemaUrl) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setData(Uri.parse(schemaUrl));
		context.startActivity(intent);
	}
	
	public static void goToPostDetail(final Activity context, PostItem postItem) {
		Intent intent = new Intent();
		
		// putExtra only accepts this argument if PostItem is Serializable or Parcelable. The
		// receiving side must read it under this exact key string.
		intent.putExtra("EXTRA_INTENT_POST_ITEM_KEY", postItem);
		intent.setClass(context, PostDetailPagerActivity.class);
		context.startActivity(intent);
		// This must run after startActivity to affect this transition: the detail screen slides in
		// from the right while the current one fades out.
		context.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
}
