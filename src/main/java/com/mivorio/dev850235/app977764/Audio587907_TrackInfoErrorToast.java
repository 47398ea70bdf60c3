/*
 * Runnable for a failed track-info request; apart from dialog 3 and the toast, it changes nothing
 * on Audio551710.
 */
package com.mivorio.dev850235.app977764;

import android.widget.Toast;

final class Audio587907_TrackInfoErrorToast implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first so the message is not left behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio551710 audio;

	Audio587907_TrackInfoErrorToast(Audio551710 audio)
	{
		this.audio = audio;
	}
}
