/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll progress through the
 * static readStatus helpers without binding to the service. The loaded or expanded playlist lives
 * in a static field that outlasts any single intent; expand and save both work on whatever that
 * field holds, so a successful load has to come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio551710_PlaylistManager extends IntentService
{
	/**
	 * Preferences file shared by setStatus (writer) and readStatus (reader).
	 */
	private static final String PREFS_NAME = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager";
	
	/**
	 * Holds the enum constant name of the last status set.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_FILENAME = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_LOAD = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.CANCEL";
	/**
	 * Action and broadcast names all begin with the string getPrefix returns; the extra keys above
	 * do not.
	 */
	private static final String BCAST_PREFIX = "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it survives across intents and service instances while the process lives; load
	 * and expand replace it only on success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last written to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared, so once set it affects every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Returns UNKNOWN when the key is absent; setStatus stores status.name(), so valueOf maps the
	 * stored string back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(Audio551710_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);	
		if(prefs!=null)
		{
			if(prefs.contains(STATUS_KEY))
				ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public Audio551710_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio551710_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All broadcasts depend on this; it is set before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
	 * when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio551710_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they answer even when the service is not
	 * running.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING ;		
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING ;		
	}
	
	@Override
	public void onDestroy()
	{
		// Only stop the loader if we're not saving
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if(expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
				
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread; intents are handled one after another, never at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Intents without this extra get one day, so files older than 24 hours are
				// reported STALE.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename==null || "".equals(filename))
				{
					// Leave the current playlist alone
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist data = loadPlaylist(filename, maxAgeMillis);
					// The expander is whatever an earlier EXPAND left in this instance, so a
					// cancelled earlier expansion also marks this load cancelled.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						// Overwrites whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Leave the current playlist alone
						broadcastError(filename, null);
					}
					else
					{
						if(data==null)
						{
							// Leave the current playlist alone
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the reason from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(PARAM_STATUS, status.name());
							broadcastIntent.putExtra(PARAM_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							if(data!=null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only when the load succeeds.
								currentPlaylist = data;
								broadcastIntent.putExtra(PARAM_FILENAME, filename);
								broadcastIntent.putExtra(PARAM_PLAYLIST_ID, data.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);			

				// Captured before any swap so error broadcasts name the playlist that was being
				// expanded.
				final String expandPlaylistId = currentPlaylist!=null ? currentPlaylist.id : null;
				
				Playlist newExpandedPlaylist = null;

				if(currentPlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename still passes the empty-string test; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the work entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist!=null)
					{
						final Resources res = getResources();
						if(res!=null)
						{
							// Only id and title go to the constructor; the metadata copied below
							// keeps artist, artwork, album and genre on the expanded result.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if(expander!=null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.artist = currentPlaylist.artist;
								this.expander.artwork = currentPlaylist.artwork;
								this.expander.album = currentPlaylist.album;
								this.expander.genre = currentPlaylist.genre;
								
								// The four resource arrays are handed over together in this order:
								// files, titles, descriptions, track types.
								newExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation is reported ahead of a null result, so a cancelled expansion
					// reads CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if(expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
					else if(newExpandedPlaylist==null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist is swapped to
						// it below.
						AudioService.onPlaylistExpanded(newExpandedPlaylist);

						if(newExpandedPlaylist!=null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newExpandedPlaylist;
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, newExpandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs inside the same intent, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(newExpandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);			
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Saves the shared playlist; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio551710_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				
			}				
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
	 * job is still running instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			final String action = intent.getAction();
			if (Audio551710_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader!=null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

				if(expander!=null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on stale, missing, failed or cancelled loads, leaving status to tell which.
	 * Example: with one day (86,400,000 ms) as the limit and a file stamped 30 hours ago,
	 * ageMillis is 108,000,000, above the limit, so the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();

		Playlist newPlaylist = null;

		if(loader!=null)
		{
			try
			{
				// Time is taken before loading, so the load's own duration does not count toward
				// the file's age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load with no error falls through every branch and leaves the status
				// at LOADING.
				if(!loader.isCancelled() && !loader.hasError())
				{														
					final long ageMillis = timeNow - loader.timestamp;
					// A negative age means the stored timestamp lies in the future; that is also
					// treated as stale.
					if(maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis))
					{
						// Data is stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if(loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist; 
	}

	/**
	 * Rejects a null playlist or a null or empty filename without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist==null || filename==null || "".equals(filename))
		{
			// Leave the current data alone
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load loader; while status is SAVING, onDestroy leaves this loader
			// running.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if(loader!=null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(Audio551710_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set last, so callers set the status first; null filename or id
	 * extras are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if(filename!=null)
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		if(playlistId!=null)
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
