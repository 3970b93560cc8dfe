package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBBizObj;
import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class allows polymorphic <b>VIEWING</b> of objects that participate in the security matrix.
 * It also allows <b>DELETING</b> of secured objects by type and id. <br>
 * This object READS from the vObjectUsers view. Usage specifics:
 * <ul>
 * <li>PK: the keys are the 5 fields defined in the vobjectusers view.</li>
 * <li>Delete: delete is unsupported and throws an SQLException</li>
 * </ul>
 */

public class vobjectusers extends WebBizObj
{
	/********************************************************************
	 * DB fields follow
	 *  use lower case for all DB fields
	 *******************************************************************/
	public int secured_obj_id;
	public int secured_obj_type;
	public String token;
	public Integer group_id;
	public int user_id;
	public String	type_name;
	public int sort_order;
	public String	table_name;
	public String	field_name;

	public vobjectusers()
	{}
	public vobjectusers(ResultSet rs)
	{
		super(rs);
	}

	/**
	 * Method getInstanceItemDescr.
	 * @return String description of the secured object instance
	 */
	public String getInstanceItemDescr()
	{
		return objecttypes.getInstanceItemDescr(secured_obj_type, secured_obj_id, false, null);
	}
	 /**
	 * Method deleteSecuredObject.
	 * Deletes the secured object of the passed type and id.
	 * @param nSecuredObjType
	 * @param nId
	 * @throws SQLException for an unknown type
	 */
	public static void deleteSecuredObject(int nSecuredObjType, int nId) throws java.sql.SQLException
	{
		switch (nSecuredObjType)
		{
		case 32771 : // resource
			resource.delete(nId);
			break;
		case 32773 : // user
			User.delete(nId, -1);
			break;
		case 32774 : // group
			groups.delete(nId);
			break;
		case 32768 : // calendar
			calendar.delete(nId);
			break;
		case 32770 : // resource type
			resourcetype.delete(nId);
			break;
		case 32772 : // calendar item type
			calitemtypes.delete(nId);
			break;
		case 32776 : // resource group
			resourcegroup.delete(nId);
			break;
		case 32779 : // notification user
			notificationuser.delete(nId);
			break;
		default :
			throw new java.sql.SQLException("Unknown type name in vobjectusers.deleteSecuredObject: [" + nSecuredObjType + "]");
		}
	}

