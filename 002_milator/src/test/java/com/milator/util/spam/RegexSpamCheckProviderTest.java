/*
 * Builds a spam checker with one keyword provider made from a short list. Text matching a listed
 * expression must throw SpamException naming the matched text, and other text must score 0.0.
 */
package com.MilaTor.util.spam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.milator.cdaily.support.SpamSafetyChecker;

/**
 * Keyword spam checks (the spam_keywords.txt list) through the spam checker.
 */
public class RegexSpamCheckProviderTest {

    /**
     * The list mixes a comment line and a blank line with two expressions, and the second
     * expression allows any run of whitespace.
     */
    private static final String KEYWORDS = "# one expression a line\n\nviagra\ncheap\\s+pills\n";

    private static SpamSafetyChecker checker() {
        SpamSafetyChecker checker = new SpamSafetyChecker();
        checker.addProvider(RegexSpamCheckProvider.getInstance(KEYWORDS));
        return checker;
    }

    @Test
    public void listedKeywordIsRefusedAndCleanTextPasses() throws Exception {
        try {
            checker().checkSpaminess("Buy CHEAP   pills here", null);
            fail("keyword text passed");
        } catch (SpamException e) {
            // The phrase is reported as it stands in the text, upper case and three spaces
            // included, so matching ignores case.
            assertEquals(Arrays.asList("CHEAP   pills"), e.getMatchedPhrases());
        }
        assertEquals(0.0, checker().checkSpaminess("Board meeting in room 4", null), 0);
    }
}
