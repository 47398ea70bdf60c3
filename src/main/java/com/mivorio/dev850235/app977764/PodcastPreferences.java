/*
 * Reads the podcast playback type the user chose from the default shared preferences, and falls
 * back to STREAM when nothing is stored.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, in the default shared preferences.
 */
final class PodcastPreferences {
	private static final String KEY_PLAYBACK_TYPE = "podcast_playback_type";

	private PodcastPreferences() {
	}

	/** The stored playback type, STREAM when none is stored. */
	static PlaybackType getPlaybackType(Context context) {
		// Enum.valueOf throws IllegalArgumentException when the stored string names no
		// PlaybackType constant, so only name() values may be written under this key.
		return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
	}
}
