package com.milator.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A runnable copy of the web application for tests, laid out as the build lays out the war: the web content
 * of 002_milator/src/main/webapp, the class-path settings files the code reads from /WEB-INF/classes, and the
 * Derby database WEB-INF/sql/DERBY/calendardb made from the shipped WEB-INF/sql/DERBY/calendardb.sql.
 * It lies in the build directory (beside test-classes), so the running program writes only there.
 */
public final class TestWebApp {

    public static final File WEBAPP_SOURCE = new File("002_milator/src/main/webapp");

    private TestWebApp() {
    }

    /** The build directory: the folder that holds the test classes. */
    public static File buildDir() {
        try {
            return new File(TestWebApp.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParentFile();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request to the running web app, not following redirects, with the session cookie when there is one. */
    public static HttpURLConnection get(String url, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    /** A form posted to the running web app as the browser posts it. */
    public static HttpURLConnection post(String url, String cookie, String form) throws IOException {
        HttpURLConnection c = get(url, cookie);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * Makes a new copy of the web application in the build directory and returns its root.
     *
     * @param name folder name under the build directory (an older copy is removed first)
     */
    public static File assemble(String name) throws IOException, SQLException {
        File root = new File(buildDir(), name);
        delete(root.toPath());
        copyTree(WEBAPP_SOURCE.toPath(), root.toPath());
        File classes = new File(root, "WEB-INF/classes");
        classes.mkdirs();
        try (InputStream in = TestWebApp.class.getResourceAsStream("/css-icons.properties")) {
            if (in != null) {
                Files.copy(in, new File(classes, "css-icons.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("derby.stream.error.file", new File(buildDir(), "derby.log").getPath());
        File sql = new File(root, "WEB-INF/sql/DERBY/calendardb.sql");
        runScript(sql, new File(root, "WEB-INF/sql/DERBY/calendardb"));
        return root;
    }

    /** Makes a new embedded Derby database from a schema script (see DerbyTestDatabase.runScript) and shuts it down. */
    public static void runScript(File script, File dbDir) throws IOException, SQLException {
        delete(dbDir.toPath());
        String url = "jdbc:derby:" + dbDir.getAbsolutePath().replace('\\', '/');
        try (Connection cn = DriverManager.getConnection(url + ";create=true")) {
            DerbyTestDatabase.runScript(cn, script);
        }
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a clean shutdown as SQLState 08006
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        List<Path> paths;
        try (Stream<Path> s = Files.walk(from)) {
            paths = s.collect(Collectors.toList());
        }
        for (Path p : paths) {
            Path dest = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(dest);
            } else {
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
