package com.pinterest.pinit;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the Pinterest PinIt SDK's PinIt. There is no Pinterest app and no network: a pin
 * completes at once and says so to its listener.
 */
public class PinIt {

	private PinItListener listener;

	public static void setPartnerId(String partnerId) {
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setImageUri(Uri imageUri) {
	}

	public void setUrl(String url) {
	}

	public void setDescription(String description) {
	}

	public void setListener(PinItListener listener) {
		this.listener = listener;
	}

	public void doPinIt(Context context) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(true);
		}
	}
}
