package com.mivorio.dev850235.app977764;

/**
 * Keeps the failed URI only for codes -3 and -1. Any other code leaves lastBadHtml
 * unchanged.
 */
final class Audio587909_StreamInfoResponse
  implements Response
{
  final Audio551710 audio;
  final AudioItem item;

  Audio587909_StreamInfoResponse(Audio551710 paramAudio551710, AudioItem paramAudioItem)
  {
    this.audio = paramAudio551710;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audio551710.deliverTrackInfo(this.audio, this.item, paramLoadResult);
  }
}
