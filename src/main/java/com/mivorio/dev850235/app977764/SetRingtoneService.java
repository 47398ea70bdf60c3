/*
 * Work runs on IntentService's worker thread, one request at a time. onHandleIntent reads the
 * track, folder and ringtone type from the intent, picks the shared folder with getDirectoryName,
 * writes the audio with copyTrack, registers it in the media store and makes it the default. Any
 * IOException, SecurityException or IllegalArgumentException on the way ends the request with an
 * ERROR broadcast carrying the exception's message; otherwise RINGTONE_SET follows. Both
 * broadcasts go through sendResult, which copies every extra of the request onto the result.
 * onCreate sets broadcastManager before any intent is handled.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm sound. The track's
 * audio (an asset from assets/&lt;folder&gt;/, or a remote file fetched with HttpFetcher; a web page
 * in its place is an error) is copied
 * into the shared storage folder of that type, added to the media store and set as the default of
 * that type. The result is the local broadcast RINGTONE_SET, or ERROR when a step fails; both
 * carry the request's extras.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Set in onCreate, which Android always calls before any intent is delivered, so sendResult
	 * can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		// IntentService uses this name for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Before Android 10 the audio is written straight into the shared folder and the media store is
	 * given its path. From Android 10 on the media store makes the file in that folder itself, so
	 * the audio goes first into a temporary file in the cache and is then copied into the new entry.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent ends the call with no broadcast, because sendResult needs the request's
		// extras.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_FOLDER");
		// 0 when the extra is missing. No ringtone type has that value, so getDirectoryName throws
		// and the request ends in ERROR.
		int ringtoneType = intent.getIntExtra("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_TYPE", 0);
		boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

		// Declared outside the try so that the finally block can delete the temporary copy.
		File file = null;
		try {
			if (item == null) {
				throw new IOException("No track to set");
			}
			String directoryName = getDirectoryName(ringtoneType);
			// The file is named after the last path segment of the track's URI. For example,
			// "tones/bell.mp3" gives "bell.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			if (name == null || name.length() == 0) {
				throw new IOException("No file name in " + item.uri);
			}
			// From Android 10 on, the cache directory holds only a temporary copy. Before that,
			// the file is written where it will stay, and an existing file of that name is
			// replaced.
			file = new File(scopedStorage ? getCacheDir() : getSharedDirectory(directoryName), name);
			copyTrack(item, folder, file);

			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
			ContentValues values = new ContentValues();
			// An empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one of the three flags is true, the one matching the type that
			// getDirectoryName accepted.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			// With scoped storage the media store gets a display name and a folder relative to
			// shared storage, such as "Ringtones/", and creates the file itself. Before Android 10
			// it gets the path of the file already written.
			if (scopedStorage) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
			} else {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			// With scoped storage this creates an entry whose file is still empty; its content is
			// written just below. A null answer becomes an IOException so that it ends in ERROR
			// like the other failures.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			if (scopedStorage) {
				try (InputStream in = new FileInputStream(file); OutputStream out = getContentResolver().openOutputStream(uri)) {
					if (out == null) {
						throw new IOException("The media store gave no file for " + name);
					}
					copy(in, out);
				} catch (IOException e) {
					// If the copy fails, the new entry is removed so that no empty or partial
					// ringtone stays in the media store. The exception is then rethrown to the
					// outer catch.
					getContentResolver().delete(uri, null, null);
					throw e;
				}
			}

			// The entry's content URI, not a file path, becomes the default for this type. Writing
			// system settings needs that permission; without it a SecurityException ends the
			// request in ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			e.printStackTrace();

			// When the exception has no message, sendResult adds no ERROR_MESSAGE extra.
			sendResult("com.mivorio.dev850235.app977764.SetRingtoneService.ERROR", e.getMessage(), intent);
			return;
		} finally {
			// Runs on success and on failure alike. Only the temporary cache copy is deleted;
			// before Android 10 the file in the shared folder is the ringtone itself and must
			// stay.
			if (scopedStorage && file != null) {
				file.delete();
			}
		}
		sendResult("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_SET", null, intent);
	}

	/**
	 * The shared storage folder name of a ringtone type (RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	private static String getDirectoryName(int ringtoneType) throws IOException {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			// Any other value, including the 0 given for a missing extra, ends the request in
			// ERROR.
			throw new IOException("Unknown ringtone type " + ringtoneType);
		}
	}

	/** The shared storage folder of that name, created when missing. */
	private static File getSharedDirectory(String name) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(name);
		// mkdirs runs only when the folder is not already there, and returns false if it could not
		// create it.
		if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
			throw new IOException("No storage folder for " + name);
		}
		return directory;
	}

	/** Copies the asset or fetches the remote file into the file. A partly written file is deleted. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		// Becomes true only after the copy completes. Any exception leaves it false, so the
		// finally block deletes the partial file before the exception travels on.
		boolean done = false;
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the assets root. With folder "tones" and URI
				// "bell.mp3", the asset opened is tones/bell.mp3; with no folder, the URI alone is
				// used.
				String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
				try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
			} else {
				// A web page in place of the audio (a login or error page) is refused.
				HttpFetcher.fetch(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
			}
			done = true;
		} finally {
			if (!done) {
				file.delete();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KiB chunks until read returns -1 at the end of the stream. Neither stream is
		// closed here; each caller's try-with-resources closes them.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private void sendResult(String action, String errorMessage, Intent requestIntent) {
		Intent broadcastIntent = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT too, because matching fails when
		// the intent carries a category that the filter lacks.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied onto the result, so receivers get back the track,
		// folder and type.
		broadcastIntent.putExtras(requestIntent);
		if (errorMessage != null) {
			broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE", errorMessage);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