	/**
	 * Build a list of all the permissions defined for the passed user
	 *
	 * <p>The returned Vector will contain <code>vobjectusers</code> objects
	 * that return specific objects by type and instance.</p>
	 *
	 * <p>If no permissions exist, the list will be returned with zero entries.</p>
	 *
	 * @param userId
	 * @return Vector instances of vobjects.
	 */
	public static Vector getAllPermissions(int userId)
	{
		 return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId), "sort_order", null);
	}
	/**
	 * Build a list of all the permissions defined for the passed user
	 * for the passed secured object type.
	 *
	 * <p>The returned Vector will contain <code>vobjectusers</code> objects
	 * that return specific objects by type and instance.</p>
	 *
	 * <p>If no permissions exist, the list will be returned with zero entries.</p>
	 *
	 * @param userId
	 * @param nSecuredObjType
	 * @return Vector instances of vobjectusers objects.
	 */
	public static Vector getAllInstancePermissionsForType(int userId, int nSecuredObjType)
	{
		 return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
		 	" AND secured_obj_type=" + nSecuredObjType, "sort_order", null);
	}
	/**
	 * Overloaded method for getAllInstancePermissionsForType
	 * allows for a more narrow search on token needed.
	 *
	 * @see vobjectusers#getAllInstancePermissionsForType(int, int)
	 * @param userId
	 * @param nSecuredObjType
	 * @param sToken
	 * @return Vector of instances of this object, sorted by secured_obj_id
	 */
	public static Vector getAllInstancePermissionsForTypeAndToken(int userId, int nSecuredObjType, String sToken) {
		return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
			" AND secured_obj_type=" + nSecuredObjType + " AND token=?", "secured_obj_id", new Object[]{sToken});
	}
	/**
	 * Method getAllInstancePermissionsForType.
	 * @param userId
	 * @param type_name
	 * @return Vector
	 * @see vobjectusers#getAllInstancePermissionsForType(int, int)
	 */
	public static Vector getAllInstancePermissionsForType(int userId, String type_name)
	{
		 return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
		 	" AND type_name=?", "sort_order", new Object[]{type_name});
	}
	/**
	 * This method is similar to its partner getAllInstancePermissionsForType HOWEVER
	 * this method does NOT return permission via group membership.
	 *
	 * @param userId The user meant to access these permissions.
	 * @param nSecuredObjType The object type of object to retreive.
	 * @return Vector A vector of vobjectusers objects. Single entries represent a single
	 * permission row
	 */
	public static Vector getAllInstancePermissionsForType_NoGroup(int userId, int nSecuredObjType)
	{
		 return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
		 	" AND secured_obj_type=" + nSecuredObjType + " AND group_id IS NULL", "sort_order", null);
	}
	/**
	 * Gets the permissions defined for a user or a group on one instance
	 * of a secured object type.
	 *
	 * @param user_id the user id, or the group id when nKind is 1
	 * @param nKind 1 for a group, anything else for a user
	 * @param nSecuredObjType The type of object to retreive.
	 * @param nSecuredObjId The instance id of the securable.
	 * @return Vector of defined permission objects
	 */
	public static Vector getInstancePermissions(int user_id, int nKind, int nSecuredObjType, int nSecuredObjId)
	{
		return getForCriteria(vobjectusers.class, cRecSource, (nKind == 1 ? "group_id=" : "user_id=") + Integer.toString(user_id) +
			" AND secured_obj_type=" + Integer.toString(nSecuredObjType) +
				" AND secured_obj_id=" + Integer.toString(nSecuredObjId), "sort_order", null);
	}
	/**
	 *
	 * @param nUserId user to check
	 * @param nCalItemId the calendar id being tested. The calendar itself and the calendars linked to it as parents in calcalendar are checked
	 * @return true if view permissions exist to this calendar
	 */
	public static boolean canUserSeeThisCalendarsItems(int nUserId, int nCalItemId)
	{
		//TODO needs security setting ERROR Return
		// 32768 is the secured object type of calendars
		Vector vResults = getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(nUserId) +
				" AND secured_obj_type=" + 32768 +
				" AND (secured_obj_id=" + Integer.toString(nCalItemId) + " OR secured_obj_id in (select calendar_id from calcalendar where child_id=" + Integer.toString(nCalItemId) + "))" +
				" AND token=?", null, new Object[]{"tok_View"});
		return vResults != null && vResults.size() > 0;
	}
	/**
	 *  This retrieves the specified permission. This allows the permission to be tested
	 * and does NOT allow the iteration of a vector on the calling object or other specific
	 * class method.
	 * @param nUserId
	 * @param secured_obj_type
	 * @param nSecuredObjId id of the instance; zero or less checks the type level
	 * @param sToken
	 * @return true if the permission exists
	 */
	public static boolean checkPermission(int nUserId, int secured_obj_type, int nSecuredObjId, String sToken)
	{
		Vector vResults = getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(nUserId) +
			" AND secured_obj_type=" + Integer.toString(secured_obj_type) + " AND token=? AND secured_obj_id" +
			(nSecuredObjId > 0 ? ("=" + Integer.toString(nSecuredObjId)) : "<=0"), null, new Object[]{sToken});
		return vResults.size() > 0;
	}
	/**
	 * This is a check for permssions on ANY securable object, for a user or a group.
	 *
	 * <p>The caller MUST pass a user or group object. Passing anything else
	 * throws an IllegalStateException.
	 *
	 * @param secured_obj User or group is the only acceptable. Only the ID of the
	 * object is used.
	 * @param secured_obj_type The object type being checked.
	 * @param nSecuredObjId The value to check; zero or less checks the type level.
	 * @param sToken The permission to test.
	 * @return boolean result of if the permission is definded for the criteria passed.
	 * @throws IllegalStateException if secured_obj is null (not set) or it is not type
	 * of user or group
	 */
	public static boolean checkPermission(BaseDBBizObj secured_obj, int secured_obj_type, int nSecuredObjId, String sToken)
	{
		StringBuilder sFilter = new StringBuilder();
		if (secured_obj instanceof com.milator.cdaily.business.User)
			sFilter.append("user_id=").append(((com.milator.cdaily.business.User)secured_obj).user_id);
		else if (secured_obj instanceof com.milator.cdaily.business.groups)
			sFilter.append("group_id=").append(((com.milator.cdaily.business.groups)secured_obj).group_id);
		else
			throw new IllegalStateException("Null or Unknown obj type class: " + (secured_obj == null ? "" : secured_obj.getClass().getName()));
		sFilter.append(" AND secured_obj_type=").append(secured_obj_type).append(" AND token=? AND secured_obj_id");
		if (nSecuredObjId > 0)
			sFilter.append('=').append(nSecuredObjId);
		else
			sFilter.append("<=0");
		Vector vResults = getForCriteria(vobjectusers.class, cRecSource, sFilter.toString(), null, new Object[]{sToken});
		return vResults.size() > 0;
	}

	/**
	 * Checks if the user has the token sToken on any instance (id greater than zero)
	 * of the secured object type with the passed name.
	 *
	 * @param userId
	 * @param sTypeName
	 * @param sToken
	 * @return true if such a permission exists
	 */
	public static boolean checkTokenForAnyInstance(int userId, String sTypeName, String sToken)
	{
		Vector vResults = getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
			" AND type_name=? AND token=? AND secured_obj_id>0", null, new Object[]{sTypeName, sToken});
		return vResults.size() > 0;
	}
	/**
	 * Checks if the user has the token sToken on any instance of the passed
	 * secured object type.
	 *
	 * @param userId
	 * @param secured_obj_type the type to check, -1 for any type
	 * @param sToken Check to see if this token is defined.
	 * @return true if such a permission exists
	 * @see vobjectusers#getInstancesUserHasTokenFor(int, int, String)
	 */
	public static boolean checkTokenForAnyInstance(int userId, int secured_obj_type, String sToken)
	{
		return getInstancesUserHasTokenFor(userId, secured_obj_type, sToken).size() > 0;
	}
	/**
	 * This method retrevies all the instances that user has any security access
	 * to given a permission of type sToken. For example, if the caller wants
	 * to know what resource types the user can work with, the token of use
	 * is passed.
	 *
	 * @param userId
	 * @param type_name
	 * @param sToken
	 * @return Vector instances of this where user has sToken
	 */
	public static Vector getInstancesUserHasTokenFor(int userId, String type_name, String sToken)
	{
		 return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
		 	" AND type_name=? and token=?", "sort_order", new Object[]{type_name, sToken});
	}
	/**
	 * This method returns all permissions of a give type. See the note in
	 * the text of getInstancesUserHasTokenFor for more details
	 *
	 * @param userId
	 * @param secured_obj_type the type to get, -1 for any type
	 * @param sToken
	 * @return Vector instances of this where user has sToken
	 * @see vobjectusers#getAllInstancePermissionsForType(int, int)
	 */
	public static Vector getInstancesUserHasTokenFor(int userId, int secured_obj_type, String sToken)
	{
//TODO debug differences here
		return getForCriteria(vobjectusers.class, cRecSource, "user_id=" + Integer.toString(userId) +
			(secured_obj_type == -1 ? "" : (" AND secured_obj_type=" + Integer.toString(secured_obj_type))) + " and token=?", "sort_order", new Object[]{sToken});
	}
	/*********************************************************************************
	 * Business Static methods follow
	 ********************************************************************************/
//TODO this can be removed later.
	public static Vector getItems()
	{
		return getForCriteria(vobjectusers.class, cRecSource, null, null, null);
	}

	public static int delete(int id) throws java.sql.SQLException
	{
		throw new java.sql.SQLException("Delete not supported on class " + vobjectusers.class.getSimpleName() + "!");
	}

	/*********************************************************************************
	 * Constants and mandatory static members follow
	 ********************************************************************************/
	private static final boolean bKeyIsAutoIncrement = false;
	private static final String cRecSource = "vObjectUsers";
	private static ResultSetMetaData rsmd = null;
	private static final String aKeys[] = {"secured_obj_id", "secured_obj_type", "token", "group_id", "user_id"};

	static
	{
		rsmd = readMetaData(vobjectusers.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}


	public String getRecSource()
	{
		return cRecSource;
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	}

	@Override
	public String[] getKeys()
	{
		return aKeys;
	}

	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}

}
