/*
 * Maps one row of the calendar table to an object and holds static queries over calendars, their
 * events (calitem), included child calendars (calcalendar) and the security tokens kept for
 * secured object type 32768. Instances are loaded by id or from a ResultSet and saved through
 * update, which stamps last_edited. Class loading reads column metadata and counts the existing
 * calendars once. After that, update and delete adjust the count in memory rather than querying
 * again. The approval methods combine the tok_Approve and tok_DefaultApproved tokens either into a
 * yes/no answer or into APPR_ bit flags. Integer ids are concatenated into the SQL, while string
 * values go to getForCriteria as bind parameters.
 */
package com.milator.cdaily.business;

import com.MilaTor.DescribedObject;
import com.MilaTor.annotation.BitmaskProperty;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.XmlCalDoc;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Public fields hold the columns of one calendar row. The WebBiz methods at the end report the
 * table name, the cached metadata, the key column and whether that key auto-increments.
 */
public class calendar extends WebBizObj implements IntegerKeyObject, DescribedObject
{
	public int calendar_id;
	public String name;
	public String short_name;
	public String style_sheet;
	public String image_name;
	public String header_file;
	public String footer_file;
	public int default_type;
	public int default_style;
	public java.sql.Timestamp last_edited;
	public String last_edit_by;
	/**
	 * Bits 1, 2, 32 and 64 are independent PREF_ flags. Bits 4, 8 and 16 together hold a three-bit
	 * busy preference, read and written only through getBusyPref and setBusyPref.
	 */
	@BitmaskProperty
	public int prefs;
	public int def_privacy;
	public String long_description;


	/**
	 * Because the key auto-increments, update treats any calendar_id of zero or below as a record
	 * not yet inserted.
	 */
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "calendar";
	/**
	 * Shared by every instance and set once in the static block; getMetaData returns this same
	 * object.
	 */
	private static ResultSetMetaData rsmd = null;
	private static final String[] aKeys = {"calendar_id"};

	//we track our number of calendars outside of the database.
	private static int currentCalendarCount;

	//////////////////////////////////////////
	//Preference flags.
	public static final int PREF_LIMITOVERLAPS = 1;
	public static final int PREF_UNTIMEDCONFLICTS = 2;
	public static final int PREF_DONT_ROLLUPICALRSS = 32;
	public static final int PREF_XML_TABS = 64;

	/**
	 * Equals 28, covering bits 2 to 4, so the busy preference ranges from 0 to 7.
	 */
	private static final int BUSY_PREFMASK = 16 + 8 + 4;
	/**
	 * PREF_KEYS and PREF_VALUES are parallel: the key at index i names the flag at index i. Both
	 * arrays must keep the same order and length, which is three.
	 */
	public static final String[] PREF_KEYS = {"PrefLimitOverlaps", "PrefUntimedConflicts", "DontRollupiCalRSS"};
	public static final int[] PREF_VALUES = {PREF_LIMITOVERLAPS, PREF_UNTIMEDCONFLICTS,
			PREF_DONT_ROLLUPICALRSS};

	/**
	 * The caption arrays run parallel to each other, three entries each.
	 */
	public static final String[] BUSY_CAPTIONS = {"BusyCalendar", "BusyContact", "BusyOwner"};
	public static final String[] BUSY_CAPTION_FORMATS = {"BusyCaptionCalendar", "BusyCaptionContact", "BusyCaptionOwner"};

	////////////////////////
	//  Approval flags
	////////////////////////
	public static final int APPR_APPROVAL_NONE = 0X00;
	/**
	 * These values are separate bits, so getApprovalFlags can OR them together; APPR_APPROVAL_NONE
	 * is the empty set.
	 */
	public static final int APPR_USER_IS_APPROVER = 0X01;
	public static final int APPR_SYSTEM_USES_APPROVALS = 0X02;
	public static final int APPR_USER_DEFAULT_APPROVED = 0X04;
	public static final int APPR_EVENT_IS_PREAPPROVED = 0X08;

