/*
 * Response bound to one AudioItem: results reach Audio551710 through deliverTrackInfo, and errors
 * can only change failedStreamUri.
 */
package com.mivorio.dev850235.app977764;

final class Audio587907_StreamInfoResponse implements Response {
	@Override
	public final void onResult(LoadResult data)
	{
		// Hands back the item captured when this listener was created, together with the result.
		Audio551710.deliverTrackInfo(audio, this.item, data);
	}

	@Override
	public final void onLoadError(String streamUri, int error) {
		// Only error codes -3 and -1 record the URI; all other codes are ignored.
		switch (error) {
			case -3:
			case -1:
					// A later qualifying error replaces any URI stored earlier in this field.
					audio.failedStreamUri = streamUri;
					break;
			}
	}

	final Audio551710 audio;
	final AudioItem item;

	Audio587907_StreamInfoResponse(Audio551710 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
