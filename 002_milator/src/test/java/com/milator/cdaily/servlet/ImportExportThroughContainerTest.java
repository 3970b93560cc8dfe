/*
 * Starts the web app in an embedded Jetty on a free port, logs in as administrator by posting the
 * login form and keeps the JSESSIONID cookie, which later requests send, then creates Community
 * (calendar 1) and Subscribed (calendar 2). Tests drive the import wizard by posting its pages in
 * order as multipart forms through wizard, read the outcome from the page's messages box through
 * results, and fetch the calendar back as iCal, JSONP or JSON through get and body. A feed server
 * runs alongside for the subscription test, whose periodic import is run on the test thread
 * through runDueImports. Imported events accumulate across tests, since all of them import into
 * the same two calendars.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.JulianFields;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.cdaily.business.CalImportLinks;
import com.milator.cdaily.support.threads.ImportThread;
import com.milator.testsupport.TestDates;
import com.milator.testsupport.TestWebApp;

import stubs.FeedServer;

/**
 * Import, export and feeds as a user reaches them, in the web app running in an embedded Jetty with the
 * project's web.xml: the import wizard (Import.html) reads a CSV file, an iCalendar file and a feed address
 * (served by the FeedServer stand-in), the periodic import (ImportThread) fetches the feed again, and the
 * calendar is read back through its iCal, JSONP and JSON forms; Sync answers as the unlicensed program does.
 */
public class ImportExportThroughContainerTest {

    /**
     * Jetty and the feed server live for the whole class; base is the app's root address ending in
     * /cdaily/.
     */
    private static Server server;
    private static FeedServer feeds;
    private static String base;
    /**
     * Cookie header value name=value for the administrator's session; null until login, and get
     * sends no cookie while it is.
     */
    private static String session;
    /** a year ahead of the run date with 2031's weekdays: the dates below are its */
    private static final int Y = TestDates.yearLike(2031);

