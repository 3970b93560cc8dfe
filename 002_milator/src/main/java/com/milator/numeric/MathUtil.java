package com.MilaTor.numeric;

/**
 * Miscellaneous math helpers.
 */
public class MathUtil
{

	private MathUtil()
	{
	}

	/**
	 * Returns the minimum value in this list.
	 * 
	 * @param values
	 *            List to check for the minimum value.
	 * @return The minimum value in this list.
	 */
	public static final int min(int... values)
	{
		int minimum = values[0];
		for(int loop = 1; loop < values.length; loop++)
		{
			if(values[loop] < minimum)
				minimum = values[loop];
		}
		return minimum;
	}

	/**
	 * Returns the maximum value in this list.
	 * 
	 * @param values
	 *            List to check for the maximum value.
	 * @return The maximum value in this list.
	 */
	public static final int max(int... values)
	{
		int maximum = values[0];
		for(int loop = 1; loop < values.length; loop++)
		{
			if(values[loop] > maximum)
				maximum = values[loop];
		}
		return maximum;
	}
}
