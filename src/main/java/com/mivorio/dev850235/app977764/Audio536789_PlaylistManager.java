/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time and reporting each outcome through LocalBroadcastManager broadcasts. Every step
 * writes its progress into SharedPreferences, so the static helpers such as isLoading can read the
 * state from any context. The playlist that is loaded or expanded is kept in a static field shared
 * with callers. EXPAND and SAVE act on that field, so they need an earlier LOAD or a call to
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running loader and expander while the worker is still busy with them.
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

public class Audio536789_PlaylistManager extends IntentService
{
 private static final String ACTION_PREFIX = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.";

 private static final String ACTION_LOAD = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.action.CANCEL";

 private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.broadcast.ERROR";
 private static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

 private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_STATUS = "com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.PLAYLIST_ID";
 private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 private static final String PREFS_NAMESPACE = "com.mivorio.dev850235.app977764.Audio536789.PlaylistManager";
 private static final String STATUS = "STATUS";

 private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

 /**
  * These are volatile because onStartCommand and onDestroy read and cancel them on the main thread
  * while onHandleIntent assigns them on the worker thread.
  */
 private volatile Playlist.PlaylistLoader playlistLoader;
 private volatile Playlist.PlaylistExpander playlistExpander;

 /**
  * An in-memory copy of the last status; setStatus also writes it to the preferences, and the
  * error broadcasts report it.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Once CANCEL sets this, it stays true for the rest of this service instance, so any later LOAD
  * or EXPAND in the same instance reports that it was cancelled.
  */
 private volatile boolean cancelled;

 private LocalBroadcastManager broadcastManager;

 /**
  * Static, so the playlist outlives this service instance for as long as the process lives.
  */
 private static Playlist currentPlaylist;

 /**
  * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist counts as
  * fresh; intents without this extra use one day instead.
  */
 static Intent createLoadIntent(Context context, String filename)
  {
   final Intent loadIntent =  new Intent(ACTION_LOAD, null, context, Audio536789_PlaylistManager.class);

   loadIntent.putExtra(EXTRA_FILENAME, filename);
   loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

   return loadIntent;
  }
 
 public Audio536789_PlaylistManager()
  {
   super("Audio536789_PlaylistManager");
  }

 /**
  * Returns null and records the reason in the status for each failure. On success it sets FRESH
  * and hands the playlist to AudioService before returning it.
  */
 private Playlist loadPlaylist(String playlistFilename, final long maxAge)
  {
   Playlist playlist = null;

   playlistLoader = new Playlist.PlaylistLoader();

   if (playlistLoader != null)
    {
     try
      {
       // The time is taken before the load, so the time spent loading does not add to the
       // playlist's age.
       final long now = System.currentTimeMillis();

       playlistLoader.load(this, playlistFilename);

       // Returns null; a file that is no saved playlist sets ERROR_LOADING, a cancel leaves the
       // status to the caller.
       if (playlistLoader.hasError())
        setStatus(PlaylistStatus.ERROR_LOADING);
       if (playlistLoader.isCancelled() || playlistLoader.hasError())
        return playlist;

       final long age = now - playlistLoader.timestamp;

       // A negative age, meaning a timestamp in the future, also counts as stale. For example,
       // with a max age of one day, a playlist saved 25 hours ago is STALE.
       if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
        {
         // stale (too old)
         setStatus(PlaylistStatus.STALE);

         return null;
        }

       playlist = playlistLoader.getPlaylist(this);

       setStatus(PlaylistStatus.FRESH);

       AudioService.onPlaylistLoaded(playlist);
      }
     catch (FileNotFoundException e )
      {
       setStatus(PlaylistStatus.NOT_FOUND);
      }
     catch (IOException e)
      {
       e.printStackTrace();

       setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

   return playlist;
  }

 /**
  * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
  * stored text is not one of the constant names.
  */
 static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
   PlaylistStatus status = PlaylistStatus.UNKNOWN;

   SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);

   if ((prefs != null) && prefs.contains(STATUS))
    status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

   return status;
  }

