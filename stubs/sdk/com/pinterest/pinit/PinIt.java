package com.pinterest.pinit;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Pinterest PinIt SDK's PinIt. There is no Pinterest app and no network: a pin
 * completes at once, says so to its listener, and is kept in pins.
 */
public class PinIt {

	/** Every pin made, oldest first: { image (URL or Uri), link, description }. */
	public static final List<String[]> pins = new ArrayList<String[]>();

	private PinItListener listener;
	private String image, url, description;

	public static void setPartnerId(String partnerId) {
	}

	public void setImageUrl(String imageUrl) {
		image = imageUrl;
	}

	public void setImageUri(Uri imageUri) {
		image = String.valueOf(imageUri);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setListener(PinItListener listener) {
		this.listener = listener;
	}

	public void doPinIt(Context context) {
		pins.add(new String[]{image, url, description});
		if (listener != null) {
			listener.onStart();
			listener.onComplete(true);
		}
	}
}
