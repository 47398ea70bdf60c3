/*
 * Callback for a completed track-info lookup on one AudioItem. It retires dialog 3, clears the
 * pending load, writes Audio551710's display fields from the item and the TrackInfo, and opens
 * dialog 2.
 */
package com.mivorio.dev850235.app977764;

final class Audio587909_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio551710 audio;
  final AudioItem item;

  Audio587909_TrackInfoHandler(Audio551710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * When trackInfo is null, artist, album and year are blanked instead of keeping earlier
   * values. Shoutcast is always cleared. showingTrackInfo is set before refreshPlayback and
   * showDialog(2).
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio551710.clearTrackInfoLoad(this.audio);
    // Title and description come from the AudioItem in both branches, so they appear even without
    // track info.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio551710.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio551710.refreshPlayback(this.audio);
    this.audio.showDialog(2);
  }
}
