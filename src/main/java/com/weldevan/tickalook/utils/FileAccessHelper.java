/*
 * Utility methods for the local file system: recursive file listing with an optional extension
 * filter, existence checks, file and directory deletion, byte and stream copying, and
 * Java-serialization caching of single objects. Most methods catch their own I/O errors, log them
 * through DebugLogger or print them, and report failure as false or null. copyFile,
 * copyFileThroughStream and convertInputStreamToByteArray instead throw IOException to the caller.
 * HttpConnectionHelper reuses convertInputStreamToByteArray to buffer downloaded images.
 */
package com.weldevan.tickalook.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileAccessHelper {

	public static File[] getAllFilesInDirectory(File directory) {
		return getAllFilesInDirectory(directory, "");
	}

	public static File[] getAllFilesInDirectory(File directory, String fileExtension) {

		// An empty extension means no filter, so every file is listed; otherwise the filter passes
		// matching files and all subdirectories. With a.jpg, b.txt and sub/c.jpg under the
		// directory and extension "jpg", the result is [a.jpg, sub/c.jpg].
		return fileExtension.equals("") ? innerGetAllFilesInDirectory(directory, null) : innerGetAllFilesInDirectory(directory, createFileFilter(fileExtension));

	}

	/**
	 * Depth-first walk that returns only non-directory entries, flattening each subdirectory's
	 * results in the order listFiles gives them. A missing path, a plain file, or a failed listing
	 * (null from listFiles) yields an empty array, never null.
	 */
	private static File[] innerGetAllFilesInDirectory(File directory, FileFilter filter) {
		File[] allFilesInDirectory = null;

		if (!isDirectoryExists(directory)) {
			allFilesInDirectory = new File[0];
		} else {
			File[] filesUnderParent = directory.listFiles(filter);

			if (filesUnderParent != null) {
				ArrayList<File> allFiles = new ArrayList<File>();

				for (File file : filesUnderParent) {
					// Directories are never added themselves, and the same filter is passed down
					// so every level is filtered alike.
					if (isDirectoryExists(file)) {
						allFiles.addAll(Arrays.asList(innerGetAllFilesInDirectory(file, filter)));
					} else {
						allFiles.add(file);
					}
				}

				allFilesInDirectory = new File[allFiles.size()];

				allFilesInDirectory = allFiles.toArray(allFilesInDirectory);
			} else {
				allFilesInDirectory = new File[0];
			}
		}

		return allFilesInDirectory;
	}

	private static FileFilter createFileFilter(final String fileExtension) {
		return new FileFilter() {

			public boolean accept(File pathname) {

				// Directories must pass so the walk can descend into them; a directory whose name
				// ends with the extension also passes and is recursed into, not listed. The match
				// is case-sensitive, so "a.JPG" is rejected for "jpg".
				return pathname.getName().endsWith("." + fileExtension) ? true : pathname.isDirectory();


			}
		};
	}

	public static boolean isDirectoryExists(File file) {
		return file != null && file.exists() && file.isDirectory();
	}

	/**
	 * False for null, missing paths and directories; deleteFile and loadCache rely on this to skip
	 * directories.
	 */
	public static boolean isFileExists(File file) {
		boolean exists = file != null && file.exists() && !file.isDirectory();
		return exists;
	}

	public static boolean deleteFile(File file) {
		boolean deleted = false;

		if (isFileExists(file)) {
			deleted = file.delete();
		}

		return deleted;
	}

	public static boolean deleteDirectory(File parent) {
		boolean deleted = false;

		// Children are deleted first because File.delete fails on a non-empty directory. Their own
		// results are ignored, so the return value reflects only the final delete of parent, which
		// is false if any child remained. A plain file passed here has no listing (null) and is
		// deleted directly.
		if (parent != null && parent.exists()) {
			File[] files = parent.listFiles();
			if (files != null) {
				for (int i = 0, numFiles = files.length; i < numFiles; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}

			deleted = parent.delete();
		}

		return deleted;
	}
	
	public static boolean writeBytesToFile(byte[] fileData, String filePath){
		File outputFile = new File( filePath );
		
		return writeBytesToFile(fileData, outputFile);
	}

	/**
	 * Overwrites any existing file. Returns true only when write, flush and close all succeed;
	 * failures are logged when they carry a message and give false.
	 */
	public static boolean writeBytesToFile(byte[] fileData, File outputFile){
		boolean result = false;
    	try{
    		BufferedOutputStream os;

    		os = new BufferedOutputStream(new FileOutputStream(outputFile));

    		try {
    			os.write(fileData, 0, fileData.length);
    			os.flush();
    		} finally {
    			os.close();
    		}
    		result = true;
    		
    	} catch (FileNotFoundException e1){
    		if (e1.getMessage() != null)
        		DebugLogger.e(e1.getMessage());
    	} catch (IOException e2){
    		if (e2.getMessage() != null)
        		DebugLogger.e(e2.getMessage());
    	}
    	
    	return result;
	}
	
	/**
	 * Exceptions propagate to the caller, both streams are closed by the nested finally blocks,
	 * and copyTo is overwritten.
	 */
	public static void copyFile(File copyThis, File copyTo) throws IOException{
		FileInputStream fis = new FileInputStream(copyThis);
		try {
			FileOutputStream fos = new FileOutputStream(copyTo);
			try {
				copyFileThroughStream( fis, fos );
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until end of stream; neither stream is closed or flushed here, so
	 * the caller owns both.
	 */
	public static void copyFileThroughStream(InputStream fis, OutputStream fos)
			throws IOException {

		byte[] buf = new byte[1024];
		int len;
		while ((len = fis.read(buf)) != -1)
			fos.write(buf, 0, len);
	}
	
	/**
	 * Returns null when the file is missing, unreadable or holds a class that can't be resolved;
	 * the caller casts the result to the type that was given to saveCache.
	 */
	public static Object loadCache(File file) {
		Object objectRestored = null;

		if (isFileExists(file)) {

			ObjectInputStream input = null;
			try {
				input = new ObjectInputStream(new FileInputStream(file));
				objectRestored = input.readObject();

			} catch (StreamCorruptedException e) {
				DebugLogger.e(e.getMessage());
			} catch (FileNotFoundException e) {
				DebugLogger.e(e.getMessage());
			} catch (IOException e) {
				DebugLogger.e(e.getMessage());
			} catch (ClassNotFoundException e) {
				DebugLogger.e(e.getMessage());
			} finally {
				try {
					if (input != null) input.close();
				} catch (IOException e) {
					DebugLogger.e(e.getMessage());
				}
			}
		}

		return objectRestored;
	}

	/**
	 * Replaces the file's contents with the serialized object graph, which must be Serializable;
	 * otherwise writeObject throws and the error is only logged.
	 */
	public static void saveCache(Object objectToCache, File file) {
		ObjectOutputStream output = null;

		try {
			output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeObject(objectToCache);
		} catch (IOException e) {
			DebugLogger.e(e.getMessage());
		} finally {

			try {
				if (output != null) output.close();
			} catch (IOException e) {
				DebugLogger.e("Error in saving image_store file");
			}
		}

	}
	
	/**
	 * Reads the whole stream into memory in 1024-byte chunks; the stream itself is not closed
	 * here.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException{
		BufferedInputStream bis = new BufferedInputStream(is);
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    byte[] data  = new byte[1024];
	    int nRead = 0;
	    
	    while((nRead = bis.read(data,0,data.length)) != -1){
	        buf.write(data,0,nRead);
	    }
	    
	    buf.flush();
	    
	    return buf.toByteArray();
	}
	
	/**
	 * Returns null on any read failure rather than a partial array, and closes the file stream it
	 * opened.
	 */
	public static byte[] readFileToByteArray(File fileToUpload) {

		byte[] fileBytes = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(fileToUpload);

			fileBytes = convertInputStreamToByteArray(in);

		} catch (IOException e) {
			e.printStackTrace();
			fileBytes = null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignored) {
				// do nothing.
			}

		}

		return fileBytes;
	}
}
