package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x FacebookDialog (share dialogs). There is no Facebook app to
 * show it: a presented dialog completes at once, and, as that app would, hands its result back to
 * the activity's onActivityResult, where UiLifecycleHelper passes it to the dialog callback.
 * Nothing is posted anywhere: what each presented dialog carries is kept in shares.
 */
public class FacebookDialog {

	/** Every dialog presented, oldest first: { picture URL } or the paths of its photo files. */
	public static final List<String[]> shares = new ArrayList<String[]>();

	private final Activity activity;
	private final String[] share;

	private FacebookDialog(Activity activity, String[] share) {
		this.activity = activity;
		this.share = share;
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		/** The request code the SDK uses for its dialogs. */
		private static final int REQUEST_CODE = 0xface;

		public int getRequestCode() {
			return REQUEST_CODE;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String picture;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, new String[]{picture});
		}
	}

	public static class PhotoShareDialogBuilder {
		private final Activity activity;
		private final List<String> photos = new ArrayList<String>();

		public PhotoShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public PhotoShareDialogBuilder addPhotoFiles(Collection<File> photos) {
			for (File photo : photos) {
				this.photos.add(photo.getPath());
			}
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, photos.toArray(new String[0]));
		}
	}

	public PendingCall present() {
		shares.add(share);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent().putExtra("com.facebook.platform.extra.DID_COMPLETE", true)
						.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", "post");
				try {
					// onActivityResult is protected; the SDK reaches it through the system.
					Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onResult.setAccessible(true);
					onResult.invoke(activity, PendingCall.REQUEST_CODE, Activity.RESULT_OK, data);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
		return new PendingCall();
	}
}
