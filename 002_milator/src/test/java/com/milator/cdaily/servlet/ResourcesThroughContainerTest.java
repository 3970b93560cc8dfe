/*
 * Drives resources, resource types and groups, double-booking conflicts, resource approval mail
 * and locations through the running web app, with the administrator's session posting the same
 * forms a browser would. A class-wide setup starts a stub DNS server, a GreenMail SMTP server and
 * the app, then logs in once. Every test shares that app, session and mail server. The private
 * helpers create calendars, resources, permissions and events and read back the numeric id each
 * saved page carries. The tests therefore depend on the app's database and captions, not on each
 * other's order.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.milator.testsupport.RunningWebApp;
import com.milator.testsupport.RunningWebApp.Page;

import stubs.DnsServer;

/**
 * Resources, resource types and groups, a double booking's conflict, resource approval with its mail, and
 * locations, as the administrator and a user do them in the web app running in the container. Mail goes to a
 * GreenMail SMTP server, the e-mail domain check to the DNS stand-in (java.naming.provider.url).
 */
public class ResourcesThroughContainerTest {

    /**
     * English captions give the exact success and conflict texts the pages print, so the
     * assertions follow the bundle rather than hard-coded wording.
     */
    private static final ResourceBundle CAPTIONS = ResourceBundle.getBundle("captions", Locale.ENGLISH);

