package com.mivorio.dev850235.app977764;

/**
 * Keeps the error message only for codes -3 and -1. Any other code leaves loadErrorMessage
 * unchanged.
 */
final class Audio587909$16
  implements Dialogs.DialogListener
{
  final Audio587909 audio;
  final AudioItem item;

  Audio587909$16(Audio587909 paramAudio587909, AudioItem paramAudioItem)
  {
    this.audio = paramAudio587909;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.loadErrorMessage = paramString;
  }

  @Override
  public final void onLoadResult(LoadResult paramLoadResult)
  {
    Audio587909.access$3300(this.audio, this.item, paramLoadResult);
  }
}
