package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBBizObj;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

/**
 * <p>Title: WebBizObj</p>
 * <p>Description: just an intermediate class that can be used with the web to handle getting at the ConnectionPool</p>
 */

public class WebBizObj extends BaseDBBizObj
{
	public WebBizObj()
	{
	}
	public WebBizObj(java.sql.ResultSet rs)
	{
		super(rs);
	}
	public WebBizObj(String sSource, String sClause)
	{
		super(sSource, sClause);
	}

	
	public static MHdbConn getDBConn()
	{
		return WebApp.getConnection();
	}
} // end class
