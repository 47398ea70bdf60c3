/*
 * A plain two-constant enum with no fields or behaviour of its own.
 */
package com.mivorio.dev850235.app977764;

/** How podcast episodes are played: streamed from their server, or downloaded first. */
enum PlaybackType {
	STREAM, DOWNLOAD
}
