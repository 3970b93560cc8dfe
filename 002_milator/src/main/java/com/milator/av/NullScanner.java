package com.MilaTor.av;

import java.io.File;

/**
 * Scanner used when no anti-virus hook is configured: no file is infected.
 */
public class NullScanner implements VirusScanner
	{
	static
		{ ScannerFactory.registerScanner(ScannerFactory.NO_SCANNER, NullScanner.class); }

	/**
	 * @param scannerUrl ignored.
	 */
	public NullScanner(String scannerUrl)
		{ }

	@Override
	public boolean scan(File file)
		{ return false; }

	@Override
	public String getScannerReport()
		{ return ""; }
	}
