/*
 * Applies one finished download to a cache file on the IntentService worker thread, one request at
 * a time. onHandleIntent checks the action and extras, then finds the map: the registered one,
 * else the file's contents, else a new one. It marks the key and writes through
 * AudioCacheSaver.write, whose class lock makes it take turns with the saver. The cancelled flag
 * set by onDestroy is read only before any work starts.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one: SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks KEY downloaded and in cache with that file in the map
 * of AUDIO_CACHE_FILENAME (the registered one, else the file read anew, else a new map) and saves
 * it to that file. Broadcasts SAVED, CANCELLED or ERROR with all the request's extras.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	/** Set when the service is destroyed while an update waits or runs. */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action returns without sending a broadcast.
		if (intent == null || !"com.mivorio.dev850235.app977764.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.PATH");
		String result;
		// Each of the three extras must be present and non-empty; one missing value is enough for
		// ERROR.
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
			result = "ERROR";
		} else if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				// The file is read only when no map is registered under this name.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.read(this, filename);
					} catch (FileNotFoundException e) {
						// A file that does not exist yet is not an error: the entry goes into a
						// new map, and the write below creates the file.
						map = new AudioCacheMap(null);
					}
				}
				// The map stores the file name; its directory is the one every download goes to.
				map.setFileName(key, new File(path).getName());
				map.setInCache(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				// This goes through the saver's static synchronized write, so it cannot run at the
				// same time as a save by AudioCacheSaver.
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are echoed, so receivers get back KEY, PATH and AUDIO_CACHE_FILENAME;
		// getExtras is null for an intent with none.
		if (intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
