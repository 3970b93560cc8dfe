package com.MilaTor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class of the MilaTor library classes. Holds the small diagnostic
 * helpers the library shares: turning an exception into text and logging an
 * error message.
 */
public class MHBase {

	public MHBase() { }

	/**
	 * Returns the full stack trace of an exception (including its causes) as
	 * a String, as printStackTrace() would print it.
	 * @param t the exception to render
	 * @return the stack trace text
	 */
	public static String exceptionToStackTrace(Throwable t) {
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}//end-exceptionToStackTrace(Throwable)

	/**
	 * Writes an error message to the error stream.
	 * @param message the message to write
	 */
	protected static void logError(String message) {
		System.err.println(message);
	}//end-logError(String)

}//end-MHBase
