package com.weldevan.tickalook.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Turns Serializable objects into Base64 text and back, and keeps such text in private files
 * named by the caller.
 */
public class SerializeObject {

	/**
	 * Returns null when the object cannot be serialized.
	 */
	public static String objectToString(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			DebugLogger.e(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when the text does not hold a readable object.
	 */
	public static Object stringToObject(String str) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			DebugLogger.e(e.getMessage());
			return null;
		}
	}

	public static void WriteSettings(Context context, String data, String fileName) {
		FileAccessHelper.writeBytesToFile(data.getBytes(StandardCharsets.UTF_8), context.getFileStreamPath(fileName));
	}

	/**
	 * Returns null when nothing was written under fileName.
	 */
	public static String ReadSettings(Context context, String fileName) {
		File file = context.getFileStreamPath(fileName);
		byte[] data = file.exists() ? FileAccessHelper.readFileToByteArray(file) : null;
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
