/*
 * Turns a millisecond duration into a clock string, truncating to whole seconds.
 */
package com.galtevik.song.ringtone.kw;

import java.util.Locale;

/** Milliseconds as m:ss, or h:mm:ss from one hour up; negative values give 0:00. */
public class TimeFormatter {
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// 3725000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds, so 1:02:05.
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		// 65000 ms gives 1:05.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
