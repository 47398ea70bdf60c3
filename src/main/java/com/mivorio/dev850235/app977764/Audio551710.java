/*
 * Screen that lists one playlist's audio tracks, drives a bound playback service and a bound cache
 * service, and mirrors their state on the controls. onCreate either builds the playlist from four
 * resource arrays or asks the playlist manager service to load or expand it; the answer arrives as
 * a local broadcast handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop saves, cancels, unbinds and unregisters them in turn. When the
 * playback connection arrives, the playlist is handed to the service and a pending auto-play runs.
 * Once both services are bound, CacheSyncTask reconciles each row's cache entry. Context menus
 * route row actions, including ringtone settings behind two permission steps, and dialogs 2 and 3
 * show track info and its loading progress.
 */
package com.mivorio.dev850235.app977764;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-click and row context-menu callbacks itself, so the control buttons
 * and the TrackAdapter rows all call back into this single instance and share its fields.
 */
public class Audio551710 extends MivorioActivity implements
		View.OnClickListener,
		TrackAdapter.OnTrackContextMenuListener,
		TrackAdapter.OnTrackClickListener{

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event"; the callers in this
	 * class discard it.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean initialized = true;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker moduleChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551710_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource, so the set of parent screens can change
		// without touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
	 * them, and onSaveInstanceState stores them so a recreated screen can redraw the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
    /**
     * Item whose info is being fetched for progress dialog 3. Saved as "GettingTrackInfo", and
     * cleared once a result is shown, the load fails, or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info load; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask currentTask;
    /**
     * Uri that isNewStreamUri compares against. Volatile so a write on one thread is seen by reads
     * on another; saved under the "LastBad7Html" key.
     */
    volatile String failedStreamUri;

	/**
	 * Whether the track list comes from the playlist manager. It decides whether onStop saves and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the service and a playlist are present; it is cleared
     * after the first such check.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, kept only while refreshEnabled; updateRefreshMenu and
	 * stopRefreshSpinner swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before the menu existed; onCreateOptionsMenu starts it
	 * once the item is found.
	 */
	private boolean refreshSpinning;
	private boolean refreshEnabled;
	boolean showingTrackInfo;
    /**
     * A non-null value, even one that has finished, stops startCacheSync from starting another;
     * only onStop clears it, so each start-to-stop span runs at most one sync.
     */
    private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private TextView trackTitleView;
	/**
	 * Set when the cache bind is requested in onStart; onStop unbinds only while it is set, and
	 * the disconnect callback clears it.
	 */
	private ServiceConnection cacheConnectionRef;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Label resource used in share text when no track text exists.
     */
    int appLabelRes = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
	
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried across the settings
	 * screen and the permission prompt; -1 means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	private AudioService audioService;
	private int normalIconColor = 0xdfffffff;
	/**
	 * Starts equal to normalIconColor; applyToolbarTheme recomputes both, and the shuffle and
	 * repeat indicators use activeIconColor.
	 */
	private int activeIconColor = normalIconColor;
	private int toolbarColor;
	private String statusText;
	/**
	 * audioBindRequested is set before bindService, so onStart does not bind twice while a
	 * connection is pending; onStop unbinds whenever a bind was requested.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
    private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags gate the ringtone, notification, alarm and share context items and the toolbar
	 * share action, and onContextItemSelected checks the same flags before acting.
	 */
	private boolean showRingtoneMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showAlarmMenu = true;

	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	/**
	 * Flipped by each blinker run to alternate the current-time view between shown and hidden.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so loads
	 * finishing in the background post their dialog work back to it.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by the service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Applies playback service broadcasts to the controls. Each broadcast is dropped unless the
     * service is playing this screen's playlist, so another playlist's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev850235.app977764.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.STATE");
				intent.getIntExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for a name that matches no constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
					// Preparing shows the pause button and resets the bar and time to zero before
					// any audio position exists.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused keeps the position on screen and starts the blinker flashing the
					// current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {  blinker.start(); }
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast after a restart looks it up
						// again before resetting it.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked unless it already shows the no_track text, so a
						// stopped player does not leave an old title behind.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
                // Rows are redrawn after every state change so their playing markers follow the
                // service; recyclerView is set in onCreate and not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.mivorio.dev850235.app977764.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and uses the same units as the bar's
					// maximum, which refreshPlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev850235.app977764.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev850235.app977764.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no_track string rather than a blank
				// title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// If we got a now playing changed message that has text in it but we've already stopped, clear it.
					text = ""; 
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev850235.app977764.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev850235.app977764.broadcast.ERROR".equals(action)) {
				// An error without a message leaves the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev850235.app977764.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Background pass over the playlist that reconciles each item's cache entry with the file on
	 * disk and with what the player is doing. It returns true when it changed any entry, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the background thread reads the activity's fields
		 * through it.
		 */
		Audio551710 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			boolean sameItem;
			boolean itemIsCached;
			CacheItem cacheItem;
			boolean isPlayingCurrentTrackInPlaylist;
			CacheItem.Status oldState;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// A cached entry counts only when canUseCache holds and its file exists. For
				// example, with canUseCache false a cached entry whose file is present is still
				// marked not in cache.
				boolean unmeteredAccess = CacheConditions.canUseCache();
				// Only when canDownload holds are QUEUED entries sent to downloadFile again.
				boolean prepareForCaching = CacheConditions.canDownload();
				AudioItem playingItem;

				if (activity.audioService != null) {
					// Playback status is written only for the playlist the service is playing; for
					// any other playlist the playing item is replaced by an empty placeholder.
					isPlayingCurrentTrackInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isPlayingCurrentTrackInPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked before each item, so onStop's cancel stops the pass between
						// items rather than midway through one.
						if (isCancelled()) {
							break;
						}

						// For each track in the playlist, sync it with the cache service
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						// The item's uri is the key for every cache service call below.
						String fileName = item.uri;

						sameItem = item.isSameAs(playingItem);

						// If the cache list does contain the current item...
						itemIsCached = activity.audioCacheService.hasItem(fileName);
						if (itemIsCached) {
							cacheItem = activity.audioCacheService.getItem(fileName);

							// Cached entries lose their cache flag when the file is gone or cache
							// use is off. Entries that are not cached but DOWNLOADED are promoted
							// when the file is found, and otherwise go back to READY.
							if (cacheItem.cached) {
								// Verify that there is a cached local file.
								if (!(unmeteredAccess && activity.cachedFileExists(cacheItem.localFile))) {
									activity.audioCacheService.setInCache(fileName, false);
									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// Verify that the cached local file still exists.
									if (unmeteredAccess && activity.cachedFileExists(cacheItem.localFile)) {
										activity.audioCacheService.setInCache(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.Status.READY);
									}
									result = true;
								}
							}

							// From here the entry's state picks the step: QUEUED entries may be
							// retried, and active entries that no longer match the player are
							// stopped.
							oldState = cacheItem.state;

							if (prepareForCaching && oldState == CacheItem.Status.QUEUED) {
								// Try to download it again.
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
							}
							else if (oldState == CacheItem.Status.PLAYING ||
										oldState == CacheItem.Status.STREAMING) {
								if (!isPlayingCurrentTrackInPlaylist || !sameItem) {
									activity.audioCacheService.setStatus(fileName, CacheItem.Status.STOPPED);
									result = true;
								}
							}
						}

						// The current item then takes STREAMING, PLAYING or PAUSED from the
						// service; when the service is none of these, its status is left as it is.
						if (isPlayingCurrentTrackInPlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(fileName, CacheItem.Status.STREAMING);
									result = true;
								} else {
									activity.audioCacheService.setStatus(fileName, CacheItem.Status.PLAYING);
									result = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(fileName, CacheItem.Status.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without the player, only check the cached files.
					int count = activity.playlist.size();
					// This loop makes the same file checks as the first branch, but neither
					// retries downloads nor writes playback status.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						String fileName;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						fileName = item.uri;

						// If the cache list does contain the current item...
						itemIsCached = activity.audioCacheService.hasItem(fileName);
						if (itemIsCached) {
							cacheItem = activity.audioCacheService.getItem(fileName);

							if (cacheItem.cached) {
								// Verify that there is a cached local file.
								if (!(unmeteredAccess && activity.cachedFileExists(cacheItem.localFile))) {
									activity.audioCacheService.setInCache(fileName, false);
									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// Verify that the cached local file still exists.
									if (unmeteredAccess && activity.cachedFileExists(cacheItem.localFile)) {
										activity.audioCacheService.setInCache(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.Status.READY);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			// Boxed to Boolean, which onPostExecute casts back.
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list alone; otherwise true redraws every row.
			if (!isCancelled()) {
				if (result != null) {
					Boolean boolResult = (Boolean) result;
					if (boolResult) {
						if (activity.recyclerView != null) {
							RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one while keeping the user's repeat and shuffle modes, and expand errors stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service with the
				// old list; true also when the service holds no playlist at all.
				boolean trackWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Read from preferences before the swap so the new list keeps the modes the user
				// chose.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio551710_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;  // Keep the same repeat mode
					playlist.shuffleMode = shuffleMode; // and the same shuffle mode
					// This also hands the new list to the service when one is bound.
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is written back through the manager; the expanded
					// branch below skips this step.
					savePlaylist();

					// Playback restarts from position 0 when the service held the old list or had
					// none.
					if (trackWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// If playback is paused, blink the current time.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {  blinker.start(); }
						}
					}
				}
			}
			else if ("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Perform a playlist expand
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, but nothing is saved, the paused blink is not
				// restarted, and the spinner stops even when no playlist came back.
				boolean trackWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio551710_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;  // Keep the same repeat mode
					playlist.shuffleMode = shuffleMode; // and the same shuffle mode
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (trackWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant, or valueOf throws.
				String statusName = intent.getStringExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only expand errors touch the UI here; save and load errors change
							// nothing.
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Publishes an empty automatic playlist shell to the manager, then asks the manager service to
	 * fill it from the four track resource arrays and save it afterwards. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551710_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio551710/playlist_977764_850235_551710";
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The shell is published before startService so the manager finds it when the EXPAND
		// command runs.
		Audio551710_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551710_track_files);
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551710_track_titles);
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551710_track_descriptions);
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551710_track_types);
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", "Audio551710_playlist.json");
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the spinner now, or marks it to start once the options menu exists.
		this.updateRefreshMenu();
	}

	// Connection to the playback service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioBound is set before the steps below so startCacheSync at the end sees this side
			// as ready.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			audioBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {  blinker.start(); }
				}
			}

			// A service with a missing or empty list adopts this screen's playlist, without
			// auto-resume and from position 0.
			if (playlist != null && audioService != null) {
                Playlist currentlyPlaying = audioService.getPlaylist();
				if (currentlyPlaying == null || currentlyPlaying.size() == 0) {
					// The audio service is using an empty list, so take ours.
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    audioService.setAutoResume(false);
				}
				else {
					// When both hold the same playlist, this screen switches to the service's
					// instance so positions and state are shared, and the adapter is pointed at
					// it.
					if (playlist.isSamePlaylist(currentlyPlaying)) {
						playlist = currentlyPlaying;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						TrackAdapter adapterView = (TrackAdapter) recyclerView.getAdapter();
						if (adapterView != null) {
							adapterView.updatePlaylist(currentlyPlaying);
						}
					}
				}

				// An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so the
				// auto-play runs once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// Whichever connection arrives second, audio or cache, starts the sync.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio551710_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference keeps onStop from unbinding a connection the system has
			// already dropped.
			audioCacheBound = false;
			cacheConnectionRef = null;
		}
	};
	
	/**
	 * The cache check runs once both services are bound. onStop cancels it.
	 */
	private void startCacheSync() {
		// A sync needs both bound services and no task yet; because finished tasks stay in the
		// field, a second sync waits until onStop clears it.
		if (audioBound && audioCacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Toggles the visibility of the current time view while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() { public void run() {  
		// Each run shows the view when the flag is true and hides it otherwise, then flips the
		// flag, so successive runs alternate.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			textBlinkVisible = !textBlinkVisible;
		}
	} });
	
	
	/**
	 * Moves the seek bar and current time once a second. It posts itself again only while the
	 * service reports playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position;
				position = audioService.getCurrentPosition();
				// -1 stands for no known position; the time text then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * False without a cache service or with a null or empty name; otherwise true when the path
	 * from getLocalPath exists on disk. The sync task calls it from its background thread.
	 */
	private boolean cachedFileExists(String localFile) {
		return audioCacheService != null && localFile != null && localFile.length() > 0
				&& new File(audioCacheService.getLocalPath(localFile)).exists();
	}

	/**
	 * Builds share text for one item: the title with any artist, album and year in parentheses,
	 * then a remote item's uri, all wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Examples: title "Song" with artist "Band" and album "Live" gives "Song (Band,
				// Live)"; with only album "Live" it gives "Song (Live)"; with only a year it gives
				// the title, " (", the year and ")".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items add the uri after a space, so "Song" with uri "u" becomes "Song u".
				// Without a title the uri alone is used, and with neither the text is empty.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views and the recycler view come first, saved state next, then the
		// playlist decision, which may call refreshAdapter, and the toolbar theme last.
		super.onCreate(savedInstanceState);
		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551710_activity_title);

        // The controls layout is inflated into the stub; a NO_ID inflated id leaves the inflated
        // root with the id from its own layout.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in this layout; later code calls it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet looked up.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getDefaultLabel(this);
        }

        boolean hasListingForPlaylistInfo = false;
        // These keys mirror onSaveInstanceState.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// True when the info dialog was showing or a fetch was pending; the playlist load
			// below then asks for a max age of 0.
			hasListingForPlaylistInfo = showingTrackInfo;
            failedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
                hasListingForPlaylistInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title text before any service state is known.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		boolean playlistStatusAvailable;
		// Check whether the playlist manager already has a playlist state. A stored status that a
		// process left behind when it died holds no playlist in this process, so it does not count.
		playlistStatusAvailable = Audio551710_PlaylistManager.isLoadingOrExpanding(this) && Audio551710_PlaylistManager.getCurrentPlaylist() != null;
		if (!playlistStatusAvailable) {
			// We don't have anything yet - is our playlist expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551710_track_types, R.array.Audio551710_track_files);
			if (playlistExpandable) {
                refreshEnabled = true;
                // With track info showing or pending, the load asks for a max age of 0. Otherwise
                // it uses one day.
                startPlaylistLoad(hasListingForPlaylistInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A list that cannot be expanded is built here, directly from the resource arrays,
				// with the same name and id the expand path uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio551710/playlist_977764_850235_551710";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio551710_track_files,
						R.array.Audio551710_track_titles,
						R.array.Audio551710_track_descriptions,
						R.array.Audio551710_track_types);
				tracksExpander.type = Playlist.Type.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		} else if (savedInstanceState == null) {
			// A fresh launch that finds a manager state only works out the flags; no load or build
			// is started here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551710_track_types, R.array.Audio551710_track_files);
			refreshEnabled = playlistExpandable;
		}

		// Restores the spinner while an expand is still running.
		if (playlistStatusAvailable) {
			if (Audio551710_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme to derive the icon colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only when set, so a restored null means no fetch was in progress.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", failedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so reopening it shows the same part of
		// the text.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the manager to load the saved playlist file. expiryTime is the max age in milliseconds;
	 * callers pass 0 or DateUtils.DAY_IN_MILLIS, which is 86,400,000.
	 */
	private void startPlaylistLoad(final long expiryTime) {
		Intent intent = new Intent("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.LOAD", null, this, Audio551710_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", "Audio551710_playlist.json");
		intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
		startService(intent);
	}

    /**
     * Static entry point that lets code holding only an activity reference hand a result to
     * showTrackInfo.
     */
    static void deliverTrackInfo(Audio551710 activity, AudioItem item, LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Clears the finished load, as showTrackInfo does, so cancelling the progress dialog no
     * longer touches it.
     */
    static void clearTrackInfoLoad(Audio551710 activity) {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    /**
     * Applies freshly set info fields: the dialog opens at the top.
     */
    static void resetTrackInfoScroll(Audio551710 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Static entry point to refreshPlaybackUi for code holding only an activity reference.
     */
    static void refreshPlayback(Audio551710 activity) {
        activity.refreshPlaybackUi();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals failedStreamUri, so with
     * failedStreamUri null every non-null uri counts.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(failedStreamUri);
    }

    /**
     * Clears the load state on the calling thread, then on the handler's thread removes progress
     * dialog 3, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // A value of 'null' for result means use no result.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastHeader;
                    // none() is compared by reference, so only that exact value is treated as an
                    // empty result.
                    if (result != null && result != LoadResult.none()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title appears under the item title after two line
                        // separators.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 picks the offline string and any other value the
                        // online one, followed by listener counts and bitrate, one per line.
                        shoutcastHeader =
                               getString(result.serverStatus == 0 ? R.string.metadata_status_offline: R.string.metadata_status_online) + newLine +
                               getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                               getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                               getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                               getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastHeader = "";
                    }
                    trackInfoShoutcast = shoutcastHeader;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev850235.app977764.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Saves the code and row, then asks the user to allow system settings writes. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; Cancel
     * or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
		 	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
			        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        	intent.setData(Uri.parse("package:com.mivorio.dev850235.app977764"));
			        	startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
				        pendingRequestCode = -1;
				        pendingTrackIndex = -1;
						break;
					}
				}
			},		
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			        pendingRequestCode = -1;
			        pendingTrackIndex = -1;
				}
			}
		);
    }
    
    /**
     * The code and index are kept for onRequestPermissionsResult, which uses pendingTrackIndex.
     * Request codes 1, 2 and 3 stand for the ringtone, notification and alarm types.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        // Three paths: without storage permission a rationale dialog or a direct request follows,
        // and onRequestPermissionsResult finishes; with permission the ringtone is set at once.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The dialog requests with pendingRequestCode so the result callback receives 1, 2 or
            // 3 and can pick the ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                     	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
						        ActivityCompat.requestPermissions(Audio551710.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
						        pendingRequestCode = -1;
						        pendingTrackIndex = -1;
								break;
							}
						}
					},		
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					        pendingRequestCode = -1;
					        pendingTrackIndex = -1;
						}
					}
                );
            } else {
			        ActivityCompat.requestPermissions(this,
			                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                requestCode);
            }
        } else {
	        // We have the required permissions, so we can do it now.
	        switch (requestCode) {
	        case 1:
	        	setAsRingtone (trackIndex, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case 2:
	        	setAsRingtone (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case 3:
	        	setAsRingtone (trackIndex, RingtoneManager.TYPE_ALARM);
	        	break;
	        }
	        // Cleared only on the immediate path; the other two paths keep the pair until the
	        // permission result arrives.
	        pendingRequestCode = -1;
	        pendingTrackIndex = -1;
        }
    }

	/**
	 * The checks run in order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for the ringtone type only. Each failure shows a toast and returns.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed without it.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the type, and
					// reports back through the broadcasts registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted. Any other value throws,
	 * including on the no-storage path below.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {  // This is the 'permission to change write settings' request code.
			// Returning from the settings screen resumes the storage step with the saved code and
			// row, but only when both are set.
			if (canWriteSettings()) {
		        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
		        	handleStoragePermission(pendingRequestCode, pendingTrackIndex);
		        }
			}
			else {
		        pendingRequestCode = -1;
		        pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the matching ringtone type when granted; a denial does nothing. The
		// pending pair is cleared for every code, including those passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * True only when the service is bound, this screen has a playlist, and the service is playing
	 * the same one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M the write-settings check is skipped; from M on, Settings.System.canWrite
	 * must allow it.
	 */
	private boolean canWriteSettings() {
	    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
	            (Settings.System.canWrite(this))) {
	    	return true;
	    }
	    else {
	    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	    }
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
	    .setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonClickListener)
		.setNegativeButton(android.R.string.cancel, buttonClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * The stored name wins, and with nothing stored the default is SEQUENTIAL. A stored name that
	 * matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode with REPEAT_MODE and a default of OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/*
	 * Saves the list position and the playback state of the playlist.
	 */
	private void savePlaylistState() {
		int index = 0;
        if (layoutManager != null) {
            // The first fully visible row; NO_POSITION, as in an empty list, is stored as 0.
            // refreshAdapter scrolls back to it.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the value is on disk before the screen goes
					// further into the background.
					editor.commit();
				}
			}
        }
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist, scrolls to
	 * the saved row, then runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
       		return;

        TrackAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551710);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.updatePlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                boolean isInCurrentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different playlist, so a
				// track already playing or paused here is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isInCurrentlyPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a stale launch extra cannot trigger later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isInCurrentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isInCurrentlyPlayingPlaylist)) {
                    playTrack(0);
                }
            }
			// Cleared only when both playlist and service exist; otherwise the service connection
			// runs the pending play.
			autoPlayPending = false;
        }
    }

	/**
	 * Sets the playlist index, then, when the adapter has a row there and the service is bound,
	 * hands over the playlist and starts playback of that index from position 0.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getTrack(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev850235.app977764.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the view makes refreshPlaybackUi write the new now-playing title, since it
			// rewrites the title when no view is cached.
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind, and the UI
			// refresh waits for the connection.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Takes the position and state of the service's playlist over into the new playlist
	 * and hands the new playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// When the service's list already matches the current one, no index is copied. A
				// list that is not the same playlist as the new one is left with the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index counts only when its item is the service's current item;
					// otherwise the current item is found in the new list by item, then by uri.
					// For example, service index 4 whose track moved to row 2 gives index 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the rows show the right playback status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * Publishes the current playlist to the manager before the SAVE command, which writes it to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.action.SAVE", null, this, Audio551710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app977764.PlaylistManager.extra.FILENAME", "Audio551710_playlist.json");
        Audio551710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Starts the refresh progress on the refresh action, or remembers to start it
	 * once the action exists.
	 */
	private void updateRefreshMenu(){
		if (this.refreshItem != null){
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			// The spinner is on the item now, so nothing is left pending.
			this.refreshSpinning = false;
		}
		else
			this.refreshSpinning = true;
	}

	/**
	 * Stops the refresh progress on the refresh action.
	 */
	private void stopRefreshSpinner(){
		if (this.refreshItem != null){
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Derives the icon colours from the toolbar theme when given -1, or takes the swatch colour
	 * otherwise, and tints the controls: playback icons and texts with normalIconColor, the
	 * shuffle and repeat indicators with activeIconColor.
	 */
	private void applyToolbarTheme(int swatchIconColor) {
		int drawableTintColor;
		if (swatchIconColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme );
			if (toolbarTheme != 0) {
				int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarTheme);
				normalIconColor = ThemeUtils.toIconColor(toolbarTextColor);
			}
		}
		else {
			normalIconColor = swatchIconColor;
		}
		drawableTintColor = normalIconColor;
		activeIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme );
        if (toolbarTheme != 0) {
            int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarTheme);
            // activeIconColor comes from the toolbar text colour and normalIconColor through
            // toInactiveColor.
            activeIconColor = ThemeUtils.toInactiveColor(toolbarTextColor, normalIconColor);
        }
		ImageView playIconView = findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(drawableTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconView = findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(drawableTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(drawableTintColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(drawableTintColor);
		}
		ImageView prevIconView = findViewById(R.id.prev);
		if (prevIconView != null) {
			prevIconView.setColorFilter(drawableTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIconView = findViewById(R.id.next);
		if (nextIconView != null) {
			nextIconView.setColorFilter(drawableTintColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView shuffleIconView = findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconView = findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(drawableTintColor);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved at every pause so it survives rotation and returning to the
		// screen.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Each item below is offered only on the rows where its onContextItemSelected branch acts.
			if (item != null) {
				// The cache entry's key is the item's uri, as in CacheSyncTask.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				// A queued or running download offers only Cancel (13); a cached entry offers only
				// Delete (19); otherwise a cacheable non-live item offers both download choices.
				boolean downloading = cacheItem.state == CacheItem.Status.QUEUED || cacheItem.state == CacheItem.Status.DOWNLOADING;
				if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cacheItem.cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// Pause and Stop appear only on the row the service is playing from this playlist, and
			// Pause only while it plays.
			boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			if (isCurrentTrack) {
				if (audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered on the current track, or on any row once both services are bound,
			// which is when its handler can reset saved progress.
			if (isCurrentTrack || (audioService != null && audioCacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_start_from_beginning);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 means the item did not come from these rows, so it is left to super.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and opens progress dialog 3; onPrepareDialog starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (showRingtoneMenu) {
					// Write-settings comes before storage: on Android M or later without write
					// access, the user goes to the settings screen first and onActivityResult
					// continues with the same code and row.
					if (canWriteSettings()) {
						handleStoragePermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Two PendingIntents are built, one to play the row after the download and
						// one to reload the playlist file. Each takes its own RequestCodes.next
						// value, so one does not replace the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev850235.app977764.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev850235.app977764.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev850235.app977764.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev850235.app977764.extra.PLAYLIST_MANAGER_PREFIX",
								Audio551710_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev850235.app977764.extra.TITLE", title);
						}
						Intent loadIntent = Audio551710_PlaylistManager.createLoadIntent(this, "Audio551710_playlist.json");
						playIntent.putExtra("com.mivorio.dev850235.app977764.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service takes the download directly; otherwise a
						// DOWNLOAD command carries the uri, the auto-play flag and the play
						// intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev850235.app977764.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev850235.app977764.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev850235.app977764.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and Stop act only on the row the service is playing from this playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the current track the player seeks to 0 and the saved progress is reset;
					// on any other row only the saved progress is reset, keyed by getTrackKey.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev850235.app977764.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group ends here with true, even when its conditions did not hold and
		// nothing ran.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// Needs a bound service; the play command hands over the playlist and plays
					// its current index, or 0 without a playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						play.putExtra("com.mivorio.dev850235.app977764.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						play.putExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", 0);
						startService(play);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service is playing this playlist it takes the command; otherwise
					// only the local index moves and the rows are redrawn, with no playback
					// started.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.moveToPrevious();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

					}
					break;
				case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Shuffle toggles between its two modes, with a toast naming the new one.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
				}
                case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					switch (mode) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
					}
					break;
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return moduleChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar; with showShareAction false it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only while refreshEnabled, and a spinner requested earlier starts
		// now that the item exists.
		if (refreshEnabled) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

    /**
     * OFF ends in activeIconColor; ONE_TRACK and ALL_TRACKS end in normalIconColor, set after the
     * switch, with ONE_TRACK using the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
                }
				MenuItem modeItem = subMenu.findItem(menuId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
				MenuItem modeItem = subMenu.findItem(menuId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The local list is shuffled in place. The service's list is shuffled only when it is a
     * different instance, so a shared instance is not shuffled twice. The mode is then stored and
     * a non-empty message shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The service applies the mode first, then the local list, the indicator and the stored
     * preference follow; the options menu passes null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null) {
            audioService.applyRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in activeIconColor; SHUFFLE keeps the current drawable and
     * uses normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending info load so its callback does not post dialog work for a destroyed
		// screen.
		if (this.currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Items left unhandled go to super; the shuffle cases also leave handled false, so super
		// sees them after the mode changes.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// The repeat choices act only when a playlist exists.
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// The list position is saved before the expand, which reloads the list.
				savePlaylistState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				String shareText;

                shareText = "";
                // With a prepared service, the now-playing text is wrapped in listening_to unless
                // it is the no_track string, and a remote current item's uri is appended. For
                // example, "Song" with remote uri "u" gives the wrapped text, a space, then "u".
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = "";
                    shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0) {
                        if (!shareText.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, shareText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += currentItem.uri;
                        }
                    }
                    shareText = trackTitle;
                }
                else if (playlist != null) {
                    // Without a prepared service, the playlist's selected item is described
                    // through buildListeningText.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(playlist.getSelectedItem());
                    }
                }
                // An empty result falls back to the app label wrapped in listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appLabelRes));
                }

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For a manager-backed list, an EXPANDED status triggers a new expand and a SAVED status a
		// load with a one-day max age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio551710_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Updates the seek bar, the times, the track title and the play/pause buttons from the service.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call because onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position;
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the duration, so progress and duration share units.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced when no view is cached or it shows the no_track
					// placeholder, and otherwise kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-a-second updater while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while this playlist is playing; the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {	}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing this playlist: the controls reset, the bar is disabled, the blink
				// stops and the rows redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * These setters look their view up lazily and skip quietly when the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even without a view, so the text survives recreation through the
		// saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlink() {
		// Needs the cached time view; the view ends visible whatever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);
		if (!audioBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				// Bound through the START action with player type 0, so the service is created if
				// it is not running.
				Intent play = new Intent("com.mivorio.dev850235.app977764.audio.action.START", null,
						this, AudioService.class);
				play.putExtra("com.mivorio.dev850235.app977764.extra.PLAYER_TYPE", 0);
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);			
			}
		}
		// The cache service is bound again on each start while unbound.
		if (!audioCacheBound) {
			cacheConnectionRef = audioCacheConnection;
			bindService(new Intent(this, AudioCacheService.class), cacheConnectionRef, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app977764.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev850235.app977764.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not loading, saving or expanding, so a
		// running job is not overwritten.
		if (playlistExpandable) {
			if ((Audio551710_PlaylistManager.isLoadingOrExpanding(this) || Audio551710_PlaylistManager.isSavingOrExpanding(this)) == false) {
				// Save the playlist unless the playlist manager is busy.
				savePlaylist();
			}
		}

		// Cancelling and clearing here lets the next onStart run a fresh sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that is requested is released, whether or not its connection has arrived.
		if (audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		if (cacheConnectionRef != null) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchIconColor) {
		// A primary colour of -1 leaves the controls' background unchanged; the icon colour is
		// applied either way.
		if (swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchIconColor);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while the service plays this playlist; for example, with another
		// playlist playing, the play button is shown.
		boolean active = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					final ScrollView scrollview;
					View headerView;
					View lineView;
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title string.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
						if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) { headerView.setVisibility(View.GONE); }
						if (lineView  != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
						if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) { headerView.setVisibility(View.GONE); }
						if (lineView  != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
						if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) { headerView.setVisibility(View.GONE); }
						if (lineView  != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
						if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) { headerView.setVisibility(View.GONE); }
						if (lineView  != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
						if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollview = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout; it is reapplied only
							// when a description is shown.
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headerView != null) { headerView.setVisibility(View.GONE); }
						if (lineView  != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}
			}
		}
		else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
                // A live stream is fetched only when its uri differs from failedStreamUri. A uri equal
                // to it shows the info with no stream data.
                if (item.type.isLiveStream()) {
					if (isNewStreamUri(item.uri)) {
						pendingItem = item;
						Response res = new Audio551710_StreamInfoResponse(this, item);

						// The stream load runs in the background; currentTask lets a cancel stop
						// it.
						StreamLoadTask task = new StreamLoadTask(res);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, LoadResult.none());
					}
                }
                else {
					pendingItem = item;
                    // A null result clears the load and posts an error toast; any other result
                    // goes to showTrackInfo.
                    Response res = new Response() {
						@Override
						public void onResult(LoadResult result) {
							if (result != null) {
								showTrackInfo(item, result);
							} else {
								clearTrackInfoLoad(Audio551710.this);
								if (handler != null) {
									handler.post(new Audio551710_TrackInfoErrorToast(Audio551710.this));
								}
							}
						}
					};

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(res);
						currentTask = task;
                        try {
                            String fileName = item.uri;
                            // The playlist is null while a recreated screen restores this dialog
                            // before its playlist arrives: the open then fails, and the info shows.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty folder prefixes the asset path; for example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio551710_ItemInfoFallback(this, item));
                            }
                        }
                    }
					else {
						UrlLoadTask task = new UrlLoadTask(res);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
                }
			}
			else {
				// With nothing to fetch, the progress dialog is removed, posted so it runs after
				// this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
                            removeDialog(3);
						}
					});
				}
			}
		}
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 inflates trackInfoView anew, and OK or cancel clears showingTrackInfo so a
		// later save does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel
		// stops the running load.
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							// cancel(true) may interrupt the load thread; clearing the fields
							// keeps a late result from being tied to this request.
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
}
