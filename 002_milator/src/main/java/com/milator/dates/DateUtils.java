package com.MilaTor.dates;

import com.MilaTor.times.TimeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that split date and time strings into their int parts.
 */
public class DateUtils {

	/**
	 * iCalendar DATE / DATE-TIME: YYYYMMDD[THHMMSS[Z|+HHMM|-HHMM]]. The dashes
	 * and colons of the extended (ISO 8601) form are allowed too.
	 */
	private static final Pattern ICAL_DATE_TIME = Pattern.compile(
			"(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2})(?::?(\\d{2}))?(Z|[+-]\\d{2}:?\\d{2})?)?");

	private static final Pattern HH_MM_SS = Pattern.compile("\\s*(\\d{1,2}):(\\d{2}):(\\d{2})\\s*");

	private DateUtils() { } // prevent instantiation

	/**
	 * Splits an iCalendar date or date-time value into its parts:
	 * <ul>
	 * <li>[0] = year</li>
	 * <li>[1] = month (1-12)</li>
	 * <li>[2] = day</li>
	 * <li>[3] = hour</li>
	 * <li>[4] = minute</li>
	 * <li>[5] = second</li>
	 * <li>[6] = isZULU: 1 if the time ends in Z (UTC), else 0</li>
	 * <li>[7] = hasTime: 1 if a time is given, 0 for a plain date</li>
	 * <li>[8] = tzOffset: a UTC offset written after the time (+HHMM/-HHMM) in seconds, else 0</li>
	 * </ul>
	 * @param icalDateTime e.g. 20150317, 20150317T143000 or 20150317T143000Z
	 * @return the nine parts above
	 * @throws InvalidDateException if the value isn't an iCalendar date or date-time
	 */
	public static int[] crackICalTime(String icalDateTime) {
		Matcher m = (icalDateTime == null) ? null : ICAL_DATE_TIME.matcher(icalDateTime.trim());
		if ((m == null) || (!m.matches())) {
			throw new InvalidDateException("Not an iCalendar date/time: " + icalDateTime);
		}
		int[] parts = new int[9];
		parts[0] = Integer.parseInt(m.group(1));
		parts[1] = Integer.parseInt(m.group(2));
		parts[2] = Integer.parseInt(m.group(3));
		if (m.group(4) != null) {
			parts[3] = Integer.parseInt(m.group(4));
			parts[4] = Integer.parseInt(m.group(5));
			parts[5] = (m.group(6) == null) ? 0 : Integer.parseInt(m.group(6));
			parts[7] = 1;
			String zone = m.group(7);
			if ("Z".equals(zone)) { parts[6] = 1; }
			else if (zone != null) {
				parts[8] = (int)(TimeUtils.timeOffsetToMillis(zone) / 1000L);
			}
		}
		return parts;
	}//end-crackICalTime(String)

	/**
	 * Splits a time of day into hour (0-23), minute and, when the value has
	 * them, seconds. "HH:MM:SS" gives three parts; any form
	 * TimeUtils.parseTime(String) accepts ("14:30", "1430", "2:30 pm", ...)
	 * gives two.
	 * @param time the time of day
	 * @return {hour, minute} or {hour, minute, second}
	 */
	public static int[] parseTime(String time) {
		Matcher m = (time == null) ? null : HH_MM_SS.matcher(time);
		if ((m != null) && m.matches()) {
			return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)) };
		}
		int iMilTime = TimeUtils.parseTime(time);
		return new int[] { iMilTime / 100, iMilTime % 100 };
	}//end-parseTime(String)

}//end-DateUtils
