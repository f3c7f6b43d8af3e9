package com.weldevan.tickalook.utils;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so it stays the same for this install.
 */
public class Installation {
	private static final String FILE_NAME = "INSTALLATION";

	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		byte[] data = file.exists() ? FileAccessHelper.readFileToByteArray(file) : null;
		if (data != null && data.length > 0)
			return new String(data, StandardCharsets.UTF_8);
		String id = UUID.randomUUID().toString();
		FileAccessHelper.writeBytesToFile(id.getBytes(StandardCharsets.UTF_8), file);
		return id;
	}
}
