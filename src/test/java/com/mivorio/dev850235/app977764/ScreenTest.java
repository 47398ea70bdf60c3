/*
 * Tests the Audio551710 screen as AppHost launches it against a running MediaServer. It covers the
 * starting title, rows and controls, the shuffle and repeat indicators and menu items and how they
 * persist across a recreate, prev and next moving the selected row while nothing plays, the share
 * text, service binding across stop and restart, and the go-to-current-track toast. Every action
 * is followed by host.idle, so work the screen posts has run before the assertions.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

/** The Audio551710 screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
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
	public void startShowsTitleRowsAndStoppedControls() {
		assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Two assets, the remote file, the live stream and the feed's two episodes in its place.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	/** The icon tint from the toolbar theme's white text, at alpha 0xdf; and at half that for an indicator that is off. */
	private static final int ON = 0xdfffffff, OFF = 0x6fffffff;

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private static void assertTint(int color, View indicator) {
		// PorterDuffColorFilter equality compares both color and mode, so the indicator must use
		// SRC_IN with exactly that color.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) indicator).getColorFilter());
	}

	/** Selects an item of the options menu as the toolbar shows it. */
	private void choose(int id) {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Calls onOptionsItemSelected directly with the toolbar's own menu item instead of
		// clicking it.
		screen.onOptionsItemSelected(menu.findItem(id));
		host.idle();
	}

	/** Taps an indicator: it shows the toast and takes the tint. */
	private void tap(View indicator, String toast, int tint) {
		indicator.performClick();
		host.idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTint(tint, indicator);
	}

	@Test
	public void indicatorsAndMenusSetShuffleAndRepeatThatPersist() {
		View shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
		assertTint(OFF, shuffle);
		assertTint(OFF, repeat);
		tap(shuffle, "Shuffle is on", ON);
		tap(shuffle, "Shuffle is off", OFF);
		// Each tap of repeat moves off, then current track, then all tracks, then off again.
		// Shuffle just toggles.
		tap(repeat, "Repeating the current track", ON);
		tap(repeat, "Repeating all tracks", ON);
		tap(repeat, "Repeat is off", OFF);
		int toasts = ShadowToast.shownToastCount();
		// Choosing from the options menu sets the same modes and updates the tints but shows no
		// toast, as the unchanged count proves.
		choose(R.id.shuffle_mode_on);
		choose(R.id.repeat_mode_single);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTint(ON, shuffle);
		assertTint(ON, repeat);
		// Rebuilding the menu must check the items that match the modes now set.
		screen.invalidateOptionsMenu();
		host.idle();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		// After recreating, shuffle is still on and repeat still single: one tap turns shuffle off
		// and moves repeat from single to all tracks.
		host.controller().recreate();
		host.idle();
		screen = host.activity();
		tap(screen.findViewById(R.id.indicator_shuffle), "Shuffle is off", OFF);
		tap(screen.findViewById(R.id.indicator_repeat), "Repeating all tracks", ON);
	}

	private boolean rowSelected(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measures and lays out the list by hand. Without a layout pass it has no bound view
		// holders for findViewHolderForAdapterPosition to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView.isSelected();
	}

	@Test
	public void prevAndNextWithNothingPlayingMoveTheSelectedRow() {
		assertTrue(rowSelected(0));
		click(R.id.next);
		assertTrue(rowSelected(1));
		assertFalse(rowSelected(0));
		// Two prev clicks from row 1 go to 0 and then wrap to 5, the last of the six rows.
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(rowSelected(5));
	}

	private String sharedText() {
		// Each share starts one ACTION_SEND activity, which this takes from the queue.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void shareFromContextMenu(int position) {
		assertTrue(host.chooseFromRowMenu(position, 4));
	}

	@Test
	public void shareSendsListeningTextOfTheTrack() {
		TrackAdapter rows = (TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		AudioItem remote = rows.getTrack(2);
		remote.artist = "Ann";
		remote.album = "Songs";
		remote.year = "1999";
		shareFromContextMenu(2);
		// Non-empty artist, album and year go in parentheses after the title, and an empty field
		// is left out. With an empty title, only the uri follows the prefix, and the metadata is
		// dropped too.
		assertEquals("Listening to Remote track (Ann, Songs, 1999) http://localhost:18551/media/remote_track.wav", sharedText());
		remote.artist = "";
		shareFromContextMenu(2);
		assertEquals("Listening to Remote track (Songs, 1999) http://localhost:18551/media/remote_track.wav", sharedText());
		remote.title = "";
		shareFromContextMenu(2);
		assertEquals("Listening to http://localhost:18551/media/remote_track.wav", sharedText());
		// The options menu shares the selected row: an asset, no uri.
		rows.getTrack(0).year = "2001";
		choose(R.id.share);
		// An asset row adds no uri, only the title and year.
		assertEquals("Listening to Welcome (2001)", sharedText());
		// A screen made again while the playlist manager is still loading has no track until the load
		// ends: the app's label is shared.
		screen.getSharedPreferences("com.mivorio.dev850235.app977764.Audio551710.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		host.controller().recreate();
		screen = host.activity();
		choose(R.id.share);
		assertEquals("Listening to Mivorio Audio", sharedText());
	}

	@Test
	public void stopBeforeTheServicesConnectReleasesTheirBindsAndTheNextStartBindsAgain() {
		// Stopping before the services connect, then restarting and stopping again, must leave no
		// AudioService or AudioCacheService bound. Resuming after a restart binds both again.
		host.controller().pause().stop();
		host.idle();
		host.controller().restart().stop();
		host.idle();
		assertNull(host.service(AudioService.class));
		assertNull(host.service(AudioCacheService.class));
		host.controller().restart().resume();
		host.idle();
		assertNotNull(host.service(AudioService.class));
		assertNotNull(host.service(AudioCacheService.class));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		// With nothing playing, going to the current track only shows a toast.
		choose(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
