package com.mivorio.dev850235.app977764;

/**
 * Shows dialog 2 with only the title and description, leaving all other metadata blank.
 */
final class Audio536789$18 implements Runnable
{
 final AudioItem audioItem;
 final Audio536789 audio;

 Audio536789$18(Audio536789 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void run()
  {
   audio.removeDialog(3);
   audio.shutdownItem();

   // Unlike the info-loaded path, this runs before showingTrackInfo is set.
   audio.updatePlayButtonState();

   audio.infoTitle = audioItem.title;

   audio.infoArtist = "";
   audio.infoAlbum = "";
   audio.infoYear = "";
   audio.infoGenre = "";

   audio.infoDescription = audioItem.description;

   audio.exposeSong();

   audio.showingTrackInfo = true;

   audio.showDialog(2);
  }
}
