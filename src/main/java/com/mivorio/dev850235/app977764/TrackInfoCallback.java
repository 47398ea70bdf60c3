/*
 * Has a single method, so a caller can pass a lambda that receives the loaded TrackInfo.
 */
package com.mivorio.dev850235.app977764;

/**
 * Receives a track's tags; info may be null when there are none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
