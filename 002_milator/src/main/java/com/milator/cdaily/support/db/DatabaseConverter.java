/*
 * Copies every application table from one JDBC database into another of the same schema version,
 * driven by two property files naming each side's driver, connect string, credentials and adapter
 * class. main checks that the stored versions match, patches gaps in the source schema and data,
 * empties the destination tables, then copies them one by one. Each copy builds an INSERT from the
 * source result metadata and binds each column by type. Before and after each table,
 * vendor-specific statements chosen by the adapter class name allow explicit key values and then
 * resynchronise identity counters or sequences.
 */
package com.milator.cdaily.support.db;

import com.MilaTor.db.support.DBAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.server.UID;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseConverter
{
    /**
     * Must stay in ascending order: checkVersion uses a binary search over it, and
     * getTablesForVersion takes the first and last entries as the default version bounds.
     */
    public static final String[] SUPPORTED_DB_VERSIONS = {"3.3.0", "3.4.0", "4.0.0", "5.0.0"};


    /**
     * Keys read from the table definitions built in getTablesForVersion.
     */
    private static final String TABLENAME = "TableName";
    private static final String PRIMARY_KEY = "KeyFieldName";
    private static final String USERDATA = "UserData";
    private static final String IDENTITY = "Identity";
    private static final String SELF_REF_FIELD = "SelfReferentialField";
    private static final String SEQUENCE_NAME = "SequenceName";
    private static final String SORT_CLAUSE = "SortClause";
    private static final String MIN_VERSION = "MinimumVersion";
    private static final String MAX_VERSION = "MaximumVersion";

    /**
     * Decided once in setupPreConvertConditions before any row is copied; when false, copyRow
     * writes booleans as 1 or 0 integers instead.
     */
    private static boolean supportsBoolean = true;

    private static Properties getProperties(String propString) throws IOException
    {
        Properties returnProps = new Properties();
        // The argument is a file path, read as a standard properties file.
        InputStream in = new FileInputStream(propString);
        returnProps.load(in);
        in.close();
        return returnProps;
    }

    private static Connection getConnection(Properties props) throws SQLException, ClassNotFoundException
    {
        // Loads the driver class by name so DriverManager can find it before the connection is
        // opened.
        Class.forName(props.getProperty("JDBCDriver"));
        return DriverManager.getConnection(props.getProperty("JDBCConnectString"), props.getProperty("JDBCUserID"),
                props.getProperty("JDBCPassword"));
    }

    /**
     * Empties one destination table; main runs it for every table before any copying starts.
     */
    private static void clearTable(JSONObject tableDef, Connection destConn) throws SQLException
    {
        String tableName = tableDef.getString(TABLENAME);

        Statement clearStatement = destConn.createStatement();

        // For tables whose rows point at other rows of the same table, the parent links are nulled
        // first so the delete is not blocked by rows that still reference each other.
        if (tableDef.has(SELF_REF_FIELD))
        {
            String updSql = "update " + tableName + " set " + tableDef.getString(SELF_REF_FIELD) + "=null where " + tableDef.getString(SELF_REF_FIELD) + " is not null";
            clearStatement.executeUpdate(updSql);
        }

        String delSql = "delete from " + tableName;
        clearStatement.executeUpdate(delSql);

        clearStatement.close();


    }


    /**
     * Reads the current row's columns by index and binds them at the same positions, which lines
     * up because the INSERT was built from the same metadata in the same column order.
     */
    private static void copyRow(ResultSet srcRecords, ResultSetMetaData stmdSrc, PreparedStatement destRowStmt) throws SQLException
    {
        int columnCount = stmdSrc.getColumnCount();
        for (int col = 1; col <= columnCount; col++)
        {
            int sqlType = stmdSrc.getColumnType(col);
            Object fundamentalObject = null;

            // CLOB values are read as text and bound as VARCHAR, so the destination receives a
            // plain string.
            if (sqlType == Types.CLOB)
            {
                fundamentalObject = srcRecords.getString(col);
                sqlType = Types.VARCHAR;
            }
            else if (sqlType == Types.TIMESTAMP)
            {
                fundamentalObject = srcRecords.getTimestamp(col);
            }
            else if (sqlType == Types.BOOLEAN )
            {
                // getBoolean returns false for SQL NULL; the wasNull check below still turns that
                // case into a NULL.
                Boolean b = srcRecords.getBoolean(col);
                if (supportsBoolean) {
                    fundamentalObject = b;
                } else {
                    // For adapters that spell true as "1", true becomes 1 and false 0, bound as
                    // INTEGER.
                    fundamentalObject = (b ? 1 : 0);

                    sqlType = Types.INTEGER;
                }
            }

            else if (sqlType == 101) // oracle double.
            {
                fundamentalObject = srcRecords.getDouble(col);
                sqlType = Types.DOUBLE;
            }
            else
            {
                fundamentalObject = srcRecords.getObject(col);
            }

            // wasNull reports on the getter just called, and sqlType has already been adjusted, so
            // a NULL CLOB is bound as a VARCHAR null and a NULL boolean as an INTEGER null when
            // integers are in use.
            if (srcRecords.wasNull())
            {
                destRowStmt.setNull(col, sqlType);
            }
            else
            {
                try {
                    destRowStmt.setObject(col, fundamentalObject, sqlType);
                }
                catch (SQLException e)
                {
                    // Prints the offending value, its class and the target type before rethrowing,
                    // which stops the whole conversion.
                    System.out.println("Error set Object: " + fundamentalObject + " class=" + (fundamentalObject == null ? "N/A" : fundamentalObject.getClass().getName()) +  " type=" + sqlType);
                    throw e;
                }
            }
        }

        destRowStmt.executeUpdate();
        // Clearing the parameters lets the same statement be reused for the next row.
        destRowStmt.clearParameters();
    }

    /**
     * For columns a and b of table t this yields INSERT INTO t (a,b) VALUES (?,?). The column
     * names come from the source, so the destination table must have columns with the same names.
     */
    private static PreparedStatement createDestinationStatement(ResultSetMetaData stmdSrc, String tableName, Connection destConn) throws SQLException
    {
        StringBuilder insStmt = new StringBuilder(512);
        StringBuilder valStmt = new StringBuilder(128);
        insStmt.append("INSERT INTO ").append(tableName).append(" (");
        for (int col = 1; col <= stmdSrc.getColumnCount(); col++)
        {
            insStmt.append(stmdSrc.getColumnName(col)).append(',');
            valStmt.append("?,");
        }
        // Both setLength calls drop the trailing comma; with zero columns the empty value list
        // cannot be shortened and setLength throws.
        insStmt.setLength(insStmt.length() - 1);
        valStmt.setLength(valStmt.length() - 1);
        insStmt.append(") VALUES (").append(valStmt).append(')');

        return destConn.prepareStatement(insStmt.toString());
    }

    private static void setupInsertPreconditions(Connection destConn, String tableName, boolean isIdentityCol, String className) throws SQLException
    {
        // Only SQL Server adapters need a step here: IDENTITY_INSERT ON lets the copied key values
        // be written into an identity column. setupInsertPostConditions switches it off again.
        if (className.endsWith("SQLServerDB"))
        {
            if (isIdentityCol)
            {
                Statement precond = destConn.createStatement();
                precond.executeUpdate("SET IDENTITY_INSERT " + tableName + " ON");
                precond.close();
            }
        }
    }

    /**
     * Runs after a table's rows are in, so identity counters continue past the copied keys instead
     * of colliding with them.
     */
    private static void setupInsertPostConditions(Connection destConn, JSONObject tableDef, String className) throws SQLException
    {
        boolean isIdentityTable = tableDef.optBoolean(IDENTITY, false);
        String storedTableName = tableDef.getString(TABLENAME);
        String keyFieldName = tableDef.optString(PRIMARY_KEY);
        // When no sequence name is configured, it defaults to the table name plus "_seq", for
        // example calitem_seq.
        String sequenceName = tableDef.optString(SEQUENCE_NAME, (storedTableName + "_seq"));
        // Stays 1 for tables without an identity column, where it is never used.
        int maxInsertedId = 1;
        Statement doPostCond = destConn.createStatement();
        if (isIdentityTable)
        {
            // MAX over an empty table returns one row holding NULL, which getInt reads as 0, so
            // the counters restart at 1.
            ResultSet postLatestIndex = doPostCond.executeQuery("select MAX(" + keyFieldName + ") as MaxVal from " + storedTableName);
            if (postLatestIndex.next())
            {
                maxInsertedId = postLatestIndex.getInt(1);
            }
            postLatestIndex.close();
        }

        if (className.endsWith("OracleDB"))
        {
            if (isIdentityTable)
            {
                doPostCond.executeUpdate("DROP SEQUENCE " + sequenceName);
                // The sequence is recreated rather than altered. If the copied maximum is 42, the
                // new sequence starts at 43.
                doPostCond.executeUpdate("CREATE SEQUENCE " + sequenceName + " START WITH " + (maxInsertedId + 1) + " INCREMENT BY 1");
            }
        }
        else if (className.endsWith("SQLServerDB"))
        {
            if (isIdentityTable)
            {
                doPostCond.executeUpdate("SET IDENTITY_INSERT " + storedTableName + " OFF");
                // CHECKIDENT with no new value brings the identity seed in line with the largest
                // stored key.
                doPostCond.executeUpdate("DBCC CHECKIDENT (" + storedTableName + ")");
            }
            // SQL Server also rebuilds indexes and refreshes statistics for every copied table,
            // with or without an identity column.
            doPostCond.executeUpdate("DBCC DBREINDEX(" + storedTableName + ")");
            doPostCond.executeUpdate("UPDATE STATISTICS " + storedTableName);
        }
        else if (className.endsWith("PostgreSQLDB"))
        {
            if (isIdentityTable)
            {
                // The PostgreSQL sequence restarts one past the copied maximum, then the table is
                // vacuumed and analysed.
                doPostCond.executeUpdate("alter sequence " + sequenceName + " restart with " + (maxInsertedId + 1));
            }
            doPostCond.executeUpdate("vacuum full analyze " + storedTableName);
        }
        else if (className.endsWith("DerbyDB") || className.endsWith("DB2DB"))
        {
            if (isIdentityTable)
            {
                // Derby and DB2 restart the identity column itself rather than a named sequence.
                doPostCond.executeUpdate("alter table " + storedTableName + " alter column " + keyFieldName + " restart with " + (maxInsertedId + 1) );
            }
        }


        if (doPostCond != null) doPostCond.close();
    }

    /**
     * Copies one table in a single query; tables with a self-referencing column go through
     * copyTableRecursive so parents are inserted before the rows that point at them.
     */
    private static void copyTable(JSONObject tableDef, String destClassName, Connection srcConn, Connection destConn) throws SQLException
    {
        if (tableDef.has(SELF_REF_FIELD))
        {
            copyTableRecursive(tableDef, destClassName, srcConn, destConn);
            return;
        }

        String tableName = tableDef.getString(TABLENAME);
        System.out.println("Processing table " + tableName);

        int totalRecords = 0;

        Statement getSource = srcConn.createStatement();
        StringBuilder sourceSql = new StringBuilder();

        sourceSql.append("select * from ").append(tableName);

        // The sort defaults to the key field list, for example "cal_item_id,resource_id"; if
        // neither key is defined, no ORDER BY is added.
        String sortClause = tableDef.optString(SORT_CLAUSE, tableDef.optString(PRIMARY_KEY, null));
        if (sortClause != null)
        {
            sourceSql.append(" order by ").append(sortClause);
        }

        ResultSet srcRecords = getSource.executeQuery(sourceSql.toString());
        ResultSetMetaData stmdSrc = srcRecords.getMetaData();

        // The identity preconditions have to be set before the first insert and undone by the
        // post-conditions after the last one.
        setupInsertPreconditions(destConn, tableName, tableDef.optBoolean(IDENTITY, false), destClassName);
        PreparedStatement insertRow = createDestinationStatement(stmdSrc, tableName, destConn);

        while (srcRecords.next())
        {
            // Prints a dot for every 100 rows as a progress indicator.
            if (++totalRecords % 100 == 0) System.out.print(".");
            copyRow(srcRecords, stmdSrc, insertRow);
        }
        srcRecords.close();
        getSource.close();
        insertRow.close();

        setupInsertPostConditions(destConn, tableDef, destClassName);
        System.out.println("completed.");
    }

    /**
     * Copies a self-referencing table level by level: first the rows with no parent, then the rows
     * whose parent was copied in the previous round. The loop stops at the first round that
     * returns no rows.
     */
    private static void copyTableRecursive(JSONObject tableDef, String destClassName, Connection srcConn, Connection destConn) throws SQLException
    {
        String tableName = tableDef.getString(TABLENAME);
        String keyFieldName = tableDef.getString(PRIMARY_KEY);
        String selfRefFalse = tableDef.getString(SELF_REF_FIELD);
        String sortClause = tableDef.optString(SORT_CLAUSE, tableDef.optString(PRIMARY_KEY, null));

        System.out.println("Processing table " + tableName + " recursively.");

        Statement getSource = srcConn.createStatement();
        ResultSet srcRecords;
        StringBuilder sourceSql = new StringBuilder();

        setupInsertPreconditions(destConn, tableName, tableDef.optBoolean(IDENTITY, false), destClassName);
        int levelCount = 0;
        int totalRecords = 0;
        int recordCount = 0;
        PreparedStatement insertRow = null;
        // Holds the parent filter for the next round: at first a subquery selecting the root keys,
        // later a comma-separated list of the keys copied in the last round.
        StringBuilder curIds = new StringBuilder();

        // first level.
        curIds.append("select ").append(keyFieldName).append(" from ").append(tableName).append(" where ").append(selfRefFalse).append(" is null ");

        do
        {
            sourceSql.setLength(0);
            sourceSql.append("select * from ").append(tableName).append(" where ").append(selfRefFalse);
            // totalRecords is still zero only on the first round, which selects the roots; if no
            // roots exist, recordCount is zero and the loop ends after that single round.
            if (totalRecords == 0)
            {
                sourceSql.append(" is null");
            }
            else
            {
                // trim off final comma
                curIds.setLength(curIds.length() - 1);
                // On the second round the trimmed character is the subquery's trailing space, so
                // it reads "parent in (select key from t where parent is null)". On later rounds
                // it is the trailing comma, for example "5,6," becoming "5,6".
                sourceSql.append(" is not null and ").append(selfRefFalse).append(" in (").append(curIds.toString()).append(')');
                curIds.setLength(0);
            }

            if (sortClause != null)
            {
                sourceSql.append(" order by ").append(sortClause);
            }

            srcRecords = getSource.executeQuery(sourceSql.toString());
            ResultSetMetaData stmdSrc = srcRecords.getMetaData();
            // The INSERT is prepared once from the first round's metadata; every round selects *
            // from the same table, so the column list does not change.
            if (insertRow == null)
            {
                insertRow = createDestinationStatement(stmdSrc, tableName, destConn);
            }

            recordCount = 0;
            while (srcRecords.next())
            {
                if (++totalRecords % 100 == 0) System.out.print(".");
                ++recordCount;
                copyRow(srcRecords, stmdSrc, insertRow);
                // Keys are collected from the second round on, because the roots are already
                // covered by the initial subquery.
                if (levelCount > 0)
                {
                    // The key value is appended as its string form, unquoted, straight into the
                    // next round's IN list.
                    curIds.append(srcRecords.getObject(keyFieldName)).append(',');
                }
            }

            srcRecords.close();

            ++levelCount;
        }
        while (recordCount > 0);

        getSource.close();
        insertRow.close();
        setupInsertPostConditions(destConn, tableDef, destClassName);
        System.out.println("completed.");

    }

    /**
     * Reads the first column of the first row of cd_dbversion on both sides and returns the source
     * value once both checks pass.
     */
    private static String checkVersion(Connection srcConn, Connection destConn) throws SQLException
    {
        // first source
        Statement versionCheck = srcConn.createStatement();
        ResultSet srcVersion = versionCheck.executeQuery("select * from cd_dbversion");
        // The two defaults differ, so an empty version table on either side fails the equality
        // check below.
        String srcVers = "~";
        String destVers = "X";
        if (srcVersion.next())
        {
            srcVers = srcVersion.getString(1);
        }
        srcVersion.close();
        versionCheck.close();

        // now dest
        versionCheck = destConn.createStatement();
        ResultSet destVersion = versionCheck.executeQuery("select * from cd_dbversion");
        if (destVersion.next())
        {
            destVers = destVersion.getString(1);
        }
        destVersion.close();
        versionCheck.close();

        if (!srcVers.equals(destVers))
        {
            throw new IllegalStateException("Database versions do not match! From=" + srcVers + " To=" + destVers);
        }

        // binarySearch relies on the sorted order of SUPPORTED_DB_VERSIONS; a negative result
        // means the version is not listed.
        if (Arrays.binarySearch(SUPPORTED_DB_VERSIONS, destVers) < 0)
        {
            throw new IllegalStateException("Target Database Not Supported. Version: " + destVers);
        }

        return srcVers;
    }

    /**
     * Created lazily on the first call and kept for the rest of the run.
     */
    private static String GUID_PREFIX = null;
    /**
     * Builds an item identifier from a random UUID chosen once per run, a dash, and a fresh
     * java.rmi.server.UID, which is unique within the running host. Every identifier from one run
     * therefore shares the same prefix.
     */
    private static String generateGUID()
    {
        if (GUID_PREFIX == null)
        {
            UUID guidStart = UUID.randomUUID();
            GUID_PREFIX = guidStart.toString() + '-';
        }
        UID guidObjPart = new UID();
        return GUID_PREFIX + guidObjPart.toString();
    }

    private static void setupPreConvertConditions(String destClassName, Connection srcConn) throws SQLException
    {
        try
        {
            // The destination adapter is created by reflection only to ask how it writes true. Any
            // failure is printed and supportsBoolean keeps its default of true.
            DBAdapter testAdapt = (DBAdapter) Class.forName(destClassName).newInstance();
            if ("1".equals(testAdapt.getBooleanLiteral(true)))
            {
                supportsBoolean = false;
            }

        } catch (Exception ex)
        {
            System.out.println(ex.toString());
        }


        // Everything below writes to the source database, not the destination, before the copy
        // reads it.
        Statement checkSchemaVersion = srcConn.createStatement();
        int calUpdatesMissing = 0;
        ResultSet checkResults = null;
        try
        {
            // A failing query means calitem has no last_update column. The catch block adds the
            // column, and the count is forced to 1 so the update below fills every row.
            checkResults = checkSchemaVersion.executeQuery("select count(*) from calitem where last_update is null");
            if (checkResults.next())
            {
                calUpdatesMissing = checkResults.getInt(1);
            }

        }
        catch (SQLException e)
        {
            // table does not have this column, needs to be added
            checkSchemaVersion.executeUpdate("alter table calitem add last_update datetime");
            calUpdatesMissing = 1;
        }
        finally
        {
            if (checkResults != null)
            {
                try
                {
                    checkResults.close();
                }
                catch (SQLException e) {}

                checkResults = null;
            }
        }

        if (calUpdatesMissing > 0)
        {
            // Gives every calitem row without a last_update the current date.
            PreparedStatement upd = srcConn.prepareStatement("update calitem set last_update=? where last_update is null");
            upd.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            upd.executeUpdate();
            upd.close();
        }

        // fill in missing password change dates
        PreparedStatement usrsPstmt = srcConn.prepareStatement("update users set pwchangedate=? where pwchangedate is null");
        // new Date(0) is the epoch, midnight 1970-01-01 UTC.
        usrsPstmt.setDate(1, new java.sql.Date(0)); // Set to a very old date so it is a "generic" value with no special meaning.
        usrsPstmt.executeUpdate();
        usrsPstmt.close();

        // add the missing itemguids
        ResultSet missingGuids = checkSchemaVersion.executeQuery("select cal_item_id from calitem where itemguid is null");
        PreparedStatement guidStmt = srcConn.prepareStatement("update calitem set itemguid=? where cal_item_id=?");
        while (missingGuids.next())
        {
            int cal_item_id = missingGuids.getInt(1);
            String uuid = generateGUID();
            System.out.println("Setting itemguid for event id: " + cal_item_id + " to: " + uuid);

            guidStmt.setString(1, uuid);
            guidStmt.setInt(2, cal_item_id);
            guidStmt.executeUpdate();
        }

        missingGuids.close();
        guidStmt.close();

        // ensure that configuration is all kosher.
        try
        {
            // If this query succeeds, configuration still has a column named last_update, and it
            // is moved to last_updt by adding, copying and dropping. If it fails, the column is
            // absent and nothing is changed.
            checkResults = checkSchemaVersion.executeQuery("select count(*) from configuration where last_update is null");
            // Closed here and possibly again in the finally block; JDBC treats closing an already
            // closed ResultSet as a no-op.
            checkResults.close();
            // if we got here, then need to fix this one.
            try
            {
                checkSchemaVersion.executeUpdate("alter table configuration add last_updt datetime");
                checkSchemaVersion.executeUpdate("update configuration set last_updt=last_update");
                checkSchemaVersion.executeUpdate("alter table configuration drop column last_update");
            }
            catch (SQLException sqlE)
            {
                // A failure while restructuring is only printed, so the conversion goes on with
                // the schema as it is.
                System.out.println("Exception Correcting Schema: " + sqlE);
            }
        }
        catch (SQLException e)
        {
            // fail here means table is good.
        }
        finally
        {
            if (checkResults != null)
            {
                try
                {
                    checkResults.close();
                }
                catch (SQLException e) {}

                checkResults = null;
            }
        }

        checkSchemaVersion.close();
    }

    /**
     * Runs on the destination after all tables are copied and removes the configuration rows whose
     * config_type is 1.
     */
    private static void setupPostConvertConditions(Connection destConn) throws SQLException
    {
        Statement delRemoteId = destConn.createStatement();
        delRemoteId.executeUpdate("delete from configuration where config_type=1");
        delRemoteId.close();
    }


    /**
     * Expects args[0] and args[1] to be the source and destination property file paths. If the
     * last argument is "--yes", the confirmation prompt is skipped.
     */
    public static void main(String[] args) throws SQLException, ClassNotFoundException, IOException
    {
        Properties srcProps = getProperties(args[0]);
        Properties destProps = getProperties(args[1]);

        Connection srcConn = getConnection(srcProps);
        Connection destConn = getConnection(destProps);

        String srcClassName = srcProps.getProperty("DBObjectClass");
        String destClassName = destProps.getProperty("DBObjectClass");

        // The version check runs against both live connections before the safety checks below,
        // which compare file names and connect strings.
        String version = checkVersion(srcConn, destConn);
        System.out.println("Version: " + version);
        System.out.println("");
        System.out.println("Source Database Class: " + srcClassName);
        System.out.println("Source Database URL:" + srcProps.getProperty("JDBCConnectString"));
        System.out.println("");
        System.out.println("Destination Database Class: " + destClassName);
        System.out.println("Destination Database URL:" + destProps.getProperty("JDBCConnectString"));

        // a few sanity checks.
        if (args[0].equals(args[1]))
        {
            throw new IllegalStateException("Source and Destination property files cannot be the same!");
        }

        // Equal connect strings are rejected even when the files differ, because the destination
        // is emptied before copying.
        if (srcProps.getProperty("JDBCConnectString").equals(destProps.getProperty("JDBCConnectString")))
        {
            throw new IllegalStateException("Source and Destination Connect String cannot be the same!");
        }

        // check for prompt options
        if (! "--yes".equalsIgnoreCase(args[args.length - 1]))
        {
            System.out.println("\nAre you sure you want to erase all data in " + destProps.getProperty("JDBCConnectString") + "?");
            // System.console() is null without an interactive console, so unattended runs need the
            // "--yes" argument.
            String response = System.console().readLine("(yes/no):");
            if (!"yes".equalsIgnoreCase(response))
            {
                System.exit(1);
            }
        }

        // lots of weirdness in database schemas prior to conversion. Take care of them here.
        setupPreConvertConditions(destClassName, srcConn);

        // The tables come back in list order, with tables that point at others listed before the
        // ones they point at.
        JSONObject[] tablesToProcess = getTablesForVersion(version);

        // clear, tables must be cleared before processing commences.
        for (JSONObject tableDef : tablesToProcess)
        {
            // Deleting in list order empties referencing tables before the tables they reference.
            clearTable(tableDef, destConn);
        }

        // process in reverse order
        for (int i = tablesToProcess.length - 1; i >= 0; i--)
        {
            // Copying in reverse fills the referenced tables first, so rows that point at them
            // find their targets already present.
            copyTable(tablesToProcess[i], destClassName, srcConn, destConn);
        }


        setupPostConvertConditions(destConn);

        destConn.close();
        srcConn.close();
    }


    /**
     * Builds the full table catalogue and keeps the entries that apply to the given version,
     * preserving list order. Table names may repeat: resourcetype has one definition up to 3.4.0
     * and a self-referencing one from 4.0.0.
     */
    private static JSONObject[] getTablesForVersion(String version)
    {
        // The definitions are written with single quotes, which the org.json parser accepts.
        JSONArray tables = new JSONObject("{'Tables' : [" +
                "{'TableName': 'logentry', 'KeyFieldName' : 'entry_id', 'Identity' : true, 'MinimumVersion' : '3.4.0'}," +
                "{'TableName': 'notificationfilterset', 'KeyFieldName' : 'filter_id, obj_type_id,obj_id'}," +
                "{'TableName': 'notification_others', 'KeyFieldName' : 'n_user_id,type_id,entry_id,entity_type,entity_id'}," +
                "{'TableName': 'notificationfilter', 'KeyFieldName' : 'filter_id', 'Identity' : true}," +
                "{'TableName': 'notuserqueue', 'KeyFieldName' : 'queueentry_id,n_user_id', 'UserData' : true}," +
                "{'TableName': 'notuseritem', 'KeyFieldName' : 'n_user_id,cal_item_id'}," +
                "{'TableName': 'notificationuser', 'KeyFieldName' : 'n_user_id', 'Identity' : true}," +
                "{'TableName': 'calitemattachments', 'KeyFieldName' : 'cal_item_id,attachment_id'}," +
                "{'TableName': 'mediapost', 'KeyFieldName' : 'mediapost_id', 'Identity' : true, 'MinimumVersion' : '4.0.0'}," +
                "{'TableName': 'mediaacct', 'KeyFieldName' : 'account_id', 'Identity' : true, 'MinimumVersion' : '4.0.0'}," +
                "{'TableName': 'resourcegroupresource', 'KeyFieldName' : 'resourcegroup_id,resource_id'}," +
                "{'TableName': 'calitemresource', 'KeyFieldName' : 'cal_item_id,resource_id'}," +
                "{'TableName': 'resourcegroup', 'KeyFieldName' : 'resourcegroup_id', 'Identity' : true}," +
                "{'TableName': 'objectsecurity', 'KeyFieldName' : 'entity_id, entity_type, secured_obj_type, secured_obj_id, token'}," +
                "{'TableName': 'resources', 'KeyFieldName' : 'resource_id', 'Identity' : true}," +
                "{'TableName': 'resourcetype', 'KeyFieldName' : 'resource_type_id', 'Identity' : true, 'MaximumVersion' : '3.4.0'}," +
                "{'TableName': 'resourcetype', 'KeyFieldName' : 'resource_type_id', 'Identity' : true, 'SelfReferentialField' : 'parent_type', 'MinimumVersion' : '4.0.0', 'MaximumVersion' : null}," +
                "{'TableName': 'attachments', 'KeyFieldName' : 'attachment_id', 'Identity' : true, 'MinimumVersion' : '3.3.0'}," +
                "{'TableName': 'notificationqueue', 'KeyFieldName' : 'queueentry_id', 'UserData' : true, 'Identity' : true}," +
                "{'TableName': 'calitem_calendar', 'KeyFieldName' : 'cal_item_id,calendar_id', 'Identity' : false, 'MinimumVersion' : '4.0.0'}," +
                "{'TableName': 'calitem', 'KeyFieldName' : 'cal_item_id', 'Identity' : true}," +
                "{'TableName': 'calitemtypes', 'KeyFieldName' : 'item_type_id', 'Identity' : true}," +
                "{'TableName': 'calcalendar', 'KeyFieldName' : 'calendar_id,child_id'}," +
                "{'TableName': 'caltabs', 'KeyFieldName' : 'calendar_id,xmldoc_id'}," +
                "{'TableName': 'calimportlinks', 'KeyFieldName' : 'callink_id', 'Identity' : true, 'MinimumVersion' : '3.4.0'}," +
                "{'TableName': 'calendar', 'KeyFieldName' : 'calendar_id', 'Identity' : true}," +
                "{'TableName': 'location', 'KeyFieldName' : 'location_id', 'Identity' : true, 'SelfReferentialField': 'parent_location', 'MinimumVersion' : '4.0.0'}," +
                "{'TableName': 'xmldocs', 'KeyFieldName' : 'xmldoc_id', 'Identity' : true}," +
                "{'TableName': 'undoinfo', 'KeyFieldName' : 'entry_id', 'Identity' : true, 'MinimumVersion' : '3.4.0'}," +
                "{'TableName': 'calguestmap', 'KeyFieldName' : 'mapentry_id', 'Identity' : true}," +
                "{'TableName': 'groupusers', 'KeyFieldName' : 'group_id,user_id'}," +
                "{'TableName': 'ann_cat_ancat', 'KeyFieldName' : 'category_id,announcement_id', 'MinimumVersion' : '5.0.0'}," +
                "{'TableName': 'announcement', 'KeyFieldName' : 'announcement_id', 'Identity' : true, 'MinimumVersion' : '5.0.0'}," +
                "{'TableName': 'ann_category', 'KeyFieldName' : 'category_id', 'Identity' : true, 'MinimumVersion' : '5.0.0'}," +
                "{'TableName': 'usermetadata', 'KeyFieldName' : 'user_id,meta_type,metakey', 'MinimumVersion' : '5.0.0'}," +
                "{'TableName': 'users', 'KeyFieldName' : 'user_id', 'Identity' : true}," +
                "{'TableName': 'groups', 'KeyFieldName' : 'group_id', 'Identity' : true}," +
                "{'TableName': 'configuration', 'KeyFieldName' : 'config_type'}," +
                "{'TableName': 'candidatetokens', 'KeyFieldName' : 'object_type_id, token', 'UserData' : false, 'Identity' : false}," +
                "{'TableName': 'objecttypes', 'KeyFieldName' : 'object_type_id', 'UserData' : false, 'Identity' : false}," +
                "{'TableName': 'cd_dbversion', 'KeyFieldName' : 'version_str', 'UserData' : false}" +
        "]}").getJSONArray("Tables");

        // two steps to determine list of tables
        // determine all tables that have UserData=true
        // determine all tables that are within version range given by MinimumVersion / MaximumVersion

        List<JSONObject> processTables = new ArrayList<JSONObject>(tables.length());
        for (int i=0;i<tables.length();i++)
        {
            JSONObject curTable = tables.getJSONObject(i);
            // Entries with UserData false are skipped and never cleared or copied, so
            // cd_dbversion, objecttypes and candidatetokens keep their destination contents. A
            // missing UserData counts as true.
            if (curTable.optBoolean(USERDATA, true))
            {
                // Versions are compared as plain strings. For "3.4.0" the first resourcetype entry
                // passes, since it is not above its maximum "3.4.0", and the second fails, since
                // "3.4.0" sorts before "4.0.0".
                if ( (version.compareTo(curTable.optString(MIN_VERSION, SUPPORTED_DB_VERSIONS[0])) >= 0) &&
                     (version.compareTo(curTable.optString(MAX_VERSION, SUPPORTED_DB_VERSIONS[SUPPORTED_DB_VERSIONS.length-1])) <= 0) )
                {
                    processTables.add(curTable);
                }
            }
        }

        // Returns only the tables that pass both filters, in their catalogue order.
        return processTables.toArray(new JSONObject[processTables.size()]);
    }


}
