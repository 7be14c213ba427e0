/*
 * Reads the stored player type from the app's private preferences, or STREAM when none has been
 * stored.
 */
package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.content.SharedPreferences;

// The app's stored playback preferences.
public final class PodcastPreferences {
	public static PlayerType getPlayerType(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev663317.app656589.PodcastPreferences", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
