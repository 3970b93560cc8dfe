package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** This class represents one record in the CALITEMTYPES table */
public class calitemtypes extends WebBizObj implements IntegerKeyObject
{
	/** Primary key */
	public int item_type_id;

	public String description;

	/** Create an empty object */
	public calitemtypes()
	{
	}

	/** Read the data from the database for the record represented by the Result Set */
	public calitemtypes(ResultSet ars)
	{
		super(ars);
	}

	/** Create an object from the database for the specified IDs */
	public calitemtypes(int aitem_type_id)
	{
		super(cRecSource, "item_type_id = " + aitem_type_id);
	}
	
	@Override
	public int getKey()
	{
		return item_type_id;
	}

	@Override
	public String toString()
	{
		return description;
	}

	// getByDescription - name is the name of the type
	public static calitemtypes getByDescription(String asName)
	{
		DBAdapter dba = WebApp.getDBObject();
		@SuppressWarnings("unchecked")
		Vector items = getForCriteria(calitemtypes.class, cRecSource,
		    "description=? OR " + dba.getLowerFunctionName() + "(description)=?", null, new Object[] { asName,
		        asName.toLowerCase() });
		if (!items.isEmpty())
			return (calitemtypes) items.get(0);
		else
			return null;
	}


	@SuppressWarnings("unchecked")
	public static Vector getItems()
	{
		return getForCriteria(calitemtypes.class, cRecSource, null, "description", null);
	}

	public static List<calitemtypes> getItemsInSet(Set<Integer> types)
	{
		if (types.isEmpty())
		{
			return Collections.emptyList();
		}
		
		StringBuilder subSelect = new StringBuilder(types.size() * 6);
		subSelect.append("item_type_id in ( ");
		for (Integer nextType : types)
		{
			subSelect.append(nextType.toString()).append(',');
		}
		// clean up the sub select
		subSelect.setLength(subSelect.length() - 1);
		subSelect.append(')');
		return listForCriteria(calitemtypes.class, cRecSource, subSelect.toString(), "description", null);
	}
	
	public static Map<Integer, calitemtypes> getItemsAsMap()
	{
		return CollectionsUtil.collectionToMap(listForCriteria(calitemtypes.class, cRecSource, null, "description", null));		
	}
	
	public static Vector getItemsUserCanUse(int nUserID)
	{
		return getItemsUserHasTokenFor(nUserID, "tok_Use");
	}

	public static Vector getItemsUserCanView(int nUserID)
	{
		return getItemsUserHasTokenFor(nUserID, "tok_View");
	}

	@SuppressWarnings("unchecked")
  public static Vector getItemsUserHasTokenFor(int nUserID, String token)
	{
		// get the item types that the user holds the given token for
		return getForCriteria(calitemtypes.class, cRecSource, "item_type_id in (select secured_obj_id from "
		    + "vObjectUsers where user_id=" + nUserID
		    + " AND secured_obj_type=" + 32772 + " AND Token=?)", "description", new Object [] {token});
	}

	// delete the events associated with a specific type
	public static void deleteEvents(int itemTypeID) throws SQLException
	{
		String delSQL = "delete from calitem where item_type_id=" + itemTypeID;

		MHdbConn dbc = getDBConn();
		SQLException exp = null;
		try
		{
			Statement stmt = dbc.cn.createStatement();
			stmt.executeUpdate(delSQL);
			stmt.close();
		} catch (SQLException e)
		{
			dbc.markSuspect();
			exp = e;
		} finally
		{
			dbc.freeConnection();
		}
		if (exp != null)
			throw exp;
	}


	// move the events of one type to another type
	public static void moveEvents(int oldID, int newID) throws SQLException
	{
		String delSQL = "update calitem set item_type_id=" + newID + " where item_type_id=" + oldID;

		MHdbConn dbc = getDBConn();
		SQLException exp = null;
		try
		{
			Statement stmt = dbc.cn.createStatement();
			stmt.executeUpdate(delSQL);
			// update the default type for any calendar with this one as the default
			stmt.executeUpdate("update calendar set default_type=" + newID + " where default_type=" + oldID);
			stmt.close();
		} catch (SQLException e)
		{
			dbc.markSuspect();
			exp = e;
			WebApp.log("calitem.moveEvents(" + oldID + "," + newID + ")", e);
		} finally
		{
			dbc.freeConnection();
		}
		if (exp != null)
			throw exp;
	}


	// count the events associated with a specific type
	public static int countEvents(int itemTypeID) throws SQLException
	{
		String delSQL = "select count(*) from calitem where item_type_id=" + itemTypeID;

		MHdbConn dbc = getDBConn();
		SQLException exp = null;
		int numEvents = 0;
		try
		{
			Statement stmt = dbc.cn.createStatement();
			ResultSet crs = stmt.executeQuery(delSQL);
			if (crs.next())
				numEvents = crs.getInt(1);
			crs.close();
			stmt.close();
		} catch (SQLException e)
		{
			dbc.markSuspect();
			exp = e;
		} finally
		{
			dbc.freeConnection();
		}
		if (exp != null)
			throw exp;
		return numEvents;
	}

	/** Delete the record with the specified key or keys from the database */
	public static int delete(int aitem_type_id) throws SQLException
	{
		int nRows = deleteForCriteria(calitemtypes.class, cRecSource, "item_type_id = " + aitem_type_id, null);
		
		if (nRows == 1)
		{
			objectsecurity.deleteObjectReferences(32772, aitem_type_id);
			
			// make sure that no calendar IDs default to the deleted object.			
			// to do this, reset any calendars with this type as the default.
			MHdbConn dbc = getDBConn();
			try
			{
				Statement stmt = dbc.cn.createStatement();
				stmt.executeUpdate("update calendar set default_type=(select min(item_type_id) from calitemtypes where item_type_id<>" + aitem_type_id + ") where default_type=" + aitem_type_id);
				stmt.close();
			} catch (SQLException e)
			{
				// not critical to stop because of this
				return 1;
			} finally
			{
				dbc.freeConnection();
			}
		}
		return 1;
	}

	private static final boolean bKeyIsAutoIncrement = true;

	private static final String cRecSource = "calitemtypes";

	public String getRecSource()
	{
		return cRecSource;
	};

	private static ResultSetMetaData rsmd = null;

	static
	{
		rsmd = readMetaData(calitemtypes.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	};

	private static final String[] aKeys =
	{ "item_type_id" };

	@Override
	public String[] getKeys()
	{
		return aKeys;
	};

	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
