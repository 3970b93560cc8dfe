/*
 * Runs the web app in Jetty together with a local in-memory LDAP directory, a partner site and a
 * cookie sign-on server. It checks that each log-in provider lets the right user in and turns
 * others away. startContainer starts those servers first, because the properties files written
 * into the assembled web app need their ports and URLs before the container starts it. Each test
 * picks its provider by setting AuthenticationProvider through WebApp, and the @After method
 * clears that setting again. All tests share one server and one database.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;
import com.milator.testsupport.TestWebApp;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import stubs.CookieAuthServer;
import stubs.SSOPartnerSite;

/**
 * The log-in providers that AuthenticationProvider names, in the web app running in an embedded Jetty with
 * the project's web.xml: a directory user logs in on login.html through AuthProviderLDAP (an UnboundID
 * in-memory directory server on this machine), a partner site's user through SSOLogin.html (the
 * SSOPartnerSite stand-in, whose key an administrator installs), a user of the cookie sign-on
 * (CookieAuthServer stand-in), a user the container authenticated, and users of AuthProviderDefault and
 * AuthProviderMD5.
 */
public class LogInProvidersThroughContainerTest {

    /**
     * Package of the provider classes; a test appends a class name to choose a provider by its
     * full name.
     */
    private static final String PROVIDERS = "com.milator.cdaily.support.security.";

    private static Server server;
    private static InMemoryDirectoryServer directory;
    private static SSOPartnerSite partner;
    private static CookieAuthServer cookieServer;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the directory pick a free port; getListenPort passes it on to
        // ldap.properties below.
        dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // This extra bind identity matches lookupDN and lookupPassword in the ldap.properties
        // written below.
        dc.addAdditionalBindCredentials("cn=lookup,dc=example,dc=org", "lookup-secret");
        directory = new InMemoryDirectoryServer(dc);
        directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
        // The directory user is found under DefaultContext by the uid attribute that searchField
        // names, and fullName=cn makes the cn the full name.
        directory.add("dn: uid=alice,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice Directory", "sn: Directory", "userPassword: Birch-93");
        directory.startListening();
        partner = new SSOPartnerSite(0);
        cookieServer = new CookieAuthServer(0, "SSOSESSION");
        // The session the cookie test presents: the cookie value s-123 maps to user carol and a
        // full name.
        cookieServer.addSession("s-123", "carol", "Carol Cookie", null);

