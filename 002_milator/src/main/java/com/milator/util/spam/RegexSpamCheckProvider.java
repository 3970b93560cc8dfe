package com.MilaTor.util.spam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Spam check against a list of keywords. The list has one regular expression
 * per line, matched without regard to case; blank lines and lines starting
 * with '#' are skipped, and a line that is not a valid expression is matched
 * literally.
 */
public class RegexSpamCheckProvider extends AbstractSpamCheckProvider
	{
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	private RegexSpamCheckProvider(String keywordList)
		{
		if (keywordList == null)
			{ return; }
		for (String line : keywordList.split("\r?\n|\r"))
			{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				{ continue; }
			int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			try
				{ patterns.add(Pattern.compile(line, flags)); }
			catch (PatternSyntaxException e)
				{ patterns.add(Pattern.compile(Pattern.quote(line), flags)); }
			}
		}

	/**
	 * @param keywordList the text of the keyword list.
	 * @return a provider checking for the keywords.
	 */
	public static RegexSpamCheckProvider getInstance(String keywordList)
		{ return new RegexSpamCheckProvider(keywordList); }

	@Override
	public SpamException checkSpam(Object content, String[] hints)
		{
		List<String> matches = new ArrayList<String>();
		for (String text : getTexts(content))
			{
			for (Pattern p : patterns)
				{
				Matcher m = p.matcher(text);
				while (m.find())
					{ matches.add(m.group()); }
				}
			}
		return toException(matches);
		}
	}
