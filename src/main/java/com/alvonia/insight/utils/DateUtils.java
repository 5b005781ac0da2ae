/*
 * Builds fixed-width date-time text from separate fields.
 */
package com.alvonia.insight.utils;

import java.util.Locale;

public class DateUtils {

	/**
	 * Formats as "yyyy-MM-dd HH:mm:ss.SSS", followed by " +hh:mm" (the offset from UTC) when
	 * withTimeZone is set. Month is 1-12.
	 */
	public static String simpleFormatDateTime(int year, int month, int day, int hour, int minute, int second, int millis, boolean withTimeZone, int timeZoneOffsetMillis) {
		// Locale.US keeps the digits ASCII whatever the device locale.
		String dateTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour, minute, second, millis);
		if (withTimeZone) {
			// The offset is turned into whole minutes: 19800000 ms gives 330, shown as +05:30, and
			// -12600000 gives -03:30.
			int offsetMinutes = Math.abs(timeZoneOffsetMillis) / 60000;
			dateTime += String.format(Locale.US, " %s%02d:%02d", timeZoneOffsetMillis < 0 ? "-" : "+", offsetMinutes / 60, offsetMinutes % 60);
		}
		return dateTime;
	}
}
