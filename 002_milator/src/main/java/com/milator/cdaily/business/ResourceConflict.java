package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;

/**
 *  This class represents a conflict with a single resource item. It is intended to be used by
 *  calendar management logic to keep track of each individual resource conflict for a given event.
 *  
 *  Keep in mind that for a reoccurring event, a resource may have multiple conflicts.
 */
public class ResourceConflict
{
    public final SaneDate dateOccurrence;
    public final String  itemDescr;
    public final calitem itemEntry; // should not be null !!
    public final resource conflictResource; // the resource current item is in conflict with

    /**
     *
     * @param itemEntry conflicting calitem containing conflicting resource
     * @param conflictSource the resource in conflict with the calitem.
     */
    public ResourceConflict(SaneDate dateOccurrence, String itemDescr, calitem itemEntry, resource conflictSource)
    {
        this.dateOccurrence = dateOccurrence;
        this.itemDescr = itemDescr;
        this.itemEntry = itemEntry;       // conflicting calitem entry
        this.conflictResource = conflictSource;
    }
    
    public boolean equals(Object o)
    {
    	if(o instanceof ResourceConflict)
    	{
    		ResourceConflict rc = (ResourceConflict)o;
    		return this.dateOccurrence.equals(rc.dateOccurrence) && this.itemEntry.equals(rc.itemEntry);
    	}
    	return false;
    	
    }
    
    public calitem getItem()
    {
    	return itemEntry;
    }
    
    /**
    * Returns a hash code for this ResourceConflict.
    * @return A hash code value for this object.
    */
    public int hashCode() { return dateOccurrence.getJulianDate() ^ itemEntry.cal_item_id; }
}
