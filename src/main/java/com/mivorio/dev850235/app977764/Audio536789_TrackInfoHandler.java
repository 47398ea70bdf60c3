/*
 * Callback for a finished track-info lookup on one AudioItem. It removes dialog 3, clears the
 * pending load, writes Audio551710's display fields from the item and the TrackInfo, then shows
 * dialog 2.
 */
package com.mivorio.dev850235.app977764;

final class Audio536789_TrackInfoHandler implements TrackInfoCallback
{
 final AudioItem audioItem;
 final Audio551710 audio;

 Audio536789_TrackInfoHandler(Audio551710 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void onTrackInfo(TrackInfo audioItemInfo)
  {
   audio.removeDialog(3);
   Audio551710.clearTrackInfoLoad(audio);

   audio.trackInfoTitle = audioItem.title;

   // A null TrackInfo is not an error here; dialog 2 still opens with artist, album and year
   // blank.
   if (audioItemInfo != null)
    {
     audio.trackInfoArtist = audioItemInfo.artist;
     audio.trackInfoAlbum = audioItemInfo.album;
     audio.trackInfoYear = audioItemInfo.year;
    }
   else
    {
     audio.trackInfoArtist = "";
     audio.trackInfoAlbum = "";
     audio.trackInfoYear = "";
    }

   audio.trackInfoShoutcast = "";
   audio.trackInfoDescription = audioItem.description;

   Audio551710.resetTrackInfoScroll(audio);

   audio.showingTrackInfo = true;
   
   // Runs after showingTrackInfo is set.
   Audio551710.refreshPlayback(audio);

   audio.showDialog(2);
  }
}
