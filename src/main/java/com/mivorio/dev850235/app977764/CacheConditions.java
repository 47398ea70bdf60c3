/*
 * Answers two storage questions with static checks that read the state anew on each call, so a
 * result is only good for the moment it is asked.
 */
package com.mivorio.dev850235.app977764;

import android.os.Environment;

/**
 * When cached files may be used and new ones downloaded. Without a Context the only thing to go
 * by is the state of the external storage that holds the cache directory.
 */
public class CacheConditions {
	/**
	 * Cached files can be played while the storage can at least be read: mounted, or mounted
	 * read-only.
	 */
	public static boolean canUseCache() {
		String state = Environment.getExternalStorageState();
		// With the constants on the left, a null state counts as unusable; every other state, such
		// as removed or unmounted, gives false.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * New files can be downloaded only while the storage is writable (StorageUtils.isAvailable).
	 */
	public static boolean canDownload() {
		return StorageUtils.isAvailable();
	}
}
