package com.milator.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application (TestWebApp) running in an embedded Jetty 9.4 with the project's web.xml (and JSP), and a browser's
 * part of talking to it: log in on login.html as the form does, GET and POST forms with the session cookie.
 */
public final class RunningWebApp implements AutoCloseable {

    /** One answer: status, Location header, session cookie set (if any) and the page. */
    public static final class Page {
        public final int status;
        public final String location;
        public final String session;
        public final String body;

        Page(int status, String location, String session, String body) {
            this.status = status;
            this.location = location;
            this.session = session;
            this.body = body;
        }
    }

    private final Server server;
    private final String base;

    /**
     * Assembles a new copy of the web application under the build directory and starts it.
     *
     * @param name     folder name of the copy
     * @param settings lines appended to its WEB-INF/configuration.properties (may be none)
     */
    public RunningWebApp(String name, String... settings) throws Exception {
        File webapp = TestWebApp.assemble(name);
        try (Writer w = new FileWriter(new File(webapp, "WEB-INF/configuration.properties"), StandardCharsets.ISO_8859_1, true)) {
            for (String s : settings) {
                w.write("\n" + s + "\n");
            }
        }
        server = new Server(0);
        // JSP pages: Jasper's initializer is found as the Jetty Maven plugin finds it
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext context = new WebAppContext();
        context.setContextPath("/cdaily");
        context.setResourceBase(webapp.getPath());
        context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getPath());
        context.setTempDirectory(new File(TestWebApp.buildDir(), name + "-tmp"));
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cdaily/";
    }

    /** Logs in on login.html and returns the session cookie, or null when the log-in is refused. */
    public String login(String user, String password) throws IOException {
        Page p = post("login.html", null, "txtUserID", user, "txtPassword", password, "btnSubmit", "Log in");
        return p.status == 302 && p.location.contains("Welcome.html") ? p.session : null;
    }

    public Page get(String path, String session) throws IOException {
        return answer(open(path, session));
    }

    /** POSTs a form given as name, value, name, value... */
    public Page post(String path, String session, String... form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = open(path, session);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    private HttpURLConnection open(String path, String session) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (session != null) {
            c.setRequestProperty("Cookie", session);
        }
        return c;
    }

    private static Page answer(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        String session = null;
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) && c.getHeaderField(i).startsWith("JSESSIONID=")) {
                session = c.getHeaderField(i).split(";", 2)[0];
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.transferTo(buf);
            }
        }
        return new Page(status, c.getHeaderField("Location"), session, buf.toString(StandardCharsets.UTF_8));
    }
}
