/*
 * Builds a Dojo date text box, seeding its value from ic.toString(10) and prompting with the
 * locale's date format in lower case.
 */
package com.MilaTor.servlet.dojo;

import com.MilaTor.dates.SaneDate;

import java.util.Locale;

public class DijitDateTextBox extends DijitInputElement {

	/**
	 *	Constructor
	 */
	public DijitDateTextBox(SaneDate ic,Locale lc) {
		setDojoType("dijit.form.DateTextBox");
		setStyle("width: 8em;");
		setLocale(lc);
		if(ic != null) {
			setCurrentValue(ic.toString(10));
		}
		setAttribute("promptMessage",SaneDate.getFormatString(lc).toLowerCase());
	}
}
