package com.MilaTor.util;

/**
* This class is used to perform computations or calculations on number ranges.
*/
public class NumberRange {
	private NumberRange() { } // prevent instantiation

	/**
	* Calculates whether or not the number range defined in range1 and the
	* number rang in range2 overlap. Two ranges when they overlap when any part
	* of one range falls within the bounds of the other and vice versa.
	*
	* @param range1 The first range of numbers. Element 0 of this array is the
	*	beginning of the range, Element 1 of this array is the end of the range.
	*	Numeric type of this array is long.
	* @param range2 The second range of numbers. Element 0 of this array is the
	*	beginning of the range, Element 1 of this array is the end of the range.
	*	This format and type of this array matches the parameter format of
	*	range1.
	* @return Returns true if any number in the range defined by range1 is an
	*	element of the range defined in range2. Returns false otherwise.
	*/
	public static boolean doesRangeOverlap(long[] range1, long[] range2) {
		boolean bOverlap=false;

		if(range1[0]==range2[0]) { bOverlap=true; } // Identical start ranges?
		else if(range1[0]>range2[0]) { // If range 1 starts after range 2...
			long[] lTmp=range1;
			range1=range2;
			range2=lTmp;
		}

		if(range1[1]>=range2[0]) { bOverlap=true; }

		return bOverlap;
	}
	/**
	* Calculates whether or not the number range defined in range1 and the
	* number rang in range2 overlap. Two ranges when they overlap when any part
	* of one range falls within the bounds of the other and vice versa.
	*
	* @param range1 The first range of numbers. Element 0 of this array is the
	*	beginning of the range, Element 1 of this array is the end of the range.
	*	Numeric type of this array is integer.
	* @param range2 The second range of numbers. Element 0 of this array is the
	*	beginning of the range, Element 1 of this array is the end of the range.
	*	This format and type of this array matches the parameter format of
	*	range1.
	* @return Returns true if any number in the range defined by range1 is an
	*	element of the range defined in range2. Returns false otherwise.
	*/
	public static boolean doesRangeOverlap(int[] range1, int[] range2) {
		boolean bOverlap=false;

		if(range1[0]==range2[0]) { bOverlap=true; } // Identical start ranges?
		else if(range1[0]>range2[0]) { // If range 1 starts after range 2...
			int[] lTmp=range1;
			range1=range2;
			range2=lTmp;
		}

		if(range1[1]>=range2[0]) { bOverlap=true; }

		return bOverlap;
	}

	/**
	* Determines how many numbers overlap between range1 and range2, counting
	* both ends of each range. If the result is zero, then the two ranges have
	* no overlap. If the result is 1, the ranges share a single number.
	*
	* @param range1 The first range to check. The same format as
	*	doesRangeOverlap applies to this value.
	* @param range2 The second range to check. The same format as
	*	doesRangeOverlap applies to this value.
	* @return Returns the number of values the two ranges have in common.
	*/
	public static int getOverlap(int[] range1, int[] range2) {
		int start=(range1[0]>range2[0])?(range1[0]):(range2[0]);
		int end=(range1[1]<range2[1])?(range1[1]):(range2[1]);

		// This -is- correct. If the start==end means 1 object is overlapped.
		if(end>=start) { return (end-start+1); }
		else { return 0; }
	}

	/**
	* Determines how many numbers overlap between range1 and range2, counting
	* both ends of each range. If the result is zero, then the two ranges have
	* no overlap. If the result is 1, the ranges share a single number.
	*
	* @param range1 The first range to check. The same format as
	*	doesRangeOverlap applies to this value.
	* @param range2 The second range to check. The same format as
	*	doesRangeOverlap applies to this value.
	* @return Returns the number of values the two ranges have in common.
	*/
	public static long getOverlap(long[] range1, long[] range2) {
		long start=(range1[0]>range2[0])?(range1[0]):(range2[0]);
		long end=(range1[1]<range2[1])?(range1[1]):(range2[1]);

		// This -is- correct. If the start==end means 1 object is overlapped.
		if(end>=start) { return (end-start+1); }
		else { return 0; }
	}
}
