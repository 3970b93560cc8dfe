package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * <p>Title: ann_cat_ancat (Announcement Category / Note Category Join)</p>
 * <p>Description: joins up a category with a note</p>
 */

public class ann_cat_ancat extends WebBizObj
{
	public int category_id;
	public int announcement_id;
	public String category_name;
	private boolean deleteFlag = false;  // this flag is used to determine if a delete should occur during a SaveRow operation
	
	// basic constants
	private static final boolean bKeyIsAutoIncrement = false;
	private static final String cRecSource = "vAnn_Cat_Anncat";
	private static final String cInsertDest = "ann_cat_ancat";
	private static ResultSetMetaData rsmd = null;

	private static final String[] aKeys ={"category_id", "announcement_id"};

	static
	{
		rsmd = readMetaData(ann_cat_ancat.class, cRecSource);
		// when you added columns to the database, they will be defined in upper case
		// in the databas metadata. This property in my base object forces the metadata
		// to have them lower case so they will match with the resultset.
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	// use this for loading empty records
	public ann_cat_ancat()
	{
	}

	// use this to populate from an existing result set
	public ann_cat_ancat(java.sql.ResultSet rs)
	{
		super(rs);
	}
	// use this for loading single records
	public ann_cat_ancat(int item_type_id)
	{
		super(cRecSource, "item_type_id = " + item_type_id);
	}

	// use this to get a vector of objects back
	public static Vector getItems()
	{
		return getForCriteria(ann_cat_ancat.class, cRecSource, null, "category_name", null);
	}

	public boolean getDeleteFlag()
	{
		return deleteFlag;
	}

	public void setDeleteFlag(boolean val){deleteFlag = val;}

	public static Vector getCategoriesForAnnouncement(int announcement_id)
	{
		return getForCriteria(ann_cat_ancat.class, cRecSource, "announcement_id=" + announcement_id, "category_name", null);
	}

	public static int delete(int category_id, int announcement_id) throws SQLException
	{
		return deleteForCriteria(ann_cat_ancat.class, cInsertDest, "category_id = " + category_id + " AND announcement_id = " + announcement_id, null);
	}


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

	public String getInsertDestination()
	{
		return cInsertDest;
	}

	

} // end class
