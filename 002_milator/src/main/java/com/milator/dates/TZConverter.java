package com.MilaTor.dates;

import com.MilaTor.times.TimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts the date and time of an event, given in the time zone the event
 * was entered in, to the time zone of the person viewing it.
 * <p>
 * After convertTime() the converted date, the converted time (formatted for
 * the locale, or as a 24 hour HHMM time when military is set), the number of
 * days the date moved (the offset) and the seconds past midnight of the
 * converted time can be read. When both zones have the same rules nothing is
 * converted and the time string is handed back as it was given, unless
 * conversion is forced (e.g. to re-format the time for another locale).
 */
public class TZConverter {
	private TimeZone tzTarget;
	private Locale lc;
	private boolean bMilitary = false;
	private boolean bForceConversion = false;

	private SaneDate sdResult = null;
	private String sTime = null;
	private int iOffset = 0;
	private int iSeconds = 0;

	/**
	 * Converts to the default time zone, formatting for the default locale.
	 */
	public TZConverter() {
		this(TimeZone.getDefault(), Locale.getDefault());
	}

	/**
	 * @param target the time zone to convert to
	 * @param lc the locale to format the converted time for
	 */
	public TZConverter(TimeZone target, Locale lc) {
		setTimeZone(target);
		setLocale(lc);
	}

	/** @param target the time zone to convert to */
	public void setTimeZone(TimeZone target) {
		tzTarget = (target == null) ? TimeZone.getDefault() : target;
	}

	/** @param lc the locale to format the converted time for */
	public void setLocale(Locale lc) {
		this.lc = (lc == null) ? Locale.getDefault() : lc;
	}

	/** @param b true to return 24 hour (HHMM) times */
	public void setMilitary(boolean b) { bMilitary = b; }

	/** @param b true to convert (and re-format) even when the zones have the same rules */
	public void setForceConversion(boolean b) { bForceConversion = b; }

	/**
	 * Converts a date and time from the zone with the given ID.
	 * @see #convertTime(SaneDate, String, TimeZone)
	 */
	public void convertTime(SaneDate date, String time, String fromZoneID) {
		convertTime(date, time, TimeZone.getTimeZone(fromZoneID));
	}//end-convertTime(SaneDate, String, String)

	/**
	 * Converts a date and time from the given zone to the target zone.
	 * A null time converts nothing: the date stays and the time stays null.
	 * @param date the date of the event in its own zone
	 * @param time the time of the event, in any form TimeUtils.parseTime(String, Locale) reads
	 * @param fromZone the zone the date and time are in
	 */
	public void convertTime(SaneDate date, String time, TimeZone fromZone) {
		iOffset = 0;
		iSeconds = 0;
		sdResult = (SaneDate)date.clone();
		sdResult.setLocale(lc);
		sTime = time;
		if (time == null) { return; }
		int iMilTime = TimeUtils.parseTime(time, lc);
		if ((!bForceConversion) && tzTarget.hasSameRules(fromZone)) {
			iSeconds = (iMilTime / 100) * 3600 + (iMilTime % 100) * 60;
			return;
		}
		Calendar cal = Calendar.getInstance(fromZone, Locale.US);
		cal.clear();
		cal.set(date.getYear(), date.getMonth()-1, date.getDay(), iMilTime / 100, iMilTime % 100, 0);
		long lInstant = cal.getTimeInMillis();

		Calendar target = Calendar.getInstance(tzTarget, Locale.US);
		target.setTimeInMillis(lInstant);
		int iJulian = SaneDate.stdToJulianConversion(target.get(Calendar.YEAR),
				target.get(Calendar.MONTH)+1, target.get(Calendar.DAY_OF_MONTH));
		iOffset = iJulian - date.getJulianDate();
		sdResult = new SaneDate(iJulian);
		sdResult.setLocale(lc);
		int iHour = target.get(Calendar.HOUR_OF_DAY);
		int iMinute = target.get(Calendar.MINUTE);
		iSeconds = iHour * 3600 + iMinute * 60 + target.get(Calendar.SECOND);
		sTime = formatTime(iHour * 100 + iMinute);
	}//end-convertTime(SaneDate, String, TimeZone)

	private String formatTime(int iMilTime) {
		if (bMilitary) {
			return TimeUtils.militaryTimeToFormatted(iMilTime, null, null);
		}
		Calendar cal = Calendar.getInstance(lc);
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, iMilTime / 100);
		cal.set(Calendar.MINUTE, iMilTime % 100);
		return DateFormat.getTimeInstance(DateFormat.SHORT, lc).format(cal.getTime());
	}//end-formatTime(int)

	/** @return the converted date */
	public SaneDate getDate() { return sdResult; }

	/** @return the converted time, or null if no time was converted */
	public String getTimeString() { return sTime; }

	/** @return the number of days the date moved in the conversion (e.g. -1, 0 or 1) */
	public int getOffset() { return iOffset; }

	/** @return the seconds past midnight of the converted time */
	public int getSeconds() { return iSeconds; }

}//end-TZConverter
