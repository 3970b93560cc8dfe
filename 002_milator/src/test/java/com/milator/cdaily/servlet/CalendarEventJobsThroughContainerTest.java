/*
 * Runs the calendar web app in an embedded Jetty server that starts once for the whole class, and
 * drives it over HTTP the way a browser would. Each test logs in to get a session cookie, posts
 * the same forms the pages post, then reads pages back and checks their HTML for links, ids and
 * messages. Outgoing mail is caught by a GreenMail SMTP server, whose port is appended to the
 * app's configuration before the server starts. Some tests change the app's Derby database
 * directly over JDBC to set up users, rights or picker definitions. The ids of new calendars,
 * types and events are scraped from the pages their saves return, and later steps use them, so the
 * steps within a test must run in the order written. The server, mail server and URLs are shared
 * by all tests, so the tests also share whatever data each one adds.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.temporal.JulianFields;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.milator.testsupport.TestDates;
import com.milator.testsupport.TestWebApp;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Calendars, event types, events with recurrence and exceptions, and approvals as a user does them: the web app
 * runs in an embedded Jetty with the project's web.xml, its mail goes to a GreenMail SMTP server (SMTPServerName).
 */
public class CalendarEventJobsThroughContainerTest {

    /**
     * Button values and expected messages come from the English captions, so the forms post the
     * same button texts the English pages do.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle("captions", Locale.ENGLISH);
    /**
     * Created in startContainer; it is still null if startup failed before this point, which
     * stopContainer checks.
     */
    private static Server server;
    private static GreenMail mail;
    /**
     * The context root with a trailing slash; get and post append page paths such as
     * "ListCals.html" to it.
     */
    private static String base;
    /**
     * An embedded Derby URL for the database directory inside the assembled app, so sql writes to
     * the same database the container reads.
     */
    private static String dbUrl;
    /** years ahead of the run date whose days fall on the weekdays of 2030's and 2031's: the dates below are theirs */
    private static final int Y30 = TestDates.yearLike(2030), Y31 = TestDates.yearLike(2031);

