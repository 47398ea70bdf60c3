/*
 * Reports whether shared external storage is mounted for reading and writing; a read-only mount
 * gives MEDIA_MOUNTED_READ_ONLY and so false.
 */
package com.mivorio.dev850235.app977764;

import android.os.Environment;

public class StorageUtils {
	/**
	 * True when the shared external storage, which holds the app's external cache directory, is
	 * mounted with read and write access.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
