/*
 * Converts a time entered in one zone on a given day into the zone the converter was built for.
 * After each conversion the test reads back the time string, the day offset, the resulting date
 * and the seconds since midnight. Military mode makes converted times four-digit 24-hour strings.
 */
package com.MilaTor.dates;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Showing an event in the viewer's time zone (CalendarItemFormatter, CalHelper, ViewItem).
 */
public class TZConverterTest {

    private static TZConverter toLondon() {
        TZConverter tz = new TZConverter(TimeZone.getTimeZone("Europe/London"), Locale.US);
        tz.setMilitary(true);
        return tz;
    }

    @Test
    public void usesTheRulesOfTheEventDateAcrossADaylightSavingChange() {
        TZConverter tz = toLondon();
        // New York moves to daylight time on 2015-03-08; London not until 2015-03-29.
        tz.convertTime(new SaneDate(2015, 3, 7), "9:00 PM", "America/New_York");
        // New York at UTC−5 turns 21:00 into 02:00 UTC, and London is still at UTC+0, so the
        // result is 02:00 on the next day.
        assertEquals("0200", tz.getTimeString());
        assertEquals(1, tz.getOffset());
        assertEquals(new SaneDate(2015, 3, 8), tz.getDate());

        // Uses the `TimeZone` overload; after the change New York is at UTC−4, so 21:00 becomes
        // 01:00 the next day.
        tz.convertTime(new SaneDate(2015, 3, 9), "9:00 PM", TimeZone.getTimeZone("America/New_York"));
        assertEquals("0100", tz.getTimeString());
        assertEquals(1, tz.getOffset());
        assertEquals(new SaneDate(2015, 3, 10), tz.getDate());
        // 01:00 is 3600 seconds after midnight.
        assertEquals(3600, tz.getSeconds());

        // and back a day: 00:30 in London on 2015-07-01 (BST) is 19:30 the day before in New York
        TZConverter ny = new TZConverter(TimeZone.getTimeZone("America/New_York"), Locale.US);
        ny.setMilitary(true);
        ny.convertTime(new SaneDate(2015, 7, 1), "0030", "Europe/London");
        // 00:30 London summer time (UTC+1) is 23:30 UTC, which is 19:30 in New York (UTC−4) on the
        // previous day, so the offset is −1.
        assertEquals("1930", ny.getTimeString());
        assertEquals(-1, ny.getOffset());
    }

    @Test
    public void sameZoneKeepsTheTimeAsEnteredUnlessForced() {
        TZConverter tz = toLondon();
        tz.convertTime(new SaneDate(2015, 3, 7), "9:00 PM", "Europe/London");
        // Without conversion the string is returned as entered, not in military form.
        assertEquals("9:00 PM", tz.getTimeString());
        assertEquals(0, tz.getOffset());

        tz.setForceConversion(true);
        tz.convertTime(new SaneDate(2015, 3, 7), "9:00 PM", "Europe/London");
        // Forcing runs the time through the converter, which gives the 24-hour form.
        assertEquals("2100", tz.getTimeString());
    }
}