    @BeforeClass
    public static void startContainer() throws Exception {
        // With a dynamic port, the real port is only known after start, which is why the
        // configuration line below reads it from getSmtp().
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        File webapp = TestWebApp.assemble("event-jobs-webapp");
        // The writer is opened in append mode, so the existing settings stay and the SMTP line is
        // added at the end. The leading newline keeps the new line apart from a last line that has
        // no line break. This runs before server.start, so the line is in place when the app
        // starts.
        try (FileWriter w = new FileWriter(new File(webapp, "WEB-INF/configuration.properties"), true)) {
            w.write("\nSMTPServerName=localhost:" + mail.getSmtp().getPort() + "\n");
        }
        dbUrl = "jdbc:derby:" + new File(webapp, "WEB-INF/sql/DERBY/calendardb").getAbsolutePath();
        // Port 0 binds a free port; the actual port is read from the connector after start.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "event-jobs-webapp-tmp"));
        // Classes are looked up in the test's own classpath before the web app's, so the app and
        // this test use the same loaded libraries.
        context.setParentLoaderPriority(true);
        // A failure while the app starts makes server.start throw, so the class fails at once
        // instead of each test meeting a dead context.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // Both stops are guarded because startContainer may have thrown before assigning either
        // field.
        if (server != null) {
            server.stop();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void calendarsAreAddedByFormAndWizardAndDeletedAfterTheConfirmation() throws Exception {
        String admin = login("admin", "calendar501");
        int first = addCalendar(admin, "Parish office");
        int second = addCalendar(admin, "Youth group");
        // The wizard's form gives user U_1 the see, add and approve rights on the new calendar. It
        // returns a page (200), not a redirect.
        HttpURLConnection wizard = post("AddCalendarWizard.html", admin, "calendar_name=Choir&ddPublicView=0"
                + "&UsersWhoCanSee=U_1&UsersWhoCanAdd=U_1&UsersWhoCanApprove=U_1&btnSubmit=" + enc(RB.getString("CreateCalendar")));
        assertEquals(200, wizard.getResponseCode());
        String list = body(get("ListCals.html", admin));
        // Both form-added calendars must appear as edit links on the list.
        assertTrue(list.contains("EditCal.html?calendar_id=" + first) && list.contains("EditCal.html?calendar_id=" + second));
        assertTrue("the wizard made its calendar", list.contains(">Choir<"));

        // Delete asks first; the dialog's default choice goes with the button
        String edit = body(get("EditCal.html?calendar_id=" + second, admin));
        // A move_destination_id of 0 and whatever move_action the page has checked by default are
        // sent as the answer to the delete question.
        HttpURLConnection delete = post("EditCal.html", admin, "calendar_id=" + second + "&move_destination_id=0&move_action="
                + checkedChoice(edit, "move_action") + "&btnSubmit=" + enc(RB.getString("Delete")));
        assertEquals(302, delete.getResponseCode());
        // The closing quote in the search text stops one id from matching a longer one, for
        // example id 12 matching a link to calendar 123.
        assertFalse(body(get("ListCals.html", admin)).contains("EditCal.html?calendar_id=" + second + "\""));
    }

    @Test
    public void eventTypeWithEventsIsDeletedAfterTheConfirmation() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Types calendar");
        int type = addType(admin, "Rehearsal");
        addType(admin, "Concert");
        // rec_type=3 is used throughout for a single event with no series; here it is a one-day
        // event of the type that is deleted next.
        int item = saveEvent(admin, 0, cal, type, "Dress rehearsal", Y30 + "-03-05", Y30 + "-03-05", "rec_type=3");

        String edit = body(get("EditType.html?item_type_id=" + type, admin));
        HttpURLConnection delete = post("EditType.html", admin, "item_type_id=" + type + "&move_destination_id=0&move_action="
                + checkedChoice(edit, "move_action") + "&btnSubmit=" + enc(RB.getString("Delete")));
        assertEquals(302, delete.getResponseCode());
        assertFalse(body(get("ListTypes.html", admin)).contains("EditType.html?item_type_id=" + type + "\""));
        // The trailing comma after the id in "popItem(" keeps a longer id from matching.
        assertFalse("its events went with it", body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=3", admin))
                .contains("popItem(" + item + ","));
    }

    @Test
    public void weeklySeriesKeepsItsMovedAndDeletedOccurrencesWhenEdited() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Staff");
        // A weekly series on day value 2 (the mobile editor test shows that value labelled Mon),
        // every week, from 9:00 to 9:30.
        int series = saveEvent(admin, 0, cal, 1, "Staff meeting", Y30 + "-01-07", Y30 + "-02-25",
                "rec_type=0&day_array=2&rinterval=1&duration=0&starting_time=T09:00:00&ending_time=T09:30:00");

        // this occurrence only: the 14th moves to the 15th
        int moved = editedInstance(admin, series, Y30 + "-01-14");
        saveEvent(admin, moved, cal, 1, "Staff meeting (moved)", Y30 + "-01-15", Y30 + "-01-15",
                "rec_type=3&starting_time=T09:00:00&ending_time=T09:30:00");
        // this occurrence only: the 21st is deleted
        int deleted = editedInstance(admin, series, Y30 + "-01-21");
        // Deleting the copy answers with a redirect (302).
        assertEquals(302, post("EditItem.html", admin, "cal_item_id=" + deleted + "&btnSubmit="
                + enc(RB.getString("Delete"))).getResponseCode());

        // all occurrences: a new time, posting the exception dates as the editor shows them
        String editor = body(get("EditItem.html?cal_item_id=" + series, admin));
        // Captures the text between the end of the tag named exceptions and the next '<'. That
        // text is posted back unchanged, so the save keeps the dates the series already skips.
        Matcher m = Pattern.compile("Name=exceptions[^>]*>([^<]*)<").matcher(editor);
        assertTrue(m.find());
        saveEvent(admin, series, cal, 1, "Staff meeting", Y30 + "-01-07", Y30 + "-02-25",
                "rec_type=0&day_array=2&rinterval=1&duration=0&starting_time=T10:00:00&ending_time=T10:30:00&exceptions="
                        + enc(m.group(1)));

        String month = body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=1", admin));
        // The TITLE after the first occurrence's Julian day shows the new 10:00 AM start.
        assertTrue(month.contains("popItem(" + series + "," + jd(Y30 + "-01-07") + ");\" TITLE=\"10:00 AM"));
        // An occurrence that was not touched is still listed later in the month.
        assertTrue(month.contains("popItem(" + series + "," + jd(Y30 + "-01-28") + ")"));
        assertFalse("moved away", month.contains("popItem(" + series + "," + jd(Y30 + "-01-14") + ")"));
        assertFalse("deleted", month.contains("popItem(" + series + "," + jd(Y30 + "-01-21") + ")"));
        // The deleted copy leaves no link at all, on any day.
        assertFalse(month.contains("popItem(" + deleted + ","));
        // The moved copy is a separate event, so it keeps its own 9:00 AM time after the series
        // changes.
        assertTrue(month.contains("popItem(" + moved + "," + jd(Y30 + "-01-15") + ");\" TITLE=\"9:00 AM"));

        // the linked event updater copies the new time to the moved occurrence
        assertTrue(body(get("LinkedEventUpdater.html", admin)).contains("value=\"" + moved + "\" name=\"modify_fields\""));
        assertEquals(200, post("LinkedEventUpdater.html", admin, "modify_fields=" + moved).getResponseCode());
        // After the update, the moved copy shows the series' new 10:00 AM start on its own day.
        assertTrue(body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=1", admin))
                .contains("popItem(" + moved + "," + jd(Y30 + "-01-15") + ");\" TITLE=\"10:00 AM"));
    }

