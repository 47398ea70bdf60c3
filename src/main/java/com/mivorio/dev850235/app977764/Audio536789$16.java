package com.mivorio.dev850235.app977764;

/**
 * Forwards loaded item data to the activity and records file names for play states -1 and -3.
 */
final class Audio536789$16 implements TrackLoader.TrackLoadListener
{
 final AudioItem audioItem;
 final Audio536789 audio;

 Audio536789$16(Audio536789 audio, AudioItem audioItem)
  {
   this.audio = audio;
   this.audioItem = audioItem;
  }

 @Override
 public final void onAudioItemData(AudioItemData audioItemData)
  {
   Audio536789.access$3300(audio, audioItem, audioItemData);
  }

 @Override
 public final void onFileNameChanged(String fileName, int playState)
  {
   switch (playState)
    {
     // Only these two states record the name; all others are ignored.
     case -1 :
     case -3 :
      audio.failedFileName = fileName;
      break;
    }
  }
}
