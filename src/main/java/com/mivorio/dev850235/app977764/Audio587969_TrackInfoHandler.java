/*
 * Receives the TrackInfo, or null, for the AudioItem given at construction. It fills Audio551710's
 * title, artist, album, year, Shoutcast and description, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev850235.app977764;

final class Audio587969_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio551710 activity;
  final AudioItem item;

  Audio587969_TrackInfoHandler(Audio551710 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio551710.clearTrackInfoLoad(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, the fields are blanked so details from an earlier track are not shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is cleared on every call, since only artist, album and year are read from the
    // TrackInfo.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio551710.resetTrackInfoScroll(this.activity);
    // True before refreshPlayback runs, so the refresh sees the info as showing.
    this.activity.showingTrackInfo = true;
    Audio551710.refreshPlayback(this.activity);
    // All info fields are set first, because the dialog reads them when it is shown.
    this.activity.showDialog(2);
  }
}
