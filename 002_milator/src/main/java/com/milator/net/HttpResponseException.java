package com.MilaTor.net;

import java.io.IOException;

/**
 * An HTTP request was answered with a status other than the one expected.
 * The message holds the status, the details (the URL requested, ...) and the
 * body of the response.
 */
public class HttpResponseException extends IOException
	{
	private static final long serialVersionUID = 1L;

	/**
	 * @param status HTTP status of the response.
	 * @param responseBody body of the response, may be null.
	 * @param details further details, for example the URL requested.
	 */
	public HttpResponseException(int status, String responseBody, String... details)
		{ super(buildMessage(status, responseBody, details)); }

	private static String buildMessage(int status, String responseBody, String[] details)
		{
		StringBuilder sb = new StringBuilder(64);
		sb.append("HTTP Status ").append(status);
		if (details != null)
			{
			for (String detail : details)
				{
				if (detail != null)
					{ sb.append(" - ").append(detail); }
				}
			}
		if (responseBody != null && responseBody.length() > 0)
			{ sb.append(": ").append(responseBody); }
		return sb.toString();
		}
	}
