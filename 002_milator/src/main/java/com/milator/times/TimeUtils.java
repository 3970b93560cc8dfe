package com.MilaTor.times;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.string.StringUtil;

import java.sql.Date;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * Dropdown maker flag that specified the time dropdown to be constructed in
	 * 24 hour format. e.g 1145, 1430 etc vs. 11:45 am and 2:30 pm
	 */
	public static final int DDFLAG_24HOUR = 1;
	/**
	 * Dropdown maker flag that specified the time dropdown should contain a
	 * blank value. e.g If user does not want to select a time
	 */
	public static final int DDFLAG_ADDBLANK = 2;

	/**
	 * Dropdown maker flag that specified the time dropdown should contain for
	 * midnight should default to 2400 rather than "12 AM" or "0000"
	 */
	public static final int DDFLAG_ADD2400 = 4;

	private static final boolean DEBUG = false;

	private static final boolean MULTI_LOCALE_PARSING = false;

	private TimeUtils() {

	}

	/**
	 * Converts a string of the form m/d/y or m-d-y into a java.sql.Date or
	 * <code>null</code> if the string is invalid. Internally uses the
	 * {@link SaneDate} class.
	 *
	 * @param sDate
	 *            The date you want to convert
	 * @return java.sql.Date
	 */
	public static java.sql.Date makeSQLDate(String sDate) {
		return new SaneDate(sDate).getSQLDate();
	}

	/**
	 *
	 * @param sDate
	 *            parameter passed in of the form mm/dd/yyyy or mm-dd-yyyy.
	 * @return Calendar instance; an exception is thrown if the date string is invalid
	 */
	public static Calendar getInstance(String sDate) {
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);

		String sSep = "/";
		if (sDate.indexOf('-') > 0) {
			sSep = "-";
		}
		String sMonth = sDate.substring(0, sDate.indexOf(sSep));
		sDate = sDate.substring(sDate.indexOf(sSep) + 1);
		String sDay = sDate.substring(0, sDate.indexOf(sSep));
		sDate = sDate.substring(sDate.indexOf(sSep) + 1);
		String sYear = sDate;
		cal.set(Integer.parseInt(sYear), (Integer.parseInt(sMonth) - 1),
				Integer.parseInt(sDay), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// forces the non-lenient calendar to validate the fields
		cal.get(Calendar.DAY_OF_MONTH);

		return (cal);
	}

	/**
	 * Converts a passed in military time e.g 1215 or <code>2215</code>, etc and
	 * returns a formatted version of it e.g, 12:15 PM or 10:15 PM.
	 * <p>
	 * Also note both sAM and sPM Strings must either both be not <code>null</code>. Otherwise
	 * the military time is returned (as a string)
	 *
	 * @param iMilTime the military time you want to convert
	 * @param sAM the (upper case, translated) String representing AM. Must be not <code>null</code>
	 * @param sPM the (upper case, translated) String representing PM. Must be not <code>null</code>
	 *
	 */
	public static String militaryTimeToFormatted(int iMilTime, String sAM,
			String sPM) {
		StringBuffer sbDate = new StringBuffer(16);
		String sAMPM = (iMilTime % 2400) < 1200 ? sAM : sPM;
		if (sAMPM == null) {
			if (iMilTime < 1000) {
				sbDate.append('0');
			}
			sbDate.append(iMilTime);
			return (sbDate.toString());
		}
		int hour = iMilTime / 100;
		int minute = iMilTime % 100;
		if (hour == 0) {
			hour = 12;
		} else if (hour > 12) {
			hour -= 12;
		}
		sbDate.append(hour).append(':');
		if (minute < 10) {
			sbDate.append('0');
		}
		sbDate.append(minute).append(' ').append(sAMPM);
		return (sbDate.toString());
	}

	private static Locale[] aLocales = null;

	private static Locale[] getLocalesToTest(Locale lo) {
		if (aLocales == null) {
			return (new Locale[] { lo });
		}
		for (int i = 0; i < aLocales.length; i++) {
			if (aLocales[i].equals(lo)) {
				return (aLocales);
			}
		}
		Locale[] aTemp = new Locale[aLocales.length + 1];
		System.arraycopy(aLocales, 0, aTemp, 0, aLocales.length);
		aTemp[aTemp.length - 1] = lo;
		return (aTemp);
	}

	/**
	 * Converts a string, typically representing a time e.g 12:15 p.m or 2.15
	 * p.m or 1215 pm, etc into military time. e.g 1215 or 2215.
	 */
	public static int parseTime(String sValue, Locale lo) {
		if ((sValue == null) || (sValue.length() == 0)) {
			return (0);
		}
		Locale[] aLocales;
		if (MULTI_LOCALE_PARSING) {
			aLocales = getLocalesToTest(lo);
		} else {
			aLocales = (TimeUtils.aLocales == null) ? new Locale[] { lo }
					: getLocalesToTest(lo);
		}
		for (int i = 0; i < aLocales.length; i++) {
			String[] aAMPM = (new DateFormatSymbols(aLocales[i])).getAmPmStrings();
			if ((aAMPM != null) && aAMPM.length != 0) {
				if (sValue.indexOf(aAMPM[0]) >= 0) {
					sValue = sValue.replaceAll(aAMPM[0], "") + " AM";
					return (internalParseTime(sValue));
				} else if (sValue.indexOf(aAMPM[1]) >= 0) {
					sValue = sValue.replaceAll(aAMPM[1], "") + " PM";
					int iMilTime = internalParseTime(sValue);
					if (iMilTime < 1200) {
						iMilTime += 1200;
					}
					return (iMilTime);
				}
			}
		}
		return (internalParseTime(sValue));
	}

	/**
	 * Converts a string, typically representing a time e.g 12:15 pm or 2.15 pm
	 * or 1215 pm, etc into military time. e.g 1215 or 2215.
	 */
	public static int parseTime(String sValue) {
		return (internalParseTime(sValue));
	}

	private static final int PART_HOUR = 0; // Hour Part
	private static final int PART_MINUTE = 1; // Minute Part

	/**
	 * Internal implementation used by parseTime.
	 */
	private static int internalParseTime(String sValue) {
		if ((sValue == null) || (sValue.length() == 0)) {
			return (0);
		}

		if (Character.isWhitespace(sValue.charAt(0))) {
			// trim whitespace from beginning of the string
			sValue = sValue.trim();
			if (sValue.length() == 0) {
				return (0);
			}
		}
		int[] aWeight = { 1000, 100, 10, 1 };
		if (sValue.charAt(0) == 'T') {
			// strip the leading 'T' of a Thh:mm:ss time
			if (sValue.matches("T\\d\\d:\\d\\d:\\d\\d")) {
				sValue = sValue.substring(1);
			}
		}
		char cType = '\0'; // Ok, none
		char[] aVal = sValue.toCharArray();
		char[] aActual = new char[4];
		int iValid = 0;
		int iHour = 0;
		int iMin = 0;
		for (int i = 0; i < aVal.length; i++) {
			char c = aVal[i];
			if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))) {
				cType = c;
				break;
			}
		}

		for (int i = 0; i < aVal.length; i++) {
			char c = aVal[i];
			if ((c >= '0') && (c <= '9')) {
				if (iValid < 4) {
					aActual[iValid++] = c;
				}
			} else {
				// stop at the second non-digit character
				if (++iMin > 1) {
					break;
				}
			}
		}
		// handle values like 200 which should be 0200 etc.
		if ((iValid == 3) || (iValid == 1)) { // add leading zero,
			System.arraycopy(aActual, 0, aActual, 1, iValid); // shift everything
			aActual[0] = '0';
			iValid++;
		}
		for (int i = 0; i < iValid; i++) {
			iHour += ((aActual[i] - '0') * aWeight[i]);
		}
		if ((cType == 'P') || (cType == 'p')) {
			if (iHour < 1200) {
				iHour += 1200;
			}
		} else if ((cType == 'A') || (cType == 'a')) {
			if (iHour >= 1200) {
				iHour -= 1200;
			}
		}
		if ((iHour > 2400) || ((iHour % 100) >= 60)) // 0092 is considered valid internally but not in 24 hour clock
		{
			iHour = 0;
		}
		return (iHour);
	}

	public static String parseTime(final int iTime) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, (iTime / 100));
		cal.set(Calendar.MINUTE, (iTime % 100));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT,
				Locale.getDefault());
		return (formatter.format(cal.getTime()));
	}

	/**
	 * This method parses a string (e.g form ics file, etc) type string and
	 * returns the equivalent time in milliseconds. If the string is in the form
	 * +xxxx, then the return value is positive.Negative times are delineated by
	 * a starting '-' character.
	 * 
	 * @param sOffset -
	 *            String representing the offset. Must be in the form [-][+/-][0-9]+.
	 * 
	 * @return The number of milliseconds representing the offset
	 */
	public static long timeOffsetToMillis(String sOffset) {
		long lMult = 1l;
		int[] aMinutes = { Constants.SECONDS_HOUR * 10,
				Constants.SECONDS_HOUR, Constants.SECONDS_MINUTE * 10,
				Constants.SECONDS_MINUTE, 10, 1 };
		long lSeconds = 0l;
		if (sOffset.startsWith("-")) {
			lMult = -1l;
		}
		String sTemp = "";
		for (int i = 0; i < sOffset.length(); i++) {
			char cVal = sOffset.charAt(i);
			if (cVal == ':') {
				if (sTemp.length() == 1) {
					sTemp = "0" + sTemp;
				}
			}

			else if (Character.isDigit(cVal)) {
				sTemp += cVal;
			}
		}
		if (sTemp.length() == 1) {
			sTemp = "0" + sTemp;
		}

		for (int i = 0, ilen = sTemp.length(); i < ilen; i++) {
			lSeconds += ((sTemp.charAt(i) - '0') * aMinutes[i]);
		}
		lSeconds *= (lMult * Constants.MILLISECONDS_SECOND);
		return (lSeconds);
	}

	/**
	 * Function that checks the specified boolean condition and throws a runtime
	 * exception if it is <code>false</code>.Used here for unit type testing.
	 * 
	 * @param fCond
	 *            - Boolean condition to test
	 * @param sMsg
	 *            - Error message written in runtime exception if the check
	 *            fails.
	 */
	private static void checkTruth(boolean fCond, String sMsg) {
		if (!fCond) {
			throw (new RuntimeException(sMsg));
		}
	}

	/**
	 * This method returns a DateFormat object that will <em>always</em> format
	 * dates according to the RFC2822 standard. This is effectively the same as
	 * the RFC822 standard, but adds 2 more digits onto the year.
	 * <p>
	 * The two dates that really matter are "d MMM yy" (for RFC822) and
	 * "d MMM yyyy" for RFC2822.
	 * <p>
	 * We use a SimpleDateFormat object and return it.
	 * <p>
	 * Usage:
	 * <PRE>
	 * <code>
	 *   java.util.TimeZone tz = java.util.TimeZone.getTimeZone("America/New_York");
	 *   java.text.DateFormat formatter = TimeUtils.getRFC2822Formatter(tz);
	 *   String sDate = formatter.format(new java.util.Date());
	 * </code>
	 * </PRE>
	 *
	 * @param tza - An optional <code>TimeZone</code> object. It is set on the formatter
	 * when exactly one non-null zone is given.
	 * @return A DateFormat object that generates RFC2822 date's.
	 */
	public static java.text.DateFormat getRFC2822Formatter(TimeZone... tza) {
		DateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",
				Locale.ENGLISH);

		if ((tza.length != 1) || (tza[0] == null)) {
			return (sdf);
		}

		sdf.setTimeZone(tza[0]);
		return (sdf);
	}

	/**
	 * This method returns a DateFormat object that will <em>always</em> format
	 * dates according to the RFC822 standard, using the format
	 * "EEE, d MMM yy HH:mm:ss Z" with a two digit year and the <code>GMT</code>
	 * TimeZone.
	 * 
	 * @return A DateFormat object that follows RFC822 formatting guidelines.
	 */
	public static java.text.DateFormat getRFC822Formatter() {
		DateFormat sdf = new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z",
				Locale.ENGLISH);

		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		return (sdf);
	}

	/**
	 * To remain compatible (mostly) with last version of RSS 2. This is a
	 * convience wrapper around {@link #getRFC2822Formatter(java.util.TimeZone...)
	 * getRFC2822Formatter()} the specific difference being that a NULL
	 * TimeZone object is substituted with GMT.
	 * 
	 * @return A DateFormat object that follows RFC2822 formatting guidelines.
	 */
	public static java.text.DateFormat getRSS2DateFormatter(
			java.util.TimeZone... tza) {
		return (getRFC2822Formatter((tza.length == 0) || (tza[0] == null) ? TimeZone
				.getTimeZone("GMT") : tza[0]));
	}

	/**
	 * This the driving method that actually generates the drop down box. It
	 * generates it a 15 minute intervals based on the value of iInterval, based
	 * on 24 hours. Hence if you want 15 minute intervals iInterval is 15.
	 * Nothing nefarious can happen if the interval is left as 1, although it
	 * will generate a dropdown box with 1440 elements!
	 * 
	 * @param sName -
	 *            Name of drop down
	 * @param sID -
	 *            ID of drop down. By default sID will be = sName
	 * @param sCurrent
	 *            - The "current" value. Can be null and if so will not be used.
	 * @param iInterval -
	 *            The internval between times. Sensible values are 15,20,30, etc.
	 * @param iDDFlags -
	 *            Optional DDFLAG_* Flags
	 */
	public static DropdownMaker getTimeDropdown(String sName, String sID,
			String sCurrent, int iInterval, int iDDFlags, Locale lo) {
		DropdownMaker myDD = new DropdownMaker();
		myDD.setName(sName);
		if (sID != null) {
			myDD.setID(sID);
		}
		if ((iDDFlags & DDFLAG_ADDBLANK) == DDFLAG_ADDBLANK) {
			myDD.addOption("", "");
		}
		int iCurrentTime = Integer.MIN_VALUE;
		String sMatchValue = null;
		if (sCurrent != null) {
			int iTemp = parseTime(sCurrent);
			iCurrentTime = ((iTemp / 100) * 60) + (iTemp % 100); // Current
			// value
			// in
			// minutes.
		}
		if ((iDDFlags & DDFLAG_24HOUR) == DDFLAG_24HOUR) {
			int iMax = (24 * 60)
					+ (((iDDFlags & DDFLAG_ADD2400) == DDFLAG_ADD2400) ? 1
							: 0);
			for (int i = 0; i < iMax; i += iInterval) {
				String sDispVal = StringUtil.padl(
						Integer.toString((i / 60)), 2, '0')
						+ StringUtil.padl(Integer.toString((i % 60)), 2, '0');
				myDD.addOption(sDispVal, sDispVal);
				if (iCurrentTime == i) {
					sMatchValue = sDispVal;
				}
			}

		} else {
			DateFormat tFormatter = DateFormat.getTimeInstance(
					DateFormat.SHORT, lo);
			tFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			int iMax = (24 * 60)
					+ (((iDDFlags & DDFLAG_ADD2400) == DDFLAG_ADD2400) ? 1
							: 0);
			for (int i = 0; i < iMax; i += iInterval) {
				java.util.Date tDate = new java.util.Date((i * 1000) * 60);
				String sDispVal = tFormatter.format(tDate);

				myDD.addOption(i == (24 * 60) ? "2400" : sDispVal, sDispVal);
				if (iCurrentTime == i) {
					sMatchValue = i == (24 * 60) ? "2400" : sDispVal;
				}
			}
		}
		if (sMatchValue != null) {
			myDD.setCurrentValue(sMatchValue);
		}
		return (myDD);
	}

	/**
	 * Main driver to allow testing
	 */
	public static void main(String[] args) {
		String[][] aTests = { { null, "0" }, { "0000", "0" },
				{ "934am", "0934" }, { "11:30 AM", "1130" },
				{ "12:00 AM", "0000" }, { "145", "0145" },
				{ "1:45 AM", "0145" }, { "10:45 PM", "2245" },
				{ "1:45 PM", "1345" }, { "9 45", "0945" }, { "0100", "0100" },
				{ "2335", "2335" }, { "12:35 PM", "1235" },
				{ "8:00 AM", "0800" }, { "1:05:00 PM", "1305" },
				{ "8:45 mm", "0845" }, { "8 am", "0800" }, { "8p", "2000" },
				{ "44:00 AM", null }, { "8:63 AM", null }, };
		for (int i = 0; i < aTests.length; i++) {
			try {
				int iConv = parseTime(aTests[i][0]);
				System.out.println(aTests[i][0] + "=" + iConv);
				if (iConv != Integer.parseInt(aTests[i][1])) {
					System.out.println("**** CONVERT FAILURE. RETURNED VALUE="
							+ iConv + " Expected Value="
							+ Integer.parseInt(aTests[i][1]));
				}
			} catch (Exception ee) {
				System.out.println(ee);
			}
		}
		checkTruth(militaryTimeToFormatted(1233, "AM", "PM").equals("12:33 PM"),
				"1233");
		checkTruth(militaryTimeToFormatted(1133, "AM", "PM").equals("11:33 AM"),
				"1133");
		checkTruth(militaryTimeToFormatted(1533, "AM", "PM").equals("3:33 PM"),
				"1533");
		checkTruth(militaryTimeToFormatted(233, "AM", "PM").equals("2:33 AM"),
				"233");
		checkTruth(militaryTimeToFormatted(233, null, null).equals("0233"),
				"233 military");

	}

}
