/*
 * Robolectric tests that drive the audio cache service in two ways: through the screen's row
 * context menu and through started intents. They then check the files on disk, the saved cache
 * file and the local broadcasts. Each test first clears process statics with newProcess and starts
 * a MediaServer. launch() then starts the app and registers one receiver that records every cache
 * broadcast into actions and events, and snapshots the download notification on each PROGRESS. The
 * helpers menu and send run an action and then idle the host, so background work and its
 * broadcasts finish before any assertion. The restart test clears statics again to check what
 * survives only through the saved cache file.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.MediaServer;

/** The audio cache as the screen and the intents use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix joined to every action, extra and broadcast name; FileDownloaderTest imports
	 * it from here.
	 */
	static final String APP = "com.mivorio.dev850235.app977764.";
	private static final String REMOTE = "http://localhost:18551/media/remote_track.wav";
	private static final String EPISODE = "http://localhost:18551/media/episode_1.wav";
	/**
	 * Row of the playlist that holds REMOTE; its context menu offers the download items that an
	 * asset row such as row 0 lacks.
	 */
	private static final int REMOTE_ROW = 2;

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AudioCache broadcasts received, each action without its prefix. */
	private final List<String> actions = new ArrayList<>();
	/**
	 * The full intents of the same non-PROGRESS broadcasts, in arrival order, so extra() can read
	 * their extras.
	 */
	private final List<Intent> events = new ArrayList<>();
	/** The download notification's "progress/max", as each PROGRESS broadcast left it. */
	private final List<String> progress = new ArrayList<>();
	private MediaServer server;
	private AppHost host;
	private Audio551710 screen;
	/**
	 * The running AudioCacheService instance taken from the host, so tests can call its methods
	 * directly alongside intents.
	 */
	private AudioCacheService cache;

	@Before
	public void start() throws Exception {
		// Clearing statics first keeps a cache map or receiver left by an earlier test from
		// answering this test's broadcasts.
		newProcess();
		// Downloads are expected under getExternalCacheDir, as the first test checks, so external
		// storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = MediaServer.start(18551);
	}

	@After
	public void stop() {
		// Null when cancelStopsRunningDownload has already stopped the server to free the port for
		// a slow server.
		if (server != null) server.stop();
	}

	/**
	 * Drops what a process keeps in statics (the cache registry, the broadcast manager with the
	 * receivers of earlier tests' services), as a new process would start without them.
	 */
	static void newProcess() throws Exception {
		AppHost.newProcess();
		// cacheMaps is a private static of AudioCacheService; setting it to null by reflection
		// makes the next service start without the registry, as a fresh process would.
		Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
		cacheMaps.setAccessible(true);
		cacheMaps.set(null, null);
	}

	private void launch() {
		host = AppHost.launch();
		screen = host.activity();
		cache = host.service(AudioCacheService.class);
		// PROGRESS is a FileDownloader action, not an AudioCache one, so it seeds the filter and
		// the loop adds the cache's own actions.
		IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.PROGRESS");
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(APP + "AudioCache.broadcast." + a);
		}
		// An intent's categories must all appear in the filter, so this lets broadcasts sent with
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the service's receivers, so a PROGRESS arrives here after it updated the notification.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Records the notification's progress and max at that moment; the last entry of a
				// fully downloaded file reads "N/N", where N is its length in bytes.
				if (action.endsWith("PROGRESS")) {
					Notification n = notification();
					progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
				} else {
					String name = action.substring(action.lastIndexOf('.') + 1);
					// A STATUS_CHANGE is recorded as the new status from its STATUS extra rather
					// than its own name, so a cancel shows up as "CANCELLED" in actions.
					actions.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(APP + "extra.STATUS") : name);
					events.add(intent);
				}
			}
		}, filter);
	}

	private Notification notification() {
		// Reads the download notification back from the shadow NotificationManager by its id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
	}

	/** Runs the screen's context menu handler of a group on a playlist row, then lets the app work. */
	private void menu(int group, int row) {
		// select alone only chooses the item; the idle that follows lets the resulting download or
		// playback run to its end.
		select(group, row);
		host.idle();
	}

	private void select(int group, int row) {
		host.chooseFromRowMenu(row, group);
	}

	private void send(String action, String key) {
		Intent intent = new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// The cache-file actions SAVE_CACHE and LOAD_CACHE take the key as FILENAME; others such
		// as DOWNLOAD take it as FROM_URI.
		intent.putExtra(APP + "extra." + (action.endsWith("CACHE") ? "FILENAME" : "FROM_URI"), key);
		app.startService(intent);
		host.idle();
	}

	private String extra(String action, String name) {
		for (Intent intent : events) {
			// Takes the first recorded broadcast whose action ends with the name, so tests that
			// clear only actions still read the earliest such event; gives null if none arrived.
			if (intent.getAction().endsWith("." + action)) return intent.getStringExtra(APP + "extra." + name);
		}
		return null;
	}

	private AudioCacheMap saved(String filename) throws Exception {
		// Reads the saved cache file from disk on its own, apart from the service's in-memory map.
		return AudioCacheLoader.read(app, filename);
	}

	@Test
	public void downloadPutsTrackInCacheDirAndSavesCacheFile() throws Exception {
		launch();
		assertNotNull(host.rowMenuItem(REMOTE_ROW, 11));
		// Row 0 is an asset, so it offers no download item.
		assertNull(host.rowMenuItem(0, 12)); // an asset
		menu(12, REMOTE_ROW);
		File file = new File(cache.getPath(REMOTE));
		assertEquals(app.getExternalCacheDir(), file.getParentFile());
		assertEquals(new File("stubs/server/media/remote_track.wav").length(), file.length());
		assertTrue(cache.isInCache(REMOTE));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(REMOTE).state);
		// lastIndexOf lets other DOWNLOADED broadcasts appear earlier; only the final one must
		// follow DOWNLOADING.
		assertTrue(actions.toString(), actions.indexOf("DOWNLOADING") < actions.lastIndexOf("DOWNLOADED"));
		assertEquals(file.length() + "/" + file.length(), progress.get(progress.size() - 1));
		// The download also wrote the cache file, with the track marked cached under its local
		// file name.
		CacheItem stored = saved("audio_cache.dat").getItem(REMOTE);
		assertTrue(stored.cached);
		assertEquals(file.getName(), stored.localFile);
	}

	@Test
	public void downloadOfCachedTrackSkipsFetchAndLeavesForeground() {
		launch();
		menu(12, REMOTE_ROW);
		// Only actions is cleared; events still holds the first download's broadcasts.
		actions.clear();
		send("DOWNLOAD", REMOTE);
		assertTrue(actions.toString(), actions.contains("ALREADY_IN_CACHE"));
		assertFalse(actions.toString(), actions.contains("DOWNLOADING"));
		// A track that is already cached still has its service call end by leaving the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayPlaysCachedFile() {
		launch();
		// Group 11 downloads and then plays; isStreaming false shows the player uses the cached
		// file, not the URL.
		menu(11, REMOTE_ROW);
		AudioService player = host.service(AudioService.class);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals(REMOTE, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		launch();
		// MediaServer gives up the port so SlowServer can bind the same one that REMOTE names; the
		// download then gets four bytes and hangs.
		server.stop();
		server = null;
		try (FileDownloaderTest.SlowServer slow = new FileDownloaderTest.SlowServer(18551)) {
			// Only the main looper is idled, so the download starts on its background thread while
			// this test goes on.
			select(12, REMOTE_ROW);
			shadowOf(Looper.getMainLooper()).idle();
			slow.awaitRequest();
			// While the download runs, the row no longer offers the download item.
			assertNull(host.rowMenuItem(REMOTE_ROW, 12));
			// Group 13 cancels the running download; leaving the try block then closes the held
			// connection.
			menu(13, REMOTE_ROW);
		}
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(REMOTE).state);
		assertTrue(actions.toString(), actions.contains("CANCELLED"));
		assertFalse(cache.isInCache(REMOTE));
	}

	@Test
	public void failedDownloadBroadcastsError() {
		launch();
		String page = "http://localhost:18551/page.html";
		send("DOWNLOAD", page);
		// The page is served as text/html, and the ERROR broadcast's FILE extra names that type;
		// no partial file is left behind.
		assertTrue(extra("ERROR", "FILE"), extra("ERROR", "FILE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).state);
		assertFalse(new File(cache.getPath(page)).exists());
	}

	@Test
	public void deleteRemovesCachedFile() {
		launch();
		menu(12, REMOTE_ROW);
		File file = new File(cache.getPath(REMOTE));
		assertTrue(file.exists());
		// Once the track is cached, both download items leave its row menu.
		assertNull(host.rowMenuItem(REMOTE_ROW, 11));
		assertNull(host.rowMenuItem(REMOTE_ROW, 12));
		// Group 19 deletes the cached file; the item goes back to READY, and DELETED carries the
		// deleted file's path as TO_PATH.
		menu(19, REMOTE_ROW);
		assertFalse(file.exists());
		assertFalse(cache.isInCache(REMOTE));
		assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).state);
		assertEquals(file.getAbsolutePath(), extra("DELETED", "TO_PATH"));
	}

	@Test
	public void resetPositionClearsSavedProgress() {
		launch();
		cache.setProgress(REMOTE, 5000);
		// Group 18 resets the saved position from 5000 to 0.
		menu(18, REMOTE_ROW);
		assertEquals(0, cache.getItem(REMOTE).progress);
	}

	@Test
	public void cacheFileOutlivesRestartAndTakesInOldScreenFile() throws Exception {
		// A cache file under the old per-screen name, holding EPISODE at position 7000; launching
		// takes it in and removes the old file.
		File old = app.getFileStreamPath("Audio551710_cache.dat");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), ("{\"" + EPISODE + "\":{\"cached\":false,\"localFile\":\"\",\"state\":\"READY\",\"progress\":7000,\"timestamp\":1}}")
				.getBytes(StandardCharsets.UTF_8));
		launch();
		assertFalse(old.exists());
		assertEquals(7000, cache.getItem(EPISODE).progress);
		menu(12, REMOTE_ROW);
		send("SAVE_CACHE", "audio_cache.dat");
		assertEquals("audio_cache.dat", extra("SAVED", "FILENAME"));

		// newProcess plus launch yields a new service instance, so REMOTE and EPISODE below can
		// come only from what was saved to disk.
		AudioCacheService first = cache;
		newProcess();
		launch();
		AudioCacheService restarted = cache;
		assertNotSame(first, restarted);
		assertTrue(restarted.isInCache(REMOTE));
		assertTrue(new File(restarted.getPath(REMOTE)).exists());
		assertEquals(7000, restarted.getItem(EPISODE).progress);
		// extra() finds the first LOADED event; none arrived before this send, so it is this
		// load's.
		send("LOAD_CACHE", "audio_cache.dat");
		assertEquals("audio_cache.dat", extra("LOADED", "FILENAME"));
	}

	@Test
	public void statusChangedWhileTheCacheFileIsSavedIsSavedNextTime() throws Exception {
		IntentFilter saved = new IntentFilter(APP + "AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		// Runs before the service's own receiver: the file is written, its SAVED not yet handled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only while the item is STOPPED, so the second save's SAVED leaves it alone.
				if (cache.getItem(REMOTE).state == CacheItem.Status.STOPPED) {
					// A later millisecond than the save's start.
					for (long start = System.currentTimeMillis(); System.currentTimeMillis() < start + 2; ) { }
					cache.setStatus(REMOTE, CacheItem.Status.PAUSED);
				}
			}
		}, saved);
		launch();
		cache.setStatus(REMOTE, CacheItem.Status.STOPPED);
		send("SAVE_CACHE", "audio_cache.dat");
		assertEquals(CacheItem.Status.STOPPED, saved("audio_cache.dat").getItem(REMOTE).state);
		// ONLY_IF_CHANGED still writes here, because the PAUSED change came after the previous
		// save began.
		app.startService(new Intent(APP + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(APP + "extra.ONLY_IF_CHANGED", true));
		host.idle();
		assertEquals(CacheItem.Status.PAUSED, saved("audio_cache.dat").getItem(REMOTE).state);
	}

	@Test
	public void entriesGatheredBeforeTheFirstCacheFileAreKept() {
		// A service built directly, with no screen or cache file yet; entries set before
		// setCurrentFile must stay after it.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setProgress(EPISODE, 7000);
		service.setCurrentFile("audio_cache.dat");
		assertEquals(7000, service.getItem(EPISODE).progress);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		launch();
		// The cache switches to another file while REMOTE is still downloading; the finished
		// download is recorded in audio_cache.dat, not in the current map.
		select(12, REMOTE_ROW);
		cache.setCurrentFile("other.dat");
		host.idle();
		assertFalse(cache.hasItem(REMOTE));
		CacheItem stored = saved("audio_cache.dat").getItem(REMOTE);
		assertTrue(stored.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, stored.state);
		assertTrue(new File(app.getExternalCacheDir(), stored.localFile).exists());
		assertTrue(actions.toString(), actions.contains("DOWNLOADED"));
	}

	@Test
	public void mapMergeKeepsNewerEntriesAndFileNamesAreStable() {
		AudioCacheMap ours = new AudioCacheMap(null);
		AudioCacheMap theirs = new AudioCacheMap(null);
		// "a" has timestamps 10 (ours) and 20 (theirs), so theirs wins with 2; "b" has 20 and 10,
		// so ours keeps 3; "c" exists only in theirs, so it is added with 5.
		ours.setProgress("a", 1);
		ours.getItem("a").timestamp = 10;
		theirs.setProgress("a", 2);
		theirs.getItem("a").timestamp = 20;
		ours.setProgress("b", 3);
		ours.getItem("b").timestamp = 20;
		theirs.setProgress("b", 4);
		theirs.getItem("b").timestamp = 10;
		theirs.setProgress("c", 5);
		ours.merge(theirs);
		assertEquals(2, ours.getItem("a").progress);
		assertEquals(3, ours.getItem("b").progress);
		assertEquals(5, ours.getItem("c").progress);

		// The name is the URL's last path segment with the space turned into an underscore, then a
		// hex suffix and the extension; the same URL gives the same name in another map, and
		// another query gives another name.
		String name = ours.makeFileName("http://h/a/My Song.mp3?x=1");
		assertTrue(name, name.matches("My_Song_[0-9a-f]+\\.mp3"));
		assertEquals(name, new AudioCacheMap(null).makeFileName("http://h/a/My Song.mp3?x=1"));
		assertNotEquals(name, ours.makeFileName("http://h/a/My Song.mp3?x=2"));
	}
}
