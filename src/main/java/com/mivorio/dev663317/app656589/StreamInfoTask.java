package com.mivorio.dev663317.app656589;

/**
 * Reads the tags of a track that is not bundled, from its URL (execute with the URL string).
 */
final class StreamInfoTask extends AssetInfoTask {
	/**
	 * Adds nothing; the callback goes to AssetInfoTask unchanged.
	 */
	StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}
}
