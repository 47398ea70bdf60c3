/*
 * Runnable that removes dialog 3 and then shows unable_to_get_track_info as a long toast, with
 * Audio551710 as the Context.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587904_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio587904_TrackInfoErrorToast(Audio551710 audio)
    {
        activity = audio;
    }

    final Audio551710 activity;
}
