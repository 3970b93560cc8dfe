/*
 * Unit-conversion constants for seconds, minutes, hours, days and milliseconds, exposed as public
 * static fields.
 */
package com.MilaTor.times;

public class Constants {
	public static final int SECONDS_MINUTE = 60;
	public static final int MINUTES_HOUR = 60;
	public static final int SECONDS_HOUR = 3600;
	public static final int HOURS_DAY = 24;
	public static final int SECONDS_DAY = 86400;
	public static final int MINUTES_DAY = 24*60;
	public static final int MILLISECONDS_SECOND = 1000;
	/**
	 * The product is computed in int and then widened; 60*1000 = 60000 and later 24*3600000 =
	 * 86400000 both fit in int.
	 */
	public static final long MILLISECONDS_MINUTE = SECONDS_MINUTE*MILLISECONDS_SECOND;
	public static final long MILLISECONDS_HOUR = MINUTES_HOUR*MILLISECONDS_MINUTE;
	public static final long MILLISECONDS_DAY = HOURS_DAY*MILLISECONDS_HOUR;

}
