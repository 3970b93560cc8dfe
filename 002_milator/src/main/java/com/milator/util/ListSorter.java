package com.MilaTor.util;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
* This class is used to sort a list based on a single instance attribute.
*/
public class ListSorter implements Comparator {
	protected Class classType;
	protected Field sortField;
	protected boolean ascend;
	protected int nullsCompareReturn;

	/**
	* Constructor.
	*
	* @param classType The class type to compare.
	* @param fieldName The name of a public instance variable to use to sort the
	* 	objects.
	* @param ascend Boolean attribute to specify ascending or descending order.
	* 	A value of true implies ascending order.
	* @param nullsFirst Boolean attribute that indicates where nulls will be
	*	sorted. A value of true will cause any null elements that are compared
	*	to non-null elements to return a result that will cause the nulls to
	*	occur at the beginning of the list. A value of false will cause nulls to
	*	occur at the ends of lists.
	* @exception NoSuchFieldException Thrown if any of the following are true:
	* <ul>
	* <li>The sort field could not be found in type declaration.
	* <li>If a field with the specified name is not found.
	* <li>If the field with the specified name is not accessible.
	* </ul>
	* @exception IllegalArgumentException Thrown if the data type of the given
	* 	field is not comparable and therefore unsortable. Note that primitives
	* 	are always considered comparable.
	*/
	public ListSorter(Class classType, String fieldName, boolean ascend,
					boolean nullsFirst)
		throws NoSuchFieldException {

		this.classType=classType;
		sortField=classType.getField(fieldName);
		this.ascend=ascend;
		nullsCompareReturn=nullsFirst?(-1):(1);

		// Now check to see out whether or not the data type of the given field
		// is comparable or not.

		boolean comparable=false;
		Class fieldType=sortField.getType();

		// First check to see if it's a primitive. If it is, then it's
		// automatically comparable.
		if(fieldType.isPrimitive()) { comparable=true; }
		else {	// Otherwise see if the given type is assignable to Comparable
				// or directly implements an interface whose name ends with
				// "Comparable". If neither, the field is not comparable.
			comparable=Comparable.class.isAssignableFrom(fieldType);
			Class[] interfaces=fieldType.getInterfaces();
			if(interfaces.length>0) {
				for(int index=0;index<interfaces.length;index++) {
					if(interfaces[index].getName().endsWith("Comparable")) {
						comparable=true;
						break;
					}
				}
			}
		}

		if(!comparable) {
			throw new IllegalArgumentException("The data type of the given " +
				"field (" + fieldType.getName() + ") is not comparable and "
				+ "is therefore unsortable.");
		}
	}
	/**
	* This method is the standard API method present in all Comparator
	* implmentations.
	*/
	public int compare(Object one, Object two) {

		int compareReturn=0;

		try {
			Object oneField=sortField.get(one);
			Object twoField=sortField.get(two);
			if(oneField!=null || twoField!=null) {
				// Have to do null checks before doing downcasts to Comparable.
				// The null checks can be bypassed if both values are null.

				if(oneField==null) { compareReturn=nullsCompareReturn; }
				else if(twoField==null) { compareReturn=nullsCompareReturn*(-1); }
				else { compareReturn=((Comparable)oneField).compareTo(twoField)*(ascend?(1):(-1)); }
			}
		} catch (IllegalAccessException iae) {
			iae.printStackTrace(System.err);
		}

		return compareReturn;
	}
}
