package com.MilaTor.util;

import java.util.Collection;

/**
 * Static helpers for arrays.
 */
public class ArrayUtils {
	private ArrayUtils() { } // prevent instantiation

	/**
	 * @param c the values
	 * @return the values as an int array, in the collection's iteration order
	 */
	public static int[] toIntArray(Collection<Integer> c) {
		int[] a = new int[c.size()];
		int i = 0;
		for (Integer value : c) { a[i++] = value.intValue(); }
		return a;
	}//end-toIntArray(Collection)

	/**
	 * Joins int arrays: the first one followed by each of the rest, in order.
	 * A null array in the rest adds nothing.
	 * @param first the first array
	 * @param rest the arrays to append
	 * @return a new array holding all the values
	 */
	public static int[] concat(int[] first, int[]... rest) {
		int iLength = first.length;
		for (int[] a : rest) { if (a != null) { iLength += a.length; } }
		int[] result = new int[iLength];
		System.arraycopy(first, 0, result, 0, first.length);
		int iPos = first.length;
		for (int[] a : rest) {
			if (a != null) {
				System.arraycopy(a, 0, result, iPos, a.length);
				iPos += a.length;
			}
		}
		return result;
	}//end-concat(int[], int[]...)

	/**
	 * Looks for a value in an unsorted String array.
	 * @param array the array to search; may be null
	 * @param value the value to look for
	 * @return true if an element equals the value
	 */
	public static boolean search(String[] array, String value) {
		if (array == null) { return false; }
		for (String s : array) {
			if ((s == null) ? (value == null) : s.equals(value)) { return true; }
		}
		return false;
	}//end-search(String[], String)
}//end-ArrayUtils