    /**
     * Answers the app's e-mail domain checks for company.example, the domain of the user created
     * in the approval test.
     */
    private static DnsServer dns;
    private static GreenMail mail;
    private static RunningWebApp app;
    /**
     * Session value returned by login and passed with every administrator request.
     */
    private static String admin;
    /** a year ahead of the run date */
    private static final int YEAR = LocalDate.now().getYear() + 2;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed to the DNS stub, and its real address is read back with getURL on the
        // next line.
        dns = new DnsServer(0, "company.example");
        // Set before the app starts so its JNDI DNS lookups reach the stub server.
        System.setProperty("java.naming.provider.url", dns.getURL());
        // A dynamic port keeps this SMTP server from clashing with other servers on the machine,
        // and the port chosen is handed to the app as its SMTP setting.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        app = new RunningWebApp("resources-webapp", "SMTPServerName=127.0.0.1:" + mail.getSmtp().getPort(),
                "EnableLocations=yes");
        admin = app.login("admin", "calendar501");
        assertNotNull(admin);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each resource is null-checked because setup may fail part way, and the teardown must not
        // throw a NullPointerException that would hide the original failure.
        if (app != null) {
            app.close();
        }
        if (mail != null) {
            mail.stop();
        }
        if (dns != null) {
            dns.stop();
        }
        // Cleared so later test classes in the same JVM do not send their lookups to a stopped
        // server.
        System.clearProperty("java.naming.provider.url");
    }

    @Test
    public void resourceBookedTwiceAtOnceShowsItsConflict() throws Exception {
        int calendar = calendar("Rooms calendar");
        // A new type is saved with id 0, and the id the app assigns is read back from the returned
        // page's hidden field.
        int type = id(app.post("EditResourceType.html", admin, "resource_type_id", "0", "type_description", "Rooms",
                "btnSubmit", "Save changes"), "resource_type_id");
        assertFalse("attributes need a licence for 25 calendars; the demo has 10",
                app.get("EditResourceType.html?resource_type_id=" + type, admin).body.contains(CAPTIONS.getString("AddAttribute")));
        int room = resource("Room A", type);
        int projector = resource("Projector", type);
        Page group = app.post("EditResourceGroup.html", admin, "resourcegroup_id", "0", "group_name", "AV kit",
                "selected_resources", room + "," + projector, "btnSubmit", "Save changes");
        // Both id orders are accepted because the page may write the selected ids in either order.
        assertTrue(group.body.contains("value=\"" + room + "," + projector + "\"")
                || group.body.contains("value=\"" + projector + "," + room + "\""));
        assertTrue(app.get("ListResourceGroups.html", admin).body.contains("AV kit"));

        assertTrue(saveEvent(admin, calendar, "Meeting one", "12/15/" + YEAR, room).contains(CAPTIONS.getString("SaveOK")));
        // Same room, same date and same hours as Meeting one, so this save must be refused.
        String second = saveEvent(admin, calendar, "Meeting two", "12/15/" + YEAR, room);
        assertTrue("the second booking is refused with the conflict", second.contains(CAPTIONS.getString("ResourceConflictsMsg"))
                && second.contains("Meeting one") && second.contains("Room A"));
        // The next day does not overlap, so Room A can be booked again; it now has two events.
        assertTrue(saveEvent(admin, calendar, "Meeting three", "12/16/" + YEAR, room).contains(CAPTIONS.getString("SaveOK")));

        // delete the projector: it leaves the list
        app.post("EditResource.html", admin, "resource_id", String.valueOf(projector), "btnSubmit", "Delete");
        // Only Room A should remain of the two resources created so far.
        String list = app.get("ListResources.html", admin).body;
        assertTrue(list.contains("Room A"));
        assertFalse(list.contains("Projector"));

        // Room A has events: the delete dialog's choice gives them another room
        int roomB = resource("Room B", type);
        String edit = app.get("EditResource.html?resource_id=" + room, admin).body;
        // The delete dialog's move option is read from the page rather than assumed, so the test
        // follows whatever value the radio button carries.
        Matcher move = Pattern.compile("id=\"rgDeleteWithMove\" name=\"move_action\" value=\"(\\w+)\"").matcher(edit);
        assertTrue(edit, move.find());
        // A 302 redirect means the delete was accepted.
        assertEquals(302, app.post("EditResource.html", admin, "resource_id", String.valueOf(room), "move_action",
                move.group(1), "move_destination_id", String.valueOf(roomB), "btnSubmit", "Delete").status);
        assertFalse(app.get("ListResources.html", admin).body.contains("Room A"));
        // The two events are Meeting one and Meeting three; Meeting two was refused, so exactly
        // two bookings move from Room A to Room B.
        assertTrue(app.get("EditResource.html?resource_id=" + roomB, admin).body.contains("2 events use this resource"));
    }

    @Test
    public void approvedResourceRequestIsMailedToTheEventOwner() throws Exception {
        int calendar = calendar("Bookings");
        int type = id(app.post("EditResourceType.html", admin, "resource_type_id", "0", "type_description", "Vehicles",
                "btnSubmit", "Save changes"), "resource_type_id");
        int van = resource("Van", type);
        int user = id(app.post("EditUser.html", admin, "user_id", "0", "user_name", "frank", "password", "Secret-pass1",
                "full_name", "Frank", "email_address", "frank@company.example", "enabled", "1", "prefs_flag", "2",
                "btnSubmit", "Save changes"), "user_id");
        // The numbers are the object-type codes the security wizard takes: the first grant covers
        // the calendar and the second the van.
        grant("U_" + user, 32768, calendar, "tok_View", "tok_Use");
        grant("U_" + user, 32771, van, "tok_View", "tok_Use");

        // frank is no approver of the van: his booking waits for the administrator
        String frank = app.login("frank", "Secret-pass1");
        assertTrue(saveEvent(frank, calendar, "Trip", "12/20/" + YEAR, van).contains(CAPTIONS.getString("SaveOK")));
        String pending = app.get("ApproveResources.html", admin).body;
        // The pending row's field is named opg_<n>_<van id>; the whole name is captured so it can
        // be posted back unchanged.
        Matcher option = Pattern.compile("NAME=\"(opg_\\d+_" + van + ")\"").matcher(pending);
        assertTrue(pending, option.find() && pending.contains("Trip"));

        // The reason field shares the option's suffix: for example opg_7_12 becomes reason_7_12.
        app.post("ApproveResources.html", admin, option.group(1), "1",
                option.group(1).replace("opg_", "reason_"), "Drive safely", "btnSubmit", "Save changes");
        assertTrue(app.get("ApproveResources.html", admin).body.contains(CAPTIONS.getString("NoResourcesPendingAppr")));
        // Waits up to 10000 ms for at least one message; false means no mail arrived.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("frank@company.example", sent.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
        assertEquals("Resource request approved: Van", sent.getSubject());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(sent).contains("Drive safely"));
    }

    @Test
    public void locationIsAddedPickedInAnEventAndDeleted() throws Exception {
        Page saved = app.post("EditLocation.html", admin, "location_id", "0", "location_name", "Main Hall",
                "location_address", "1 Main Street", "btnSubmit", "Save changes");
        // The id is needed to find the location's option in the event form.
        int hall = id(saved, "location_id");
        assertTrue("the map link opens the address at MapURL",
                saved.body.contains("popMap(document.getElementById('txtLocation_Address').value,'http://maps.google.com/?q=')"));

        int calendar = calendar("Talks");
        // No resource is booked; the extra location_name pair is added after the standard event
        // fields.
        String event = saveEvent(admin, calendar, "Talk", "12/17/" + YEAR, null, "location_name", "Main Hall");
        assertTrue(event.contains(CAPTIONS.getString("SaveOK")));
        // The option for this location's id is marked selected, proving the saved event refers to
        // it.
        assertTrue("the event keeps its location", event.contains("<option value=\"" + hall + "\" selected>Main Hall"));

        Page deleted = app.post("EditLocation.html", admin, "location_id", String.valueOf(hall), "btnSubmit", "Delete");
        assertEquals(302, deleted.status);
        // The location list page no longer names the hall after the 302 redirect.
        assertFalse(app.get("EditLocation.html", admin).body.contains("Main Hall"));
    }

    private static int calendar(String name) throws Exception {
        // An id of 0 asks the page to create a new calendar, and the returned page carries the new
        // calendar_id.
        return id(app.post("EditCal.html", admin, "calendar_id", "0", "name", name, "busyPref", "0", "default_type", "1",
                "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes"), "calendar_id");
    }

    private static int resource(String name, int type) throws Exception {
        return id(app.post("EditResource.html", admin, "resource_id", "0", "resource_type_id", String.valueOf(type),
                "resource_name", name, "qty_oh", "1", "active", "1", "btnSubmit", "Save changes"), "resource_id");
    }

    /** grants tokens on one object to a user or group (U_n, G_n) with the security wizard's last page */
    private static void grant(String entity, int objectType, int object, String... tokens) throws Exception {
        // The form is a flat array of name/value pairs for the wizard's final page.
        String[] form = { "pageNumber", "3", "entity_set", entity, "ddObjectType", String.valueOf(objectType),
                "object_set", String.valueOf(object), "btnSubmit", "Finish" };
        // Each token adds one more permission_set pair. With two tokens, the 10 base entries grow
        // to 14.
        for (String t : tokens) {
            form = java.util.Arrays.copyOf(form, form.length + 2);
            form[form.length - 2] = "permission_set";
            form[form.length - 1] = t;
        }
        app.post("ManageSecurityWizard.html", admin, form);
    }

    /** saves a one-time event from 10 to 11 o'clock, with a resource if given, and returns the page */
    private static String saveEvent(String session, int calendar, String title, String date, Integer resource,
            String... more) throws Exception {
        // resource null gives an empty resource_list, which saves the event with no resource
        // booked.
        String[] form = { "cal_item_id", "0", "calendar_id", String.valueOf(calendar), "item_type_id", "1",
                "description", title, "starting_date", date, "starting_time", "T10:00:00", "ending_date", date,
                "ending_time", "T11:00:00", "rec_type", "3", "resource_list", resource == null ? "" : resource.toString(),
                "btnSubmit", "Save" };
        // Extra name/value pairs are appended after the standard ones, so a caller can add fields
        // such as location_name.
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return app.post("EditItem.html", session, all).body;
    }

    /** the id the saved object's page carries in its hidden field */
    private static int id(Page page, String field) {
        // The quotes around the name are optional and case is ignored, so both name="x" and NAME=x
        // forms match. The first match wins: for name="resource_id" value="42" the result is 42.
        Matcher m = Pattern.compile("name=\"?" + field + "\"? value=\"(\\d+)\"", Pattern.CASE_INSENSITIVE).matcher(page.body);
        assertTrue(field + " in " + page.body, m.find());
        return Integer.parseInt(m.group(1));
    }
}
