package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;

/**
 * Misc utilities.
 */
public class MHUtil {

    /**
     * Don't allow this class to be instantiated.
     */
    private MHUtil() {
    }

    /**
     * Helper function if the date is null then an empty string is returned, otherwise the date is
     * returned as a string.
     * 
     * @param d
     *            - SaneDate to turn into text.
     * @return String
     */
    public static String NVL(SaneDate d) {
        String result = "";
        if (d == null) {
            result = "";
        } else {
            result = d.toString();
        }
        return result;
    }

    /**
     * Helper function if the string is null then nullDisplay (or an empty string if that is also
     * null) is returned, otherwise the trimmed string.
     * 
     * @param s1
     *            - string to trim and return
     * @param nullDisplay
     *            - string to use in place of s1 if s1 is null
     * @return String
     */
    public static String NVL(String s1, String nullDisplay) {
        String result = "";
        if (s1 == null) {
            if (nullDisplay == null) {
                result = "";
            } else {
                result = nullDisplay;
            }
        } else {
            result = s1.trim();
        }
        return result;
    }

    /**
     * Helper function if the string is null then an empty string is returned.
     * 
     * @param s1
     *            - string to trim and return
     * @return String
     */
    public static String NVL(String s1) {
        return NVL(s1, null);
    }
}
