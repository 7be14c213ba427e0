package com.mivorio.dev663317.app656589;

import java.util.Locale;

// Formats a player position or duration in milliseconds as m:ss, or h:mm:ss from an hour on.
public final class TimeFormatter {
	public static String format(final int millis) {
		// Integer division drops the leftover milliseconds: 1999 gives "0:01", 90000 gives "1:30",
		// and 3723000 gives "1:02:03".
		final int seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
