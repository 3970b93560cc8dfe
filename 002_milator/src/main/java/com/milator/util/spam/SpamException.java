package com.MilaTor.util.spam;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when content is judged to be spam. It collects the phrases that the
 * spam check providers matched. It is an SQLException so it passes through
 * the database update paths that refuse the content.
 */
public class SpamException extends SQLException
	{
	private static final long serialVersionUID = 1L;

	private final List<String> matchedPhrases = new ArrayList<String>();

	public SpamException()
		{ super(); }

	/**
	 * @param phrase a phrase found in the content.
	 */
	public void addMatchedPhrase(String phrase)
		{ matchedPhrases.add(phrase); }

	/**
	 * @return the phrases found, in the order they were added.
	 */
	public List<String> getMatchedPhrases()
		{ return matchedPhrases; }

	@Override
	public String getMessage()
		{ return "Content refused as spam. Matched: " + matchedPhrases; }
	}
