package com.MilaTor.numeric;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of adding ints to a list of ranges.
 *  If an int position extends a range,
 *   no new range is added.
 *   Uses int[][] to show ranges.[0] is low, [1] is high.
 *   Note that the size of the range is not currently
 *    tracked.
 */
public class RangeRecorder
	{
	private List lstValues=new ArrayList();

	/**
	 * Creates an empty recorder.
	 */
	public RangeRecorder()
		{
		}

	/**
	 * Adds this int to an internal list of
	 *  ranges that it is a part of.
	 *  Values are:<p>
	 *  0 == MinRange<br>
	 *  1 == MaxRange
	 *  @param iVal Value to record
	 */
	public void addValue(int iVal)
		{
		// Look for a range that this integer fits.
		// If the int is already in a range, then
		//  we don't add it on.
		// It it extends a range, update the range.
		for(int intLoop=0;intLoop<lstValues.size();++intLoop)
			{
			int[] iaRange=(int[])lstValues.get(intLoop);
			if(iVal>=iaRange[0] && iVal<=iaRange[1])
				{
				return;
				}
			if(iaRange[1]+1==iVal || (long)iaRange[0]-1==iVal)
				{
				iaRange[0]=Math.min(iaRange[0],iVal);
				iaRange[1]=Math.max(iaRange[1],iVal);
				mergeAdjacent(intLoop);
				return;
				}
			}
		// No range was found that the value fit in.
		// Since no value was found, we'll add it.
		int[] iaRange=new int[2];
		iaRange[0]=iVal;
		iaRange[1]=iVal;
		lstValues.add(iaRange);
		}

	/**
	 * Joins the range at this index with a range that it now touches.
	 * @param iIndex Index of the range that was extended
	 */
	private void mergeAdjacent(int iIndex)
		{
		int[] iaRange=(int[])lstValues.get(iIndex);
		for(int intLoop=0;intLoop<lstValues.size();++intLoop)
			{
			int[] iaOther=(int[])lstValues.get(intLoop);
			if(intLoop!=iIndex && ((long)iaOther[1]+1==iaRange[0] || (long)iaOther[0]-1==iaRange[1]))
				{
				iaRange[0]=Math.min(iaRange[0],iaOther[0]);
				iaRange[1]=Math.max(iaRange[1],iaOther[1]);
				lstValues.remove(intLoop);
				return;
				}
			}
		}

	/**
	 * Returns all the ranges in this recorder.
	 * .[0] is low, [1] is high for range segments.
	 * E.g.:[0][0]=1,[0][1]=6,[1][0]=8,[1][1]=12
	 * @return An array of arrays representing the ranges.
	 */
	public int[][] getRanges()
		{
		int [][]iaRanges;
		if(lstValues.isEmpty())
			iaRanges=new int[0][0];
		else
			{
			iaRanges=new int[lstValues.size()][2];
			for(int intLoop=0;intLoop<lstValues.size();++intLoop)
				{
				iaRanges[intLoop]=(int[])lstValues.get(intLoop);
				}
			}
		return iaRanges;
		}
	}