    @BeforeClass
    public static void startContainer() throws Exception {
        File webapp = TestWebApp.assemble("import-webapp");
        // Port 0 for both servers lets the system choose free ports; base is then built from the
        // port Jetty actually bound.
        feeds = new FeedServer(0);
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "import-webapp-tmp"));
        // The webapp's class loader asks the test's class path first, so the CalImportLinks and
        // ImportThread classes the test calls are the ones the app loads as well.
        context.setParentLoaderPriority(true);
        // A failing deployment makes server.start throw, so setup stops here instead of the tests
        // meeting an unavailable app.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";

        // Login answers 302; plain does not follow redirects, so the Set-Cookie header of that
        // answer can be read.
        HttpURLConnection login = post("login.html", "txtUserID=admin&txtPassword=calendar501&btnSubmit=Log+in");
        assertEquals(302, login.getResponseCode());
        // Header index 0 is the status line, whose key is null, so the walk starts at 1 and stops
        // at the first missing key; the cookie's attributes after the first semicolon are dropped.
        for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
            if (login.getHeaderField(i).startsWith("JSESSIONID=")) {
                session = login.getHeaderField(i).split(";", 2)[0];
            }
        }
        // calendar 1 gets the imports, calendar 2 subscribes to feeds
        for (String name : new String[] {"Community", "Subscribed"}) {
            // calendar_id=0 posted twice gives ids 1 and 2 in this order, which the tests use.
            assertEquals(200, post("EditCal.html", "calendar_id=0&name=" + name
                    + "&default_type=1&def_privacy=0&busyPref=0&default_style=0&btnSubmit=Save+changes").getResponseCode());
        }
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // Each server is null if setup failed before creating it.
        if (server != null) {
            server.stop();
        }
        if (feeds != null) {
            feeds.stop();
        }
    }

    @Test
    public void csvFileOfThreeEventsAddsTwoAndReportsTheRowWithABadDate() throws Exception {
        // Three data rows after the header: the Picnic row has month 13 and day 45, which cannot
        // be a date, so it is reported and skipped while the other two are added.
        String csv = "Subject,Start Date,Start Time,End Date,End Time,Description\n"
                + "Board meeting,03/10/" + Y + ",10:00 AM,03/10/" + Y + ",11:00 AM,Quarterly board meeting\n"
                + "Picnic,13/45/" + Y + ",12:00 PM,,,Bad date row\n"
                + "Concert,03/12/" + Y + ",7:00 PM,03/12/" + Y + ",9:00 PM,Spring concert\n";
        // Page 1: import_source 2 with the file attached under the field FileName.
        String page2 = wizard("page", "1", "import_source", "2", "btnSubmit", "Next", "@FileName:events.csv:text/csv", csv);
        assertTrue("the defaults page follows", page2.contains("Step 2 of 3"));
        // Page 2: calendar 1, type 1, a 60-minute default length, and ddFieldNames 1 with the
        // header row naming the columns on the next page.
        String page3 = wizard("page", "2", "calendar_id", "1", "item_type_id", "1", "ddFieldNames", "1",
                "DefaultDuration", "60", "ddCharSet", "UTF-8", "btnSubmit", "Next");
        // the columns are mapped to the event fields by their names
        assertTrue(page3, page3.matches("(?s).*name=\"field_starting_date\".*<option value=\"1\" selected>Start Date.*"));
        // Page 3 maps each event field to a column by its zero-based index in the header's order,
        // from 0 Subject for the description to 5 Description for the long description.
        String done = wizard("page", "3", "field_description", "0", "field_starting_date", "1", "field_starting_time", "2",
                "field_ending_date", "3", "field_ending_time", "4", "field_long_description", "5", "btnSubmit", "Finish");
        String results = results(done);
        assertTrue(results, results.startsWith("2 item(s) added"));
        assertTrue("the bad date is reported: " + results, results.contains("MM=13 DD=45"));

        // The imported events are read back from the calendar's iCal export.
        String ics = body(get("iCal/calendar_id/1.ics?include_past=1"));
        assertTrue(ics, ics.contains("SUMMARY:Board meeting") && ics.contains("SUMMARY:Concert"));
        assertFalse(ics.contains("Picnic"));
    }

    @Test
    public void iCalendarFileWithARecurringEventIsServedBackWithItsRule() throws Exception {
        // Four weekly Monday occurrences from March 3 of Y, given with COUNT.
        String ics = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Test//EN\nBEGIN:VEVENT\n"
                + "UID:weekly-yoga@test.example\nDTSTAMP:20250101T000000Z\n"
                + "DTSTART:" + Y + "0303T180000Z\nDTEND:" + Y + "0303T190000Z\nRRULE:FREQ=WEEKLY;COUNT=4;BYDAY=MO\n"
                + "SUMMARY:Weekly yoga\nEND:VEVENT\nEND:VCALENDAR\n";
        String page2 = wizard("page", "1", "import_source", "2", "btnSubmit", "Next",
                "@FileName:yoga.ics:text/calendar", ics);
        // An iCalendar file carries its own fields, so the wizard ends after the defaults page.
        assertTrue("iCalendar has no mapping page", page2.contains("Step 2 of 2"));
        String done = wizard("page", "2", "calendar_id", "1", "item_type_id", "1", "DefaultDuration", "60",
                "chkTimes", "1", "btnSubmit", "Finish");
        assertEquals("1 item(s) added", results(done));

        String feed = body(get("iCal/calendar_id/1.ics?include_past=1"));
        // The part before SUMMARY may not cross an END:VEVENT, so group 1 is the body of the one
        // event whose summary is Weekly yoga, not text running on from an earlier event.
        Matcher yoga = Pattern.compile("(?s)BEGIN:VEVENT((?:(?!END:VEVENT).)*SUMMARY:Weekly yoga.*?)END:VEVENT").matcher(feed);
        assertTrue(feed, yoga.find());
        // four Mondays from March 3rd: the last one is March 24th
        assertTrue(yoga.group(1), yoga.group(1).contains("RRULE:FREQ=WEEKLY;BYDAY=MO;UNTIL=" + Y + "0324"));
    }

    @Test
    public void subscribingToACalendarFeedReadsItsEventsBackAndThePeriodicImportFollowsIt() throws Exception {
        // The feed server answers this text at /club.ics; put replaces it later in the test.
        feeds.put("/club.ics", "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Club//EN\nBEGIN:VEVENT\n"
                + "UID:talk-1@club.example\nDTSTAMP:20250101T000000Z\nDTSTART:" + Y + "0401T150000Z\n"
                + "DTEND:" + Y + "0401T160000Z\nSUMMARY:Remote talk\nEND:VEVENT\nEND:VCALENDAR\n");
        // The wizard gets the webcal: form of the address and still reaches the feed server's http
        // address.
        String url = feeds.getURL("/club.ics").replace("http:", "webcal:");
        wizard("page", "1", "import_source", "1", "url", url, "btnSubmit", "Next");
        // PeriodicImportLink 1 keeps the address as a link of calendar 2 for the periodic import.
        String done = wizard("page", "2", "calendar_id", "2", "item_type_id", "1", "DefaultDuration", "60",
                "chkTimes", "1", "PeriodicImportLink", "1", "btnSubmit", "Finish");
        assertEquals("1 item(s) added", results(done));
        assertTrue(body(get("iCal/calendar_id/2.ics?include_past=1")).contains("SUMMARY:Remote talk"));

        // the feed changes; when the link is due, the periodic import brings in the new event
        feeds.put("/club.ics", "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Club//EN\nBEGIN:VEVENT\n"
                + "UID:talk-1@club.example\nDTSTAMP:20250101T000000Z\nDTSTART:" + Y + "0401T150000Z\n"
                + "DTEND:" + Y + "0401T160000Z\nSUMMARY:Remote talk\nEND:VEVENT\nBEGIN:VEVENT\n"
                + "UID:talk-2@club.example\nDTSTAMP:20250101T000000Z\nDTSTART:" + Y + "0408T150000Z\n"
                + "DTEND:" + Y + "0408T160000Z\nSUMMARY:Second talk\nEND:VEVENT\nEND:VCALENDAR\n");
        // talk-1 comes back in the changed feed with its UID unchanged and must not be added
        // again, while talk-2 is new.
        runDueImports();
        String feed = body(get("iCal/calendar_id/2.ics?include_past=1"));
        assertTrue(feed, feed.contains("SUMMARY:Second talk"));
        // indexOf equal to lastIndexOf means the summary occurs exactly once.
        assertEquals("each event once", feed.indexOf("SUMMARY:Remote talk"), feed.lastIndexOf("SUMMARY:Remote talk"));
        // unchanged since: the next run is answered 304 Not Modified
        int notModified = feeds.getNotModified();
        // The feed server counts its 304 answers, so one more run of the unchanged feed adds
        // exactly one.
        runDueImports();
        assertEquals(notModified + 1, feeds.getNotModified());

        // the link list of iCal.html offers calendar 1's feed; a calendar program subscribes to it
        String listing = body(get("iCal.html"));
        // The group is the address after webcal:, beginning with //host:port.
        Matcher link = Pattern.compile("href=\"webcal:(//[^\"]*/iCal/calendar_id/1\\.ics[^\"]*)\"").matcher(listing);
        assertTrue(listing, link.find());
        // The part before iCal/ must be the start of base without its http: scheme, that is
        // //localhost:port/cdaily/.
        assertTrue("the link names this server: " + link.group(1), (base.replace("http:", "")).startsWith(link.group(1).split("iCal/")[0]));
        // Rebuilt with http: and with &amp; decoded, then fetched without the session cookie, as
        // an outside calendar program would.
        String subscribed = body(plain("http:" + link.group(1).replace("&amp;", "&") + "&include_past=1"));
        assertTrue(subscribed, subscribed.startsWith("BEGIN:VCALENDAR") && subscribed.contains("X-WR-CALNAME:Community"));

        // the ticked box does not stick: a file imported next, where the box isn't offered, makes no periodic link
        String day = LocalDate.now().plusYears(6).format(DateTimeFormatter.BASIC_ISO_DATE);
        // A date six years on, in yyyyMMdd form, imported as a file into calendar 2 without
        // PeriodicImportLink.
        wizard("page", "1", "import_source", "2", "btnSubmit", "Next", "@FileName:fair.ics:text/calendar",
                "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Club//EN\nBEGIN:VEVENT\nUID:fair@club.example\n"
                + "DTSTAMP:20250101T000000Z\nDTSTART:" + day + "T150000Z\nDTEND:" + day + "T160000Z\n"
                + "SUMMARY:Fair\nEND:VEVENT\nEND:VCALENDAR\n");
        assertEquals("1 item(s) added", results(wizard("page", "2", "calendar_id", "2", "item_type_id", "1",
                "DefaultDuration", "60", "chkTimes", "1", "btnSubmit", "Finish")));
    }

    @Test
    public void theCalendarComesInItsJsonpAndJsonForms() throws Exception {
        // One CSV row with only a title and a date, imported into calendar 1 through the same
        // three pages.
        wizard("page", "1", "import_source", "2", "btnSubmit", "Next", "@FileName:one.csv:text/csv",
                "Subject,Start Date\nBake sale,03/20/" + Y + "\n");
        wizard("page", "2", "calendar_id", "1", "item_type_id", "1", "ddFieldNames", "1", "DefaultDuration", "60",
                "ddCharSet", "UTF-8", "btnSubmit", "Next");
        assertTrue(results(wizard("page", "3", "field_description", "0", "field_starting_date", "1",
                "btnSubmit", "Finish")).startsWith("1 item(s) added"));

        // Thirty days from March 1 of Y include the 20th; the answer starts with an empty comment
        // before the callback call.
        String jsonp = body(get("jsonp/calendar_id/1.js?callback=show&startdate=" + Y + "-03-01&dayspan=30"));
        assertTrue(jsonp, jsonp.startsWith("/**/show({") && jsonp.contains("\"description\" : \"Bake sale\""));
        // The calendar list names each calendar with its id.
        String list = body(get("jsonp/calendar_id/list.js?callback=cals"));
        assertTrue(list, list.contains("{ \"id\" : 1, \"name\" : \"Community\" }"));
        // March, one character a day: the 20th has the bake sale
        String days = body(get("json/x.js?request_number=DAYS_WITH_STUFF&calendar_id=1&date=" + jd(Y + "-03-18")));
        // The answer covers the whole month of the date sent, not days from the 18th: index 0 is
        // the 1st, so index 19 is the 20th, the bake sale day.
        assertEquals('1', days.charAt(19));
        // a callback that is no function name is left off
        String notAName = "&callback=" + URLEncoder.encode("alert(1)//", "UTF-8");
        // With that callback left off, both JSONP addresses answer plain JSON starting with a
        // brace, and the JSON answer equals the one sent without the parameter.
        assertTrue(body(get("jsonp/calendar_id/list.js?" + notAName)).startsWith("{"));
        assertTrue(body(get("jsonp/daymap/calendar_id/1.js?date=" + Y + "-03-18" + notAName)).startsWith("{"));
        assertEquals(days, body(get("json/x.js?request_number=DAYS_WITH_STUFF&calendar_id=1&date=" + jd(Y + "-03-18") + notAName)));
        // The session cookie from setup makes the status report a logged-in user.
        String status = body(get("json/x.js?request_number=LOGIN_STATUS"));
        assertTrue(status, status.contains("\"logged_in\":true"));
        // request_number 2 lists objects including the calendars by name.
        String objects = body(get("json/x.js?request_number=2"));
        assertTrue(objects, objects.contains("\"name\": \"Subscribed\""));
    }

    @Test
    public void syncAnswersAsTheUnlicensedProgram() throws Exception {
        // Four one-day events, May 1 to 4 of Y, into calendar 1, which other tests of this class
        // may already have filled.
        wizard("page", "1", "import_source", "2", "btnSubmit", "Next", "@FileName:four.csv:text/csv",
                "Subject,Start Date\nA,05/01/" + Y + "\nB,05/02/" + Y + "\nC,05/03/" + Y + "\nD,05/04/" + Y + "\n");
        wizard("page", "2", "calendar_id", "1", "item_type_id", "1", "ddFieldNames", "1", "DefaultDuration", "60",
                "ddCharSet", "UTF-8", "btnSubmit", "Next");
        assertTrue(results(wizard("page", "3", "field_description", "0", "field_starting_date", "1",
                "btnSubmit", "Finish")).startsWith("4 item(s) added"));

        // Status 1 is what SyncInfo reports here without the sync module key.
        String info = body(plain(base + "servlet/SyncInfo"));
        assertTrue("sync disabled without its module key: " + info, info.contains("<Status>1</Status>"));
        // The range, as Julian day numbers from Nov 29 of Y - 1 to Nov 29 of Y, covers all four
        // events, more than the 3 returned, so the limit and not the number of events sets the
        // count.
        HttpURLConnection sync = plain(base + "servlet/SyncRequest/Community?id=1&dtfrom=" + jd((Y - 1) + "-11-29")
                + "&dtto=" + jd(Y + "-11-29") + "&uid=admin&pwd=calendar501");
        assertEquals(200, sync.getResponseCode());
        String xml = body(sync);
        // Counts event elements by their opening tag followed by a space or >, so a tag such as
        // events does not count; limit -1 keeps trailing empty pieces, so pieces minus one equals
        // occurrences.
        int items = xml.split("<event[ >]", -1).length - 1;
        assertEquals("no more than 3 items without the sync module:\n" + xml, 3, items);
    }

    /** makes every periodic import link due and runs the import thread once. */
    private static void runDueImports() throws Exception {
        // Links of calendar 2, the subscribed one: last_executed set two days back makes each one
        // due.
        for (CalImportLinks link : CalImportLinks.getItemsForCalendar(2)) {
            link.last_executed = new Timestamp(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
            link.update();
        }
        // run is called directly, not on a new thread, so the import has finished when this method
        // returns.
        new ImportThread().run();
    }

    private static long jd(String isoDate) {
        // Julian day number from java.time, as the json and sync requests take it.
        return LocalDate.parse(isoDate).getLong(JulianFields.JULIAN_DAY);
    }

    private static String results(String page) {
        // The wizard's result messages sit in the textarea with id IDMessages; the first such box
        // is returned trimmed, failing with the whole page if there is none.
        Matcher m = Pattern.compile("(?s)id=IDMessages[^>]*>(.*?)</textarea>").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).trim();
    }

    /** posts a page of the import wizard as multipart form data; "@field:name:type" is followed by the file's text. */
    private static String wizard(String... fields) throws IOException {
        // Boundary made from the clock so that it does not occur in the posted file texts.
        String boundary = "----h18" + System.nanoTime();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // fields is read as name, value pairs; a name starting with @ is name:filename:type split
        // on colons, so none of the three may contain one.
        for (int i = 0; i < fields.length; i += 2) {
            StringBuilder part = new StringBuilder("--").append(boundary).append("\r\n");
            if (fields[i].startsWith("@")) {
                String[] f = fields[i].substring(1).split(":");
                part.append("Content-Disposition: form-data; name=\"").append(f[0]).append("\"; filename=\"")
                        .append(f[1]).append("\"\r\nContent-Type: ").append(f[2]).append("\r\n\r\n");
            } else {
                part.append("Content-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n");
            }
            part.append(fields[i + 1]).append("\r\n");
            buf.write(part.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary carries the trailing -- that ends the multipart body.
        buf.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Starting from get adds the session cookie before the method is switched to POST.
        HttpURLConnection c = get("Import.html");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            buf.writeTo(out);
        }
        // The wizard answers each page with 200; the page's text is returned for the next check.
        assertEquals(200, c.getResponseCode());
        return body(c);
    }

    private static HttpURLConnection plain(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are returned as they are, so callers can read a 302 and its headers.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection c = plain(base + path);
        // Before login session is null and no cookie is sent.
        if (session != null) {
            c.setRequestProperty("Cookie", session);
        }
        return c;
    }

    /**
     * form must already be URL-encoded name=value pairs joined by &.
     */
    private static HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection c = get(path);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // getInputStream throws an IOException for error statuses, so a failing page ends the test
        // there; the body is read to end of stream and decoded as UTF-8.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
