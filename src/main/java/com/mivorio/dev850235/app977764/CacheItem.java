/*
 * A plain mutable record that AudioCacheMap keeps for each key. Its fields are read and written
 * directly, and only timestamp is limited to code in the same package.
 */
package com.mivorio.dev850235.app977764;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache, the name of that file
 * inside the cache directory, the last known status of the track and its saved playback position.
 */
public class CacheItem {
	/**
	 * Download states set by AudioCacheService, and player states that the screen marks on the
	 * track it shows as playing. READY means nothing is going on for the track.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/**
	 * This is tracked apart from state; AudioCacheUpdater sets it together with DOWNLOADED.
	 */
	public boolean cached;
	/** File name inside the cache directory, "" when none was chosen yet. */
	public String localFile = "";
	public Status state = Status.READY;
	/** Saved playback position in milliseconds. */
	public int progress;
	/** System.currentTimeMillis() of the last change, so AudioCacheMap.merge can keep the newer entry. */
	long timestamp;

	/**
	 * A new entry with nothing cached and status READY, for keys that a map does not hold.
	 */
	public static CacheItem empty() {
		// Each call returns a new object, so changing it never alters another entry.
		return new CacheItem();
	}
}
