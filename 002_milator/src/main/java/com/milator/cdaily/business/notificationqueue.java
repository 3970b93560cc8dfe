/*
 * Represents queued notification messages tied to a calendar item and controls when and by whom
 * they are processed. update fills in missing timestamps and sets send_now and reminder entries to
 * time zero so they are due at once. It deletes cancelled entries instead of saving them, then
 * records the current time in a class-wide lastEntry guarded by the class lock. getItemsPending
 * and getNextNotificationTime look only at entries that are not in process and whose list is not
 * built, and lockQueueEntry claims one entry with a conditional UPDATE. The calendar item and the
 * operator are loaded lazily and cached per instance.
 */
package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Vector;

public class notificationqueue extends WebBizObj
{
	//db fields
	public int queueentry_id;
  public int cal_item_id;
	public int operator_id;
	public Timestamp entry_time;
	public Timestamp create_time;
	public int entry_type;
	public String description;
	public int send_now;
	public String op_notes;
	public int in_process;			//true if this message is actively being processed.
	public int list_built;
	public SaneDate entry_date;

	/**
	 * Filled by getCalItem and null until its first call.
	 */
	private calitem ci;
	private User uOperator;

	/**
	 * Shared by all instances. While it still holds Long.MIN_VALUE, before any update,
	 * anyEntriesSince returns false for every cmpTime.
	 */
	private static Long lastEntry = Long.MIN_VALUE;

	public static final int TYPE_CHANGE = 0;
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_APPROVED = 2;
	public static final int TYPE_REMINDER = 3;
	public static final int TYPE_CANCELLED = 4;
	public static final int TYPE_INVITE = 5;

	public static final String[] TYPE_LABELS = {"Change","Delete","Approved","Reminder","Cancelled"};

	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "notificationqueue";
	private static ResultSetMetaData rsmd = null;
	private static final String[] aKeys = { "queueentry_id" };

	static
	{
		rsmd = readMetaData(notificationqueue.class,cRecSource);
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}

	public notificationqueue()
	{
    super();
		// A new entry gets the current time and a list_built of 0; create_time stays null until
		// update fills it.
		entry_date = new SaneDate(WebApp.getTimeZone(),Locale.getDefault());
		entry_time = new Timestamp(System.currentTimeMillis());
		list_built=0;
	}

	public notificationqueue(ResultSet rs)
	{
		super(rs);
	}

	public notificationqueue(int queueId)
	{
		// Loads the entry with this queueentry_id through the inherited constructor.
		super(cRecSource,"queueentry_id="+queueId);
	}

	public calitem getCalItem()
	{
		// The item is cached after the first call, so a later change to cal_item_id does not
		// reload it.
		if (ci==null)
		{
			ci = new calitem(cal_item_id);
			// Only one level is followed: the parent is returned even if it has a parent of its
			// own.
			if (ci.parent_item > 0)	//use the parent item when this one has a parent
				ci = new calitem(ci.parent_item);
		}
		return ci;
	}

	public User getOperator()
	{
		if (uOperator==null)
			uOperator = new User(operator_id);

		return uOperator;
	}

	public boolean update() throws SQLException
	{
		//update this in memory.
		if (entry_time==null) entry_time = new Timestamp(System.currentTimeMillis());
		// create_time is set only when it is still null, so an entry that is saved again keeps its
		// original creation time.
		if (create_time==null) create_time = new Timestamp(System.currentTimeMillis());

		// Time zero is earlier than any cutoff in getItemsPending and sorts first by entry_time,
		// so these entries are picked without waiting for the queue delay.
		if (send_now!=0 || entry_type == TYPE_REMINDER)
			entry_time = new Timestamp(0l);

		if (entry_type==TYPE_CANCELLED)
			delete(queueentry_id);
		else
		  super.update();

		// This also runs after a cancelled entry is deleted, so anyEntriesSince reports deletions
		// as well as saves.
		updateLastEntry(System.currentTimeMillis());

		return true;
	}
	
	private static void updateLastEntry(long newTS)
	{
		// lastEntry is written under the same class lock that anyEntriesSince reads it under, so
		// readers see the newest value.
		synchronized(notificationqueue.class)
		{
			lastEntry = newTS;
		}
	}

