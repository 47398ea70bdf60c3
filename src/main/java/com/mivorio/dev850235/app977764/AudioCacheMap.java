/*
 * Holds the per-track cache state of one cache file and converts it to and from JSON. Every setter
 * creates the entry through obtain if needed and stamps it with the current time, and merge
 * compares those stamps. Reads never add entries: unknown keys give null, false, "" or
 * CacheItem.empty().
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key (track uri) to CacheItem map of one cache file. Downloaded files live in one directory,
 * the app's cache directory on external storage (internal when there is none), which
 * AudioCacheService sets from its Context with setDirectory, so maps made or loaded anywhere
 * without a Context resolve paths the same way. Entries only store the file name inside it.
 * The map is read from the worker threads of the loader, saver, updater and the screen's sync
 * task, so it is a ConcurrentHashMap.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	/** A map with no entries, for callers that need a map before any is made. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile, so a path built on a worker thread sees the value written by setDirectory on
	 * another.
	 */
	private static volatile String directory = "";

	/**
	 * Reports file deletes made for this map. Only AudioCacheService assigns it: nothing deletes
	 * files through the map itself, the service's deleteCachedFile deletes and reports on its own.
	 */
	public DeleteCallback deleteCallback;
	/** Told about every change of an entry's status made with setStatus. */
	public AudioCacheApi.StatusListener statusListener;

	/**
	 * Setters reach this through obtain and so need a non-null key, while read methods go through
	 * find, which treats a null key as absent.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Sets the directory of every map: the app-specific external cache directory, which
	 * StorageUtils.isAvailable guards, or the internal cache directory while there is none.
	 */
	static void setDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null while shared storage is unavailable, hence the internal
		// fallback.
		if (dir == null) dir = context.getCacheDir();
		directory = dir.getAbsolutePath();
	}

	/**
	 * The directory downloads go to, "" until AudioCacheService has set it.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * A file name for the key that is safe on any file system and the same every time for the same
	 * key: the uri's last path segment with unsafe characters replaced, a hash of the whole uri
	 * and the segment's extension, e.g. "http://h/a/My Song.mp3?x=1" gives
	 * "My_Song_1b2c...9f.mp3".
	 */
	public String makeFileName(String key) {
		// Query and fragment are not part of the last segment, so keys differing only there share
		// a base name and are told apart by the hash.
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment == null) segment = "";
		String extension = "";
		int dot = segment.lastIndexOf('.');
		// The split needs at most five characters after the dot: "a.flac" yields ".flac", but
		// "notes.backup1" has seven and keeps its dot inside the base name.
		if (dot >= 0 && segment.length() - dot <= 6) {
			extension = segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
			segment = segment.substring(0, dot);
		}
		segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
		// The base is cut to 40 characters; the hash of the full key keeps cut names distinct.
		if (segment.length() > 40) segment = segment.substring(0, 40);
		// nameUUIDFromBytes is MD5-based, so the same key always gives the same hash. toHexString
		// prints the 64 bits unsigned without leading zeros, giving 1 to 16 hex digits.
		String hash = Long.toHexString(UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).getMostSignificantBits());
		// A segment with no base, such as ".mp3", gives just the hash and extension, with no
		// underscore.
		return (segment.length() > 0 ? segment + "_" : "") + hash + extension;
	}

	public void setFileName(String key, String fileName) {
		CacheItem item = obtain(key);
		item.localFile = fileName != null ? fileName : "";
		// merge compares these wall-clock stamps, so whichever write came later wins across files.
		item.timestamp = System.currentTimeMillis();
	}

	/**
	 * The absolute path of the key's file in the cache directory, "" when it has no file name.
	 */
	public String getPath(String key) {
		CacheItem item = find(key);
		if (item == null || item.localFile == null || item.localFile.length() == 0) return "";
		return new File(getDirectory(), item.localFile).getAbsolutePath();
	}

	public boolean hasItem(String key) {
		return find(key) != null;
	}

	public boolean isInCache(String key) {
		CacheItem item = find(key);
		return item != null && item.cached;
	}

	public void setInCache(String key, boolean inCache) {
		CacheItem item = obtain(key);
		item.cached = inCache;
		item.timestamp = System.currentTimeMillis();
	}

	/**
	 * The key's entry, or CacheItem.empty() when the map has none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Creates the entry when missing. The status listener hears only of a real change.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		CacheItem.Status old = item.state;
		item.state = status;
		item.timestamp = System.currentTimeMillis();
		// Read once into a local, so a listener cleared by another thread between the check and
		// the call is never invoked as null.
		AudioCacheApi.StatusListener listener = statusListener;
		// Enum constants compare by reference, so setting DOWNLOADED twice notifies only the first
		// time; the timestamp is updated both times.
		if (old != status && listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * Stores the key's playback position in milliseconds.
	 */
	public void setProgress(String key, int progress) {
		CacheItem item = obtain(key);
		item.progress = progress;
		item.timestamp = System.currentTimeMillis();
	}

	/**
	 * Takes in copies of the entries of other that this map lacks or that changed later than this
	 * map's entry for the same key. No status listener is told.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) return;
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(entry.getKey());
			// Only a strictly newer stamp replaces an entry, so ties keep ours. Copies are stored,
			// so later changes to other's entries do not show up here.
			if (ours == null || theirs.timestamp > ours.timestamp) items.put(entry.getKey(), copy(theirs));
		}
	}

	/**
	 * The entries as a JSON object keyed by uri, each
	 * {"cached":true,"localFile":"a_1f.mp3","state":"DOWNLOADED","progress":0,"timestamp":1700000000000}.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject o = new JSONObject();
			o.put("cached", item.cached);
			o.put("localFile", item.localFile);
			// States are stored by enum name, so a renamed Status constant makes older files fail
			// in fromJson with IllegalArgumentException.
			o.put("state", item.state.name());
			o.put("progress", item.progress);
			o.put("timestamp", item.timestamp);
			json.put(entry.getKey(), o);
		}
		return json.toString();
	}

	/**
	 * Reads what toJson wrote into a new map without callbacks. An unknown state name throws
	 * IllegalArgumentException.
	 */
	public static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONObject json = new JSONObject(text);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A value that is not an object makes getJSONObject throw JSONException, which fails
			// the whole read.
			JSONObject o = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// Missing fields take the opt defaults false, "", 0 and 0, and a missing state becomes
			// READY.
			item.cached = o.optBoolean("cached");
			item.localFile = o.optString("localFile");
			item.state = CacheItem.Status.valueOf(o.optString("state", CacheItem.Status.READY.name()));
			item.progress = o.optInt("progress");
			item.timestamp = o.optLong("timestamp");
			map.items.put(key, item);
		}
		return map;
	}

	private CacheItem find(String key) {
		// ConcurrentHashMap.get rejects null, so this check lets reads report a null key as absent
		// instead of throwing.
		return key != null ? items.get(key) : null;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem fresh = new CacheItem();
			// putIfAbsent settles a race with another thread adding the same key: the entry that
			// got in first is returned, so both callers update one CacheItem.
			item = items.putIfAbsent(key, fresh);
			if (item == null) item = fresh;
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem result = new CacheItem();
		result.cached = item.cached;
		result.localFile = item.localFile;
		result.state = item.state;
		result.progress = item.progress;
		result.timestamp = item.timestamp;
		return result;
	}
}
