/*
 * Robolectric tests that run SetRingtoneService on an intent carrying an audio item, the asset
 * folder and a ringtone type, then check the last broadcast it sent and the default sound
 * RingtoneManager reports. setAs builds and runs that intent and checks that the broadcast echoes
 * the type. assertDefaultIsCopy follows the default URI to its MediaStore row and compares that
 * file's bytes, read through read, with the bundled asset. The last test reaches the service
 * through the Audio182404 screen's context menu instead, with the screen's two bound services
 * supplied and its started intent services run by runStartedServices.
 */
package com.mivorio.dev663317.app656589;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	// Audio182404's playlist folder in the assets and its first bundled track
	private static final String FOLDER = "Audio182404/playlist_656589_663317_182404";
	/**
	 * Its first argument is the same asset name, tone_1.wav, that assertDefaultIsCopy reads from
	 * FOLDER to compare bytes.
	 */
	private static final AudioItem TONE = new AudioItem("tone_1.wav", "Tone A", "One second sine tone", AudioItem.TrackType.ASSET);

	/**
	 * Robolectric gives each test a fresh application, so broadcasts, settings and MediaStore rows
	 * do not carry over between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// Runs the service with the intent Audio182404.setRingtone builds and returns what it broadcast.
	private Intent setAs(final AudioItem item, final int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so its broadcast is already
		// recorded when the next line reads the list.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The list keeps every broadcast of the test, so the last one belongs to this call; if the
		// service sent nothing, get(-1) throws and the test fails here.
		final Intent broadcast = sent.get(sent.size() - 1);
		// The -1 default makes a broadcast without the type extra fail the check.
		assertEquals(type, broadcast.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", -1));
		return broadcast;
	}

	// The default sound of the type is a MediaStore row flagged for it whose file, in the type's
	// public folder, holds the bundled track.
	private void assertDefaultIsCopy(final int type, final String directory, final String flag) throws IOException {
		// Null when no default of this type was ever stored, which the other tests rely on.
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		// Column 0 is the file path and column 1 the type's flag, read in that order below.
		final Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			final File file = new File(cursor.getString(0));
			// The parent folder name must be the type's public directory, e.g.
			// Environment.DIRECTORY_ALARMS for an alarm.
			assertEquals(directory, file.getParentFile().getName());
			assertEquals(1, cursor.getInt(1));
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/tone_1.wav")), read(new FileInputStream(file)));
		} finally {
			// Closing in finally keeps the cursor from leaking when an assertion fails.
			cursor.close();
		}
	}

	/**
	 * Copies the stream to its end in 8192-byte chunks and closes it, so the two sides of the byte
	 * comparison are whole files.
	 */
	private static byte[] read(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void bundledTrackBecomesTheDefaultRingtone() throws IOException {
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET", setAs(TONE, RingtoneManager.TYPE_RINGTONE).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	@Test
	public void bundledTrackBecomesTheNotificationAndAlarmSound() throws IOException {
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET", setAs(TONE, RingtoneManager.TYPE_NOTIFICATION).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		// Setting the notification sound must not also set the alarm.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The screens' alarm request (menu group 3) arrives as RingtoneManager.TYPE_ALARM, 4
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET", setAs(TONE, RingtoneManager.TYPE_ALARM).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
		// Setting the alarm afterwards leaves the notification default in place, and the ringtone
		// is never touched.
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void trackWhoseFileIsMissingEndsInError() {
		final AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
		// An asset name with no file behind it must end in the ERROR action.
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR", setAs(missing, RingtoneManager.TYPE_RINGTONE).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		final Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// No audio row is left behind in MediaStore when the copy fails.
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	// Audio182404's "Set as alarm sound" on its first track with both grants given: its own
	// intent reaches this service, and its receiver shows the success text, then the error text.
	@Test
	public void screenSetsTheAlarmSoundAndShowsItsTexts() throws Exception {
		// External storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// bindService to AudioService hands the screen this instance's binder; the cache service
		// below is matched only for an intent with its START action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev663317.app656589.AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		final Audio182404 screen = Robolectric.buildActivity(Audio182404.class).setup().get();
		// Lets the services the screen started at setup run, so its playlist is loaded before the
		// menu item is chosen.
		runStartedServices();
		// Item id 0 with group 3 is enough for the screen to pick the alarm action without
		// building the whole menu.
		final RoboMenuItem alarm = new RoboMenuItem(0);
		alarm.setGroupId(3);
		screen.onContextItemSelected(alarm);
		// Runs the SetRingtoneService the screen started and delivers its RINGTONE_SET broadcast
		// to the screen's receiver, which shows the toast.
		runStartedServices();
		assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
		// Type 1 is RingtoneManager.TYPE_RINGTONE, so the receiver's error text names the
		// ringtone.
		screen.sendBroadcast(new Intent("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR").putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to set the track as ringtone", ShadowToast.getTextOfLatestToast());
	}

	// Runs the intent services the screen started (its playlist manager, this service) and
	// delivers their broadcasts.
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Idling first lets starts that were posted to the main looper be queued.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the started-service queue; services started while another one is handled are
		// picked up on later passes.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			// Only intent services are run; other started services are skipped.
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
