package com.mivorio.dev663317.app656589;

/**
 * A track's tags as read by AssetInfoTask or StreamInfoTask. A tag the track lacks is null.
 */
final class TrackInfo {
	/**
	 * All fields are final, so a TrackInfo never changes once built.
	 */
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
