package com.MilaTor.db;

/**
 * Thrown when an object is referenced by a <i>reference</i> field before it has been created
 * (i.e. object creation/caching sequence violation).
 */
public class CircularReferenceException extends java.lang.Exception {

	//~ INSTANCE VARS =========================================================================================

	private Object refID = null;

	//~ CONSTRUCTOR ===========================================================================================

 	/** Constructs a <code>CircularReferenceException</code> with given key.
	* @param oRefID The Key of referenced object.
	*/
	public CircularReferenceException(Object oRefID) {
		this.refID = oRefID;
	}

	/** Return the reference ID of a referencing row. */
	public Object getReferencingID()	{
		return this.refID;
	}
}
