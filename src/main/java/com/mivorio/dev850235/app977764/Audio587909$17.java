package com.mivorio.dev850235.app977764;

final class Audio587909$17
  implements TrackInfoListener
{
  final Audio587909 audio;
  final AudioItem item;

  Audio587909$17(Audio587909 paramAudio587909, AudioItem paramAudioItem)
  {
    this.audio = paramAudio587909;
    this.item = paramAudioItem;
  }

  /**
   * When paramTrackInfo is null, artist, album and genre are blanked instead of keeping earlier
   * values. Comment is always cleared. trackInfoLoaded is set before access$5500 and
   * showDialog(2).
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio587909.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio587909.access$5100(this.audio);
    this.audio.trackInfoLoaded = true;
    Audio587909.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
