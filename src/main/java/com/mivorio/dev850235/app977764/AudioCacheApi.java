/*
 * The cache operations: read and update CacheItem entries by key, switch or merge cache files, and
 * start, cancel or delete downloads.
 */
package com.mivorio.dev850235.app977764;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients (the screens).
 */
public interface AudioCacheApi {
	/**
	 * AudioCacheMap.setStatus calls this only when an entry's status actually changes, not when
	 * the same status is set again.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/** Makes filename the cache file of the service, saving the previous one. */
	void setCurrentFile(String filename);
	/** Merges an older cache file into the current one and deletes it. */
	void preload(String file);
	boolean hasItem(String key);
	CacheItem getItem(String key);
	void setInCache(String key, boolean inCache);
	void setStatus(String key, CacheItem.Status status);
	/** Stores the key's playback position in milliseconds. */
	void setProgress(String key, int progress);
	/** The absolute path of a file name stored in a CacheItem. */
	String getLocalPath(String fileName);
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean downloadFile(String key);
	void cancelDownload(String key);
	boolean deleteCachedFile(String key);
}
