package com.mivorio.dev850235.app977764;

/**
 * Receives what a {@link TrackInfoTask} loaded, on the main thread.
 */
interface Response {

	/**
	 * A result with stream data, {@link LoadResult#none()} for a file that opened, or null when
	 * the load failed.
	 */
	void onResult(LoadResult result);

	/**
	 * Called before {@link #onResult} when a stream's status page could not be had: uri is the
	 * stream's URI and code is -1.
	 */
	default void onLoadError(String uri, int code) {}
}
