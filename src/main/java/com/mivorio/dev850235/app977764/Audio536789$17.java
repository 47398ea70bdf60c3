package com.mivorio.dev850235.app977764;

final class Audio536789$17 implements TrackInfoCallback
{
 final AudioItem audioItem;
 final Audio536789 audio;

 Audio536789$17(Audio536789 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void onTrackInfoLoaded(TrackInfo audioItemInfo)
  {
   audio.removeDialog(3);
   audio.shutdownItem();

   audio.infoTitle = audioItem.title;

   if (audioItemInfo != null)
    {
     audio.infoArtist = audioItemInfo.artist;
     audio.infoAlbum = audioItemInfo.album;
     audio.infoYear = audioItemInfo.year;
    }
   else
    {
     audio.infoArtist = "";
     audio.infoAlbum = "";
     audio.infoYear = "";
    }

   audio.infoGenre = "";
   audio.infoDescription = audioItem.description;

   audio.exposeSong();

   audio.showingTrackInfo = true;
   
   // Runs after showingTrackInfo is set.
   audio.updatePlayButtonState();

   audio.showDialog(2);
  }
}
