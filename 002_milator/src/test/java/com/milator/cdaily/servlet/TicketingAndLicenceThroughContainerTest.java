/*
 * Exercises ticketing accounts and the licence and configuration screens of the running app
 * against stub servers. Setup starts a ticketing proxy stub and a key-server stub, and points the
 * JVM's HTTP proxy at the key stub. It writes a secrets file rewritten with this run's addresses
 * and hands it to TicketingServiceFactory before logging in. The tests then log a ticketing
 * account in through redirects, import its events with a multipart wizard post, test an account by
 * name, send and refuse a key request, and save the e-mail tab. The helpers reach into the app's
 * base address by reflection, read ids from HTML, and run SQL through the app's query page.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.cdaily.support.ticketing.TicketingServiceFactory;
import com.milator.testsupport.RunningWebApp;
import com.milator.testsupport.RunningWebApp.Page;
import com.milator.testsupport.TestWebApp;

import stubs.KeyServer;
import stubs.TicketingProxyServer;

/**
 * Ticketing accounts and the licence screens in the web app running in the container: an EventBrite account logs
 * in through the program's own ticketing proxy (TicketingProxy) to the ticketing services' stand-in and its events
 * are imported with their ticket links, a Brown Paper Tickets account is tested by its name; the key request goes to
 * the key server stand-in, which refuses it, a made-up key leaves the program in demo mode, and the E-mail tab saves
 * with the shipped settings.
 */
public class TicketingAndLicenceThroughContainerTest {

    private static TicketingProxyServer proxy;
    private static KeyServer keys;
    private static RunningWebApp app;
    private static String admin;
    /** a year ahead of the run date */
    private static final int YEAR = LocalDate.now().getYear() + 2;

