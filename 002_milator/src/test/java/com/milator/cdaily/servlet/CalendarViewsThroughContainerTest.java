/*
 * Starts the web app once for the whole class, logs the administrator in, creates two calendars,
 * an event type and three events through the program's own edit forms, and saves the guest
 * settings; every test then reads pages from that one shared container. Calendars and types get
 * their ids in creation order, so Sports is calendar 1, Music calendar 2, the first type 1 and
 * Meeting type 2, and the tests' query strings depend on that. Pages come back as HTML through
 * page, are flattened by text and matched as strings, so expected texts have single spaces where
 * separate cells stood. The banner test changes the month view and restores it in a finally block,
 * because every test shares the container's settings.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.MilaTor.dates.SaneDate;
import com.milator.testsupport.RunningWebApp;
import com.milator.testsupport.TestDates;

/**
 * The calendar views and the searches as a new user reaches them, in an embedded Jetty with the project's
 * web.xml. The administrator makes two calendars (Sports, Music) and an event type (Meeting) through the
 * program's own forms, then a one-time event (Derby match final, Sports, Tue 12/15 2-4 PM, at a place
 * with an address), an all-day event (Marathon day, Sports, Sat 12/19, type Meeting) and a weekly event
 * (Choir rehearsal, Music, Wednesdays 7-8:30 PM from 12/2 to 3/31 of the next year, type Meeting), in a year
 * two or more ahead whose days fall on the weekdays of 2026's (dates relative to the run date), and opens both
 * calendars to guests (SetupPublicView), whose IFRAME widgets and feeds show the events. Radius search is switched on in the settings but stays behind its
 * licence check (the demo's 10 calendars).
 */
public class CalendarViewsThroughContainerTest {

    /**
     * One container for the class, so each test sees the data and settings that setup and earlier
     * tests left in it.
     */
    private static RunningWebApp app;
    /**
     * Session of the logged-in administrator, passed to app.get and app.post; a null session in
     * its place requests a page as a guest.
     */
    private static String admin;

    /** a year ahead with 2026's weekdays: the dates below are those of December 2026 and January 2027 */
    private static final int Y = TestDates.yearLike(2026);
    /**
     * Day numbers from SaneDate for the derby day and the day after; the day view's next-day link
     * is DEC_15 + 1, so consecutive days are consecutive numbers here.
     */
    private static final int DEC_15 = julian(Y, 12, 15);
    private static final int DEC_16 = julian(Y, 12, 16);

    @BeforeClass
    public static void startContainerWithEvents() throws Exception {
        // The RADIUS_SEARCH settings switch radius search on and name a geocoding class, yet both
        // search tests check that no location field appears, so the licence check keeps it off
        // whatever these values say.
        app = new RunningWebApp("views-webapp", "RADIUS_SEARCH.Enabled=true",
                "RADIUS_SEARCH.Class=com.milator.geo.GoogleGeoCodingImpl", "RADIUS_SEARCH.APIKey=test",
                "RADIUS_SEARCH.URL=http://localhost:1/maps/api/geocode/json");
        // The session string returned here is what later calls pass to act as the administrator.
        admin = app.login("admin", "calendar501");
        // Posted with calendar_id 0 each time, the two become calendars 1 and 2 in this order, as
        // the tests' calendar_id parameters expect.
        for (String name : new String[] { "Sports", "Music" }) {
            app.post("EditCal.html", admin, "calendar_id", "0", "name", name, "busyPref", "0", "default_type", "1",
                    "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes");
        }
        // Meeting becomes item type 2; type 1 is the one the usage report heads General, which the
        // derby uses.
        app.post("EditType.html", admin, "item_type_id", "0", "description", "Meeting", "btnSubmit", "Save changes");
        // The first event saved, so ViewItem.html?cal_item_id=1 shows it; its location address is
        // what the details page turns into the map query.
        addEvent("calendar_id", "1", "item_type_id", "1", "description", "Derby match final",
                "location_name", "City Stadium", "location_address", "1 Main Street Springfield", "rec_type", "3",
                "starting_date", Y + "-12-15", "ending_date", Y + "-12-15",
                "starting_time", "T14:00:00", "ending_time", "T16:00:00");
        // Weekly from Dec 2 of Y to Mar 31 of Y + 1; day_array and rinterval set the repeat, which
        // the views show as every Wednesday: in December Y the 2nd, 9th, 16th, 23rd and 30th, five
        // occurrences, as the usage report counts.
        addEvent("calendar_id", "2", "item_type_id", "2", "description", "Choir rehearsal", "rec_type", "0",
                "starting_date", Y + "-12-02", "ending_date", (Y + 1) + "-03-31",
                "starting_time", "T19:00:00", "ending_time", "T20:30:00", "day_array", "4", "rinterval", "1");
        // Empty start and end times save an all-day event; views show it with no time before its
        // title, as in "19 Marathon day".
        addEvent("calendar_id", "1", "item_type_id", "2", "description", "Marathon day", "rec_type", "3",
                "starting_date", Y + "-12-19", "ending_date", Y + "-12-19", "starting_time", "", "ending_time", "");
        // iCal export is on until it is set: the page shows it ticked and is saved as shown
        assertTrue(app.get("SetupPublicView.html", admin).body.contains("NAME=chkEnableICal CHECKED"));
        // Guest views depend on this save: with VisibleCalendars 1,2 both calendars open without
        // logging in, and most tests request them with a null session.
        app.post("SetupPublicView.html", admin, PUBLIC_VIEW);
    }

