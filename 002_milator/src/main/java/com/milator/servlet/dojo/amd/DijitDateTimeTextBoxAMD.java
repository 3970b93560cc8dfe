package com.MilaTor.servlet.dojo.amd;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is a DOJO specific date and time selection function. The class takes the time as milliseconds and provides functions
 * to display the time selector properly.
 */
public class DijitDateTimeTextBoxAMD extends DijitInputElementAMD {
    private String getFormattedDate(final long v, final TimeZone timeZone) {
        // yyyy-MM-ddTHH:mm[:ss]
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        sdf.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return sdf.format(new Date(v));
    }

    /**
     * Create a new date and time selection object.
     * 
     * @param tmNow
     *            The time to display in milliseconds; values of zero or less leave the box empty.
     * @param timeZone
     *            The time zone used for formatting, or null for the default time zone.
     * @param loc
     *            This is the locale that we use.
     */
    public DijitDateTimeTextBoxAMD(final long tmNow, final TimeZone timeZone, final Locale loc) {
        setDojoType("dijit/form/DateTimeTextBox");
        setStyle("width: 16em;");
        setLocale(loc);
        if (tmNow > 0) {
            setCurrentValue(getFormattedDate(tmNow, timeZone));
        }
    }
}
