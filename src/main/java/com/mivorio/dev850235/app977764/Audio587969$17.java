package com.mivorio.dev850235.app977764;

final class Audio587969$17
  implements TrackInfoListener
{
  final Audio587969 activity;
  final AudioItem item;

  Audio587969$17(Audio587969 paramAudio587969, AudioItem paramAudioItem)
  {
    this.activity = paramAudio587969;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio587969.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // With no track info, the fields are blanked so details from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio587969.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio587969.access$5500(this.activity);
    // All info fields are set first, because the dialog reads them when it is shown.
    this.activity.showDialog(2);
  }
}
