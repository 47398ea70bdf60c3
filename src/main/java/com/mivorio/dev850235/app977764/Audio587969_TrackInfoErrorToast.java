package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587969_TrackInfoErrorToast
  implements Runnable
{
  final Audio551710 activity;

  Audio587969_TrackInfoErrorToast(Audio551710 paramAudio551710)
  {
    this.activity = paramAudio551710;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it does not stay up behind the toast.
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