    @Test
    public void eventWithoutTitleIsRefusedWithItsMessage() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Untitled");
        // An empty description, with everything else valid.
        HttpURLConnection save = post("EditItem.html", admin, eventForm(0, cal, 1, "", Y30 + "-04-01", Y30 + "-04-01", "rec_type=3"));
        String page = body(save);
        // The save results show the validation caption as a list item.
        assertTrue(page.contains("IDSaveResults") && page.contains("<LI>" + RB.getString("ciValNoDescription")));
        // The hidden id is still 0, so the page is still the form for a new event and no id was
        // given out.
        assertTrue("not saved", page.contains("NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"0\""));
    }

    @Test
    public void eventOfUserWhoNeedsApprovalWaitsIsApprovedWithMailsAndAppears() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Bookings");
        // a user who may add events but whose events need approval; the administrator approves and wants the requests
        sql("INSERT INTO users (enabled, user_name, password, full_name, prefs_flag, grlogrem, blogincount, plannerstart,"
                + " plannerend, pwchangedate, email_address) SELECT 1, 'pat', password, 'Pat Poster', 16694, 3, 0, '0800',"
                + " '2200', CURRENT_TIMESTAMP, 'pat@example.com' FROM users WHERE user_name = 'admin'",
                "INSERT INTO objectsecurity (entity_id, entity_type, secured_obj_type, secured_obj_id, token) SELECT user_id, 2,"
                        + " 32768, " + cal + ", t.tok FROM users, (VALUES 'tok_View', 'tok_Use') AS t(tok) WHERE user_name = 'pat'",
                "UPDATE users SET email_address = 'approver@example.com', prefs_flag = 16646 WHERE user_name = 'admin'");
        // Emptying the mailboxes makes the request and the approval the messages at indices 0 and
        // 1 below.
        mail.purgeEmailFromAllMailboxes();

        String pat = login("pat", "calendar501");
        int item = saveEvent(pat, 0, cal, 1, "Hall booking", Y30 + "-05-10", Y30 + "-05-10",
                "rec_type=3&starting_time=T18:00:00&ending_time=T20:00:00");
        // Waits up to 10 seconds for one message to arrive.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage request = mail.getReceivedMessages()[0];
        // The approval request goes to the address just set for admin.
        assertEquals("approver@example.com", ((InternetAddress) request.getAllRecipients()[0]).getAddress());
        assertTrue(request.getSubject(), request.getSubject().contains("Hall booking"));

        admin = login("admin", "calendar501");
        // A waiting event is linked with the UnapprovedEvent class.
        assertTrue("waits", body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=5", admin))
                .contains("UnapprovedEvent\"  data-item_type_id=\"1\" data-calendar_id=\"" + cal + "\" HREF=\"JavaScript:popItem(" + item));
        // Field names join the item and calendar ids: item 7 in calendar 3 gives opg_7_3, and its
        // note goes in reason_7_3.
        String field = "opg_" + item + "_" + cal;
        assertTrue(body(get("ApproveItems.html", admin)).contains("NAME=\"" + field + "\""));
        // Posts the value 1 for this item, with "Booked" as the note.
        assertEquals(200, post("ApproveItems.html", admin, field + "=1&reason_" + item + "_" + cal + "=Booked"
                + "&btnSubmit=" + enc(RB.getString("SaveChanges"))).getResponseCode());

        // the owner is told, with the approver's note
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        MimeMessage approved = mail.getReceivedMessages()[1];
        // The TO recipient is the poster's address, not the approver's.
        assertEquals("pat@example.com", ((InternetAddress) approved.getRecipients(RecipientType.TO)[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(approved).contains("Booked"));
        String month = body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=5", admin));
        // Once approved, the same link has the MHVCItemLink class instead.
        assertTrue("appears approved", month.contains("MHVCItemLink\"  data-item_type_id=\"1\" data-calendar_id=\"" + cal
                + "\" HREF=\"JavaScript:popItem(" + item));
        // The approved item no longer appears on the approval list.
        assertFalse(body(get("ApproveItems.html", admin)).contains("NAME=\"" + field + "\""));
    }

    @Test
    public void bulkExceptionAndMovableHolidaysAreAddedAndUndone() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Holidays");
        // A weekly series on day value 1, with no times given.
        int series = saveEvent(admin, 0, cal, 1, "Weekly mass", Y31 + "-03-02", Y31 + "-04-27",
                "rec_type=0&day_array=1&rinterval=1&duration=0");
        // The bulk form takes dates as MM/dd/yyyy and picks the series to change by calendar and
        // event type. Its result page carries the entry id that undo needs.
        String added = body(post("BulkExceptionAdd.html", admin, "txtExceptions=" + enc("03/16/" + Y31) + "&selCalendars=" + cal
                + "&selEventTypes=1&btnSubmit=" + enc(RB.getString("AddExceptions"))));
        // The excepted day is no longer listed for the series.
        assertFalse(body(get("View.html?calendar_id=" + cal + "&year=" + Y31 + "&month=3", admin))
                .contains("popItem(" + series + "," + jd(Y31 + "-03-16") + ")"));
        // Undoing the entry brings the excepted occurrence back.
        undo("BulkExceptionAdd.html", admin, added);
        assertTrue(body(get("View.html?calendar_id=" + cal + "&year=" + Y31 + "&month=3", admin))
                .contains("popItem(" + series + "," + jd(Y31 + "-03-16") + ")"));

        // Easter Sunday of that year, by the Gregorian computus (April 13th in 2031)
        LocalDate easter = TestDates.easter(Y31);
        // Ecclesiastical dates are added for a one-year range, into this calendar with type 1.
        added = body(post("EcclesiasticalAdd.html", admin, "txtStartYear=" + Y31 + "&txtEndYear=" + Y31 + "&calendar_id=" + cal
                + "&item_type_id=1&Easter_6=0&btnSubmit=" + enc(RB.getString("AddDates"))));
        // The month of Easter comes from the computed date, so the test holds for any year
        // TestDates picks.
        String month = "View.html?calendar_id=" + cal + "&year=" + Y31 + "&month=" + easter.getMonthValue();
        // Any event id may appear on Easter's Julian day, as long as the link text after the tag
        // starts with "Easter".
        assertTrue(Pattern.compile("popItem\\(\\d+," + jd(easter.toString()) + "\\);\"[^>]*>Easter").matcher(body(get(month, admin))).find());
        // Undoing removes every link whose text starts with Easter from that month.
        undo("EcclesiasticalAdd.html", admin, added);
        assertFalse(body(get(month, admin)).contains(">Easter"));

        // a date that isn't one is named under the date format; a missing year is told in lines, without tags
        String bad = body(post("BulkExceptionAdd.html", admin, "txtExceptions=" + enc("notadate") + "&selCalendars=" + cal
                + "&selEventTypes=1&btnSubmit=" + enc(RB.getString("AddExceptions"))));
        // Splitting at "{" keeps only the caption text before its first placeholder, because the
        // page fills the placeholders in. The rejected input is then echoed as Date=[notadate].
        assertTrue(bad, bad.contains(RB.getString("DateFmtMsg").split("\\{")[0]) && bad.contains("Date=[notadate]"));
        // No txtStartYear is sent.
        String noYear = body(post("EcclesiasticalAdd.html", admin, "calendar_id=" + cal + "&item_type_id=1&Easter_6=0"
                + "&btnSubmit=" + enc(RB.getString("AddDates"))));
        // The missing-year message is present, and no escaped BR appears, so the line breaks were
        // not turned into literal text.
        assertTrue(noYear, noYear.contains(RB.getString("ErrNoStartYr")) && !noYear.contains("&lt;BR&gt;"));
    }

    @Test
    public void mobileEditorSavesAnEventAndCopyStartsFromIt() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Mobile");
        int item = saveEvent(admin, 0, cal, 1, "Bake sale", Y30 + "-06-01", Y30 + "-06-01", "rec_type=3");
        // The mobile editor fills its title box from the saved event.
        assertTrue(body(get("MobileEditItem.html?cal_item_id=" + item, admin)).contains("VALUE=\"Bake sale\""));
        // Unlike EditItem, the mobile form is posted with MM/dd/yyyy dates.
        assertEquals(200, post("MobileEditItem.html", admin, "cal_item_id=" + item + "&calendar_id=" + cal
                + "&description=" + enc("Bake sale outdoors") + "&approved=1&item_type_id=1&privacy_opts=0&rec_type=3"
                + "&starting_date=" + enc("06/02/" + Y30) + "&ending_date=" + enc("06/02/" + Y30) + "&btnSubmit="
                + enc(RB.getString("Save"))).getResponseCode());
        // The same id now shows on the next day, under the new title.
        assertTrue(Pattern.compile("popItem\\(" + item + "," + jd(Y30 + "-06-02") + "\\);\"[^>]*>Bake sale outdoors")
                .matcher(body(get("View.html?calendar_id=" + cal + "&year=" + Y30 + "&month=6", admin))).find());

        // With dupeevent=1, the editor opens a new-event form (id 0) that already holds the source
        // event's title.
        String copy = body(get("EditItem.html?cal_item_id=" + item + "&dupeevent=1", admin));
        assertTrue(copy.contains("NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"0\"") && copy.contains("value=\"Bake sale outdoors\""));
    }

    @Test
    public void mobileEditorTicksAWeeklyDayUnderItsOwnLabelInAWeekFromMonday() throws Exception {
        String admin = login("admin", "calendar501");
        int cal = addCalendar(admin, "Yoga");
        int item = saveEvent(admin, 0, cal, 1, "Yoga class", Y30 + "-01-07", Y30 + "-02-25",
                "rec_type=0&day_array=2&rinterval=1&duration=0&starting_time=T18:00:00&ending_time=T19:00:00");
        // The form is read for a locale whose weeks begin on Monday.
        HttpURLConnection c = get("MobileEditItem.html?cal_item_id=" + item, admin);
        // The header is set before body() asks for the response code, because request headers
        // cannot change once the connection is made.
        c.setRequestProperty("Accept-Language", "en-GB");
        String form = body(c);
        // The first weekday box, IDDOW1, holds value 2 and is labelled Mon, and it is ticked
        // because the series falls on that day.
        assertTrue(form, form.contains("id=IDDOW1 value=\"2\" checked> <label id=IDlblIDDOW1 for=IDDOW1>Mon</label>"));
    }

    @Test
    public void customPickerListsTheRowsOfItsDefinition() throws Exception {
        // Inserts a picker definition into xmldocs: its SQL source, the column it returns, one
        // search field and one output column.
        sql("INSERT INTO xmldocs (doc_type, name, last_update, xml_doc) VALUES (2, 'TypePicker', CURRENT_TIMESTAMP,"
                + " '<PickerForm><Name>TypePicker</Name><Title>Event types</Title>"
                + "<SourceStatement>SELECT item_type_id, description FROM calitemtypes</SourceStatement><ResultField>item_type_id</ResultField>"
                + "<SearchFields><SearchField><Name>description</Name><Caption>Type</Caption></SearchField></SearchFields>"
                + "<OutputFields><OutputField><Name>description</Name><Caption>Type</Caption></OutputField></OutputFields>"
                + "</PickerForm>')");
        String admin = login("admin", "calendar501");
        // Searches for descriptions that begin with "Gen".
        HttpURLConnection picker = post("pickers/TypePicker.html", admin,
                "SearchFieldDD=description&SearchOptionsDD=BeginsWith&SearchFor=Gen");
        assertEquals(200, picker.getResponseCode());
        String page = body(picker);
        assertTrue(page.contains("<title>Event types</title>"));
        // The type with id 1 is described as General; saveEvent posts type 1 as the default type
        // throughout.
        assertTrue("the matching row is listed", page.contains("onclick=\"sendResult('1');") && page.contains("<TD>General</TD>"));

        // a row whose result column is empty (a calendar without a short name) is listed too
        sql("INSERT INTO calendar (name) VALUES ('Picked calendar')",
                "INSERT INTO xmldocs (doc_type, name, last_update, xml_doc) VALUES (2, 'ShortNamePicker', CURRENT_TIMESTAMP,"
                + " '<PickerForm><Name>ShortNamePicker</Name><Title>Calendars</Title>"
                + "<SourceStatement>SELECT short_name, name FROM calendar</SourceStatement><ResultField>short_name</ResultField>"
                + "<SearchFields><SearchField><Name>name</Name><Caption>Name</Caption></SearchField></SearchFields>"
                + "<OutputFields><OutputField><Name>name</Name><Caption>Name</Caption></OutputField></OutputFields>"
                + "</PickerForm>')");
        // Searches calendar names that begin with "Picked", which matches only the calendar
        // inserted above.
        String calendars = body(post("pickers/ShortNamePicker.html", admin,
                "SearchFieldDD=name&SearchOptionsDD=BeginsWith&SearchFor=Picked"));
        // The inserted calendar has no short_name, so its row passes an empty result to
        // sendResult.
        assertTrue(calendars, calendars.contains("onclick=\"sendResult('');") && calendars.contains("<TD>Picked calendar</TD>"));
    }

    // ------------------------------------------------------------------ helpers

    private static int addCalendar(String session, String name) throws IOException {
        // A calendar_id of 0 asks for a new calendar. The returned page holds the new id in its
        // calendar_id field, whose attribute is written "Value".
        String page = body(post("EditCal.html", session, "calendar_id=0&name=" + enc(name)
                + "&default_type=1&def_privacy=0&busyPref=0&btnSubmit=" + enc(RB.getString("SaveChanges"))));
        return id(page, "name=\"calendar_id\" Value=\"(\\d+)\"");
    }

    private static int addType(String session, String name) throws IOException {
        // An item_type_id of 0 adds a type; the new id is read back from the returned form the
        // same way.
        String page = body(post("EditType.html", session, "item_type_id=0&description=" + enc(name)
                + "&btnSubmit=" + enc(RB.getString("SaveChanges"))));
        return id(page, "name=\"item_type_id\" Value=\"(\\d+)\"");
    }

    /** Saves an event as the editor posts it; the date fields come as the date boxes send them (ISO). */
    private static int saveEvent(String session, int id, int cal, int type, String title, String start, String end, String more)
            throws IOException {
        // An id of 0 adds an event; any other id overwrites that event with the posted fields.
        String page = body(post("EditItem.html", session, eventForm(id, cal, type, title, start, end, more)));
        // Any error heading fails the test, with the whole page as the message.
        assertFalse(page, page.contains("<H3>" + RB.getString("Errors")));
        return id(page, "NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"(\\d+)\"");
    }

    private static String eventForm(int id, int cal, int type, String title, String start, String end, String more)
            throws IOException {
        // The recurrence range repeats the start and end dates, and the ISO dates are posted
        // without encoding. The extra fields in more come last, after btnSubmit.
        return "cal_item_id=" + id + "&calendar_id=" + cal + "&item_type_id=" + type + "&description=" + enc(title)
                + "&privacy_opts=0&starting_date=" + start + "&ending_date=" + end
                + "&recurrence_start=" + start + "&recurrence_end=" + end + "&VDATA=&btnSubmit=" + enc(RB.getString("Save"))
                + "&" + more;
    }

    /** The "this occurrence" choice: the editor opens a copy of the occurrence that the series now skips. */
    private static int editedInstance(String session, int series, String date) throws IOException {
        // editseries=1, together with the occurrence's Julian day in instance, makes the editor
        // open a copy of that occurrence.
        String page = body(get("EditItem.html?cal_item_id=" + series + "&editseries=1&instance=" + jd(date), session));
        int id = id(page, "NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"(\\d+)\"");
        // The copy's form shows the occurrence's ISO date.
        assertTrue(page.contains("value=\"" + date + "\""));
        return id;
    }

    private static void undo(String path, String session, String page) throws IOException {
        // Takes the first undo checkbox on the result page; that is the entry the preceding post
        // created.
        Matcher m = Pattern.compile("name=\"entry_id\" type=checkbox value=\"(\\d+)\"").matcher(page);
        assertTrue("the change can be undone", m.find());
        assertEquals(200, post(path, session, "entry_id=" + m.group(1) + "&btnSubmit=" + enc(RB.getString("Undo"))).getResponseCode());
    }

    /** The choice a confirmation dialog of the page has checked. */
    private static String checkedChoice(String page, String name) {
        // Matches only when the attributes come in the order name, value, checked, as the
        // confirmation dialogs write them.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\" checked").matcher(page);
        assertTrue("the page has its confirmation dialog", m.find());
        return m.group(1);
    }

    private static int id(String page, String regex) {
        // Uses the first match, and its first group must be all digits.
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static long jd(String isoDate) {
        // Julian day numbers are the day keys in popItem links and instance parameters; one day
        // later is exactly one more.
        return LocalDate.parse(isoDate).getLong(JulianFields.JULIAN_DAY);
    }

    private static void sql(String... statements) throws Exception {
        // Each call opens its own connection with default auto-commit, so each statement is
        // committed as soon as it runs, in the order given.
        try (Connection cn = DriverManager.getConnection(dbUrl); Statement s = cn.createStatement()) {
            for (String statement : statements) {
                s.executeUpdate(statement);
            }
        }
    }

    private static String login(String user, String password) throws IOException {
        // Posted without a session. A good login answers with a redirect (302).
        HttpURLConnection c = post("login.html", null, "txtUserID=" + user + "&txtPassword=" + password + "&btnSubmit=" + enc("Log in"));
        assertEquals(302, c.getResponseCode());
        // Header keys start at index 1 because index 0 is the status line, and the loop ends at
        // the first missing key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                // Keeps only "JSESSIONID=value", dropping the cookie attributes after the first
                // ';'; get and post send it back as the session.
                return c.getHeaderField(i).split(";", 2)[0];
            }
        }
        // A redirect that set no session cookie fails the test here.
        throw new AssertionError("no session");
    }

    private static String enc(String s) throws IOException {
        // Encodes as UTF-8 form data, so a space in "Log in" is sent as '+'.
        return URLEncoder.encode(s, "UTF-8");
    }

    private static HttpURLConnection get(String path, String session) throws IOException {
        return TestWebApp.get(base + path, session);
    }

    private static HttpURLConnection post(String path, String session, String form) throws IOException {
        return TestWebApp.post(base + path, session, form);
    }

    private static String body(HttpURLConnection c) throws IOException {
        assertNotNull(c);
        // Status 400 and above are read from the error stream, because getInputStream throws for
        // them. That stream can be null, which the loop's null check covers.
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; in != null && (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the response names.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
