/*
 * Runnable that shows dialog 2 for an AudioItem using only its own title and description, after
 * dropping dialog 3 and the pending track-info load on Audio551710.
 */
package com.mivorio.dev850235.app977764;

final class Audio587969_ItemInfoFallback
  implements Runnable
{
  final Audio551710 activity;
  final AudioItem item;

  Audio587969_ItemInfoFallback(Audio551710 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio551710.clearTrackInfoLoad(this.activity);
    // The refresh comes before the fields are written and before showingTrackInfo is set, the
    // reverse of the TrackInfoHandler order.
    Audio551710.refreshPlayback(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // This shows the item's title and description with blank details, so nothing carries over
    // from an earlier track.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio551710.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
