/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * result as a local broadcast. onHandleIntent routes by action: LOAD goes through loadPlaylist and
 * its age check, EXPAND builds a PlaylistExpander from string-array resources and may then call
 * savePlaylist, and SAVE writes the current playlist. Every status change goes through setStatus,
 * which also writes it to SharedPreferences so the static helpers can read it from outside the
 * service. CANCEL is handled in onStartCommand on the calling thread by setting volatile fields
 * that the worker checks. The current playlist is a static field, so it outlives any one service
 * instance.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587909_PlaylistManager extends IntentService
{

	/* Names */

	private static final String PREFS_NAME = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager";

	/**
	 * Only LOAD, EXPAND and SAVE have a branch in onHandleIntent; CANCEL takes effect in
	 * onStartCommand.
	 */
	private static final String PM_ACTION_LOAD = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.action.LOAD";
	private static final String PM_ACTION_EXPAND = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.action.EXPAND";
	private static final String PM_ACTION_SAVE = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.action.SAVE";
	private static final String PM_ACTION_CANCEL = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	private static final String PM_BROADCAST_PL_LOADED = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PM_BROADCAST_PL_NOT_LOADED = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PM_BROADCAST_PL_EXPANDED = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PM_BROADCAST_PL_SAVED = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PM_BROADCAST_PL_ERROR = "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.broadcast.ERROR";

	/**
	 * These keys lack the "Audio587909" segment, so they do not start with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String PM_EXTRA_FILENAME = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME";
	private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PM_EXTRA_STATUS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS";
	private static final String PM_EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PM_EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID";
	private static final String PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Instance state */

	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker; no shown code sets it back
	 * to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can reach whichever loader or expander the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/* Creation, destruction */

	public Audio587909_PlaylistManager()
	{
		// Name given to the IntentService worker thread.
		super("Audio587909_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent load = new Intent(PM_ACTION_LOAD, null, ctx, Audio587909_PlaylistManager.class);
		load.putExtra(PM_EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a saved file of any age, since it skips the
		// check when maxAgeMillis <= 0.
		load.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/** Common prefix of this service's actions. */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev850235.app977764.Audio587909.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{

		// While SAVING, the loader is not cancelled, so a write that has started can finish; in
		// any other status, a loader that is loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }

		super.onDestroy();
	}

	/* Intent handling */

	/**
	 * This method is called on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (PM_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// If the extra is missing, the limit is 24 hours.
				long maxAge = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist that finished
					// loading before a cancel is still dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						// Notify the recipient.
						if (pl != null)
						{
							Intent loaded = new Intent();
							loaded.setAction(PM_BROADCAST_PL_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist gets the new one.
							setCurrentPlaylist(pl);
							loaded.putExtra(PM_EXTRA_FILENAME, filename);
							loaded.putExtra(PM_EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else
					{
						Intent error = new Intent();
						error.setAction(PM_BROADCAST_PL_NOT_LOADED);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						error.putExtra(PM_EXTRA_STATUS, status.name());
						error.putExtra(PM_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(error);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PM_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;

				Playlist current = getCurrentPlaylist();

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String saveFileName = null;
				boolean saveAfterExpanding = false;

				if (current != null)
				{
					filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFileName = intent.getStringExtra(PM_EXTRA_FILENAME);
					// A missing filename extra is null, and !"".equals(null) is true, so the flag
					// is still read; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(saveFileName))
						saveAfterExpanding = intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checks for a cancel that arrived before expanding started.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} // null here is the null String filename
				else if (current != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Stored in the field before expand runs, so a CANCEL or onDestroy can
						// call cancel() on it while it runs.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null)
						{
							// A resource id left at its default of 0 makes getStringArray throw
							// Resources.NotFoundException.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The artist, artwork, album and genre of the current playlist are
							// copied to the expander, which produces the expanded playlist.
							expander.artist = current.artist;
							expander.artwork = current.artwork;
							expander.album = current.album;
							expander.genre = current.genre;
							
							expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				// A cancel can land during expand, so this is checked again after expanding.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} // null here is the null String filename
				else if (expanded != null)
				{
					// AudioService is told about the expanded playlist before the EXPANDED
					// broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);

					// Let the service know the playlist was expanded
					AudioService.onPlaylistExpanded(expanded);

					// Notify the recipient
					if (expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PM_BROADCAST_PL_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						expandedIntent.putExtra(PM_EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving runs on the same worker thread after the broadcast, so the status
					// then moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, saveFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, current.id);
				} // null here is the null String filename
			}
			else if (PM_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);

				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so it can flag work that is already running on the worker
		// thread.
		if (intent != null && PM_ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) { expander.cancel(); }

			// Stops the service, which leads to onDestroy and its cancellation of the loader and
			// expander.
			stopSelf();
		}

		// The intent is still passed to super, which queues it; a queued CANCEL matches no branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/* Playlist operations */

	/** Loads a playlist from a locally saved state file. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;

		// Kept in a field so a cancel request can reach it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				// FileNotFoundException leads to NOT_FOUND and any other IOException to
				// ERROR_LOADING, through the catches below.
				loader.load(this, filename);
				// A cancelled load without an error sets no status here, so the status stays
				// LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasError())
				{
					// Example: now = 10,000 and timestamp = 9,000 give an age of 1,000, which is
					// fresh under the 24-hour default; a negative age (timestamp after now) counts
					// as stale unless maxAgeMillis <= 0.
					final long age = now - loader.timestamp;

					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is called before onHandleIntent makes this the current
						// playlist.
						AudioService.onPlaylistLoaded(pl);
					}
					else
					{ // expired
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iex)
			{
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;

		// A null playlist or a null or empty name goes straight to the ERROR_SAVING path below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy's SAVING check covers this loader while it
			// writes.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					Intent saved_intent = new Intent();
					saved_intent.setAction(PM_BROADCAST_PL_SAVED);
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					saved_intent.putExtra(PM_EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saved_intent);

					saved = true;
				}
				catch (IOException iex)
				{
					// saved stays false, so the error path below reports ERROR_SAVING.
					iex.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); // null playlist id
		}
	}

	/* Status reporting */

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// The status is written to preferences as well, so getStatus works even after the service
		// has been destroyed.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(PM_BROADCAST_PL_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status name; a null filename or playlist id is left out of
		// the extras.
		error.putExtra(PM_EXTRA_STATUS, status.name());
		if (fileName != null) { error.putExtra(PM_EXTRA_FILENAME, fileName); }
		if (playlistId != null) { error.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(error);
	}

	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		// These helpers read the stored status, so they give the last recorded value, not a live
		// check of the service.
		PlaylistStatus status = getStatus(ctxWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* Getting and setting the current playlist */

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so every service instance and every caller shares one current playlist.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

}
