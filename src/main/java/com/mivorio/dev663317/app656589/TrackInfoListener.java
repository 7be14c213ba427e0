package com.mivorio.dev663317.app656589;

/**
 * Gets the tags a track info task read from a track; null when it found none. The screens implement
 * either name of the one method, so each hands on to the other.
 */
interface TrackInfoListener {
	/**
	 * Callers use onTrackInfo. By default it calls onTrackInfoLoaded, which does nothing unless
	 * overridden.
	 */
	default void onTrackInfo(TrackInfo trackInfo) {
		onTrackInfoLoaded(trackInfo);
	}

	default void onTrackInfoLoaded(TrackInfo trackInfo) {
	}
}
