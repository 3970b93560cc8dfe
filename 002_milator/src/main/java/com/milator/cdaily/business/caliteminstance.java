package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.NumericRangeChecker;

/**
 * Class to contain calitem along with date and start/end time.
 * Allows calitem to internally keep track of creation dates,
 * whereas wrapper class represents a date-instance of the calitem.
 *
 */
public class caliteminstance implements Comparable<Object> {
    private calitem ciInstance;
    private final long lStartTime;           // event start time
    private final long lEndTime;             // event end time
    private final int iStartDate;        // day event starts
    private final int iEndDate;          // day event ends

    public caliteminstance(calitem ci,long lStart, long lEnd, int iStart, int iEnd) {
        ciInstance = ci;
        if (lStart > lEnd) {
            throw new IllegalStateException("cal_item_id="+ci.cal_item_id + " description: " + ci.description + " lStart>lEnd!");
        }
        lStartTime = lStart;
        lEndTime = lEnd;
        iStartDate = iStart;
        iEndDate = iEnd;
    }


    /**
     * get the calendar item object this date/start/end-date
     * instance of this class represents
     */
    public calitem getEvent() {
        return ciInstance;
    }

    /**
     * get the starting time of this event instance
     */
    public long getStart() {
        return lStartTime;
    }

    /**
     * get the ending time of this event instance
     */
    public long getEnd() {
        return lEndTime;
    }

    /**
     * get the starting date of this event instance
     */
    public SaneDate getStartDate() {
        return new SaneDate(iStartDate);
    }

    /**
     * get the ending date of this event instance
     */
    public SaneDate getEndDate() {
        return new SaneDate(iEndDate);
    }
    
    /**
     * returns the duration from the start and end time of the 
     * event instance
     */
    public long getDuration() {
    	return lEndTime-lStartTime;
    }

    /**
     * tests for equality between this event instance
     * and the one passed in as an object.  Returns
     * true when object passed in is not null,
     * is instance of caliteminstance, has the same
     * calitem instance base, start and end times as
     * this instance.
     *
     * @param other
     * @return true when all these are true
     */
    public boolean equals(Object other) {
        if (!(other instanceof caliteminstance)) return false;
        caliteminstance oi = (caliteminstance)other;
        if (!(this.ciInstance.equals(oi.getEvent())
            && (this.lStartTime == oi.getStart())
            && (this.lEndTime == oi.getEnd()))) return false;

        return true;
    }

    public int hashCode() {
        return ciInstance.hashCode();
    }

    /**
     * comparison for sorting takes place first by start time (ascending)
     * then by duration (descending)
     * @param other
     */
    public int compareTo(Object other) {
        if (other == null) return -1;
        int iRet = 0;
        
        caliteminstance oi = (caliteminstance)other;
        long lDiff = oi.getStart()-lStartTime;
        if (lDiff == 0) {
        	// two events starting at the same time; sort descending by duration
        	// events with the largest duration sort first
        	lDiff = oi.getDuration() - getDuration();
        	if (lDiff == 0)      { iRet = 0; }
        	else if (lDiff > 0)  { iRet = 1; }
        	else                 { iRet = -1; }
        } else if (lDiff > 0) {
            iRet = -1;
        } else {
            iRet = 1;        // higher start times sort further down
        }
        return iRet;
    }
    
    /**
     * check to see if this instance overlaps another instance
     * @param other
     */
    public boolean overlaps(caliteminstance other) {
    	long[] mine = new long[2];
    	long[] theirs = new long[2];
    	mine[0] = this.lStartTime;
    	mine[1] = this.lEndTime;
    	theirs[0] = other.getStart();
    	theirs[1] = other.getEnd();
    	return NumericRangeChecker.doesRangeOverlap(mine,theirs);
    }
}
