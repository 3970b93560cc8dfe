package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class calcalendar extends WebBizObj
{

	public int calendar_id;
	public int child_id;
	public int display_opts;
	//non-database items rolled up by the view.
	public String parent_name;
	public String child_name;

	//////////////////////////////////////////
	//Final Attributes.
	public static final int DISPLAY_NORMAL = 0;
	public static final int DISPLAY_SOURCE = 1;
	public static final int DISPLAY_NOTINCLUDED = -1;

	/**
	 * Array parallels DISPLAY_OPTIONS
	 */
	public static final int[] DISPLAY_VALUES = {DISPLAY_NORMAL, DISPLAY_SOURCE, DISPLAY_NOTINCLUDED};
	public static final String[] DISPLAY_OPTIONS = {"IncludeNormal", "IncludeSourceName", "IncludeNot"};

	private static final boolean bKeyIsAutoIncrement = false;
	private static final String cRecSource = "vCalCalendar";
	private static final String cInsertDest = "calcalendar";
	private static ResultSetMetaData rsmd = null;
	private static final String[] aKeys = {"calendar_id", "child_id"};

	static
	{
		rsmd = readMetaData(calcalendar.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	public calcalendar()
	{
	}

	public calcalendar(ResultSet rs)
	{
		super(rs);
	}

	public calcalendar(int calendar_id, int child_id)
	{
		super(cRecSource, "calendar_id = " + calendar_id
		      + " AND child_id = " + child_id);
	}

	/**
	 * Determines if a child is part of any calendar in a set of parents (note visibility is not checked).
	 *
	 * @param child_id child calendar
	 * @param alist    parents.
	 */
	public static boolean isChildInSetOfParents(int child_id, Set alist)
	{
		boolean bIsChildOfParent = false;
		if (!alist.isEmpty())
		{
			StringBuffer sql = new StringBuffer(512);
			sql.append("select min(calendar_id) as mincal from ").append(cRecSource).
					append(" where child_id=").append(child_id)
					.append(" and calendar_id in (");
			for (Iterator i = alist.iterator(); i.hasNext();)
			{
				sql.append(i.next()).append(',');
			}

			sql.setLength(sql.length() - 1); //remove trailing ','
			sql.append(')');
			MHdbConn conn = null;
			try
			{
				conn = getDBConn();
				Statement st = conn.cn.createStatement();
				ResultSet rs = st.executeQuery(sql.toString());
				if (rs.next())
				{
					//the aggregate always yields a row; it is null when nothing matched
					rs.getInt(1);
					bIsChildOfParent = !rs.wasNull();
				}
				rs.close();
				st.close();
			}
			catch (SQLException se)
			{
				WebApp.log("isChildInSetOfParents()!", se);
			}
			finally
			{
				if (conn != null) { conn.freeConnection(); }
			}

		}
		return bIsChildOfParent;
	}

	/**
	 * gets entries for calendars that include this one by finding rows in the vcalcalendar view
	 * where the child id is our calendar_id.
	 */
	public static Vector getItemsIncludingThisChild(int child_id)
	{
		return WebBizObj.getForCriteria(calcalendar.class, cRecSource, "child_id=" + child_id, "parent_name", null);
	}

	public static int[] getIDsIncludingThisChild(int calendar_id)
	{
		Vector v = getItemsIncludingThisChild(calendar_id);
		int[] arry = new int[v.size()];
		//copy the parent ids, then sort them.
		for (int i = 0; i < arry.length; i++)
		{
			calcalendar cc = (calcalendar) v.get(i);
			arry[i] = cc.calendar_id;
		}
		Arrays.sort(arry);
		return arry;
	}

	public static Vector getItemsForCalendar(int child_id)
	{
		return WebBizObj.getForCriteria(calcalendar.class, cRecSource, "calendar_id=" + child_id,
				"parent_name,child_name", null);
	}

	public static Vector getItems()
	{
		return WebBizObj.getForCriteria(calcalendar.class, cRecSource, null, "parent_name,child_name", null);
	}

	/**
	 * Removes every inclusion entry of a parent calendar.
	 */
	public static int deleteForParent(int calendar_id) throws SQLException
	{
		return deleteForCriteria(calcalendar.class, cInsertDest, "calendar_id = " + calendar_id, null);
	}

	public static int delete(int calendar_id, int child_id) throws SQLException
	{
		return deleteForCriteria(calcalendar.class, cInsertDest,
				"calendar_id = " + calendar_id + " AND child_id = " + child_id, null);
	}

	public String getInsertDestination()
	{
		return cInsertDest;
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

	/**
	 * unfortunately, update and insert are on different tables.
	 */
	public boolean updateOnInsDestination()
	{
		return true;
	}

}
