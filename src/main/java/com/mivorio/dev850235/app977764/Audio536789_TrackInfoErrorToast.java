/*
 * Runnable for the failure path: dialog 3 is removed first, then the unable_to_get_track_info text
 * is shown as a long toast with Audio551710 as its Context.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio536789_TrackInfoErrorToast implements Runnable
{
 final Audio551710 audio;

 Audio536789_TrackInfoErrorToast(Audio551710 audio)
  {
   this.audio = audio;
  }

 @Override
 public final void run()
  {
   audio.removeDialog(3);

   Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
