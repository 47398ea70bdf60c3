/*
 * An IntentService that runs playlist load, expand and save requests one after another on its
 * worker thread and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: load goes through loadPlaylist, expand builds a Playlist.PlaylistExpander from four
 * string-array resources, and save goes through savePlaylist, either directly or after expanding.
 * Each stage stores a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it with readStatus and its helpers. The static currentPlaylist is set
 * by the loaded and expanded broadcasts and is read by later expand and save requests. Cancel is
 * handled in onStartCommand on the main thread, which flags the running loader and expander.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles loading, saving and expanding playlists on a background thread.
 */
public class Audio587904_PlaylistManager extends IntentService {

	/**
	 * Common leading part of the action and broadcast names below; the extra names do not start
	 * with it.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.";

	/**
	 * Preferences file and key that hold the name of the latest status; setStatus writes them and
	 * readStatus reads them.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev850235.app977764.Audio587904.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Latest stage reached; broadcastError and the not-loaded broadcast send its name as the
	 * reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance; expand and save requests act on it and fail
	 * when it is null.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel request and never cleared, so it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audio587904_PlaylistManager() {
		super("Audio587904_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void  setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio587904_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return loadIntent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // Ensure that effects from started intent do no happen
				
				// Cancel any current operation
				if (playlistLoader != null) {
					// The loader is stopped by writing its state field directly; the expander has
					// a cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stops the service once the queue is handled, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Cancel unfinished loader work unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expanding
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // Load a playlist
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which skips
				// the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename never reaches the loader; it ends as ERROR_LOADING with
				// an error broadcast.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns because a cancel can arrive while it runs; a
					// cancelled result is dropped even if a playlist was built.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(status, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) { // Expand a playlist
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;
					
					// Expanding needs a playlist from an earlier load or expand; without one it
					// ends as ERROR_EXPANDING with neither a filename nor an id.
					if (currentPlaylist != null) {
						String playlistId = currentPlaylist.id;
						
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// A missing filename passes the empty check, because equals(null) is
						// false, and then savePlaylist rejects it with ERROR_SAVING.
						saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						} else {
							Resources r;

							r = getResources();

							if ((currentPlaylist != null) && (r != null)) {
								// The expander takes the id and title here and the artwork, album
								// and type below, so the expanded playlist keeps the current
								// playlist's metadata.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

								if (playlistExpander != null) {
									String[] filesArray;
									String[] titlesArray;
									String[] descsArray;
									String[] trackTypesArray;

									filesArray = r.getStringArray(filesResId);
									titlesArray = r.getStringArray(titlesResId);
									descsArray = r.getStringArray(descsResId);
									trackTypesArray = r.getStringArray(trackTypesResId);

									playlistExpander.artwork = currentPlaylist.artwork;
									playlistExpander.album = currentPlaylist.album;
									playlistExpander.type = currentPlaylist.type;
									playlist = playlistExpander.expand(filesArray, titlesArray, descsArray, trackTypesArray).getPlaylist();
								}
							}
						}

						// Checked after expand returns, since a cancel from the main thread may
						// have stopped it part way.
						if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);

								// This receives the expanded playlist. currentPlaylist is replaced
								// by it only inside the broadcast call below.
								AudioService.onPlaylistExpanded(playlist);
								
								// This broadcast is the step that makes the expanded playlist the
								// current one.
								broadcastPlaylistExpanded(playlist);

								// save the expanded playlist if requested
								if (saveAfterExpanding) {
									// Runs after the broadcast, so the status goes EXPANDED, then
									// SAVING, then SAVED or ERROR_SAVING.
									savePlaylist(playlist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saves whatever playlist is current; if none has been loaded or expanded,
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(currentPlaylist, filename);
					} else {
						if (ACTION_CANCEL.equals(action)) { // Cancel loading or saving a playlist
							// Cancel is processed by the onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename before anything is written. A new loader
	 * wraps the playlist and is kept in the field, so onDestroy can see it. An IOException from
	 * the write ends as ERROR_SAVING with an error broadcast; on success it ends as SAVED with a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Returns null on cancel, loader error, staleness or a missing file, and leaves the reason in
	 * status. After a cancel the status stays LOADING until the caller sets CANCELLED_LOADING.
	 * Staleness example: with maxAge 86400000 and a file timestamp 90000000 ms before now, the age
	 * is 90000000, which is over the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before load, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Validate file
			long age = (now - playlistLoader.timestamp);
			if (maxAge > 0) {
				// A negative age, meaning the timestamp lies after now, also counts as stale.
				if ((age < 0) || (age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = playlistLoader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// Called before broadcastPlaylistLoaded stores this playlist as currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Can be called from any context; it gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * True only while an expand is running and no later status has been stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Besides broadcasting, this sets currentPlaylist; a null playlist sends nothing and leaves it
	 * unchanged.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent resultIntent;

		if (playlist != null) {
			resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			// Result parameters
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(resultIntent);
		}
	}

	/**
	 * The reason travels as the status name, which receivers can turn back with
	 * PlaylistStatus.valueOf.
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent resultIntent;

		resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Result parameters
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		resultIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Like the loaded broadcast, this replaces currentPlaylist, which the save after expanding
	 * then relies on.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent resultIntent;

		if (playlist != null) {
			resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent;

		resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Result parameters
		resultIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Sends the current status as the reason; the filename and playlist id are added only when
	 * they are not null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent;

		resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		resultIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(resultIntent);
	}
}
