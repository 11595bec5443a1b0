package com.velsafen.adkar.sabah_wa_massa;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as "m:ss", for example 65000 as "1:05".
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
