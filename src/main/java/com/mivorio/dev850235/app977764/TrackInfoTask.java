/*
 * Each subclass supplies doInBackground for its own parameter type. The shared onPostExecute
 * delivers the LoadResult to the Response on the main thread, so a subclass that overrides it must
 * call super.
 */
package com.mivorio.dev850235.app977764;

import android.os.AsyncTask;

/**
 * Loads what the track info dialog needs for one track and hands it to its {@link Response}.
 * A cancelled task hands nothing on: AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

	final Response response;

	TrackInfoTask(Response response) {
		this.response = response;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		response.onResult(result);
	}
}
