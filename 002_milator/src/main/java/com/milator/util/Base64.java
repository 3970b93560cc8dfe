package com.MilaTor.util;

/**
 * Base64 decoding.
 */
public class Base64 {
	private Base64() { } // prevent instantiation

	/**
	 * Decodes Base64 text. Line breaks and other characters outside the Base64
	 * alphabet are skipped.
	 * @param base64 the encoded text
	 * @return the decoded bytes, or null if the text is not valid Base64
	 */
	public static byte[] decode(String base64) {
		try {
			return java.util.Base64.getMimeDecoder().decode(base64);
		}
		catch (IllegalArgumentException iae) { return null; }
	}//end-decode(String)
}//end-Base64
