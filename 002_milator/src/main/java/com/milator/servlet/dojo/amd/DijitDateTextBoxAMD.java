package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.dates.SaneDate;

import java.util.Locale;

public class DijitDateTextBoxAMD extends DijitInputElementAMD {
    /**
     * Create a new date selection textbox. The default box only takes the date of the object.
     * 
     * @param date
     *            This is the date that we wish to set into the date box.
     * @param loc
     *            This is the locale that we use.
     */
    public DijitDateTextBoxAMD(final SaneDate date, final Locale loc) {
        setDojoType("dijit/form/DateTextBox");
        setStyle("width: 8em;");
        setLocale(loc);
        if (date != null) {
            setCurrentValue(date.toString(10));
        }
        String s = SaneDate.getFormatString(loc).toLowerCase();
        setDojoProperty("promptMessage", s);
        setAttribute("placeholder", s);
    }
}
