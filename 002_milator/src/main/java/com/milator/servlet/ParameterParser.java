package com.MilaTor.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParameterParser {
	private String fromEncoding = "ISO-8859-1";
	private String charset = "ISO-8859-1";
	private HttpServletRequest req;
	private boolean b24 = false;
	private final boolean encodingChange;

	private ParameterParser() {
		encodingChange = false;
	}

	public ParameterParser(HttpServletRequest req) {
		this.req = req;
		if (this.req.getCharacterEncoding() != null)
			fromEncoding = this.req.getCharacterEncoding();
		charset = "UTF-8";
		encodingChange = !charset.equalsIgnoreCase(fromEncoding);
	}

	public ParameterParser(HttpServletRequest req, String charset) {
		this.req = req;
		if (this.req.getCharacterEncoding() != null)
			fromEncoding = this.req.getCharacterEncoding();
		if (charset != null)
			this.charset = charset;
		encodingChange = !this.charset.equalsIgnoreCase(fromEncoding);
	}

	/**
	 * Retrieves the original HttpServletRequest object passed in the constructor for the ParameterParser.
	 * 
	 * @return The request object passed to the constructor, unchanged.
	 */
	public HttpServletRequest getRequest() {
		return req;
	}

	/**
	 * Returns the first value of the parameter, re-encoded to the configured charset and trimmed; null if the
	 * parameter is missing or empty.
	 * 
	 * @param p The parameter to retrieve
	 * 
	 */
	public String getParameter(String p) {
		String v = req.getParameter(p);

		if (v != null) {
			if (encodingChange) {
				try {
					v = new String(v.getBytes(fromEncoding), charset).trim();
				}
				catch (UnsupportedEncodingException e) {}
			}
			else
				v = v.trim();
			if (v.length() == 0)
				v = null;
		}

		return v;
	}

	public int getMaskParameter(String p) {
		int mask = 0;

		String[] s = getParameterValues(p);
		if (s != null && s.length > 0) {
			for (String t : s)
				mask |= Integer.parseInt(t);
		}

		return mask;
	}

	public String getStringParameter(String pVar) {
		return getParameter(pVar);
	}

	public String[] getParameterValues(String p) {
		String[] strings = req.getParameterValues(p);
		if (strings == null)
			return null;
		String tmp[] = new String[strings.length];
		String c;
		int ndx = 0;
		for (int i = 0; i < tmp.length; i++) {
			c = strings[i];
			if (c == null)
				continue;
			if (encodingChange) {
				try {
					c = new String(c.getBytes(fromEncoding), charset).trim();
				}
				catch (UnsupportedEncodingException e) {}
			}
			else
				c = c.trim();

			if (c.length() > 0)
				tmp[ndx++] = c;
		}
		if (ndx != tmp.length) {
			String[] t = new String[ndx];
			if (ndx > 0)
				System.arraycopy(tmp, 0, t, 0, ndx);
			tmp = t;
		}
		return tmp;
	}

	/**
	 * Retrieves a standard string by name, or returns the default value provided.
	 * 
	 * @param p The parameter name to retrieve
	 * @param defaultValue The default value to use, if the parameter isn't found
	 * 
	 * @return A string parameter or the default value.
	 */
	public String getStringParameter(String p, String defaultValue) {
		String s = getParameter(p);
		if (s == null)
			s = defaultValue;
		return s;
	}

	/**
	 * A parser to obtain parameters such that they are "safe" for storing in the database, at least for normal comments
	 * such as "Description"
	 * 
	 * @param pParam The parameter to retrieve
	 * 
	 * @return The parameter by name or null if the parameter contained blocked tags
	 */
	public String getSafeParameter(String pParam) {
		String tParam = getStringParameter(pParam);

		if (tParam == null)
			return tParam;

		final String[] transformBadWords = {"<script", "<embed", "<object", "<applet", "javascript", "eval(",
				"setinterval", "execscript", "settimeout", "onload", "onerror", "onmouseover", "onmouseout", "onclick"};

		MHBuffer val = new MHBuffer(tParam.toLowerCase(Locale.ROOT));
		val.replace("<![cdata[<]]>", "<").replace("%3c", "<");

		for (int i = 0; i < transformBadWords.length; i++) {
			if (val.indexOf(transformBadWords[i]) >= 0)
				return null;
		}
		return tParam;
	}

	/**
	 * Gets an INTEGER value from an integer parameter.
	 * 
	 * @param p The parameter name
	 * 
	 * @return The integer value set to the parameter or Integer.MIN_VALUE if there is no value defined, is not a valid
	 *         integer, or if the "parameter" is an integer equal to Integer.MIN_VALUE.
	 * 
	 * @throws IllegalArgumentException if the integer parameter isn't found
	 * 
	 */

	public int getIntParameter(String p) {
		String v = getParameter(p);
		int i = Integer.MIN_VALUE;

		if (v == null)
			throw new IllegalArgumentException("Parameter [" + p + "] not found on request!");

		try {
			i = Integer.parseInt(v);
		}
		catch (NumberFormatException e) {}

		return i;
	}

	/**
	 * Retrieves an integer parameter, or returns the default value provided.
	 * 
	 * @param p The parameter name to retrieve
	 * @param defaultValue The default value to use, if the parameter isn't found
	 * 
	 * @return An integer parameter or the default value.
	 */
	public int getIntParameter(String p, int defaultValue) {
		String v = getParameter(p);
		int i = defaultValue;

		if (v != null) {
			try {
				i = Integer.parseInt(v);
			}
			catch (NumberFormatException e) {}
		}

		return i;
	}

	public long getLongParameter(String p) {
		String v = getParameter(p);
		long l = Long.MIN_VALUE;

		if (v == null)
			throw new IllegalArgumentException("Parameter [" + p + "] not found on request!");

		try {
			l = Long.parseLong(v);
		}
		catch (NumberFormatException e) {}
		return l;
	}

	public long getLongParameter(String p, long defaultValue) {
		long l = defaultValue;
		String v = getParameter(p);

		if (v != null) {
			try {
				l = Long.parseLong(v);
			}
			catch (NumberFormatException e) {}
		}
		return l;
	}

	public boolean getBooleanParameter(String p) {
		String s = getParameter(p);
		char c = s.charAt(0);
		return c == '1' || c == 'Y' || c == 'y' || c == 'T' || c == 't';
	}

	public boolean getBooleanParameter(String p, boolean defaultTest) {
		String s = getStringParameter(p, defaultTest ? "1" : "0");
		char c = s.charAt(0);
		return c == '1' || c == 'Y' || c == 'y' || c == 'T' || c == 't';
	}

	public boolean parameterEquals(String field, String value) {
		return value != null && value.equals(getParameter(field));
	}

	/**
	 * Checks to see if the parameter exists on the request, may or may not have values.
	 * 
	 * @param field The parameter name
	 * @return true if the parameter is present on the request
	 */
	public boolean parameterPresent(String field) {
		Map<String, String[]> o = req.getParameterMap();
		return o.containsKey(field);
	}

	/**
	 * Checks to see if a specific parameter is present on the incoming request, and, as a value, or false if the
	 * parameter is not found or has no value (ie, == "[value=]")
	 * 
	 * @param field The field to check
	 * @return true/false; true if the field is on the request and has a value
	 */
	public boolean parameterHasValue(String field) {
		String s = getParameter(field);
		return s != null;
	}

	public void setTimeFormat24(boolean bVal) {
		b24 = bVal;
	}

	public boolean getTimeFormat24() {
		return b24;
	}

	public int[] getIds(String paramName) {
		int ids[] = getOrderedIds(paramName);
		Arrays.sort(ids);
		return ids;
	}

	public int[] getOrderedIds(String paramName) {
		String ids[] = getOrderedStringIds(paramName);

		int ivn[] = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				ivn[i] = Integer.parseInt(ids[i]);
			}
			catch (NumberFormatException e) {
				ivn[i] = Integer.MIN_VALUE;
			}
		}
		return ivn;
	}

	public String[] getStringIds(String p) {
		String ids[] = getOrderedStringIds(p);
		Arrays.sort(ids);
		return ids;
	}

	public String[] getOrderedStringIds(String p) {
		String ids[] = getParameterValues(p);

		if (ids == null)
			ids = new String[0];
		else if (ids.length == 1 && ids[0].indexOf(',') > 0)
			ids = ids[0].split(",");

		return ids;
	}

	/**
	 * Takes the list of values of the parameter and returns them as a single, comma separated String, such as for the
	 * options picked in a selection list. Returns null when the parameter has no values.
	 * 
	 */
	public String getIdsAsString(String paramName) {
		String tmp[] = getParameterValues(paramName);

		StringBuilder sb = null;
		if (tmp != null && tmp.length > 0) {
			sb = new StringBuilder(64);
			for (int i = 0; i < tmp.length; i++)
				sb.append(tmp[i]).append(',');
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}
		else
			return null;

	}

	/**
	 * Returns a date parameter as a SaneDate object. If the specified parameter does not exist, null is returned.
	 * 
	 * @param paramName The parameter name to return
	 * @return The date parameter
	 */
	public SaneDate getDateParameter(String paramName, Locale locale) {
		return getDateParameter(paramName, null, locale);
	}

	private boolean allDigits(String value) {
		char c;
		for (int i = 0, n = value.length(); i < n; i++) {
			c = value.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return value.length() > 0;
	}

	/**
	 * Returns a date parameter as a SaneDate object. If the specified parameter does not exist, the default date is
	 * returned. If the default date is not supplied, null is returned.
	 * 
	 * @param paramName The parameter name to return
	 * @param defaultDate The value to return if no date parameter is supplied. May be null
	 * 
	 * @return The date parameter
	 */
	public SaneDate getDateParameter(String paramName, SaneDate defaultDate, Locale locale) {
		String sJulian = getParameter(paramName);
		SaneDate dDate = null;

		if (sJulian == null) {
			if (defaultDate != null)
				dDate = new SaneDate(defaultDate.getJulianDate());
		}
		else {
			try {
				if (allDigits(sJulian))
					dDate = new SaneDate(Integer.parseInt(sJulian));
				else if (sJulian.matches("\\d{4}-[0,1]\\d-([0-2]\\d|3[0-1])"))
					dDate = new SaneDate(sJulian, 10);
				else
					dDate = new SaneDate(sJulian, locale);
			}
			catch (InvalidDateException e) {}
		}
		if (dDate != null)
			dDate.setLocale(locale);
		return dDate;
	}

	// *********************************************************************
	// *
	// * J S O N P A R S I N G M E T H O D S
	// *
	// *********************************************************************
	public JSONObject getParametersAsJSON() {
		return getParametersAsJSON(null);
	}

	public JSONObject getParametersAsJSON(JSONObject jsonInput) {
		return getParametersAsJSON(jsonInput, null, (String[][]) null);
	}

	private String valueOrNull(String v) {
		return StringUtil.isEmpty(v) ? null : v.trim();
	}

	private void saveEntry(String key, String[] vals, JSONObject json, boolean isArray) {
		if (vals == null || vals.length == 0 || (vals.length == 1 && StringUtil.isEmpty(vals[0]))) {
			if (json.has(key))
				json.remove(key);
		}
		else if (vals.length == 1 && !isArray)
			json.put(key, valueOrNull(vals[0]));
		else {
			JSONArray jArr = new JSONArray();
			for (String v : vals) {
				v = valueOrNull(v);
				if (v != null)
					jArr.put(v);
			}
			if (jArr.length() > 0)
				json.put(key, jArr);
		}
	}

	/**
	 * Copies the request parameters into a JSON object. Parameters whose names start with one of the prefixes in
	 * jsonParams[i] are grouped, with the prefix removed, into an array stored under jsonGroupNames[i].
	 * @param jsonInput The object to fill; a new one is created when null
	 * @param jsonGroupNames The names of the grouped arrays, may be null
	 * @param jsonParams The parameter prefixes for each group
	 * @param forceArray Parameter names that are always stored as arrays
	 * @return The filled JSON object
	 */
	public JSONObject getParametersAsJSON(final JSONObject jsonInput, final String[] jsonGroupNames, final String[][] jsonParams, Set<String>... forceArray) {

		JSONObject json = jsonInput == null ? new JSONObject() : jsonInput;
		Map<String, String[]> map = req.getParameterMap();
		Set<String> used = new HashSet<String>(map.size() * 4 + 1);

		boolean isArray;
		for (int i = 0; jsonGroupNames != null && i < jsonGroupNames.length; i++) {
			JSONArray jArr = new JSONArray();
			for (String prefix : jsonParams[i]) {
				JSONObject jObj = new JSONObject();
				for (Map.Entry<String, String[]> e : map.entrySet()) {
					String key = e.getKey();
					if (!key.startsWith(prefix))
						continue;
					used.add(key);
					key = key.substring(prefix.length());
					isArray = forceArray != null && forceArray.length > 0 && forceArray[0].contains(key);
					saveEntry(key, e.getValue(), jObj, isArray);
				}
				if (jObj.length() > 0)
					jArr.put(jObj);
			}
			if (jArr.length() > 0)
				json.put(jsonGroupNames[i], jArr);
			else
				json.put(jsonGroupNames[i], JSONObject.NULL);
		}

		for (Map.Entry<String, String[]> e : map.entrySet()) {
			String key = e.getKey();
			if (used.contains(key))
				continue;
			used.add(key);
			isArray = forceArray != null && forceArray.length > 0 ? forceArray[0].contains(key) : false;
			saveEntry(key, e.getValue(), json, isArray);
		}

		return json;
	}
}
