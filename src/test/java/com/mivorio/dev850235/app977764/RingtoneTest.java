/*
 * Tests setting a playlist track as ringtone, notification sound or alarm sound from the row
 * context menu. Going by the assertions, menu group 1 sets the ringtone, group 2 the notification
 * sound and group 3 the alarm sound. Setup starts MediaServer, registers MediaStoreStandIn under
 * MediaStore.AUTHORITY, mounts external storage, makes the phone GSM, grants storage and launches
 * the screen. It also collects SetRingtoneService's RINGTONE_SET and ERROR local broadcasts in
 * results. Each test then takes away one condition (write settings, storage permission, storage
 * itself, a phone) or picks a live stream. It checks the dialog, permission request or toast that
 * follows and whether the set goes on after a grant.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

/** Setting a track as ringtone, notification sound or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The one permission the screen must request. grantStorage compares it with the names in the
	 * request intent.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every RINGTONE_SET or ERROR broadcast, in the order received.
	 */
	private final List<Intent> results = new ArrayList<>();
	private MediaServer server;
	private AppHost host;
	private Audio551710 screen;
	private MediaStoreStandIn mediaStore;

	/** Stands in for the device's media store: keeps each inserted row and the file written to it. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Row with id n sits at index n - 1. insert returns the list size after adding, so the
		 * first row gets id 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// For example, the third insert into EXTERNAL_CONTENT_URI returns that uri with id 3
			// appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		File file(Uri uri) {
			// Bytes the app writes through openFile land in "media-<id>" in the cache directory,
			// and assertDefault reads them back from there.
			return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			// The mime type comes from the values stored at insert. The id minus one gives the
			// list index.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The slot is set to null rather than removed, so the ids of later rows still match
			// their indexes.
			rows.set((int) ContentUris.parseId(uri) - 1, null);
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void start() throws Exception {
		server = MediaServer.start(18551);
		// Registered under MediaStore.AUTHORITY so that the app's media store inserts and file
		// opens reach this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A GSM phone type lets the ringtone item appear. The no-phone test shows that
		// PHONE_TYPE_NONE removes it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app).grantPermissions(STORAGE);
		host = AppHost.launch();
		screen = host.activity();
		// The actions must match those SetRingtoneService broadcasts. The filter also carries
		// CATEGORY_DEFAULT, so an intent carrying that category still matches, because every
		// category of an intent must be in the filter.
		IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev850235.app977764.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		// Forgets services started during launch, so getNextStartedService later sees only
		// services the test itself caused.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Allows or denies changing system settings (Settings.System.canWrite), as the settings screen does. */
	private void allowWriteSettings(boolean allowed) {
		// The mode of OPSTR_WRITE_SETTINGS for this uid and package decides what
		// Settings.System.canWrite reports: MODE_ALLOWED lets the app write, MODE_ERRORED does
		// not.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Answers the app's storage permission request with a grant, as the system's permission screen does. */
	private void grantStorage(int requestCode) {
		// Takes the next activity started for a result, which must be the storage permission
		// request with the expected request code.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(STORAGE, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
		// The grant is given before the result is delivered, so the screen's check after the
		// result finds the permission held.
		shadowOf(app).grantPermissions(STORAGE);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
		// Runs the queued work, including the service, before the caller asserts.
		host.idle();
	}

	/** The dialog on screen, which must show that message. */
	private AlertDialog dialog(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	/** Picks a context menu item of a playlist row as the user does. */
	private void select(int group, int position) {
		// The host takes the row position first and the menu group second, the reverse of this
		// method's parameters.
		host.chooseFromRowMenu(position, group);
		host.idle();
	}

	/** The default uri of a ringtone type; the media store row, its flag and its audio must be those of the track. */
	private void assertDefault(int type, String flag, String source) throws Exception {
		Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default must point at the newest media store row, whose id equals rows.size().
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaStore.rows.size()), row);
		assertTrue(mediaStore.rows.get(mediaStore.rows.size() - 1).getAsBoolean(flag));
		// The audio written to that row must be byte for byte the track's source file.
		assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(mediaStore.file(row).toPath()));
	}

	@Test
	public void eachMenuItemMakesTheTrackTheDefaultOfItsType() throws Exception {
		// Row 0 (the welcome asset) becomes the ringtone, row 2 (the remote track, fetched from
		// MediaServer) the notification sound, and row 1 (the goodbye asset) the alarm.
		select(1, 0);
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "src/main/assets/Audio551710/welcome.wav");
		select(2, 2);
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "stubs/server/media/remote_track.wav");
		select(3, 1);
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "src/main/assets/Audio551710/goodbye.wav");
		// One RINGTONE_SET broadcast per successful set, three in all.
		assertEquals(3, results.size());
		assertEquals("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_SET", results.get(2).getAction());
	}

	@Test
	public void withoutWriteSettingsTheDialogAsksAndAGrantGoesOn() throws Exception {
		allowWriteSettings(false);
		select(2, 0);
		// The positive button opens the system write settings screen for a result with request
		// code 50.
		dialog(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, request.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		// The user allows it on the settings screen and comes back.
		allowWriteSettings(true);
		// The settings screen returns RESULT_CANCELED, yet the set goes on, because write access
		// is now allowed.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		host.idle();
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "src/main/assets/Audio551710/welcome.wav");
	}

	@Test
	public void declinedOrCancelledWriteSettingsDialogDropsTheRequest() {
		// Round 0 declines with the negative button and round 1 cancels the dialog. Both must drop
		// the pending request and open nothing.
		for (int i = 0; i < 2; i++) {
			allowWriteSettings(false);
			select(3, 0);
			AlertDialog dialog = dialog(R.string.write_settings_permission_request);
			if (i == 0) {
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			} else {
				dialog.cancel();
			}
			host.idle();
			assertNull(shadowOf(screen).getNextStartedActivityForResult());
			// A later return from the settings screen, now allowed, finds no request to go on with.
			allowWriteSettings(true);
			// A late result for request code 50, with write access now allowed, must start no
			// service, because no request is pending.
			screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
			host.idle();
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void withoutStoragePermissionTheRequestOrItsRationaleLeadsOn() throws Exception {
		// Without a rationale the permission request goes out at once, with request code 1 for the
		// ringtone.
		shadowOf(app).denyPermissions(STORAGE);
		select(1, 0);
		grantStorage(1);
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "src/main/assets/Audio551710/welcome.wav");

		shadowOf(app).denyPermissions(STORAGE);
		// With a rationale the file save dialog comes first, and only its positive button sends
		// the request, here with code 3 for the alarm.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		select(3, 1);
		dialog(R.string.file_save_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		grantStorage(3);
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "src/main/assets/Audio551710/goodbye.wav");
	}

	@Test
	public void liveStreamAndNoStorageShowTheirToastAndNoPhoneOffersNoRingtone() throws Exception {
		// Row 3 is the live stream. The toast names the sound type, here the ringtone.
		select(1, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// With storage removed, the notification item shows the no-external-storage toast instead
		// of starting the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, row 0 has no ringtone item, so nothing is shown or started. Only the
		// two earlier toasts exist, and no service has started.
		assertNull(host.rowMenuItem(0, 1));
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedService());
		// Without a phone the other sounds can still be set.
		select(3, 0);
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "src/main/assets/Audio551710/welcome.wav");
	}

	@Test
	public void aWebPageInsteadOfAudioBroadcastsErrorAndSetsNothing() {
		// Starts SetRingtoneService directly, bypassing the menu, with a track whose uri serves an
		// HTML page. The service must broadcast ERROR with a message, insert no row and leave the
		// default ringtone unset.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("http://localhost:18551/page.html", "Page", "", AudioItem.Type.REMOTE));
		intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.AUDIO_FOLDER", "Audio551710");
		intent.putExtra("com.mivorio.dev850235.app977764.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		app.startService(intent);
		host.idle();
		assertEquals(1, results.size());
		assertEquals("com.mivorio.dev850235.app977764.SetRingtoneService.ERROR", results.get(0).getAction());
		assertNotNull(results.get(0).getStringExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE"));
		assertTrue(mediaStore.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
