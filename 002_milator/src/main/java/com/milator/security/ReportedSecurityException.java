/*
 * Security exception that collects named text details, a severity (NOTICE unless changed) and a
 * key for rate limiting. When a request is given, the constructor records the client address, the
 * host name and a request dump, and uses the host name as the key. In every case it then adds its
 * own stack trace. The setters return this, so calls can be chained.
 */
package com.milator.security;

import com.MilaTor.servlet.BaseServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class ReportedSecurityException extends SecurityException {

	private EventSeverity severity = EventSeverity.NOTICE;
	/**
	 * Sorted by key, so details print in the order Client IP, Request Data, Stack Trace, Virtual
	 * Host.
	 */
	private Map<String, String> mDetails = new TreeMap<String, String>();
	private String rateLimitKey;

	public ReportedSecurityException(final String pMessage,
			final HttpServletRequest... pRequest) {
		super(pMessage);

		if (pRequest.length > 0 && pRequest[0] != null) {
			HttpServletRequest req = pRequest[0];
			addDetail("Client IP", req.getRemoteAddr())
					.addDetail("Virtual Host", req.getServerName())
					.addDetail("Request Data", BaseServlet.dumpRequest(req))
					.setRateLimitKey(req.getServerName());
		} else {
			// Without a request, reports with the same message text share a key: the message's
			// hash code in decimal.
			setRateLimitKey(Integer.toString(pMessage.hashCode()));
		}

		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					outStream, "UTF-8"));
			// The trace was captured when this object was built, so it shows where the exception
			// was created.
			printStackTrace(writer);
			writer.close();
			addDetail("Stack Trace", new String(outStream.toByteArray(),
					"UTF-8"));
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}

	}

	public ReportedSecurityException setEventSeverity(EventSeverity pSeverity) {
		severity = pSeverity;
		return this;
	}

	public EventSeverity getEventSeverity() {
		return severity;
	}

	public ReportedSecurityException addDetail(String pKey, String pValue) {
		mDetails.put(pKey, pValue);
		return this;
	}

	public Map<String, String> getDetails() {
		return Collections.unmodifiableMap(mDetails);
	}

	public ReportedSecurityException setRateLimitKey(String pKey) {
		rateLimitKey = pKey;
		return this;
	}

	public String getRateLimitKey() {
		return rateLimitKey;
	}

}
