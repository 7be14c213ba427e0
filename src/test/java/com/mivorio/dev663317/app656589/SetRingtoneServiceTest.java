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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	// Audio182404's playlist folder in the assets and its first bundled track
	private static final String FOLDER = "Audio182404/playlist_656589_663317_182404";
	private static final AudioItem TONE = new AudioItem("tone_1.wav", "Tone A", "One second sine tone", AudioItem.TrackType.ASSET);

	private final Application app = RuntimeEnvironment.getApplication();

	// Runs the service with the intent Audio182404.setRingtone builds and returns what it broadcast.
	private Intent setAs(final AudioItem item, final int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		final Intent broadcast = sent.get(sent.size() - 1);
		assertEquals(type, broadcast.getIntExtra("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE", -1));
		return broadcast;
	}

	// The default sound of the type is a MediaStore row flagged for it whose file, in the type's
	// public folder, holds the bundled track.
	private void assertDefaultIsCopy(final int type, final String directory, final String flag) throws IOException {
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		final Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			final File file = new File(cursor.getString(0));
			assertEquals(directory, file.getParentFile().getName());
			assertEquals(1, cursor.getInt(1));
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/tone_1.wav")), read(new FileInputStream(file)));
		} finally {
			cursor.close();
		}
	}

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
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The screens' alarm request (menu group 3) arrives as RingtoneManager.TYPE_ALARM, 4
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET", setAs(TONE, RingtoneManager.TYPE_ALARM).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void trackWhoseFileIsMissingEndsInError() {
		final AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
		assertEquals("com.mivorio.dev663317.app656589.SetRingtoneService.ERROR", setAs(missing, RingtoneManager.TYPE_RINGTONE).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		final Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}
}
