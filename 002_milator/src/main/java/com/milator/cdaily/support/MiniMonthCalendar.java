package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.NumericRangeChecker;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.calitem;

import java.util.BitSet;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

public class MiniMonthCalendar {
	private MiniMonthCalendar() {
	}

	public static BitSet getOccurrenceMap(Collection calitems,
			final CalendarItemFormatter viewFormatter,
			final SaneDate starting_date, final SaneDate ending_date,
			int item_type_id) {
		// /////////////////////////////////////////////////////////////
		//
		// Mark the days between starting_date and ending_date that
		// have at least one displayed occurrence. Bits are offsets
		// from the first day of the starting date's year.
		//
		// /////////////////////////////////////////////////////////////
		SaneDate firstDay = new SaneDate(starting_date.getYear(), 1, 1);

		// Build bitset with proper number of items for
		// days in the year
		int daysInYear = starting_date.isLeapYear() ? 366 : 365;
		int julianStart = starting_date.getJulianDate();
		int julianEnd = ending_date.getJulianDate();
		int julianSetStart = firstDay.getJulianDate();
		int lastDaySet = julianEnd - julianSetStart;
		int currentDaySet = julianStart;

		BitSet map = new BitSet(daysInYear);

		for (int passSet = 0; passSet < 3; passSet++) {
			for (calitem ci : (Collection<calitem>) calitems) {
				int iType = ci.getType();

				// If a specific type is requested skip items that are not of
				// that type.
				if (item_type_id > 0 && item_type_id != ci.item_type_id) {
					continue;
				}

				// One time events are handled in the first pass, specific
				// date events in the second and recurring events in the last.
				if (iType == 3) {
					if (passSet != 0) {
						continue;
					}
				} else if (iType == 4) {
					if (passSet != 1) {
						continue;
					}
				} else if (iType == 0 || iType == 1 || iType == 2) {
					if (passSet != 2) {
						continue;
					}
				}

				// If this is not to be displayed then don't
				// let it be added to the list or used to show
				// the busy area on the miniMonthCalendar
				viewFormatter.setItem(ci);
				if (!viewFormatter.isDisplayed()) {
					continue;
				}

				// Get this item added/merged into the map.
				boolean changedItemsInMap = false;
				switch (iType) {
				case 3:
					changedItemsInMap = processOneTimeEvent(map, ci,
							julianSetStart, currentDaySet, julianEnd);
					break;

				case 4:
					changedItemsInMap = processSpecificEvent(map, ci,
							julianSetStart, currentDaySet, julianEnd);
					break;

				default:
					changedItemsInMap = processRecurringEvent(map, ci,
							julianSetStart, currentDaySet, julianEnd);
				}

				if (changedItemsInMap) {
					// Move the start of the search to the first day
					// that is not yet marked.
					currentDaySet = map
							.nextClearBit(currentDaySet - julianSetStart);
					// Every day in the range is marked, nothing left to do
					if (currentDaySet < 0 || currentDaySet > lastDaySet) {
						return map;
					}
					currentDaySet += julianSetStart;
				}
			}
		} // END passSet

		return map;
	} // getOccurrenceMap

	private static boolean processOneTimeEvent(BitSet map, calitem ci,
			int julianSetStart, int currentDaySet, int julianEnd) {
		int ojulianStart = ci.starting_date.getJulianDate();
		int ojulianEnd = ci.ending_date.getJulianDate();

		// If we don't occur during this time frame
		// don't do risky calculations
		if (!NumericRangeChecker.doesRangeTouch(ojulianStart, ojulianEnd,
				currentDaySet, julianEnd))
			return false;

		// Truncate start and end into range
		if (ojulianStart <= currentDaySet)
			ojulianStart = currentDaySet;
		if (ojulianEnd > julianEnd)
			ojulianEnd = julianEnd;

		// Convert to offsets from the start of the bit set.
		ojulianStart -= julianSetStart;
		ojulianEnd -= julianSetStart;

		for (int i = ojulianStart; i <= ojulianEnd; i++) {
			map.set(i);
		}
		return true;
	}

