/*
 * Starts the web app once in an embedded Jetty and checks over HTTP that the login form refuses a
 * wrong password. The refused post comes back as a 200 page that shows the English
 * "InvalidUserOrPW" caption in a message box and repeats the login form. Whatever cookie that
 * response sets, it does not open Welcome.html, which redirects to login.html. The helpers wrap
 * TestWebApp's GET and POST, pick the JSESSIONID cookie out of the headers, and read bodies as
 * UTF-8.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milator.testsupport.TestWebApp;

/**
 * The log-in as a user reaches it: the web app runs in an embedded Jetty 9.4 with the project's web.xml
 * (WebAppListener opens the settings and the Derby database made from the shipped schema): a wrong password
 * is refused with its message (the log-in itself and the menu: AccountAndMenuJobsThroughContainerTest).
 */
public class LoginThroughContainerTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        // The directory name is different from the other container tests', so this class gets its
        // own assembled web app and temp directory.
        File webapp = TestWebApp.assemble("login-webapp");
        // Port 0 picks a free port, and the chosen one is read back from the connector after
        // start.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), "login-webapp-tmp"));
        context.setParentLoaderPriority(true); // the application classes come from the test class path
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() throws Exception {
        HttpURLConnection login = post("login.html", null,
                "txtUserID=admin&txtPassword=wrong-password&btnSubmit=" + URLEncoder.encode("Log in", "UTF-8"));
        // A refused login answers 200 with the page itself, where an accepted one answers 302.
        assertEquals(200, login.getResponseCode());
        String page = body(login);
        // The expected text comes from the same captions bundle the app uses, so the test follows
        // the bundle's wording rather than a copy of it.
        String message = ResourceBundle.getBundle("captions", Locale.ENGLISH).getString("InvalidUserOrPW");
        assertTrue("the log-in page says why", page.contains("MessageBox") && page.contains(message));
        assertTrue("the log-in form is shown again", page.contains("NAME=\"frmLogin\""));

        // and no session of a logged-in user comes of it
        HttpURLConnection home = get("Welcome.html", sessionCookie(login));
        assertEquals(302, home.getResponseCode());
        assertTrue(home.getHeaderField("Location"), home.getHeaderField("Location").contains("login.html"));
    }

    private static HttpURLConnection get(String path, String session) throws IOException {
        return TestWebApp.get(base + path, session);
    }

    private static HttpURLConnection post(String path, String session, String form) throws IOException {
        return TestWebApp.post(base + path, session, form);
    }

    /**
     * Header index 0 is the status line, so the search starts at 1. It returns the last JSESSIONID
     * cookie without its attributes, or null if there is none.
     */
    private static String sessionCookie(HttpURLConnection c) {
        String found = null;
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                found = c.getHeaderField(i).split(";", 2)[0];
            }
        }
        return found;
    }

    /**
     * Reads only getInputStream, which throws for statuses of 400 or above, so it suits success
     * pages only.
     */
    private static String body(HttpURLConnection c) throws IOException {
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
