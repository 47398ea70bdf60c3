package com.mivorio.dev850235.app977764;

final class Audio587969_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio551710 activity;
  final AudioItem item;

  Audio587969_TrackInfoHandler(Audio551710 paramAudio551710, AudioItem paramAudioItem)
  {
    this.activity = paramAudio551710;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio551710.clearTrackInfoLoad(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, the fields are blanked so details from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio551710.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio551710.refreshPlayback(this.activity);
    // All info fields are set first, because the dialog reads them when it is shown.
    this.activity.showDialog(2);
  }
}
