package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587904_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio587904_TrackInfoErrorToast(Audio551710 audio)
    {
        activity = audio;
    }

    final Audio551710 activity;
}
