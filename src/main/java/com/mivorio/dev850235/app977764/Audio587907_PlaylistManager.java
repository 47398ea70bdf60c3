/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts whose actions share the ACTION_BASE prefix. Load, expand and save
 * requests are handled one at a time in onHandleIntent. Cancel requests are caught earlier in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and marks any running
 * loader or expander as cancelled. Each handled request writes its PlaylistStatus to the status
 * field and to private shared preferences, so static helpers such as readStatus can report
 * progress without a service instance. The last loaded or expanded playlist lives in a static
 * field that expand and save read from.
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

public class Audio587907_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "com.mivorio.dev850235.app977764.Audio587907.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE
			+ "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE
			+ "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE
			+ "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_BASE
			+ "broadcast.ERROR";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_BASE = "com.mivorio.dev850235.app977764.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_BASE
			+ "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	/**
	 * Static, so the playlist outlives the service instance once its queue drains. Expand and save
	 * take their source from here, so a load or setCurrentPlaylist must come first; otherwise they
	 * end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, before any intent is handled. Broadcasts sent through it reach only
	 * receivers registered in this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String PREF_NAME = "com.mivorio.dev850235.app977764.Audio587907.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Holds the value most recently written by setStatus. Broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent works on the worker thread. savePlaylist replaces the loader too, so it
	 * may refer to a save rather than a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets it. After a cancel, any later load on this instance reports
	 * CANCELLED_LOADING, and any later expand returns early.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
	 * check requires a positive age. Intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(final Context c, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio587907_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public Audio587907_PlaylistManager()
	{
		super(Audio587907_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null when load fails or is cancelled, when the list is stale, when the file is
	 * missing, or on an IOException. A cancelled load leaves the status to the caller. Example:
	 * with a max age of 86,400,000 ms and a timestamp 25 hours old, the age is 90,000,000 ms, so
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds)
	{
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before the file is read, so the reading time is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasError()) return null;
				long ageMilliseconds = (now - loader.timestamp);
				// A negative age, meaning a timestamp later than now, also counts as stale. With a
				// max age of 0 the whole test is skipped and any saved list is accepted.
				if ((maxAgeMilliseconds > 0)
						&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				list = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the list before onHandleIntent stores it in
				// currentPlaylist and sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(list);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet. Otherwise the stored string is matched
	 * against the enum constant names, which setStatus writes with name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			String savedStatus = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(savedStatus);
		}
		return readStatus;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside the service can check
	 * progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist list)
	{
		currentPlaylist = list;
	}

	/**
	 * The field is updated first, then commit writes synchronously on the calling thread. This way
	 * a readStatus call made after a broadcast sees the same value the broadcast carries.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name lets receivers tell a cancel from a failure. The filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio587907_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio587907_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Audio587907_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Audio587907_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null list or a null or empty filename goes straight to ERROR_SAVING. An IOException falls
	 * through to the same path. Only a successful save returns early, after broadcasting
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist list, final String filename)
	{
		if ((list != null) && ((filename != null) && !("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio587907_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio587907_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running. Otherwise a loader that is still loading or saving
		// is marked cancelled, and a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING))
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one after another, so a cancel
			// queued there would only run after the current work ends. The intent is still passed
			// to super, which queues it; onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored before the filename is checked, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, used when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !("".equals(filename)))
				{
					Playlist list = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel wins over the result even when a list was read. The expander test
					// covers an expander left over from an earlier expand on this instance.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (list != null)
					{
						if (list != null)
						{
							Intent notIntent = new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = list;
							notIntent.putExtra(EXTRA_FILENAME, filename);
							notIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(notIntent);
						}
					}
					else
					{
						// A null list here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING. The status extra tells receivers which one.
						Intent notIntent = new Intent();
						notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notIntent.putExtra(EXTRA_STATUS, status.name());
						notIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notIntent);
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist src = currentPlaylist;
				if (src != null)
				{
					String id = ((src != null) ? src.id : null);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!("".equals(saveAs)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist pl = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ((src != null) ? src.id : null));
						return;
					}
					else if (src != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(src.id,
									src.title);
							if (expander != null)
							{
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(typesResId);
								// Copies the current index, repeat and shuffle modes, and track
								// position from the source into the expander. The expanded
								// playlist therefore carries the same playback state.
								expander.currentTrack = src.getCurrentIndex();
								expander.repeatMode = src.repeatMode;
								expander.shuffleMode = src.shuffleMode;
								expander.trackPosition = src.trackPosition;
								pl = expander
										.expand(files, titles,
												descriptions,
												trackTypes).getPlaylist();
							}
						}
					}
					// Checked before pl, so a cancel that arrives during expand overrides any
					// result it produced.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (pl != null)
					{
						// EXPANDED is stored and broadcast before the optional save. Receivers
						// therefore see the expansion first, followed by PLAYLIST_SAVED or an
						// error.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						Intent notIntent = new Intent();
						if (pl != null)
						{
							notIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							notIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(notIntent);
						}
						if (save)
						{
							savePlaylist(pl, saveAs);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Stored before the playlist and filename are checked. savePlaylist sets SAVING
				// again only when both are valid, and otherwise reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist src = currentPlaylist;
				String saveAs = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(src, saveAs);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
