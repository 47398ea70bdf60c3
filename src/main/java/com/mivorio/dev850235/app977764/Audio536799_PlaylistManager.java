/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * phase twice: as a status name committed to private shared preferences, and as local broadcasts.
 * LOAD reads a named file through a loader, applies an age check and publishes the result as the
 * static current playlist. EXPAND builds a new playlist from four string-array resources, takes
 * its metadata from the current playlist, and can then save it. SAVE writes the current playlist
 * to a file. CANCEL is acted on in onStartCommand, which can flag the loader or expander that
 * onHandleIntent is still running; onDestroy does the same.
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

public class Audio536799_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by the accessors below. It is set only after a
     * LOAD or EXPAND succeeds. EXPAND and SAVE read it, so one of those must have run first.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancelled fields are volatile because onHandleIntent writes
     * them on the worker thread while onStartCommand and onDestroy read or change them on the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL sets this, it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    public Audio536799_PlaylistManager() {
        super("Audio536799_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist. An intent
     * without this extra gets a default of one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intentLoad = new Intent("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.action.LOAD", null, context, Audio536799_PlaylistManager.class);
        intentLoad.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", playlistFilename);
        intentLoad.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intentLoad;
    }

    /**
     * Returns UNKNOWN when no status is stored. setStatus writes only enum names, so valueOf can
     * parse what is stored here.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading here. isSaving counts it as saving too, because an
        // expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast name used in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result path sends a broadcast
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled. While SAVING, the loader is left alone so a save
        // in progress is not cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running. A finished expander is
        // left alone.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL. This runs on the main thread, so
        // it can flag work that onHandleIntent is already doing, while other intents just wait in
        // the queue. The CANCEL intent is still passed to super and later reaches onHandleIntent,
        // which ignores it.
        if (!(intent == null || !"com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an I/O error. Each
     * case except cancelled sets its own status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // A new loader is made for each load and kept in the field so that onStartCommand and
        // onDestroy can cancel it.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the age is measured from when this call
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long age = now - this.loader.timestamp;
                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // By this point FRESH is already committed, so the audio service is notified
                    // after the status is updated.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast. An IOException thrown during the save ends up on the same path.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // SAVING is committed before the loader is created, so onDestroy sees SAVING and
            // leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", playlistFilename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Also updates the in-memory field, which broadcastError and onDestroy read. commit()
        // writes synchronously, so readStatus called right after this sees the new value.
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is copied from the current field, so callers must call setStatus before
        // this method.
        intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent. createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING. The check also covers an expander left over from an earlier
            // EXPAND handled by this instance.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // The status extra carries the reason loadPlaylist committed, such as STALE, NOT_FOUND
            // or ERROR_LOADING.
            if (playlist == null) {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS", this.status.name());
                notLoaded.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", playlistFilename);
                this.broadcastManager.sendBroadcast(notLoaded);
                return;
            }
            Intent loaded = new Intent();
            loaded.setAction("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            loaded.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", playlistFilename);
            loaded.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
            return;
        }
        if ("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            // EXPAND needs a playlist that an earlier LOAD or EXPAND has already set.
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured now so that the error broadcasts below can name the source
            // playlist.
            String playlistId = source.id;
            // Each of the four resource ids defaults to 0, which names no resource, so callers
            // must supply all four or getStringArray throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String playlistFilename = intent.getStringExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME");
            // An empty filename turns off saving. A null filename passes this test, so with the
            // flag set it reaches savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFilename)
                    && intent.getBooleanExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field so that CANCEL and onDestroy can reach
                    // it while expand runs.
                    this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.artist = source.artist;
                        playlistExpander.artwork = source.artwork;
                        playlistExpander.album = source.album;
                        playlistExpander.genre = source.genre;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expand reports
            // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is notified before the current playlist is replaced and the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the expanded broadcast is sent, so receivers get
            // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding) {
                savePlaylist(expanded, playlistFilename);
            }
            return;
        }
        if ("com.mivorio.dev850235.app977764.Audio536799.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. If none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME"));
        }
        // The CANCEL action is handled in onStartCommand.
    }
}