    @BeforeClass
    public static void start() throws Exception {
        // The organizer name and zone come back in the account test: "Club Tickets" is the name
        // the Test button shows, and America/Chicago fixes the UTC start of imported events.
        proxy = new TicketingProxyServer(0, "Club Tickets", "America/Chicago");
        keys = new KeyServer(0);
        // the key request's address is written in SysInfo: it reaches the stand-in as the JVM's HTTP proxy
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(keys.getPort()));
        // Created after the proxy properties are set, so the app's outgoing HTTP already uses
        // them.
        app = new RunningWebApp("ticketing-webapp");
        // the shipped secrets, with this run's addresses of the program and the stand-in
        File secrets = new File(TestWebApp.buildDir(), "ticketing-secrets.json");
        try (Writer w = Files.newBufferedWriter(secrets.toPath())) {
            // The shipped secrets name fixed local addresses; both are swapped for the ports
            // chosen in this run.
            w.write(Files.readString(new File(TestWebApp.WEBAPP_SOURCE, "WEB-INF/TicketingSecrets.json").toPath())
                    .replace("http://localhost:8080/cdaily/", base()).replace("http://localhost:8097/", proxy.getBase()));
        }
        TicketingServiceFactory.setSecrets(secrets.getPath()); // as TicketingProxy does at the program's start
        admin = app.login("admin", "calendar501");
        assertNotNull(admin);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Cleared first so no later HTTP in this JVM is routed to the stopped key server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (app != null) {
            app.close();
        }
        if (proxy != null) {
            proxy.stop();
        }
        if (keys != null) {
            keys.stop();
        }
    }

    @Test
    public void eventBriteAccountLogsInAndItsEventsAreImportedWithTheirTicketLinks() throws Exception {
        // The returned id is later turned into the expected ticket URL.
        String concert = proxy.addEvent("Spring concert", YEAR + "-05-01T19:00:00", YEAR + "-05-01T21:00:00", "Town Hall",
                "1 Main St, Springfield");
        app.post("EditCal.html", admin, "calendar_id", "0", "name", "Box office", "busyPref", "0", "default_type", "1",
                "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes");
        String account = id(app.post("EditTicketingAccount.html", admin, "account_id", "0", "account_name", "Club",
                "service_type", "EventBrite", "btnSubmit", "Save changes").body);

        // Log in answers with a redirect to the ticketing service's login page rather than a page
        // body.
        Page login = app.post("EditTicketingAccount.html", admin, "account_id", account, "account_name", "Club",
                "service_type", "EventBrite", "btnSubmit", "Log in");
        assertEquals(302, login.status);
        // the browser: EventBrite's page, the proxy, and back to the account with the token
        String back = follow(follow(login.location));
        assertTrue(back, back.contains("EditTicketingAccount.html?account_id=" + account + "&token="));
        // The returned address is absolute; the part from EditTicketingAccount.html on is the path
        // the app client expects.
        String page = app.get(back.substring(back.indexOf("EditTicketingAccount.html")), admin).body;
        assertTrue(page, page.contains("<td>Authenticated"));
        assertTrue("the venue became a location", sql("SELECT location_name FROM location").contains("Town Hall"));
        assertTrue(app.post("EditTicketingAccount.html", admin, "account_id", account, "account_name", "Club",
                "authenticated", "1", "btnSubmit", "Test").body.contains("name: Club Tickets"));

        // First page of the import wizard, choosing the source and the saved account; Step 2 of 2
        // shows it was accepted.
        String step2 = wizard("page", "1", "import_source", "3", "ticketing_account", account, "btnSubmit", "Next");
        assertTrue(step2, step2.contains("Step 2 of 2"));
        String done = wizard("page", "2", "calendar_id", calendar("Box office"), "item_type_id", "1",
                "DefaultDuration", "60", "chkTimes", "1", "btnSubmit", "Finish");
        assertTrue(done, done.contains("1 item(s) added"));
        String ics = app.get("iCal/calendar_id/" + calendar("Box office") + ".ics?include_past=1", admin).body;
        // iCal folds long lines with CRLF plus a space, so those breaks are removed first, and the
        // comma inside LOCATION is escaped as \,.
        assertTrue("the venue the proxy added: " + ics, ics.replace("\r\n ", "").contains(":Town Hall\\, 1 Main St"));
        assertTrue(ics, ics.contains("SUMMARY:Spring concert") && ics.contains("URL:" + proxy.getTicketURL(concert)));
        // 19:00 at UTC−5 (Chicago daylight time in May) is 00:00 UTC on May 2.
        assertTrue("7 pm in Chicago: " + ics, ics.contains("DTSTART:" + YEAR + "0502T000000Z"));
    }

    @Test
    public void brownPaperTicketsAccountIsTestedByItsName() throws Exception {
        String account = id(app.post("EditTicketingAccount.html", admin, "account_id", "0", "account_name", "BPT",
                "service_type", "BrownPaperTicket", "btnSubmit", "Save changes").body);
        String ok = app.post("EditTicketingAccount.html", admin, "account_id", account, "account_name", "BPT",
                "service_type", "BrownPaperTicket", "BPTAccountName", "Club Tickets", "btnSubmit", "Test").body;
        // A matching name yields the success alert with the account's name.
        assertTrue(ok, ok.contains("alert(\"Success") && ok.contains("c name: Club Tickets"));
        String wrong = app.post("EditTicketingAccount.html", admin, "account_id", account, "account_name", "BPT",
                "service_type", "BrownPaperTicket", "BPTAccountName", "Nobody", "btnSubmit", "Test").body;
        // An unknown name yields the exception text and no success alert.
        assertTrue(wrong, wrong.contains("BPTicketingException") && !wrong.contains("alert(\"Success"));
    }

    @Test
    public void keyRequestIsRefusedAndAMadeUpKeyLeavesTheDemoMode() throws Exception {
        String sent = app.post("SysInfo.html", admin, "txtCompany", "Club", "txtEMail", "admin@club.example",
                "btnSubmit", "Request key").body;
        Map<String, String> request = null;
        // All requests the key stub recorded are scanned, and the last one to the key request
        // address is kept.
        for (Map<String, String> r : keys.getRequests()) {
            if ("http://keyserver.example/caldemo/KeyRequest.jsp".equals(r.get("_url"))) {
                request = r;
            }
        }
        assertNotNull("the key request reached the key server", request);
        assertEquals("Club", request.get("CustomerName"));
        // The key server refuses the request, so the page must not report it as sent and instead
        // offers the request text to e-mail by hand.
        assertFalse(sent.contains("The key request was sent."));
        assertTrue("the request is shown to send by hand: " + sent, sent.contains("E-mail the key request")
                && sent.contains("CustomerName=Club"));

        // A 302 redirect means the licence text was accepted, even though the key is not a real
        // one.
        assertEquals(302, app.post("SetLicense.html", admin, "txtContents",
                "LicenseKey=0123456789ABCDEF\nUpdateExpirationDate=2099-12-31").status);
        // The licence tab must show the stored key while still reporting demonstration mode.
        String licence = app.get("BootStrapConfig.html?tabNo=2", admin).body;
        assertTrue(licence, licence.contains("0123456789ABCDEF") && licence.contains("Demonstration mode"));
    }

    @Test
    public void emailTabSavesWithTheShippedSettings() throws Exception {
        String tab = app.get("BootStrapConfig.html?tabNo=4", admin).body;
        // The current thread count is read from the tab and posted back unchanged, so the save
        // changes only the server and sender fields.
        Matcher threads = Pattern.compile("(?i)name=\"?txtmail\\.processingThreads\"?[^>]*value=\"(\\d+)\"").matcher(tab);
        assertTrue(tab, threads.find());
        assertTrue(app.post("BootStrapConfig.html", admin, "tabNo", "4", "newTab", "4", "txtSMTPServerName", "localhost",
                "txtMailFromAddress", "calendar@localhost", "txtmail.processingThreads", threads.group(1),
                "btnSubmit", "Save changes").body.contains("were saved"));
    }

    // ------------------------------------------------------------------ helpers

    private static String id(String page) {
        // First account_id hidden field on the page, matched case-insensitively.
        Matcher m = Pattern.compile("name=\"account_id\" value=\"(\\d+)\"", Pattern.CASE_INSENSITIVE).matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    private static String calendar(String name) throws Exception {
        // Takes the first numeric cell in the query result page, which is the calendar's id when
        // the name matches one row.
        Matcher m = Pattern.compile("<TD>\\s*(\\d+)\\s*</TD>", Pattern.CASE_INSENSITIVE)
                .matcher(sql("SELECT calendar_id FROM calendar WHERE name='" + name + "'"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String sql(String statement) throws Exception {
        return app.post("SQLExec.html", admin, "SQLText", statement, "StatementType", "QUERY").body;
    }

    private static String base() throws Exception {
        // The app's base address sits in a private field, so it is read by reflection.
        Field base = RunningWebApp.class.getDeclaredField("base");
        base.setAccessible(true);
        return (String) base.get(app);
    }

    /** the Location a GET of the address answers */
    private static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(url, 302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** POSTs the import wizard's multipart form: name, value, ... */
    private static String wizard(String... form) throws Exception {
        Field base = RunningWebApp.class.getDeclaredField("base");
        base.setAccessible(true);
        String boundary = "----h19bboundary";
        // The wizard takes multipart form data, which the app client does not build, so the
        // request is written by hand with the session as the Cookie header.
        HttpURLConnection c = (HttpURLConnection) new URL(base.get(app) + "Import.html").openConnection();
        c.setRequestProperty("Cookie", admin);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // The arguments are read as name/value pairs; an odd count would throw
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < form.length; i += 2) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n"
                        + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary with its trailing -- ends the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // For status 400 and above the error stream is read, so the failing page body is returned
        // for the assertion message instead of an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buf);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
