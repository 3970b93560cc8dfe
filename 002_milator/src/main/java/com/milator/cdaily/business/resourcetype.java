package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.util.PropertiesUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class resourcetype extends WebBizObj implements IntegerKeyObject {

	//The following objects are used to manage the attributes as name=value pairs
	// the business object attributes will store a single string in special format for them.
	private Properties attrProperties = null;

	/********************************************************************
	 * DB fields follow
	 *  use lower case for all DB fields
	 *******************************************************************/
	public int resource_type_id;
	public String type_description;
	public int max_resources;
	public int is_location;
	public String attributes;
	public Integer parent_type;

	public resourcetype()
	{}

	public resourcetype(ResultSet rs)	{
		super(rs);
	}

	public resourcetype(int id)	{
		super(cRecSource, "resource_type_id = " + id);
	}

	/**
	 * toString()
	 * @return the type description
	 */
	public String toString()
	{
		return type_description;
	}


	/**
	 * Returns all resources assigned to this type.
	 */
	public Vector getResources()
	{
//TODO if needed: return if this as flag designates is_location or not
		return resource.getItemsByResourceType(resource_type_id);
	}

	/**
	 * Get the PK used as index of map objects
	 * @return pk value
	 */
	@Override
	public int getKey()
	{
		return resource_type_id;
	}

	public boolean equals(Object oTest)
	{
		if (!(oTest instanceof resourcetype))
			return false;
		return getKey() == ((resourcetype)oTest).getKey();
	}

	public int hashCode() {
		// rare but possible we get no description... be ready.
		if (type_description == null)
			return getKey();
		return type_description.hashCode();
	}

	/**
	 * ensure if set, parent_type != resource_type_id and that there are no circular references
	 */
	public boolean update() throws SQLException { //NOPMD allow method override without partner  by design
		if (parent_type != null)
		{
			if (parent_type.intValue() == resource_type_id)
			{
				//A reference to itself is cleared out.
				parent_type = null;
			}
			else
			{
				try
				{
					checkCircularReferences();
				} catch (CircularReferenceException cre)
				{
					throw new SQLException("Circular Reference Detected. Referencing ID=" + cre.getReferencingID(),cre);
				}
			}

		}
		return super.update();

	}

	/*
	 * Name of the field referencing the parent type.
	 */
	public String getSelfReferencingField() {
		return "parent_type";
	}

	public int getAttributeCount()
	{
		if (attributes == null)
			return 0;
		return Integer.parseInt(getAttributesAsProperties().getProperty("AttributeCount","0"));
	}

	public Properties getAttributesAsProperties()
	{
		if (attrProperties == null)
			attrProperties = PropertiesUtil.createFromString(attributes);
		return attrProperties;
	}

	/***
	 * Method setAttributeProperties.
	 * Sets the attribute properties from the Properties parameter.
	 *
	 * <p>The user must call update to save the new settings into the database.
	 *
	 * @param properties
	 */
	public void setAttributeProperties(Properties properties)
	{
		attributes = PropertiesUtil.getAsString(properties,"resource.setAttributeProperties()");
		attrProperties = null;
	}
	/**
	 * List all the attribute names defined here. Use this to allow loops
	 * when building this information.
	 *
	 * @return List getAttributeNames for this resource type. Empty if not set.
	 */
	public List<String> getAttributeNames()
	{
		int count = getAttributeCount();
		if (count == 0)
			return Collections.emptyList(); //unmodifiable so trap as an error if someone tries to modify it.
		String s;
		Properties attrs = getAttributesAsProperties();
		List<String> attrNames = new ArrayList<String>(count);
		for (int i = 0; i < count; i++)
		{
			s = attrs.getProperty("Name." + i);
			if (s != null)
				attrNames.add(s);
		}
		return attrNames;
	}
	/**
	 * Get the data type for attribute with passed name
	 *
	 * @param attName name of the attribute to locate
	 * @return data type string.
	 */
	public String getAttributeType(String attName)
	{
		return getAttributesAsProperties().getProperty(attName + ".DataType");
	}

	/**
	 * this method gets the VALID resources the user CAN USE. This
	 * can be used for displays to the user and must be updated
	 * in real-time before reservation so if it is "SAFE" to reserve.
	 *
	 * @param userId
	 */
	public Vector getResourcesUserCanUse(int userId)
	{
//TODO if needed: return if this as flag designates is_location or not
		return resource.getItemsByResourceType(resource_type_id, userId, true, Boolean.TRUE);
	}
	/**
	 * this method gets the resources the user CAN SEE, including
	 * the ones they may view but not reserve.
	 *
	 * @param userId
	 */
	public Vector<resource> getResourcesUserCanSee(int userId)
	{
//TODO if needed: return if this as flag designates is_location or not
		return resource.getItemsByResourceType(resource_type_id, userId, false, Boolean.TRUE);
	}


	/*********************************************************************************
	 * Business Static methods follow
	 ********************************************************************************/
	public static Vector<resourcetype> getItems()
	{
		return getForCriteria(resourcetype.class, cRecSource, null, "type_description", null);
	}
	public static resourcetype getItemByName(String name)
	{
		Vector items = getForCriteria(resourcetype.class, cRecSource, "type_description=?", null, new Object[]{name});
		return items.size() == 1 ? (resourcetype)items.elementAt(0) : null;
	}
	public static Vector getItemsUserCanUse(int userId)
	{
		return getItemsUserHasTokenFor(userId, "tok_Use");
	}
	public static Vector getItemsUserCanView(int userId)
	{
		return getItemsUserHasTokenFor(userId, "tok_View");
	}
	public static Vector getItemsUserHasTokenFor(int userId, String token)
	{
		// 32770 is the secured object type of resource types
		return getForCriteria(resourcetype.class, cRecSource, "resource_type_id in " +
			"(select secured_obj_id from vObjectUsers where user_id=" + userId + " AND secured_obj_type=" +
			32770 + " AND Token=?)", "type_description", new Object[]{token});
	}

	/**
	 * Deletes the resource type; when a row was deleted, its security
	 * references are deleted too.
	 * @param id id of the resource type to delete.
	 * @return the number of rows deleted.
	 * @see resource#delete(int)
	 */
	public static int delete(int id) throws java.sql.SQLException
	{
		int retVal = deleteForCriteria(resourcetype.class, cRecSource, "resource_type_id = " + id, null);
		if (retVal == 1)
		  objectsecurity.deleteObjectReferences(32770, id);
		return retVal;
	}
	/*********************************************************************************
	 * Constants and mandatory static members follow
	 ********************************************************************************/
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "resourcetype";
	private static ResultSetMetaData rsmd = null;
	private static final String aKeys[] = {"resource_type_id"};

	static
	{
		//Now read the MetaData
		rsmd = readMetaData(resourcetype.class, cRecSource);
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
