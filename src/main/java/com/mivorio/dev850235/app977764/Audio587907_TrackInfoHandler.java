/*
 * Callback that turns a TrackInfo, possibly null, for the AudioItem captured at construction into
 * Audio551710's display fields, then opens dialog 2.
 */
package com.mivorio.dev850235.app977764;

final class Audio587907_TrackInfoHandler implements TrackInfoCallback {
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is removed before dialog 2 is shown, and old fields are cleared before new
			// ones are set.
			audio.removeDialog(3);
			Audio551710.clearTrackInfoLoad(audio);
			audio.trackInfoTitle = item.title;
			// With no info, artist, album and year are blank. Title and description always come
			// from the item.
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// Shoutcast is blanked on every call, as only artist, album and year are taken from
			// the TrackInfo.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// Applied only after every field is set, and refreshed before the dialog opens.
			Audio551710.resetTrackInfoScroll(audio);
			// showingTrackInfo becomes true before refreshPlayback runs; the ItemInfoFallback
			// runnables refresh first.
			audio.showingTrackInfo = true;
			Audio551710.refreshPlayback(audio);
			audio.showDialog(2);
		}

		final Audio551710 audio;
		final AudioItem item;

		Audio587907_TrackInfoHandler(Audio551710 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
	}
