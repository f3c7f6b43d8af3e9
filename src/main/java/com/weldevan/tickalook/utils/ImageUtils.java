package com.weldevan.tickalook.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * Decodes the image at uri (a file or content Uri) in config, halved while its longer side
	 * stays at least maxSize, then turned clockwise by rotation degrees. Returns null when it
	 * cannot be read.
	 */
	public static Bitmap decodeUri(Context context, Uri uri, int maxSize, Bitmap.Config config, int rotation) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
				sampleSize *= 2;

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = config;
			Bitmap bitmap = decode(context, uri, options);
			if (bitmap == null || rotation % 360 == 0)
				return bitmap;

			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap)
				bitmap.recycle();
			return rotated;
		} catch (IOException e) {
			DebugLogger.e(e.getMessage());
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
