/*
 * A plain mutable holder: its three public fields are set directly, with no checks.
 */
package com.mivorio.dev850235.app977764;

/**
 * A track's tags for the track info dialog.
 */
final class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
