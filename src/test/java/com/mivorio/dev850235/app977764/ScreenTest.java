package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaServer;

/** The Audio551710 screen as the app starts it (issue 3). */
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
		assertEquals("Audio", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Two assets, the remote file, the live stream and the feed's two episodes in its place.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