	private static boolean processSpecificEvent(BitSet map, calitem ci,
			int julianSetStart, int currentDaySet, int julianEnd) {
		boolean changed = false;

		if (ci.exceptions != null) {
			int dates[] = StringUtil.crackIntList(ci.exceptions);
			for (int i = 0; dates != null && i < dates.length; i++) {
				if (dates[i] >= currentDaySet && dates[i] <= julianEnd) {
					map.set(dates[i] - julianSetStart);
					changed = true;
				}
			}
		}
		return changed;
	}

	private static boolean processRecurringEvent(BitSet map, calitem ci,
			int julianSetStart, int currentDaySet, int julianEnd) {
		long ojulianStart = ci.starting_date == null ? Integer.MIN_VALUE
				: ci.starting_date.getJulianDate();
		long ojulianEnd = ci.ending_date == null ? Integer.MAX_VALUE
				: ci.ending_date.getJulianDate();

		// Makes the following code easier to read
		boolean inserted = false;

		// If we don't occur during this time frame
		// don't do risky calculations, but items without
		// any dates are always processed.
		if ((ci.starting_date != null || ci.ending_date != null)
				&& !NumericRangeChecker.doesRangeTouch(ojulianStart,
						ojulianEnd, currentDaySet, julianEnd)) {
			return false;
		}

		// Truncate start and end into range
		int oStart = ci.starting_date == null ? currentDaySet
				: (ci.starting_date.getJulianDate() > currentDaySet ? ci.starting_date
						.getJulianDate()
						: currentDaySet);
		int oEnd = ci.ending_date == null ? julianEnd
				: (ci.ending_date.getJulianDate() < julianEnd ? ci.ending_date
						.getJulianDate()
						: julianEnd);

		SaneDate sd = new SaneDate();

		for (int i = oStart; i <= oEnd; i++) {
			if (map.get(i - julianSetStart))
				continue;
			sd.setDate(i);
			if (!ci.occursOn(sd)) {
				continue;
			}

			map.set(i - julianSetStart);
			inserted = true;

			// For weekly events also mark the same weekday in the
			// following weeks where the event occurs.
			if (ci.getType() != 0) {
				continue;
			}
			for (int j = i + 7; j <= oEnd; j += 7) {
				sd.add(7);
				if (!map.get(j - julianSetStart) && ci.occursOn(sd)) {
					map.set(j - julianSetStart);
				}
			}
		}
		return inserted;
	}

	/**
	 * Returns a miniature month calendar as an HTML table for the month the
	 * date is in. Days with a bit set in selectedDays are highlighted.
	 * 
	 * @param calDate
	 *            Date in the month to display.
	 * @param today
	 *            julian value for today.
	 * @param hideYearForCurrentYear
	 *            if false then the year is displayed in the title, if true it
	 *            is left out.
	 * @param selectedDays
	 *            BitSet that has a bit set for any day with an event, as an
	 *            offset from the first day of the year of calDate.
	 * @param extraArgs
	 *            Extra arguments that are appended to the link URLs.
	 * @param curLocale
	 *            Locale used for captions, names and the start of the week.
	 * @return HTML TABLE representing the calendar for the date passed in.
	 */

