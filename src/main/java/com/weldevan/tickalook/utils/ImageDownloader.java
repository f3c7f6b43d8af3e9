package com.weldevan.tickalook.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread, started once by the application, that downloads images one at a time and
 * sets each on its view through the caller's Handler. Requests are served in order, so the last
 * request for a view is set last.
 */
public class ImageDownloader extends Thread {
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	public ImageDownloader(Context context) {
		super("ImageDownloader");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true)
				queue.take().run();
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * Sets the image at url on imageView, or failBitmap (may be null) when it cannot be had. The
	 * Handler must belong to the UI thread.
	 */
	public void download(final String url, final ImageView imageView, final Bitmap failBitmap, final Handler handler) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = TextUtils.isEmpty(url) ? null : HttpConnectionHelper.getImageFromURL(url);
				final Bitmap result = bitmap != null ? bitmap : failBitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(result);
					}
				});
			}
		});
	}
}
