package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound.
 * The screens start it with the track ({@link #EXTRA_AUDIO_ITEM}), the playlist's audio folder
 * ({@link #EXTRA_AUDIO_FOLDER}, where bundled tracks live in the assets) and a RingtoneManager type
 * ({@link #EXTRA_RINGTONE_TYPE}: 1 ringtone, 2 notification, 4 alarm). The track is copied to the
 * matching public folder on external storage (Ringtones, Notifications or Alarms), added to the
 * MediaStore there and made the default sound of that type.
 * {@link #BROADCAST_RINGTONE_SET} is broadcast on success and {@link #BROADCAST_ERROR} on error,
 * both carrying the type back in {@link #EXTRA_RINGTONE_TYPE}.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev663317.app656589.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev663317.app656589.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev663317.app656589.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService runs this on its worker thread, one intent at a time, so the copy may
		// block.
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone, and the track then goes to the Ringtones folder.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays BROADCAST_ERROR unless the default was set. Only an IOException is caught here.
		String action = BROADCAST_ERROR;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, folder, type));
			// Reached only after copyTrack has returned the uri of the complete, closed copy.
			action = BROADCAST_RINGTONE_SET;
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcastIntent = new Intent(action);
		// Both broadcasts carry the type, so a screen can tell which of its requests ended.
		broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(broadcastIntent);
	}

	// Bundled tracks are read from the assets under the playlist's folder, as the screens open
	// them; other tracks are read from their URL. Returns the MediaStore uri of the copy.
	private Uri copyTrack(final AudioItem item, final String folder, final int type) throws IOException {
		// Only asset reads use this path. For example, folder
		// "Audio182404/playlist_656589_663317_182404" and uri "tone_1.wav" give
		// "Audio182404/playlist_656589_663317_182404/tone_1.wav". A null or empty folder leaves
		// the uri alone.
		final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
		final InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
		try {
			final String name = new File(item.uri).getName();
			final String directory = getDirectoryForType(type);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// guessContentTypeFromName returns null for an extension it doesn't know, and the
			// column is then null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// For types 1, 2 and 4 exactly one of the three flags is true. Any other type sets
			// none, yet still goes to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final Uri uri;
			final OutputStream out;
			// From Android 10 the MediaStore makes the file in the folder; before, it is written
			// there directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert returns null when the MediaStore refuses the row. A null out then ends in
				// the IOException below.
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is ignored. If the folder can't be made, FileOutputStream
				// throws an IOException instead.
				dir.mkdirs();
				final File file = new File(dir, name);
				// Before Android 10 the DATA column tells the MediaStore where the file lies.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				// The file is only opened once its MediaStore row exists.
				out = uri != null ? new FileOutputStream(file) : null;
			}
			if (out == null) {
				throw new IOException("Unable to add " + name + " to the MediaStore");
			}
			// out is closed even when the copy fails. in is closed by the outer finally on every
			// path, including the refused insert.
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// read returns -1 only at the end of the stream. A shorter count is written as it
				// is.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Maps the RingtoneManager type to its public folder. Any unknown type falls back to
	 * Ringtones.
	 */
	private static String getDirectoryForType(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
