/*
 * Time-unit conversion constants, with the millisecond values computed in long, plus a date
 * pattern string for formatting.
 */
package com.MilaTor.times;

public class TimeConstants {
	public static final int SECONDS_MINUTE = 60;
	public static final int MINUTES_HOUR = 60;
	public static final int SECONDS_HOUR = 3600;
	public static final int HOURS_DAY = 24;
	public static final int SECONDS_DAY = 86400;
	public static final int MINUTES_DAY = 24*60;
	public static final int MILLISECONDS_SECOND = 1000;
	/**
	 * Each operand is cast to long so the multiplications happen in 64-bit arithmetic.
	 */
	public static final long MILLISECONDS_MINUTE = (long)SECONDS_MINUTE*(long)MILLISECONDS_SECOND;
	public static final long MILLISECONDS_HOUR = (long)MINUTES_HOUR*(long)MILLISECONDS_MINUTE;
	public static final long MILLISECONDS_DAY = (long)HOURS_DAY*(long)MILLISECONDS_HOUR;

	/**
	 * Pattern letters follow java.text.SimpleDateFormat: the day name, unpadded day, month
	 * abbreviation, four-digit year, 24-hour time and a numeric zone offset such as +0100.
	 */
	public static final String RFC2822_DATEFORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

}
