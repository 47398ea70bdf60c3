/*
 * Runnable that moves Audio551710 from dialog 3 to dialog 2 for one AudioItem, showing its title
 * and description and blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev850235.app977764;

final class Audio587907_ItemInfoFallback implements Runnable {
	@Override
	public final void run() {
		// Fallback when no info is available: it shows only the item's title and description. The
		// refresh here runs right after clearing, before the fields are filled.
		audio.removeDialog(3);
		Audio551710.clearTrackInfoLoad(audio);
		Audio551710.refreshPlayback(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio551710.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	/**
	 * Set once in the constructor, so each run shows the same item again.
	 */
	final Audio551710 audio;
	final AudioItem item;

	Audio587907_ItemInfoFallback(Audio551710 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
