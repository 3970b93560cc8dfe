package com.MilaTor.av;

/**
 * Signals that an uploaded file was refused by the virus scanner.
 */
public class VirusScanException extends Exception
	{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the scanner's report.
	 */
	public VirusScanException(String message)
		{ super(message); }
	}
