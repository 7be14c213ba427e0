package com.mivorio.dev663317.app656589;

/**
 * The status of a live stream's station as its status page (7.html) gives it. empty() is the shared
 * instance the screens compare against by identity for "no station info".
 */
class ShoutcastInfo {
	/**
	 * One shared instance, so its fields must never be set. Every screen comparing by identity
	 * would see the change.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int streamStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	/**
	 * Starts empty, not null. The counts start at 0.
	 */
	String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle() {
		return songTitle;
	}
}
