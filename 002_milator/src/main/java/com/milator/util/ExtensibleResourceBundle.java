package com.MilaTor.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A ResourceBundle that wraps another bundle and lets the caller add or
 * override single keys, e.g. to fill in the name of the thing a generic text
 * talks about:
 * <PRE>
 *   tour.toString(new ExtensibleResourceBundle(rb).setString("ListTypeName", rb.getString("User")));
 * </PRE>
 * Keys that were not set are looked up in the wrapped bundle. The wrapped
 * bundle itself is not changed.
 */
public class ExtensibleResourceBundle extends ResourceBundle {
	private final Map<String, Object> mOverrides = new HashMap<String, Object>();
	private final ResourceBundle base;

	/**
	 * @param parent the bundle to look keys up in when they were not set here.
	 */
	public ExtensibleResourceBundle(ResourceBundle parent) {
		base = parent;
		setParent(parent);
	}

	/**
	 * Adds a key, or overrides the value the wrapped bundle has for it.
	 * @param key resource key
	 * @param value the value to return for the key
	 * @return this bundle, so calls can be chained
	 */
	public ExtensibleResourceBundle setString(String key, String value) {
		mOverrides.put(key, value);
		return this;
	}//end-setString(String, String)

	@Override
	protected Object handleGetObject(String key) {
		return mOverrides.get(key);
	}

	@Override
	protected Set<String> handleKeySet() {
		return mOverrides.keySet();
	}

	@Override
	public Enumeration<String> getKeys() {
		Set<String> keys = new HashSet<String>(mOverrides.keySet());
		if (base != null) { keys.addAll(base.keySet()); }
		return Collections.enumeration(keys);
	}

	@Override
	public Locale getLocale() {
		return (base == null) ? super.getLocale() : base.getLocale();
	}
}//end-ExtensibleResourceBundle
