/*
 * Runnable for a failed track-info request that shows unable_to_get_track_info as a long toast,
 * with Audio551710 as Context. The trackInfo fields are left as they were.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587969_TrackInfoErrorToast
  implements Runnable
{
  final Audio551710 activity;

  Audio587969_TrackInfoErrorToast(Audio551710 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it does not stay up behind the toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
