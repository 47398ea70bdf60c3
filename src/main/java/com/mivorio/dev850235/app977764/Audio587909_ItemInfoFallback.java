/*
 * Runnable that shows dialog 2 for an AudioItem from the item alone. Dialog 3 is removed, the
 * pending load cleared, title and description copied and the other fields blanked.
 */
package com.mivorio.dev850235.app977764;

final class Audio587909_ItemInfoFallback
  implements Runnable
{
  final Audio551710 audio;
  final AudioItem item;

  Audio587909_ItemInfoFallback(Audio551710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Gives the same fields as a null TrackInfo, but here refreshPlayback runs before the fields are
   * filled and before showingTrackInfo is set.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio551710.clearTrackInfoLoad(this.audio);
    Audio551710.refreshPlayback(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio551710.resetTrackInfoScroll(this.audio);
    // The flag is raised only after every field is written, just before dialog 2 is requested.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
