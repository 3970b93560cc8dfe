package com.MilaTor.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * HTTP client for form requests. Fields and headers are collected, then
 * {@link #sendRequest()} sends them: as an
 * <code>application/x-www-form-urlencoded</code> body for POST and PUT, in the
 * query string for the other methods. After the request the status, headers
 * and body of the response can be read.
 * <p>
 * By default field values are HTML encoded before they are URL encoded
 * (see {@link #setHtmlEncodeValues(boolean)}), redirects are followed, and
 * SSL certificates are checked.
 */
public class FormHttpURLConnection
	{
	private static final int MAX_REDIRECTS = 10;

	private final URL url;
	private final String method;
	private final List<String[]> fields = new ArrayList<String[]>();
	private final List<String[]> headers = new ArrayList<String[]>();
	private boolean htmlEncodeValues = true;
	private boolean ignoreSSLErrors = false;
	private boolean followRedirects = true;
	private int timeout = 0;
	private long ifModifiedSince = 0;

	private HttpURLConnection conn;
	private URL requestURL;
	private boolean redirected = false;
	private int responseCode = -1;
	private String responseMessage;
	private String responseBody;

	/**
	 * A POST request.
	 * @param url URL to send the request to.
	 * @throws MalformedURLException for a bad URL.
	 * @throws IOException for a URL that is not http or https.
	 */
	public FormHttpURLConnection(String url) throws MalformedURLException, IOException
		{ this(url, "POST"); }

	/**
	 * @param url URL to send the request to.
	 * @param method HTTP method (GET, POST, DELETE, ...).
	 * @throws MalformedURLException for a bad URL.
	 * @throws IOException for a URL that is not http or https.
	 */
	public FormHttpURLConnection(String url, String method) throws MalformedURLException, IOException
		{
		this.url = new URL(url);
		String protocol = this.url.getProtocol().toLowerCase(Locale.ENGLISH);
		if (!protocol.equals("http") && !protocol.equals("https"))
			{ throw new MalformedURLException("Not an HTTP URL: " + url); }
		this.method = method == null ? "POST" : method.trim().toUpperCase(Locale.ENGLISH);
		this.requestURL = this.url;
		}

	/**
	 * Adds a form field. A field may be added more than once.
	 * @param name field name.
	 * @param value field value; null is sent as an empty value.
	 */
	public void addFieldValue(String name, String value)
		{ fields.add(new String[] { name, value == null ? "" : value }); }

	/**
	 * Adds a request header.
	 * @param name header name.
	 * @param value header value.
	 */
	public void addHeader(String name, String value)
		{ headers.add(new String[] { name, value }); }

	/**
	 * @param encode true (the default) to HTML encode field values before they
	 * are sent, false to send them as they are.
	 */
	public void setHtmlEncodeValues(boolean encode)
		{ htmlEncodeValues = encode; }

	/**
	 * @param ignore true to accept any SSL certificate and host name.
	 */
	public void setIgnoreSSLErrors(boolean ignore)
		{ ignoreSSLErrors = ignore; }

	/**
	 * @param follow true (the default) to follow redirects, also from http to
	 * https and back.
	 */
	public void setFollowRedirects(boolean follow)
		{ followRedirects = follow; }

	/**
	 * @param millis connect and read time out in milliseconds, 0 for none.
	 */
	public void setTimeout(int millis)
		{ timeout = millis; }

	/**
	 * @param time sends If-Modified-Since with this time (milliseconds).
	 */
	public void setIfModifiedSince(long time)
		{ ifModifiedSince = time; }

	/**
	 * Sends the request and reads the status of the response. A status other
	 * than 200 is returned, not thrown.
	 * @return the HTTP status of the response.
	 * @throws IOException when the request could not be made.
	 */
	public int sendRequest() throws IOException
		{
		String form = getEncodedFields();
		boolean sendBody = method.equals("POST") || method.equals("PUT");
		String requestMethod = method;
		URL target = url;
		if (!sendBody && form.length() > 0)
			{ target = new URL(url.toString() + (url.getQuery() == null ? '?' : '&') + form); }

		for (int redirects = 0;; redirects++)
			{
			requestURL = target;
			conn = openConnection(target, requestMethod);
			if (sendBody)
				{
				boolean typeSet = false;
				for (String[] header : headers)
					{ typeSet |= header[0].equalsIgnoreCase("Content-Type"); }
				if (!typeSet)
					{ conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); }
				byte[] body = form.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = conn.getOutputStream())
					{ out.write(body); }
				}
			responseCode = conn.getResponseCode();
			responseMessage = conn.getResponseMessage();

			String location = conn.getHeaderField("Location");
			if (!followRedirects || location == null || redirects >= MAX_REDIRECTS
					|| (responseCode != HttpURLConnection.HTTP_MOVED_PERM
						&& responseCode != HttpURLConnection.HTTP_MOVED_TEMP
						&& responseCode != HttpURLConnection.HTTP_SEE_OTHER
						&& responseCode != 307 && responseCode != 308))
				{ break; }

			// follow the redirect: 307 and 308 repeat the request, the others
			// continue with a GET.
			conn.disconnect();
			target = new URL(target, location);
			redirected = true;
			if (responseCode != 307 && responseCode != 308)
				{
				sendBody = false;
				if (!requestMethod.equals("HEAD"))
					{ requestMethod = "GET"; }
				}
			}
		return responseCode;
		}

	private HttpURLConnection openConnection(URL target, String requestMethod) throws IOException
		{
		String protocol = target.getProtocol().toLowerCase(Locale.ENGLISH);
		if (!protocol.equals("http") && !protocol.equals("https"))
			{ throw new IOException("Redirected to a URL that is not HTTP: " + target); }
		HttpURLConnection c = (HttpURLConnection) target.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(requestMethod);
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setUseCaches(false);
		if (ifModifiedSince > 0)
			{ c.setIfModifiedSince(ifModifiedSince); }
		for (String[] header : headers)
			{ c.addRequestProperty(header[0], header[1]); }
		if (ignoreSSLErrors)
			{
			try
				{ TrustModifier.relaxHostChecking(c); }
			catch (GeneralSecurityException e)
				{ throw new IOException("Relaxing SSL checks for " + target, e); }
			}
		return c;
		}

	/**
	 * returns the fields, URL encoded (UTF-8) and joined with '&amp;'.
	 */
	private String getEncodedFields()
		{
		StringBuilder sb = new StringBuilder(128);
		for (String[] field : fields)
			{
			if (sb.length() > 0)
				{ sb.append('&'); }
			String value = htmlEncodeValues ? htmlEncode(field[1]) : field[1];
			sb.append(URLEncoder.encode(field[0], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		return sb.toString();
		}

	private static String htmlEncode(String s)
		{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			switch (c)
				{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
				}
			}
		return sb.toString();
		}

	private void checkSent()
		{
		if (conn == null)
			{ throw new IllegalStateException("sendRequest() has not been called"); }
		}

	/**
	 * @return the HTTP status of the response, -1 before the request is sent.
	 */
	public int getResponseCode()
		{ return responseCode; }

	/**
	 * @return the message of the HTTP status line, null before the request.
	 */
	public String getResponseMessage()
		{ return responseMessage; }

	/**
	 * @return the URL the request was sent to: after redirects the last one,
	 * with the fields of a GET request.
	 */
	public String getRequestURL()
		{ return requestURL.toString(); }

	/**
	 * @return true if a redirect was followed.
	 */
	public boolean wasRedirected()
		{ return redirected; }

	/**
	 * @param name header name.
	 * @return the value of a response header, null if absent.
	 */
	public String getHeaderField(String name)
		{
		checkSent();
		return conn.getHeaderField(name);
		}

	/**
	 * @return the Content-Type of the response, null if absent.
	 */
	public String getContentType()
		{
		checkSent();
		return conn.getContentType();
		}

	/**
	 * @return the charset named in the Content-Type of the response, null if
	 * none is named.
	 */
	public String getCharSet()
		{
		String type = getContentType();
		if (type == null)
			{ return null; }
		for (String param : type.split(";"))
			{
			param = param.trim();
			if (param.toLowerCase(Locale.ENGLISH).startsWith("charset="))
				{
				String cs = param.substring(8).trim();
				if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\""))
					{ cs = cs.substring(1, cs.length() - 1); }
				return cs.length() == 0 ? null : cs;
				}
			}
		return null;
		}

	/**
	 * @return the body of a successful response as a stream.
	 * @throws IOException when the response has an error status or cannot be
	 * read.
	 */
	public InputStream getInputStream() throws IOException
		{
		checkSent();
		if (responseBody != null)
			{ return new ByteArrayInputStream(responseBody.getBytes(getBodyCharset())); }
		return conn.getInputStream();
		}

	/**
	 * @return the body of an error response as a stream, null if there is none.
	 */
	public InputStream getErrorStream()
		{
		checkSent();
		return conn.getErrorStream();
		}

	/**
	 * Reads the body of the response, also of an error response, as text in
	 * the response's charset (UTF-8 if it names none). The body is kept, so
	 * this can be called more than once.
	 * @return the body, an empty string if there is none.
	 * @throws IOException when the body cannot be read.
	 */
	public String getResponseBody() throws IOException
		{
		checkSent();
		if (responseBody == null)
			{
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null)
				{
				try
					{ in.transferTo(out); }
				finally
					{ in.close(); }
				}
			responseBody = new String(out.toByteArray(), getBodyCharset());
			}
		return responseBody;
		}

	private Charset getBodyCharset()
		{
		String cs = getCharSet();
		try
			{
			if (cs != null)
				{ return Charset.forName(cs); }
			}
		catch (IllegalArgumentException e)
			{ } // unknown charset: use UTF-8.
		return StandardCharsets.UTF_8;
		}

	/**
	 * Closes the connection.
	 */
	public void disconnect()
		{
		if (conn != null)
			{ conn.disconnect(); }
		}

	@Override
	public String toString()
		{
		return "FormHttpURLConnection[" + method + " " + requestURL
			+ (responseCode < 0 ? "" : " -> " + responseCode + " " + responseMessage) + "]";
		}
	}
