package com.MilaTor.servlet;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class HttpServletRequestAdv extends HttpServletRequestWrapper {
	private final HttpServletRequest req;
	private Map<String, String[]> pMap;
	private Map<String, String[]> mOriginal;
	private String mTransientMask = null;

	/**
	 * Wraps the request and copies its parameters (trimmed, empty values dropped) into an editable parameter map. See
	 * the {@link #createInstance(HttpServletRequest)} method for the simpler way to construct this class.
	 */
	public HttpServletRequestAdv(HttpServletRequest req) {
		super(req);
		this.req = req;

		pMap = new HashMap<String, String[]>(65);

		mOriginal = req.getParameterMap();

		addParameters(mOriginal);
	}

	/**
	 * Replacement for the {@link #HttpServletRequestAdv(HttpServletRequest)} constructor, this method will only construct
	 * a new HttpServletRequestAdv object when the request isn't already an instance of HttpServletRequestAdv. If it is
	 * an instance, it simply casts the request into the wrapper.
	 * 
	 * @param request The request object that may be available directly, or may be wrapped in a RequestWrapper
	 */
	public static HttpServletRequestAdv createInstance(HttpServletRequest request) {
		if (request instanceof HttpServletRequestAdv)
			return (HttpServletRequestAdv) request;
		return new HttpServletRequestAdv(request);
	}

	private String[] copyValues(String[] s) {
		int maxLength = s.length;
		String[] sOut = new String[maxLength];
		int ndx = 0;

		for (String c : s) {
			if (c != null) {
				c = c.trim();
				if (c.length() > 0)
					sOut[ndx++] = c;
			}
		}
		if (ndx != maxLength) {
			if (ndx == 0)
				sOut = new String[0];
			else {
				String sNew[] = new String[ndx];
				System.arraycopy(sOut, 0, sNew, 0, ndx);
				sOut = sNew;
			}
		}
		return sOut;
	}

	/**
	 * Adds a map of parameters, such as the one returned by request.getParameterMap() to the request.
	 * 
	 * @param map The map to add
	 * @param overwrite If true, the parameters in the given map overwrite the parameters on the request. If false, only
	 *            parameters that do not already exist on the request are added.
	 */
	public void addParameters(Map<String, String[]> map, boolean... overwrite) {
		final boolean bOverwrite = overwrite.length == 0 ? false : overwrite[0];

		for (Map.Entry<String, String[]> e : map.entrySet()) {
			String key = e.getKey();
			if (!bOverwrite && pMap.containsKey(key))
				continue;
			if (mTransientMask != null && key.matches(mTransientMask))
				continue;

			pMap.put(key, copyValues(e.getValue()));
		}
	}

	/**
	 * Specifically add a parameter to the request wrapper.
	 * 
	 * @param name The parameter name
	 * @param value The parameter's value
	 * @param overwrite If false, and the parameter already exists, the parameter retains its original value, and the
	 *            "value" is ignored. If true, the parameter's value may be NULL or empty string, which means the
	 *            parameter is considered present, but doesn't have a value.
	 * 
	 * @return Returns an instance of this HttpServletRequestAdv for chaining functional calls
	 */
	public HttpServletRequestAdv addParameter(String name, String value, boolean... overwrite) {
		if (pMap.containsKey(name) && (overwrite.length == 0 || !overwrite[0]))
			return this;

		final String[] valueArray;
		if (value == null)
			valueArray = new String[0];
		else {
			String s = value.trim();
			if (s.length() == 0)
				valueArray = new String[0];
			else
				valueArray = new String[] {s};
		}

		pMap.put(name, valueArray);
		return this;
	}

	/**
	 * Remove a parameter from the request wrapper.
	 * 
	 * @param name The name of the parameter to remove
	 * @return True if the parameter existed, and was removed; false, if not.
	 */
	public boolean removeParameter(String name) {
		if (pMap.containsKey(name)) {
			pMap.remove(name);
			return true;
		}
		return false;
	}

	@Override
	public String getParameter(String p) {
		String s = null;
		String[] list = pMap.get(p);
		if (list != null && list.length > 0)
			s = list[0];
		return s;
	}

	/**
	 * A safer way to get one of the parameters from the parameter map that ensures a value gets returned, as long as a
	 * default is provided.
	 * 
	 * @param p The parameter to retrieve
	 * @param defaultValue The value returned when the parameter is missing or has no value
	 * @return the first value of the parameter, or defaultValue
	 */
	public String getParameter(String p, String defaultValue) {
		String[] list = pMap.get(p);
		return list == null || list.length == 0 ? defaultValue : list[0];
	}

	/**
	 * Gets an INTEGER value from an integer parameter.
	 * 
	 * @param p The parameter name
	 * @param defaultValue The default value to return, in case the parameter doesn't exist.
	 * 
	 * @return The integer value set to the parameter
	 * 
	 * @throws IllegalArgumentException if the parameter is not found and there is no defaultValue. If the parameter is
	 *             found but isn't valid, the NumberFormatException is thrown.
	 */
	public int getParameterInt(String p, int... defaultValue) {
		String s = getParameter(p);
		if (s == null) {
			if (defaultValue.length == 0)
				throw new IllegalArgumentException("Parameter [" + p + "] not found on request!");
			return defaultValue[0];
		}
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			if (defaultValue.length == 0)
				throw e;
			return defaultValue[0];
		}
	}

	public long getParameterlong(String p, long... defVal) {
		String s = getParameter(p);
		if (s == null) {
			if (defVal.length == 0)
				throw new IllegalArgumentException("Parameter [" + p + "] not found on request!");
			return defVal[0];
		}
		try {
			return Long.parseLong(s);
		}
		catch (NumberFormatException e) {
			if (defVal.length == 0)
				throw e;
			return defVal[0];
		}
	}

	public boolean getParameterBoolean(String p, boolean... defVal) {
		String s = getParameter(p);
		if (s == null) {
			if (defVal.length == 0)
				throw new IllegalArgumentException("Parameter [" + p + "] not found on request!");
			return defVal[0];
		}
		char c = s.charAt(0);
		return c == 'Y' || c == 'y' || c == '1' || c == 'T' || c == 't';
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return new Enumeration<String>() {
			Iterator<String> itr = pMap.keySet().iterator();

			public boolean hasMoreElements() {
				return itr.hasNext();
			}

			public String nextElement() {
				return itr.next();
			}

		};
	}

	@Override
	public String[] getParameterValues(String p) {
		return pMap.get(p);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(pMap);
	}

	public void clearParameters() {
		pMap.clear();
	}

	/**
	 * Checks to see if a parameter is both present on the request and has at least one value already; ie, the String
	 * value at least isn't NULL or empty.
	 * 
	 * @param param The parameter name
	 * @return Returns "true" if the parameter is present, and as a value, or false if the parameter is not found or has
	 *         no value (ie, == "[value=]")
	 */
	public boolean hasParameterValue(String param) {
		String[] list = getParameterValues(param);
		return (list != null && list.length != 0);
	}

	/**
	 * Checks to see if the specified parameter exists on the request; may have no values, but the parameter itself is on
	 * the request.
	 * 
	 * @param p The parameter name
	 * @return true if the parameter is present
	 */
	public boolean hasParameter(String p) {
		return pMap.containsKey(p);
	}

	/**
	 * Checks to see if a parameter has been supplied directly in client request.
	 * 
	 * @param field The parameter name
	 * @return true if the original request carried the parameter
	 */
	public boolean hasOriginalParameter(String field) {
		return mOriginal.containsKey(field);
	}

	public <T> T getAttribute(String attrName, T defaultValue) {
		Object o = getAttribute(attrName);
		if (o == null)
			o = defaultValue;
		@SuppressWarnings("unchecked")
		T t = (T) o;
		return t;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder(1024);

		sb.append("\n\n").append("*********************************************").append("\nRequest Information\n")
				.append("*********************************************").append("\n\tRequest Protocol: ")
				.append(getProtocol()).append("\n\tRequest Scheme: ").append(getScheme())
				.append("\n\tRequest URI: ").append(getRequestURI()).append("\n\tRemote Host: ")
				.append(getRemoteAddr()).append("\n\tRequest Encoding: ").append(getCharacterEncoding())
				.append("\n\tRequest Method: ").append(getMethod()).append('\n');

		Enumeration<String> e = getParameterNames();

		sb.append('\n').append("*********************************************").append("\nParameters").append('\n')
				.append("*********************************************").append('\n');

		while (e.hasMoreElements()) {
			String key = e.nextElement();
			sb.append('\t').append(key).append("=[").append(getParameter(key)).append("]\n");
		}

		e = getHeaderNames();

		sb.append('\n').append("*********************************************").append("\nRequest Headers\n")
				.append("*********************************************").append('\n');
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			sb.append('\t').append(key).append("=[").append(getHeader(key)).append("]\n");
		}

		Cookie[] cookies = getCookies();
		if (cookies != null && cookies.length > 0) {
			sb.append('\n').append("*********************************************").append("\nCookies\n")
					.append("*********************************************").append('\n');
			for (int i = 0; i < cookies.length; i++)
				sb.append('\t').append(cookies[i].getName()).append("=[").append(cookies[i].getValue()).append("]\n");
		}
		sb.append('\n').append("*********************************************").append("\nRequest Attributes\n")
				.append("*********************************************").append('\n');
		e = getAttributeNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			sb.append('\t').append(key).append("=[").append(getAttribute(key)).append("]\n");
		}

		HttpSession session = getSession(false);
		if (session != null) {

			DateFormat df = DateFormat.getDateTimeInstance();
			sb.append('\n').append("*********************************************").append("\nSession\n")
					.append("*********************************************").append('\n');
			sb.append("\tCreated=").append(df.format(new Date(session.getCreationTime()))).append('\n');
			e = session.getAttributeNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Object o = session.getAttribute(key);

				sb.append("\tAttribute ").append(key).append(" (").append(o.getClass().getName()).append(")=[");
				if (o.getClass().getName().startsWith("]"))
					sb.append(o.getClass().getName());
				else if (o instanceof ByteArrayOutputStream)
					sb.append("Length=").append(((ByteArrayOutputStream) o).size());
				else
					sb.append(o);
				sb.append("]\n");
			}
		}

		return sb.toString();
	}

	public void setTransientRegex(String mask) {
		mTransientMask = mask;
	}

	public String getTransientRegex() {
		return mTransientMask;
	}

	/**
	 * Retrieves the HTTPS redirect to return to the browser in order to forward to the https port of a server.
	 * 
	 * @param https The https port to be used
	 * @return The url redirect that the client should invoke
	 */
	public String getSecureRedirect(int... https) {
		StringBuilder url = new StringBuilder(256);
		url.append("https://").append(req.getServerName());
		if (https.length != 0 && https[0] != 443)
			url.append(":").append(https[0]);
		url.append(req.getRequestURI());
		if (req.getQueryString() != null)
			url.append('?').append(req.getQueryString());
		return url.toString();
	}

}
