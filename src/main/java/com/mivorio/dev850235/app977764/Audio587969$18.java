package com.mivorio.dev850235.app977764;

final class Audio587969$18
  implements Runnable
{
  final Audio587969 activity;
  final AudioItem item;

  Audio587969$18(Audio587969 paramAudio587969, AudioItem paramAudioItem)
  {
    this.activity = paramAudio587969;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio587969.access$5300(this.activity);
    Audio587969.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    // This shows the item's title and URL with blank details, so nothing carries over from an
    // earlier track.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio587969.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
