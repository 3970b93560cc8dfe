package com.MilaTor.regex;

/**
 * The RegexConstants class defines some common string constants used in regular expressions.<br>
 * Note that Regular Expressions are case-sensitive by default.
 * Use &quot;<code>(?i)</code>&quot; in the beginning of the RegEx parm to change to case-insensitive.
 */
public class RegexConstants
{
	/**
	 * Static class should not be instantiated.
	 */
	private RegexConstants()
	{
	}

	//--------------------------------------------------- Actual Patterns ---------------------------------------------------

	/** Regex pattern for case-insensitive turn-on. */
	public static final String CI_FLAG = "(?i)";

	/** Regex pattern for characters in a path to escape (specifically, $). */
	public static final String DOLLAR_ESCAPE = "\\\\\\$";

	/** Regex pattern for matching URL hostnames. */
	public static final String HOST_REGEX = CI_FLAG + "^(([a-z,0-9,\\-]{1,62})\\.)+(([a-z]{2,62}))";

	/** Match an entire IMG tag. */
	public static final String IMG_TAG_REGEX = CI_FLAG + "<IMG[\\s][^>]*>";

	/** Match the SRC attribute in an IMG tag - quoted values only. */
	public static final String SRC_QUOTEDATTR_REGEX = CI_FLAG + "(SRC=\")([^\"]*)\\\"";

	/** Match the SRC attribute in an IMG tag - non-quoted values. */
	public static final String SRC_NONQUOTEDATTR_REGEX = CI_FLAG + "(SRC=)([^\\s>]*)";

	/** Match the link information. */
	public static final String LINK_REGEX = CI_FLAG + ".*<link\\s+([^>]*)>.*";

	/** Name of HTML attribute used to keep track of the original URL for an embedded image. */
	public static final String ORIGINAL_IMAGE_ATTR_NAME = "data-original-image";

	/** Regex to match any original image attr value. */
	public static final String ORIG_ATTR_REGEX = RegexConstants.ORIGINAL_IMAGE_ATTR_NAME + "=\\\".*\\\"";

	//--- Regexp stuff ---

	/** Regex pattern for matching URL links (http, ftp, mailto, news and others). */
	public static final String URL_REGEX = CI_FLAG + "((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)";

	/** Regex pattern for matching www links. */
	public static final String WWW_REGEX = CI_FLAG + "(www\\.{1}\\S+)";
}