        File webapp = TestWebApp.assemble("logins-webapp");
        // plain LDAP on the test server's port (ServerName takes host:port)
        Files.write(new File(webapp, "WEB-INF/ldap.properties").toPath(), ("ServerName=localhost:"
                + directory.getListenPort() + "\n"
                + "SSL_DISCLAIMER=I UNDERSTAND THIS IS A MAJOR SECURITY RISK AND ACCEPT FULL RESPONSIBILITY\n"
                + "lookupDN=cn=lookup,dc=example,dc=org\nlookupPassword=lookup-secret\n"
                + "DefaultContext=ou=people,dc=example,dc=org\nsearchField=uid\nGuessDN=no\n"
                + "fullName=cn\nemailAddress=mail\n").getBytes(StandardCharsets.UTF_8));
        // The Java literal "\\\\S+" writes \\S+ into the file, and properties loading reads that
        // back as the regex \S+ for the user name.
        Files.write(new File(webapp, "WEB-INF/singlesignon.properties").toPath(), ("AuthURL=" + cookieServer.getURL()
                + "\ncookieRegex=SSOSESSION\nuserRegex=user=(\\\\S+)\nfullnameRegex=fullname=(.+)\n"
                + "errorRegex=error=(.+)\n").getBytes(StandardCharsets.UTF_8));

        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "logins-webapp-tmp"));
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        // The context carries its own security handler, so the container can authenticate a
        // request before the app sees it.
        context.setSecurityHandler(containerLogIn());
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";
    }

    /** the container authenticates "dave" (BASIC) for ListCals.html only, for AuthProviderContainer. */
    private static ConstraintSecurityHandler containerLogIn() {
        UserStore users = new UserStore();
        users.addUser("dave", new Password("Cedar-58"), new String[] {"user"});
        HashLoginService service = new HashLoginService("cdaily");
        service.setUserStore(users);
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        // Only ListCals.html requires BASIC log-in; every other path passes the handler without
        // authentication, so the other providers' requests are untouched.
        mapping.setPathSpec("/ListCals.html");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(service);
        security.addConstraintMapping(mapping);
        return security;
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Passing true also closes the directory's open client connections as it stops.
        directory.shutDown(true);
        partner.stop();
        cookieServer.stop();
    }

    /**
     * The provider settings are shared by every test through WebApp, so they are removed after
     * each one. A test that sets no provider then runs with the default.
     */
    @After
    public void defaultProvider() {
        WebApp.removeProperty("AuthenticationProvider");
        WebApp.removeProperty("Security.AutoAddUserTemplate");
    }

    @Test
    public void directoryUserLogsInThroughLdapAndIsAddedFromTheTemplate() throws Exception {
        WebApp.setProperty("AuthenticationProvider", PROVIDERS + "AuthProviderLDAP");
        WebApp.setProperty("Security.AutoAddUserTemplate", "GUEST");

        // A refused log-in answers 200 with the form again; only a successful one answers 302.
        HttpURLConnection wrong = logIn("alice", "not-her-password", null);
        assertEquals("a wrong password is refused", 200, wrong.getResponseCode());
        HttpURLConnection login = logIn("alice", "Birch-93", null);
        assertEquals(302, login.getResponseCode());
        assertTrue(login.getHeaderField("Location"), login.getHeaderField("Location").contains("Welcome.html"));
        assertEquals(200, get("Welcome.html", session(login), null).getResponseCode());
        // This user row exists because the template setting lets a first-time directory user be
        // added.
        User alice = User.getUserByName("alice");
        assertEquals("the name comes from the directory", "Alice Directory", alice.full_name);
    }

    @Test
    public void partnerSiteUserSignsOnOnceAnAdministratorInstalledTheSiteKey() throws Exception {
        // The partner site's sign-on URL for admin, URL-encoded into the ssourl parameter.
        String sso = "SSOLogin.html?ssourl=" + URLEncoder.encode(partner.getSSOURL("admin", ""), "UTF-8");
        // no site key yet: the administrator is asked to log in, which installs the key the site hands over
        HttpURLConnection first = get(sso, null, null);
        assertEquals(200, first.getResponseCode());
        // The administrator must log in within this session, the one the sign-on page was shown
        // in.
        String cookie = session(first);
        assertNotNull(cookie);
        assertEquals(302, logIn("admin", "calendar501", cookie).getResponseCode());

        // The same request again, now with no cookie at all, is signed on at once and sent to the
        // home page.
        HttpURLConnection signOn = get(sso, null, null);
        assertEquals(302, signOn.getResponseCode());
        assertTrue(signOn.getHeaderField("Location"), signOn.getHeaderField("Location").contains("Welcome.html"));
        assertEquals(200, get("Welcome.html", session(signOn), null).getResponseCode());

        // a request the site signs with the same key sets a password of one of its users; an unsigned one can't
        User.createUserFromTemplate("frank", "GUEST");
        // The timestamp is in seconds since the epoch and is part of the signed text.
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String change = "json/x.js?request_number=CHANGE_PASSWORD&username=frank&new_username=frank"
                + "&new_password=Tulip-42&site_url=" + URLEncoder.encode(partner.getSiteURL(), "UTF-8")
                + "&timestamp=" + timestamp + "&sig=";
        // A signature over another site URL plus the timestamp must be rejected with error 1,
        // while one over the partner's own URL passes with error 0.
        String refused = body(get(change + partner.sign("http://other.example/" + timestamp), null, null));
        assertTrue(refused, refused.contains("\"error\":1"));
        String changed = body(get(change + partner.sign(partner.getSiteURL() + timestamp), null, null));
        assertTrue(changed, changed.contains("\"error\":0"));
        HttpURLConnection frankIn = logIn("frank", "Tulip-42", null);
        // On a refused log-in (200) the page body becomes the failure message; for any other
        // status it is empty.
        assertEquals(frankIn.getResponseCode() == 200 ? body(frankIn) : "", 302, frankIn.getResponseCode());
    }

    @Test
    public void cookieSignOnUserIsKnownByTheAuthenticationServer() throws Exception {
        WebApp.setProperty("AuthenticationProvider", PROVIDERS + "AuthProviderCookieSignon");
        // No session and no log-in form are used, only the SSOSESSION cookie, which the app checks
        // with the cookie server.
        HttpURLConnection in = get("Welcome.html", "SSOSESSION=s-123", null);
        assertEquals(200, in.getResponseCode());
        assertEquals("Carol Cookie", User.getUserByName("carol").full_name);

        // A cookie value the server does not know leads to the log-in page.
        HttpURLConnection out = get("Welcome.html", "SSOSESSION=unknown", null);
        assertEquals(302, out.getResponseCode());
        assertTrue(out.getHeaderField("Location"), out.getHeaderField("Location").endsWith("/login.html"));
    }

    @Test
    public void containerAuthenticatedUserIsTakenFromTheRequest() throws Exception {
        WebApp.setProperty("AuthenticationProvider", PROVIDERS + "AuthProviderContainer");
        WebApp.setProperty("Security.AutoAddUserTemplate", "GUEST");
        // BASIC credentials are user:password in Base64, after the word Basic.
        String basic = "Basic " + Base64.getEncoder().encodeToString("dave:Cedar-58".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, get("ListCals.html", null, basic).getResponseCode());
        assertNotNull("added from the template", User.getUserByName("dave"));
        // Without the header the constraint answers 401 before the app runs.
        assertEquals(401, get("ListCals.html", null, null).getResponseCode());
    }

    @Test
    public void defaultAndMd5ProvidersCheckTheStoredPassword() throws Exception {
        User erin = User.createUserFromTemplate("erin", "GUEST");
        // The first user's password field is given the plain text that is then typed at log-in.
        erin.password = "Maple-17";
        erin.update();
        WebApp.setProperty("AuthenticationProvider", PROVIDERS + "AuthProviderDefault");
        assertEquals(302, logIn("erin", "Maple-17", null).getResponseCode());
        assertEquals(200, logIn("erin", "wrong", null).getResponseCode());

        // MD5: the page sends md5(md5(seed) + md5(password)) with the seed, never the password
        // another user: erin's successful log-in above may still be writing her row
        User fred = User.createUserFromTemplate("fred", "GUEST");
        // The second user's password field holds the lowercase MD5 hex, which the log-in below
        // combines with the seed.
        fred.password = md5("Maple-17");
        fred.update();
        WebApp.setProperty("AuthenticationProvider", PROVIDERS + "AuthProviderMD5");
        // Any seed will do; it is sent as transform_seed, so the server can rebuild the same
        // digest.
        String seed = Long.toString(System.currentTimeMillis());
        HttpURLConnection md5 = post("login.html", null, "txtUserID=fred&transform_seed=" + seed + "&txtPassword="
                + md5(md5(seed) + md5("Maple-17")) + "&btnSubmit=Log+in");
        assertEquals(md5.getResponseCode() == 200 ? body(md5) : "", 302, md5.getResponseCode());
    }

    /**
     * Lowercase hex of the MD5 digest of the UTF-8 bytes, always 32 characters. %02x prints every
     * byte as two digits, even a negative one, so -1 gives ff.
     */
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static HttpURLConnection logIn(String user, String password, String cookie) throws IOException {
        // Only the password is URL-encoded; the user name is sent as it is, so the names used here
        // must need no encoding.
        return post("login.html", cookie, "txtUserID=" + user + "&txtPassword=" + URLEncoder.encode(password, "UTF-8")
                + "&btnSubmit=Log+in");
    }

    private static HttpURLConnection get(String path, String cookie, String authorization) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the tests see each 302 and its Location header
        // themselves.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        return c;
    }

    private static HttpURLConnection post(String path, String cookie, String form) throws IOException {
        HttpURLConnection c = get(path, cookie, null);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * Scans from index 1, past the status line, and returns the last JSESSIONID name=value pair,
     * or null when the response set none.
     */
    private static String session(HttpURLConnection c) {
        String found = null;
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                found = c.getHeaderField(i).split(";", 2)[0];
            }
        }
        return found;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // getInputStream throws IOException on 4xx and 5xx statuses, so bodies can only be read
        // from other responses.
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
