package com.MilaTor.util;

/**
 * Static helpers for exceptions.
 */
public class Exceptions {
	private Exceptions() { } // prevent instantiation

	/**
	 * A short stack trace: the exception and each of its causes, each with only
	 * the frames whose class name matches the pattern (e.g. ".*milator.*" for
	 * our own code).
	 * @param t the exception
	 * @param classNameRegex regular expression the class name of a frame must match to be shown
	 * @return the abbreviated stack trace, one line per exception or frame
	 */
	public static String getAbbreviatedStackTrace(Throwable t, String classNameRegex) {
		StringBuilder sb = new StringBuilder(512);
		for (Throwable current = t; current != null; current = current.getCause()) {
			if (current != t) { sb.append("Caused by: "); }
			sb.append(current).append('\n');
			for (StackTraceElement ste : current.getStackTrace()) {
				if (ste.getClassName().matches(classNameRegex)) {
					sb.append("\tat ").append(ste).append('\n');
				}
			}
			if (current.getCause() == current) { break; }
		}
		return sb.toString();
	}//end-getAbbreviatedStackTrace(Throwable, String)
}//end-Exceptions