    /**
     * The IFrame test copies this array and adds its one field, so the other guest settings are
     * posted again unchanged.
     */
    private static final String[] PUBLIC_VIEW = { "ddPublicView", "1", "VisibleCalendars", "1,2", "MoverPresent", "1",
            "chkShowStop", "64", "chkEnableICal", "1", "DefCalendarView", "256", "MonthViewType", "ViewNonBannerMonth",
            "btnSubmit", "Save changes" };

    /** saves a new event through the event form, with the given fields */
    private static void addEvent(String... fields) throws Exception {
        // Defaults every event shares; the caller's name/value pairs are appended after them.
        String[] form = { "cal_item_id", "0", "approved", "1", "use_approved_checkbox", "1", "privacy_opts", "0",
                "style_id", "0", "duration", "0", "btnSubmit", "Save", "ReturnDestination", "Welcome.html" };
        // copyOf pads the defaults with nulls to the full length, then arraycopy fills that tail
        // with the caller's pairs, which stay aligned as long as fields has an even count.
        String[] all = Arrays.copyOf(form, form.length + fields.length);
        System.arraycopy(fields, 0, all, form.length, fields.length);
        app.post("EditItem.html", admin, all);
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // app is null if the constructor failed in setup, and then there is nothing to close.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void guestSeesTheMonthWithoutLoggingInAndMovesAndFilters() throws Exception {
        // Requested with no session: the guest settings saved in setup make the month public, and
        // page asserts status 200.
        String month = text(page("View.html?month=12&year=" + Y, null));
        assertTrue(month, month.contains("December " + Y));
        // One flattened string pins the derby with its times to the 15th and the marathon, with no
        // time, to the 19th, with nothing listed on the days between.
        assertTrue(month, month.contains(" 15 2:00 PM - 4:00 PM Derby match final 16 17 18 19 Marathon day 20 "));

        String music = text(page("ViewCal.html?month=12&year=" + Y + "&calendar_id=2", null));
        // Every Wednesday of December Y, seven days apart from the 2nd to the 30th.
        for (String day : new String[] { " 2 ", " 9 ", " 16 ", " 23 ", " 30 " }) {
            assertTrue("weekly on" + day + music, music.contains(day + "7:00 PM - 8:30 PM Choir rehearsal"));
        }
        // offset=1 moves one month on, to January of Y + 1, where the 27th is still inside the
        // series ending Mar 31; offset=-1 moves back to November, before the series starts on Dec
        // 2, so no rehearsal shows.
        String next = text(page("ViewNonBannerMonth.html?year=" + Y + "&month=12&offset=1&calendar_id=2", null));
        assertTrue(next, next.contains("January " + (Y + 1)) && next.contains(" 27 7:00 PM - 8:30 PM Choir rehearsal"));
        assertFalse(text(page("ViewNonBannerMonth.html?year=" + Y + "&month=12&offset=-1&calendar_id=2", null))
                .contains("Choir rehearsal"));

        // Filtered to type 2 with the administrator's session: the marathon and rehearsal show,
        // the type-1 derby does not.
        String meetings = text(page("View.html?month=12&year=" + Y + "&item_type_id=2", admin));
        assertTrue(meetings, meetings.contains("19 Marathon day") && meetings.contains("16 7:00 PM Choir rehearsal"));
        assertFalse(meetings, meetings.contains("Derby"));
        // item_type_ids narrows calendar 1 to type 1 for a guest, leaving out the marathon, which
        // is type 2.
        String general = text(page("View.html?month=12&year=" + Y + "&calendar_id=1&item_type_ids=1", null));
        assertTrue(general.contains("Derby match final") && !general.contains("Marathon"));
        // The page's calendar picker names each calendar by its criteria string.
        String dropDown = page("View.html?month=12&year=" + Y, null);
        assertTrue(dropDown.contains("<option value=\"calendar_id=2\">Music"));
        // Choosing Week in the view picker answers with a 302 to ViewWeek.html carrying the same
        // calendar criteria, so the week opens on the calendar being viewed.
        RunningWebApp.Page week = app.post("ViewNonBannerMonth.html", null, "SelectView", "Week",
                "criteria", "calendar_id=2", "xCriteria", "calendar_id=2", "month", "12", "year", String.valueOf(Y), "integral", "0");
        assertTrue(week.location, week.status == 302 && week.location.contains("ViewWeek.html?calendar_id=2&"));
    }

