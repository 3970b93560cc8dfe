import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Build step: makes a new embedded Derby database from a SQL script.
 * <p>
 * Usage: java -cp &lt;derby jars&gt; DerbyScript.java &lt;script.sql&gt; &lt;database directory&gt;
 * <p>
 * The script holds statements that end with ';' at the end of a line; lines starting with
 * "--" are comments. An existing database in the directory is kept (the data of the last run;
 * "mvn clean" removes it). The first
 * statement that fails stops the build with its error, and the database is shut down
 * cleanly at the end so that it can be packed into the web app.
 */
public class DerbyScript
{
    public static void main(String[] args) throws Exception
    {
        Path script = Path.of(args[0]);
        File dbDir = new File(args[1]).getAbsoluteFile();

        if (dbDir.exists())
        {
            System.out.println("DerbyScript: " + dbDir + " exists and is kept");
            return;
        }

        String url = "jdbc:derby:" + dbDir.getPath().replace('\\', '/');
        int count = 0;

        try (Connection cn = DriverManager.getConnection(url + ";create=true");
                Statement st = cn.createStatement())
        {
            StringBuilder sql = new StringBuilder();

            for (String line : Files.readAllLines(script, StandardCharsets.UTF_8))
            {
                String trimmed = line.trim();

                if (trimmed.isEmpty() || trimmed.startsWith("--"))
                {
                    continue;
                }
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
                        System.err.println(script + ": " + e.getMessage() + "\n" + stmt);
                        System.exit(1);
                    }
                    count++;
                }
            }
            if (sql.toString().trim().length() > 0)
            {
                System.err.println(script + ": statement without ';' at the end:\n" + sql);
                System.exit(1);
            }
        }

        try
        {
            DriverManager.getConnection(url + ";shutdown=true");
        }
        catch (SQLException e)
        {
            // 08006: the database was shut down, as asked
            if (!"08006".equals(e.getSQLState()))
            {
                throw e;
            }
        }
        System.out.println("DerbyScript: " + count + " statements from " + script + " into " + dbDir);
    }
}
