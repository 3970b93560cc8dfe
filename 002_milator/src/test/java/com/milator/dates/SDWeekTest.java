package com.MilaTor.dates;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/**
 * The week an event date falls in (ViewWeek, ViewDay, the month and year views).
 */
public class SDWeekTest {

    private static SaneDate date(int y, int m, int d, Locale lc) {
        SaneDate sd = new SaneDate(y, m, d);
        sd.setLocale(lc);
        return sd;
    }

    @Test
    public void weekOfADateAndBackToItsFirstDay() {
        SDWeek wk = date(2015, 3, 18, Locale.US).getWeek();   // a Wednesday
        assertEquals(2015, wk.year);
        assertEquals(12, wk.weekNumber);
        assertEquals(new SaneDate(2015, 3, 15), wk.getStartDate());   // the Sunday before

        // ViewWeek builds the week from request parameters
        SDWeek fromRequest = new SDWeek(Locale.US);
        fromRequest.year = 2015;
        fromRequest.weekNumber = 12;
        assertEquals(new SaneDate(2015, 3, 15), fromRequest.getStartDate());
    }

    @Test
    public void lateDecemberDateCanBeInWeekOneOfTheNextYear() {
        // UK weeks start on Monday and week 1 holds at least 4 days of the year
        SDWeek wk = date(2014, 12, 30, Locale.UK).getWeek();
        assertEquals(2015, wk.year);
        assertEquals(1, wk.weekNumber);
        assertEquals(new SaneDate(2014, 12, 29), wk.getStartDate());
    }
}