	/**
	 * return timestamp indicating when next message should be processed.
	 */
	public static long getNextNotificationTime()
	{
		MHdbConn mydb = null;
		// The value stays Long.MAX_VALUE when no entry qualifies or the query fails, meaning there
		// is no scheduled time.
		long returnVal = Long.MAX_VALUE;
		try
		{
			mydb = WebApp.getConnection();
			Statement st = mydb.cn.createStatement();
			ResultSet rs = st.executeQuery("select min(entry_time) from notificationqueue where in_process=0 and list_built=0 and entry_time is not null");
			if (rs.next())
			{
				Timestamp retTS = rs.getTimestamp(1);
				if (retTS!=null)
					returnVal = retTS.getTime() + (1000*60*60);	//one hour after the earliest entry.
			}
			rs.close();
			st.close();
		}
		catch (SQLException sqe)
			{ WebApp.log("getting next notification time!",sqe);	}
		finally
		{	if (mydb!=null) mydb.freeConnection(); mydb = null; }

		return returnVal;
	}

	public static boolean anyEntriesSince(long cmpTime)
	{
		synchronized(notificationqueue.class)
		{
			return (lastEntry > cmpTime);
		}
	}

	/**
	 * a list of messages that still need action: not in process, list not built,
	 * and either marked send_now or older than the configured queue delay.
	 */
	public static Vector getItemsPending()
	{
		// The cutoff is now minus the NotificationQueueDelay property in ms, one hour by default;
		// at 10:00 with the default, entries made before 09:00 qualify. Results are ordered oldest
		// first.
		Timestamp eTime = new Timestamp(System.currentTimeMillis()-WebApp.getIntProperty("NotificationQueueDelay",1000*60*60));
		return getForCriteria(notificationqueue.class,cRecSource,
				"in_process=0 and list_built=0 and (send_now<>0 or (entry_time<?))",
				"entry_time",new Object[]{eTime});
	}

	public static boolean lockQueueEntry(notificationqueue ntQent)
	{
		boolean ret = false;
		// If no connection is obtained, the method returns false without trying to lock.
		MHdbConn mydb = getDBConn();
		if (mydb!=null)
		{
			try
			{
				//only succeeds if no one else has already claimed the entry.
				String cmd = "UPDATE "+cRecSource+" SET in_process=1 WHERE queueentry_id="+ntQent.queueentry_id+" AND in_process=0";
				PreparedStatement st = mydb.cn.prepareStatement(cmd);
				int x = st.executeUpdate();
				// Exactly one updated row means this caller changed in_process from 0 to 1. Zero
				// rows means another caller already holds the entry or the id does not exist.
				ret = (x==1);
				st.close();
			}
			catch (SQLException sqe)
			{
				WebApp.log("Error locking record!",sqe);
				// After a failed update the connection is rolled back and the method returns
				// false.
				try { mydb.cn.rollback(); }
				catch (SQLException eat) { WebApp.log("Error rolling back!",eat); }
			}
			finally
			{ mydb.freeConnection(); mydb = null; }
		}

		return ret;
	}

	public static notificationqueue getForCalItem(int calitem_id)
	{
		notificationqueue ret = null;
		// Only an entry that is still waiting is returned. If several match, the first one in the
		// returned order is used, and the method returns null when none match.
		Vector v = getForCriteria(notificationqueue.class,cRecSource,
			"cal_item_id="+calitem_id+" and in_process=0 and list_built=0",
			null,null);
		if (v != null && v.size() > 0)
			ret = (notificationqueue)v.elementAt(0);

		return ret;
	}

	public static Vector getItems()
	{
		return getForCriteria(notificationqueue.class,cRecSource,
					null,
					"description", null);
	}

	public static int deleteByCalItem(int cal_item_id) throws SQLException
	{
		// Removes every queue entry for the item, whatever its in_process or list_built state.
		return deleteForCriteria(notificationqueue.class,cRecSource,
		 "cal_item_id = "+cal_item_id,null);
	}

	public static int delete(int queueID) throws SQLException
	{
		return deleteForCriteria(notificationqueue.class,cRecSource,
		 "queueentry_id = "+queueID,null);
	}

	//meta data sets table name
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
