/*
 * Robolectric tests of the FileDownloader service, started by intents, and of HttpFetcher.fetch
 * called directly. launch() records FileDownloader's broadcasts, and request and cancel build the
 * intents with FROM_URI and TO_PATH extras. start runs only the main looper's part of a command,
 * so a test can act while the download is still running; host.idle then waits for it to end.
 * SlowServer, also used by AudioCacheTest, keeps a transfer open until its socket closes, so a
 * cancel can meet a live download.
 */
package com.mivorio.dev850235.app977764;

import static com.mivorio.dev850235.app977764.AudioCacheTest.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaServer;

/** FileDownloader started by intent, and the HttpFetcher under it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String BASE = "http://localhost:18551";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private final List<Intent> events = new ArrayList<>();
	private MediaServer server;
	private AppHost host;

	/**
	 * Answers each request with audio headers and 4 bytes, then holds the connection open until
	 * the test ends it, so a download stays running.
	 */
	static final class SlowServer implements Closeable {
		/**
		 * requests gets a connection only after its response bytes are flushed; open keeps every
		 * accepted connection so close() can end them all.
		 */
		private final ServerSocket socket = new ServerSocket();
		private final BlockingQueue<Socket> requests = new LinkedBlockingQueue<>();
		private final List<Socket> open = new CopyOnWriteArrayList<>();

		SlowServer(int port) throws IOException {
			// Set before bind, so the port can be bound again just after MediaServer closes it.
			socket.setReuseAddress(true);
			// Port 0 picks a free port; url() reads it back.
			socket.bind(new InetSocketAddress("127.0.0.1", port));
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						Socket client = socket.accept();
						open.add(client);
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
						// Reads the request headers up to the blank line and ignores them.
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						}
						// Sends no Content-Length, so the client keeps reading after these four
						// bytes until the connection closes.
						client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\nRIFF"
								.getBytes(StandardCharsets.ISO_8859_1));
						client.getOutputStream().flush();
						requests.add(client);
					}
				} catch (IOException e) {
					// closed
				}
			}, "SlowServer");
			// Daemon, so a thread left blocked in accept cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		String url() {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/slow.wav";
		}

		/** Waits (at most 10 s) until a download has its first bytes; closing the socket ends it. */
		Socket awaitRequest() throws InterruptedException {
			// poll returns null after 10 s, which fails the assertion below.
			Socket client = requests.poll(10, TimeUnit.SECONDS);
			assertNotNull("no request reached the slow server", client);
			return client;
		}

		@Override
		public void close() throws IOException {
			// The server socket closes first, so no new connection is accepted while the open ones
			// are being closed.
			socket.close();
			for (Socket client : open) client.close();
		}
	}

	@Before
	public void start() throws Exception {
		// Clears the same statics as AudioCacheTest, so receivers from earlier tests' services do
		// not answer.
		AudioCacheTest.newProcess();
		server = MediaServer.start(18551);
	}

	@After
	public void stop() {
		server.stop();
	}

	private void launch() {
		host = AppHost.launch();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(APP + "FileDownloader.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				events.add(intent);
			}
		}, filter);
	}

	private Intent request(String uri, File to) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(APP + "extra.FROM_URI", uri);
		intent.putExtra(APP + "extra.TO_PATH", to.getAbsolutePath());
		return intent;
	}

	private Intent cancel(String uri) {
		Intent intent = new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		intent.putExtra(APP + "extra.FROM_URI", uri);
		return intent;
	}

	/** Starts the service with the intent and runs the main thread's part of it. */
	private void start(Intent intent) {
		app.startService(intent);
		// Runs onStartCommand on the main thread and leaves the fetch running on its background
		// thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsToPathAndKeepsExistingFileWithoutOverwrite() throws Exception {
		launch();
		File to = new File(app.getCacheDir(), "track.wav");
		start(request(BASE + "/media/remote_track.wav", to));
		host.idle();
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions);
		// The second event is DOWNLOADED, and it carries the destination path.
		assertEquals(to.getAbsolutePath(), events.get(1).getStringExtra(APP + "extra.TO_PATH"));
		assertEquals(new File("stubs/server/media/remote_track.wav").length(), to.length());

		Files.write(to.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		actions.clear();
		// With OVERWRITE false and the file already there, only DOWNLOADED is sent and the "kept"
		// content stays.
		start(request(BASE + "/media/remote_track.wav", to).putExtra(APP + "extra.OVERWRITE", false));
		host.idle();
		assertEquals(Collections.singletonList("DOWNLOADED"), actions);
		assertEquals("kept", new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void cancelStopsOnlyTheRunningUriOrWithoutExtrasAny() throws Exception {
		launch();
		String url;
		// Port 0, so this server does not clash with MediaServer on 18551.
		try (SlowServer slow = new SlowServer(0)) {
			url = slow.url();
			start(request(url, new File(app.getCacheDir(), "a.wav")));
			Socket first = slow.awaitRequest();
			// A cancel for another URI, differing only by query, leaves the running download
			// alone; closing the socket then lets it finish as DOWNLOADED.
			start(cancel(url + "?other"));
			first.close();
			host.idle();
			assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions);

			actions.clear();
			events.clear();
			start(request(url, new File(app.getCacheDir(), "b.wav")));
			slow.awaitRequest();
			// A cancel naming the running URI stops it with CANCELLED.
			start(cancel(url));
			host.idle();
			assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions);
			assertEquals(url, events.get(1).getStringExtra(APP + "extra.FROM_URI"));

			actions.clear();
			events.clear();
			start(request(url, new File(app.getCacheDir(), "c.wav")));
			slow.awaitRequest();
			// A CANCEL with no FROM_URI stops whatever is running, and its CANCELLED still names
			// that URI.
			start(new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
			host.idle();
		}
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions);
		assertEquals(url, events.get(1).getStringExtra(APP + "extra.FROM_URI"));
	}

	@Test
	public void fetchRefusesHttpErrorsAndBannedTypesAndDropsCancelledFile() throws Exception {
		File to = new File(app.getCacheDir(), "fetched");
		try {
			// With no type rules and no listener, only the HTTP status fails the fetch: a 404
			// becomes an IOException naming it.
			HttpFetcher.fetch(BASE + "/missing.wav", to, null, null, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		try {
			HttpFetcher.fetch(BASE + "/page.html", to, "audio/*", Collections.singletonList("text/html"), null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("text/html"));
		}
		// Neither failed fetch leaves a file behind.
		assertFalse(to.exists());
		// Here the fetch returns without throwing but leaves no file: a true from onProgress stops
		// it and drops what was written.
		HttpFetcher.fetch(BASE + "/media/remote_track.wav", to, null, null, new HttpFetcher.FetchListener() {
			@Override
			public int getMinimumStep() {
				return 1;
			}

			@Override
			public boolean onProgress(long bytes) {
				return true;
			}

			@Override
			public void setTotalBytes(long totalBytes) {
			}
		});
		assertFalse(to.exists());
	}
}
