package com.MilaTor.util.spam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Safety check that flags embedded script: script, object, embed and iframe
 * elements, <code>javascript:</code> / <code>vbscript:</code> links and event
 * handler attributes (onclick= ...) inside tags.
 */
public class ScriptSpamCheckProvider extends AbstractSpamCheckProvider
	{
	private static final Pattern[] SCRIPT_PATTERNS =
		{
		Pattern.compile("<\\s*(script|object|embed|iframe)\\b", Pattern.CASE_INSENSITIVE),
		Pattern.compile("\\b(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE),
		Pattern.compile("<[^>]*\\son[a-z]+\\s*=", Pattern.CASE_INSENSITIVE)
		};

	private static final ScriptSpamCheckProvider instance = new ScriptSpamCheckProvider();

	private ScriptSpamCheckProvider()
		{ }

	/**
	 * @return the provider (it holds no state).
	 */
	public static ScriptSpamCheckProvider getInstance()
		{ return instance; }

	@Override
	public SpamException checkSpam(Object content, String[] hints)
		{
		List<String> matches = new ArrayList<String>();
		for (String text : getTexts(content))
			{
			for (Pattern p : SCRIPT_PATTERNS)
				{
				Matcher m = p.matcher(text);
				while (m.find())
					{ matches.add(m.group()); }
				}
			}
		return toException(matches);
		}
	}
