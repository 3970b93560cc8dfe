package com.milator.testsupport;

import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Shared test support: one embedded Derby database per test run, made under target/test-derby
 * from the shipped schema script WEB-INF/sql/DERBY/calendardb.sql (statements end with ';' at the
 * end of a line, lines starting with "--" are comments, as the build reads it), with WebApp's
 * settings pointing at it so that the business classes read and write it.
 */
public final class DerbyTestDatabase
{
    private static final String SCRIPT = "002_milator/src/main/webapp/WEB-INF/sql/DERBY/calendardb.sql";

    private static String url;

    private DerbyTestDatabase()
    {
    }

    /**
     * Makes the database on first use and points WebApp at it.
     * @return the JDBC URL of the database
     */
    public static synchronized String start() throws IOException, SQLException
    {
        if (url == null)
        {
            File dir = new File(findRoot(), "target/test-derby");
            dir.mkdirs();
            System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
            // one database per test JVM: test runs may overlap
            final File db = new File(dir, "calendardb-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis());
            String dbUrl = "jdbc:derby:" + db.getAbsolutePath().replace('\\', '/');
            try (Connection cn = DriverManager.getConnection(dbUrl + ";create=true"))
            {
                runScript(cn, new File(findRoot(), SCRIPT));
            }
            Properties p = new Properties();
            p.setProperty(WebApp.JDBC_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");
            p.setProperty(WebApp.JDBC_CONNECT_STRING, dbUrl);
            p.setProperty("DBObjectClass", "com.MilaTor.db.support.DerbyDB");
            WebApp.setProperties(p);
            url = dbUrl;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> dispose(dbUrl, db)));
        }
        return url;
    }

    /** shuts the database down and removes its folder */
    private static void dispose(String dbUrl, File db)
    {
        try
        {
            DriverManager.getConnection(dbUrl + ";shutdown=true").close();
        }
        catch (SQLException e)
        {
            // Derby reports a clean shutdown as an exception
        }
        try (Stream<Path> files = Files.walk(db.toPath()))
        {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException e)
        {
            // left for the next clean build
        }
    }

    /** A connection of its own to the test database (for checks in plain SQL). */
    public static Connection connect() throws IOException, SQLException
    {
        return DriverManager.getConnection(start());
    }

    /** Runs the statements of a schema script; the first failing one throws. */
    public static void runScript(Connection cn, File script) throws IOException, SQLException
    {
        StringBuilder sql = new StringBuilder();
        try (Statement st = cn.createStatement())
        {
            for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8))
            {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--"))
                    continue;
                sql.append(line).append('\n');
                if (trimmed.endsWith(";"))
                {
                    String stmt = sql.substring(0, sql.lastIndexOf(";"));
                    sql.setLength(0);
                    try
                    {
                        st.execute(stmt);
                    }
                    catch (SQLException e)
                    {
                        throw new SQLException(script + ": " + e.getMessage() + "\n" + stmt, e);
                    }
                }
            }
        }
    }

    /** the checkout's root folder (holding 002_milator), from the working directory up */
    private static File findRoot() throws IOException
    {
        for (File f = new File("").getAbsoluteFile(); f != null; f = f.getParentFile())
        {
            if (new File(f, SCRIPT).isFile())
                return f;
        }
        throw new IOException(SCRIPT + " not found above " + new File("").getAbsolutePath());
    }
}
