package com.mivorio.dev663317.app656589;

/**
 * Audio324680's name for the station page loader, HtmlInfoTask: only its load listener is named
 * through it.
 */
final class PlaylistLoader {
	/** HtmlInfoTask's load listener with the station info handed on to onInfoLoaded. */
	interface PlaylistLoadListener extends HtmlInfoTask.PlaylistLoadListener {
		void onInfoLoaded(ShoutcastInfo info);

		@Override
		default void onLoaded(ShoutcastInfo info) {
			onInfoLoaded(info);
		}
	}

	/**
	 * No instances; the class only holds the listener interface.
	 */
	private PlaylistLoader() {
	}
}
