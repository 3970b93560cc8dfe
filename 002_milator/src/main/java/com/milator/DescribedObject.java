package com.MilaTor;

/**
 * An object that can describe itself in a line of text, e.g. for the title
 * (tooltip) of the option it becomes in a dropdown.
 * @see com.MilaTor.servlet.DropdownMaker#addAll(java.util.Collection)
 */
public interface DescribedObject {
	/**
	 * @return a description of the object, or null if it has none
	 */
	String getObjectDescription();
}
