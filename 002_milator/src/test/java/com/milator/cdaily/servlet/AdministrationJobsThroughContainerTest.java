/*
 * Runs the administrator's tasks against the web app over HTTP, with the app's mail pointed at a
 * GreenMail server and its social-media calls at a local SocialMediaProxyServer. start creates one
 * RunningWebApp with extra settings, logs the administrator in once and creates a calendar. It
 * leaves the session cookie and the calendar id in static fields that the tests and the event
 * helper share. Most checks read the page HTML that app.get and app.post return, and database
 * state is read back through the app's own SQL window by sql. Every test works on the same
 * database, so a test that changes settings either restores them or sets all it needs itself.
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
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.milator.facebook.FacebookApp;
import com.milator.testsupport.RunningWebApp;
import com.milator.testsupport.RunningWebApp.Page;
import com.milator.testsupport.TestWebApp;

import stubs.SocialMediaProxyServer;

/**
 * The administrator's jobs in the web app running in the container: attachments with the virus-scanner hook and the
 * rich-text image upload, announcements, the CSS wizard, the headers, the configuration (test mail to GreenMail,
 * database backup), the SQL window, the purge, and a post to a Facebook page through the social-media proxy stand-in.
 */
public class AdministrationJobsThroughContainerTest {

    /**
     * The standard EICAR antivirus test string, ASCII only, uploaded as a file that the scanner
     * hook is expected to refuse.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private static GreenMail mail;
    private static SocialMediaProxyServer proxy;
    private static RunningWebApp app;
    /**
     * Session cookie of the administrator from start, sent by every helper and by multipart.
     */
    private static String admin;
    /**
     * Build folders handed to the app as its attachment directory and backup path; both are
     * created before the app starts.
     */
    private static File attachments;
    private static File backups;
    /**
     * Id of the calendar made in start; events created by the tests and by event go into it.
     */
    private static int calendar;

