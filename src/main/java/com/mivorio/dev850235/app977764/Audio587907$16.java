package com.mivorio.dev850235.app977764;

final class Audio587907$16 implements com.mivorio.dev850235.app977764.Dialogs.TrackLoadListener {
	@Override
	public final void onResult(AudioItemData data)
	{
		// Hands back the item captured when this listener was created, together with the result.
		audio.handleUrlResult(this.item, data);
	}

	@Override
	public final void onStringChanged(String streamUri, int error) {
		// Only error codes -3 and -1 record the URI; all other codes are ignored.
		switch (error) {
			case -3:
			case -1:
					audio.failedStreamUri = streamUri;
					break;
			}
	}

	final Audio587907 audio;
	final AudioItem item;

	Audio587907$16(Audio587907 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
