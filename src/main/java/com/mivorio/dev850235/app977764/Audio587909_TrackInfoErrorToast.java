/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast, leaving other
 * Audio551710 state as it was.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587909_TrackInfoErrorToast
  implements Runnable
{
  final Audio551710 audio;

  Audio587909_TrackInfoErrorToast(Audio551710 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