    @BeforeClass
    public static void start() throws Exception {
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // Port 0 lets the proxy take any free port; getProxyBase then gives the URL built from it.
        proxy = new SocialMediaProxyServer(0);
        attachments = new File(TestWebApp.buildDir(), "admin-jobs-attachments");
        backups = new File(TestWebApp.buildDir(), "admin-jobs-backups");
        attachments.mkdirs();
        backups.mkdirs();
        // The extra settings point mail at GreenMail's port and backups at the test folder;
        // backslashes become forward slashes so the setting carries none.
        app = new RunningWebApp("admin-jobs-webapp", "SMTPServerName=127.0.0.1:" + mail.getSmtp().getPort(),
                "DatabaseBackupPath=" + backups.getAbsolutePath().replace('\\', '/'));
        // The ID and ProxyBase lines send the app's Facebook client to the local proxy's base URL.
        File fb = new File(TestWebApp.buildDir(), "admin-jobs-FacebookApp.properties");
        try (Writer w = Files.newBufferedWriter(fb.toPath())) {
            w.write("ID=123\nProxyBase=" + proxy.getProxyBase() + "\n");
        }
        FacebookApp.initialize(fb); // what the web app reads from WEB-INF/FacebookApp.properties at its start
        admin = app.login("admin", "calendar501");
        assertNotNull(admin);
        // calendar_id 0 with Save creates a calendar; id reads the new number from the hidden
        // calendar_id field of the page that answers.
        calendar = id(app.post("EditCal.html", admin, "calendar_id", "0", "name", "Club", "busyPref", "0",
                "default_type", "1", "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes"), "calendar_id");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each field may be null when start failed part way, so each is closed only if it was
        // created.
        if (app != null) {
            app.close();
        }
        if (proxy != null) {
            proxy.stop();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void twoFilesAttachedToAnEventAreDownloadedAndAnInfectedOneIsRefused() throws Exception {
        // The scanner script is a test resource turned into a file path; the hook setting is sh
        // followed by that absolute path.
        File scanner = new File(getClass().getResource("/av/fake-virus-scanner.sh").toURI());
        // Tab 0 of the configuration turns attachments on for signed-in users and names their
        // folder; the saved message confirms the change took.
        assertTrue(app.post("BootStrapConfig.html", admin, "tabNo", "0", "newTab", "0", "txtEnableAttachments", "yes",
                "txtAllowAnonymousAttachments", "no", "txtAttachmentDirectory", attachments.getAbsolutePath(),
                "txtAntiVirusHook", "sh " + scanner.getAbsolutePath(), "btnSubmit", "Save changes").body.contains("were saved"));
        // Two parts in one request, both under the field uplFile, each given its name, type and
        // content.
        String added = multipart("AttachmentProcessor.html", "uplFile", "agenda.txt", "text/plain", "Agenda",
                "uplFile", "minutes.txt", "text/plain", "Minutes");
        assertTrue(added, added.contains("2 file(s) added"));
        String date = LocalDate.now().plusDays(3).toString();
        String[] event = { "cal_item_id", "0", "calendar_id", String.valueOf(calendar), "item_type_id", "1",
                "description", "Board meeting", "starting_date", date, "starting_time", "T10:00:00", "ending_date", date,
                "ending_time", "T11:00:00", "rec_type", "3" };
        String refreshed = app.post("EditItem.html", admin, with(event, "refresh_form", "1")).body;
        // Group 1 is the single-digit slot N and group 2 the attachment id, so
        // NAME="attachment_id_1" VALUE="57" puts 57 into ids[1]; the array holds only slots 0 and
        // 1.
        Matcher m = Pattern.compile("NAME=\"attachment_id_(\\d)\" VALUE=\"(\\d+)\"").matcher(refreshed);
        String[] ids = new String[2];
        while (m.find()) {
            ids[Integer.parseInt(m.group(1))] = m.group(2);
        }
        // Saving with attachment_count 2 and both ids links the files to the event; the downloads
        // then return exactly the text uploaded.
        app.post("EditItem.html", admin, with(event, "attachment_count", "2", "attachment_id_0", ids[0],
                "attachment_id_1", ids[1], "btnSubmit", "Save"));
        assertEquals("Agenda", app.get("attachments/" + ids[0] + "/agenda.txt", admin).body);
        assertEquals("Minutes", app.get("attachments/" + ids[1] + "/minutes.txt", admin).body);

        String refused = multipart("AttachmentProcessor.html", "uplFile", "eicar.txt", "text/plain", EICAR);
        assertFalse(refused.contains("file(s) added"));
        // The table still holds the earlier file but has no row for the infected one.
        assertTrue(sql("SELECT file_name FROM attachments").contains("agenda.txt"));
        assertFalse(sql("SELECT file_name FROM attachments").contains("eicar.txt"));

        // Empty content makes multipart send a generated PNG; the JSON answer names a path under
        // images/thumb/, showing that the upload folder exists.
        String image = multipart("ImageUploader.html", "uploadedfile", "dot.png", "image/png", "");
        assertTrue("the upload folder for rich-text images exists: " + image, image.contains("\"file\" : \"images/thumb/"));
    }

    @Test
    public void announcementIsPostedListedAndOpensForEditing() throws Exception {
        app.post("editAnnCategory.html", admin, "category_id", "0", "category_name", "News", "btnSubmit", "Save changes");
        // The announcement form takes dates as MM/dd/yyyy, not in the ISO form the event form
        // uses.
        String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        app.post("editAnnouncement.html", admin, "announcement_id", "0", "title", "Bake sale", "approved", "on",
                "starting_date", today, "ending_date", today, "category_1", "on", "announcement_text", "Cakes on Friday",
                "btnSubmit", "Save Changes");
        String list = app.get("listAnnouncements.html", admin).body;
        // The list's edit link carries the new announcement's id, which then opens it for editing.
        Matcher m = Pattern.compile("editAnnouncement.html\\?announcement_id=(\\d+)").matcher(list);
        assertTrue(list, list.contains("Bake sale") && m.find());
        assertFalse("the instructions promise nothing the screens don't do", list.contains("show on the calendar"));
        String edit = app.get("editAnnouncement.html?announcement_id=" + m.group(1), admin).body;
        assertTrue("the saved announcement is loaded: " + edit, edit.contains("Value=\"Bake sale\""));
        assertTrue(edit.contains("NAME=\"category_1\" CHECKED"));
    }

    @Test
    public void cssWizardColoursGoIntoTheUserStyleSheetThePagesUse() throws Exception {
        // CUSTOM with named colours writes the user style sheet from these fields.
        app.post("CSSWizard.html", admin, "PreDefinedSheets", "CUSTOM", "clrPageColor", "White", "clrTextColor", "Black",
                "clrHeadingBGColor", "DarkGreen", "clrHeadingTextColor", "White", "clrDayAndTimeLabels", "Navy",
                "clrCalendarBGColor", "White", "clrEventLinkColor", "Maroon", "btnSubmit", "Save changes");
        // The style sheet is fetched with no session, and the signed-in page links to it.
        assertTrue(app.get("userStyle.css", null).body.contains("background: DarkGreen"));
        assertTrue(app.get("Welcome.html", admin).body.contains("href=\"userStyle.css"));
    }

    @Test
    public void mistypedStyleCountKeepsTheEventStyles() throws Exception {
        // Two named styles are saved first, so the mistyped count below has something to keep.
        app.post("StyleSetup.html", admin, "txtMaxItemStyles", "2", "txtStyleName1", "Holiday", "txtStyleName2", "Deadline",
                "btnSubmit", "Save changes");
        // 2O ends with the letter O, not a zero; the page that answers keeps the count at 2 and
        // the stored names.
        String page = app.post("StyleSetup.html", admin, "txtMaxItemStyles", "2O", "btnSubmit", "Save changes").body;
        // Setting the count back to 0 before asserting leaves no styles behind for other tests,
        // whether the assertion passes or not.
        app.post("StyleSetup.html", admin, "txtMaxItemStyles", "0", "btnSubmit", "Save changes");
        assertTrue(page, page.contains("Name=\"txtMaxItemStyles\" Value=\"2\"") && page.contains("VALUE=\"Deadline\""));
    }

    @Test
    public void headersAreWrittenIntoTheCustomFolderOfTheCaptionsLanguageAndShown() throws Exception {
        String editor = app.get("InternalCustomHeader.html", admin).body;
        assertTrue(editor.contains("<html lang=\"en\"") && editor.contains("ACTION=EditInternalHeader.html>"));
        assertTrue(app.post("EditInternalHeader.html", admin, "rgPosition", "center", "Width", "800", "BorderStyle",
                "none", "div_contents", "<p>Club intranet</p>", "btnSubmit", "Save changes").body.contains("were saved"));
        assertTrue(app.get("ListCals.html", admin).body.contains("<p>Club intranet</p>"));

        // the public header: a file of custom/en that the Appearance tab names, edited on ChangeHeader
        File custom = new File(TestWebApp.buildDir(), "admin-jobs-webapp/custom/en");
        // The header file goes straight into the web app's custom/en folder, the folder whose file
        // the Appearance tab names.
        Files.write(new File(custom, "header.html").toPath(), "<p>Welcome</p>".getBytes(StandardCharsets.UTF_8));
        assertTrue(app.post("BootStrapConfig.html", admin, "tabNo", "1", "newTab", "1", "txtDefaultHeaderFile", "header.html",
                "txtMonthViewType", "ViewNonBannerMonth", "txtDayViewType", "ViewDay.html", "btnSubmit", "Save changes")
                .body.contains("were saved"));
        assertTrue(app.post("ChangeHeader.html", admin, "HeaderText", "<p>Club news</p>", "btnSubmit", "Save changes")
                .body.contains("were saved"));
        // The public view, fetched without a session, shows the header saved through ChangeHeader.
        assertTrue(app.get("View.html", null).body.contains("<p>Club news</p>"));

        // warFile is a private static flag of WebApp; setting it by reflection makes ChangeHeader
        // redirect as it does in a war deployment, and the finally clears it again for the other
        // tests.
        Field war = com.milator.cdaily.support.WebApp.class.getDeclaredField("warFile");
        war.setAccessible(true);
        war.set(null, true);
        try {
            Page moved = app.get("ChangeHeader.html", admin);
            assertTrue(moved.location, moved.status == 302 && moved.location.endsWith("/FeatureNotSupportedInWar.html"));
            assertTrue(app.get("FeatureNotSupportedInWar.html", admin).body.contains("war file"));
        } finally {
            war.set(null, false);
        }
    }

    @Test
    public void configurationChangeTestMailAndBackup() throws Exception {
        // The SQL window's EXEC type runs the update; a fresh log-in follows, and its session is
        // used for the configuration changes.
        sql("UPDATE users SET email_address='admin@company.example' WHERE user_name='admin'", "EXEC");
        String session = app.login("admin", "calendar501");
        // Tab 4's fields sit in one array so the save and the test-mail press send the same
        // settings, differing only in the button.
        String[] email = { "tabNo", "4", "newTab", "4", "txtSMTPServerName", "127.0.0.1:" + mail.getSmtp().getPort(),
                "txtMailFromAddress", "calendar@company.example", "txtmail.processingThreads", "2" };
        assertTrue(app.post("BootStrapConfig.html", session, with(email, "btnSubmit", "Save changes")).body.contains("were saved"));
        assertTrue(app.post("BootStrapConfig.html", session, with(email, "btnSubmit", "Test mail server")).body
                .contains("The message was sent."));
        // This class has its own GreenMail, so the test mail is message 0.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("calendar@company.example", sent.getFrom()[0].toString());

        // Tab 3 takes the backup path and the button that starts the backup.
        String backedUp = app.post("BootStrapConfig.html", session, "tabNo", "3", "newTab", "3",
                "txtDatabaseBackupPath", backups.getAbsolutePath(), "btnSubmit", "Back up the database").body;
        assertTrue(backedUp, backedUp.contains("Database backed up to"));
        // At least one file lands in the backup folder, and the first listed is a zip.
        assertTrue(backups.list().length > 0 && backups.list()[0].endsWith(".zip"));
    }

    @Test
    public void sqlWindowShowsRowsAndTheErrorOfAMalformedStatement() throws Exception {
        assertTrue(sql("SELECT user_name FROM users").contains("admin"));
        // With misspelled keywords, the database's syntax error shows on the page instead of
        // failing the request.
        assertTrue(sql("SELEC * FORM users").contains("Syntax error"));
    }

    @Test
    public void purgeRemovesEventsBeforeTheCutoffOnly() throws Exception {
        // One event two years back and one ten days ahead sit on either side of a cutoff one year
        // back, so the purge must drop only the first.
        event("Old meeting", LocalDate.now().minusYears(2).toString());
        event("Next meeting", LocalDate.now().plusDays(10).toString());
        assertTrue(app.post("PurgeDb.html", admin, "txtCutoff", LocalDate.now().minusYears(1).toString(), "btnSubmit", " Execute ").body
                .contains("The purge was successful."));
        String left = sql("SELECT description FROM calitem");
        assertFalse(left.contains("Old meeting"));
        assertTrue(left.contains("Next meeting"));
    }

    @Test
    public void eventIsPostedToAFacebookPage() throws Exception {
        // Saving with account_id 0 creates the account, and its id comes from the hidden field of
        // the page that answers.
        int account = id(app.post("EditMediaAccount.html", admin, "account_id", "0", "account_name", "Club page",
                "account_type", "2", "btnSubmit", "Save changes"), "account_id");
        // Log in answers with a redirect whose Location carries the proxy's redirect_uri.
        Page login = app.post("EditMediaAccount.html", admin, "account_id", String.valueOf(account), "account_name",
                "Club page", "account_type", "2", "btnSubmit", "Log in");
        // the browser goes to Facebook, which sends it back through the proxy's redirect_uri
        String redirect = login.location.substring(login.location.indexOf("redirect_uri=") + 13);
        HttpURLConnection back = (HttpURLConnection) new URL(redirect).openConnection();
        // Redirects are not followed, so the Location pointing back at EditMediaAccount can be
        // read; its access_token=yes is then posted to the app.
        back.setInstanceFollowRedirects(false);
        assertTrue(back.getHeaderField("Location").contains("EditMediaAccount.html?access_token=yes"));
        String page = app.post("EditMediaAccount.html", admin, "access_token", "yes", "account_id", String.valueOf(account),
                "account_name", "Club page", "account_type", "2", "btnSubmit", "Save changes").body;
        // The page offers the account's pages as options; the first value that starts with "page"
        // is chosen.
        Matcher m = Pattern.compile("<option value=\"(page\\w+)\">").matcher(page);
        assertTrue(page, m.find());
        app.post("EditMediaAccount.html", admin, "account_id", String.valueOf(account), "authenticated", "1",
                "account_name", "Club page", "account_type", "2", "FacebookPage", m.group(1), "btnSubmit", "Save changes");

        int item = event("Open day", LocalDate.now().plusDays(5).toString());
        app.post("SocialMediaPost.html", admin, "cal_item_id", String.valueOf(item), "Account", String.valueOf(account),
                "PostType", "1", "PostEvent", "0", "message", "Open day on Saturday", "link", "http://localhost/",
                "btnSubmit", "Create");
        assertEquals(1, proxy.getPostCount());
        // The stored metadata holds the post id, which starts with the chosen page id and an
        // underscore.
        assertTrue(sql("SELECT post_metadata FROM mediapost").contains("\"id\":\"" + m.group(1) + "_"));

        // a Twitter account logs in through the proxy's log-in page, tweets, and deletes the tweet
        int twitter = id(app.post("EditMediaAccount.html", admin, "account_id", "0", "account_name", "Club tweets",
                "account_type", "3", "btnSubmit", "Save changes"), "account_id");
        // The Twitter account's fields sit in one array, reused with different buttons through
        // with.
        String[] tw = { "account_id", String.valueOf(twitter), "account_name", "Club tweets", "account_type", "3" };
        // Here the Location that Log in returns is opened at once as the proxy's log-in page,
        // which redirects back to the app.
        HttpURLConnection twBack = (HttpURLConnection) new URL(app.post("EditMediaAccount.html", admin,
                with(tw, "btnSubmit", "Log in")).location).openConnection();
        twBack.setInstanceFollowRedirects(false);
        assertTrue(twBack.getHeaderField("Location").contains("EditMediaAccount.html?access_token=yes"));
        assertTrue(app.post("EditMediaAccount.html", admin, with(tw, "access_token", "yes", "btnSubmit", "Save changes"))
                .body.contains("Authenticated as"));
        Page tweet = app.post("SocialMediaPost.html", admin, "cal_item_id", String.valueOf(item), "Account",
                String.valueOf(twitter), "PostType", "1", "PostEvent", "0", "status", "Open day on Saturday", "btnSubmit", "Create");
        assertEquals(tweet.body, 200, tweet.status);
        assertEquals(2, proxy.getPostCount());
        // The SQL window shows values in table cells; the first numeric cell is this account's
        // post id.
        Matcher tweetId = Pattern.compile("<TD>\\s*(\\d+)\\s*</TD>", Pattern.CASE_INSENSITIVE)
                .matcher(sql("SELECT mediapost_id FROM mediapost WHERE mediaaccount_id=" + twitter));
        assertTrue(tweetId.find());
        // Deleting answers result 0, and the proxy's count falls back to 1, showing the delete
        // reached it.
        assertTrue(app.post("SocialMediaPost.html", admin, "mediapost_id", tweetId.group(1), "btnSubmit", "DeletePost")
                .body.contains("\"result\":0"));
        assertEquals(1, proxy.getPostCount());

        // tokens the proxy never issued are refused
        sql("UPDATE mediaacct SET auth_data='{\"token\":{\"oauth_token\":\"made-up\",\"oauth_token_secret\":\"made-up\"}}'"
                + " WHERE account_id=" + twitter, "EXEC");
        // The update before this line overwrote auth_data with tokens the proxy never issued; the
        // Test button then shows the proxy's refusal.
        assertTrue(app.get("EditMediaAccount.html?btnSubmit=Test&account_id=" + twitter, admin).body
                .contains("Invalid or expired token"));
        sql("UPDATE mediaacct SET auth_data='{\"user\":{\"id\":\"1\",\"pages\":[]},\"page\":{\"id\":\"2\",\"access_token\":"
                + "\"made-up\"}}' WHERE account_id=" + account, "EXEC");
        // The same check for the Facebook account, whose page token was replaced the same way.
        assertTrue(app.get("EditMediaAccount.html?btnSubmit=Test&account_id=" + account, admin).body
                .contains("Invalid OAuth access token"));
    }

    // ------------------------------------------------------------------ helpers

    private static int event(String title, String date) throws Exception {
        // Creates a one-hour event at ten on the given date in the shared calendar, then takes the
        // largest cal_item_id as its id, which holds only while no other item is added in between.
        app.post("EditItem.html", admin, "cal_item_id", "0", "calendar_id", String.valueOf(calendar), "item_type_id", "1",
                "description", title, "starting_date", date, "starting_time", "T10:00:00", "ending_date", date,
                "ending_time", "T11:00:00", "rec_type", "3", "btnSubmit", "Save");
        Matcher m = Pattern.compile("<TD>\\s*(\\d+)\\s*</TD>", Pattern.CASE_INSENSITIVE)
                .matcher(sql("SELECT max(cal_item_id) FROM calitem"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static String sql(String statement, String... type) throws Exception {
        // StatementType defaults to QUERY, and callers pass EXEC for updates; the result is the
        // whole page HTML, with the rows or the error text.
        return app.post("SQLExec.html", admin, "SQLText", statement, "StatementType", type.length > 0 ? type[0] : "QUERY")
                .body;
    }

    /**
     * Appends the extra pairs to a copy of the form, so with({"a","1"}, "b", "2") gives
     * {"a","1","b","2"} and leaves the shared array unchanged.
     */
    private static String[] with(String[] form, String... more) {
        String[] all = Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }

    /** the id the saved object's page carries in its hidden field */
    private static int id(Page page, String field) {
        // Quotes around the name are optional and case is ignored, so both name="calendar_id"
        // value="7" and NAME=calendar_id VALUE="7" give 7.
        Matcher m = Pattern.compile("name=\"?" + field + "\"? value=\"(\\d+)\"", Pattern.CASE_INSENSITIVE).matcher(page.body);
        assertTrue(field + " in " + page.body, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** POSTs files as a browser's multipart form: field, file name, type, content, ... (a "" PNG is a 1x1 image) */
    private static String multipart(String path, String... files) throws Exception {
        // RunningWebApp keeps its root URL in a private field named base, read here by reflection
        // to build the upload URL.
        Field base = RunningWebApp.class.getDeclaredField("base");
        base.setAccessible(true);
        String boundary = "----h19boundary";
        HttpURLConnection c = (HttpURLConnection) new URL(base.get(app) + path).openConnection();
        c.setRequestProperty("Cookie", admin);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // The arguments come in fours: field, file name, type and content, so their count must
            // be a multiple of four.
            for (int i = 0; i < files.length; i += 4) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\""
                        + files[i + 1] + "\"\r\nContent-Type: " + files[i + 2] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // ISO-8859-1 turns each character into a single byte, so the content goes out
                // exactly as given.
                out.write(files[i + 3].isEmpty() ? png() : files[i + 3].getBytes(StandardCharsets.ISO_8859_1));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with two dashes, which ends the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A refused upload may answer with a status of 400 or more, whose body is only on the
        // error stream, so its page can still be checked.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buf);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static byte[] png() throws Exception {
        // A 1x1 RGB image, black because nothing is drawn, written as PNG bytes by ImageIO.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
