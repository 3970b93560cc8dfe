package com.MilaTor.dates;

/**
 * Thrown when a date is invalid or can't be parsed, e.g. by the SaneDate
 * constructors and setDate() methods. It is unchecked: callers that build a
 * date from values they already know to be good need not catch it.
 */
public class InvalidDateException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public InvalidDateException(String message) {
		super(message);
	}
}//end-InvalidDateException
