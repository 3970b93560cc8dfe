/*
 * Checks whether a row written through one JDBC-ODBC connection to an Access database is
 * immediately visible through a second connection to the same file. The commit-sync options for
 * both connections come from the mode bits. The test inserts a marker row on the first connection
 * and scans the table from the second. It then deletes the row again. main tries several modes in
 * turn and prints the first one that passes.
 */
package com.milator.cdaily.support.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** small class to encapsulate testing of MS JetEngine database system.
 *
 */
public class JetEngineTest
{
    /**
     * Bit value 1 turns on ImplicitCommitSync and bit value 2 turns on UserCommitSync, so mode 3
     * sets both.
     */
    private final int mode;

    public JetEngineTest(int testMode)
    {
        this.mode = testMode;
    }

    private static final boolean DEBUG = false;

    public boolean testEngine(String databasePath)
    {
        boolean delReplTest = false;
        Connection inEngine = null;
        Connection outEngine = null;

        boolean resourceFound = false;

        StringBuilder url = new StringBuilder();
        url.append("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=").append(databasePath);
        url.append(";ImplicitCommitSync=");
        // For mode 2, 2&1 is 0, giving ImplicitCommitSync=No, and 2&2 is 2, giving
        // UserCommitSync=Yes.
        if ((mode & 1) == 1)
            url.append("Yes");
        else
            url.append("No");
        url.append(";Exclusive=No;UserCommitSync=");
        if ((mode & 2) == 2)
            url.append("Yes");
        else
            url.append("No");


        try
        {

            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

            inEngine = DriverManager.getConnection(url.toString(), "", "");
            inEngine.setAutoCommit(true);

            // A separate connection is needed so the query shows cross-connection visibility
            // rather than the writer's own view.
            outEngine = DriverManager.getConnection(url.toString(), "", "");
            outEngine.setAutoCommit(true);

            // generate some trivial data.
            String updStmt = "insert into resources (resource_name,resource_type_id,resource_shared,description) values ('Test Resource',1,0,'Test Resource Description');";
            Statement inStmt = inEngine.createStatement();
            // Clearing any leftover marker row first stops a row from an earlier run from making
            // the check pass.
            inStmt.executeUpdate("delete from resources where resource_name='Test Resource'");

            inStmt.executeUpdate(updStmt);

            Statement findID = outEngine.createStatement();
            ResultSet rs = findID.executeQuery("select * from resources order by resource_name");
            while (rs.next())
            {
                // The |= keeps the flag true once any row matches, across the whole scan.
                resourceFound |= "Test Resource".equals(rs.getString("resource_name"));
            }
            rs.close();

            // delete it to leave the database engine in original state
            inStmt.executeUpdate("delete from resources where resource_name='Test Resource';");

            inStmt.close();
            findID.close();

            // The result is set only after cleanup succeeds, so any exception before this point
            // returns false.
            delReplTest = resourceFound;
        }
        catch (ClassNotFoundException ex)
        {
            // ignore
        }
        catch (SQLException ex)
        {
        }
        finally
        {
            // Each close is guarded separately, so a failure closing one connection still lets the
            // other close.
            if (inEngine != null) try
            {
                inEngine.close();
            }
            catch (SQLException ex)
            {
            }
            ;
            if (outEngine != null) try
            {
                outEngine.close();
            }
            catch (SQLException ex)
            {
            }
            ;
        }
        return delReplTest;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {

        // A missing argument throws ArrayIndexOutOfBoundsException.
        String dbPath = args[0];

        // Modes are tried in this order and the loop stops at the first pass; nothing is printed
        // if none pass.
        int[] testOptions = {1, 0, 2, 3};

        for (int i = 0; i < testOptions.length; i++)
        {
            JetEngineTest engTest = new JetEngineTest(testOptions[i]);
            if (engTest.testEngine(dbPath))
            {
                System.out.println("Mode=" + testOptions[i]);
                break;
            }
        }
    }
}
