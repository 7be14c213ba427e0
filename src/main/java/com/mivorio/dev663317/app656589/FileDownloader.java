/*
 * Runs each download request on its own thread and streams the response into the target file in 8
 * KB chunks. A cancel request for a URI only marks it in a shared set, which the copy loop checks.
 * Every report is a broadcast built from one action prefix and carries the source URI, so
 * receivers can tell downloads apart.
 */
package com.mivorio.dev663317.app656589;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Downloads FROM_URI into the file TO_PATH, one thread per download, and reports DOWNLOADING,
// DOWNLOADED, CANCELLED or ERROR broadcasts for AudioCacheService. An HTTP error status or a
// MIME type named in UNACCEPTABLE_MIME_TYPES ends in ERROR.
public class FileDownloader extends Service {
	/**
	 * Synchronized because the main thread adds URIs from onStartCommand while download threads
	 * remove them.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
		if ("com.mivorio.dev663317.app656589.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(fromUri);
		} else {
			// Drops a cancel flag left from an earlier request for this URI, which would otherwise
			// stop the new download at its first chunk.
			cancelled.remove(fromUri);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// stopSelf(startId) stops the service only if no later start request has
					// arrived since this one.
					stopSelf(startId);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void download(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", false);
		final String accept = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev663317.app656589.extra.UNACCEPTABLE_MIME_TYPES");
		final File file = new File(toPath);
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// For HTTP, an error status such as 404 throws here.
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			try {
				String type = connection.getContentType();
				// Parameters are cut off before comparing, so "audio/mpeg; charset=UTF-8" is
				// checked as "audio/mpeg".
				if ((type != null) && (unacceptableMimeTypes != null)
						&& unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable MIME type " + type);
				}
				broadcast("DOWNLOADING", fromUri, toPath, autoplay);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// remove both tests and clears the flag, so one cancel stops one download; the
					// finally block still closes both streams after the return.
					if (cancelled.remove(fromUri)) {
						out.close();
						file.delete();
						broadcast("CANCELLED", fromUri, toPath, autoplay);
						return;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
			broadcast("DOWNLOADED", fromUri, toPath, autoplay);
		} catch (Exception e) {
			// Any failure here, including the thrown MIME check, removes the partial file; the
			// ERROR broadcast carries only the URI and message, not TO_PATH or AUTOPLAY.
			file.delete();
			Intent broadcast = new Intent("com.mivorio.dev663317.app656589.FileDownloader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev663317.app656589.extra.ERROR_MESSAGE",
					getString(R.string.unable_to_download_file, fromUri));
			sendBroadcast(broadcast);
		}
	}

	private void broadcast(final String what, final String fromUri, final String toPath,
			final boolean autoplay) {
		// what is appended to the action prefix, so "DOWNLOADED" becomes the action ending in
		// broadcast.DOWNLOADED.
		Intent broadcast = new Intent("com.mivorio.dev663317.app656589.FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}
}
