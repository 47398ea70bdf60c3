/*
 * Checks the first URI on AsyncTask's worker thread, with 10-second connect and read timeouts. Any
 * status below 400 counts as opened, redirects included. A malformed URI, a timeout or any other
 * IOException returns null, as a 4xx or 5xx status does.
 */
package com.mivorio.dev850235.app977764;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote track can be opened: a status below 400 hands on
 * {@link LoadResult#none()} (a file has no stream data), anything else hands on null.
 */
final class UrlLoadTask extends TrackInfoTask<String> {

	UrlLoadTask(Response response) {
		super(response);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// A GET, as not every server answers HEAD. Only the status is read; disconnect
				// drops the body.
				return connection.getResponseCode() < 400 ? LoadResult.none() : null;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
