package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 3.x FacebookDialog (share dialogs). There is no Facebook app to
 * show it: a presented dialog completes at once, and, as that app would, hands its result back to
 * the activity's onActivityResult, where UiLifecycleHelper passes it to the dialog callback.
 * Nothing is posted anywhere.
 */
public class FacebookDialog {

	private final Activity activity;

	private FacebookDialog(Activity activity) {
		this.activity = activity;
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

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity);
		}
	}

	public static class PhotoShareDialogBuilder {
		private final Activity activity;

		public PhotoShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public PhotoShareDialogBuilder addPhotoFiles(Collection<File> photos) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity);
		}
	}

	public PendingCall present() {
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
