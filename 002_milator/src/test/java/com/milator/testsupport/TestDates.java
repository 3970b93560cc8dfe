package com.milator.testsupport;

import java.time.LocalDate;
import java.time.Year;

/**
 * Dates for tests, relative to the run date (in this JVM's zone, the embedded server's): years at least two
 * ahead, so that no window of a view (month grid, week, mobile days, the iCal feed from a month back) holds today.
 */
public final class TestDates {

    private TestDates() {
    }

    /** The first year two or more years from now whose days fall on the weekdays of the given year's. */
    public static int yearLike(int year) {
        int y = LocalDate.now().getYear() + 2;
        while (Year.of(y).atDay(1).getDayOfWeek() != Year.of(year).atDay(1).getDayOfWeek()
                || Year.isLeap(y) != Year.isLeap(year)) {
            y++;
        }
        return y;
    }

    /** Easter Sunday of a year (the Gregorian computus, Meeus/Jones/Butcher). */
    public static LocalDate easter(int year) {
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        return LocalDate.of(year, (h + l - 7 * m + 114) / 31, (h + l - 7 * m + 114) % 31 + 1);
    }
}
