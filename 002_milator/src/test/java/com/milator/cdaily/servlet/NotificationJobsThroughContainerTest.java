/*
 * Tests the notification side of the web app end to end: sign-up and confirmation of subscribers
 * through mailed links, changes of password and address, subscriptions, reminders by mail and by
 * text message, and the background threads, which are run directly through their run methods.
 * startContainer starts a GreenMail SMTP server and the SMS gateway server on free ports and
 * writes their addresses into the web app's properties before Jetty starts, so the app picks them
 * up at startup. It then logs in as admin, creates one calendar and makes it public. Every test
 * shares that admin session and calendar id. Each test uses its own addresses, and mail is found
 * by recipient and subject, so the tests do not depend on their order. Business classes such as
 * notificationuser and notuseritem are used directly to inspect and age stored rows.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.threads.ConfigurationSync;
import com.milator.cdaily.support.threads.MailThread;
import com.milator.cdaily.support.threads.NQPurgeThread;
import com.milator.cdaily.support.threads.NQThread;
import com.milator.cdaily.support.threads.ReminderThread;
import com.milator.cdaily.support.threads.ResourceCachePurgeThread;
import com.milator.cdaily.support.threads.ThumbnailPurgeThread;
import com.milator.testsupport.TestWebApp;

import jakarta.mail.internet.MimeMessage;
import stubs.SmsGatewayServer;

/**
 * Reminders and notification subscriptions as a subscriber and a user make them, and the background threads that
 * WebApp registers with MasterThread: the web app runs in an embedded Jetty with the project's web.xml, its mail goes
 * to a GreenMail SMTP server (SMTPServerName) and its text messages to the SMS gateway stand-in (SMSTransportProperties).
 * Each thread is run here once on a due item, as MasterThread starts it when its time comes.
 */
public class NotificationJobsThroughContainerTest {

    /**
     * Button values posted as btnSubmit, messages expected in pages, and mail subjects all come
     * from this English bundle, so they match what the app itself uses.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle("captions", Locale.ENGLISH);
    private static Server server;
    private static GreenMail mail;
    /**
     * Records every message it receives. The reminder test reads them back through getMessages.
     */
    private static SmsGatewayServer sms;
    /**
     * Kept so the thumbnail test can look into images/thumb.
     */
    private static File webapp;
    private static String base;
    /**
     * The "JSESSIONID=value" cookie of the admin login.
     */
    private static String admin;
    /**
     * The public calendar created in startContainer. saveEvent always files events under it.
     */
    private static int calendarId;

