package com.milator.cdaily.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a search token for building the search bar.
 * Method createTokenList() will parse the space/quoted string and pass back an 
 * array of SearchToken objects sorted so the exclusions come first and the
 * included phrases second.
 */
public class SearchToken implements Comparable {

    /**
     * token has not been found.
     */
    public static final int SEARCH_NOTFOUND = 0;
    /**
     * token has been found
     */
    public static final int SEARCH_FOUND = 1;
    /**
     * token has been found and found means it is a do not include
     */
    public static final int SEARCH_FOUNDEXCLUDE = 2;
    /**
     * The search phrase.
     */
    private String sSearch;

    /**
     * True if this is an excluded phrase.
     */
    private boolean exclude = false;

    public String toString() {
        StringBuilder sbRetval = new StringBuilder(128);

        sbRetval.append("Search Token - Search Phrase: [").append(
                sSearch).append("] exclude(invert)=").append(exclude);

        return sbRetval.toString();
    }

    /**
     * Splits the phrase on whitespace, keeping double quoted parts together.
     *
     * @param phrase the search text
     * @return the sorted tokens, empty if phrase is null
     */
    public static SearchToken[] createTokenList(String phrase) {

        if (phrase == null) {
            return new SearchToken[0];
        }

        List<SearchToken> retval = new ArrayList<SearchToken>();

        StringBuilder sbToken = new StringBuilder();
        boolean bEscaped = false;
        char cTemp;
        int iMax = phrase.length();
        for (int i = 0; i < iMax; i++) {
            cTemp = phrase.charAt(i);
            if (Character.isWhitespace(cTemp)) {
                if (bEscaped) {
                    sbToken.append(cTemp);
                } else {
                    if (sbToken.length() > 0) {
                        retval.add(new SearchToken(sbToken.toString()));
                        sbToken.setLength(0);
                    }
                }
            } else if (cTemp == '\"') {
                // if this is the end of the escaped looks, we have a token so store
                // to the collection.
                if (sbToken.length() > 0) {
                    retval.add(new SearchToken(sbToken.toString()));
                    sbToken.setLength(0);
                }
                bEscaped = !bEscaped;
            } else {
                sbToken.append(cTemp);
            }// if in string part of token
        }// loop

        // if we have a token - must be legal from a qoute to end of string.
        if (sbToken.length() > 0) {
            retval.add(new SearchToken(sbToken.toString()));
        }

        SearchToken[] retval2 = retval.toArray(new SearchToken[retval.size()]);

        Arrays.sort(retval2);

        return retval2;
    }

    /**
     * Create token
     *
     * @param phrase
     */
    public SearchToken(String phrase) {

        //check for a do not include.
        if (phrase.charAt(0) == '-') {
            exclude = true;
            sSearch = phrase.substring(1);
        } else {
            sSearch = phrase;
        }
    }

    /**
     * Method containedIn() returns the status of the phrase in the read string.
     *
     * @param phrase
     * @return one of status codes SEARCH_NOTFOUND, SEARCH_FOUND,
     * SEARCH_FOUNDEXCLUDE
     */
    public int containedIn(String phrase) {
        boolean bFound = (phrase.indexOf(sSearch) >= 0);

        int retval = SEARCH_NOTFOUND;

        if (bFound) {
            //we have in the string, but is it a exclude.
            retval = (exclude) ? SEARCH_FOUNDEXCLUDE : SEARCH_FOUND;
        }
        return retval;
    }

    
    /**
     * Returns true if this phrase is to exclude.
     * @return 
     */
    public boolean isExclude() {
        return exclude;
    }

    /**
     * returns the text of the phrase.
     *
     * @return
     */
    public String getToken() {
        return sSearch;
    }

    /**
     * Compares this object to the specified object to determine their relative
     * order.
     * <p/>
     * Sort notes:
     * <UL>
     * <li>If both phrases are exclude then it is alpha
     * <li>If both phrases are not excludes, then it is alpha
     * <li>else (mixed) exclude before include.</UL>
     *
     * @param o the object to compare to this instance.
     * @return a negative integer, zero, or a positive integer as this instance
     * is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o) {
        if (!(o instanceof SearchToken)) {
            return -1;
        }

        SearchToken token2 = (SearchToken) o;
        int retval = 0;

        //if rig is exclude and we are exclude -> alpha
        if (token2.isExclude() && isExclude()) {
            retval = sSearch.compareTo(token2.getToken());
        } else if (token2.isExclude()) {
            retval = 1;
        } else if (isExclude()) {
            retval = -1;
        } else {
            retval = sSearch.compareTo(token2.getToken());
        }

        return retval;
    }

    /**
     * Compares for equality.
     * @param obj the obj
     * @return true if the inner token is the equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SearchToken) {
            return (getToken().equals(((SearchToken) obj).getToken()));
        } else {
            return false;
        }
    }
    
    /**
     * @see #equals(java.lang.Object)
     */
    public int hashCode() {
        return getToken().hashCode();
    }
}