	public static String getMonthCalendar(SaneDate calDate, int today,
			boolean hideYearForCurrentYear, BitSet selectedDays,
			String extraArgs, Locale curLocale) {
		SaneDate d2 = new SaneDate();

		// First day in year for this calendar
		d2.setDate(calDate.getJulianDate());
		d2.setMonth(1);
		d2.setDay(1);
		int firstDayInYear = d2.getJulianDate();

		// desired month to display
		int currentMonth = calDate.getMonth();

		// Set up for how weeks start (sunday or monday based on country)
		int sow = SaneDate.getStartDow(curLocale);

		ResourceBundle rb = ResourceBundle.getBundle("captions", curLocale);

		// What day of the week is the end,
		// watch for -1 (all values from dow
		// are 1 based)
		int eow = sow - 1;
		if (eow == 0)
			eow = 7;

		StringBuffer sb = new StringBuffer(1024);
		MHBuffer tbuf = new MHBuffer(256);

		// move to the first day of the month
		d2 = (SaneDate) calDate.clone();
		d2.setLocale(curLocale);

		d2.subtract(d2.getDay() - 1);

		SaneDate tsd = (SaneDate) d2.clone();

		tsd.resetToStartDow();
		tbuf.append(rb.getString("TinyMonthTitle"));
		tbuf.replace("{0}",
				d2.toLongString(rb.getString("TinyMonthDateFormat"), curLocale));

		sb.append("<TABLE summary=\"").append(tbuf.toString())
				.append("\" Class=MHTM>");

		sb
				.append(
						"<TR><TH Align=Center Class=MHTMHead COLSPAN=7><A Class=MHTMTitle HREF=\"ViewCal.html?month=")
				.append(d2.getMonth()).append("&amp;year=").append(
						d2.getYear()).append(extraArgs).append("\" TITLE=\"")
				.append(tbuf.toString()).append("\">").append(
						d2.getCMonth(curLocale));

		if (!hideYearForCurrentYear)
			sb.append(" - ").append(d2.getYear());

		sb.append("</A></TH></TR>\n");

		// Display the Days of the week using the one letter abbreviations
		sb.append("<TR>");

		// Put the correct starting day of the week into an SD
		SaneDate sdDOW = new SaneDate();
		sdDOW.setLocale(curLocale); // Custom based on country
		sdDOW.resetToStartDow();

		// Compare DOW[0] with DOW[1] to see if they are ambiguous, if they are
		// use the last letter when displaying it, otherwise use the first.
		boolean useFirstLetter = true;
		char ch = sdDOW.getCDOW().charAt(0);
		sdDOW.add(1);
		if (ch == sdDOW.getCDOW().charAt(0))
			useFirstLetter = false;
		sdDOW.add(-1); // Reset back to starting dow

		for (int i = 0; i < 7; ++i) {
			String curDay = sdDOW.getCDOW();

			if (useFirstLetter) {
				sb.append("<TD>").append(curDay.charAt(0)).append("</TD>");
			} else {
				sb.append("<TD>").append(curDay.charAt(curDay.length() - 1))
						.append("</TD>");
			}
			sdDOW.add(1);
		}
		sb.append("</TR>");

		// //////////////////////////////////////////////////////
		// Put empty columns in as needed to get the
		// days of week all set.
		// //////////////////////////////////////////////////////
		if (d2.getDOW() != sow) {
			sb.append("<TR>");

			// Put blank TD's in until the first day of the month
			int count = sow;
			while (count != d2.getDOW()) {
				sb.append("<TD>&nbsp;</TD>");
				if (++count > 7)
					count = 1;
			}
		}

		// //////////////////////////////////////////////////////
		// Display each day (with date) for the month
		// //////////////////////////////////////////////////////
		int count = 0;
		String strDayName = WebApp.getDayViewName();
		while (d2.getMonth() == currentMonth) {
			int currJulian = d2.getJulianDate();

			// Start a new row at the start of each week
			if (d2.getDOW() == sow)
				sb.append("<TR>");
			++count;
			sb.append("<TD CLASS=\"MHTM");

			// If there is an event on this day
			// we will highlight the cell.
			if (selectedDays.get(currJulian - firstDayInYear))
				sb.append("SEL");

			// If this is today then we will flag it as
			// today with extra highlight.
			if (currJulian == today)
				sb.append("Today");

			sb.append("\"><A Class=MHTM");

			// If there is a event on this day
			// highlight the anchor
			if (selectedDays.get(currJulian - firstDayInYear))
				sb.append("SEL");

			sb.append(" HREF=\"").append(strDayName).append("?span=1&amp;start=")
					.append(currJulian).append(extraArgs)
					.append("\">").append(d2.getDay()).append("</A></TD>");

			// Close the row at the end of each week
			if (d2.getDOW() == eow) {
				count = 0;
				sb.append("</TR>");
			}
			d2.add(1);
		}

		// If the month didn't end on the last day of a week
		// the last row is still open.
		if (d2.getDOW() != sow) {
			// Pad the end of the table out so it looks
			// good if last week isn't eow.
			for (int i = count; i < 7; i++) {
				sb.append("<TD>&nbsp;</TD>");
			}

			sb.append("</TR>");
		}
		sb.append("</TABLE>");

		return sb.toString();
	}

}
