/*
 * Configures a Dojo number spinner; decimals, minimum and maximum are kept in fields and written
 * into the constraints attribute only when toString renders it.
 */
package com.MilaTor.servlet.dojo;

import java.util.Locale;

public class DijitNumberSpinner extends DijitInputElement {
	private int nDeciPlaces = 0;
	private int maxValue = 1000;
	private int minValue = 0;

	/**
	 *	Constructor
	 */
	public DijitNumberSpinner(String sValue,Locale lc) {
		setDojoType("dijit.form.NumberSpinner");
		setLocale(lc);
		if(sValue != null) {
			setCurrentValue(sValue);
		}
	}

	/**
	 *	Set the decimal places
	 */
	public void setDecimals(int maxDecimals) {
		nDeciPlaces = maxDecimals;
	}

	/**
	 *	Set the Maximum value
	 */
	public void setMaxValue(int max) {
		maxValue = max;
		// Digit count of the maximum: max 1000 gives log10 3, so nSize 4, maxlength 4 and width
		// 4*1.2+1 = 5.8em.
		int nSize = (int)(Math.log10(Math.abs(max)) + 1);
		setAttribute("maxlength",Integer.toString(nSize));
		setAttribute("style","font-size: 1.2em; width: "+((double)nSize * 1.2 + 1.0)+"em;");
	}

	/**
	 *	Set the Minimum value
	 */
	public void setMinValue(int min) {
		minValue = min;
	}

	/**
	 *	Set the delta
	 */
	public void setDelta(int size) {
		setAttribute("smallDelta",Integer.toString(size));
	}

	@Override
	public String toString() {
		// Built here so the setters may be called in any order before rendering.
		setAttribute("constraints","{max:"+maxValue+",min:"+minValue+",places:"+nDeciPlaces+"}");
		return super.toString();
	}
}
