/*
 * Runnable that takes Audio551710 from dialog 3 to dialog 2 for one AudioItem, filling the display
 * fields from the item alone with no TrackInfo involved.
 */
package com.mivorio.dev850235.app977764;

/**
 * Shows dialog 2 with only the title and description, leaving all other metadata blank.
 */
final class Audio536789_ItemInfoFallback implements Runnable
{
 final AudioItem audioItem;
 final Audio551710 audio;

 Audio536789_ItemInfoFallback(Audio551710 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void run()
  {
   audio.removeDialog(3);
   Audio551710.clearTrackInfoLoad(audio);

   // Unlike the info-loaded path, this runs before showingTrackInfo is set.
   Audio551710.refreshPlayback(audio);

   audio.trackInfoTitle = audioItem.title;

   audio.trackInfoArtist = "";
   audio.trackInfoAlbum = "";
   audio.trackInfoYear = "";
   // Shoutcast text is blanked along with artist, album and year, so no value from an earlier
   // track carries into this dialog.
   audio.trackInfoShoutcast = "";

   audio.trackInfoDescription = audioItem.description;

   Audio551710.resetTrackInfoScroll(audio);

   audio.showingTrackInfo = true;

   audio.showDialog(2);
  }
}