    @BeforeClass
    public static void startContainer() throws Exception {
        // dynamicPort picks a free port, and the real port is read back from getSmtp().getPort()
        // when the configuration is written.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        sms = new SmsGatewayServer(0);
        webapp = TestWebApp.assemble("notification-jobs-webapp");
        // This file is written first because its absolute path goes into configuration.properties
        // just below.
        File smsProperties = new File(webapp, "WEB-INF/sms-gateway.properties");
        try (FileWriter w = new FileWriter(smsProperties)) {
            w.write("clickatell.url=" + sms.getURL() + "\nclickatell.user=cdaily\nclickatell.password=secret\n"
                    + "clickatell.api_id=12345\nsender=CDaily\n");
        }
        // Opened in append mode, so these keys are added to the shipped settings rather than
        // replacing them. The leading newline keeps the first key off the file's last existing
        // line. A mail.reconfirmPeriod of 180 is the value the purge test goes past when it moves
        // a date back by 181.
        try (FileWriter w = new FileWriter(new File(webapp, "WEB-INF/configuration.properties"), true)) {
            w.write("\nSMTPServerName=localhost:" + mail.getSmtp().getPort() + "\nMailFromAddress=calendar@company.example\n"
                    + "ReNotifyOnChange=yes\nmail.reconfirmPeriod=180\n"
                    + "SMSTransportProperties=" + smsProperties.getAbsolutePath().replace('\\', '/') + "\n");
        }
        // The folder for pasted images is created before the app starts. The thumbnail test lists
        // and purges files in it.
        new File(webapp, "images/thumb").mkdirs();
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "notification-jobs-webapp-tmp"));
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";

        admin = login();
        // calendar_id=0 asks for a new calendar. Its id is read from the hidden calendar_id field
        // of the page that comes back.
        String page = body(post("EditCal.html", admin, "calendar_id=0&name=" + enc("Club events")
                + "&default_type=1&def_privacy=0&busyPref=0&btnSubmit=" + enc(RB.getString("SaveChanges"))));
        calendarId = id(page, "name=\"calendar_id\" Value=\"(\\d+)\"");
        // the public sees the calendar and may keep reminders (SetupPublicView)
        assertEquals(200, post("SetupPublicView.html", admin, "ddPublicView=1&MoverPresent=1&VisibleCalendars=" + calendarId
                + "&chkAnonCookiesPersistent=1&chktok_CreateReminders=1&btnSubmit=" + enc(RB.getString("SaveChanges")))
                .getResponseCode());
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (mail != null) {
            mail.stop();
        }
        if (sms != null) {
            sms.stop();
        }
    }

    @Test
    public void subscriberAddressIsConfirmedThroughItsLinkAndOneWithoutAtIsRefused() throws Exception {
        // The address has no "@", so the sign-up page comes back with the invalid-address message
        // and stores no subscriber.
        HttpURLConnection refused = post("ReminderLogin.html", null, "txtEMailAddress=pat.example.org&txtPassword=secret1"
                + "&SEND_EMAIL=0&btnSubmit=" + enc(RB.getString("CreateNewAcct")));
        assertEquals(200, refused.getResponseCode());
        assertTrue(body(refused).contains(RB.getString("InvalidEmailAddress")));
        assertNull(notificationuser.getByEmail("pat.example.org"));

        String subscriber = subscribe("pat@example.org");
        assertEquals(1, notificationuser.getByEmail("pat@example.org").confirmed);
        assertTrue(body(get("ListReminders.html?" + subscriber, null)).contains("pat@example.org"));

        // the same password is stored salted for another address, and a digest stored before still logs in
        subscribe("ray@example.org");
        notificationuser ray = notificationuser.getByEmail("ray@example.org");
        // The same password gives different stored values for the two addresses, which shows that
        // a per-address salt goes into what is stored.
        assertFalse(ray.password.equals(notificationuser.getByEmail("pat@example.org").password));
        ray.password = com.MilaTor.string.util.toHexString(
                java.security.MessageDigest.getInstance("MD5").digest("secret1".getBytes()));
        ray.update();
        // A 302 answer means the login was accepted, even though the stored value is a plain hex
        // digest with no salt.
        assertEquals(302, post("ReminderLogin.html", null, "txtEMailAddress=" + enc("ray@example.org")
                + "&txtPassword=secret1&SEND_EMAIL=0&btnSubmit=" + enc(RB.getString("Login"))).getResponseCode());
    }

    @Test
    public void subscriberChangesPasswordAndAddressThroughMailedLinks() throws Exception {
        String subscriber = subscribe("sam@example.org");
        // An empty password with SEND_EMAIL=1 asks for a mailed change-password link, and the
        // browser is sent on to ChangeRemPW.html.
        HttpURLConnection forgot = post("ReminderLogin.html", null, "txtEMailAddress=" + enc("sam@example.org")
                + "&txtPassword=&SEND_EMAIL=1");
        assertEquals(302, forgot.getResponseCode());
        assertTrue(forgot.getHeaderField("Location").endsWith("ChangeRemPW.html"));
        assertEquals(200, get("ChangeRemPW.html", null).getResponseCode());
        String message = GreenMailUtil.getBody(mailTo("sam@example.org", RB.getString("ChangePWSubj")));
        // Captures the link's query with both n_user_id and oldpw, so the page can be opened the
        // way the mailed link opens it.
        String link = match(message, "DoChangeReminderPW\\.html\\?(n_user_id=\\d+&oldpw=[\\w$./]+)");
        assertTrue(body(get("DoChangeReminderPW.html?" + link, null)).contains("sam@example.org"));
        // without the mailed password the page does not show the address
        assertFalse(body(get("DoChangeReminderPW.html?" + link.replaceAll("&.*", ""), null)).contains("sam@example.org"));
        assertEquals(200, post("DoChangeReminderPW.html", null, link + "&NewPW=newsecret&ConfirmPW=newsecret&btnSubmit="
                + enc(RB.getString("SavePassword"))).getResponseCode());
        HttpURLConnection login = post("ReminderLogin.html", null, "txtEMailAddress=" + enc("sam@example.org")
                + "&txtPassword=newsecret&SEND_EMAIL=0&btnSubmit=" + enc(RB.getString("Login")));
        assertEquals(302, login.getResponseCode());
        // The redirect carries the same n_user_id and hash that the confirmation gave, so changing
        // the password leaves the subscriber's link unchanged.
        assertTrue(login.getHeaderField("Location").contains("ListReminders.html?" + subscriber));

        // a post without the time zone field, as a log-in form sends it, shows the address form
        assertEquals(200, post("EditRemAddress.html", null, subscriber).getResponseCode());
        String refused = body(post("EditRemAddress.html", null, subscriber + "&txtAddress=sam.example.org&timezone=UTC"
                + "&btnSubmit=" + enc(RB.getString("SaveChanges"))));
        assertTrue(refused.contains(RB.getString("InvalidEmailAddress")));
        // A valid new address is accepted with a 302. It gets its own confirmation mail and is
        // stored unconfirmed (0) until that link is followed.
        HttpURLConnection moved = post("EditRemAddress.html", null, subscriber + "&txtAddress=" + enc("sam@example.net")
                + "&timezone=UTC&btnSubmit=" + enc(RB.getString("SaveChanges")));
        assertEquals(302, moved.getResponseCode());
        assertTrue(GreenMailUtil.getBody(mailTo("sam@example.net", RB.getString("ConfirmMsgSub"))).contains("ConfirmAddress.html"));
        assertEquals(0, notificationuser.getByEmail("sam@example.net").confirmed);

        // the administrator adds an address on ManageReminders and keeps its reminders
        HttpURLConnection added = post("ManageReminders.html", admin, "txtEmail=" + enc("max@example.org")
                + "&btnSubmit=" + enc(RB.getString("Add")));
        assertEquals(302, added.getResponseCode());
        // Location is an absolute URL. Cutting base off the front turns it into a path for get,
        // which assumes the redirect starts with the same base.
        assertTrue(body(get(added.getHeaderField("Location").substring(base.length()), admin)).contains("max@example.org"));
        // its delete link carries a token of the session; without the token nothing is deleted
        notificationuser max = notificationuser.getByEmail("max@example.org");
        // The delete link is taken from the listing and HTML-unescaped. It holds the session token
        // that the next two requests compare against.
        String delete = match(body(get("ManageReminders.html", admin)),
                "(ManageReminders\\.html\\?n_user_id=" + max.n_user_id + "&amp;action=delete[^\"]*)").replace("&amp;", "&");
        get(delete.replaceAll("&token=\\w+", ""), admin).getResponseCode();
        assertNotNull(notificationuser.getByEmail("max@example.org"));
        get(delete, admin).getResponseCode();
        assertNull(notificationuser.getByEmail("max@example.org"));
    }

    @Test
    public void subscriberGetsTheNoticeOfANewEventAndOfItsChange() throws Exception {
        String subscriber = subscribe("lee@example.org");
        // a subscription to the calendar, as EditFilter's form sends it once "selected items" are chosen
        assertEquals(200, post("EditFilter.html", null, subscriber + "&integral=0&filter_id=0&changing_type=0"
                + "&filtername=" + enc("Club") + "&searchfields=1&requirewords=1&wordlist=&filtersettype=2&obj_type_id=32768"
                + "&includemerge=0&object_set=" + calendarId + "&btnSubmit=" + enc(RB.getString("SaveChanges"))).getResponseCode());
        // another set type picked on the form sends it at once; the subscriber leaves it unsaved and keeps the calendar
        int filter = id(body(get("ListReminders.html?" + subscriber, null)), "filter_id=(\\d+)");
        assertEquals(200, post("EditFilter.html", null, subscriber + "&integral=0&filter_id=" + filter + "&changing_type=1"
                + "&filtername=" + enc("Club") + "&searchfields=1&requirewords=1&wordlist=&filtersettype=2&obj_type_id=32772"
                + "&includemerge=0&object_set=" + calendarId + "&btnSubmit=" + enc(RB.getString("SaveChanges"))).getResponseCode());
        // Even after the post with the other set type, the saved filter still holds the calendar
        // among its set items.
        assertTrue(new notificationfilter(filter).getFilterSetItems().containsKey(calendarId));

        int item = saveEvent(0, "Garden party", LocalDate.now().plusDays(7), "notify_immediately=1");
        // Saving the event queues the notice, and it is mailed only when both threads run. mailTo
        // then polls until it arrives.
        deliverNotifications();
        assertNotNull(mailTo("lee@example.org", RB.getString("NotifyApprSubj").replace("{0}", "Garden party")));

        // Saving with the same id edits the event. With ReNotifyOnChange set in startContainer,
        // the edit produces a change notice with the new title.
        saveEvent(item, "Garden party indoors", LocalDate.now().plusDays(7), "notify_immediately=1");
        deliverNotifications();
        assertNotNull(mailTo("lee@example.org", RB.getString("NotifyChgSubj").replace("{0}", "Garden party indoors")));
    }

    @Test
    public void dueReminderArrivesByMailAndByTextMessage() throws Exception {
        String subscriber = subscribe("kim@example.org");
        // the administrator's phone for text messages
        assertEquals(200, post("ChangePwd.html", admin, "sms_number=" + enc("+1 555 010 0199")
                + "&chkPREFS=2&chkPREFS=4&chkPREFS=16&chkPREFS=32&chkPREFS=16384&btnSubmit=" + enc(RB.getString("SaveChanges")))
                .getResponseCode());
        // The event starts at 19:00 tomorrow, so a reminder 15 minutes before it would normally
        // not be due yet. The loop below makes it due.
        int item = saveEvent(0, "Committee meeting", LocalDate.now().plusDays(1), "starting_time=T19:00:00&ending_time=T20:00:00");

        // 15 minutes before: the subscriber by mail (1), the administrator by text message (2)
        saveReminder(subscriber + "&integral=0", null, item, 1, "Bring the minutes");
        // The admin's reminder form provides the n_user_id and hash hidden fields, which are
        // posted back with integral=1 as that form would post them.
        String page = body(get("EditReminder.html?integral=1&cal_item_id=" + item, admin));
        saveReminder("integral=1&n_user_id=" + id(page, "name=n_user_id VALUE=\"(\\d+)\"") + "&hash="
                + match(page, "name=hash VALUE=\"(\\w+)\""), admin, item, 2, "Room 4");

        // the alarms fall due
        List<notuseritem> reminders = notuseritem.getRemindersByItem(item);
        assertEquals(2, reminders.size());
        // The alarm time, and next_alarm with it, is set one second in the past so that the thread
        // finds both reminders due now.
        long due = System.currentTimeMillis() - 1000;
        for (notuseritem r : reminders) {
            // A value of 15 with timeUnits 60 gives 15 × 60 = 900 seconds. The offset is −900
            // because the alarm comes before the start.
            assertEquals(-15 * 60, r.getAlarmInstances().get(0).seconds_offset);
            r.getAlarmInstances().get(0).times = new long[] { due };
            r.next_alarm = new Timestamp(due);
            r.update(true);
        }

        ReminderThread reminderThread = new ReminderThread();
        reminderThread.setCluster(true);
        assertTrue("a reminder is due", reminderThread.shouldRun());
        reminderThread.run();
        // The reminder thread only queues the mail. MailThread sends it to GreenMail.
        new MailThread().run();

        MimeMessage reminder = mailTo("kim@example.org", RB.getString("NotifyRemSubj").replace("{0}", "Committee meeting"));
        String text = GreenMailUtil.getBody(reminder);
        // The body must carry the reminder's message and no "<p>null</p>", which would show a
        // missing message.
        assertTrue(text, text.contains("Bring the minutes") && !text.contains("<p>null</p>"));
        List<SmsGatewayServer.Message> texts = sms.getMessages();
        assertEquals(1, texts.size());
        // The gateway receives the number as digits only: "+1 555 010 0199" arrives as
        // "15550100199".
        assertEquals("15550100199", texts.get(0).to);
        assertTrue(texts.get(0).text, texts.get(0).text.startsWith("Committee meeting\n")
                && texts.get(0).text.contains("Room 4"));
        // After the run, no reminder is still due, so the thread would not start again.
        assertFalse("nothing left due", reminderThread.shouldRun());
    }

    @Test
    public void purgeDropsUnconfirmedSubscribersAndAsksDueOnesToConfirmAgain() throws Exception {
        HttpURLConnection signUp = post("ReminderLogin.html", null, "txtEMailAddress=" + enc("old@example.org")
                + "&txtPassword=secret1&SEND_EMAIL=0&btnSubmit=" + enc(RB.getString("CreateNewAcct")));
        assertEquals(302, signUp.getResponseCode());
        notificationuser stale = notificationuser.getByEmail("old@example.org");
        assertEquals(0, stale.confirmed);
        // The unconfirmed subscriber's reconfirm-by date is moved back 31, and the confirmed one's
        // back 181, which is past the configured period of 180. The "new" subscriber is left as it
        // is, to show what the purge keeps.
        stale.reconfirmby.subtract(31);
        stale.update();
        subscribe("due@example.org");
        notificationuser due = notificationuser.getByEmail("due@example.org");
        due.reconfirmby.subtract(181);
        due.update();
        String confirmed = subscribe("new@example.org");

        new NQPurgeThread().run();

        assertNull(notificationuser.getByEmail("old@example.org"));
        String again = GreenMailUtil.getBody(mailTo("due@example.org", RB.getString("ReconfirmRequired")));
        // The reconfirm mail carries the subscriber's own id in a ConfirmAddress link, and the
        // purge also resets the row to unconfirmed.
        assertTrue(again, again.contains("ConfirmAddress.html?n_user_id=" + due.n_user_id + "&password="));
        assertEquals(0, notificationuser.getByEmail("due@example.org").confirmed);
        assertEquals(1, notificationuser.getByEmail("new@example.org").confirmed);
        assertTrue(body(get("ListReminders.html?" + confirmed, null)).contains("new@example.org"));
    }

    @Test
    public void thumbnailNoEventShowsIsPurged() throws Exception {
        // the editor keeps a pasted picture as a file of the thumbnail folder
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 black PNG is pasted as a data URI into the long description. Saving the event
        // stores it as a file in images/thumb.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        saveEvent(0, "Photo show", LocalDate.now().plusDays(3), "long_description=" + enc("<p><img src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"></p>"));
        // A snapshot of the files in use once the event is saved. All of them must survive the
        // purge.
        File[] kept = new File(webapp, "images/thumb").listFiles();
        assertTrue(kept.length > 0);
        // A file name that no event refers to, so the purge has to remove it.
        File unused = new File(webapp, "images/thumb/FEDCBA9876543210FEDCBA9876543210.png");
        assertTrue(unused.createNewFile());

        new ThumbnailPurgeThread().run();

        assertFalse(unused.exists());
        for (File f : kept) {
            assertTrue(f.getName(), f.exists());
        }
    }

    @Test
    public void resourceCacheDropsResourcesIdleForFifteenMinutes() throws Exception {
        WebApp.getResourceCache().getResourceAsString("/instructions/en/ReminderLogin.html");
        WebApp.getResourceCache().getResourceAsString("/instructions/en/ConfirmAddress.html");
        // mCache is private and is reached through getDeclaredField. lastHit is read with
        // getField, so it is a public field of each entry.
        Field cache = WebApp.getResourceCache().getClass().getDeclaredField("mCache");
        cache.setAccessible(true);
        Object idle = ((Map<?, ?>) cache.get(WebApp.getResourceCache())).get("/instructions/en/ReminderLogin.html");
        Field lastHit = idle.getClass().getField("lastHit");
        lastHit.setAccessible(true);
        // The entry's last use is set 16 minutes (960000 ms) in the past. The other entry was just
        // loaded, so it stays recent.
        lastHit.setLong(idle, System.currentTimeMillis() - 16 * 60 * 1000L);

        new ResourceCachePurgeThread(WebApp.getResourceCache()).run();

        Map<?, ?> left = (Map<?, ?>) cache.get(WebApp.getResourceCache());
        assertFalse(left.containsKey("/instructions/en/ReminderLogin.html"));
        assertTrue(left.containsKey("/instructions/en/ConfirmAddress.html"));
    }

    @Test
    public void settingsSavedByAnotherNodeAreReadBack() throws Exception {
        // The sync object is created before the save, and the sleep puts the save at least 20 ms
        // later. Then run finds settings that were stored after it was made.
        ConfigurationSync sync = new ConfigurationSync();
        Thread.sleep(20);
        Properties saved = new Properties();
        saved.putAll(WebApp.getProperties());
        saved.setProperty("CustomerName", "Club office");
        // Configuration row 1 is written directly, as another node would write it. The in-memory
        // properties do not change until the sync runs.
        configuration.setConfiguration(1, saved);
        assertFalse("Club office".equals(WebApp.getProperty("CustomerName")));

        sync.run();

        assertEquals("Club office", WebApp.getProperty("CustomerName"));
    }

    // ------------------------------------------------------------------ helpers

    /** NQThread builds the list of notices, MailThread sends them (as MasterThread runs them). */
    private static void deliverNotifications() {
        new NQThread().run();
        new MailThread().run();
    }

    /** Signs up an address on ReminderLogin and follows the link of the confirmation mail; returns its log-in parameters. */
    private static String subscribe(String address) throws Exception {
        // The sign-up must redirect to WaitConfirm.html. The confirmation link from the mail is
        // then followed without a cookie.
        HttpURLConnection signUp = post("ReminderLogin.html", null, "txtEMailAddress=" + enc(address) + "&txtPassword=secret1"
                + "&SEND_EMAIL=0&btnSubmit=" + enc(RB.getString("CreateNewAcct")));
        assertEquals(302, signUp.getResponseCode());
        assertTrue(signUp.getHeaderField("Location").endsWith("WaitConfirm.html"));
        assertEquals(200, get("WaitConfirm.html", null).getResponseCode());

        String message = GreenMailUtil.getBody(mailTo(address, RB.getString("ConfirmMsgSub")));
        Matcher link = Pattern.compile("ConfirmAddress\\.html\\?n_user_id=\\d+&password=[\\w$./]+").matcher(message);
        assertTrue(message, link.find());
        HttpURLConnection confirm = get(link.group(), null);
        assertEquals(200, confirm.getResponseCode());
        // Returns the query of the subscriber's ListReminders link, for example
        // "n_user_id=3&hash=…". Tests append it to that page or post it as a form body to act as
        // this subscriber.
        return match(body(confirm), "ListReminders\\.html\\?(n_user_id=\\d+&hash=\\w+)");
    }

    /** Saves a reminder as EditReminder's form sends it: one row of 15 minutes, the rest left at 0. */
    private static void saveReminder(String login, String session, int item, int flags, String message) throws IOException {
        // EditReminder's form sends four alarm rows, Alarm0 to Alarm3. Only row 0 gets 15 units of
        // 60 seconds and the message, and the other rows are 0 with no message.
        StringBuilder form = new StringBuilder(login + "&cal_item_id=" + item + "&chkChange=3");
        for (int i = 0; i < 4; i++) {
            form.append("&Alarm").append(i).append("_alarm_flags=").append(flags)
                    .append("&Alarm").append(i).append("_timeValue=").append(i == 0 ? 15 : 0)
                    .append("&Alarm").append(i).append("_timeUnits=60")
                    .append("&Alarm").append(i).append("_message=").append(i == 0 ? enc(message) : "");
        }
        String page = body(post("EditReminder.html", session, form + "&btnSubmit=" + enc(RB.getString("SaveChanges"))));
        // On success the popup page answers with a script that closes the window, so its presence
        // shows the reminder was saved.
        assertTrue(page, page.contains("window.close();"));
    }

    /**
     * An id of 0 creates an event and any other id edits that event. more is appended last as
     * extra form fields. The returned id is read from the hidden cal_item_id field of the page
     * that comes back.
     */
    private static int saveEvent(int id, String title, LocalDate day, String more) throws IOException {
        String page = body(post("EditItem.html", admin, "cal_item_id=" + id + "&calendar_id=" + calendarId
                + "&item_type_id=1&description=" + enc(title) + "&approved=1&use_approved_checkbox=1&privacy_opts=0&rec_type=3"
                + "&starting_date=" + day + "&ending_date=" + day + "&VDATA=&btnSubmit=" + enc(RB.getString("Save")) + "&" + more));
        return id(page, "NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"(\\d+)\"");
    }

    /** The message to an address whose subject is the given one (waits a little for it). */
    private static MimeMessage mailTo(String address, String subject) throws Exception {
        // Delivery to GreenMail can lag, so this polls up to 50 times, 100 ms apart, for about
        // five seconds. Only each message's first recipient is compared.
        for (int tries = 0; tries < 50; tries++) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (address.equals(m.getAllRecipients()[0].toString()) && subject.equals(m.getSubject())) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail \"" + subject + "\" to " + address);
    }

    /**
     * Returns the first JSESSIONID cookie from the admin login and fails the test if there is
     * none.
     */
    private static String login() throws IOException {
        HttpURLConnection c = post("login.html", null, "txtUserID=admin&txtPassword=calendar501&btnSubmit=" + enc("Log in"));
        assertEquals(302, c.getResponseCode());
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                return c.getHeaderField(i).split(";", 2)[0];
            }
        }
        throw new AssertionError("no session");
    }

    private static int id(String page, String regex) {
        return Integer.parseInt(match(page, regex));
    }

    /**
     * Returns group 1 of the first match, and fails the test with the regex as its message if
     * nothing matches.
     */
    private static String match(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static HttpURLConnection get(String path, String session) throws IOException {
        return TestWebApp.get(base + path, session);
    }

    private static HttpURLConnection post(String path, String session, String form) throws IOException {
        return TestWebApp.post(base + path, session, form);
    }

    private static String body(HttpURLConnection c) throws IOException {
        // Unlike the other helpers, this reads the error stream for statuses of 400 or above, so
        // refused pages can be checked too. A null error stream gives an empty string.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(buf);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
