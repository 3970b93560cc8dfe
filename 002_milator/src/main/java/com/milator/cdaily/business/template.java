package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class template extends WebBizObj
{

	public template()
	{}

	public template(ResultSet rs)
	{
		super(rs);
	}

	public template(int id)
	{
		super(cRecSource, aKeys[0] + "=" + id);
	}


	/*********************************************************************************
	 * Business Static methods follow
	 ********************************************************************************/
	public static List<template> getItems()
	{
		return listForCriteria(template.class, cRecSource, null, null, null);
	}

	/**
	 * Method delete.
	 * @param iToDel key of the row to delete
	 * @return int number of rows deleted
	 * @throws SQLException
	 */
	public static int delete(int iToDel) throws java.sql.SQLException
	{
		return deleteForCriteria(template.class, cRecSource, aKeys[0] + " = " + iToDel, null);
	}

	/*********************************************************************************
	 * Constants and mandatory static members follow
	 ********************************************************************************/
	private static final boolean bKeyIsAutoIncrement = false;
	private static final String cRecSource = "";
	private static ResultSetMetaData rsmd = null;
	private static final String aKeys[] = {""};

	static
	{
		//Now read the MetaData
		rsmd = readMetaData(template.class, cRecSource);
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

	/**
	 * Method updateOnInsDestination.
	 * @return boolean
	 */
	public boolean updateOnInsDestination()
	{
		return true;
	}

}
