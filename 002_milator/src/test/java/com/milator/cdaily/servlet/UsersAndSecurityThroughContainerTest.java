/*
 * Sets up users, groups and rights through the admin pages of a running web app and checks the
 * effect by logging in as those users. A local DNS server that knows one domain is installed as
 * the JNDI provider before the app starts, so domain checks on saved addresses reach it. The first
 * test covers address checks, group membership, disabling and deleting users; the second grants
 * and revokes a calendar's edit right through the security wizard, the object's permissions page
 * and the super-user page, and runs the security repair. Helpers post the user form while keeping
 * the stored password, the wizard's last page, and the permissions page rebuilt from its ticked
 * boxes; entities are named G_ plus a group id or U_ plus a user id. Users and groups made in one
 * test stay in the shared app.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.testsupport.RunningWebApp;
import com.milator.testsupport.RunningWebApp.Page;

import stubs.DnsServer;

/**
 * Users, groups and permissions as the administrator sets them up in the web app running in the container: an
 * e-mail address is checked for its form and (through the DNS stand-in) its domain; a calendar's edit right given
 * to a group or a user with the security wizard or the object's permissions page, and taken back; a super user;
 * the security repair.
 */
public class UsersAndSecurityThroughContainerTest {

    /**
     * Expected messages come from the English captions bundle, so the checks follow the caption
     * text rather than spelling it out.
     */
    private static final ResourceBundle CAPTIONS = ResourceBundle.getBundle("captions", Locale.ENGLISH);
    /**
     * Every user created through saveUser gets this password, which the login calls below rely on.
     */
    private static final String PASSWORD = "Secret-pass1";

