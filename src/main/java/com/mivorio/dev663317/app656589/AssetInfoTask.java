package com.mivorio.dev663317.app656589;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags: execute with the AssetFileDescriptor of a bundled file or, as
 * StreamInfoTask, with the track's URL. Gives null when the track has none of the tags.
 */
class AssetInfoTask extends TrackInfoTask {
	AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Any other parameter is cast to String and passed to setDataSource as a URL.
			if (params[0] instanceof AssetFileDescriptor) {
				AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				// An empty header map is passed, so no extra request headers are sent.
				retriever.setDataSource((String) params[0], new HashMap<String, String>());
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
		} catch (RuntimeException e) {
			// Any RuntimeException, including a ClassCastException for a parameter of another
			// type, gives UNREADABLE. This keeps a failed read apart from null, which means no
			// tags.
			return UNREADABLE;
		} finally {
			try {
				// Runs in finally, so the retriever is released on the tag, null and UNREADABLE
				// paths alike.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
