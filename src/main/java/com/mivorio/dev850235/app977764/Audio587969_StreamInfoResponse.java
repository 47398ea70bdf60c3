/*
 * Pairs a load with the AudioItem given at construction, sending results to
 * Audio551710.deliverTrackInfo and keeping failed URIs on Audio551710.
 */
package com.mivorio.dev850235.app977764;

final class Audio587969_StreamInfoResponse
  implements Response
{
  final Audio551710 activity;
  final AudioItem item;

  Audio587969_StreamInfoResponse(Audio551710 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // Passes the result to the activity along with the item that requested it.
    Audio551710.deliverTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onLoadError(String uri, int code)
  {
    // Only codes -1 and -3 keep the URI. All other codes are ignored.
    switch (code)
    {
    default:
      return;
    case -1:
      this.activity.failedStreamUri = uri;
      return;
    // Both codes store the URI the same way; -1 returns from its own branch, while -3 reaches the
    // end of the switch.
    case -3:
      this.activity.failedStreamUri = uri;
    }
  }
}