 static boolean isLoading(ContextWrapper contextWrapper)
  {
   PlaylistStatus status = getStatus(contextWrapper);

   // EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
   // save.
   return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

 static boolean isExpanding(ContextWrapper contextWrapper)
  {
   return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

 static boolean isSaving(ContextWrapper contextWrapper)
  {
   PlaylistStatus status = getStatus(contextWrapper);

   return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

 static Playlist getCurrentPlaylist()
  {
   return currentPlaylist;
  }

 static void setCurrentPlaylist(Playlist playlist)
  {
   currentPlaylist = playlist;
  }

 /**
  * commit writes synchronously, so the new status can be read from the preferences as soon as this
  * call returns.
  */
 private void setStatus(PlaylistStatus status)
  {
   this.status = status;

   SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);

   if (prefs != null)
    {
     SharedPreferences.Editor editor = prefs.edit();

     if (editor != null)
      {
       editor.putString(STATUS, status.name());
       editor.commit();
      }
    }
  }

 /**
  * The current status goes with the broadcast as the reason; the filename and playlist id are
  * added only when they are not null.
  */
 private void broadcastError(String filename, String playlistId)
  {
   Intent intent = new Intent();
   intent.setAction(ACTION_BROADCAST_ERROR);
   intent.addCategory(Intent.CATEGORY_DEFAULT);

   intent.putExtra(EXTRA_STATUS, status.name());

   if (filename != null)
    intent.putExtra(EXTRA_FILENAME, filename);

   if (playlistId != null)
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   
   broadcastManager.sendBroadcast(intent);
  }

 /**
  * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
  * broadcast. A successful save returns early after the SAVED broadcast.
  */
 private void savePlaylist(Playlist playlist, String filename)
  {
   if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
     setStatus(PlaylistStatus.SAVING);

     playlistLoader = new Playlist.PlaylistLoader(playlist);

     if (playlistLoader != null)
      {
       try
        {
         playlistLoader.save(this, filename);

         setStatus(PlaylistStatus.SAVED);

         Intent broadcast = new Intent();
         broadcast.setAction(ACTION_BROADCAST_SAVED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);

         broadcast.putExtra(EXTRA_FILENAME, filename);

         broadcastManager.sendBroadcast(broadcast);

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

   // This must be set before onHandleIntent runs, since every result is sent through it.
   broadcastManager = LocalBroadcastManager.getInstance(this);

   return;
  }

 @Override
 public void onDestroy()
  {
   // The loader is left alone while the status is SAVING, so only a load or save that is not
   // already recorded as saving is marked cancelled.
   if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

   if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    playlistExpander.cancel();

   super.onDestroy();
  }
 
 @Override
 protected void onHandleIntent(Intent intent)
  {
   if (intent != null)
    {
     // A CANCEL intent that reaches this point has nothing left to do, because onStartCommand has
     // already acted on it.
     String action = intent.getAction();

     if (ACTION_LOAD.equals(action))
      {
       setStatus(PlaylistStatus.LOADING);

       String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

       long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

       if ((playlistFilename == null) || "".equals(playlistFilename))
        {
         setStatus(PlaylistStatus.ERROR_LOADING);

         broadcastError(playlistFilename, null);

         return;
        }

       Playlist playlist = loadPlaylist(playlistFilename, maxAge);

       // The cancel check comes after loading, so a cancel drops even a playlist that loaded. An
       // expander left over from an earlier EXPAND in the same instance can also trigger this.
       if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
        {
         setStatus(PlaylistStatus.CANCELLED_LOADING);

         broadcastError(playlistFilename, null);

         return;
        }

       if (playlist != null)
        {
         if (playlist != null)
          {
           Intent broadcast = new Intent();
           broadcast.setAction(ACTION_BROADCAST_LOADED);
           broadcast.addCategory(Intent.CATEGORY_DEFAULT);

           // The shared field is replaced before the broadcast, so receivers can read the new
           // playlist through getCurrentPlaylist.
           currentPlaylist = playlist;

           broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
           broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

           broadcastManager.sendBroadcast(broadcast);
          }
        }
       else
        {
         Intent broadcast = new Intent();
         broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);

         // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
         broadcast.putExtra(EXTRA_STATUS, status.name());

         broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

         broadcastManager.sendBroadcast(broadcast);
        }

       return;
      }

     if (ACTION_EXPAND.equals(action))
      {
       setStatus(PlaylistStatus.EXPANDING);

       Playlist _playlist = currentPlaylist;

       if (_playlist == null)
        {
         setStatus(PlaylistStatus.ERROR_EXPANDING);

         broadcastError(null, null);

         return;
        }

       Playlist expandedPlaylist = null;

       int filesResId, titlesResId, descriptionsResId, trackTypesResId;

       // A missing extra gives 0, which getStringArray cannot resolve to an array.
       filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
       titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
       descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
       trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

       String filename = intent.getStringExtra(EXTRA_FILENAME);

       // A null filename passes this test, but savePlaylist then rejects it and reports
       // ERROR_SAVING.
       boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

       // The id is captured here so that the cancel and error broadcasts below can name the
       // playlist.
       String playlistId = _playlist.id;

       if (cancelled)
        {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);

         broadcastError(null, playlistId);

         return;
        }
       else
        {
         Resources resources = getResources();

         if (resources != null)
          {
           // The expander copies the id, title, album, genre, artist and artwork from the current
           // playlist; the tracks come from the four parallel resource arrays.
           playlistExpander = new Playlist.PlaylistExpander(_playlist.id, _playlist.title);

           if (playlistExpander != null)
            {
             String[] files = resources.getStringArray(filesResId), titles = null, descriptions = null, trackTypes = null;

             titles = resources.getStringArray(titlesResId);
             descriptions = resources.getStringArray(descriptionsResId);
             trackTypes = resources.getStringArray(trackTypesResId);

             playlistExpander.album = _playlist.album;
             playlistExpander.genre = _playlist.genre;
             playlistExpander.artist = _playlist.artist;
             playlistExpander.artwork = _playlist.artwork;

             expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
            }
          }
        }

       // Checked after expanding, because onStartCommand can cancel the expander while it runs.
       if ((playlistExpander != null) && playlistExpander.isCancelled())
        {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);

         broadcastError(null, playlistId);

         return;
        }

       if (expandedPlaylist != null)
        {
         setStatus(PlaylistStatus.EXPANDED);

         // Receives the expanded playlist, before currentPlaylist is replaced by it.
         AudioService.onPlaylistExpanded(expandedPlaylist);

         if (expandedPlaylist != null)
          {
           Intent broadcast = new Intent();
           broadcast.setAction(ACTION_BROADCAST_EXPANDED);
           broadcast.addCategory(Intent.CATEGORY_DEFAULT);

           currentPlaylist = expandedPlaylist;

           broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

           broadcastManager.sendBroadcast(broadcast);
          }

         // The save uses the expanded playlist, and the status moves from EXPANDED to SAVING and
         // then to SAVED or ERROR_SAVING.
         if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
        }
       else
        {
         setStatus(PlaylistStatus.ERROR_EXPANDING);

         broadcastError(null, playlistId);
        }

       return;
      }

     if (ACTION_SAVE.equals(action))
      {
       // savePlaylist sets SAVING again, and sets ERROR_SAVING itself if the current playlist is
       // null.
       setStatus(PlaylistStatus.SAVING);

       String filename = intent.getStringExtra(EXTRA_FILENAME);

       savePlaylist(currentPlaylist, filename);

       return;
      }

     if (ACTION_CANCEL.equals(action))
      return;
    }
  }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
  {
   // This runs on the main thread, so it can cancel the intent the worker is currently handling.
   // The CANCEL intent is still passed to super, which queues it, and onHandleIntent then ignores
   // it.
   if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
     cancelled = true;

     if (playlistLoader != null)
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

     if (playlistExpander != null)
      playlistExpander.cancel();

     stopSelf();
    }

   return super.onStartCommand(intent, flags, startId);
  }

 /**
  * Every action and broadcast name starts with this prefix; the extra keys do not.
  */
 public static String getActionPrefix()
  {
   return ACTION_PREFIX;
  }
}
