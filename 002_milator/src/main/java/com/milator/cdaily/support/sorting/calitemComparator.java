package com.milator.cdaily.support.sorting;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.business.calitem;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts calitem items by start time, then end time, then description. Optionally compares the
 * starting dates first.
 * 
 */
public class calitemComparator implements Comparator<calitem> {
    private int iDate;
    private Locale lc;

    /**
     * Sets the locale used to lower case the descriptions.
     */
    public void setLocale(Locale lc) {
        this.lc = lc;
    }

    /** Default constructor for the class. */
    public calitemComparator() {
        lc = Locale.getDefault();
    }

    /**
     * Creates a comparator for the given date.
     * 
     * @param j
     *            The julian date the times are computed on.
     */
    public calitemComparator(int j) {
        iDate = j;
        lc = Locale.getDefault();
    }

    /** Long value comparison used to return the value. */
    private static int compareLongs(long a, long b) {
        if (a == b)
            return 0;
        if (a > b)
            return 1;
        return -1;
    }

    /** Flag to determine if dates involved should be compared. */
    public boolean compareDates = false;

    /**
     * Flag to put longer items first when the start times are equal.
     */
    public boolean favorLonger;

    /**
     * Compares two calitem entries. When compareDates is set the starting dates are compared
     * first; items without a starting date come first.
     */
    @Override
    public int compare(calitem i1, calitem i2) {
        if (compareDates) {
            int jArg1 = (i1.starting_date == null ? Integer.MIN_VALUE : i1.starting_date.getJulianDate());
            int jArg2 = (i2.starting_date == null ? Integer.MIN_VALUE : i2.starting_date.getJulianDate());
            if (jArg1 < jArg2)
                return -1;
            if (jArg1 > jArg2)
                return 1;
            // same date: compare the times on that date
            if (i1.starting_date == null)
                iDate = (new SaneDate()).getJulianDate();
            else
                iDate = i1.starting_date.getJulianDate();
            return compareTimesOnly(i1, i2);
        } else {
            return compareTimesOnly(i1, i2);
        }

    }

    /**
     * Compares the start times, then the end times, then the descriptions on the current date.
     * 
     */
    public int compareTimesOnly(calitem i1, calitem i2) {
        SaneDate d = new SaneDate(iDate);

        long lArg1 = 0, lArg2 = 0, longRet = 0;

        /* lArg is the start times of the two items. */
        lArg1 = i1.getStartTimeGMT(d);

        // items without a starting time go one day earlier, in ms
        if (i1.starting_time == null)
            lArg1 -= (24 * 60 * 60 * 1000);

        lArg2 = i2.getStartTimeGMT(d);
        if (i2.starting_time == null)
            lArg2 -= (24 * 60 * 60 * 1000);

        longRet = compareLongs(lArg1, lArg2);
        if (longRet == 0) {
            long jEnd1 = i1.getEndTimeGMT(d);
            // type 3 items ending before the date count as ending last
            if (i1.getType() == 3 && i1.ending_date != null && i1.ending_date.getJulianDate() < iDate)
                jEnd1 = Long.MAX_VALUE;

            long jEnd2 = i2.getEndTimeGMT(d);
            if (i2.getType() == 3 && i2.ending_date != null && i2.ending_date.getJulianDate() < iDate)
                jEnd2 = Long.MAX_VALUE;

            if (favorLonger)
                // do the opposite to put the longest first
                longRet = compareLongs(jEnd2, jEnd1);
            else
                longRet = compareLongs(jEnd1, jEnd2);
        }

        /* if they are still tied, compare the descriptions */
        if (longRet == 0)
            longRet = (i1.description.toLowerCase(lc)).compareTo((i2.description.toLowerCase(lc)));

        return (int) longRet;

    }

}
