/*
 * Exercises the Track info choice of a playlist row's context menu against a MediaServer on port
 * 18551, which start brings up before each test and stop shuts down after it. A test picks a row
 * with askTrackInfo, lets queued work finish with host.idle, then reads the newest dialog through
 * ShadowDialog; text and visibility look views up in that dialog, so they only work once the info
 * dialog is the latest one. Going by the assertions, rows 0, 2 and 3 hold an asset track, a remote
 * file and a live stream. Other tests cover an unreachable server, cancelling, activity recreation
 * and LoadResult.parse.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

/** The context menu's Track info: progress dialog 3, the load tasks, info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Multi-line texts the dialog shows are expected to be joined with the JVM's line separator,
	 * "\n" on Linux.
	 */
	private static final String NL = System.getProperty("line.separator");
	private MediaServer server;
	private AppHost host;
	private Audio551710 screen;

	@Before
	public void start() throws Exception {
		server = MediaServer.start(18551);
		host = AppHost.launch();
		screen = host.activity();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Chooses Track info in the context menu of a playlist row. */
	private void askTrackInfo(int row) {
		host.chooseFromRowMenu(row, 6);
	}

	private static String text(int id) {
		// An id missing from the dialog fails the test with a NullPointerException rather than an
		// assertion message.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static int visibility(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
	}

	@Test
	public void assetTrackShowsTitleAndDescriptionAndHidesEmptySections() {
		askTrackInfo(0);
		host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Welcome", text(R.id.title_text));
		assertEquals("A short spoken welcome", text(R.id.description_text));
		assertEquals(View.VISIBLE, visibility(R.id.description_heading));
		// Sections with no data must be GONE, not merely empty.
		for (int id : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.shoutcast_text}) {
			assertEquals(View.GONE, visibility(id));
		}
	}

	@Test
	public void liveStreamShowsSongTitleAndServerStatus() throws Exception {
		// Reading one byte makes sure the server has counted this connection as a listener, and
		// the try keeps it open while the info loads, so the status page reports 1 current, 1
		// unique and 1 peak.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:18551/stream").openConnection();
		try (InputStream in = listener.getInputStream()) {
			in.read();
			askTrackInfo(3);
			host.idle();
		}
		assertEquals("Live stream" + NL + NL + "Stream Song", text(R.id.title_text));
		// MediaServer gives bitrate as byte rate * 8 / 1000, so 64 kbps means a byte rate from
		// 8000 to 8124.
		assertEquals("Stream is online" + NL + "Current listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
				+ "Maximum listeners: 32" + NL + "Bitrate: 64 kbps", text(R.id.shoutcast_text));
		assertEquals(View.VISIBLE, visibility(R.id.shoutcast_heading));
	}

	@Test
	public void remoteFileShowsItsInfo() {
		askTrackInfo(2);
		host.idle();
		assertEquals("Remote track", text(R.id.title_text));
		assertEquals("An audio file from the media server", text(R.id.description_text));
		assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
	}

	@Test
	public void failedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
		// With the server down, the status page fetch for the live stream fails and the screen
		// records its URI.
		server.stop();
		askTrackInfo(3);
		host.idle();
		assertEquals("http://localhost:18551/stream", screen.failedStreamUri);
		assertEquals("Live stream", text(R.id.title_text));
		assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
		ShadowDialog.getLatestDialog().dismiss();
		// With the server back, a fetch would find stream data: none is made.
		server = MediaServer.start(18551);
		askTrackInfo(3);
		// No task right after the choice shows the recorded URI is not fetched again, even though
		// it would now succeed.
		assertNull(screen.currentTask);
		host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Live stream", text(R.id.title_text));
		assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
	}

	@Test
	@Config(qualifiers = "w240dp-h200dp") // a screen small enough that the info dialog scrolls
	public void cancellingProgressCancelsTaskAndInfoDialogSurvivesRecreation() throws Exception {
		// A server that takes the connection and never answers keeps the load running.
		server.stop();
		// The port is freed by server.stop first; this socket queues connections in its backlog
		// without reading them, so the request gets no answer.
		try (ServerSocket silent = new ServerSocket(18551, 50, InetAddress.getLoopbackAddress())) {
			askTrackInfo(2);
			TrackInfoTask task = screen.currentTask;
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			progress.cancel();
			silent.close();
			host.idle();
			assertTrue(task.isCancelled());
			assertNull(screen.currentTask);
			assertFalse(screen.showingTrackInfo);
			// Cancelling shows no further dialog: the latest one is still the progress dialog.
			assertSame(progress, ShadowDialog.getLatestDialog());
		}

		askTrackInfo(0);
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// ScrollView.scrollTo clamps to the scrollable range, so 30 is only kept because the small
		// screen makes the content overflow.
		info.findViewById(R.id.scrollview).scrollTo(0, 30);
		Bundle state = new Bundle();
		// These two keys are what the recreated activity is expected to restore the dialog and its
		// scroll from.
		screen.onSaveInstanceState(state);
		assertTrue(state.getBoolean("ShowingTrackInfo"));
		assertEquals(30, state.getInt("TrackInfoScrollY"));
		host.controller().recreate();
		host.idle();
		screen = host.activity();
		Dialog shown = ShadowDialog.getLatestDialog();
		// The restored dialog is a new instance with the same content and scroll position.
		assertNotSame(info, shown);
		assertTrue(shown.isShowing());
		assertEquals("Welcome", text(R.id.title_text));
		assertEquals(30, shown.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void loadPendingAtRecreationRunsAgainOnTheNewScreen() {
		// The new screen restores the progress dialog before its playlist has arrived.
		askTrackInfo(0);
		// Recreated before idle, so the load begun on the old screen has not finished.
		host.controller().recreate();
		host.idle();
		screen = host.activity();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Welcome", text(R.id.title_text));
	}

	@Test
	public void unreachableRemoteFileClosesProgressAndShowsToast() {
		server.stop();
		askTrackInfo(2);
		Dialog progress = ShadowDialog.getLatestDialog();
		host.idle();
		assertFalse(progress.isShowing());
		// Failure closes the progress dialog and opens no other dialog; the toast text must match
		// exactly.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		assertNull(screen.currentTask);
	}

	@Test
	public void statusPageParsing() {
		// Fields follow the status page order CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE: here
		// current 3, status 1, peak 7, max 32, unique 5, bitrate 128, and everything after the
		// sixth comma is the title, commas and all.
		LoadResult r = LoadResult.parse("<HTML><BODY class=\"x\">3,1,7,32,5,128,Song, with, commas</BODY></HTML>");
		assertEquals(3, r.currentListeners);
		assertEquals(1, r.serverStatus);
		assertEquals(7, r.peakListeners);
		assertEquals(32, r.maxListeners);
		assertEquals(5, r.uniqueListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Song, with, commas", r.getStreamTitle());
		// Six fields with no title give an empty title; no body, only five fields or a non-numeric
		// first field give null.
		assertEquals("", LoadResult.parse("<body>0,0,0,32,0,64</body>").getStreamTitle());
		assertNull(LoadResult.parse("<html><head><title>Media host</title></head></html>"));
		assertNull(LoadResult.parse("<body>0,1,0,32,0</body>"));
		assertNull(LoadResult.parse("<body><p>A web page, not audio.</p>,1,0,32,0,64,x</body>"));
	}
}
