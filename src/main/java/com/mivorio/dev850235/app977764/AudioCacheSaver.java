/*
 * Saves one registered audio cache map to disk on the IntentService worker thread, one request at
 * a time. onStartCommand puts the service in the foreground before each request is queued.
 * onHandleIntent picks the map by file name and decides the result. The static write does the file
 * work and is also called by AudioCacheUpdater. The cancelled flag is the only state shared
 * between onDestroy on the main thread and the worker.
 */
package com.mivorio.dev850235.app977764;

import android.app.Notification;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file and
 * broadcasts SAVED, CANCELLED (no map registered, or the service was destroyed first) or ERROR
 * with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	/** Set when the service is destroyed while a save waits or runs. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, so each startForegroundService call is followed by startForeground
		// as the platform requires; both cache file services pass the same notification id, so
		// they share one notification.
		startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The worker reads this flag only before writing, so a write already under way still
		// finishes and reports SAVED.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result;
		// A missing or empty name reports ERROR even when a map is registered, because this check
		// comes before the map and cancel checks.
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else if (map == null || cancelled) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The result is the last part of the action, so receivers register for each outcome
		// separately; FILENAME is echoed back and is null when the request had none.
		Intent broadcast = new Intent("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes the map as JSON to the app's private file. The file is replaced whole (AtomicFile), so
	 * a failed write leaves the old one, and writes of the saver and the updater take turns.
	 */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		// Serialising before startWrite means a JSONException leaves the existing file untouched.
		byte[] data = map.toJson().getBytes("UTF-8");
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			out.write(data);
		} catch (IOException e) {
			// failWrite drops the partly written new file and keeps the previous one; the rethrown
			// exception becomes ERROR in onHandleIntent.
			file.failWrite(out);
			throw e;
		}
		file.finishWrite(out);
	}

	/**
	 * The quiet notification of the cache file services, on the "audio_cache" channel that
	 * AudioCacheService, which starts them, made in its onCreate.
	 */
	static Notification foregroundNotification(Context context) {
		// setOnlyAlertOnce keeps repeated startForeground calls with this notification from
		// alerting again.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}
}
