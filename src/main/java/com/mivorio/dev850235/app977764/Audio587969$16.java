package com.mivorio.dev850235.app977764;

final class Audio587969$16
  implements Dialogs.DialogListener
{
  final Audio587969 activity;
  final AudioItem item;

  Audio587969$16(Audio587969 paramAudio587969, AudioItem paramAudioItem)
  {
    this.activity = paramAudio587969;
    this.item = paramAudioItem;
  }

  @Override
  public final void onItemData(AudioItemData paramAudioItemData)
  {
    // Passes the item data to the activity along with the item that requested it.
    Audio587969.access$3300(this.activity, this.item, paramAudioItemData);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the message. All other codes are ignored.
    switch (paramInt)
    {
    default:
      return;
    case -1:
      this.activity.trackInfoError = paramString;
      return;
    case -3:
      this.activity.trackInfoError = paramString;
    }
  }
}
