/*
 * Drives the web app over HTTP as a browser would. startContainer first starts a GreenMail SMTP
 * server. It then appends mail and password-length settings to an assembled web app and gives the
 * administrator an email address in its Derby database. Last, it serves the app from an embedded
 * Jetty under /cdaily/ on a free port. Each test calls get and post with paths relative to base,
 * carries its session as the JSESSIONID pair that sessionCookie pulls from Set-Cookie headers, and
 * reads pages with body. All tests share one server, one database and one mailbox, so a test that
 * changes the administrator's password must put it back.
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.milator.testsupport.TestWebApp;

/**
 * The account jobs, the menu and the page helpers as a new user tries them, in the web app running in an
 * embedded Jetty with the project's web.xml; mail goes to a GreenMail SMTP server (SMTPServerName) and
 * passwords must have 8 characters (Security.MinPWLength). Log in and out on both log-in pages, a forgotten
 * password is reset through the mailed link and changed, guest preferences are kept in cookies, every entry
 * of the administrator's menu opens, the page helpers answer, a tour shows until it is finished, and an
 * unknown or failing page gets its error page.
 */
public class AccountAndMenuJobsThroughContainerTest {

    /**
     * The administrator's password that every test logs in with; the reset test changes it and
     * restores it in a finally block so the other tests can still log in.
     */
    private static final String PASSWORD = "calendar501";

