package com.MilaTor.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of text (application/x-www-form-urlencoded, UTF-8).
 */
public class URLCoderDecoder
	{
	private URLCoderDecoder()
		{ }

	/**
	 * URL-encodes text as UTF-8; spaces become '+'.
	 * @param s the text.
	 * @return the encoded text, an empty string for null.
	 */
	public static String encode(String s)
		{
		if (s == null)
			{ return ""; }
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	}
