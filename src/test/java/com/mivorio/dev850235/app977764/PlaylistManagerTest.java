/*
 * Robolectric tests of the playlist manager IntentServices, for Audio551710 and six other screens.
 * The managers are started by the screen (on launch, refresh, stop and restart) and by intents
 * sent from the tests. record() turns each manager broadcast into a short string such as
 * "ERROR:ERROR_EXPANDING", adding " spinning" when the refresh item shows a ProgressBar, so a test
 * can compare a whole sequence at once. A lifecycle callback keeps screen pointing at the latest
 * Audio551710 instance. MediaServer serves the feed and the episodes, while the cancel tests take
 * its port with a bare ServerSocket to hold a feed fetch open.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.MediaServer;

/** The playlist managers as the screen and a client start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.mivorio.dev850235.app977764.";
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE = "Audio551710_playlist.json";
	/**
	 * One day in ms: the load intents' maximum age; a timestamp 2 days back makes a saved file
	 * stale.
	 */
	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;
	private MediaServer server;
	private AppHost host;
	private Audio551710 screen;
	/** Audio551710's manager broadcasts, as record() writes them. */
	private final List<String> events = new ArrayList<>();

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.newProcess();
		server = MediaServer.start(18551);
		// Keeps screen at the newest created Audio551710, so helpers keep working after a
		// relaunch.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { screen = (Audio551710) a; }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
		// Registered before the screen's receiver, so it sees each broadcast first.
		record("Audio551710", events);
		host = AppHost.launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void firstStartFindsNoFileExpandsWithSpinnerAndSaves() throws Exception {
		// With no saved file, loading reports NOT_FOUND, the expand runs with the spinner showing,
		// and the result is saved; the status read from the screen's store is SAVED.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), events);
		assertFalse(spinning());
		assertEquals(PlaylistStatus.SAVED, Audio551710_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), FILE).isFile());
		// The feed's two episodes in its place, after the two assets, the remote file and the stream.
		assertEquals(6, adapter().getItemCount());
		assertEquals("Episode 1", adapter().getTrack(4).title);
		assertEquals("http://localhost:18551/media/episode_2.wav", adapter().getTrack(5).uri);
	}

	@Test
	public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinner() throws Exception {
		// The host now has a third episode.
		File media = temp.newFolder();
		for (File f : new File("stubs/server/media").listFiles())
			Files.copy(f.toPath(), new File(media, f.getName()).toPath());
		Files.copy(new File(media, "episode_2.wav").toPath(), new File(media, "episode_3.wav").toPath());
		server.stop();
		System.setProperty("mediaserver.media", media.getPath());
		try {
			server = MediaServer.start(18551);
		} finally {
			System.clearProperty("mediaserver.media");
		}
		events.clear();
		refresh();
		host.idle();
		// A refresh expands again and saves, and the adapter grows from 6 to 7 rows.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), events);
		assertFalse(spinning());
		assertEquals(7, adapter().getItemCount());
		assertEquals("Episode 3", adapter().getTrack(6).title);

		server.stop();
		events.clear();
		// With the server down, the spinner shows at once and stops after ERROR_EXPANDING, and the
		// 7 rows already shown stay.
		refresh();
		assertTrue(spinning());
		host.idle();
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
		assertFalse(spinning());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio551710_PlaylistManager.readStatus(screen));
		assertEquals(7, adapter().getItemCount());
	}

	@Test
	public void stopSavesRestartLoadsAndAStaleOrBadFileExpandsAgain() throws Exception {
		File saved = new File(screen.getFilesDir(), FILE);
		// The file is deleted so that the stop's save can be seen to write it again.
		assertTrue(saved.delete());
		host.controller().pause().stop();
		host.idle();
		assertTrue(saved.isFile());
		events.clear();
		host.controller().restart().resume();
		host.idle();
		// The screen saves what it loaded.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
		assertEquals(6, adapter().getItemCount());

		host.controller().pause().stop();
		host.idle();
		// Sets the saved timestamp 2 days back, past the one-day maximum age, so the next start
		// reports STALE and expands.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		long old = System.currentTimeMillis() - 2 * DAY;
		json.put("timestamp", old);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// A play that waits for this playlist, as the cache asks for one after a download.
		waitingPlay(APP + "Audio551710");
		events.clear();
		host.controller().restart().resume();
		host.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), events);
		// The file reread after the expand carries a new timestamp, and the waiting play has
		// started Episode 1 from the new playlist.
		Playlist.PlaylistLoader reload = new Playlist.PlaylistLoader();
		reload.load(screen, FILE);
		assertTrue(reload.timestamp > old);
		assertEquals("Episode 1", host.service(AudioService.class).getCurrentItem().title);

		host.controller().pause().stop();
		host.idle();
		// A file that holds no playlist gives ERROR_LOADING, and the screen falls back to
		// expanding.
		Files.write(saved.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		events.clear();
		host.controller().restart().resume();
		host.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), events);
	}

	/** Starts AudioService with a play of the episode at row 4 of a playlist it does not hold. */
	private void waitingPlay(String playlistId) {
		// Row 4 of the expanded playlist is Episode 1, the first feed episode.
		app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(APP + "extra.PLAYLIST_ID", playlistId).putExtra(APP + "extra.TRACK_INDEX", 4)
				.putExtra(APP + "extra.TITLE", "Episode 1"));
		host.idle();
	}

	@Test
	public void aLoadingStatusThatADeadProcessLeftStillLetsTheNextStartLoad() {
		host.controller().pause().stop().destroy();
		host.idle();
		// Leaves LOADING in the manager's preferences, as a process that died while loading would,
		// and drops the in-memory playlist.
		app.getSharedPreferences(APP + "Audio551710.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		Audio551710_PlaylistManager.setCurrentPlaylist(null);
		host = AppHost.launch();
		assertEquals(6, adapter().getItemCount());
	}

	@Test
	public void cancelStopsARunningExpandAndDropsQueuedWork() throws Exception {
		server.stop();
		Playlist before = Audio551710_PlaylistManager.getCurrentPlaylist();
		// Takes MediaServer's port, so the feed request arrives here and waits for an answer.
		try (ServerSocket slowFeed = new ServerSocket(18551)) {
			// accept gives up after 10 s instead of hanging when no fetch comes.
			slowFeed.setSoTimeout(10000);
			events.clear();
			app.startService(expandIntent("Audio551710", FILE));
			// The load is queued behind the expand, and the cancel must drop it: no
			// PLAYLIST_LOADED may appear.
			app.startService(loadIntent("Audio551710", FILE));
			shadowOf(Looper.getMainLooper()).idle();
			try (Socket fetch = slowFeed.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream(), StandardCharsets.UTF_8));
				assertTrue(request.readLine().startsWith("GET /feed.xml "));
				while (!request.readLine().isEmpty()) { }
				// The expand is waiting for the feed now.
				Thread worker = null;
				// Finds the manager's IntentService worker thread among the loopers, keeping the
				// last match.
				for (Looper looper : ShadowLooper.getAllLoopers())
					worker = looper.getThread().getName().equals("IntentService[Audio551710_PlaylistManager]") ? looper.getThread() : worker;
				app.startService(intent("Audio551710", "CANCEL", null));
				shadowOf(Looper.getMainLooper()).idle();
				// The feed comes after all.
				fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n<rss><channel><item><enclosure url=\"http://localhost/late.wav\"/>"
						+ "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));
				fetch.close();
				// Waits up to 10 s for the worker to finish, so the queued load has been dropped
				// before the checks.
				worker.join(10000);
			}
		}
		host.idle();
		// Only the cancel's error arrives, and the current playlist is the same object as before.
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
		assertSame(before, Audio551710_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio551710_PlaylistManager.readStatus(screen));
	}

	@Test
	public void anExpandTakenUpAfterACancelReportsOnlyItsCancel() throws Exception {
		server.stop();
		try (ServerSocket slowFeed = new ServerSocket(18551)) {
			slowFeed.setSoTimeout(10000);
			events.clear();
			app.startService(expandIntent("Audio551710", FILE));
			shadowOf(Looper.getMainLooper()).idle();
			Audio551710_PlaylistManager manager = host.service(Audio551710_PlaylistManager.class);
			try (Socket fetch = slowFeed.accept()) {
				// A second expand and a cancel come in while the first one runs, as Android hands them on.
				manager.onStartCommand(expandIntent("Audio551710", FILE), 0, 100);
				manager.onStartCommand(intent("Audio551710", "CANCEL", null), 0, 101);
			}
			// The worker takes up the queued expand before the stop that waits on the main thread.
			AppHost.waitForBackground(System.currentTimeMillis() + 10000);
		}
		host.idle();
		// One for each expand.
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_EXPANDING"), events);
	}

	@Test
	public void eachOtherManagerExpandsSavesAndLoadsThroughItsOwnActions() throws Exception {
		// Each manager is checked through its own static setter and getter for the current
		// playlist.
		check("Audio536789", Audio536789_PlaylistManager::setCurrentPlaylist, Audio536789_PlaylistManager::getCurrentPlaylist);
		check("Audio536799", Audio536799_PlaylistManager::setCurrentPlaylist, Audio536799_PlaylistManager::getCurrentPlaylist);
		check("Audio587904", Audio587904_PlaylistManager::setCurrentPlaylist, Audio587904_PlaylistManager::getCurrentPlaylist);
		check("Audio587907", Audio587907_PlaylistManager::setCurrentPlaylist, Audio587907_PlaylistManager::getCurrentPlaylist);
		check("Audio587909", Audio587909_PlaylistManager::setCurrentPlaylist, Audio587909_PlaylistManager::getCurrentPlaylist);
		check("Audio587969", Audio587969_PlaylistManager::setCurrentPlaylist, Audio587969_PlaylistManager::getCurrentPlaylist);
	}

	/**
	 * Expands a bare playlist, for a play that waits for it, and saves it, saves it again under
	 * another name, and loads that file; a file that holds no playlist is a load error.
	 */
	private void check(String screenName, Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
		List<String> seen = new ArrayList<>();
		record(screenName, seen);
		// A bare playlist with only an id and a name is set as current, so the expand has
		// something to fill in.
		Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander(app);
		bare.id = APP + screenName;
		bare.name = screenName + "/playlist";
		setCurrent.accept(bare.build());
		String file = screenName + "_test.json";
		// The waiting play makes AudioService take up the expanded playlist, which the assertSame
		// below checks.
		waitingPlay(bare.id);
		app.startService(expandIntent(screenName, file));
		host.idle();
		assertEquals(screenName, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		Playlist expanded = current.get();
		assertEquals(screenName, 6, expanded.size());
		assertTrue(screenName, new File(app.getFilesDir(), file).isFile());
		assertSame(screenName, expanded, host.service(AudioService.class).getPlaylist());

		seen.clear();
		// SAVE and LOAD are queued in order; the loaded copy matches the expanded playlist but is
		// a new object.
		app.startService(intent(screenName, "SAVE", "copy_" + file));
		app.startService(loadIntent(screenName, "copy_" + file));
		host.idle();
		assertEquals(screenName, Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
		assertTrue(screenName, expanded.matches(current.get()) && expanded != current.get());

		seen.clear();
		Files.write(new File(app.getFilesDir(), "bad_" + file).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		app.startService(loadIntent(screenName, "bad_" + file));
		host.idle();
		assertEquals(screenName, Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), seen);
	}

	private Intent expandIntent(String screenName, String file) {
		Intent intent = intent(screenName, "EXPAND", file);
		// Every expand uses Audio551710's resource arrays, whatever the screen, so each manager
		// ends with the same 6 tracks.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551710_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551710_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551710_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551710_track_types);
		return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(String screenName, String file) {
		return intent(screenName, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
	}

	/** An action of a screen's manager, with the file name. */
	private Intent intent(String screenName, String action, String file) {
		try {
			// The manager class is found by name from the screen name; a missing class fails the
			// test with AssertionError.
			Class<?> manager = Class.forName(APP + screenName + "_PlaylistManager");
			return new Intent(APP + screenName + ".PlaylistManager.action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Records a manager's broadcasts into seen: the action's last part, with ":status" if there is
	 * one; EXPANDED with " spinning" while the screen's refresh action shows its progress view.
	 */
	private void record(String screenName, List<String> seen) {
		String prefix = APP + screenName + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the screen's prefix, leaving e.g. "PLAYLIST_SAVED".
				String name = intent.getAction().substring(prefix.length());
				if (name.equals("PLAYLIST_EXPANDED") && spinning())
					name += " spinning";
				seen.add(status == null ? name : name + ":" + status);
			}
		}, filter);
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void refresh() {
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
	}

	private boolean spinning() {
		// Before any screen is created, nothing can be spinning.
		MenuItem item = screen == null ? null : menu().findItem(R.id.refresh);
		// While refreshing, the refresh item's action view is a ProgressBar.
		return item != null && MenuItemCompat.getActionView(item) instanceof ProgressBar;
	}

	private TrackAdapter adapter() {
		return (TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}
}
