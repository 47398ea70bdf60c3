package com.mivorio.dev850235.app977764;

final class Audio587969_StreamInfoResponse
  implements Response
{
  final Audio551710 activity;
  final AudioItem item;

  Audio587969_StreamInfoResponse(Audio551710 paramAudio551710, AudioItem paramAudioItem)
  {
    this.activity = paramAudio551710;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    // Passes the result to the activity along with the item that requested it.
    Audio551710.deliverTrackInfo(this.activity, this.item, paramLoadResult);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the URI. All other codes are ignored.
    switch (paramInt)
    {
    default:
      return;
    case -1:
      this.activity.lastBadHtml = paramString;
      return;
    case -3:
      this.activity.lastBadHtml = paramString;
    }
  }
}
