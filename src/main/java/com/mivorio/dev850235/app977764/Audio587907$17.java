package com.mivorio.dev850235.app977764;

final class Audio587907$17 implements com.mivorio.dev850235.app977764.TrackInfoCallback {
		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			// Dialog 3 is removed before dialog 2 is shown, and old fields are cleared before new
			// ones are set.
			audio.removeDialog(3);
			audio.clearTrackInfo();
			audio.trackInfoTitle = item.title;
			// With no info, artist, album and genre are blank. Title and description always come
			// from the item.
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoGenre = info.genre;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoGenre = "";
			}
			audio.trackInfoComment = "";
			audio.trackInfoDescription = item.description;
			// Applied only after every field is set, and refreshed before the dialog opens.
			audio.applyTrackInfo();
			audio.showTrackInfo = true;
			audio.refreshTrackInfo();
			audio.showDialog(2);
		}

		final Audio587907 audio;
		final AudioItem item;

		Audio587907$17(Audio587907 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
	}
