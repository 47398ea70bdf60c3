package com.mivorio.dev850235.app977764;

final class Audio587907$18 implements Runnable {
	@Override
	public final void run() {
		// Fallback when no info is available: it shows only the item's title and description. The
		// refresh here runs right after clearing, before the fields are filled.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio587907 audio;
	final AudioItem item;

	Audio587907$18(Audio587907 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
