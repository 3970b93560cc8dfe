package com.milator.cdaily.business;

import com.MilaTor.DescribedObject;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.CalHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** Class to handle the groups object.
 */
public class groups extends com.milator.cdaily.business.WebBizObj implements IntegerKeyObject, DescribedObject {
	public int group_id;
	public String group_name;
	public String descr;
	public String ldap_equivs;
	
    /** NULLABLE! full name field from query joined with user profiles if present.
     * 
     * @see user_profile
     * @see user_profile.display_full_name
     * @see user_profile.getFullName()
     */
    public String full_name;
	
	// Cachable data
	private Vector vAppSecurity = null;
	private Vector vInstanceSecurity = null;
	
	private final static boolean bKeyIsAutoIncrement = true;
	private final static String cRecSource = "groups";
	private static ResultSetMetaData rsmd = null;
	
	private final static String[] aKeys = {"group_id"};
	
	static
	{
		rsmd = readMetaData(groups.class, cRecSource);
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
	
	public groups() { // Blank object for new entry
		super();
	}

	/** Get record set into object
	 * @param rs the database returned record set
	 * @see com.MilaTor.db.BaseDBObject#BaseDBObject(ResultSet)
	*/
	public groups(ResultSet rs)
	{
		super(rs);
	}
	
	public groups(int id)
	{
		super(cRecSource, "group_id = "+id);
	}

	/** Get primary key of object
	 * @see IntegerKeyObject
	 */
	public int getKey()
	{
		return group_id;
	}
	
	/** Overriden method for this class type
	 * @see Object#toString()
	 * @return the name of the group
	 */
	public String toString()
	{
		return group_name;
	}
	
	/** Get all the users that are members of this group
	 * 
	 * @return Vector of groupusers
	 */
	public Vector getUsers()
	{
		return groupusers.getByGroup(group_id);
	}
	
	/** For DescribedObject
	 * @see DescribedObject.getObjectDescription()
	 */
	public String getObjectDescription()
	{
		return descr;
	}
	
	
	/** is the specified user a member of this group?
	 * @param user_id the primary key of the user
	 * @return true/false
	 */
	public boolean isUserMember(int user_id)
	{
		Vector aUsers = this.getUsers();
		for (int i=0; i<aUsers.size(); i++)
		{
			if (((groupusers)aUsers.elementAt(i)).user_id == user_id)
				return true;
		}
		
		return false;
	}
	
	/** Get all the Application Level Security tokens for this group
	 * @return a vector of all objectsecurity with secured_obj_id=-1
	 */
	public Vector getAppLevelSecurity()
	{
		if (vAppSecurity == null)
			vAppSecurity = objectsecurity.getAppLevelByGroup(group_id);
		return vAppSecurity;
	}
	
	/**
	 * Get all the instance level security tokens for this group
	 */
	public Vector getInstanceSecurity()
	{
		if (vInstanceSecurity == null)
			vInstanceSecurity = objectsecurity.getInstanceByGroup(group_id);
		return vInstanceSecurity;
	}
	
	public int hashCode()
	{
		return group_id;
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof groups))
			return false;
		return ((groups)o).group_id == group_id;
	}
	
	public boolean isAppTokenSet(int secured_obj_type, String token)
	{
		boolean bRet = false;
		
		Enumeration e = this.getAppLevelSecurity().elements();
		while(e.hasMoreElements())
		{
			objectsecurity os = (objectsecurity)e.nextElement();
			if (os.secured_obj_type == secured_obj_type && os.token.equals(token))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	public boolean isTokenSet(int secured_obj_type, int secured_obj_id, String token)
	{
		boolean bRet = false;
		
		Enumeration e = getInstanceSecurity().elements();
		while(e.hasMoreElements())
		{
			objectsecurity os  = (objectsecurity)e.nextElement();
			if (os.secured_obj_type == secured_obj_type && os.secured_obj_id == secured_obj_id && os.token.equals(token))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/** add an application level security token (secured_obj_id always = -1)
	 * @param secured_obj_type
	 * @param token
	 * @throws SQLException
	 */
	public void addAppLevelToken(int secured_obj_type, String token) throws SQLException
	{
		objectsecurity os = new objectsecurity();
		os.entity_id = group_id;
		os.entity_type = 1;
		os.secured_obj_type = secured_obj_type;
		os.secured_obj_id = -1;
		os.token = token;
		os.update();
		vAppSecurity = null;	
	}
	
	
	/**
	 * @param secured_obj_type
	 * @param token
	 * @throws SQLException
	 */
	public void removeAppLevelToken(int secured_obj_type, String token) throws SQLException
	{
		objectsecurity os = objectsecurity.getAppToken(this.group_id, 1, secured_obj_type, token);
		if (os != null)
		{
			os.delete();
			vAppSecurity = null;
		}
	}
	
	
	public void addInstanceToken(int secured_obj_type, int secured_obj_id, String token) throws SQLException
	{
		objectsecurity os = new objectsecurity();
		os.entity_id = group_id;
		os.entity_type = 1;
		os.secured_obj_type = secured_obj_type;
		os.secured_obj_id = secured_obj_id;
		os.token = token;
		os.update();
		vInstanceSecurity = null;
	}
	
	
	public void removeInstanceToken(int secured_obj_type, int secured_obj_id, String token) throws SQLException
	{
		objectsecurity os = objectsecurity.getToken(this.group_id, 1, secured_obj_id, secured_obj_type, token);
		if (os != null)
		{
			os.delete();
			vInstanceSecurity = null;
		}
		else
			System.out.println("removeInstanceToken("+secured_obj_type+","+secured_obj_id+",\""+token+"\""+") Failed because token not found!");
	}
	
	
	/** Get HTML dropdown of all groups
	 * @param selected_group the ID of the selected group
	 * @param name the value for the HTML elements NAME attribute
	 * @return HTML string. The matching group will have the SELECTED tag.
	 */
	public static String getGroupDropDown(int selected_group, String name)
	{
		StringBuffer sb = new StringBuffer(2048);
		Vector v = groups.getItems();
		Enumeration e = v.elements();
		
		sb.append("<SELECT NAME=\"" ).append(name.trim()).append("\" ID=\"").append(name.trim()).append("\">\n");
		while (e.hasMoreElements())
		{
			groups g = (groups)e.nextElement();
			sb.append("<OPTION VALUE=\"").append(g.group_id).append('\"');
			if (g.group_id == selected_group)
				sb.append(" SELECTED");
			sb.append('>').append(CalHelper.htmlEncode(g.group_name)).append('\n');
		}
		
		sb.append("</SELECT>\n");
		return sb.toString();
	}
	
	/** Find the group object for the given group name
	 * @param group_name Name of the group
	 * @return groups object matching. Will return null if no match found.
	 */
	public static groups getGroupByName(String group_name)
	{
		Vector v = getForCriteria(groups.class, cRecSource, "group_name=?", null, new Object[]{group_name});
		groups g = null;
		if(v.size()==1)
			g = (groups)v.elementAt(0);
		return g;
	}
	
	public static Vector getItemsUserHasTokenFor(int user_id, String token)
	{
		return getForCriteria(groups.class, cRecSource, 
				"group_id in (select secured_obj_id from vObjectUsers where user_id="+user_id+" AND secured_obj_type=" + 32774 + " AND Token=?)", 
				"group_name", new Object[]{token});
	}
	
	public static Vector getItemsForUser(int user_id)
	{
		return getItems("group_id in (select group_id from groupusers where user_id="+user_id+")");
	}
	
	public static Vector getItems() {
		return getForCriteria(groups.class, cRecSource, null, "group_name", null);
	}
	
	public static List<groups> getLDAPGroups(){
		Vector v=getItems();
		List<groups> l = new ArrayList<groups>(v.size());
		for(groups g: (Vector<groups>)v){
			if(g.ldap_equivs!=null) l.add(g);
		}
		return l;
	}
	
	public static Vector getItems(String whereClause) {
		return getForCriteria(groups.class, cRecSource, whereClause, "group_name", null);
	}
	
	public static Vector getGroupsForNotificationEntry(int user_id, int type_id, int entry_id)
	{
		return getForCriteria(groups.class, cRecSource, "group_id in (select entity_id from notification_others where "
		+"n_user_id="+user_id+" AND type_id="+type_id+" AND entry_id="+entry_id+" and entity_type="+32774+")",
		"group_name", null);
	}
	
	/** delete object from database
	 * @see com.MilaTor.db.BaseDBObject#delete()
	 */
	public static int delete(int group_id) throws SQLException
	{
		objectsecurity.deleteEntityReferences(1, group_id);
		notificationothers.deleteGroupEntries(group_id);
		return deleteForCriteria(groups.class, cRecSource, "group_id = " + group_id, null);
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
  	 * @see com.MilaTor.db.BaseDBObject#isKeyAutoIncrement()
	 */
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
