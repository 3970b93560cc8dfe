package com.MilaTor.net;

import java.nio.charset.StandardCharsets;

/**
 * URI helpers.
 */
public class URI
	{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private URI()
		{ }

	/**
	 * Percent-encodes a string for use in a URI: every character except the
	 * RFC 3986 unreserved characters (letters, digits, '-', '.', '_', '~') is
	 * written as %XX of its UTF-8 bytes.
	 * @param s the string.
	 * @return the encoded string, null for null.
	 */
	public static String strictEncodeURI(String s)
		{
		if (s == null)
			{ return null; }
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			{
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~')
				{ sb.append((char) c); }
			else
				{ sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]); }
			}
		return sb.toString();
		}
	}