	/**
	 * Runs once when the class loads. The metadata is read and its column names forced to lower
	 * case before any rows are fetched. Every calendar row is then loaded only to count it, and
	 * the vector is cleared because only its size is kept. A null result starts the count at zero.
	 */
	static
	{
		rsmd = readMetaData(calendar.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
		Vector v = calendar.getItems();
		if (v == null)
		{
			currentCalendarCount = 0;
		}
		else
		{
			currentCalendarCount = v.size();
			v.clear();
		}
	}


	public calendar()
	{
		super();
	}

	public calendar(ResultSet rs)
	{
		super(rs);
	}

	public calendar(int calendar_id)
	{
		// The id is concatenated into the criteria. calendarExists compares the loaded calendar_id
		// with the requested one to tell whether a row was found.
		super(cRecSource, "calendar_id = " + calendar_id);
	}

	public int getBusyPref()
	{
		// Example: prefs 45 (32+8+4+1) masked with 28 gives 12, and shifting right by 2 returns 3.
		return (prefs & this.BUSY_PREFMASK) >> 2;
	}

	public void setBusyPref(int val)
	{
		// Clears the three busy bits first so that an old value cannot leak into the new one.
		prefs = prefs & (~this.BUSY_PREFMASK);
		// Shifting and then masking keeps only the low three bits of val, and the other flags stay
		// untouched. Example: prefs 45 with val 5 becomes 33 | 20 = 53. A val of 9 stores 1.
		prefs = prefs | ((val << 2) & this.BUSY_PREFMASK);
	}


	public int getKey()
	{
		return calendar_id;
	}

	public int hashCode()
	{
		// hashCode and equals both depend only on calendar_id, so they stay consistent. Two
		// unsaved calendars with the same non-positive id compare equal.
		return calendar_id;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof calendar)) { return false; }
		return calendar_id == ((calendar) o).calendar_id;
	}

   /**
	* Delete the calendar and its security references.
	*
	* @param calendar_id calendar to delete
	* @return number of calendars deleted
	* @throws SQLException
	*/
	public static int delete(int calendar_id) throws SQLException
	{
		// Removes the calendar row, then its security references for type 32768. The in-memory
		// count drops only when exactly one row was deleted. The exception is held and rethrown
		// after the try block. A failure in the row delete skips the security cleanup. Events in
		// calitem are not touched here; move and deleteEvents handle them.
		SQLException ex = null;
		int c = 0;
		try
		{
			//Delete the calendar itself.
			c = deleteForCriteria(calendar.class, cRecSource, "calendar_id = " + calendar_id, null);
			if (c == 1)
			{
				--currentCalendarCount;
			}
			objectsecurity.deleteObjectReferences(32768, calendar_id);
		}
		catch (SQLException e)
		{
			ex = e;
		}
		if (ex != null) { throw ex; }
		return c;
	}

   /**
	* Move all events from one calendar to another.
	*
	* @param calendar_id       original calendar
	* @param new_calendar_id   new calendar
	* @throws SQLException     database error
	*/
	public static void move(int calendar_id, int new_calendar_id) throws SQLException
	{
		// Reassigns every event of one calendar with a single update. On failure the connection is
		// marked suspect. The finally block returns the connection to the pool before the held
		// exception is rethrown.
		MHdbConn conn = WebBizObj.getDBConn();
		SQLException ex = null;
		try
		{
			Statement st = conn.cn.createStatement();
			st.executeUpdate("update calitem set calendar_id=" + new_calendar_id + " where calendar_id=" + calendar_id);
			st.close();
		}
		catch (SQLException e)
		{
			conn.markSuspect();
			ex = e;
		}
		finally
		{
			conn.freeConnection();
		}
		if (ex != null) { throw ex; }
	}

	public String getShortName()
	{

		// Only null falls back to name; an empty short_name is returned as is.
		if (short_name == null) { return name; }
		return short_name;
	}

	public boolean canUserUse(int user_id)
	{
		// Use, Edit and View rights are each a separate token checked for this calendar id under
		// type 32768.
		return vobjectusers.checkPermission(user_id, 32768, calendar_id,
				"tok_Use");
	}

	public boolean canUserEdit(int user_id)
	{
		return vobjectusers.checkPermission(user_id, 32768, calendar_id,
				"tok_Edit");
	}

	/**
	* True if the user may approve or default-approve events on this calendar,
	* or if the calendar has no approvers.
	*
	* @param U user
	* @return whether the user's events are approved automatically
	*/
	public boolean isAutoApprovedFor(User U)
	{
		return isAutoApprovedFor(U, this.calendar_id);
	}

	/**
	* True if the user may approve or default-approve events on the calendar,
	* or if the calendar has no approvers.
	*
	* @param U user
	* @param calId calendar
	* @return whether the user's events are approved automatically
	*/
	public static boolean isAutoApprovedFor(User U, int calId)
	{
		//can the user approve events on this calendar?
		boolean result = U.checkSecurity(32768, calId,
				"tok_Approve") ||
				//or are the user's events approved by default?
				U.checkSecurity(32768, calId, "tok_DefaultApproved");

		//if failed, is there no approver at all?
		if (!result)
		{
			// Reached only when the user holds neither token. Events are then auto-approved only
			// if the calendar has no approvers, and a null list counts as none. Example: a user
			// without tokens on a calendar with two approvers gets false.
			Vector v = User.getUsersWhoAreCalendarApprovers(calId);
			result = v == null || v.isEmpty();
		}

		return result;
	}

	public static int[] getIDsUserHasTokenFor(int user_id, String token)
	{
		return objectsecurity.getIDsUserHasTokenFor(user_id, 32768, token);
	}

	public static Vector getCalendarsUserHasTokenFor(int user_id, String tok)
	{
		// user_id and the type are concatenated, while the token is bound as the single parameter.
		// The result is the calendars the vObjectUsers view lists for this user with that token,
		// ordered by name.
		String sql = "calendar_id in (select secured_obj_id from "
				+ "vObjectUsers" + " where user_id=" + user_id +
				" and  secured_obj_type=" + 32768 +
				" and token=?)";
		return getForCriteria(calendar.class, cRecSource, sql, "name", new Object[]{tok});
	}

	public boolean canUserSeeThis(int user_id)
	{
		return vobjectusers.checkPermission(user_id, 32768, calendar_id, "tok_View");
	}

	public String toString()
	{
		return name;
	}


	public boolean update() throws SQLException
	{
		// Checked before the save so the decision reflects whether the record was new when update
		// was called. last_edited is stamped even if the save then fails.
		boolean newRec = (calendar_id <= 0);
		last_edited = new java.sql.Timestamp(System.currentTimeMillis());
		boolean result = super.update();
		if (result && newRec)
		{
			// Incremented only for a successful insert of a new record; saving an existing
			// calendar leaves the count alone.
			++currentCalendarCount;
		}
		return result;
	}

	public static int getCurrentCalendarCount()
	{
		// Returns the load-time count as changed since by update and delete in this process,
		// without querying the database.
		return currentCalendarCount;
	}

	public static int getUsedCalendarCount()
	{
		// Counts distinct calendars that have at least one event. Returns zero when no connection
		// is available or when the query fails; the failure is logged.
		int wCount = 0;
		MHdbConn conn = getDBConn();
		if (conn != null)
		{
			try
			{
				Statement st = conn.cn.createStatement();
				ResultSet rs = st.executeQuery("select count(distinct calendar_id) from calitem");
				if (rs.next())
				{
					wCount = rs.getInt(1);
				}
				rs.close();
				st.close();
			}
			catch (SQLException e)
			{
				WebApp.log("calendar.getUsedCalendarCount()", e);
			}
			finally
			{
				conn.freeConnection();
			}
		}
		return wCount;
	}


	public static boolean calendarExists(int calendar_id)
	{
		// Loads the full row just to test whether it exists.
		calendar c = new calendar(calendar_id);
		return c.calendar_id == calendar_id;
	}

   /**
	* Used to pull reference for a desired calendar
	*
	* @param name calendar name
	* @return matching calendar.
	*/
	public static calendar getByName(String name)
	{
		// Returns null both when no calendar has the name and when several do, so names must be
		// unique for a lookup to succeed.
		Vector v = getForCriteria(calendar.class, cRecSource, "name=?", null, new Object[]{name});
		if (v.size() == 1)
		{
			return (calendar) v.get(0);
		}

		return null;
	}

   /**
	* @param user_id user
	* @return calendars the user can view
	*/
	public static Vector getItemsUserCanSee(int user_id)
	{
		// Selects calendars where the vObjectUsers view grants this user tok_View on type 32768,
		// ordered by name.
		StringBuilder sb = new StringBuilder(256);

		sb.append("calendar_id in (select secured_obj_id from vObjectUsers where ");
		sb.append(" User_ID=").append(user_id);
		sb.append(" AND SECURED_OBJ_TYPE=").append(32768).append(" AND TOKEN=?)");
		return getForCriteria(calendar.class, cRecSource, sb.toString(), "name", new Object[]{"tok_View"});
	}

   /**
	* @param user_id user the calendars would be shared with
	* @param manager_id user managing the calendars
	* @return calendars that the manager manages that the user does not have yet.
	*/
	public static Vector getCalendarsUserCouldHave(int user_id, int manager_id)
	{
		// The first subquery drops calendars where the user already holds any token. The second
		// keeps only calendars on which the manager holds tok_ManageSecurity.
		String sql = "calendar_id not in (select secured_obj_id from " + "vObjectUsers"
				+ " where " + "user_id" + "=" + user_id + " and " +
				"secured_obj_type" + "=" + 32768 +
				") AND Calendar_ID IN (select secured_obj_id from " + "vObjectUsers"
				+ " where User_ID=" + manager_id + " and secured_obj_type=" + 32768 +
				" and token=?)";

		return getForCriteria(calendar.class, cRecSource, sql, "name",
				new Object[]{"tok_ManageSecurity"});
	}

   /**
	* Deletes all events of a calendar.
	*
	* @throws SQLException
	*/
	public static void deleteEvents(int calendar_id) throws SQLException
	{
		// Follows the same connection pattern as move: mark suspect on failure, always free the
		// connection, then rethrow.
		MHdbConn conn = getDBConn();
		 SQLException ex = null;
		try
		{
			Statement st = conn.cn.createStatement();
			st.executeUpdate("delete from calitem where calendar_id=" + calendar_id);
			st.close();
		}
		catch (SQLException e)
		{
			conn.markSuspect();
			ex = e;
		}
		finally
		{
			conn.freeConnection();
		}
		if (ex != null) { throw ex; }
	}

	public Vector getCalItems()
	{
		return calitem.getItemsForCalendar(calendar_id);
	}

	public Vector getCalItems(Boolean bApprovedOnly)
	{
		// The Boolean is passed straight to calitem; getCalItemsNoRollup passes null and
		// getApprovedCalItems passes TRUE.
		return calitem.getItemsForCalendar(calendar_id, bApprovedOnly);
	}

	public Vector getCalItemsNoRollup()
	{
		return calitem.getItemsForCalendar(calendar_id, null, true);
	}

	public Vector getApprovedCalItems()
	{
		return calitem.getItemsForCalendar(calendar_id, Boolean.TRUE);
	}

	public Vector getCalItemsPendingApproval()
	{
		// Both branches ask calitem for unapproved items. Only the third argument changes with the
		// ALACARTE_ROLLUP feature: false when the feature is enabled, true when it is disabled.
		return WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)
			? calitem.getItemsForCalendar(calendar_id, Boolean.FALSE, false)
			: calitem.getItemsForCalendar(calendar_id, Boolean.FALSE, true);
	}

	//////////////////////////////////////////////////////
	//Custom Tabs work..
	//////////////////////////////////////////////////////

	public java.util.List<caltabs> getTabs()
	{
		return caltabs.getItemsForCalendar(calendar_id);
	}

   /**
	* Scans all tabs and collects field definitions.
	*
	* @param bPublishedOnly returns only published fields.
	* @return collection of fields indexed by their names.
	*/
	public Map<String, String> getCustomFields(boolean bPublishedOnly)
	{
		// TreeMap keeps field names sorted. Tabs are scanned in the order getTabs returns them,
		// and on a duplicate name the first tab's caption wins. Without bPublishedOnly every field
		// is taken through getFields(null).
		Map<String, String> tabFields = new TreeMap<String, String>();
		for (caltabs tab : getTabs())
		{
			XMLInputTab custTab = new XMLInputTab(tab.xml_doc);
			java.util.List<Node> fields = bPublishedOnly ? custTab.getPublishedFields() : custTab.getFields(null);
			for (Node field : fields)
			{
				String sName = XMLBase.getElementText(field, "Name");
				if (!tabFields.containsKey(sName))
				{
					tabFields.put(sName, XMLBase.getElementText(field, "Caption"));
				}
			}
		}
		return tabFields;
	}


	/**
	* Get tab information for this calendar
	*
	* @param tabnumber Tab #1, 2 ...
	* @return records.
	*/
	public caltabs getTabByNumber(int tabnumber)
	{
		caltabs foundTab = null;

		java.util.List ourTabs = getTabs();
		// Tab numbers are 1-based: with three tabs, number 3 reads index 2. Zero, negative or
		// too-large numbers, or a null tab list, throw IllegalArgumentException, so this never
		// returns null.
		if (ourTabs != null && tabnumber > 0 && tabnumber <= ourTabs.size())
		{
			foundTab = (caltabs) ourTabs.get(tabnumber - 1);
		}
		else { throw new IllegalArgumentException("Invalid Tab number specified!"); }
		return foundTab;
	}

	public XmlCalDoc getXmlDocument(int startJulianInt, int endJulianInt, String sBaseURL, String sTZ,
									int colorsToRender, CalendarItemFormatter formatter)
	{
		// Loads every event of this calendar, with no approval filter. CalHelper then groups them
		// into per-day vectors across the Julian day range, using the formatter's locale.
		Vector vItems = getCalItems();
		SaneDate dStart = new SaneDate(startJulianInt);
		Vector[] days = null;
		if (vItems.size() > 0)
		{
			// Left null when the calendar has no events, so XmlCalDoc receives null days rather
			// than empty ones.
			days =
					CalHelper.getDayVector(dStart, new SaneDate(endJulianInt), vItems, sTZ,
							formatter.getLocale());
		}
		return new XmlCalDoc(sBaseURL, days, dStart, sTZ, colorsToRender, formatter);
	}

	/**
	 * Retrieve a calendar including all included calendars
	 *
	 * @param calendar_id parent
	 * @return all calendars for this parent including this one
	 */
	public static Vector getCalendarAndChildren(int calendar_id)
	{
		// Returns the parent plus its direct children only; nested inclusions are not followed.
		String sql = "calendar_id=" + calendar_id
				+ " or calendar_id in (select child_id from calcalendar where calendar_id=" + calendar_id + ")";
		return getForCriteria(calendar.class, cRecSource, sql, null, null);
	}

	/**
	 * Retrieve a list of included calendars according to the calendar display settings.
	 *
	 * @param calendar_id   parent
	 * @param display_opts  options
	 * @return  calendars that match.
	 */
	public static Vector getIncludedCalendars(int calendar_id, int display_opts)
	{
		// Keeps only the children whose link has exactly this display_opts value.
		return getForCriteria(calendar.class, cRecSource,
				"calendar_id in (select child_id from calcalendar where calendar_id=" + calendar_id +
						" AND display_opts=" + display_opts + ")"
				, "name", null);
	}

	public static Vector getIncludedCalendars(int calendar_id)
	{
		return getForCriteria(calendar.class, cRecSource,
				"calendar_id in (select child_id from calcalendar where calendar_id=" + calendar_id + ")"
				, "name", null);
	}

	public static Vector getUserCalendarsNotIncluded(int wUserId, int calAlreadyIncluded)
	{
		// Excludes the parent itself and calendars it already includes. Keeps only those on which
		// the user holds tok_Include.
		String sql = "calendar_id<>" + calAlreadyIncluded +
				" AND calendar_id in (select secured_obj_id from " + "vObjectUsers"
				+ " where user_id=" + wUserId + " and secured_obj_type=" + 32768 +
				" and token=?)"
				+ " and calendar_id not in (select child_id from calcalendar where calendar_id=" +
				calAlreadyIncluded + ")";

		return getForCriteria(calendar.class, cRecSource, sql, "name", new Object[]{"tok_Include"});
	}

	public static boolean isThisAnIncludedCalendar(int calendar_id, int child_id)
	{
		boolean result = false;
		Vector v = getForCriteria(calendar.class, cRecSource,
				"calendar_id in (select child_id from calcalendar where calendar_id=" +
						calendar_id + " and child_id=" + child_id + ")", null, null);
		// True only when exactly one child calendar matches.
		if (v != null && v.size() == 1) { result = true; }
		return result;
	}

	public Vector getApprovers()
	{
		return User.getUsersWhoAreCalendarApprovers(calendar_id);
	}

	public String getObjectDescription()
	{
		return long_description;
	}

	/**
	 * Marks as approved the events in calitem and calitem_calendar whose calendar has no
	 * tok_Approve holder at all. On error a rollback is attempted, both problems are logged, and
	 * the exception is rethrown after the connection is freed.
	 */
	public static boolean repairApprovalFlags() throws SQLException
	{
		Statement st;
		MHdbConn conn = null;
		SQLException ex = null;
		int ccount = 0;
		try
		{
			conn = getDBConn();
			st = conn.cn.createStatement();
			ccount = st.executeUpdate("update calitem set approved=1 where approved=0 and not exists " +
					"(select * from objectsecurity where secured_obj_id=calitem.calendar_id and " +
					"secured_obj_type=32768 and token='tok_Approve')");
			ccount += st.executeUpdate("update calitem_calendar set approved_state=1 where approved_state=0" +
					" and not exists (select * from objectsecurity where secured_obj_id=calitem_calendar.calendar_id and " +
					"secured_obj_type=32768 and token='tok_Approve')");
			st.close();
		}
		catch (SQLException e)
		{
			try
			{
				conn.cn.rollback();
			}
			catch (SQLException sqlException)
			{
				WebApp.log("Rolling back problem", sqlException);
			}
			WebApp.log("Repairing approver flags!", e);
			ex = e;
		}
		finally
		{
			if (conn != null) { conn.freeConnection(); }
		}

		if (ex != null) { throw ex; }
		// The two update counts are summed. The method returns true only when more than one row
		// changed, so repairing a single row returns false.
		return ccount > 1;
	}

	public static boolean doesCalendarContain(int calendar_id, int child_id)
	{
		// Checks only a direct calcalendar link. A query error is logged and reported as false.
		boolean ret = false;
		MHdbConn conn = null;
		try
		{
			conn = getDBConn();
			Statement st = conn.cn.createStatement();
			ResultSet rs = st.executeQuery("select * from calcalendar where calendar_id=" +
					calendar_id + " and child_id=" + child_id);
			if (rs.next()) { ret = true; }
			rs.close();
			st.close();
		}
		catch (SQLException e)
		{
			WebApp.log("doesCalendarContain()!", e);
		}
		finally
		{
			if (conn != null) { conn.freeConnection(); }
		}
		return ret;
	}

	//////////////////////////////////////
	//  Calendars on which the user may approve events.
	//////////////////////////////////////
	static Vector getItemsApprovedByUser(int user_id)
	{
		// Calendars on which this user holds tok_Approve, ordered by name.
		String sql = "calendar_id in (select secured_obj_id from " + "vObjectUsers" +
				" where secured_obj_type=" + 32768 + " and user_id=" +
				user_id + " and token=?)";
		return getForCriteria(calendar.class, cRecSource, sql, "name", new Object[]{"tok_Approve"});
	}


	public static Vector getCalendarsIncludedIn(int child_id)
	{
		// Reverses getIncludedCalendars: returns the parents that include child_id.
		return getForCriteria(calendar.class, cRecSource,
				"calendar_id in (select calendar_id from calcalendar where child_id=" + child_id + ")"
				, "name", null);

	}

	public static Vector getItems()
	{
		// Null criteria selects every calendar, ordered by name; the static block uses this to
		// count them.
		return getForCriteria(calendar.class, cRecSource, null, "name", null);
	}

	/**
	 * When nobody holds tok_Approve on this calendar, the method returns only
	 * APPR_EVENT_IS_PREAPPROVED (8), without APPR_SYSTEM_USES_APPROVALS. Otherwise the flags start
	 * at 2 and gain bits from the user's tokens.
	 */
	public int getApprovalFlags(User U)
	{
		//does somebody have the permission to approve events on this calendar?
		if (objectsecurity.doesSomeoneHaveToken(32768, calendar_id,
				"tok_Approve"))
		{
			//System supports approvals
			int nFlags = APPR_SYSTEM_USES_APPROVALS;

			//Does user have permission to approve events on this calendar?
			if (U.checkSecurity(32768, calendar_id, "tok_Approve"))
			{ nFlags = nFlags | APPR_USER_IS_APPROVER; }

			//are the events the user posts approved by default?
			if (U.checkSecurity(32768, calendar_id,
					"tok_DefaultApproved"))
			{ nFlags = nFlags | APPR_USER_DEFAULT_APPROVED; }

			//post auto-approve.
			if ((nFlags & (APPR_USER_IS_APPROVER | APPR_USER_DEFAULT_APPROVED)) > 0)
			{ nFlags = nFlags | APPR_EVENT_IS_PREAPPROVED; }

			// Example: an approver exists and the user holds only tok_DefaultApproved, so 2 | 4 =
			// 6, and the pre-approved bit makes it 14. A user with neither token gets 2.
			return nFlags;
		}
		else
		{ return APPR_EVENT_IS_PREAPPROVED; }
	}

	/////////////////////////////////
	//WebBiz
	////////////////////////////////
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
		// Returns a copy so that callers cannot change the shared key array.
		return Arrays.copyOf(aKeys, aKeys.length);
	}

	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
