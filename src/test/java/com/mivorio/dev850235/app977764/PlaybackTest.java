/*
 * Robolectric tests that play Audio551710's playlist through AudioService. They tap rows, press
 * the control buttons and choose options-menu and row context-menu items, then check the service's
 * state and what the screen shows. Time moves only when advance idles the main looper for whole
 * seconds. Every action is followed by host.idle, so the service and the screen have caught up
 * before each assertion. The tall screen qualifier keeps all rows laid out, so tapRow finds a view
 * holder for any position.
 */
package com.mivorio.dev850235.app977764;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/** Playing the screen's playlist through AudioService, on a screen tall enough for every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PlaybackTest {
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

	@Test
	public void tappedRowPlaysWithTitleButtonsDurationAndMovingTime() {
		// Row 1 is "Goodbye".
		tapRow(1);
		assertTrue(service().isPlaying());
		assertEquals("Goodbye", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek bar's range is the track duration in ms.
		assertEquals(AppHost.MEDIA_DURATION_MS, seekBar.getMax());
		advance(5);
		// After 5 s of clock, the bar has moved at least 4000 ms, and the time label shows its
		// value formatted.
		assertTrue(seekBar.getProgress() >= 4000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTimeAndResumeAndStopWorkFromControlsMenuAndContextMenu() {
		tapRow(0);
		advance(3);
		click(R.id.pause);
		AudioService service = service();
		int pausedAt = service.getCurrentPosition();
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the time label blinks: two 500 ms steps see different visibilities.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = time.getVisibility();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(first, time.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Resumed where it paused, not from the start.
		assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt >= 3000);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

		// Group 14 plays a row; group 17 (stop) is offered only on the playing row, so row 0 lacks
		// it.
		contextItem(14, 1);
		assertTrue(service.isPlaying());
		assertEquals("Goodbye", service.getCurrentItem().title);
		assertNull(host.rowMenuItem(0, 17));
		// Group 16 pauses; a paused row no longer offers it.
		contextItem(16, 1);
		assertTrue(service.isPaused());
		assertNull(host.rowMenuItem(1, 16));
		contextItem(14, 1);
		assertTrue(service.isPlaying());
		contextItem(17, 1);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void prevNextSkipAndTrackEndFollowsRepeatAndShuffle() {
		tapRow(0);
		click(R.id.next);
		AudioService service = service();
		assertEquals("Goodbye", service.getCurrentItem().title);
		assertEquals("Goodbye", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Welcome", service.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// One second past the track's duration: with repeat single, the same track starts again
		// from near its beginning.
		advance(AppHost.MEDIA_DURATION_MS / 1000 + 1);
		assertTrue(service.isPlaying());
		assertEquals("Welcome", service.getCurrentItem().title);
		assertTrue(service.getCurrentPosition() < 5000);

		Playlist playlist = service.getPlaylist();
		int last = playlist.size() - 1;
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// With repeat all, the end of the last row wraps round to the first track, "Welcome".
		tapRow(last);
		advance(AppHost.MEDIA_DURATION_MS / 1000 + 1);
		assertTrue(service.isPlaying());
		assertEquals("Welcome", service.getCurrentItem().title);

		// Shuffled with repeat off: the tracks in the playlist's shuffled order, then a stop.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		List<AudioItem> order = new ArrayList<>();
		// Reads the shuffled order by stepping the playlist manually, then puts the index back to
		// 0, so each track's end below must play the next one in that order.
		for (int i = 0; i <= last; i++) {
			order.add(playlist.getSelectedItem());
			playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		}
		playlist.setCurrentIndex(0);
		for (AudioItem item : order) {
			assertTrue(service.isPlaying());
			assertEquals(item.uri, service.getCurrentItem().uri);
			advance(AppHost.MEDIA_DURATION_MS / 1000 + 1);
		}
		assertTrue(service.isStopped());
	}

	@Test
	public void draggingSeekBarSeeks() {
		tapRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Acts as a user drag (fromUser true) to 60000 ms, which the label shows as "1:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.idle();
		int position = service().getCurrentPosition();
		assertTrue(position >= 60000 && position < 61000);
		assertEquals(60000, seekBar.getProgress());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void sourceThatCannotBePlayedShowsErrorAsTitle() {
		// The remote track's data is not audio that the player can open.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18551/media/remote_track.wav"),
				new IOException("setDataSource failed.: status=0x80000000"));
		tapRow(2);
		assertTrue(service().isStopped());
		assertEquals("Unable to play Remote track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tapRow(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Needs the row to be laid out; the tall screen qualifier on the class ensures that for
		// every row.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void contextItem(int group, int position) {
		host.chooseFromRowMenu(position, group);
		host.idle();
	}

	/** Lets the clock run on by the given seconds. */
	private void advance(int seconds) {
		// idleFor advances the looper clock, which runs the player's progress and completion
		// callbacks that fall due.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.idle();
	}
}
