package com.MilaTor.util.spam;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One spam heuristic. The content checked is either text or an object whose
 * public String fields hold the text (the business objects).
 */
public abstract class AbstractSpamCheckProvider
	{
	/**
	 * Checks the content.
	 * @param content text or object to check.
	 * @param hints hints from the caller (may be empty).
	 * @return an exception holding the matched phrases, or null when the
	 * content is clean.
	 */
	public abstract SpamException checkSpam(Object content, String[] hints);

	/**
	 * returns the texts of the content: the content itself for text, else the
	 * values of its public, non static String fields.
	 */
	protected List<String> getTexts(Object content)
		{
		List<String> texts = new ArrayList<String>();
		if (content == null)
			{ return texts; }
		if (content instanceof CharSequence)
			{
			texts.add(content.toString());
			return texts;
			}
		for (Field f : content.getClass().getFields())
			{
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()))
				{
				try
					{
					String value = (String) f.get(content);
					if (value != null)
						{ texts.add(value); }
					}
				catch (IllegalAccessException e)
					{ } // public field, does not happen.
				}
			}
		return texts;
		}

	/**
	 * returns a SpamException for the matched phrases, or null if none.
	 */
	protected static SpamException toException(List<String> matches)
		{
		if (matches.isEmpty())
			{ return null; }
		SpamException ex = new SpamException();
		for (String m : matches)
			{ ex.addMatchedPhrase(m); }
		return ex;
		}
	}
