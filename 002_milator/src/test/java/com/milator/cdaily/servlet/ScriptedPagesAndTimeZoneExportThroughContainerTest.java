/*
 * Checks, in an app started with time zone support, that several scripted pages load the Dojo
 * loader exactly once before any require() call. It also checks that an event saved in the
 * America/Denver zone is exported to iCal with that zone's VTIMEZONE block and a UTC start, and
 * that the detail view of a daily series shows its first and last dates. One app and one
 * administrator session serve all three tests. Each test posts its own event, but all use calendar
 * 1.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.MilaTor.dates.SaneDate;
import com.milator.testsupport.RunningWebApp;

/**
 * Pages whose user menu is a Dojo script, and the iCal export of an event in its own time zone (time zone
 * support on), in an embedded Jetty with the project's web.xml.
 */
public class ScriptedPagesAndTimeZoneExportThroughContainerTest {

    private static RunningWebApp app;
    private static String admin;
    /** a year ahead of the run date: the feed lists from a month back */
    private static final int YEAR = LocalDate.now().getYear() + 2;

    @BeforeClass
    public static void startContainer() throws Exception {
        // The time zone setting is what makes the event form accept tz_string and the feed emit
        // VTIMEZONE.
        app = new RunningWebApp("scripted-pages-webapp", "EnableTZSupport=yes");
        admin = app.login("admin", "calendar501");
        app.post("EditCal.html", admin, "calendar_id", "0", "name", "Mountain office", "busyPref", "0",
                "default_type", "1", "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes");
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void eachPageLoadsTheDojoLoaderOnceBeforeItsScriptsRequireModules() throws Exception {
        for (String page : new String[] { "listAnnouncements.html", "editAnnouncement.html?announcement_id=-1",
                "listAnnCategories.html", "editAnnCategory.html?category_id=-1", "iCal.html?integral=1",
                "ViewYear.html?year=" + YEAR + "&calendar_id=1&integral=1" }) {
            String body = app.get(page, admin).body;
            // Only the first loader reference is taken. If require([ is absent, indexOf returns
            // -1, so loader < -1 is false and the page fails.
            int loader = body.indexOf("scripts/5.0.1/dojo/dojo.js");
            assertTrue(page + " loads the Dojo loader before require()", loader >= 0 && loader < body.indexOf("require(["));
            // lastIndexOf equals the first index only when the loader path occurs exactly once.
            assertEquals(page + " loads it once", loader, body.lastIndexOf("scripts/5.0.1/dojo/dojo.js"));
        }
    }

    @Test
    public void iCalFeedOfAnEventInDenverCarriesItsTimeZone() throws Exception {
        app.post("EditItem.html", admin, "cal_item_id", "0", "calendar_id", "1", "item_type_id", "1",
                "description", "Denver meetup", "approved", "1", "use_approved_checkbox", "1", "privacy_opts", "0",
                "style_id", "0", "duration", "0", "rec_type", "3", "tz_string", "America/Denver",
                "starting_date", YEAR + "-01-16", "ending_date", YEAR + "-01-16", "starting_time", "T18:00:00",
                "ending_time", "T19:00:00", "btnSubmit", "Save");

        // The feed for calendar 1, which holds the events these tests post.
        String ics = app.get("iCal/calendar_id/1.ics", admin).body;
        assertTrue(ics, ics.contains("BEGIN:VTIMEZONE\r\nTZID:America/Denver\r\n"));
        // the zone's rule since 2007: daylight time from the second Sunday of March
        assertTrue(ics, ics.contains("TZOFFSETTO:-0600\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=2SU\r\n"));
        // 6 PM mountain standard time
        assertTrue(ics, ics.contains("SUMMARY:Denver meetup") && ics.contains("DTSTART:" + YEAR + "0117T010000Z"));
    }

    @Test
    public void detailsOfADailyEventShowTheDatesOfTheSeries() throws Exception {
        app.post("EditItem.html", admin, "cal_item_id", "0", "calendar_id", "1", "item_type_id", "1",
                "description", "Office hours", "approved", "1", "use_approved_checkbox", "1", "privacy_opts", "0",
                "style_id", "0", "duration", "1", "rec_type", "5", "rgDailyType", "1", "rinterval", "1",
                "starting_date", YEAR + "-02-01", "ending_date", YEAR + "-03-31", "starting_time", "T09:00:00",
                "ending_time", "T10:00:00", "btnSubmit", "Save");
        // (?s) lets .* cross lines, and the greedy leading .* makes the capture the last
        // <TD>number</TD> in the result page. If nothing matches, the whole body is returned
        // unchanged.
        String id = app.post("SQLExec.html", admin, "SQLText", "SELECT cal_item_id FROM calitem WHERE description='Office hours'",
                "StatementType", "QUERY").body.replaceAll("(?s).*<TD>\\s*(\\d+)\\s*</TD>.*", "$1");
        // dtwhen names one occurrence of the series by its Julian day number, computed by
        // SaneDate.
        String page = app.get("ViewItem.html?detail=1&cal_item_id=" + id + "&dtwhen=" + new SaneDate(YEAR, 2, 14).getJulianDate(),
                admin).body;
        // The detail view must show the series' first and last dates, not just the chosen day.
        assertTrue(page, page.contains("February 1, " + YEAR) && page.contains("March 31, " + YEAR));
    }
}
