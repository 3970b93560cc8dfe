package com.MilaTor.av;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the virus scanner implementations. Each scanner class registers
 * itself for a URL scheme when it is loaded; {@link #getInstance(String)}
 * returns a new scanner for the scheme of the scanner URL. A null or empty URL
 * uses the scheme {@link #NO_SCANNER}.
 */
public class ScannerFactory
	{
	/** Scheme used when no scanner URL is set. */
	public static final String NO_SCANNER = "null";

	private static final Map<String, Class<? extends VirusScanner>> scanners =
		new ConcurrentHashMap<String, Class<? extends VirusScanner>>();

	private ScannerFactory()
		{ }

	/**
	 * Registers a scanner class for a URL scheme. The class must have a
	 * public constructor taking the scanner URL as a String.
	 * @param scheme URL scheme, for example "command".
	 * @param scannerClass the scanner class.
	 */
	public static void registerScanner(String scheme, Class<? extends VirusScanner> scannerClass)
		{ scanners.put(scheme.toLowerCase(Locale.ENGLISH), scannerClass); }

	/**
	 * Returns a new scanner for a scanner URL.
	 * @param scannerUrl URL of the scanner ("command://...", "clamav://host:port")
	 * or null when there is no anti-virus hook.
	 * @return the scanner.
	 * @throws IllegalArgumentException when no scanner is registered for the
	 * URL's scheme.
	 */
	public static VirusScanner getInstance(String scannerUrl)
		{
		String scheme = NO_SCANNER;
		if (scannerUrl != null && scannerUrl.trim().length() > 0)
			{
			int idx = scannerUrl.indexOf("://");
			scheme = idx < 0 ? scannerUrl.trim() : scannerUrl.substring(0, idx).trim();
			}
		Class<? extends VirusScanner> scannerClass = scanners.get(scheme.toLowerCase(Locale.ENGLISH));
		if (scannerClass == null)
			{ throw new IllegalArgumentException("No virus scanner registered for: " + scannerUrl); }
		try
			{ return scannerClass.getConstructor(String.class).newInstance(scannerUrl); }
		catch (InvocationTargetException e)
			{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				{ throw (RuntimeException) cause; }
			throw new IllegalArgumentException("Creating virus scanner for: " + scannerUrl, cause);
			}
		catch (ReflectiveOperationException e)
			{ throw new IllegalStateException("Creating virus scanner " + scannerClass.getName(), e); }
		}
	}