    private static DnsServer dns;
    private static RunningWebApp app;
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port; the domain given here is the only one this server knows, so
        // addresses in it pass and other domains fail.
        dns = new DnsServer(0, "company.example");
        // JNDI's provider URL points at the local server, set before the app starts so its domain
        // lookups reach it.
        System.setProperty("java.naming.provider.url", dns.getURL());
        app = new RunningWebApp("security-webapp");
        admin = app.login("admin", "calendar501");
        assertNotNull(admin);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            app.close();
        }
        if (dns != null) {
            dns.stop();
        }
        // Cleared after the app and the server stop, so other classes do not inherit it.
        System.clearProperty("java.naming.provider.url");
    }

    @Test
    public void usersAndGroupsAreAddedWithCheckedAddressesDisabledAndDeleted() throws Exception {
        String refused = CAPTIONS.getString("InvalidEmailAddress");
        assertTrue("malformed", saveUser(0, "carol", "not-an-address", true).body.contains(refused));
        // The address is well formed, so only the domain check can refuse it.
        assertTrue("domain unknown to DNS", saveUser(0, "erin", "erin@nowhere.invalid", true).body.contains(refused));
        int bob = id(saveUser(0, "bob", "bob@company.example", true), "user_id");
        int dave = id(saveUser(0, "dave", "dave@company.example", true), "user_id");
        String users = app.get("ListUsers.html", admin).body;
        assertTrue(users.contains("EditUser.html?user_id=" + bob) && users.contains("EditUser.html?user_id=" + dave));
        // Refused users were never stored, so neither name shows in the list.
        assertFalse(users.contains("carol") || users.contains("erin"));

        // group_id 0 creates a new group, and user_list carries member user ids.
        int editors = id(app.post("EditUserGroups.html", admin, "group_id", "0", "group_name", "Editors", "descr", "Team editors",
                "user_list", String.valueOf(bob), "btnSubmit", "Save changes"), "group_id");
        assertTrue(app.get("ListUserGroups.html", admin).body.contains("EditUserGroups.html?group_id=" + editors));
        assertTrue("bob is the member", app.get("EditUserGroups.html?group_id=" + editors, admin).body
                .contains("name=\"user_list\" value=\"" + bob + "\""));
        // The user picker lists groups by their id with a G_ prefix.
        assertTrue("the picker offers the group", app.get("SelectUser.html?oti=32768&oi=1", admin).body
                .contains("value=\"G_" + editors + "\""));

        assertNotNull(app.login("dave", PASSWORD));
        // Saving with enabled false leaves the enabled field out of the form, as an unticked
        // checkbox would.
        saveUser(dave, "dave", "dave@company.example", false);
        // login returns null when the app refuses it.
        assertNull("a disabled user cannot log in", app.login("dave", PASSWORD));
        // A successful delete answers with a redirect.
        assertEquals(302, app.post("EditUser.html", admin, "user_id", String.valueOf(dave), "btnSubmit", "Delete").status);
        assertFalse(app.get("ListUsers.html", admin).body.contains("EditUser.html?user_id=" + dave));
    }

    @Test
    public void calendarEditRightIsGrantedAndRevokedForGroupsAndUsers() throws Exception {
        int calendar = id(app.post("EditCal.html", admin, "calendar_id", "0", "name", "Team", "busyPref", "0",
                "default_type", "1", "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes"), "calendar_id");
        // Users with an empty e-mail address are saved here.
        int gina = id(saveUser(0, "gina", "", true), "user_id");
        int hank = id(saveUser(0, "hank", "", true), "user_id");
        int writers = id(app.post("EditUserGroups.html", admin, "group_id", "0", "group_name", "Writers",
                "user_list", String.valueOf(gina), "btnSubmit", "Save changes"), "group_id");
        String ginaSession = app.login("gina", PASSWORD);
        String hankSession = app.login("hank", PASSWORD);
        String edit = "EditCal.html?calendar_id=" + calendar;
        // Before any grant, even the group member gets 403 on the edit page.
        assertEquals(403, app.get(edit, ginaSession).status);

        // the wizard gives the group the edit right: its member edits the calendar, the other user may not
        wizard("G_" + writers, calendar, "tok_View", "tok_Use", "tok_Edit");
        assertEquals(200, app.get(edit, ginaSession).status);
        app.post("EditCal.html", ginaSession, "calendar_id", String.valueOf(calendar), "name", "Team (by gina)",
                "busyPref", "0", "default_type", "1", "def_privacy", "0", "default_style", "0", "btnSubmit", "Save changes");
        assertTrue(app.get("ListCals.html", admin).body.contains("Team (by gina)"));
        assertEquals(403, app.get(edit, hankSession).status);
        // A POST as hank is refused as well, not only the GET.
        assertEquals(403, app.post("EditCal.html", hankSession, "calendar_id", String.valueOf(calendar), "name", "Hacked",
                "btnSubmit", "Save changes").status);

        // a right of gina's own that her group gives her too is redundant: the repair removes it
        wizard("U_" + gina, calendar, "tok_View");
        // The user's own right shows on the permissions page as a checkbox named chkU, her id, a
        // dash and the token.
        assertTrue(app.get("ManageSecurity.html?oti=32768&oi=" + calendar, admin).body.contains("chkU" + gina + "-tok_View"));
        assertTrue(app.get("RepairSecurity.html", admin).body.contains("redundant user permissions"));
        // After the repair no checkbox of hers is left, yet she can still edit through the group.
        assertFalse(app.get("ManageSecurity.html?oti=32768&oi=" + calendar, admin).body.contains("chkU" + gina + "-"));
        assertEquals(200, app.get(edit, ginaSession).status);

        // the wizard with no tokens takes them back
        wizard("G_" + writers, calendar);
        // With the group's tokens gone she is refused again.
        assertEquals(403, app.get(edit, ginaSession).status);

        // the calendar's permissions page: add hank, tick his edit right, untick it
        permissions(calendar, "add_entities", "U_" + hank);
        permissions(calendar, "chkU" + hank + "-tok_Edit", "tok_Edit");
        assertEquals(200, app.get(edit, hankSession).status);
        permissions(calendar, "chkU" + hank + "-tok_Edit", null);
        assertEquals(403, app.get(edit, hankSession).status);

        // a super user has every right on every object
        assertTrue(app.post("MakeAllPowerful.html", admin, "ddEntity", "U_" + hank, "btnSubmit", "Submit").body
                .contains(new java.text.MessageFormat(CAPTIONS.getString("PermissionsSet")).format(new Object[] { "hank" })));
        assertEquals(200, app.get(edit, hankSession).status);
        // As a super user he can also open the calendar's permissions page.
        assertEquals(200, app.get("ManageSecurity.html?oti=32768&oi=" + calendar, hankSession).status);
    }

    private static Page saveUser(int id, String name, String email, boolean enabled) throws Exception {
        // the form carries the stored password back unchanged
        String password = PASSWORD;
        // For an existing user the password field is read back from the edit page, matched with
        // the page's own attribute case; id 0 uses PASSWORD.
        if (id > 0) {
            Matcher m = Pattern.compile("Name=password [^>]*Value=\"([^\"]*)\"").matcher(app.get("EditUser.html?user_id=" + id, admin).body);
            assertTrue(m.find());
            password = m.group(1);
        }
        List<String> form = new ArrayList<>(Arrays.asList("user_id", String.valueOf(id), "user_name", name,
                "password", password, "full_name", name, "email_address", email, "btnSubmit", "Save changes"));
        // Leaving enabled out disables the user.
        if (enabled) {
            form.addAll(Arrays.asList("enabled", "1"));
        }
        return app.post("EditUser.html", admin, form.toArray(new String[0]));
    }

    /** the security wizard's last page: these tokens (none: all taken back) of entity on the calendar */
    private static void wizard(String entity, int calendar, String... tokens) throws Exception {
        // Posts straight to page 3 with Finish, giving one entity and one object.
        List<String> form = new ArrayList<>(Arrays.asList("pageNumber", "3", "entity_set", entity, "ddObjectType", "32768",
                "object_set", String.valueOf(calendar), "btnSubmit", "Finish"));
        for (String t : tokens) {
            // Each token becomes one more permission_set value; passing none leaves the entity
            // with no tokens on the calendar.
            form.addAll(Arrays.asList("permission_set", t));
        }
        assertTrue(app.post("ManageSecurityWizard.html", admin, form.toArray(new String[0])).body
                .contains(CAPTIONS.getString("PermissionsWizardFinished")));
    }

    /** saves the calendar's permissions page as shown, with one field set (value) or cleared (null) */
    private static void permissions(int calendar, String field, String value) throws Exception {
        String page = app.get("ManageSecurity.html?oti=32768&oi=" + calendar, admin).body;
        List<String> form = new ArrayList<>(Arrays.asList("oti", "32768", "oi", String.valueOf(calendar), "btnSubmit", "Save"));
        // Each ticked box, matched only when Value comes before CHECKED, is sent back as a browser
        // would, except the field being changed. If hank's edit box is ticked and value is null,
        // that box is dropped and the rest resent, so only that right goes.
        Matcher m = Pattern.compile("Name=\"(chk[GU]\\d+-\\w+)\"[^>]*Value=\"(\\w+)\" CHECKED").matcher(page);
        while (m.find()) {
            if (!m.group(1).equals(field)) {
                form.addAll(Arrays.asList(m.group(1), m.group(2)));
            }
        }
        if (value != null) {
            form.addAll(Arrays.asList(field, value));
        }
        assertEquals(200, app.post("ManageSecurity.html", admin, form.toArray(new String[0])).status);
    }

    private static int id(Page page, String field) {
        // Quotes round the field name are optional and case is ignored; the first match wins, and
        // the test fails if there is none.
        Matcher m = Pattern.compile("name=\"?" + field + "\"? value=\"(\\d+)\"", Pattern.CASE_INSENSITIVE).matcher(page.body);
        assertTrue(field + " in " + page.body, m.find());
        return Integer.parseInt(m.group(1));
    }
}
