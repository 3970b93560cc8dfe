package com.MilaTor.numeric;

/**
 * Contains methods to check for integer number range overlap or touching.
 */
public class NumericRangeChecker
{

	private NumericRangeChecker()
	{
	}

	/**
	 * Checks to see if two ranges of numbers overlap. The range arrays must be of dimension 2, with [0] being the min and [1] being the max bounds for the respective range.
	 * <p>
	 * This method takes the 2 check ranges, orders them accordingly, then checks to see if the max of the lower range is greater than the min of the higher range.
	 * 
	 * @param from0
	 *            From range min value.
	 * @param from1
	 *            From range max value.
	 * @param to0
	 *            To range min value.
	 * @param to1
	 *            To range max value.
	 * @return True if the ranges overlap.
	 */
	public static boolean doesRangeOverlap(long from0, long from1,
			long to0, long to1)
	{
		long[] from = new long[2];
		long[] to = new long[2];
		from[0] = from0;
		from[1] = from1;
		to[0] = to0;
		to[1] = to1;
		return doesRangeOverlap(from, to);
	}

	/**
	 * Checks to see if two ranges of numbers overlap. The range arrays must be of dimension 2, with [0] being the min and [1] being the max bounds for the respective range.
	 * <p>
	 * This method takes the 2 check ranges, orders them accordingly, then checks to see if the max of the lower range is greater than the min of the higher range.
	 * 
	 * @param from
	 *            range to check
	 * @param to
	 *            range to check
	 * @return True if the ranges overlap.
	 */
	public static boolean doesRangeOverlap(long from[], long to[])
	{
		if(from[0] == to[0])
			return true;
		if(from[0] > to[0])
		{
			long temp[];
			temp = from;
			from = to;
			to = temp;
		}
		return from[1] > to[0];
	}

	/**
	 * Checks to see if two ranges of numbers overlap. The range arrays must be of dimension 2, with [0] being the min and [1] being the max bounds for the respective range.
	 * <p>
	 * This method takes the 2 check ranges, orders them accordingly, then checks to see if the max of the lower range is greater than the min of the higher range.
	 * 
	 * @param from
	 *            range to check
	 * @param to
	 *            range to check
	 * @return True if the ranges overlap.
	 */
	public static boolean doesRangeOverlap(int[] from, int[] to)
	{
		if(from[0] == to[0])
			return true;
		if(from[0] > to[0])
		{
			int temp[];
			temp = from;
			from = to;
			to = temp;
		}
		return from[1] > to[0];
	}

	/**
	 * Checks to see if the ending of the lower range reaches the beginning of the higher range of two number ranges.
	 * <p>
	 * This method takes the 2 check ranges, orders them accordingly, then checks to see if the max of the lower range is greater than or equal to the min of the higher range.
	 * 
	 * @param from0
	 *            From range min value.
	 * @param from1
	 *            From range max value.
	 * @param to0
	 *            To range min value.
	 * @param to1
	 *            To range max value.
	 * @return True if the ranges touch or overlap.
	 */
	public static boolean doesRangeTouch(long from0, long from1, long to0,
			long to1)
	{
		long[] from = new long[2];
		long[] to = new long[2];
		from[0] = from0;
		from[1] = from1;
		to[0] = to0;
		to[1] = to1;
		return doesRangeTouch(from, to);
	}

	/**
	 * Checks to see if the ending of the lower range reaches the beginning of the higher range of two number ranges.
	 * <p>
	 * This method takes the 2 check ranges, orders them accordingly, then checks to see if the max of the lower range is greater than or equal to the min of the higher range.
	 * 
	 * @param from
	 *            range to check
	 * @param to
	 *            range to check
	 * @return True if the ranges touch or overlap.
	 */
	public static boolean doesRangeTouch(long[] from, long[] to)
	{
		if(from[0] == to[0])
			return true;
		if(from[0] > to[0])
		{
			long temp[];
			temp = from;
			from = to;
			to = temp;
		}
		return from[1] >= to[0];
	}
}
