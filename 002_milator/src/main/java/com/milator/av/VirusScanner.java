package com.MilaTor.av;

import java.io.File;

/**
 * Anti-virus hook for uploaded files. Instances are obtained from
 * {@link ScannerFactory#getInstance(String)} and are used for one scan: the
 * report of the last scan is kept in the instance.
 */
public interface VirusScanner
	{
	/**
	 * Scans a file.
	 * @param file the file to scan.
	 * @return true if the file is infected (or the scanner failed) and must be
	 * refused, false if it is clean.
	 */
	boolean scan(File file);

	/**
	 * Scans the file at a path.
	 * @param path path of the file to scan.
	 * @return true if the file is infected and must be refused.
	 */
	default boolean scan(String path)
		{ return scan(new File(path)); }

	/**
	 * @return the scanner's report of the last scan, or an empty string.
	 */
	String getScannerReport();
	}