    private static Server server;
    private static GreenMail mail;
    /**
     * Root URL of the deployed app, ending in /cdaily/, set only once the server has its port;
     * every path given to get and post is appended to it.
     */
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        // A dynamic port avoids a fixed-port clash; the port actually bound is read back when the
        // SMTP setting is written.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        File webapp = TestWebApp.assemble("account-jobs-webapp");
        // The writer opens in append mode, so these settings go after the existing ones; the
        // leading newline keeps the first one off the end of a last line that has no line break.
        try (FileWriter w = new FileWriter(new File(webapp, "WEB-INF/configuration.properties"), true)) {
            w.write("\nSMTPServerName=localhost:" + mail.getSmtp().getPort() + "\nSecurity.MinPWLength=8\n");
        }
        // the administrator's address, as ChangePwd saves it (that save asks DNS about the domain)
        String db = "jdbc:derby:" + new File(webapp, "WEB-INF/sql/DERBY/calendardb").getAbsolutePath();
        // Runs before Jetty starts, so the web app finds the address already stored when it first
        // reads the users table.
        try (Connection cn = DriverManager.getConnection(db); Statement st = cn.createStatement()) {
            st.executeUpdate("UPDATE users SET email_address='admin@company.example' WHERE user_name='admin'");
        }
        // Shutting the embedded database down releases it before the web app opens the same files;
        // Derby reports success by throwing, which the catch absorbs.
        try {
            DriverManager.getConnection(db + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a clean shutdown as SQLState 08006
        }
        // Port 0 asks for any free port; the one bound is read from the first connector after
        // start.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "account-jobs-webapp-tmp"));
        // Classes on the test's class path win over the web app's own, so the app runs against the
        // same project and library classes the test uses.
        context.setParentLoaderPriority(true);
        // A web app that fails to deploy makes server.start throw, so the class fails at setup
        // instead of each test meeting an unavailable context.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // Either field stays null when startContainer failed part way, so each is stopped only if
        // it was created.
        if (server != null) {
            server.stop();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void logsInAndOutOnTheLogInAndTheMobileLogInPage() throws Exception {
        String session = logIn("login.html", PASSWORD);
        assertEquals(200, get("Welcome.html", session).getResponseCode());
        HttpURLConnection out = get("login.html?action=LOGOUT", session);
        // Logging out answers with a redirect to the public view rather than a page.
        assertEquals(302, out.getResponseCode());
        assertTrue(out.getHeaderField("Location"), out.getHeaderField("Location").endsWith("/View.html"));
        // The old session no longer counts: a protected page now redirects to the log-in page.
        assertTrue(get("Welcome.html", session).getHeaderField("Location").endsWith("/login.html"));

        assertTrue(body(get("MobileLogin.html", null)).contains("action=\"MobileLogin.html\""));
        // No session yet; the successful log-in creates one, which the response's Set-Cookie
        // carries.
        HttpURLConnection mobile = post("MobileLogin.html", null, "txtUserID=admin&txtPassword=" + PASSWORD
                + "&btnSubmit=" + URLEncoder.encode("Log in", "UTF-8"));
        assertEquals(302, mobile.getResponseCode());
        assertTrue(mobile.getHeaderField("Location"), mobile.getHeaderField("Location").contains("ViewMobile.html"));
        String mobileSession = sessionCookie(mobile);
        assertEquals(200, get("Welcome.html", mobileSession).getResponseCode());
        assertTrue(get("MobileLogin.html?action=LOGOUT", mobileSession).getHeaderField("Location")
                .endsWith("/ViewMobile.html"));
        // After the mobile log-out the session is gone, shown by the redirect where a 200 came
        // before.
        assertEquals(302, get("Welcome.html", mobileSession).getResponseCode());
    }

    @Test
    public void forgottenPasswordIsResetThroughTheMailedLinkAndChanged() throws Exception {
        // The address goes URL-encoded (%40 for @); the answer page names the address the mail
        // went to.
        String sent = body(post("MailPassword.html", null, "txtEMail=admin%40company.example"));
        assertTrue(sent, sent.contains("admin@company.example"));
        // Waits up to ten seconds for at least one message; this is the only test here that sends
        // mail, so the reset mail is message 0.
        assertTrue("the reset mail arrives", mail.waitForIncomingEmail(10000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("admin@company.example", message.getAllRecipients()[0].toString());
        // The mail body is HTML, so the link's ampersand arrives as &amp;; for
        // login.html?user_id=1&amp;pwnonce=ab12, group 1 is 1 and group 2 is ab12, which the next
        // request joins with a plain &.
        Matcher link = Pattern.compile("login\\.html\\?user_id=(\\d+)&amp;pwnonce=(\\w+)")
                .matcher(GreenMailUtil.getBody(message));
        assertTrue("the mail holds the reset link", link.find());

        // Following the link logs the user in and redirects straight to the change dialog; the new
        // session comes from this response.
        HttpURLConnection follow = get("login.html?user_id=" + link.group(1) + "&pwnonce=" + link.group(2), null);
        assertEquals(302, follow.getResponseCode());
        assertTrue(follow.getHeaderField("Location").contains("ChangePwd.html?doChange=1"));
        String session = sessionCookie(follow);
        String page = body(get("ChangePwd.html?doChange=1", session));
        assertTrue("the password dialog opens with pwd.js", page.contains("scripts/5.0.1/pwd.js")
                && page.contains("ID=PWChangeDialog"));

        // Six characters against the minimum of eight set in startContainer; the refusal shows in
        // a message box that names the 8.
        String refused = changePassword(session, "short1");
        assertTrue(refused, refused.contains("MessageBox") && refused.contains("8"));
        // The finally puts PASSWORD back even when an assertion fails, because every other test
        // logs in with it.
        try {
            changePassword(session, "NewSecret2026");
            // A refused log-in answers 200 with the form again, where a good one redirects with
            // 302.
            assertEquals("the old password no longer logs in", 200, post("login.html", null,
                    "txtUserID=admin&txtPassword=" + PASSWORD + "&btnSubmit=Log+in").getResponseCode());
            assertNotNull(logIn("login.html", "NewSecret2026"));
        } finally {
            changePassword(session, PASSWORD);
        }
        // a link used once does not log in again
        assertEquals(200, get("login.html?user_id=" + link.group(1) + "&pwnonce=" + link.group(2), null)
                .getResponseCode());
        // the reminders' log-in page mails the account a link that sets its new password
        post("ReminderLogin.html", null, "txtEMailAddress=admin%40company.example&txtPassword=&SEND_EMAIL=1").getResponseCode();
        // Waits for the total to reach two; the second message is the one the reminders' log-in
        // page sent.
        assertTrue("the change mail arrives", mail.waitForIncomingEmail(10000, 2));
        // Captures the link's whole query string, user id and oldpw value together, so it can be
        // posted back unchanged ahead of the new password fields.
        Matcher change = Pattern.compile("DoChangeReminderPW\\.html\\?(n_user_id=\\d+&oldpw=[\\w$./]+)")
                .matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[1]));
        assertTrue("the mail holds the change link", change.find());
        post("DoChangeReminderPW.html", null, change.group(1) + "&NewPW=" + PASSWORD + "&ConfirmPW=" + PASSWORD
                + "&btnSubmit=" + URLEncoder.encode("Save password", "UTF-8")).getResponseCode();
        // This last log-in proves the password is PASSWORD again for the tests that run after.
        assertNotNull(logIn("login.html", PASSWORD));
    }

    @Test
    public void guestPreferencesAreKeptInCookies() throws Exception {
        // No session is sent: a guest's choices come back as cookies; show_resources is left out
        // of the form, and the answer sets it to 0.
        HttpURLConnection saved = post("ChangeAnonPrefs.html", null,
                "resources_set=1&show_stop=1&btnSubmit=" + URLEncoder.encode("Save changes", "UTF-8"));
        assertEquals(200, saved.getResponseCode());
        List<String> cookies = new ArrayList<>();
        // Header index 0 is the status line, whose key is null, so the scan starts at 1 and stops
        // at the first missing key; each cookie is cut to its name=value part before the first
        // semicolon.
        for (int i = 1; saved.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(saved.getHeaderFieldKey(i))) {
                cookies.add(saved.getHeaderField(i).split(";", 2)[0]);
            }
        }
        assertTrue(cookies.toString(), cookies.contains("show_stop=1") && cookies.contains("show_resources=0"));
        // The pairs joined with "; " form the value of a Cookie header, sent where a session
        // cookie would go, so the page checks its boxes from them.
        String page = body(get("ChangeAnonPrefs.html", String.join("; ", cookies)));
        assertTrue(page.contains("NAME=show_stop VALUE=1 CHECKED"));
        assertFalse(page.contains("NAME=show_resources VALUE=1 CHECKED"));
    }

    @Test
    public void everyEntryOfTheAdministratorsMenuOpens() throws Exception {
        String session = logIn("login.html", PASSWORD);
        // The menu is a script built for the user with id 1; its entries open pages through
        // window.location or window.open.
        String menu = body(get("scripts/5.0.1/users/1.js", session));
        // Captures the target up to its closing quote, so window.open('CHANGELOG.html' yields
        // CHANGELOG.html and window.location="ListCals.html" yields ListCals.html.
        Matcher entry = Pattern.compile("window\\.(?:location=\"|open\\(')([^\"']+)").matcher(menu);
        List<String> opened = new ArrayList<>();
        while (entry.find()) {
            String url = entry.group(1);
            // Outside links are not fetched; a LOGOUT entry would end the session for the entries
            // after it; a URL seen before is opened only once.
            if (url.startsWith("http") || url.contains("LOGOUT") || opened.contains(url)) {
                continue;
            }
            opened.add(url);
            HttpURLConnection c = get(url, session);
            assertEquals(url, 200, c.getResponseCode());
            String page = body(c);
            // A page can answer 200 yet show the application's error caption, so the body is
            // checked as well as the status.
            assertFalse(url + " shows the error page", page.contains("<CAPTION>Application error</CAPTION>"));
        }
        // More than forty distinct entries, three of them named, guard against the pattern
        // matching too few entries for the loop to prove much.
        assertTrue(opened.toString(), opened.size() > 40 && opened.contains("ChangePwd.html")
                && opened.contains("TechSupport.html") && opened.contains("CHANGELOG.html"));
    }

    @Test
    public void pageHelpersAnswer() throws Exception {
        String session = logIn("login.html", PASSWORD);
        HttpURLConnection dp = get("scripts/5.0.1/DPHelper.js", session);
        assertTrue(dp.getContentType(), dp.getContentType().contains("javascript"));
        assertTrue(body(dp).contains("var MonthLabels=[\"January\""));

        // The callback parameter names the function each button calls; Cancel calls it with 3.
        String dialog = body(get("YNCDialog.html?DialogName=DeleteConfirmMsg&callback=answer&html=5", session));
        assertTrue(dialog, dialog.contains("Delete this entry?") && dialog.contains("onclick=\"answer(3);\"")
                && dialog.contains(">Cancel</button>"));

        // pageFinder frames the requested manual page beside the table of contents; an unknown
        // page gets a blank frame instead, as the next line checks.
        String help = body(get("manual/en/pageFinder.html?page=ResetPassword.htm", session));
        assertTrue(help.contains("SRC=\"ResetPassword.htm\"") && help.contains("SRC=\"toc.htm\""));
        assertTrue(body(get("manual/en/pageFinder.html?page=NoSuchPage.htm", session)).contains("SRC=\"about:blank\""));

        String support = body(get("TechSupport.html", session));
        assertTrue(support, support.contains("Server Info: ") && support.contains("mailto:support@vendor.example"));
        // The support page can be read but answers 403 to a post.
        assertEquals(403, post("TechSupport.html", session, "txtMessage=help").getResponseCode());

        HttpURLConnection css = get("RTEditorStyleSheet.html", session);
        assertTrue(css.getContentType().startsWith("text/css"));
        assertTrue(body(css).contains("background-color: white;"));
        // the mail templates are not served; Dojo's widget templates (fetched by the build) pass the filter
        assertEquals(403, get("templates/en/PasswordReset", session).getResponseCode());
        String menuBar = "scripts/5.0.1/dijit/templates/MenuBar.html";
        // The widget template is copied from the build's library folder into the assembled web app
        // before it is requested, replacing any copy left by an earlier run.
        File served = new File(TestWebApp.buildDir(), "account-jobs-webapp/" + menuBar);
        served.getParentFile().mkdirs();
        Files.copy(new File(TestWebApp.buildDir(), "web-libraries/" + menuBar).toPath(), served.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(body(get(menuBar, session)).contains("dijitMenuBar"));
    }

    @Test
    public void tourShowsUntilItIsFinished() throws Exception {
        String session = logIn("login.html", PASSWORD);
        String page = body(get("ApproveItems.html", session));
        assertTrue("the tour starts with intro.js", page.contains("setTourID(\"ApprovalsBasic\")")
                && page.contains("'intro','CDailyTour'"));
        // Marking the tour complete answers JSON with result 0.
        assertTrue(body(get("json/Tour.html?request_number=MARK_TOUR_COMPLETED&TourID=ApprovalsBasic", session))
                .contains("\"result\":0"));
        // A fresh log-in is used for the second visit, so the completed mark must come from stored
        // data rather than from the first session.
        String again = body(get("ApproveItems.html", logIn("login.html", PASSWORD)));
        assertFalse(again.contains("ApprovalsBasic"));
    }

    @Test
    public void unknownAndFailingPagesGetTheErrorPages() throws Exception {
        HttpURLConnection unknown = get("NoSuchPage.html", null);
        assertEquals(404, unknown.getResponseCode());
        // HttpURLConnection throws from getInputStream for a status of 400 or more, so error
        // bodies are read from the error stream.
        String notFound = body(unknown.getErrorStream());
        assertTrue(notFound, notFound.contains("<title>Page not found</title>")
                && notFound.contains("The page /cdaily/NoSuchPage.html does not exist"));

        // a dialog asked for a caption that does not exist fails
        HttpURLConnection failing = get("YNCDialog.html?DialogName=NoSuchCaption", logIn("login.html", PASSWORD));
        // A caption that has no resource fails the request with 500, and the error page names the
        // exception and the missing key.
        assertEquals(500, failing.getResponseCode());
        String error = body(failing.getErrorStream());
        assertTrue(error, error.contains("<CAPTION>Application error</CAPTION>")
                && error.contains("MissingResourceException") && error.contains("NoSuchCaption"));
    }

    /**
     * Posts the log-in form for admin and demands the 302 of a good log-in; the result is the
     * JSESSIONID pair ready to send as a cookie, or null if none came.
     */
    private static String logIn(String page, String password) throws IOException {
        HttpURLConnection c = post(page, null, "txtUserID=admin&txtPassword=" + URLEncoder.encode(password, "UTF-8")
                + "&btnSubmit=" + URLEncoder.encode("Log in", "UTF-8"));
        assertEquals("log-in with " + password, 302, c.getResponseCode());
        return sessionCookie(c);
    }

    /**
     * Returns the page the change answers with, whether the password was taken or refused, so
     * callers can check for the message box.
     */
    private static String changePassword(String session, String password) throws IOException {
        return body(post("ChangePwd.html", session, "btnSubmit=" + URLEncoder.encode("Save password", "UTF-8")
                + "&password=" + password + "&confirmPassword=" + password));
    }

    private static HttpURLConnection get(String path, String session) throws IOException {
        return TestWebApp.get(base + path, session);
    }

    private static HttpURLConnection post(String path, String session, String form) throws IOException {
        return TestWebApp.post(base + path, session, form);
    }

    private static String sessionCookie(HttpURLConnection c) {
        String found = null;
        // The scan starts at 1 because index 0 is the status line; when several JSESSIONID cookies
        // are set, the last one wins.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                found = c.getHeaderField(i).split(";", 2)[0];
            }
        }
        return found;
    }

    private static String body(HttpURLConnection c) throws IOException {
        return body(c.getInputStream());
    }

    /**
     * Reads until read returns no more bytes, closes the stream through try-with-resources, and
     * decodes all of it as UTF-8; serves both normal and error streams.
     */
    private static String body(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
