/*
 * Runnable for a failed track-info request. It touches only dialog 3 and a toast, so the pending
 * load and the trackInfo fields stay as they were.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio536799_TrackInfoErrorToast implements Runnable {
    final Audio551710 outer;

    Audio536799_TrackInfoErrorToast(Audio551710 audio) {
        this.outer = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
