package com.mivorio.dev850235.app977764;

final class Audio587909$18
  implements Runnable
{
  final Audio587909 audio;
  final AudioItem item;

  Audio587909$18(Audio587909 paramAudio587909, AudioItem paramAudioItem)
  {
    this.audio = paramAudio587909;
    this.item = paramAudioItem;
  }

  /**
   * Gives the same fields as a null TrackInfo, but here access$5500 runs before the fields are
   * filled and before trackInfoLoaded is set.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio587909.access$5300(this.audio);
    Audio587909.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio587909.access$5100(this.audio);
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
