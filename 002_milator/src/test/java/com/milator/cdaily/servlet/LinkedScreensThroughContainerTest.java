/*
 * Checks, over HTTP against the web app in an embedded Jetty, that the screens the pages link to
 * really answer: a calendar's RSS feed, a file uploaded through FileTransfer, an event's
 * attachment and its thumbnail, and a resource's Gantt planner. startContainer starts one
 * container for the whole class and logs in as admin once, and every test reuses the base URL and
 * session cookie it leaves in the static fields. Tests make their own calendars, events and
 * resources by posting the same forms the pages send, then read the new ids back out of the
 * returned HTML with regular expressions. The attachment test also writes rows directly through
 * the business classes, which works because the container loads the application classes from the
 * test class path.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calitem;
import com.milator.testsupport.TestWebApp;

/**
 * The screens the pages link to, tried as a new user would in the web app running in an embedded Jetty with
 * the project's web.xml: the RSS page gives a calendar's feed and the feed lists its events; a file uploaded
 * with FileTransfer is listed and served; an event's attachment and its thumbnail download; a resource's
 * Gantt link opens its planner.
 */
public class LinkedScreensThroughContainerTest {

    /** a one-page PDF: the attachment whose thumbnail the program renders */
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
            + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
            + "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>\nendobj\n"
            + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);

    /**
     * Set once in startContainer and shared by every test for the life of the class.
     */
    private static Server server;
    private static String base;
    /**
     * Only the "JSESSIONID=value" part of the cookie. It stays null if the login sets no such
     * cookie, and in that case every request goes out as a guest.
     */
    private static String session;

    @BeforeClass
    public static void startContainer() throws Exception {
        // The directory name is different from the ones the other container tests use, so each
        // class gets its own assembled web app and its own temp directory.
        File webapp = TestWebApp.assemble("linked-webapp");
        // Port 0 lets the system pick a free port. The real port is read back from the connector
        // once the server has started.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "linked-webapp-tmp"));
        // With parent priority the web app uses the classes on the test class path, so calitem and
        // attachments in the attachment test are the same classes and the same database the
        // container serves.
        context.setParentLoaderPriority(true);
        // A failure while starting the context makes server.start() throw, so the class fails at
        // once instead of running against an unavailable app.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        // The connector binds its port only during start, so this line has to come after
        // server.start().
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";

        // A 302 means the credentials were accepted and the browser is sent on. The session cookie
        // comes back on that same response.
        HttpURLConnection login = post("login.html", null,
                "txtUserID=admin&txtPassword=calendar501&btnSubmit=" + URLEncoder.encode("Log in", "UTF-8"));
        assertEquals(302, login.getResponseCode());
        // In HttpURLConnection, header index 0 is the status line, so the loop starts at 1 and
        // stops at the first null key. If several JSESSIONID cookies arrive, the last one wins,
        // and split drops attributes such as Path.
        for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(login.getHeaderFieldKey(i)) && login.getHeaderField(i).startsWith("JSESSIONID=")) {
                session = login.getHeaderField(i).split(";", 2)[0];
            }
        }
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rssPageGivesTheFeedAndTheFeedListsTheEventsOfTheCalendar() throws Exception {
        // The events are one day and three days ahead, so "Club meeting" must come before "Board
        // vote" when the feed orders them by date.
        int calendarId = newCalendar("Club");
        newEvent(calendarId, "Club meeting", 1);
        newEvent(calendarId, "Board vote", 3);

        HttpURLConnection page = get("RSS.html?integral=1", session);
        assertEquals(200, page.getResponseCode());
        // The href is HTML-escaped, so the query separator appears as "&amp;". The captured group
        // is the absolute feed URL, with user_id=1 and the export token.
        Matcher link = Pattern.compile("Club</th><td><a href=\"(http[^\"]*/rss/calendar_id/" + calendarId
                + "\\.xml\\?user_id=1&amp;etoken=\\w+)\"").matcher(body(page));
        assertTrue("the page gives the calendar's feed with the user's export token", link.find());

        // a feed reader has no session: the token lets it in
        HttpURLConnection feed = (HttpURLConnection) new URL(link.group(1).replace("&amp;", "&")).openConnection();
        assertEquals(200, feed.getResponseCode());
        assertTrue(feed.getContentType(), feed.getContentType().startsWith("application/rss+xml"));
        String xml = body(feed);
        assertTrue(xml, xml.contains("<rss version=\"2.0\">") && xml.contains("<title>Club</title>"));
        // The split leaves the channel header as the first piece and then one piece per item, so
        // two events give a length of 3.
        String[] items = xml.split("<item>");
        assertEquals("two events", 3, items.length);
        assertTrue("soonest first", items[1].contains("<title>Club meeting</title>") && items[2].contains("<title>Board vote</title>"));
        assertTrue(items[1], items[1].contains("ViewItem.html?integral=0&amp;cal_item_id="));
        // its links name this server, as the page's link to the feed does
        String here = link.group(1).split("rss/")[0];
        assertTrue(xml, xml.contains("<link>" + here + "View.html?calendar_id=" + calendarId + "</link>")
                && items[1].contains("<link>" + here + "ViewItem.html?"));

        // without the token the guest may not read a calendar it cannot see
        assertEquals(403, get("rss/calendar_id/" + calendarId + ".xml", null).getResponseCode());
    }

    @Test
    public void fileUploadedWithFileTransferIsListedAndServed() throws Exception {
        // newPath chooses the folder the file lands in. The part's filename and content type come
        // from the arguments, just as a browser would send them.
        HttpURLConnection upload = postFile("FileTransfer.html", "newPath", "/custom/en", "file_name", "internalHeader.html",
                "text/html", "<p>Our own header</p>".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.getResponseCode());
        String page = body(upload);
        assertTrue("listed in its folder", page.contains("<A HREF=\"custom/en/internalHeader.html\">internalHeader.html</A>"));

        // The file is fetched without a cookie, so it is served as plain content under the web
        // app's root.
        HttpURLConnection served = get("custom/en/internalHeader.html", null);
        assertEquals(200, served.getResponseCode());
        assertEquals("<p>Our own header</p>", body(served));
    }

    @Test
    public void attachmentOfAnEventAndItsThumbnailDownload() throws Exception {
        int calendarId = newCalendar("Committee");
        newEvent(calendarId, "Planning", 2);
        // The calendar was created fresh in this test and holds only "Planning", so the first item
        // is that event.
        calitem event = (calitem) calitem.getItemsForCalendar(calendarId).get(0);

        // as the attachment dialog stores a file and the event editor links it
        attachments a = new attachments();
        a.file_name = "agenda.pdf";
        a.mime_type = "application/pdf";
        a.update();
        a.writeFile(new ByteArrayInputStream(PDF));
        a.update();
        event.addAttachment(a);
        event.update();

        // The path has the shape attachments/<attachment_id>/<cal_item_id>/<name>, for example
        // "attachments/7/12/". The last segment is either the stored file's name or thumbnail.jpg.
        String url = "attachments/" + a.attachment_id + "/" + event.cal_item_id + "/";
        HttpURLConnection file = get(url + "agenda.pdf", session);
        assertEquals(200, file.getResponseCode());
        assertEquals("application/pdf", file.getContentType());
        assertArrayEquals(PDF, bytes(file));

        HttpURLConnection thumbnail = get(url + "thumbnail.jpg", session);
        assertEquals(200, thumbnail.getResponseCode());
        assertEquals("image/jpeg", thumbnail.getContentType());
        byte[] jpeg = bytes(thumbnail);
        // A JPEG begins with the start-of-image bytes FF D8. Java bytes are signed, so each one is
        // masked with 0xff before it is compared.
        assertTrue("a JPEG image", jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        // a guest cannot see the event, so not its file either; no such attachment is not found
        assertEquals(403, get(url + "agenda.pdf", null).getResponseCode());
        // The id 99999 is taken as one that no attachment has, so the expected answer is 404
        // rather than 403.
        assertEquals(404, get("attachments/99999/" + event.cal_item_id + "/x.pdf", session).getResponseCode());
    }

    @Test
    public void ganttLinkOfAResourceOpensItsPlanner() throws Exception {
        // resource_type_id=0 asks for a new type. The id it receives is then read from the Gantt
        // link on ListResourceTypes.
        assertEquals(200, post("EditResourceType.html", session, "resource_type_id=0&type_description=Rooms&btnSubmit="
                + URLEncoder.encode("Save changes", "UTF-8")).getResponseCode());
        Matcher type = Pattern.compile("ViewGantt.html\\?resource_type_id=(\\d+)").matcher(body(get("ListResourceTypes.html", session)));
        assertTrue("the resource type has its Gantt link", type.find());
        assertEquals(200, post("EditResource.html", session, "resource_id=0&resource_name=Hall&qty_oh=1&active=1&resource_type_id="
                + type.group(1) + "&btnSubmit=" + URLEncoder.encode("Save changes", "UTF-8")).getResponseCode());

        // group() is the whole match, up to the closing quote of the href, so it can be used
        // directly as a path under base. group(1) is the resource id.
        Matcher link = Pattern.compile("ViewGantt.html\\?resource_id=(\\d+)[^\"]*").matcher(body(get("ListResources.html", session)));
        assertTrue("the resource has its Gantt link", link.find());
        HttpURLConnection planner = get(link.group(), session);
        assertEquals(200, planner.getResponseCode());
        String page = body(planner);
        assertTrue("the planner of the resource", page.contains("<TITLE>Hall</TITLE>")
                && page.contains("Name=\"xCriteria\" Value=\"resource_id=" + link.group(1) + "\""));
    }

    /** adds a calendar as EditCal's form does and returns its id, read off the RSS page */
    private static int newCalendar(String name) throws IOException {
        // The name goes into the form unencoded and into the regex unquoted, so callers pass plain
        // words such as "Club" or "Committee". The new id is found on the RSS page because
        // EditCal's answer is not read here.
        assertEquals(200, post("EditCal.html", session, "calendar_id=0&name=" + name + "&btnSubmit="
                + URLEncoder.encode("Save changes", "UTF-8")).getResponseCode());
        Matcher m = Pattern.compile(name + "</th><td><a href=\"[^\"]*/rss/calendar_id/(\\d+)\\.xml").matcher(
                body(get("RSS.html?integral=1", session)));
        assertTrue("calendar " + name + " was added", m.find());
        return Integer.parseInt(m.group(1));
    }

    /** adds an all-day event some days from today as EditItem's form does */
    private static void newEvent(int calendarId, String description, int daysAhead) throws IOException {
        // LocalDate.toString gives ISO yyyy-MM-dd. The start and end are the same day and no times
        // are sent, so the event covers the whole day.
        String day = LocalDate.now().plusDays(daysAhead).toString();
        assertEquals(200, post("EditItem.html", session, "cal_item_id=0&item_type_id=1&calendar_id=" + calendarId
                + "&description=" + URLEncoder.encode(description, "UTF-8") + "&starting_date=" + day + "&ending_date=" + day
                + "&btnSubmit=Save").getResponseCode());
    }

    /**
     * A null cookie sends the request as a guest.
     */
    private static HttpURLConnection get(String path, String cookie) throws IOException {
        return TestWebApp.get(base + path, cookie);
    }

    private static HttpURLConnection post(String path, String cookie, String form) throws IOException {
        return TestWebApp.post(base + path, cookie, form);
    }

    /** a multipart form with one field and one file, as the browser sends it */
    private static HttpURLConnection postFile(String path, String field, String value, String fileField, String fileName,
            String type, byte[] content) throws IOException {
        // setRequestMethod only works before the connection is made, so this relies on get handing
        // back a connection that has not connected yet.
        String boundary = "----h12boundary";
        HttpURLConnection c = get(path, session);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // Each part starts with "--" and the boundary, then its headers, a blank line and its
            // content. CRLF line ends are required by the multipart format.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            // The closing boundary has "--" on both sides. Without it the server would not see the
            // end of the form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * getInputStream throws IOException for any status of 400 or above, so this helper and body
     * are used only on successful responses.
     */
    private static byte[] bytes(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at the end of the stream. The loop also stops on 0 and copies up to
            // 8192 bytes per pass.
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        }
    }

    private static String body(HttpURLConnection c) throws IOException {
        return new String(bytes(c), StandardCharsets.UTF_8);
    }
}
