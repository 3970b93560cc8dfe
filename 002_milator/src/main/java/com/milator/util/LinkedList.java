/*
 * A singly linked list with an empty sentinel node at the front, where items can be added at
 * either end but are removed only from the front. Used with addToTail and takeHeadItem it gives
 * first-in first-out order, and with addToHead it gives last-in first-out order. Every method that
 * changes the links locks the list object, and the tail field always points at the last node, or
 * at the sentinel when the list is empty. main runs a self-check and reports any mismatch through
 * logError.
 */
package com.MilaTor.util;

import com.MilaTor.MHBase;

import java.util.Enumeration;

public class LinkedList extends MHBase {
	static class LinkItem {
		Object oValue;
		LinkItem llNext=null; // used to implement linked list

		LinkItem(Object oValue) { this.oValue=oValue; }
	}

	/**
	 * The sentinel never holds a value, so inserts and removals never have to handle a null first
	 * node.
	 */
	private final LinkItem head=new LinkItem(null); // This is the head item. The actual first item is in head.llNext
	/**
	 * tail equal to head is the empty state; addToTail depends on tail always being the last node.
	 */
	private LinkItem tail=head;

	public void addToHead(Object oObject) {
		LinkItem liNew=new LinkItem(oObject);
		synchronized(this) {
			liNew.llNext=head.llNext;
			head.llNext=liNew;
			if(tail==head) { tail=liNew; } // If list was empty add linked tail
		}
	}
	public void addToTail(Object oObject) {
		LinkItem liNew=new LinkItem(oObject);

		synchronized(this) {
			// When the list is empty, tail is the sentinel, so this line also sets the first item.
			tail.llNext=liNew;
			tail=liNew;
		}
	}
	public Object takeHeadItem() {
		Object oObject=null;
		// Returns null when the list is empty, so a stored null value looks the same as an empty
		// list.
		synchronized(this) { LinkItem localItem=head.llNext;
			if(localItem!=null) { // If item is found
				head.llNext=localItem.llNext;
				oObject=localItem.oValue;
				if(head.llNext==null) { // If list is empty
					// Without this reset, tail would still point at the removed node, and a later
					// addToTail would link new items onto a detached node.
					tail=head;
				}
			}
		}
		return oObject;
	}
	/**
	 * Walks every node, so it costs time in proportion to the length.
	 */
	public int size() { // This is a potentially expensive call
		int iSize=0;
		synchronized(this) {
			LinkItem liCurrent=head.llNext;
			for(;liCurrent!=null;liCurrent=liCurrent.llNext) { iSize++; }
		}
		return iSize;
	}
	public void clear() {
		synchronized(this) {
			head.llNext=null;
			tail=head;
		}
	}
	class llEnumeration implements java.util.Enumeration {
		LinkItem liCurrent;
		llEnumeration() {
			// Starts at the first real item present when the enumeration is created.
			liCurrent=head.llNext;
		}
		public boolean hasMoreElements() {
			return liCurrent!=null;
		}
		public Object nextElement() {
			// Calling this after hasMoreElements returns false throws a NullPointerException.
			Object oResult=liCurrent.oValue;
			liCurrent=liCurrent.llNext;

			return oResult;
		}
	}
	public Enumeration elements() { return new llEnumeration(); }
	public boolean isEmpty() { // This is more efficient than checking the size
		boolean bResult;

		synchronized(this) { bResult=head.llNext==null; }

		return bResult;
	}
	public static void main(String[] ignored) {
		Integer iCurrent;

		LinkedList llNumbers=new LinkedList();
		for(int iIndex=0;iIndex<10;iIndex++) { llNumbers.addToTail(new Integer(iIndex)); }

		// Test size()
		if(llNumbers.size()!=10) {
			logError("size() returned: " + llNumbers.size());
			logError("Failure in size()!");
		}

		// Test enumerations
		int iIndex=0;
		Enumeration enIterator=llNumbers.elements();
		while (enIterator.hasMoreElements()) {
			if(((Integer)(enIterator.nextElement())).intValue()!=iIndex) { logError("Some kind of error in the enumeration!");
			}
			iIndex++;
		}

		// Test takeHeadItem method
		for(iIndex=0;iIndex<10;iIndex++) {
			iCurrent=(Integer)llNumbers.takeHeadItem();
			if(iCurrent.intValue()!=iIndex) {
				logError("Incorrect value [" + iCurrent.intValue() + "] returned from takeHeadItem()!");
			}
		}
		// An empty list yields null here.
		iCurrent=(Integer)llNumbers.takeHeadItem();
		if(iCurrent!=null) { logError("Elements left on list when there shoudn't be any!");
		}

		if(llNumbers.size()!=0) { logError("Non-Zero Size when size should be 0!");
		}

		// Test addToHead method()
		for(iIndex=0;iIndex<10;iIndex++) { llNumbers.addToHead(new Integer(iIndex));}

		if(llNumbers.size()!=10) {
			logError("Incorrect value for size()! Check addToHead()!");
		}

		// addToHead reverses the order, so after adding 0 to 9 the first item taken is 9.
		for(iIndex=9;iIndex>=0;iIndex--) {
			iCurrent=(Integer)llNumbers.takeHeadItem();
			if(iCurrent.intValue()!=iIndex) {
				logError("Incorrect value [" + iCurrent.intValue() + "] returned. Check addToHead()!");
			}
		}

		if(llNumbers.takeHeadItem()!=null) { logError("non Empty List when list should be empty!");
		}
		if(llNumbers.size()!=0) { logError("Size non-zero when it should be 0!");
		}
	}
}
