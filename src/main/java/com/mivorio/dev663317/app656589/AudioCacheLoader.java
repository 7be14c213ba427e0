package com.mivorio.dev663317.app656589;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

// Reads a cache map saved by AudioCacheSaver and hands it to AudioCacheService in a LOADED
// broadcast. A file that was never saved loads as an empty map.
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		// The file name goes back in every broadcast, so the receiver can tell which file the
		// answer is for.
		String fileName = intent.getStringExtra("com.mivorio.dev663317.app656589.extra.FILENAME");
		Intent broadcast = new Intent("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.LOADED");
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				broadcast.putExtra("com.mivorio.dev663317.app656589.extra.AUDIO_CACHE",
						new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
			} finally {
				// The stream is closed in finally, so the file is let go even when reading fails.
				in.close();
			}
		} catch (FileNotFoundException e) {
			// No saved file yet: the broadcast is still LOADED, with an empty map.
			broadcast.putExtra("com.mivorio.dev663317.app656589.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (Exception e) {
			// Any other failure, such as unreadable or wrong data, turns the broadcast into ERROR
			// with no map in it.
			broadcast.setAction("com.mivorio.dev663317.app656589.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev663317.app656589.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
