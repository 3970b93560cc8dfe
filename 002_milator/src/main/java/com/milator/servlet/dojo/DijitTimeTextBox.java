/*
 * Wraps a Dojo time text box whose values use the T-prefixed HH:mm:ss form matched by
 * DIJIT_TIMEFORMAT_REGEX. Input times go through TimeUtils.parseTime, whose result the code splits
 * as hours times 100 plus minutes; the static helper turns either form into a locale's short time
 * string.
 */
package com.MilaTor.servlet.dojo;

import com.MilaTor.times.TimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DijitTimeTextBox extends DijitInputElement {
	public static final String DIJIT_TIMEFORMAT_REGEX = "^T([0-1]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$";

	/**
	 *	Constructor
	 */
	public DijitTimeTextBox(String value,Locale lc) {
		setDojoType("dijit.form.TimeTextBox");
		setLocale(lc);
		if(value != null) {
			int nValue = TimeUtils.parseTime(value);
			// Example: 930 gives nHH 9 and nMM 30, padded to T09:30:00; seconds are always zero.
			int nHH = nValue / 100;
			int nMM = nValue % 100;
			StringBuilder sb = new StringBuilder();
			sb.append('T');
			if(nHH < 10) sb.append('0');
			sb.append(nHH).append(':');
			if(nMM < 10) sb.append('0');
			sb.append(nMM).append(":00");
			setCurrentValue(sb.toString());
		}
	}

	/**
	 *	Set the visible and clickable increments (in minutes)
	 */
	public void setIncrement(int visibleMins,int clickableMins) {
		// Minutes split into hours and minutes: 90 visible minutes gives T01:30:00.
		String sVisibleIncrement = String.format("T%1$02d:%2$02d:00",visibleMins / 60,visibleMins % 60);
		String sClickableIncrement = String.format("T%1$02d:%2$02d:00",clickableMins / 60,clickableMins % 60);
		setAttribute("constraints",String.format("{ clickableIncrement:'%1$s', visibleIncrement:'%2$s'}",sClickableIncrement,sVisibleIncrement));
	}

	/**
	 *	Set the 24Hour mode
	 */
	public void set24Hour(boolean b24Hour) {
		if(b24Hour) {
			setAttribute("constraints","{timePattern:'HHmm'}");
		} else {
			setAttribute("constraints",null);
		}
	}

	/**
	 *	Get the Localized string for a time
	 *	@param sValue The value to convert (required)
	 * 	@param lc The Local (Optional
	 */
	public static String toLocalizedTimeString(String sValue,Locale lc) {
		if(sValue == null) {
			return null;
		}
		int nValue;
		// A leading T is stripped so both the dijit form and plain times parse; an empty string
		// throws at charAt.
		if(sValue.charAt(0) == 'T') {
			nValue = TimeUtils.parseTime(sValue.substring(1));
		} else {
			nValue = TimeUtils.parseTime(sValue);
		}
		int nHH = nValue / 100;
		int nMM = nValue % 100;
		// Format it
		DateFormat dfmt = DateFormat.getTimeInstance(DateFormat.SHORT,lc);
		// Only the time fields are set; the date stays the current one, which the time format does
		// not show.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,nHH);
		cal.set(Calendar.MINUTE,nMM);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		return dfmt.format(cal.getTime());
	}
}
