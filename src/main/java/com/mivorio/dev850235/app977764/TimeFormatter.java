/*
 * Formats a playback position for display; seconds are cut off rather than rounded, so 75999 ms
 * still gives "1:15".
 */
package com.mivorio.dev850235.app977764;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". */
	static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
