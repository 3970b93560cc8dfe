package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

/** This class represents one record in the CALTABS table */
@SuppressWarnings("serial")
public class caltabs extends WebBizObj
{
	/** Part of the primary key */
	public int xmldoc_id;

	/** Part of the primary key */
	public int calendar_id;

	public int tab_order;
	
	/** The XML document for the tab to appear on the calendar **/
	public String xml_doc;
	
	/** Create an empty object */
	public caltabs()
	{
	}

	/** Read the data from the database for the record represented by the Result Set */
	public caltabs(ResultSet ars)
	{
		super(ars);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof caltabs))
		{
			return false;
		}
		
		return this.xmldoc_id == ((caltabs) other).xmldoc_id && this.calendar_id == ((caltabs) other).calendar_id;
	}
	
	@Override
	public int hashCode()
	{
		return xml_doc == null ? this.xmldoc_id ^ this.calendar_id : this.xml_doc.hashCode();
	}
	
	/** Create an object from the database for the specified IDs */
	public caltabs(int acalendar_id, int axmldoc_id)
	{
		super(cRecSource, "calendar_id=" + acalendar_id + " AND xmldoc_id=" + axmldoc_id);
	}

	@SuppressWarnings("unchecked")
	public static Vector getItems()
	{
		return getForCriteria(caltabs.class, cRecSource, null, null, null);
	}

	/** Delete the record with the specified keys from the database */
	public static int delete(int acalendar_id, int axmldoc_id) throws SQLException
	{
		return deleteForCriteria(caltabs.class, cInsertDest, "calendar_id = " + acalendar_id + " AND xmldoc_id=" + axmldoc_id, null);
	}

	/** Delete the records for the specified calendar from the database */
	public static int deleteForCalendar(int acalendar_id) throws SQLException
	{
		return deleteForCriteria(caltabs.class, cInsertDest, "calendar_id = " + acalendar_id, null);
	}

	@SuppressWarnings("unchecked")
	public static List<caltabs> getItemsForCalendar(int calendarId)
	{
		List<caltabs> allTabs = listForCriteria(caltabs.class, cRecSource, "calendar_id="+calendarId, "tab_order",
				null);
		return allTabs;
	}


	@SuppressWarnings("unchecked")
	public static List<caltabs> getItemsForDocument(int xmlDocId)
	{
		return listForCriteria(caltabs.class, cRecSource, "xmldoc_id=" + xmlDocId, null,
				null);
	}
	
	
	@SuppressWarnings("unchecked")
	public static caltabs getTabForCalendar(int calendarId, int tabOrder)
	{
		Vector allTabs = getForCriteria(caltabs.class, cRecSource, "calendar_id="+calendarId + " AND tab_order=" + tabOrder, null,
				null);
		return allTabs != null && allTabs.size() == 1 ? (caltabs) allTabs.get(0) : null;
	}
	

	// checks whether any tab row references an XML document
	public static boolean linkedTabsExist()
	{
		boolean bExist = false;

		MHdbConn dbc = getDBConn();
        Statement stmt;
        try
        {
	        stmt = dbc.cn.createStatement();
	        ResultSet checkRS = stmt.executeQuery("select max(xmldoc_id) as maxdoc from caltabs");
	        if (checkRS.next())
	        {
	        	bExist = checkRS.getInt(1) > 0;
	        }

	        checkRS.close();
	        stmt.close();
        } catch (SQLException e)
        {
        	WebApp.log("Getting tab existence.", e);
        }

		dbc.freeConnection();

		return bExist;
	}

	private static final boolean bKeyIsAutoIncrement = false;

	private static final String cRecSource = "vCalTabs";

	private static final String cInsertDest = "caltabs";

	public String getInsertDestination()
	{
		return cInsertDest;
	}

	public String getRecSource()
	{
		return cRecSource;
	};

	private static ResultSetMetaData rsmd = null;

	static
	{
		rsmd = readMetaData(caltabs.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	};

	private static final String[] aKeys =
	{ "calendar_id", "xmldoc_id" };

	@Override
	public String[] getKeys()
	{
		return aKeys;
	};

	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	};

	public boolean updateOnInsDestination()
	{
		return true;
	}
}
