package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Represents elements that can be part of a filter for user "n_user_id". If not part of a filter
 * for the user "n_user_id" it's meaingless. Within the context of the user "n_user_id", if
 * "obj_type_id"=calendar, the elements in the "set" are calendars. If obj_type_id=category, the
 * elements in the set are categories.
 * 
 * 
 */
public class notificationfilterset extends WebBizObj
{
    public int filter_id;

    public int obj_type_id;

    public int obj_id;

    public notificationfilterset()
    {
    }

    public notificationfilterset(ResultSet rs)
    {
        super(rs);
    }

    public notificationfilterset(int aFilterID, int anObjTypeID, int anObjID)
    {

        super(cRecSource, "filter_id=" + aFilterID + " AND obj_type_id=" + anObjTypeID + " AND obj_id=" + anObjID);

    }

    // static methods for this object
    /**
     * list all notificationfiltersets.
     * 
     * @return Vector of notificationfilterset objects or empty.
     * 
     * 
     */
    public static Vector getItems()
    {
        return getForCriteria(notificationfilterset.class, cRecSource, null, null, null);
    }

    /**
     * Get all the set entries of a notificationfilter for one object type. This does NOT enforce
     * any security implications, that is left up to the caller.
     * 
     * @param filter_id
     *            the id of the filter this is a member of
     * @param obj_type_id
     *            the id of the object type. Values not ranges checked, if they're wrong, you'll get
     *            nothing or a SQLException.
     * @return a Map of notificationfilterset objects keyed by obj_id.
     */
    public static Map<Integer, notificationfilterset> getItemsForFilter(int filter_id, int obj_type_id)
    {
        String where = "filter_id=" + filter_id + " and obj_type_id=" + obj_type_id;
        Vector v = getForCriteria(notificationfilterset.class, cRecSource, where, "obj_id", null);

        Map<Integer, notificationfilterset> map = new HashMap<Integer, notificationfilterset>(((v.size()+1) << 1));

        for (int i = 0, count = v.size(); i < count; i++)
        {
            notificationfilterset e = (notificationfilterset) v.elementAt(i);
            map.put(e.obj_id, e);
        }
        
        return map;
    }

    /**
     * Deletes all notificationfilterset entries whose referenced objects no longer exist.
     */
    public static void purge()
    {
        MHdbConn dbConn = getDBConn();
        Statement moo = null;
        try
        {
            moo = dbConn.cn.createStatement();
            for (Iterator it = objecttypes.getItems().iterator(); it.hasNext();)
            {
                objecttypes ot = (objecttypes) it.next();
                if (ot.table_name==null) continue;
                StringBuilder sb = new StringBuilder(128);
                sb.append("delete from ").append(cRecSource).append(" where ").append("obj_type_id").append('=');
                sb.append(ot.object_type_id).append(" AND ").append("obj_id").append(" not in ");
                sb.append("(select ").append(ot.field_name).append(" from ");
                sb.append(ot.table_name.toLowerCase()).append(')');
                moo.executeUpdate(sb.toString());
            }
            moo.close();
        }
        catch (SQLException sqle)
        {
            WebApp.log("purging notificationfilterset", sqle);
        } finally {
            try {
                if (moo != null) {
                    moo.close();
                }
            } catch (SQLException sqle) 
            {}
            if (dbConn != null)
                { dbConn.freeConnection(); } 
       }
    }

    public static int deleteSetForFilter(int aFilterID) throws SQLException
    {
        return deleteForCriteria(notificationfilterset.class, cRecSource, "filter_id=" + aFilterID, null);
    }

        public static int delete(int aFilterID, int anObjTypeID, int anObjID)
             throws SQLException
        {
            return deleteForCriteria(notificationfilterset.class, cRecSource, "filter_id=" + aFilterID + " AND obj_type_id=" + anObjTypeID + " AND obj_id=" + anObjID, null);
        }

    
    public String getRecSource() { return cRecSource;}
    
    public ResultSetMetaData getMetaData() { return rsmd;}

    public String[] getKeys() { return aKeys;}

    public boolean updateOnInsDestination() { return true;}

    public boolean isKeyAutoIncrement() { return bKeyIsAutoIncrement;}

    private static final boolean bKeyIsAutoIncrement = false;
    
    private static final String cRecSource="notificationfilterset";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"filter_id"
, "obj_type_id"
, "obj_id"};

    /* metadata for class */
    static
    {
        rsmd = readMetaData(notificationfilterset.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }
}