    @Test
    public void bannerMonthDrawsAMultiDayEventAsOneBannerForAdministratorAndGuest() throws Exception {
        // Second Tuesday of the current month three years on: it falls on day 8 to 14, so Tuesday
        // + 4, the Saturday, is at most day 18 and both events land on the same month page.
        LocalDate tue = LocalDate.now().plusYears(3).with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.TUESDAY));
        // Runs Tuesday to Thursday, three days, which is why the banner cell spans COLSPAN=3.
        addEvent("calendar_id", "1", "item_type_id", "1", "description", "Science fair", "rec_type", "3", "starting_date",
                tue.toString(), "ending_date", tue.plusDays(2).toString(), "starting_time", "", "ending_time", "");
        addEvent("calendar_id", "1", "item_type_id", "1", "description", "Book sale", "rec_type", "3", "starting_date",
                tue.plusDays(4).toString(), "ending_date", tue.plusDays(4).toString(), "starting_time", "", "ending_time", "");
        // Switches the month view to the banner layout; index 9 holds the value of
        // txtMonthViewType, which the finally block sets back.
        String[] appearance = { "tabNo", "1", "newTab", "1", "btnSubmit", "Save changes", "txtDayViewType", "ViewDay.html",
                "txtMonthViewType", "ViewMonth" };
        assertTrue(app.post("BootStrapConfig.html", admin, appearance).body.contains("were saved"));
        try {
            // Same checks for the administrator and for a guest (null session).
            for (String session : new String[] { admin, null }) {
                String month = page("View.html?calendar_id=1&month=" + tue.getMonthValue() + "&year=" + tue.getYear(), session);
                assertTrue(month, month.matches("(?s).*<TD COLSPAN=3 Class=MHVCBanner><A [^>]*>Science fair</A>.*")
                        && month.contains("ViewMonth.html?year=" + tue.getYear()));
                // Splitting on the title yields one more piece than its occurrences: one banner
                // gives 2 pieces, 1 occurrence, where a layout repeating the event on each day
                // would give 3.
                assertEquals(1, text(month).split("Science fair").length - 1);
                assertTrue(text(month).contains(" " + tue.plusDays(4).getDayOfMonth() + " Book sale "));
            }
        } finally {
            // Restores the non-banner month even when an assertion fails, since the other tests
            // expect that layout in the shared container.
            appearance[9] = "ViewNonBannerMonth";
            app.post("BootStrapConfig.html", admin, appearance);
        }
    }

    @Test
    public void weekViewAndItsIncludedWeekMoveByWeek() throws Exception {
        // Week 51 of Y is the week of Sunday, December 13; on calendar 2 only the Wednesday has
        // the rehearsal, and the Tuesday reads No events.
        String week = text(page("ViewWeek.html?year=" + Y + "&week=51&calendar_id=2", null));
        assertTrue(week, week.contains("Week of December 13, " + Y));
        assertTrue(week, week.contains("Tuesday 12/15 No events Wednesday 12/16 7:00 PM - 8:30 PM Choir rehearsal Thursday 12/17"));
        // offset=1 moves a week on, to the rehearsal of the 23rd.
        assertTrue(text(page("ViewWeek.html?year=" + Y + "&week=51&offset=1&calendar_id=2", null))
                .contains("Wednesday 12/23 7:00 PM - 8:30 PM Choir rehearsal"));
        // Only the heading is checked, as the current week depends on the run date.
        String sports = text(page("OutputCurrentWeek.html?calendar_id=1", null));
        assertTrue(sports, sports.contains("Week of"));
    }

    @Test
    public void dayViewPlacesTheEventInItsTimeSlot() throws Exception {
        // start is a SaneDate day number; the page shows that one day of calendar 1.
        String day = page("ViewDay.html?calendar_id=1&start=" + DEC_15, null);
        assertTrue(day, text(day).contains("Tuesday, December 15"));
        // The regex pins the derby's block to a fixed vertical offset and requires its click
        // handler to carry the day DEC_15, so a change in how times map to positions shows up
        // here.
        assertTrue(day, day.matches("(?s).*top: 290px; left: \\d+px; [^>]*onclick=\"popItem\\(1,"
                + DEC_15 + ",[^>]*>Derby match final.*"));
        // The next-day link is the same day number plus one.
        assertTrue(day.contains("ViewDay.html?start=" + (DEC_15 + 1) + "&amp;"));
        // An all-day event also appears in the day view, here on the 19th.
        assertTrue(text(page("ViewDay.html?calendar_id=1&start=" + julian(Y, 12, 19), null)).contains("Marathon day"));
    }

    @Test
    public void yearViewShowsTheYearAndMovesByYear() throws Exception {
        // Each day with an event links to a one-day view of it, with span=1.
        String year = page("ViewYear.html?year=" + Y + "&calendar_id=1", null);
        assertTrue(year.contains("ViewDay.html?span=1&amp;start=" + DEC_15));
        // The next-year link carries week=1 and year Y + 1.
        assertTrue(year.contains("ViewYear.html?week=1&amp;year=" + (Y + 1)));
        // The flattened text runs from the year heading straight into January.
        assertTrue(text(year).contains(" " + Y + " January "));
    }

    @Test
    public void listViewListsEachOccurrenceAndMovesOn() throws Exception {
        // start and end are day numbers bounding December Y; each weekly occurrence is listed on
        // its own with its full date.
        String list = text(page("ViewList.html?calendar_id=2&start=" + julian(Y, 12, 1) + "&end="
                + julian(Y, 12, 31), null));
        assertTrue(list, list.contains("Wednesday, December 9, " + Y + " 7:00 PM - 8:30 PM Choir rehearsal"));
        assertTrue(list, list.contains("Wednesday, December 30, " + Y + " 7:00 PM - 8:30 PM Choir rehearsal"));
        // A second range, January of Y + 1, shows the series carries across the year end, first on
        // Wednesday the 6th.
        String next = text(page("ViewList.html?calendar_id=2&start=" + julian(Y + 1, 1, 1) + "&end="
                + julian(Y + 1, 1, 31), null));
        assertTrue(next, next.contains("Wednesday, January 6, " + (Y + 1) + " 7:00 PM - 8:30 PM Choir rehearsal"));
    }

    @Test
    public void miniCalendarMarksEventDaysAlsoAsJsonp() throws Exception {
        // In January of Y + 1 the 6th is a Wednesday with a rehearsal and links to its day; the
        // 5th, a Tuesday with none, is plain text.
        String mini = page("ViewMini.html?month=1&year=" + (Y + 1) + "&calendar_id=2", null);
        assertTrue(mini, mini.contains("navigateDay(" + julian(Y + 1, 1, 6) + ");\">6</A>"));
        assertFalse(mini.contains(">5</A>"));
        // The JSONP form takes an ISO start date and wraps the same HTML as a JSON string in the
        // named callback, so quotes inside the HTML arrive as backslash-quote, as the third
        // assertion expects.
        String jsonp = page("jsonp/ViewMini.html?calendar_id=1&start=" + Y + "-12-01&callback=show", null);
        assertTrue(jsonp, jsonp.startsWith("show({ \"data\" : \"") && jsonp.trim().endsWith("\"});"));
        assertTrue(jsonp.contains("navigateDay(" + DEC_15 + ");\\\">15</A>"));
    }

    @Test
    public void iframeWidgetsAndFeedsShowTheEventsToGuests() throws Exception {
        // PUBLIC_VIEW plus chkEnableIFrameWidgets set to 1; the saved page then offers the
        // IFrameDemo link.
        String[] form = Arrays.copyOf(PUBLIC_VIEW, PUBLIC_VIEW.length + 2);
        form[form.length - 2] = "chkEnableIFrameWidgets";
        form[form.length - 1] = "1";
        assertTrue(app.post("SetupPublicView.html", admin, form).body.contains("HREF=\"IFrameDemo.html\""));
        String demo = page("IFrameDemo.html", null);
        assertTrue(demo, demo.contains("href=\"css/default.css\"") && demo.contains("cdaily/MiniCalendar.jsp\""));

        // DisplayBy=0 with DisplayID=2 picks calendar 2, and the page loads it through the JSONP
        // mini view with callback showCalendar.
        String mini = page("MiniCalendar.jsp?DisplayBy=0&DisplayID=2", null);
        assertTrue(mini, mini.contains("src=\"jsonp/ViewMini.html?callback=showCalendar&amp;calendar_id=2\""));
        assertTrue(page("jsonp/ViewMini.html?callback=showCalendar&calendar_id=2&start=" + julian(Y + 1, 1, 1), null)
                .contains("navigateDay(" + julian(Y + 1, 1, 6) + ");"));
        // A seven-day span from the 15th covers both the derby on the 15th and the marathon on the
        // 19th.
        String detailed = text(page("IFrameDetailed.jsp?calendar_id=1&dayspan=7&start=" + DEC_15, null));
        assertTrue(detailed, detailed.contains("Derby match final") && detailed.contains("Marathon day"));
        String list = page("IFrameList.jsp?calendar_id=1&dayspan=7&max_events=12", null);
        // The list widget's script address as it appears in the HTML, with &amp;; it is turned
        // back into & to request the feed itself, starting on the 14th so the 15th falls within
        // the seven days.
        String feed = "jsonp/calendar_id/1.js?callback=showList&amp;dayspan=7&amp;maxcount=12";
        assertTrue(list, list.contains("src=\"" + feed + "\""));
        assertTrue(page(feed.replace("&amp;", "&") + "&startdate=" + Y + "-12-14", null).contains("\"description\" : \"Derby match final\""));

        // Reached as a guest because setup saved chkEnableICal=1.
        assertTrue(page("iCal/calendar_id/1.ics", null).contains("SUMMARY:Derby match final"));
        // the wizard needs the URL base, which is on the System tab
        assertTrue(page("IntegrationWizard.html", admin).contains("HREF=\"BootStrapConfig.html?tabNo=9\""));
    }

    @Test
    public void plannerDrawsEventsOnTheTimeLineWithItsRubberBand() throws Exception {
        // The 16th of calendar 2 for the administrator; the regex checks the bar's time tooltip
        // and that its click handler names the 16th.
        String planner = page("ViewPlanner.html?calendar_id=2&txtStart=" + Y + "-12-16&txtEnd=" + Y + "-12-16&integral=1", admin);
        assertTrue(planner, planner.matches("(?s).*TITLE=\"7:00 PM-8:30 PM\" onclick=\"popItem\\(2,"
                + DEC_16 + ",true\\);\">Choir rehearsal.*"));
        // Selecting on the time line goes through the rubber.js script and a setupRubber call in
        // the page.
        assertTrue(planner.contains("scripts/5.0.1/rubber.js") && planner.contains("setupRubber("));
        // The forward link moves both ends one day, to the 17th.
        assertTrue(planner.contains("ViewPlanner.html?txtEnd=" + Y + "-12-17&amp;txtStart=" + Y + "-12-17"));
        assertTrue(page("ViewGantt.html?integral=1", admin).contains("MHVP"));
    }

    @Test
    public void eventDetailsForGuestWithPrintAndMapLinks() throws Exception {
        // The derby was the first event saved, hence id 1, and a guest may open it.
        String item = page("ViewItem.html?cal_item_id=1", null);
        assertTrue(text(item), text(item).contains("Tuesday, December 15, " + Y + " 2:00 PM - 4:00 PM"));
        // The map link queries the saved address with spaces as plus signs.
        assertTrue(item.contains("href=\"http://maps.google.com/?q=1+Main+Street+Springfield\">Map</a>"));
        assertTrue(item.contains("onclick=\"printCalendar();\""));
    }

    @Test
    public void mobileViewRendersTheDaysFromTheDateAsked() throws Exception {
        // Without an action the mobile page is only its shell, which refers back to
        // ViewMobile.html.
        assertTrue(page("ViewMobile.html?calendar_id=2", null).contains("ViewMobile.html"));
        // action=render lists days from the given day number onward, each day heading followed by
        // its events, so the derby on the 15th comes first and the marathon on the 19th next.
        String render = text(page("ViewMobile.html?action=render&date=" + DEC_15 + "&calendar_id=1", null));
        assertTrue(render, render.trim().startsWith("Tuesday, December 15, " + Y + " 2:00 PM Derby match final "
                + "Saturday, December 19, " + Y + " Marathon day"));
    }

    @Test
    public void calendarEventListAndUsageReportForTheAdministrator() throws Exception {
        // Events saved with rec_type 3 are listed as One time.
        String items = text(page("CalItems.html?calendar_id=1", admin));
        assertTrue(items, items.contains("Derby match final One time") && items.contains("Marathon day One time"));
        // A guest asking for the event list is redirected to log in instead of being served it.
        assertEquals("guests are sent to log in", 302, app.get("CalItems.html?calendar_id=1", null).status);

        // Events of December Y grouped into rows and columns chosen by the form's drop-downs; the
        // result is flattened like a page.
        String report = text(app.post("PivotTable.html", admin, "startDate", Y + "-12-01", "endDate", Y + "-12-31",
                "ddRow", "0", "ddColumn", "4", "ddData", "3", "btnSubmit", "Execute").body);
        // Worked totals: Music has five Meeting rehearsals (2nd, 9th, 16th, 23rd, 30th) and no
        // General cell, hence 5 5; Sports has one General (the derby) and one Meeting (the
        // marathon), total 2.
        assertTrue(report, report.contains("General Meeting Grand total Count of Events Music 5 5 Sports 1 1 2"));
    }

    @Test
    public void usageReportWithASingleColumnEndsWithItsGrandTotal() throws Exception {
        // every event has the one owner: a single column, whose footer has a label and no second total
        String report = text(app.post("PivotTable.html", admin, "startDate", Y + "-12-01", "endDate", Y + "-12-31",
                "ddRow", "0", "ddColumn", "5", "ddData", "3", "btnSubmit", "Execute").body);
        // Same month in one column: Music 5 plus Sports 2 gives the grand total 7, printed once.
        assertTrue(report, report.contains("Music 5 Sports 2 Grand total 7 "));
        assertFalse(report, report.contains("Grand total 7 7"));
    }

    @Test
    public void searchFindsAWordOfTheTitleAndNothingForAMissingWord() throws Exception {
        // Lowercase derby finds Derby match final, so the word match ignores case; criteria is the
        // URL-encoded calendar_id=1.
        String found = text(page("ViewSearch.html?criteria=calendar_id%3D1&txtSearch=derby&opgFields=1"
                + "&txtStart=" + Y + "-12-01&txtEnd=" + Y + "-12-31&btnSubmit=Search", null));
        assertTrue(found, found.contains("Tuesday 12/15 2:00 PM - 4:00 PM Derby match final"));
        // A word in no title gives the No records message and none of calendar 1's events.
        String none = text(page("ViewSearch.html?criteria=calendar_id%3D1&txtSearch=rugby&opgFields=1"
                + "&txtStart=" + Y + "-12-01&txtEnd=" + Y + "-12-31&btnSubmit=Search", null));
        assertTrue(none, none.contains("No records") && !none.contains("Derby"));
        // radius search is licensed from 25 calendars: the demo offers no distance search
        assertFalse(page("ViewSearch.html", null).contains("txtSearchLocation"));
    }

    @Test
    public void advancedSearchByDateRangeAndType() throws Exception {
        // Shared query with empty calendar, resource and text filters; each use adds a type and a
        // date range.
        String q = "ViewAdvSearch.html?integral=1&calendar_list=&resource_list=&txtSearch=&opgFields=1&btnSubmit=View";
        // Type 2 from the 14th to the 20th: the rehearsal of the 16th and the marathon of the
        // 19th, not the rehearsal of the 23rd nor the type-1 derby.
        String meetings = text(page(q + "&type_list=2&txtStart=" + Y + "-12-14&txtEnd=" + Y + "-12-20", admin));
        assertTrue(meetings, meetings.contains("Wednesday 12/16 7:00 PM Choir rehearsal Saturday 12/19"));
        assertFalse(meetings, meetings.contains("12/23") || meetings.contains("Derby"));
        // Type 1 from the 16th on leaves out the derby of the 15th, and type-2 events never match,
        // so nothing shows.
        String general = text(page(q + "&type_list=1&txtStart=" + Y + "-12-16&txtEnd=" + Y + "-12-31", admin));
        assertFalse(general, general.contains("Derby") || general.contains("Choir"));
        assertFalse(page("ViewAdvSearch.html", admin).contains("txtSearchLocation"));
        // found events are shown by the viewer named, one of this site's pages only
        String shown = q + "&type_list=2&txtStart=" + Y + "-12-14&txtEnd=" + Y + "-12-20&viewer=";
        // A viewer naming a page of this site is where the found events are sent; any other
        // address falls back to View.html.
        assertTrue(app.get(shown + "ViewWeek.html", admin).location.contains("/cdaily/ViewWeek.html?from_search=1"));
        assertTrue(app.get(shown + "http://elsewhere.example/", admin).location.contains("/cdaily/View.html?from_search=1"));
    }

    /**
     * SaneDate throws a checked exception, which static final initializers such as DEC_15 cannot
     * throw, so it is rethrown unchecked.
     */
    private static int julian(int year, int month, int day) {
        try {
            return new SaneDate(year, month, day).getJulianDate();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** the page's text: scripts, tags and entities left out, white space made single spaces */
    private static String text(String html) {
        // Scripts go first so their code does not survive as text; each tag becomes a space so
        // adjacent cells stay apart, and runs of white space then collapse, so a cell 15 followed
        // by a cell 2:00 PM reads " 15 2:00 PM".
        return html.replaceAll("(?is)<script.*?</script>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ");
    }

    /**
     * Fails with the path as message on any status but 200, including a redirect to the login
     * page, so a view that stopped being public shows up here.
     */
    private static String page(String path, String session) throws Exception {
        RunningWebApp.Page p = app.get(path, session);
        assertEquals(path, 200, p.status);
        return p.body;
    }
}
