/*
 * Represents one row of a per-user notification queue, keyed by queue entry and notification user,
 * with flags tracking whether it is waiting, claimed or finished. getUnprocessedItems lists rows
 * that are neither processed nor in process. setInProcess then claims a row with a conditional
 * update so it is not handed out twice. ref_type and ref_id record whether a filter or a reminder
 * produced the entry.
 */
package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class notuserqueue extends WebBizObj
{
    public int queueentry_id;
    public int n_user_id;
    public SaneDate effective_date;
    public int processed;
    public int inprocess;
    public int processresult;

    /** The type of reference that is driving this personal notification entry;
     *one of the REF_TYPE_ constants.
    */
    public int ref_type;

    /** The id of the item that is driving this particular personal notification
    entry. **/
    public Integer ref_id;

    /** Stores metadata related to the item; expect it to be in JSON or other
    textual form.**/
    public String metadata;

    //ref_type constants
    public static final int
        REF_TYPE_NONE = 0,
        REF_TYPE_FILTER = 1,
        REF_TYPE_REMINDER = 2;

    /**
     * Cached by getNUser on first use and not reloaded if n_user_id changes later.
     */
    private notificationuser nu;

    private static final boolean
        bKeyIsAutoIncrement = false;

    private static final String cRecSource = "notuserqueue";
    private static ResultSetMetaData rsmd = null;
    static
    {
        // Metadata is read once at class load, with column names lower-cased to match the field
        // names.
        rsmd = readMetaData(notuserqueue.class, cRecSource);
        ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
    }

    private static final String[] aKeys =
        {"queueentry_id", "n_user_id"};

    public notuserqueue()
    {
    }

    public notuserqueue(ResultSet rs)
    {
        super(rs);
    }

    public notuserqueue(int nQueueEntryID, int nuser_id)
    {
        super(cRecSource, "queueentry_id=" + nQueueEntryID
            + " AND n_user_id=" + nuser_id);
    }

    public notificationuser getNUser()
    {
        if(nu == null)
            nu = new notificationuser(n_user_id);
        return nu;
    }

    /**
     * Two entries are equal when both key columns match and their effective dates are both null or
     * equal.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof notuserqueue))
            return false;
        notuserqueue nuqOther = (notuserqueue)o;
        boolean rc = false;
        if((queueentry_id == nuqOther.queueentry_id)
            && (n_user_id == nuqOther.n_user_id))
        {
            if(effective_date == null && nuqOther.effective_date == null)
                rc = true;
            else if (effective_date == null || nuqOther.effective_date == null)
                rc = false;
            else
                rc = effective_date.equals(nuqOther.effective_date);
        }
        return rc;
    }

    /**
     * Hashes the same parts equals compares, so equal entries produce equal hash codes.
     */
    public int hashCode()
    {
        String s = Integer.toString(queueentry_id) + "-" +
            Integer.toString(n_user_id);
        if(effective_date != null)
            s = s + "-" + effective_date.toLongString();
        return s.hashCode();
    }

    /**
     * Claims the row by updating it only while inprocess is still 0: a count of 1 means this call
     * claimed it, and a second call for an already claimed row matches nothing and returns false.
     * On an SQLException it attempts a rollback, releases the connection, then logs and rethrows.
     */
    public boolean setInProcess() throws SQLException
    {
        MHdbConn dbc = null;
        boolean rc = false;
        SQLException sx = null;
        try
        {
            dbc = getDBConn();
            Statement s = dbc.cn.createStatement();
            int cnt = s.executeUpdate("update " + cRecSource
            + " set InProcess=1 where queueentry_id=" + queueentry_id
            + " AND n_user_id=" + n_user_id + " and inprocess=0");
            s.close();
            rc = (cnt == 1);
            if(rc)
                inprocess = 1;
        }
        catch(SQLException sqlx)
        {
            sx = sqlx;
            try { dbc.cn.rollback(); } catch(SQLException sqle) {}
        }
        finally
        {
            if(dbc != null)
                dbc.freeConnection();
        }
        if(sx != null)
        {
            WebApp.log("SetInProcess!", sx);
            throw sx;
        }
        return rc;
    }

    public static Vector getItems()
    {
        return getForCriteria(notuserqueue.class, cRecSource,
            null, null, null);
    }

    /**
     * Returns entries ordered by the two key columns.
     */
    public static Vector getUnprocessedItems()
    {
        return getForCriteria(notuserqueue.class, cRecSource,
            "processed=0 and inprocess=0", "queueentry_id,n_user_id",
            null);
    }

    public static int delete(int queue_id, int nuser_id)
        throws SQLException
    {
        return deleteForCriteria(notuserqueue.class, cRecSource,
            "queueentry_id=" + Integer.toString(queue_id) + " AND n_user_id="
            + Integer.toString(nuser_id), null);
    }

    public String getRecSource()
    {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData()
    {
        return rsmd;
    }

    /**
     * Returns the shared array itself rather than a copy.
     */
    public String[] getKeys()
    {
        //for base interface
        return aKeys;
    }

    public boolean isKeyAutoIncrement()
    {
        return bKeyIsAutoIncrement;
    }
}
