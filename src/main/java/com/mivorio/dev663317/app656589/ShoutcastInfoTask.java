package com.mivorio.dev663317.app656589;

/**
 * Audio182404's name for HtmlInfoTask, the station page lookup of a live stream.
 */
final class ShoutcastInfoTask extends HtmlInfoTask {
	/**
	 * Adds nothing; the callback goes to HtmlInfoTask unchanged.
	 */
	ShoutcastInfoTask(TrackInfoCallback callback) {
		super(callback);
	}
}
