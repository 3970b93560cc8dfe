package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/*******************************************************************************
 * 
 * Title: ann_category
 * 
 ******************************************************************************/
public class ann_category extends WebBizObj
{
	public int category_id;
	public String category_name;


	// basic constants
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "ann_category";
	private static ResultSetMetaData	rsmd	= null;

	private static final String[] aKeys =	{ "category_id" };

	static
	{
		rsmd = readMetaData(ann_category.class, cRecSource);
		// when you added columns to the database, they will be defined in upper case
		// in the databas metadata. This property in my base object forces the metadata
		// to have them lower case so they will match with the resultset.
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	// use this for loading empty records
	public ann_category()
	{
	}

	// use this to populate from an existing result set
	public ann_category(java.sql.ResultSet rs)
	{
		super(rs);
	}

	// use this for loading single records
	public ann_category(int category_id)
	{
		super(cRecSource, "category_id = " + category_id);
	}

	// use this to get a vector of objects back
	public static Vector getItems()
	{
		return getForCriteria(ann_category.class, cRecSource, null, "category_name", null);
	}

	public static int delete(int category_id) throws SQLException
	{
		return deleteForCriteria(ann_category.class, cRecSource, "category_id = " + category_id, null);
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

}
