package com.MilaTor.json;

import java.util.Comparator;

import org.json.JSONObject;

//==================================================================================================================
/**
 * class to compare JSONObjects to enable sorting them in arrays
 *
 */
public class JSONObjectComparator implements Comparator<JSONObject>
{
private String compareField;
private String compareFields[];
private JSONObjectComparator()
	{
	super();
	}
	/**
	 * instantiates class to compare a single field
	 * @param field field name
	 */
public JSONObjectComparator(String field)
	{ this.compareField = field; }
	/**
	 * instantiates class to compare a multiple fields
	 * @param fieldList
	 */
public JSONObjectComparator(String...fieldList)
	{
	super();
	compareFields = new String[fieldList.length];
	for (int i = 0; i < fieldList.length; ++i)
		{ compareFields[i] = fieldList[i]; }
	}
	/**
	 * When field values are identical in both A & B this method returns 0.
	 * When field values differ this method returns less than 0 when the value of A is less than B.
	 * When field values differ this method returns greater than 0 when the value of A is greater than B.
	 * A and B are the input parameters to the method.
	 * @param A JSONObject
	 * @param B JSONObject
	 * @return int lt | eq | gt 0
	 */
public int compare(JSONObject A, JSONObject B)
	{
	int retVal = 0;
	if (compareFields != null)
		{
		for (String compareField : compareFields)
			{
			retVal = internalCompare(compareField, A, B);
			if (retVal != 0)
				{ break; }
			}
		}
	else
		{ retVal = internalCompare(compareField, A, B); }
	return retVal;
	}
private int internalCompare(String compareField, JSONObject A, JSONObject B)
	{
	int retVal = 0;
	if (!B.has(compareField))
		{ retVal = A.has(compareField) ? 1 : 0; }
	else if (!A.has(compareField))
		{ retVal = -1; }
	else
		{
		Object valA = A.get(compareField);
		Object valB = B.get(compareField);
		if ((valA instanceof Comparable) && (valB instanceof Comparable) && valA.getClass().equals(valB.getClass()))
			{ retVal = ((Comparable) valA).compareTo(valB); }
		else if ((valA instanceof Number) && (valB instanceof Number))
			{ retVal = Double.compare(((Number) valA).doubleValue(), ((Number) valB).doubleValue()); }
		else if ((valA instanceof Comparable) && (valB instanceof Comparable))
			{ retVal = (valA instanceof Number ? "" : valA.getClass().getName()).compareTo(valB instanceof Number ? "" : valB.getClass().getName()); }
		else
			{ System.err.println("Warn: JSONObject compare on field that doesn't implement comparable! A.Class=" + A.getClass().getName()); }
		}
	return retVal;
	}
}
//==================================================================================================================
//eof
