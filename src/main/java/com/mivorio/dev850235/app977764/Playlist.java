/*
 * Holds a screen's tracks in a fixed list with a current index and a separate play order that is
 * used only in SHUFFLE mode. It works out next and previous moves from the shuffle and repeat
 * modes. PlaylistExpander turns a screen's resource arrays into a Playlist, fetching each podcast
 * feed through HttpFetcher and turning its RSS items into remote tracks. PlaylistLoader writes a
 * Playlist, with its modes, index and play order, as JSON to a private file and reads it back. The
 * expander's cancelled flag and the loader's state are volatile, so another thread can stop either
 * between steps of work.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current track and the order and modes in which they are played.
 * A playlist is shared between the screen and the audio service, so it is only changed on the
 * main thread. It is built by a PlaylistExpander and saved and loaded by a PlaylistLoader.
 */
public class Playlist
{
	public enum Type { AUTOMATIC, USER }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the player moves on: the user asked for it, or the track came to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The string in the track types array that marks a podcast feed. */
	private static final String PODCAST = "podcast";

	/** The id, e.g. the screen's class name. Playlists with the same id are the same playlist. */
	public String id;

	/** The name, e.g. "Audio551710/playlist_977764_850235_551710". */
	public String title;

	/** The part of the title before '/': the assets folder of the asset tracks; "" if none. */
	public String folder;

	public String artist, artwork, album, genre;

	public String description, copyright;

	/** The playback position in the current track, in milliseconds. */
	public int trackPosition;

	public Type type;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	public RepeatMode repeatMode = RepeatMode.OFF;

	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * No method here adds or removes tracks, so the list keeps the size that playOrder was created
	 * with.
	 */
	private final List<AudioItem> items;

	/** The list indexes in the order they are played in SHUFFLE mode. */
	private int[] playOrder;

	/**
	 * Starts at 0 and is not range-checked when set; readers go through getCurrentIndex and
	 * isValidIndex.
	 */
	private int currentIndex;

