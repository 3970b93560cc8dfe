package com.milator.cdaily.support;

import com.MilaTor.times.IANATimeZoneBackLinkLookup;

import java.io.InputStream;

/**
 * Provides access to the time zone database resources
 */
public class TimeZoneDBSource {
    /**
     * The name of the file inside the jar file
     */
    private final static String TZDB = "/resources/tzrules";
    private final static String BACKWARD_FILE = "/resources/backward";

    public IANATimeZoneBackLinkLookup getIANATimeZoneBackLinkLookup(){
        return new IANATimeZoneBackLinkLookup(getClass().getResourceAsStream(BACKWARD_FILE), getTimeZoneDB());
    }

    /**
     * Gets the tzrules file with the DST rules used by different regions.
     *
     * @return the input stream for the time zone db
     */
    public InputStream getTimeZoneDB() {
        return getClass().getResourceAsStream(TZDB);

    }
}
