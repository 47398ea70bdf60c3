/*
 * doInBackground runs on AsyncTask's worker thread. It builds the status-page URL from the
 * stream's URI, reads the whole page as UTF-8 and parses it with LoadResult.parse; a non-200
 * status or any IOException returns null instead. On the main thread, onPostExecute reports a null
 * result as a load error and then hands the result to the Response through TrackInfoTask.
 * streamUri is written on the worker thread and read on the main thread, an order that AsyncTask
 * guarantees.
 */
package com.mivorio.dev850235.app977764;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page, scheme://host:port/7.html of the stream's
 * URI. A page that can't be had or read is reported through {@link Response#onLoadError} with the
 * stream's URI and code -1, and the result handed on is null.
 */
final class StreamLoadTask extends TrackInfoTask<String> {

	private String streamUri;

	StreamLoadTask(Response response) {
		super(response);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		streamUri = uris[0];
		try {
			URL stream = new URL(streamUri);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			try {
				// SHOUTcast servers answer 7.html only to a browser's User-Agent.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Any status other than 200, redirects included, counts as no page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				in.close();
				return LoadResult.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Runs on the main thread, and not at all once the task is cancelled, so a cancelled fetch is
	 * not taken for a failed one.
	 */
	@Override
	protected void onPostExecute(LoadResult result) {
		if (result == null) {
			response.onLoadError(streamUri, -1);
		}
		super.onPostExecute(result);
	}
}
