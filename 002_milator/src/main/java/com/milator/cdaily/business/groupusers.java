package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/** Object for Viewing/manipulating Group memberships.
 */
public class groupusers extends WebBizObj {
	public int group_id;
	public int user_id;
	public String group_name;
	public String user_name;
	
    /** NULLABLE! full name field from query joined with user profiles if present.
     * 
     * @see user_profile
     * @see user_profile.display_full_name
     * @see user_profile.getFullName()
     */
    public String full_name;
	
	private final static boolean bKeyIsAutoIncrement = false;
	private final static String cRecSource = "vGroupUsers";
	private final static String cInsertDest = "groupusers"; // I need to define this because this is a view, not actual table or query with single table.
	private static ResultSetMetaData rsmd = null;
	
	private final static String[] aKeys = {"group_id", "user_id"};
	
	static
	{
		rsmd = readMetaData(groupusers.class, cRecSource);
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
	
	public groupusers() {// Blank object for new entry
		super();
	}

	/** Get record set into object
	 * @param rs the database returned record set
	 * @see com.MilaTor.db.BaseDBObject#BaseDBObject(ResultSet)
	*/
	public groupusers(ResultSet rs)
	{
		super(rs);
	}
	/**
	 * constructor has participle for key of this object
	 * @param group_id
	 * @param user_id
	 */
	public groupusers(int group_id, int user_id)
	{
		super(cRecSource, "group_id=" + group_id + " AND user_id=" + user_id);
	}
	
	/**
	 * collect all users for Entity with group_id=
	 * @param group_id
	 * @return Vector of groupusers
	 */
	public static Vector getByGroup(int group_id)
	{
		return getForCriteria(groupusers.class, cRecSource, "group_id="+Integer.toString(group_id), "user_name", null);
	}
	/**
	 * collect all groups_id by user_id from groupusers. select for concrete user ALL GROUPS_ID
	 * @param user_id
	 * @return Vector of groupusers
	 */
	public static Vector getByUser(int user_id)
	{
		return getForCriteria(groupusers.class, cRecSource, "user_id="+Integer.toString(user_id), "group_name", null);
	}
	
	/**
	 * Check whether the requested user is a member of the group
	 * @param group_id
	 * @param user_id
	 * @return boolean
	 */
	public static boolean isUserInGroup(int group_id, int user_id)
	{
		return getForCriteria(groupusers.class, cRecSource, "group_id="
				+Integer.toString(group_id)+" AND user_id="+Integer.toString(user_id), null, null).size() > 0;
	}
	 /**
	  * All group memberships ordered by group_id
	  * @return Vector
	  */
	public static Vector getItems() {
		return getForCriteria(groupusers.class, cRecSource, null, "group_id", null);
	}
	
	/** delete object from database
	 * @see com.MilaTor.db.BaseDBObject#delete()
	 */
	public static int delete(int group_id, int user_id) throws SQLException
	{
		return deleteForCriteria(groupusers.class, cInsertDest, "group_id = " + group_id + " AND user_id = " + user_id, null);
	}
	
	public String toString()
	{
		return (full_name == null ? user_name : full_name);
	}
	/**
	 * @see WebBizObj.getRecSource()
	 */
	public String getRecSource()
	{
		return cRecSource;
	}
	/**
	 * @see WebBizObj.getMetaData()
	 */
	public ResultSetMetaData getMetaData()
	{	
		return rsmd;
	}
	/** What is the primary key?
	 * @see com.MilaTor.db.BaseDBObject#getKeys()
	 */
	public String[] getKeys()
	{
		return aKeys;
	}
	/**
	 * @see WebBizObj.getInsertDestination()
	 */
	public String getInsertDestination()
	{
		return cInsertDest;
	}
	/**
	 * @see WebBizObj.updateOnInsDestination()
	 */
	public boolean updateOnInsDestination()
	{
		return true;
	}
	/**
  	 * @see com.MilaTor.db.BaseDBObject#isKeyAutoIncrement()
	 */
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
