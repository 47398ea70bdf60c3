/*
 * Response tied to one AudioItem, passing a successful LoadResult with that item to
 * Audio551710.deliverTrackInfo.
 */
package com.mivorio.dev850235.app977764;

/**
 * Keeps the failed URI only for codes -3 and -1. Any other code leaves failedStreamUri
 * unchanged.
 */
final class Audio587909_StreamInfoResponse
  implements Response
{
  final Audio551710 audio;
  final AudioItem item;

  Audio587909_StreamInfoResponse(Audio551710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadError(String uri, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.failedStreamUri = uri;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The result is forwarded as received, without a null check.
    Audio551710.deliverTrackInfo(this.audio, this.item, result);
  }
}
