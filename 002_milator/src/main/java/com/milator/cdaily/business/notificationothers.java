/*
 * Maps rows of the notification_others table, whose five integer columns together form the key,
 * and provides static deletes and lookups over them. The table's metadata is read once in the
 * static block and shared by every instance. The getters at the end give that metadata, the table
 * name and the key list to the inherited persistence code. Each static method builds a SQL where
 * clause from its int arguments and passes it to the inherited deleteForCriteria or
 * getForCriteria. purge removes rows whose calendar item, filter, group or user no longer exists.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class notificationothers extends WebBizObj
{
    //db fields
    public int n_user_id;
    public int type_id;
    public int entry_id;
    public int entity_type;
    public int entity_id;

    /**
     * The key is all five columns together and is not generated by the database, so an insert must
     * set every one of the five fields.
     */
    private static final boolean bKeyIsAutoIncrement = false;
    private static final String cRecSource = "notification_others";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = { "n_user_id","type_id","entry_id","entity_type","entity_id" };

    static
    {
        // Forcing lower case puts the metadata column names in the same case as the public field
        // names and the aKeys entries.
        rsmd = readMetaData(notificationothers.class,cRecSource);
        ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
    }

    public notificationothers()
    {
        super();
    }

    public notificationothers(ResultSet rs)
    {
        super(rs);
    }

    public void delete() throws SQLException
    {
        // Removes only the row identified by this object's five current key fields.
        delete(n_user_id,type_id, entry_id, entity_type, entity_id);
    }

    public static int delete(int _nuserid,int typeid,int entryid,int entity_type,int entity_id)
             throws SQLException
    {
        // Every one of the five columns must match, and the result is the row count that
        // deleteForCriteria returns.
        return deleteForCriteria(notificationothers.class, cRecSource,
                "n_user_id="+_nuserid+" AND type_id="+typeid+
                        " AND entry_id="+entryid+" AND entity_type="+entity_type+
                        " AND entity_id="+entity_id,null);
    }

    //entity_type 32774: entity_id is a group
    public static void deleteGroupEntries(int groupID) throws SQLException
    {
        deleteForCriteria(notificationothers.class,cRecSource,
                "entity_type=32774"+
                        " AND entity_id="+groupID,null);
    }

    //type_id 32777: entry_id is a calendar item
    public static void deleteCalItem(int calitem_id) throws SQLException
    {
        deleteForCriteria(notificationothers.class,cRecSource,
                "type_id=32777"+
                        " AND entry_id="+calitem_id,null);
    }

    /**
     * This is narrower than deleteCalItem: it removes one user's rows for the calendar item and
     * leaves other users' rows for the same item.
     */
    public static void deleteSpecificReminder(int userID,int calitemID) throws SQLException
    {
        deleteForCriteria(notificationothers.class,cRecSource,
                "type_id=32777"+
                        " AND entry_id="+calitemID+
                        " AND n_user_id="+userID,null);
    }

    //type_id 32778: entry_id is a notification filter
    public static void deleteFilter(int filter_id) throws SQLException
    {
        deleteForCriteria(notificationothers.class,cRecSource,
                "type_id=32778"+
                        " AND entry_id="+filter_id,null);
    }

    /**
     * The caller supplies the type and entity type, and entity_id is not constrained, so every
     * entity of that type linked to the entry is removed.
     */
    public static void deleteEntryOthersByType(int entry_type,int entry_id, int entity_type) throws SQLException
    {
        deleteForCriteria(notificationothers.class,cRecSource,
                "type_id="+entry_type+
                        " AND entry_id="+entry_id+" AND entity_type="+entity_type,null);
    }

    /**
     * delete entries that are no longer associated to a valid entity.
     *
     * @throws SQLException generates an exception if these entries cannot be removed.
     */
    public static int purge() throws SQLException
    {
        // Four separate deletes each check one kind of reference, and their counts are summed, so
        // the result is the total number of rows removed across all four.
        int cnt = 0;
        cnt += deleteForCriteria(notificationothers.class,cRecSource,
                "type_id=32777"+
                        " AND entry_id not in (select cal_item_id from calitem)",null);
        cnt += deleteForCriteria(notificationothers.class,cRecSource,
                "type_id=32778"+
                        " AND entry_id not in (select filter_id from notificationfilter)",null);
        cnt += deleteForCriteria(notificationothers.class,cRecSource,
                "entity_type=32774"+
                        " AND entity_id not in (select group_id from groups)",null);
        // Rows with entity_type 32773 are checked against user_id in the users table.
        cnt += deleteForCriteria(notificationothers.class,cRecSource,
                "entity_type=32773"+
                        " AND entity_id not in (select user_id from users)",null);
        return cnt;
    }

    public static Vector getItems()
    {
        // With no criteria and no ordering, this returns every row in the table.
        return getForCriteria(notificationothers.class,cRecSource, null,null, null);
    }

    public static Vector<notificationothers> getItemsForEntry(int n_user_id,int type_id,int entry_id)
    {
        // Only types 32777 and 32778 are accepted; any other type_id throws IllegalStateException
        // instead of returning an empty vector. Matches come ordered by entity_type, then
        // entity_id.
        if (type_id==32777 ||
                type_id==32778)
        {
            return getForCriteria(notificationothers.class,cRecSource,
                    "n_user_id="+n_user_id+" AND type_id="+type_id+" AND entry_id="+entry_id,
                    "entity_type,entity_id", null);
        }
        else
            throw new IllegalStateException("Unhandled value for type_id="+type_id);
    }

    /**
     * boolean indicating if fields in this object should be used to update
     * values in database record
     *
     * @return true if database should be updated
     */
    public boolean updateOnInsDestination()
    {
        return true;
    }

    //meta data sets table name
    public String getRecSource()
    {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData()
    {
        return rsmd;
    }

    public String[] getKeys()
    {
        return aKeys;
    }

    public boolean isKeyAutoIncrement()
    {
        return bKeyIsAutoIncrement;
    }

}
