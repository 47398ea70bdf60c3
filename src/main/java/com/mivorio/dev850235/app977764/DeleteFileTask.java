/*
 * Runs File.delete for one path off the main thread and passes its boolean result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev850235.app977764;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports whether it was
 * deleted on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a failed delete gives false, not an exception.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onComplete(success);
	}
}
