package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

// Writes the cache map handed over by AudioCacheService to a private file and reports back with
// a SAVED or ERROR broadcast naming that file.
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
		AudioCacheMap cacheMap = intent
				.getParcelableExtra("com.mivorio.dev663317.app656589.extra.AUDIO_CACHE");
		String action = "com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file of the same name.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				// Only the HashMap is written, which is what AudioCacheLoader reads back with
				// readObject.
				out.writeObject(cacheMap.items);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing map extra, turns the broadcast into ERROR; the file
			// name is sent either way.
			action = "com.mivorio.dev663317.app656589.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
