/*
 * Turns a millisecond position into h:mm:ss or m:ss text, dropping fractions of a second.
 */
package com.mivorio.dev258918.app241386;

import java.util.Locale;

/**
 * Formats a player position
 */
final class TimeFormat {
	private TimeFormat() {
	}

	// For example 0 gives "0:00", 83000 gives "1:23" and 3723000 gives "1:02:03"
	static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		// Under an hour the minutes are not padded: 725000 ms is 725 s, which gives 12:05.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
