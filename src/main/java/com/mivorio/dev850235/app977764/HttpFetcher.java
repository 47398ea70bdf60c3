/*
 * Downloads a URL's body to a file on the calling thread. open() sends requests and follows
 * redirects by hand until it has a final response. fetch() then checks the status and content
 * type, streams the body through a 16 KiB buffer, reports progress to an optional listener, and
 * deletes the file when the copy is cancelled or fails. The connection is always disconnected when
 * fetch returns or throws.
 */
package com.mivorio.dev850235.app977764;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, on the caller's thread.
 */
public class HttpFetcher {
	public interface FetchListener {
		/** Bytes that must arrive between two onProgress calls; asked after setTotalBytes. */
		int getMinimumStep();
		/** Returns true to cancel the fetch. */
		boolean onProgress(long bytes);
		/** The Content-Length of the answer, -1 when the server gives none. */
		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 5;

	/**
	 * Writes the body of uri to file. Redirects are followed, also between http and https. An HTTP
	 * status of 400 or more, or a Content-Type whose base type (before any ';') is one of
	 * bannedMimeTypes, throws an IOException before the file is touched. onProgress is called
	 * each time at least getMinimumStep() more bytes arrived and once at the end; when it returns
	 * true the fetch stops and the partial file is deleted, without an exception. The file is also
	 * deleted when reading or writing fails. acceptHeader, bannedMimeTypes and listener may be null.
	 */
	public static void fetch(String uri, File file, String acceptHeader, Collection<String> bannedMimeTypes, FetchListener listener) throws IOException {
		// open has already sent the request, so getResponseCode below returns the cached status
		// without another round trip.
		HttpURLConnection connection = open(uri, acceptHeader);
		try {
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "") + ": " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && bannedMimeTypes != null) {
				int semicolon = contentType.indexOf(';');
				String baseType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
				for (String banned : bannedMimeTypes) {
					if (baseType.equalsIgnoreCase(banned)) {
						throw new IOException("Unacceptable content type " + baseType + ": " + uri);
					}
				}
			}
			// getContentLength also gives -1 when the length exceeds Integer.MAX_VALUE.
			if (listener != null) listener.setTotalBytes(connection.getContentLength());
			boolean cancelled = false;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16 * 1024];
				long bytes = 0;
				long reported = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					// With a minimum step of 65536, progress fires about every fourth 16 KiB read;
					// a step of 0 reports after every read.
					if (listener != null && bytes - reported >= listener.getMinimumStep()) {
						reported = bytes;
						if (listener.onProgress(bytes)) {
							cancelled = true;
							break;
						}
					}
				}
				// The final report gives the exact total even when the last stretch was shorter
				// than the step.
				if (!cancelled && listener != null) cancelled = listener.onProgress(bytes);
				// Reached only if the loop ended without an exception, so a failed read or write
				// leaves complete false and the file is deleted.
				complete = true;
			} finally {
				try {
					out.close();
				} finally {
					// Runs even if out.close throws, and the file is deleted only after both
					// streams are closed.
					in.close();
					if (cancelled || !complete) file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Connects and follows up to MAX_REDIRECTS redirects by hand, since HttpURLConnection does not
	 * follow a change of protocol.
	 */
	private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
		URL url = new URL(uri);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null && acceptHeader.length() > 0) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// After five followed redirects, a further 3xx response is returned as it is.
			if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				// Resolves a relative Location against the current URL.
				url = new URL(url, location);
				continue;
			}
			return connection;
		}
	}
}
