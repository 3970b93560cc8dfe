package com.MilaTor.dates;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import com.milator.testsupport.TestDates;

/**
 * The week an event date falls in (ViewWeek, ViewDay, the month and year views) across the turn of the year,
 * in a locale whose weeks start on Monday (the week views' tests run in the US locale, mid-year), and the year of a
 * date entered with two digits.
 */
public class SDWeekTest {

    private static SaneDate date(int y, int m, int d, Locale lc) {
        SaneDate sd = new SaneDate(y, m, d);
        sd.setLocale(lc);
        return sd;
    }

    @Test
    public void lateDecemberDateCanBeInWeekOneOfTheNextYear() {
        // UK weeks start on Monday and week 1 holds at least 4 days of the year
        int y = TestDates.yearLike(2014);   // Tuesday 30 December
        SDWeek wk = date(y, 12, 30, Locale.UK).getWeek();
        assertEquals(y + 1, wk.year);
        assertEquals(1, wk.weekNumber);
        assertEquals(new SaneDate(y, 12, 29), wk.getStartDate());
    }

    @Test
    public void earlyJanuaryDateBeforeWeekOneIsInTheLastWeekOfThePreviousYear() {
        // Friday 1 January: week 1 starts on Monday the 4th, and the year before has 53 weeks
        int y = TestDates.yearLike(2021);
        SDWeek wk = date(y, 1, 2, Locale.UK).getWeek();
        assertEquals(y - 1, wk.year);
        assertEquals(53, wk.weekNumber);
        assertEquals(new SaneDate(y - 1, 12, 28), wk.getStartDate());
    }

    @Test
    public void twoDigitYearOfAnEnteredDateIsIn2000sBelow80AndIn1900sFrom80() throws Exception {
        assertEquals(1985, new SaneDate("12/31/85", Locale.US).getYear());
        assertEquals(2079, new SaneDate("12/31/79", Locale.US).getYear());
    }
}
