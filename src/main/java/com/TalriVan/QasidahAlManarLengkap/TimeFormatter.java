/*
 * Negative times show as 0:00, and minutes are not rolled into hours, so 3725000 ms gives "62:05".
 */
package com.TalriVan.QasidahAlManarLengkap;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss". */
public class TimeFormatter {

	public static String format(int milliseconds) {
		int seconds = Math.max(0, milliseconds) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
