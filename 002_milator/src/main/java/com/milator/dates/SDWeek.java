package com.MilaTor.dates;

import java.util.Locale;

/**
 * A week of a year: the year and the number of the week in it, counted as
 * SaneDate.getWeek() counts them for a locale (the locale gives the first day
 * of the week and the minimal number of days of the first week).
 * @see SaneDate#getWeek()
 * @see SaneDate#getFirstWeekOfYear(int, Locale)
 */
public class SDWeek {
	public int year;
	public int weekNumber;
	private Locale lc;

	/**
	 * @param lc the locale that defines the weeks; null for the default locale.
	 */
	public SDWeek(Locale lc) {
		this.lc = (lc == null) ? Locale.getDefault() : lc;
	}

	/**
	 * @return a new SaneDate set to the first day of this week.
	 */
	public SaneDate getStartDate() {
		SaneDate sd = SaneDate.getFirstWeekOfYear(year, lc);
		sd.add((weekNumber - 1) * SaneDate.DAYS_WEEK);
		return sd;
	}//end-getStartDate
}//end-SDWeek
