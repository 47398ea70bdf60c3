/*
 * Checks the Playlist rules under Robolectric: moving between tracks under each repeat mode and
 * advance reason, the shuffled play order, playlist identity against matching, saving and loading
 * through PlaylistLoader, expansion failing on a feed that is not XML, and AudioItem passing
 * through a Parcel. Most tests build playlists with the playlist helper, which marks every track
 * "remote", so nothing is fetched. Only the expander test reaches the network, to a MediaServer on
 * a fixed port that it stops in a finally block.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaServer;

import com.mivorio.dev850235.app977764.Playlist.AdvanceReason;
import com.mivorio.dev850235.app977764.Playlist.RepeatMode;
import com.mivorio.dev850235.app977764.Playlist.ShuffleMode;

/** The playlist rules that the managers and the screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Application context that PlaylistLoader uses to write and read files in the app's private
	 * files directory, the same place openFileOutput writes the corrupt file.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** A playlist of remote tracks with these uris, built without fetching anything. */
	private static Playlist playlist(String id, String... uris) {
		// Every track gets the type "remote". The uris are passed again as titles and
		// descriptions.
		String[] types = new String[uris.length];
		Arrays.fill(types, "remote");
		// The playlist is read straight after expand, with no waiting. The loader test expects the
		// folder "Folder" to come from the "Folder/name" argument.
		return new Playlist.PlaylistExpander(id, "Folder/name").expand(uris, uris, uris, types).getPlaylist();
	}

	@Test
	public void movesFollowRepeatModeAndReason() {
		Playlist p = playlist("id", "a", "b", "c");
		p.setCurrentIndex(2);
		// At the last index with the default repeat mode, a track end stops (returns false, index
		// stays 2), while a manual move wraps from 2 to 0 and moveToPrevious wraps back from 0 to
		// 2.
		assertFalse(p.moveToNext(AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToNext(AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		// ONE_TRACK makes a track end replay index 0 (true, index unchanged), but a manual move
		// still advances from 0 to 1.
		p.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToNext(AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		// An empty playlist has index -1, and both moves return false.
		Playlist empty = playlist("id");
		assertFalse(empty.moveToNext(AdvanceReason.MANUAL));
		assertFalse(empty.moveToPrevious());
		assertEquals(-1, empty.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingAtTheCurrent() {
		Playlist p = playlist("id", "a", "b", "c", "d", "e");
		p.setCurrentIndex(3);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// The shuffled order starts at the current index 3. Without repeat, TRACK_ENDED returns
		// false at the end of that order, so the loop collects exactly five indexes, each one
		// once.
		p.shuffle();
		List<Integer> played = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
		while (p.moveToNext(AdvanceReason.TRACK_ENDED))
			played.add(p.getCurrentIndex());
		assertEquals(3, (int) played.get(0));
		assertEquals(5, played.size());
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));
	}

	@Test
	public void sameIdIsSamePlaylistAndMatchingNeedsSameUrisInOrder() {
		Playlist p = playlist("id", "a", "b");
		assertTrue(p.matches(playlist("id", "a", "b")));
		// isSamePlaylist compares only the id. matches also needs the same uris in the same order.
		assertTrue(p.isSamePlaylist(playlist("id", "b", "a")));
		assertFalse(p.matches(playlist("id", "b", "a")));
		assertFalse(p.isSamePlaylist(playlist("other", "a", "b")));
		assertFalse(p.matches(playlist("other", "a", "b")));
		assertEquals(1, p.indexOfUri("b"));
		assertEquals(-1, p.indexOfUri("x"));
		// indexOf finds a track by uri and type and ignores the title: a REMOTE "b" is found at 1,
		// and an ASSET "b" is not found.
		assertEquals(1, p.indexOf(new AudioItem("b", "Other title", "", AudioItem.Type.REMOTE)));
		assertEquals(-1, p.indexOf(new AudioItem("b", "b", "", AudioItem.Type.ASSET)));
	}

	@Test
	public void loaderRoundTripsAndRejectsMissingAndCorruptFiles() throws Exception {
		Playlist p = playlist("id", "a", "b", "c");
		p.getItem(1).artist = "Artist";
		p.setCurrentIndex(1);
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// The playlist is shuffled before saving so that the loop below can check that the saved
		// play order is restored, not only the track list.
		p.shuffle();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(ctx, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "p.json");
		Playlist loaded = loader.getPlaylist(ctx);
		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loaded.matches(p));
		assertEquals("Folder", loaded.folder);
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The same shuffled play order from the same track.
		for (int i = 0; i < 3; i++) {
			assertEquals(p.getCurrentIndex(), loaded.getCurrentIndex());
			p.moveToNext(AdvanceReason.MANUAL);
			loaded.moveToNext(AdvanceReason.MANUAL);
		}

		try {
			// A missing file makes load throw FileNotFoundException instead of setting the error
			// flag.
			new Playlist.PlaylistLoader().load(ctx, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		try (FileOutputStream out = ctx.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
			// Truncated JSON makes load set hasError instead of throwing, and getPlaylist then
			// returns null.
			out.write("{\"timestamp\": 1, \"playlist\": {\"items\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
		corrupt.load(ctx, "corrupt.json");
		assertTrue(corrupt.hasError());
		assertNull(corrupt.getPlaylist(ctx));
	}

	@Test
	public void expandFailsOnAFeedThatIsNotXml() throws Exception {
		MediaServer server = MediaServer.start(18551);
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
			// The "podcast" entry points at a .wav served by MediaServer, not a feed. Expansion
			// fails: getPlaylist is null and isRunning is false once expand returns.
			expander.expand(new String[] {"welcome.wav", "http://localhost:18551/media/episode_1.wav"},
					new String[] {"Welcome", "Feed"}, new String[] {"", ""}, new String[] {"asset", "podcast"});
			assertNull(expander.getPlaylist());
			assertFalse(expander.isRunning());
		} finally {
			server.stop();
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://localhost/x.wav", "Title", "Text", AudioItem.Type.LIVE_STREAM);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds the parcel before reading. Without it, the read would start where the write
		// ended.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		// isSameAs checks the item's identity, and the metadata fields are compared one by one
		// after it.
		assertTrue(copy.isSameAs(item));
		assertEquals(Arrays.asList("Title", "Text", "Artist", "Album", "2020"),
				Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
	}
}
