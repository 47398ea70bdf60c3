/*
 * Plays one playlist through a single MediaPlayer that is rebuilt for every track. Requests arrive
 * as start commands or as calls from bound clients. play() releases the old player, sets the data
 * source and prepares asynchronously; the prepared, completion and error listeners drive the state
 * from there. Every state change goes through setState, which copies it into the held playlist and
 * broadcasts it. Playlist managers reach the running instance through static callbacks that hop
 * onto the main thread, where a deferred play request is finally carried out.
 */
package com.mivorio.dev850235.app977764;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's playback service. It plays the tracks of the playlist it holds with a MediaPlayer:
 * assets from assets/&lt;playlist folder&gt;/&lt;uri&gt;, downloaded tracks from the audio cache,
 * anything else from its URL. Every change is sent as a local broadcast that the screen receives.
 * The screen binds to it and starts it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	/** Position in ms that the next prepared track starts at. It is used once, then reset. */
	public int startPosition;

	/** The running service, so the playlist managers' static calls reach it. */
	private static AudioService instance;

	/**
	 * Posts work from playlist manager threads onto the main thread, where all other state of the
	 * service is touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * True only between onPrepared and the next release; it guards the player calls in
	 * getCurrentPosition, getDuration and seekTo.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	/**
	 * Kept from the last PLAY that carried the extra, and sent with every STATE_CHANGED.
	 */
	private int playerType;

	// A play request for a playlist this service does not hold waits here until it is loaded.
	private String pendingPlaylistId;
	/**
	 * -1 means no index is waiting; pendingPlaylistId being null is what marks no pending request.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player that play() or releasePlayer() has already replaced are
			// ignored.
			if (mp != player) {
				return;
			}
			prepared = true;
			// For example, 30000 seeks to 30 s, and the reset to 0 makes the following track start
			// at its beginning.
			if (startPosition > 0) {
				mp.seekTo(startPosition);
				startPosition = 0;
			}
			// Focus is requested on every start, so a track started after focus was abandoned by
			// stop or fail gets it back.
			requestAudioFocus();
			mp.start();
			setState(State.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			// The playlist decides what comes next from its repeat and shuffle modes. False means
			// the end of the list with repeat off.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				fail();
			}
			// Handled, so no completion follows.
			return true;
		}
	};

	/**
	 * A transient loss pauses and resumes when focus comes back, unless a user action cleared
	 * autoResume in between. A permanent loss only pauses.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// GAIN always clears autoResume, so a later transient loss starts from a clean flag.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (autoResume && isPaused()) {
					resume();
				}
				autoResume = false;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				autoResume = false;
				pause();
			} else if (isPlaying()) {
				pause();
				autoResume = true;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Set on every create; onDestroy clears it only while it still points at this instance.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// The literal action strings are never null, so a null intent or action matches no branch
		// and does nothing.
		if (getPlayAction().equals(action)) {
			// Without the extra, the previous playerType stays.
			playerType = intent.getIntExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", playerType);
			onPlayRequest(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// When moveToNext or moveToPrevious returns false, the current track goes on
			// unchanged.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not recreated after the system kills it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		// Skipped when already Stopped, so no duplicate Stopped broadcast is sent.
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
		// A newer instance may already have replaced this one; it must not be cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by a playlist manager on its worker thread once a saved playlist is loaded. A play
	 * request that waits for this playlist is then carried out on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist p) {
		// instance is read once so that the posted runnable uses the same service that was
		// checked.
		final AudioService service = instance;
		if (service != null && p != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPending(p);
				}
			});
		}
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist that an expand built. As
	 * after a load, a play request that waits for this playlist is carried out; other playback goes
	 * on unchanged, and the screen hands the playlist over through setPlaylist.
	 */
	static void onPlaylistExpanded(Playlist p) {
		onPlaylistLoaded(p);
	}

	/**
	 * PLAY with a PLAYLIST_ID of a playlist this service does not hold (the cache's play after
	 * download) waits for that playlist and asks for it to be loaded. Otherwise the track at
	 * TRACK_INDEX plays, or resumes when it is the paused current track.
	 */
	private void onPlayRequest(Intent intent) {
		// Without TRACK_INDEX, the current index is used; with no playlist held, it is -1.
		int index = intent.getIntExtra("com.mivorio.dev850235.app977764.extra.TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : -1);
		String playlistId = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// A newer request replaces any older pending one, so only the latest waits.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			pendingTitle = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TITLE");
			PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev850235.app977764.extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					// A cancelled load intent is ignored; the request stays pending until a
					// playlist with this id is loaded.
					loadIntent.send();
				} catch (PendingIntent.CanceledException ignored) { }
			}
			return;
		}
		// A direct play clears any pending request, so a later load cannot override it.
		pendingPlaylistId = null;
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The state check matters because currentItem survives a stop; after a stop the same track
		// plays again from its start.
		if (state != State.Stopped && item.isSameAs(currentItem)) {
			// The requested track is already the current one: a paused one resumes, a playing or
			// preparing one goes on.
			if (state == State.Paused) {
				resume();
			}
		} else {
			play(index);
		}
	}

	private void playPending(Playlist loaded) {
		// Loads of other playlists, and loads arriving with nothing pending, are ignored.
		if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		pendingPlaylistId = null;
		int index = pendingTrackIndex;
		// The title tells the track apart if the loaded playlist has it at another row.
		AudioItem item = loaded.getItem(index);
		// For example, a request for row 3 titled "Intro" whose loaded row 3 has another title
		// moves to the first row titled "Intro", say 5; if none is found, row 3 is kept.
		if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
			for (int i = 0; i < loaded.size(); i++) {
				if (pendingTitle.equals(loaded.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}
		// The loaded playlist is taken over even when no valid row is left to play.
		setPlaylist(loaded);
		if (loaded.isValidIndex(index)) {
			play(index);
		}
	}

	/**
	 * Starts the track at index of the held playlist from the beginning (or startPosition).
	 */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The old player is released before anything else, so its callbacks stop mattering and
		// only one player exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// This is compared with the previous item before it is replaced; replaying the same track
		// sends no TRACK_CHANGED.
		boolean newTrack = !item.isSameAs(currentItem);
		currentItem = item;
		if (newTrack) {
			broadcast(new Intent("com.mivorio.dev850235.app977764.broadcast.TRACK_CHANGED"));
		}
		// Preparing must be set before the text is sent, because getNowPlayingText returns ""
		// while Stopped.
		setState(State.Preparing);
		broadcastNowPlayingText();

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			setDataSource(player, item);
			// prepareAsync returns at once; preparedListener starts playback, and errorListener
			// handles a failed prepare.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		// Reset first, so a source that throws leaves streaming false.
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			// play() has already checked playlist. For example, folder "rock" and uri "a.mp3" give
			// "rock/a.mp3"; an empty folder gives "a.mp3".
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
		} else {
			String cachedPath = getCachedPath(item);
			if (cachedPath != null) {
				// A cached file plays locally, so streaming stays false.
				mp.setDataSource(cachedPath);
			} else {
				mp.setDataSource(item.uri);
				streaming = true;
			}
		}
	}

	/**
	 * The downloaded file of a cacheable item, from the shared cache map the screens use, or null
	 * when it is not downloaded or its file is gone.
	 */
	private static String getCachedPath(AudioItem item) {
		if (item.isCacheable()) {
			// Only the map registered as "audio_cache.dat" is consulted for cached files.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache != null && cache.isInCache(item.uri)) {
				String path = cache.getPath(item.uri);
				// The existence check makes a deleted file fall back to the item's URL.
				if (path != null && path.length() > 0 && new File(path).exists()) {
					return path;
				}
			}
		}
		return null;
	}

	private void pause() {
		// A pause while Preparing is ignored, and the track still starts once it is prepared.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	/**
	 * Callers reach this only in the Paused state, when the player exists.
	 */
	private void resume() {
		requestAudioFocus();
		player.start();
		setState(State.Playing);
	}

	private void stop() {
		releasePlayer();
		abandonAudioFocus();
		setState(State.Stopped);
		broadcastNowPlayingText();
		// This ends the started service; bound clients still keep it alive.
		stopSelf();
	}

	/**
	 * The current track cannot be played. The state goes to Stopped before the error is sent, so
	 * the screen's title shows the message rather than being cleared by the stop.
	 */
	private void fail() {
		// The message is built while currentItem is still set; currentItem is kept, so the text
		// names the failed track.
		String message = "Unable to play " + getItemText(currentItem);
		releasePlayer();
		abandonAudioFocus();
		setState(State.Stopped);
		Intent intent = new Intent("com.mivorio.dev850235.app977764.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE", message);
		broadcast(intent);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// These are reset even when there was no player, so the getters report nothing playing.
		prepared = false;
		streaming = false;
	}

	@SuppressWarnings("deprecation")
	private void requestAudioFocus() {
		if (audioManager != null) {
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	@SuppressWarnings("deprecation")
	private void abandonAudioFocus() {
		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state, so its current row can show it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.mivorio.dev850235.app977764.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev850235.app977764.extra.STATE", newState.name());
		intent.putExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent("com.mivorio.dev850235.app977764.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev850235.app977764.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** The title, or the uri of an item without one. */
	private static String getItemText(AudioItem item) {
		if (item == null) {
			return "";
		}
		return item.title.length() > 0 ? item.title : item.uri;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True while the current track comes from the network rather than an asset or cached file. */
	public boolean isStreaming() {
		return streaming && state != State.Stopped;
	}

	/** The track being played, paused or last played; an empty item before the first one. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public int getCurrentPosition() {
		// Returns -1 while preparing or stopped, because the player cannot report a position then.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// Seeks before preparation are dropped; startPosition is the way to start part-way into a
		// track.
		if (prepared) {
			player.seekTo(ms);
			Intent intent = new Intent("com.mivorio.dev850235.app977764.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev850235.app977764.extra.SEEK_POSITION", ms);
			broadcast(intent);
		}
	}

	/** Whether playback paused by a transient audio focus loss resumes when focus returns. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The playlist takes over the service's state, so its current row shows it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The playlist takes the current state at once rather than waiting for the next
			// change.
			playlist.playerState = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public Playlist.ShuffleMode getPlaylistShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getPlaylistRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void applyRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** The current track's title while one is loaded, playing or paused; "" when stopped. */
	public String getNowPlayingText() {
		return state == State.Stopped ? "" : getItemText(currentItem);
	}

	public String getPlayAction() {
		return "com.mivorio.dev850235.app977764.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev850235.app977764.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev850235.app977764.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev850235.app977764.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev850235.app977764.audio.action.PREVIOUS";
	}
}
