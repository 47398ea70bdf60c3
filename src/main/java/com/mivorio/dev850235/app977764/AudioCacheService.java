/*
 * Keeps the audio cache map for one current cache file, starts audio downloads for its keys, and
 * turns replies from separate downloader, saver, loader and updater services into this service's
 * own local broadcasts. Four inner receivers handle those replies and update the shared state: the
 * current map, the set of pending keys, the count of active downloads and the names of the save
 * and load in flight. The foreground notification is held while at least one started download is
 * active; when the count drops to zero the map is saved if it changed and the notification is
 * removed. Saves and loads run elsewhere, and their replies are matched by file name against
 * savingFile and loadingFile. A static name-to-map registry lets maps loaded by another component
 * be picked up and merged by file name.
 */
package com.mivorio.dev850235.app977764;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods delegate to the current map in cache and return defaults (false, empty
 * item, empty string) when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	LocalBroadcastManager broadcaster;
	/**
	 * Millisecond timestamps: lastUpdateTime moves on every status change or load, lastSaveTime
	 * moves only when a save succeeds, and saveStartTime is the moment the running save began.
	 * hasChanged compares the first two.
	 */
	private long lastSaveTime, lastUpdateTime, saveStartTime;
	/**
	 * currentFile names the map in cache. savingFile and loadingFile hold the save and load in
	 * flight, so replies for other names are ignored. nextFile is a load that waits for the
	 * running save to end; the receivers start it and then clear it.
	 */
	private String currentFile = "", savingFile, loadingFile, nextFile = "";
	/**
	 * Keys whose terminal event must decrement activeCount. The set is null whenever it is empty,
	 * so every removal below resets it to null once the last key goes.
	 */
	private Set<String> pendingDownloads;
	/**
	 * One is added for each download that download() starts. A terminal event for a pending or
	 * current-file key removes one, and the value is clamped at zero.
	 */
	private int activeCount;
	private AudioCacheApi.StatusListener listener;
	/**
	 * Attached to each map this service adopts, so a map's delete result becomes a DELETED
	 * broadcast on success or an ERROR broadcast carrying a readable message on failure.
	 */
	private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Starting map; onCreate replaces it when it is null or AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheCallback);
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/* BroadcastReceiver(s) */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles downloader events keyed by FROM_URI. An event applies only when its key is in the
	 * current map or its AUDIO_CACHE_FILENAME equals currentFile, which download() and
	 * cancelDownload() stamp on each request.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sourceFile = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.AUDIO_CACHE_FILENAME");
			// Computed against currentFile at reply time, so a download requested before the
			// current file changed is matched only through hasItem.
			final boolean fromCurrent = sourceFile != null && sourceFile.equals(currentFile);
			// Adding the key here means a download first seen through this event is still counted
			// down by its terminal event. There is no return, but no later action test can match.
			if ("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
				if (key != null && key.length() > 0 && (fromCurrent || cache.hasItem(key))) {
					String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TO_PATH");
					cache.setStatus(key, CacheItem.Status.DOWNLOADING);
					addPendingDownload(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (fromCurrent || cache.hasItem(key)) {
						String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TO_PATH");
						// inCache is set before the status, so the status listener and
						// STATUS_CHANGE receivers already see the item as cached.
						cache.setInCache(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", false)) {
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException ignored) { }
							}
						}
						// Evaluated before the key is removed from pendingDownloads, because
						// isPending would be false after the removal.
						boolean finished = fromCurrent || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Only a download counted by this service lowers activeCount. When the
						// last one ends, a changed map is saved and stopForeground(true) also
						// removes the download notification.
						if (finished) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Ask the updater to record the download in the cache file the request came from
					if (!fromCurrent) {
						String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TO_PATH");
						// Path, key and source file must all be non-empty. The original extras are
						// copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater, and its
						// SAVED reply can fire autoplay.
						if (sourceFile != null && sourceFile.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
							Intent i = new Intent("com.mivorio.dev850235.app977764.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								Bundle extras = intent.getExtras();
								if (extras != null) i.putExtras(extras);
							}
							i.putExtra("com.mivorio.dev850235.app977764.extra.AUDIO_CACHE_FILENAME", sourceFile);
							i.putExtra("com.mivorio.dev850235.app977764.extra.KEY", key);
							i.putExtra("com.mivorio.dev850235.app977764.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
				if (key != null && key.length() > 0 && (fromCurrent || cache.hasItem(key))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev850235.app977764.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev850235.app977764.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TO_PATH");
					// Shows only the file name: "/a/b/track.mp3" gives "track.mp3". If there is no
					// '/', the last '\' is used; with neither, the whole path is shown.
					String text = "";
					if (path != null) {
						text = path;
						int i = path.lastIndexOf('/');
						if (i < 0) i = path.lastIndexOf('\\');
						if (i >= 0) text = path.substring(i + 1);
					}
					Notification notification = getNotificationBuilder()
						.setContentText(text)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Posting under the same id that startForeground used updates the ongoing
					// foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
				if (key != null && key.length() > 0 && (fromCurrent || cache.hasItem(key))) {
					// The status is always recorded, but the pending and activeCount bookkeeping
					// runs only for a download this service counted.
					cache.setStatus(key, CacheItem.Status.CANCELLED);
					if (fromCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
				if (key != null && key.length() > 0 && (fromCurrent || cache.hasItem(key))) {
					cache.setStatus(key, CacheItem.Status.ERROR);
					// A non-empty ERROR_MESSAGE is sent in the FILE extra of an ERROR broadcast;
					// otherwise a generic error with an empty FILE is sent.
					String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) broadcastError(errorMessage);
					else sendError();
					if (fromCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}
	/**
	 * Each of SAVED, CANCELLED and ERROR clears savingFile, so a later save of the same name is no
	 * longer refused. Each then starts the load queued in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, so after a cancel or error
					// hasChanged stays true and the next saveIfChanged tries again. It moves to the
					// save's start, so a change made while the save ran is still saved later.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFile = "";
					// startLoader clears nextFile itself, but it skips a name that is already
					// loading. The explicit clear drops the queued name in that case too.
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	/**
	 * A LOADED reply with MERGE_AND_DELETE answers a preload() request and is folded into the
	 * current map. Without that flag it answers startLoader and is applied only to currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// If the filename isn't the current one, merge it into the current cache and delete the old file without any visual feedback
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							// This is the map the loader registered under the preloaded name. If
							// none is registered, the branch falls through to the return with no
							// broadcast.
							AudioCacheMap c = getCache(filename);
							if (c != null) {
								// Wire up the received cache map
								c.deleteCallback = cacheCallback;
								c.statusListener = statusCallback;
								// Assimilate the received cache into the current one.
								if (c != cache && cache != null) {
									// This will merge in any updates to the new cache so we don't need to save the current one.
									c.merge(cache);
								}
								// The merged map becomes current and is registered under
								// currentFile, so entries from the preloaded file are saved from
								// now on under the current file's name.
								cache = c;
								registerCache(currentFile, cache);
								// Delete any older version of the file (but only if it exists)
								File f = getFileStreamPath(filename);
								final String filePath = f.getAbsolutePath();
								if (f.exists()) new DeleteFileTask(new DeleteFileTask.Callback() {
									@Override
									public final void onComplete(boolean success) {
										// The outcome of removing the merged file is not used
									}
								}).execute(filePath);
								// Mark the file as being not found so that it will be ignored by the preloader
								markNotFound(AudioCacheService.this, filename);
								// Removing the old name means getCache no longer returns the
								// merged map for the deleted file.
								if (cacheMaps != null) cacheMaps.remove(filename);
								// Raising lastUpdateTime makes hasChanged true, so the next
								// saveIfChanged writes the merged map under currentFile.
								lastUpdateTime = System.currentTimeMillis();
								// Now that we've processed this load we need to let the listeners know.
								broadcastLoaded(filename);
								return;
							}
						}
					} else {
						// Only apply the received cache if the file is the current one.
						if (filename.equals(currentFile)) {
							// With commit true, a registered map for this file absorbs the entries
							// added while loading. If none is registered, loadingFile still holds
							// this name, so startLoader does not start the same load again.
							setCurrentCache(filename, true);
							if (filename.equals(nextFile)) nextFile = "";
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
				return;
			}
			// For a preload, the file is flagged so that later preload() calls skip it. For a
			// direct load that is in flight, an ERROR is broadcast and loadingFile is cleared.
			if ("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
				return;
			}
			// Errors from preloads are dropped; only the load in flight reports an ERROR.
			if ("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
				return;
			}
		}
	}
	/**
	 * Replies to SET_DOWNLOADED requests sent by FileDownloaderReceiver. SAVED fires autoplay when
	 * asked and always broadcasts DOWNLOADED, but only a pending key lowers activeCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else broadcastDownloaded(key, path);
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeCount--;
					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeCount--;
					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/* Static cache map */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null name is ignored, and a null map removes the entry, so registerCache(name,
	 * null) unregisters.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache != null) cacheMaps.put(filename, cache);
				else cacheMaps.remove(filename);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before any registration, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
		return null;
	}
	/* Local functions */
	private void saveCache(String filename) { startSaver(filename, cache); }
	/**
	 * Makes filename current. If no map is registered for it, an empty map (with commit true, the
	 * previous map) is registered and a load is started, and the LOADED reply later calls back here
	 * with commit true. With commit true, entries of the previous map are merged into the
	 * registered one before it takes over.
	 */
	private void setCurrentCache(String filename, boolean commit) {
		AudioCacheMap c = getCache(filename);
		if (c == null) {
			// No map for this file yet, so start with an empty one, or keep the entries of the
			// previous map, and load it
			if (!commit || cache == null) cache = new AudioCacheMap(cacheCallback);
			cache.statusListener = statusCallback;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			// Wire up the right callbacks
			c.deleteCallback = cacheCallback;
			c.statusListener = statusCallback;
			// If this is a newly loaded cache map then we'll have missed any preloaded into the old map, so merge them in.
			if (commit && cache != null && c != cache) {
				// Use this one - we don't need to save the current one because we merged
				c.merge(cache);
			}
			cache = c;
		}
		// Set after the switch; the LOADED reply is matched against currentFile, so the name must
		// already be current when the reply arrives.
		currentFile = filename;
	}
	/**
	 * Precondition: newFilename is not null. An empty name is ignored, and the same name returns
	 * early.
	 */
	public final void setCurrentFile(String newFilename) {
		if (newFilename.length() > 0) {
			if (cache != null) {
				// We already have an active cache
				if (newFilename.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0) {
					// No previous file, so keep the entries of the current map
					setCurrentCache(newFilename, true);
					return;
				}
				// Example: with "a" current and "b" requested, the map is registered under "a" and
				// saved, then setCurrentCache("b", false) adopts the registered "b" map or starts
				// from an empty one and loads "b".
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			// Just set the new filename with commit == false
			setCurrentCache(newFilename, false);
		}
	}
	/**
	 * Precondition: file is not null. This request is not tracked in loadingFile, so several
	 * preloads can run at once.
	 */
	public final void preload(String file) {
		if (file.length() > 0) {
			boolean ignore = false;
			if (file.length() > 0) {
				// A file flagged by markNotFound is never preloaded again.
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) ignore = prefs.getBoolean("notfound_" + file, false);
			}
			// Make sure we DON'T preload the current file.
			if (!ignore && !file.equals(currentFile)) {
				Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", file);
				// Marks the reply so AudioCacheLoaderReceiver merges the loaded map into the
				// current one and deletes the source file.
				i.putExtra("com.mivorio.dev850235.app977764.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}
	/**
	 * Static and given a Context, so it can be called from the receivers as
	 * AudioCacheService.this. It writes the "notfound_" + filename flag that preload() reads.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Example: a change at 5000 ms during a save started at 4500 ms leaves lastSaveTime at 4500
	 * after SAVED, so 5000 > 4500 still reports a change.
	 */
	private boolean hasChanged() { return lastUpdateTime > lastSaveTime; }
	/**
	 * Always saves under currentFile, so nothing is saved while currentFile is empty.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFile, cache);
		}
	}
	/* Implementation of AudioCacheApi */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status state) {
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev850235.app977764.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev850235.app977764.extra.FILE", key);
			broadcaster.sendBroadcast(intent);
			if (listener != null) listener.onStatusChanged(key, state);
		}
	};
	/**
	 * These setters do nothing when no map is active, for example after onDestroy.
	 */
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) cache.setStatus(key, status);
	}
	public final void setProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}
	public final void setInCache(String key, boolean inCache) {
		if (cache != null) cache.setInCache(key, inCache);
	}
	/* Broadcasts */
	private void broadcastSaved(String filename) {
		// Every broadcast here goes through LocalBroadcastManager. Each intent category must
		// appear in a receiver's filter to match, so receivers need CATEGORY_DEFAULT in their
		// filters.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * A generic error: FILE is empty and there is no ERROR_MESSAGE.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Carries the message text in the FILE extra, not in ERROR_MESSAGE as the two-argument
	 * overload does.
	 */
	private void broadcastError(String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILE", error);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastError(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	/* Helper functions */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			final Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(filename, cache);
			i.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
			savingFile = filename;
			// Recorded so that SAVED can set lastSaveTime to the start of the save rather than its
			// end.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, i);
		}
	}
	/**
	 * A request for the file already in loadingFile is ignored, so a name has at most one load
	 * started here at a time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			final Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev850235.app977764.extra.FILENAME", filename);
			loadingFile = filename;
			startService(i);
			// The queued file is being loaded now, so it no longer needs to wait
			if (filename.equals(nextFile)) nextFile = "";
		}
	}
	public final boolean isInCache(String key) {
		if (cache != null) return cache.isInCache(key);
		return false;
	}
	public final boolean hasItem(String key) {
		if (cache != null) return cache.hasItem(key);
		return false;
	}
	public final CacheItem getItem(String key) {
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}
	public final String getPath(String key) {
		if (cache != null) return cache.getPath(key);
		return "";
	}
	/**
	 * The absolute path of a file name stored in a CacheItem (localFile), inside the cache map's
	 * directory.
	 */
	public final String getLocalPath(String fileName) {
		// Resolves against the shared download directory set in onCreate; returns "" when no map
		// is active.
		if (cache != null) return new File(cache.getDirectory(), fileName).getAbsolutePath();
		return "";
	}
	/**
	 * Returns true whenever the key is in the cache, whether deletion started, the file was
	 * already missing or the path was empty. Returns false for no map, an empty key, unavailable
	 * storage or an uncached key.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0 && StorageUtils.isAvailable()) {
			if (cache.isInCache(key)) {
				final String fileName = cache.getPath(key);
				if (fileName != null && fileName.length() > 0) {
					File file = new File(fileName);
					if (file.exists()) {
						// Deletion runs asynchronously. Only on success does the callback mark the
						// item not cached and READY; on failure it broadcasts an ERROR.
						new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public final void onComplete(boolean success) {
								if (success) {
									cache.setInCache(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, fileName);
								} else {
									broadcastError(key, getString(R.string.unable_to_delete_file, fileName));
								}
							}
						}).execute(fileName);
						return true;
					}
					// The file is already gone, so the map is updated at once and no DELETED
					// broadcast is sent.
					cache.setInCache(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true if the key is pending, already cached with its file present, or now started.
	 * Returns false for no map, an empty or null key, or unavailable storage.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Don't redownload pending items.
		if (isPending(key)) return true;
		if (cache != null && key != null && key.length() > 0) {
			if (!overwrite && cache.isInCache(key)) {
				String cachePath = cache.getPath(key);
				// An entry marked as cached whose file is missing falls through and is downloaded
				// again.
				if (new File(cachePath).exists()) {
					cache.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, cachePath);
					return true;
				}
			}
			// We're going to download
			if (!StorageUtils.isAvailable()) return false;
			// Update the cache to show that we're in the queue for download
			cache.setStatus(key, CacheItem.Status.QUEUED);
			// Make sure the target directory exists
			File f = new File(cache.getDirectory());
			f.mkdirs();
			// Work out the filename of the target file
			String filename = cache.makeFileName(key);
			cache.setFileName(key, filename);
			// Setup the intent to start the downloader
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
			intent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", cache.getPath(key));
			intent.putExtra("com.mivorio.dev850235.app977764.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", autoplay);
			// The stamped name lets the replies match through fromCurrent while this file stays
			// current. If the current file changes, the DOWNLOADED reply is forwarded to the
			// updater for this file instead.
			intent.putExtra("com.mivorio.dev850235.app977764.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.mivorio.dev850235.app977764.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) intent.putExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The downloader is never asked to overwrite; the overwrite argument only skips the
			// already-cached check above.
			intent.putExtra("com.mivorio.dev850235.app977764.extra.OVERWRITE", false);
			ArrayList<String> badTypes = new ArrayList<>();
			badTypes.add("text/html");
			// Downloads served as text/html are rejected, since an HTML page is not audio.
			intent.putStringArrayListExtra("com.mivorio.dev850235.app977764.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
			// Only a started download counts and holds the foreground until its terminal event
			NotificationCompat.Builder builder = getNotificationBuilder();
			builder.setContentText("");
			Notification notification = builder.build();
			// The count goes up before the notification is shown, and each terminal event for this
			// key brings it back down.
			activeCount++;
			startForeground(R.id.audio_download_notification, notification);
			// Start the download
			startService(intent);
			// Add the item to the "pending" list
			addPendingDownload(key);
			return true;
		}
		return false;
	}
	/**
	 * No overwrite and no autoplay.
	 */
	public final boolean downloadFile(String key) {
		return download(key, false, false, null);
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply then
	 * updates the status and activeCount.
	 */
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev850235.app977764.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev850235.app977764.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev850235.app977764.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
	void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev850235.app977764.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	/**
	 * Null-safe for both the key and the lazily created set.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	/* Implementation of Service */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service, so local clients can call it
		// directly.
		return new LocalBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Maps have no Context, so the directory of every download is set for all of them here.
		AudioCacheMap.setDirectory(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the one used in getNotificationBuilder.
			// Channels exist only from API 26, so older versions skip this block.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Create the default cache map
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(cacheCallback);
		cache.statusListener = statusCallback;
		// Receiver for messages from the downloader
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		// Receiver for messages from the saver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// No save or load is in flight yet, so no stale name can match a reply.
				savingFile = "";
			}
		}
		// Receiver for messages from the loader
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		// Receiver for messages from AudioCacheUpdater
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev850235.app977764.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile here keeps the final saveIfChanged from being refused by a save
			// that was still in flight.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver receiver is already unregistered, so the SAVED reply for this save is not
		// received here.
		saveIfChanged();
		if (cache != null) {
			// Deregister the callbacks
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action. START_NOT_STICKY keeps the system from
		// restarting the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.START")) {
			// nothing to do here
		} else if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFile. ONLY_IF_CHANGED false saves
			// even when hasChanged is false.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasChanged()) saveCache(filename);
		} else if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY_INTENT");
			// The result is dropped; failures show only through the broadcasts that download
			// sends.
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev850235.app977764.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return Service.START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * One builder is reused, so values set on it, such as text and progress, carry over to later
	 * builds. download() resets the content text to "" before starting each download.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
