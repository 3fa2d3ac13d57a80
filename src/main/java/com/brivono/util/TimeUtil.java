/*
 * Formats millisecond timestamps with fixed patterns in the device's default time zone. Each call
 * builds its own SimpleDateFormat, so no instance of that non-thread-safe class is shared between
 * threads.
 */
package com.brivono.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	private static String format(String pattern, long ms) {
		// Locale.US keeps the digits ASCII whatever the device language.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
	}

	public static String getTime(long ms) {
		return format("yyyy-MM-dd HH:mm:ss", ms);
	}

	/**
	 * yyyyMMddHHmmssSSS: for file names and message ids.
	 */
	public static String getTimeCharacter(long ms) {
		return format("yyyyMMddHHmmssSSS", ms);
	}

	public static String getTimeCharacterMin(long ms) {
		return format("yyyyMMddHHmm", ms);
	}

	public static String getTimeCharacterShort(long ms) {
		return format("MM-dd HH:mm", ms);
	}
}
