/*
 * Parses the comma-separated figures inside the body of a stream server's status page into a
 * mutable result object. It returns null for any page that lacks a body or six numeric fields. A
 * shared empty instance stands for a track without stream data.
 */
package com.mivorio.dev850235.app977764;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a SHOUTcast v1 stream server's status page ("7.html").
 */
final class LoadResult {

	/**
	 * Shared by every caller of none(), so its public fields must be left unchanged or every
	 * holder would see the change.
	 */
	private static final LoadResult NONE = new LoadResult();
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** STREAMSTATUS: 0 when the source is offline. */
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String streamTitle = "";

	/**
	 * The one shared result that means the track has no stream data.
	 */
	static LoadResult none() {
		return NONE;
	}

	/**
	 * The current song's title, "" when there is none.
	 */
	String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
	 * from the page's body. The song title is all that follows the sixth comma, so it may hold
	 * commas itself. Returns null when the page does not hold these figures.
	 */
	static LoadResult parse(String page) {
		Matcher matcher = BODY.matcher(page);
		if (!matcher.find()) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "3,1,10,100,5,128,Song, Live" gives a seventh
		// field "Song, Live"; exactly six fields leave the title "".
		String[] fields = matcher.group(1).split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		LoadResult result = new LoadResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (fields.length > 6) {
			result.streamTitle = fields[6].trim();
		}
		return result;
	}
}