	private Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		// "Audio551710/playlist_977764_850235_551710" gives "Audio551710"; a title without '/' or
		// starting with it gives "".
		this.folder = folderOf(title);
		this.items = items;
		// Identity order, so a playlist that was never shuffled plays in list order even in
		// SHUFFLE mode.
		this.playOrder = new int[items.size()];
		for (int i = 0; i < playOrder.length; i++)
			playOrder[i] = i;
	}

	private static String folderOf(String title)
	{
		if (title == null)
			return "";
		final int slash = title.indexOf('/');
		return slash > 0 ? title.substring(0, slash) : "";
	}

	int size()
	{
		return items.size();
	}

	/**
	 * Returns null when the index is outside the list.
	 */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns -1 when the list is empty.
	 */
	int getCurrentIndex()
	{
		// currentIndex keeps its value on an empty list, so -1 is what tells callers there is no
		// track.
		return items.isEmpty() ? -1 : currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// Any value is accepted; an index outside the list makes getSelectedItem return null and
		// moveToNext start from the first position.
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == getCurrentIndex();
	}

	AudioItem getSelectedItem()
	{
		return getItem(getCurrentIndex());
	}

	/**
	 * Moves to the next track in the play order: the shuffled order in SHUFFLE mode, else the
	 * list order. A track that ended is played again with ONE_TRACK. At the last track the list
	 * starts over with ALL_TRACKS or when the user asked for the next track; a track that ended
	 * there with OFF returns false and the current track stays.
	 */
	boolean moveToNext(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// The index is left as it is, so the same track plays again; a MANUAL move still advances.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// An index not found in the play order gives -1, so the move goes to position 0.
		final int position = positionOf(currentIndex);
		if (position + 1 < items.size())
		{
			// Example in SHUFFLE with playOrder [2, 0, 1]: current 0 is at position 1, so the next
			// index is 1. From 1, at the last position, only ALL_TRACKS or MANUAL wraps to 2.
			currentIndex = indexAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL)
		{
			currentIndex = indexAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in the play order; from the first track to the last one.
	 * Returns false only for an empty list.
	 */
	boolean moveToPrevious()
	{
		if (items.isEmpty())
			return false;
		final int position = positionOf(currentIndex);
		// From position 0, or from an index not in the play order, this goes to the last position.
		currentIndex = indexAt(position > 0 ? position - 1 : items.size() - 1);
		return true;
	}

	/**
	 * Makes a new random play order that starts at the current track. The list itself keeps its
	 * order.
	 */
	void shuffle()
	{
		final List<Integer> rest = new ArrayList<>();
		// On an empty list this is -1 and no index is excluded; an out-of-range index also
		// excludes nothing, so every track is shuffled.
		final int current = getCurrentIndex();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != current)
				rest.add(i);
		}
		Collections.shuffle(rest);
		int position = 0;
		// Puts the current track at position 0, so playing on from it covers every other track
		// before wrapping.
		if (isValidIndex(current))
			playOrder[position++] = current;
		for (Integer index : rest)
			playOrder[position++] = index;
	}

	/** The position of a list index in the play order, -1 if it is not there. */
	private int positionOf(int index)
	{
		// Outside SHUFFLE, positions and indexes are the same numbers.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return isValidIndex(index) ? index : -1;
		// Linear search, run on every move in SHUFFLE mode.
		for (int position = 0; position < playOrder.length; position++)
		{
			if (playOrder[position] == index)
				return position;
		}
		return -1;
	}

	private int indexAt(int position)
	{
		// position must lie in 0..size-1; the callers in this class keep it there.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
	}

	/**
	 * Same id: the same playlist, though perhaps another copy or another version of its tracks.
	 */
	boolean isSamePlaylist(Playlist other)
	{
		// Two playlists whose ids are both null count as the same.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	boolean isSameInstance(Playlist other)
	{
		return this == other;
	}

	/**
	 * True for a playlist with the same id and the same track uris in the same order.
	 */
	boolean matches(Object other)
	{
		if (!(other instanceof Playlist))
			return false;
		final Playlist playlist = (Playlist) other;
		// Sizes are compared first so the loop below never indexes past the other list.
		if (!isSamePlaylist(playlist) || playlist.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			// Only uris are compared; titles, modes and the current index may differ.
			if (!items.get(i).uri.equals(playlist.items.get(i).uri))
				return false;
		}
		return true;
	}

	/**
	 * The index of the first track that is the same as the item (AudioItem.isSameAs), -1 if none.
	 */
	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Exact, case-sensitive match; the first of several equal uris wins.
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * The key of a track in the audio cache: its uri, or "" for an invalid index.
	 */
	String getTrackKey(int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.uri : "";
	}

	/**
	 * Playlists are shared between the screen and the audio service, so they are only touched on
	 * the main thread. Throws IllegalStateException on any other thread.
	 */
	static void verifyState()
	{
		// Also throws on a thread with no Looper, where myLooper returns null.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("A playlist is used off the main thread");
	}

	/**
	 * True when the track types hold a podcast feed for an entry that has a file, so that the
	 * playlist has to be expanded from the network.
	 */
	static boolean isExpandable(Context ctx, int typesResId, int filesResId)
	{
		final Resources res = ctx.getResources();
		final String[] types = res.getStringArray(typesResId);
		final String[] files = res.getStringArray(filesResId);
		// Only pairs present in both arrays are checked: types {"x", "podcast"} with files
		// {"a.mp3", ""} gives false because the podcast entry has no file.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (PODCAST.equals(types[i]) && files[i] != null && !"".equals(files[i]))
				return true;
		}
		return false;
	}

	/**
	 * Builds playlists from the track arrays of a screen: build() takes the entries as they are;
	 * expand() puts the episodes of each podcast feed in the feed's place. An expander is used
	 * once; cancel() may be called from another thread and stops the expansion between entries.
	 */
	static class PlaylistExpander
	{
		/**
		 * Moves from PENDING to RUNNING to DONE, and only inside expand.
		 */
		private enum State { PENDING, RUNNING, DONE }

		/**
		 * Sent as the Accept header of each feed request.
		 */
		private static final String FEED_ACCEPT = "application/rss+xml, application/xml, text/xml";

		public String id, name, artist, artwork, album, genre;

		public String description, copyright;

		/** The playback position in the current track, for the built playlist. */
		public int trackPosition;

		/** The index of the built playlist's current track, used when it is valid. */
		public int currentTrack;

		public Type type = Type.AUTOMATIC;

		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Entries from addTracks and expand accumulate here in call order, so tracks added before
		 * expand stay ahead of its results.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();

		/** Where the feeds are downloaded to; null for the default temporary directory. */
		private final File tempDir;

		/**
		 * Written by the expanding thread and read by the status methods, possibly on another
		 * thread.
		 */
		private volatile State state = State.PENDING;

		/**
		 * volatile so a cancel() from another thread is seen by the loops in expand and
		 * addEpisodes.
		 */
		private volatile boolean cancelled;

		/**
		 * Set only when expand finishes without failure or cancel.
		 */
		private Playlist playlist;

		PlaylistExpander(Context ctx)
		{
			// Feed files go to the app's cache directory; id and name stay null until set.
			this.tempDir = ctx.getCacheDir();
		}

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.name = title;
			// With a null directory, File.createTempFile uses the system temporary directory.
			this.tempDir = null;
		}

		/**
		 * Appends the entries of the four string arrays as tracks, podcast feeds included as
		 * they are. Nothing is fetched.
		 */
		PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			final Resources res = ctx.getResources();
			final String[] files = res.getStringArray(filesRes);
			final String[] titles = res.getStringArray(titlesRes);
			final String[] descriptions = res.getStringArray(descriptionsRes);
			final String[] types = res.getStringArray(typesRes);
			// The files array sets the count; a shorter titles, descriptions or types array yields
			// "" for the missing entries.
			for (int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
			return this;
		}

		/**
		 * Builds the playlist from the arrays, with the episodes of each podcast feed in the
		 * feed's place. Each feed is fetched and read now, on the calling thread. A feed that
		 * can't be fetched or read fails the whole expansion; getPlaylist() then returns null,
		 * as it does after a cancel.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel before expand leaves state PENDING, yet isPending reports false because
			// cancelled wins.
			if (cancelled)
				return this;
			state = State.RUNNING;
			boolean failed = false;
			// Stops at the first failed feed or once cancelled; entries after that are not read.
			for (int i = 0; i < files.length && !failed && !cancelled; i++)
			{
				final AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
				if (type == AudioItem.Type.PODCAST)
				{
					try
					{
						// The podcast entry itself is replaced by its episodes; its own title and
						// description are not used.
						addEpisodes(files[i]);
					}
					catch (IOException | XmlPullParserException e)
					{
						// The error is printed but not rethrown, so the caller learns of it only
						// through getPlaylist returning null.
						e.printStackTrace();
						failed = true;
					}
				}
				else
					tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
			}
			// Tracks gathered before a failure or cancel are kept in tracks, but no playlist is
			// built from them.
			if (!failed && !cancelled)
				playlist = build();
			// Set in every case, so isRunning turns false after a failure or cancel too.
			state = State.DONE;
			return this;
		}

		/**
		 * Fetches the RSS feed into a temporary file and appends each item that has an
		 * enclosure as a remote track with the item's title and description.
		 */
		private void addEpisodes(String feedUri) throws IOException, XmlPullParserException
		{
			// A fresh, uniquely named file per feed; the finally below removes it whether fetching
			// or parsing succeeds.
			final File feedFile = File.createTempFile("feed", ".xml", tempDir);
			try
			{
				// No listener, so the download itself cannot be cancelled; a cancel is only
				// noticed once parsing starts.
				HttpFetcher.fetch(feedUri, feedFile, FEED_ACCEPT, null, null);
				final InputStream in = new FileInputStream(feedFile);
				try
				{
					final XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take it from the XML declaration or the
					// stream.
					parser.setInput(in, null);
					boolean inItem = false;
					String title = "", description = "", url = null;
					int event;
					// A cancel stops parsing; episodes already appended stay in tracks, but expand
					// then builds nothing.
					while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled)
					{
						// Only RSS's own tags: an item's itunes:title or media:description is not
						// its title or description.
						if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace()))
						{
							final String tag = parser.getName();
							// The channel's own title and description come before any item and are
							// skipped because inItem is still false.
							if ("item".equals(tag))
							{
								// Each item starts with empty fields, so values from the previous
								// item never carry over.
								inItem = true;
								title = "";
								description = "";
								url = null;
							}
							else if (inItem && "title".equals(tag))
								title = parser.nextText().trim();
							else if (inItem && "description".equals(tag))
								description = parser.nextText().trim();
							else if (inItem && "enclosure".equals(tag))
								url = parser.getAttributeValue(null, "url");
						}
						else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
						{
							inItem = false;
							// An item without an enclosure url is dropped, so a text-only post
							// adds no track.
							if (url != null && !"".equals(url))
								tracks.add(new AudioItem(url, title, description, AudioItem.Type.REMOTE));
						}
					}
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				feedFile.delete();
			}
		}

		private static String at(String[] array, int index)
		{
			// A null array or an index past its end gives "".
			return array != null && index < array.length ? array[index] : "";
		}

		/**
		 * The result of expand(): null before it, after a failure and after a cancel.
		 */
		Playlist getPlaylist()
		{
			// A cancel after a successful expand also hides the built playlist.
			return cancelled ? null : playlist;
		}

		/**
		 * A playlist of the tracks added so far, with this expander's id, name and fields.
		 */
		Playlist build()
		{
			// A copy of tracks, so later addTracks calls do not change a playlist already built;
			// build can be called more than once.
			final Playlist p = new Playlist(id, name, new ArrayList<>(tracks));
			p.artist = artist;
			p.artwork = artwork;
			p.album = album;
			p.genre = genre;
			p.description = description;
			p.copyright = copyright;
			p.trackPosition = trackPosition;
			p.type = type;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// An out-of-range currentTrack leaves the index at 0.
			if (p.isValidIndex(currentTrack))
				p.setCurrentIndex(currentTrack);
			// Shuffled after the index is set, so the current track leads the new play order.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}

		void cancel()
		{
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		/** Created and not yet expanding. */
		boolean isPending()
		{
			// A cancel makes both this and isRunning false, whatever the state.
			return state == State.PENDING && !cancelled;
		}

		boolean isRunning()
		{
			return state == State.RUNNING && !cancelled;
		}
	}

	/**
	 * Saves a playlist as JSON to an app-private file, with the time of saving, and loads it
	 * back. Another thread may set state to CANCELLED; a running load then stops and keeps no
	 * playlist.
	 */
	static class PlaylistLoader
	{
		/**
		 * IDLE until the first load or save; no method here sets CANCELLED, it comes from
		 * assigning state directly and then sticks.
		 */
		enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		/**
		 * volatile so a CANCELLED written by another thread is seen between the read and parse
		 * steps.
		 */
		public volatile LoaderState state = LoaderState.IDLE;

		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;

		/**
		 * Given to the constructor for saving, or filled by a successful load.
		 */
		private Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist p)
		{
			this.playlist = p;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and a failed read an
		 * IOException; a file that is not a saved playlist sets the state to ERROR.
		 */
		void load(Context ctx, String filename) throws IOException
		{
			// If already cancelled, the state stays CANCELLED and the load stops after one read.
			setState(LoaderState.LOADING);
			final String text;
			// Reads from the app's private files directory, where save writes.
			final InputStream in = ctx.openFileInput(filename);
			try
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				// The read happens before the check, so a cancel ends the loop after at most one
				// more buffer.
				while ((count = in.read(buffer)) != -1 && !isCancelled())
					bytes.write(buffer, 0, count);
				// Decoded as UTF-8, the charset save encodes with.
				text = bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
			// A cancelled load returns with the earlier playlist and timestamp left as they were.
			if (isCancelled())
				return;
			try
			{
				final JSONObject json = new JSONObject(text);
				// getLong and getJSONObject throw JSONException when the key is missing, which
				// ends in ERROR.
				final long savedAt = json.getLong("timestamp");
				final Playlist loaded = fromJson(json.getJSONObject("playlist"));
				// fromJson may have stopped early on a cancel, so its result is kept only if no
				// cancel has come since.
				if (!isCancelled())
				{
					timestamp = savedAt;
					playlist = loaded;
					setState(LoaderState.LOADED);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// Not rethrown: callers check hasError, and the earlier playlist and timestamp
				// stay.
				setState(LoaderState.ERROR);
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp, replacing the file.
		 */
		void save(Context ctx, String filename) throws IOException
		{
			setState(LoaderState.SAVING);
			// Set before serialising so the file and the field hold the same time.
			timestamp = System.currentTimeMillis();
			final byte[] data;
			try
			{
				final JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				data = json.toString().getBytes("UTF-8");
			}
			catch (JSONException e)
			{
				setState(LoaderState.ERROR);
				// Wrapped so callers handle only IOException; nothing has been written yet.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file instead of appending.
			final FileOutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(data);
			}
			finally
			{
				// When write or close throws, the IOException propagates before SAVED is set.
				out.close();
			}
			setState(LoaderState.SAVED);
		}

		/**
		 * The loaded playlist, or the one given to be saved; null when nothing was loaded.
		 */
		Playlist getPlaylist(Context ctx)
		{
			return playlist;
		}

		boolean hasError()
		{
			return state == LoaderState.ERROR;
		}

		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		/** A cancel set by another thread is kept. */
		private void setState(LoaderState newState)
		{
			// No method here leaves CANCELLED once it is set.
			if (state != LoaderState.CANCELLED)
				state = newState;
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("artist", p.artist);
			json.put("artwork", p.artwork);
			json.put("album", p.album);
			json.put("genre", p.genre);
			json.put("description", p.description);
			json.put("copyright", p.copyright);
			json.put("trackPosition", p.trackPosition);
			json.put("type", p.type != null ? p.type.name() : null);
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			// The raw field is stored, not getCurrentIndex, so an empty list saves its stored
			// value rather than -1.
			json.put("currentIndex", p.currentIndex);
			final JSONArray order = new JSONArray();
			// Saved in every mode so a shuffled order survives a switch back to SEQUENTIAL and a
			// reload.
			for (int index : p.playOrder)
				order.put(index);
			json.put("playOrder", order);
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items)
			{
				final JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("type", item.type.name());
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		/**
		 * Stops between tracks when cancelled; the caller then drops the result.
		 */
		private Playlist fromJson(JSONObject json) throws JSONException
		{
			final JSONArray tracks = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<>();
			// A cancel stops the loop early; the shorter item list then fails the play order check
			// below, and setState keeps CANCELLED over the resulting ERROR.
			for (int i = 0; i < tracks.length() && !isCancelled(); i++)
			{
				final JSONObject track = tracks.getJSONObject(i);
				// uri and type are required and throw when missing; optString turns absent text
				// fields into "".
				final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
						track.optString("description"), enumValue(AudioItem.Type.class, track.getString("type")));
				item.artist = track.optString("artist");
				item.album = track.optString("album");
				item.year = track.optString("year");
				items.add(item);
			}
			// The constructor derives folder from the restored title and builds an identity play
			// order that the saved one overwrites below.
			final Playlist p = new Playlist(optional(json, "id"), optional(json, "title"), items);
			p.artist = optional(json, "artist");
			p.artwork = optional(json, "artwork");
			p.album = optional(json, "album");
			p.genre = optional(json, "genre");
			p.description = optional(json, "description");
			p.copyright = optional(json, "copyright");
			p.trackPosition = json.optInt("trackPosition");
			final String type = optional(json, "type");
			p.type = type != null ? enumValue(Type.class, type) : null;
			// Both modes are required; a name that is not an enum constant becomes a JSONException
			// through enumValue.
			p.shuffleMode = enumValue(ShuffleMode.class, json.getString("shuffleMode"));
			p.repeatMode = enumValue(RepeatMode.class, json.getString("repeatMode"));
			// Restored as saved, without a range check.
			p.currentIndex = json.getInt("currentIndex");
			final JSONArray order = json.getJSONArray("playOrder");
			// Example: 3 items with 4 order entries throw here instead of writing past playOrder,
			// and load sets ERROR.
			if (order.length() != items.size())
				throw new JSONException("The play order does not match the tracks");
			for (int i = 0; i < order.length(); i++)
				p.playOrder[i] = order.getInt(i);
			return p;
		}

		/** A value that was saved as null is missing from the JSON. */
		private static String optional(JSONObject json, String name)
		{
			// optString returns the value's string form, so a saved number would come back as
			// text.
			return json.has(name) ? json.optString(name) : null;
		}

		private static <E extends Enum<E>> E enumValue(Class<E> type, String name) throws JSONException
		{
			try
			{
				// Case-sensitive, matching the name() strings that toJson writes.
				return Enum.valueOf(type, name);
			}
			catch (IllegalArgumentException e)
			{
				// Turns a bad name into the same failure as bad JSON, so load sets ERROR.
				throw new JSONException("Unknown " + type.getSimpleName() + ": " + name);
			}
		}
	}
}
