package com.MilaTor.util;

import java.util.Properties;

/**
 * Properties with typed getters.
 */
public class ExtProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public ExtProperties() {
		super();
	}

	/**
	 * @param key property name
	 * @param defaultValue returned when the property is missing or not a whole number
	 * @return the property as an int
	 */
	public int getIntProperty(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null) { return defaultValue; }
		try { return Integer.parseInt(value.trim()); }
		catch (NumberFormatException nfe) { return defaultValue; }
	}//end-getIntProperty(String, int)

	/**
	 * @param key property name
	 * @param defaultValue returned when the property is missing or empty
	 * @return true if the property's first character is Y, T or 1 (either case), false otherwise
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		if ((value == null) || (value.trim().length() == 0)) { return defaultValue; }
		char first = Character.toUpperCase(value.trim().charAt(0));
		return (first == 'Y') || (first == 'T') || (first == '1');
	}//end-getBooleanProperty(String, boolean)
}//end-ExtProperties
