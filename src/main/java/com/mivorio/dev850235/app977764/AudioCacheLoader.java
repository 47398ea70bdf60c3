/*
 * Loads one cache file per intent on the IntentService worker thread and hands the parsed map to
 * AudioCacheService. The outcome goes out in a local broadcast whose action ends in the result
 * name. Intents are handled one at a time, so two loads never overlap in this service.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by FILENAME into a map, registers it with
 * AudioCacheService.registerCache under that name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
	/** Set when the service is destroyed while a load runs, so its result is dropped. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent produces no broadcast at all.
		if (intent == null) return;
		String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", false);
		String result;
		// A missing or empty name is reported as ERROR without touching storage; the broadcast
		// then carries that null or empty FILENAME.
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheMap map = read(this, filename);
				// Checked only after the read, so a read already under way finishes, but its map
				// is not registered.
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets its own result instead of ERROR.
				result = "FILE_NOT_FOUND";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				// Malformed JSON and bad state names end here together with read failures; each is
				// logged and reported as ERROR.
				result = "ERROR";
			}
		}
		// For example, a successful load broadcasts the action ending in ".broadcast.LOADED".
		Intent broadcast = new Intent("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
		// The flag is only echoed back; nothing here merges or deletes.
		broadcast.putExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads a cache file written by AudioCacheSaver.write from the app's private files.
	 * A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		// AtomicFile restores a backup left by an unfinished write before reading the base file.
		byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
		return AudioCacheMap.fromJson(new String(data, "UTF-8"));
	}
}
