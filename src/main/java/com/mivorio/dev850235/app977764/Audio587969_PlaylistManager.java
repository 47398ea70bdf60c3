/*
 * Runs playlist jobs (load from a file, expand with track arrays from app resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Every step writes its PlaylistStatus both to a field and to SharedPreferences, so
 * other components can poll it through readStatus and the is... helpers without binding to the
 * service. The playlist most recently loaded or expanded is held in a static field, which
 * expansion and saving read as their input. A cancel intent is acted on in onStartCommand on the
 * main thread, so it can reach a loader or expander that is still running.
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

public class Audio587969_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built on PREFIX; the extra keys below are separate literals
     * that do not start with it.
     */
    static final String PREFIX = "com.mivorio.dev850235.app977764.Audio587969.PlaylistManager.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Returns an IntentService Intent that loads the playlist with the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The Intent carries this service class as its component, so startService with it queues
        // an ACTION_LOAD job for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD,
                                    null,
                                    context,
                                    Audio587969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns the age check off, because loadPlaylist compares only when
        // maxAgeMillis is above 0. This replaces the one-day default that onHandleIntent uses when
        // the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static public String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Returns the current status of the playlist (LOADING, EXPANDING, etc.).
     *
     * @param contextWrapper    Valid Context object.
     *
     * @return Current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so this reads the last status
        // committed by any instance of the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev850235.app977764.Audio587969.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) &&
            prefs.contains("STATUS"))
        {
            // The stored string is a PlaylistStatus name written by setStatus, so valueOf maps it
            // back to the constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Loads the playlist with the given filename.
     *
     * @param filename      The name of the playlist file.
     * @param maxAgeMillis  Maximum age of the loaded data, or 0 for no limit.
     *
     * @return The loaded playlist, or null if the playlist failed to load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        final long now;
        PlaylistStatus result;
        Playlist playlist = null;

        // Kept in a field, not a local, so that onStartCommand and onDestroy on the main thread
        // can mark it cancelled while load runs here.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading starts, so the time the load itself takes does
                // not count toward the data's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() ||
                    loader.hasError())
                {
                    // Loading was cancelled or did not complete. A file that is no saved
                    // playlist is a load error; a cancel is left to the caller.
                    if (loader.hasError())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // On a cancel with no error the status stays LOADING and null is returned.
                    // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                    return playlist;
                }

                // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms
                // before now, age exceeds the limit and the result is STALE. A negative age, from
                // a timestamp later than now, is treated as stale too.
                long ageMillis = now - loader.timestamp;
                if ((maxAgeMillis > 0L) &&
                    ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
                {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from a read failure.
                result = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);
        }

        return playlist;
    }

    /**
     * The loader, expander, status and cancelled fields are volatile because the worker thread
     * writes them and the main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio587969_PlaylistManager()
    {
        super(Audio587969_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio587969_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // Answers from the persisted status, not from a running instance, so it gives the last
        // status written.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. Handling cancel here lets it stop work that is already in progress, instead of
        // waiting in the queue behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // The flag is never reset, so later jobs handled by this same instance also see it as
            // cancelled.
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
        // The cancel intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is left alone while status is SAVING, so destroying the
        // service does not cancel a write that has started.
        if ((status != PlaylistStatus.SAVING) &&
            ((loader != null) && (loader.isLoading() || loader.isSaving())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before any work, so isLoadingOrExpanding reports true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) &&
                    !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The expander check refers to an expander left in the field by an earlier
                    // expand job in this same instance.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled())  ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast the result
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the new playlist's id along with the filename. The
                            // playlist itself is shared through the static currentPlaylist, set
                            // just above.
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        return;
                    }
                    else
                    {
                        // Broadcast the Error
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, as set by loadPlaylist.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                        return;
                    }
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The input is whatever was last loaded, expanded or set. Without one, the job
                // ends with ERROR_EXPANDING and an error broadcast that has neither a filename nor
                // an id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    // The id is captured before expanding, so error broadcasts name the playlist
                    // that was being expanded.
                    final String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    // Each id defaults to 0 when its extra is absent, so callers must pass all
                    // four array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast has gone out.
                    boolean saveAfterExpanding = (!"".equals(expandedFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            String[] filenames;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // The four arrays are read from resources and passed to expand
                                // side by side.
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descResId);
                                trackTypes = res.getStringArray(typesResId);

                                // Playlist-level metadata is copied from the source playlist, so
                                // the expanded playlist keeps it.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.artist = playlist.artist;
                                expander.copyright = playlist.copyright;
                                expandedPlaylist = expander.expand(filenames,
                                                                   titles,
                                                                   descriptions,
                                                                   trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand is reported as
                    // CANCELLED_EXPANDING, even if expand returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Broadcast the result
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE with no new load saves the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving moves status on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. If none has been set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast that carries the filename.
        if ((playlist != null) &&
            (filename != null) &&
            !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field. With status at SAVING, onDestroy will not
            // cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast goes out, so a receiver that calls
                    // readStatus sees the final status.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the Saved message
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                    return;
                }
                catch (FileNotFoundException e)
                {
                    // Both exception types fall through to the ERROR_SAVING step after the if
                    // block.
                    e.printStackTrace();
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

    private void setStatus(PlaylistStatus currentStatus)
    {
        // The field feeds the EXTRA_STATUS values in broadcasts and the SAVING check in onDestroy.
        // The preference is what readStatus sees from other components.
        status = currentStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev850235.app977764.Audio587969.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", currentStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the result
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it before calling here. Load errors
        // attach the filename and expand errors the playlist id, which lets receivers tell them
        // apart.
        msgIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }
}
