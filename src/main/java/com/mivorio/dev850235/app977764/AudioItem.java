/*
 * Holds one track and travels between components as a Parcelable. Type decides how the track is
 * played and cached: isAsset, isRemote and isCacheable each test it. Identity for isSameAs and
 * areSame is type plus uri only. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.mivorio.dev850235.app977764;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what the list shows (title, description) and how it
 * is played (type). The strings are never null; a missing value is "".
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, REMOTE, LIVE_STREAM, PODCAST;

		boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Maps a string of the track types array ("asset", "remote", "stream", "podcast"). Any
		 * other string is REMOTE.
		 */
		static Type fromString(String type)
		{
			// The literal is on the left, so a null type string also gives REMOTE.
			if ("asset".equals(type))
				return ASSET;
			if ("stream".equals(type))
				return LIVE_STREAM;
			if ("podcast".equals(type))
				return PODCAST;
			return REMOTE;
		}
	}

	/**
	 * One shared instance is returned by every call to empty(); it is REMOTE, so it matches only
	 * another REMOTE item with the same uri.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

	public String uri, title, description, artist, album, year;

	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = orEmpty(uri);
		this.title = orEmpty(title);
		this.description = orEmpty(description);
		this.artist = "";
		this.album = "";
		this.year = "";
		// type is stored without a null check; writeToParcel calls type.name(), so parcelling
		// needs a non-null type.
		this.type = type;
	}

	private AudioItem(Parcel in)
	{
		this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		// artist, album and year follow the type, matching the order of writeToParcel.
		artist = orEmpty(in.readString());
		album = orEmpty(in.readString());
		year = orEmpty(in.readString());
	}

	/**
	 * A shared item with uri "", for callers that need an item that matches no track.
	 */
	static AudioItem empty()
	{
		return EMPTY;
	}

	boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * True for tracks that are played over the network: remote files and live streams.
	 */
	boolean isRemote()
	{
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	/**
	 * Only remote files can be downloaded into the cache; a live stream has no end.
	 */
	boolean isCacheable()
	{
		return type == Type.REMOTE;
	}

	/**
	 * Same type and same uri: the same track, whatever its titles say.
	 */
	boolean isSameAs(AudioItem other)
	{
		// uri equality is exact and case-sensitive; description, artist, album and year are
		// ignored as well as the title.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same track; a null and an item never do.
		if (a == null || b == null)
			return a == b;
		return a.isSameAs(b);
	}

	private static String orEmpty(String s)
	{
		return s != null ? s : "";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The enum is written by name and read back with Type.valueOf, which throws for a name
		// that no constant has.
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
