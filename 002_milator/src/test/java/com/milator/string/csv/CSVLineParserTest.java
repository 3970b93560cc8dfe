/*
 * Feeds a string as UTF-8 bytes to CSVLineParser.parseStream and checks the rows of fields it
 * returns. The cases cover quoted fields, doubled quotes, line breaks inside quotes, empty lines
 * and empty fields.
 */
package com.MilaTor.string.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The line parsing that CSV import (CommaSeparatedValueImporter) rests on.
 */
public class CSVLineParserTest {

    private static String[][] parse(String s) throws Exception {
        return CSVLineParser.parseStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void quotedFieldsKeepCommasQuotesAndLineBreaks() throws Exception {
        String[][] rows = parse("Subject,Start Date,Description\n"
                + "\"Board meeting, annual\", 2026-12-10 ,\"Say \"\"hello\"\"\"\n"
                + "\n"
                + "Picnic,2026-07-04,\"first line\nsecond line\"\n");
        // Four rows: the blank third line becomes a row of its own.
        assertEquals(4, rows.length);
        assertArrayEquals(new String[] {"Subject", "Start Date", "Description"}, rows[0]);
        // The spaces around the unquoted date are trimmed, and each doubled quote inside a quoted
        // field becomes one quote.
        assertArrayEquals(new String[] {"Board meeting, annual", "2026-12-10", "Say \"hello\""}, rows[1]);
        assertEquals(0, rows[2].length);
        // A line break inside quotes comes back as \r\n even though the input had only \n.
        assertArrayEquals(new String[] {"Picnic", "2026-07-04", "first line\r\nsecond line"}, rows[3]);
    }

    @Test
    public void emptyFieldsAreKeptInPlace() throws Exception {
        assertArrayEquals(new String[] {"a", "", "c"}, parse("a,,c\n")[0]);
    }

    @Test
    public void emptyLastFieldIsKept() throws Exception {
        String[][] rows = parse("Subject,Location\nPicnic,\n");
        // The trailing comma still yields an empty second field, so the row keeps both columns.
        assertArrayEquals(new String[] {"Picnic", ""}, rows[1]);
    }

    @Test
    public void blankLineInsideQuotedFieldStaysInTheField() throws Exception {
        String[][] rows = parse("Subject,Description\nPicnic,\"first line\n\nthird line\"\n");
        assertEquals(2, rows.length);
        assertArrayEquals(new String[] {"Picnic", "first line\r\n\r\nthird line"}, rows[1]);
    }
}
