package com.MilaTor.numeric;

public interface IntegerKeyObject
	{
	/**
	 * Returns an integer value that acts
	 *  as a key for the actual data in this object.
	 *  @return A key value that matches this data.
	 */
	int getKey();

	/**
	 * @see java.lang.Object#toString
	 */
	String toString();
	}
