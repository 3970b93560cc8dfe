package com.milator.cdaily.support.threads;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.notuserqueue;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class processes the notification queue items and creates entries in
 * notuserqueue - including entries for anything matched by the notification filters.
 * This class does NOT send things out - just builds the list.
 */
public class NQThread
        implements Runnable, WorkerThread
{
	private static final long THREAD_INTERVAL = 1000 * 60;              //1 minute
	private static final boolean DEBUG = false;
	private static final int PROCESS_RECS = 64;

	private long nextRun, lastRun;
	private Thread th;

	public NQThread()
	{
		synchronized (this)
		{
			th = null;
			lastRun = Long.MIN_VALUE;
		}

		nextRun = System.currentTimeMillis() + (1000 * 60 * 5);  //nothing for 5 minutes

		if (WebApp.isHosted())
			nextRun += (1000 * 60 * 30 * Math.random());   //up to 30 additional minutes
	}

	public boolean shouldRun()
	{
		long lr;
		synchronized (this) {lr = lastRun;}
		return !isRunning()
				&& (System.currentTimeMillis() >= nextRun
				|| notificationqueue.anyEntriesSince(lr));
	}

	public boolean isRunning()
	{
		synchronized (this) {return th != null && th.isAlive();}
	}

	public void interrupt()
	{
		synchronized (this)
		{
			if (th != null && th.isAlive()) th.interrupt();
		}
	}

	private boolean isInterrupted()
	{
		synchronized (this)
		{
			//we're interrupted if th is null because that means isRunning
			//returns false and we need this thread to exit
			return th == null || th.isInterrupted();
		}
	}

	public void run()
	{
		long tStart;

		synchronized (this)
		{
			th = Thread.currentThread();
			tStart = System.currentTimeMillis();
		}

		processQueueEntries();

		nextRun = notificationqueue.getNextNotificationTime();

		synchronized (this)
		{
			lastRun = tStart;
			th = null;
		}

	}

	private void processQueueEntries()
	{
		//get a list
		Vector v = notificationqueue.getItemsPending();
		Vector<notificationfilter> vLibFilters = null;

		if (v == null) return;

		int nTot = v.size();

		for (int i = 0; !isInterrupted() && i < nTot; i++)
		{
			boolean success = false;

			//for now - single thread :-) (may need to fix that.. hmm)

			notificationqueue nq = (notificationqueue) v.elementAt(i);

			if (notificationqueue.lockQueueEntry(nq))
			{
				//based on the entry type, process accordingly to build list
				switch (nq.entry_type)
				{
					case 0:
					case 1:

						//optionally also check the item against the notification filters
						boolean bCheckFilters = WebApp.getBooleanProperty("ReNotifyOnChange");

						if (bCheckFilters && vLibFilters == null)
							vLibFilters = notificationfilter.getItems();

						success = processChangeNotification(nq, bCheckFilters ? vLibFilters : null);
						break;

					case 2:

						//build filters if needed
						if (vLibFilters == null)
							vLibFilters = notificationfilter.getItems();

						success = processApprovalNotification(nq, vLibFilters, null);
						break;

					case 4:
						//nothing to build for these entries
						success = false;
						break;

					case 5:
						//processes the notificationqueue to generate userqueue for invite
						success = processInviteNotification(nq);
						break;

					default:
						WebApp.log("NQThread.processQueueEntries()",
								new IllegalStateException("Unknown or invalid value for notificationqueue.entry_type! Value=[" + nq.entry_type + "]"));
						success = true;   //forget about it!
						break;
				}
				//mark the list as built only when processing succeeded
				if (success)
				{
					try
					{
						nq.list_built = 1;
						nq.update();
					}
					catch (SQLException sqle)
					{
						WebApp.log("Error setting ListBuilt flag!!", sqle);
					}
				}
			}
		}
	}

	private boolean processInviteNotification(notificationqueue nq)
	{
		notificationuser u = notificationuser.getByUser(nq.operator_id);
		notificationfilter f = notificationfilter.getInviteForEvent(nq.cal_item_id, u.n_user_id);
		if (f == null)
		{
			WebApp.log("Some sort of logic error. notificationfilter not found for invite. " +
					"cal_item_id=" + nq.cal_item_id + " operator (n_user_id) id=" + u.n_user_id);
			return false;
		}
		calitem ci = nq.getCalItem();
		List<notificationothers> lOthers = notificationothers.getItemsForEntry(f.n_user_id,
				32778, f.filter_id);
		Set<notificationuser> sTo = resolveOthersToNUsers(lOthers);

		//items of record type 3 take effect on their starting date, everything else today
		SaneDate effective = ci.rec_type == 3 ?
				ci.starting_date : new SaneDate(WebApp.getTimeZone(), null);

		Set<notuserqueue> qs = new HashSet<notuserqueue>();

		for (notificationuser notifyUser : sTo)
		{
			notuserqueue nuq = new notuserqueue();
			nuq.n_user_id = notifyUser.n_user_id;
			nuq.ref_type = 1;
			nuq.ref_id = f.filter_id;
			nuq.effective_date = effective;

			qs.add(nuq);

			//save in batches
			if (qs.size() > PROCESS_RECS)
			{
				addUserQueueItems(nq, qs);
				qs.clear();
				Thread.yield();
			}
		}
		addUserQueueItems(nq, qs);

		return !lOthers.isEmpty();
	}


	/**
	 * given a list of notificationother items (i.e., from a specific by entity ID basis), return
	 * a set of notificationuser items that are the resolved users. Users of a group are
	 * expanded individually.
	 *
	 * @param c the notificationothers entries to resolve
	 * @return the resolved notification users
	 */
	protected static Set<notificationuser> resolveOthersToNUsers(Collection<notificationothers> c)
	{
		Set<notificationuser> results = new HashSet<notificationuser>();

		for (notificationothers curOther : c)
		{
			switch (curOther.entity_type)
			{
				case 32773:
					//only add the user if the lookup found the matching user
					notificationuser user = notificationuser.getByUser(curOther.entity_id);
					if (user.user_id == curOther.entity_id) results.add(user);
					break;

				case 32774:
					//expand via groups object and get all the users in the group
					groups g = new groups(curOther.entity_id);

					Vector vu = g.getUsers();
					int numUsers = vu.size();

					for (int i = 0; i < numUsers; i++)
					{
						groupusers gu = (groupusers) vu.elementAt(i);
						//find the user... only if the lookup matched
						notificationuser u = notificationuser.getByUser(gu.user_id);
						if (u.user_id == gu.user_id) results.add(u);
					}
					break;

				case 32779:
					//should be a good external user
					notificationuser external = new notificationuser(curOther.entity_id);
					if (external.n_user_id == curOther.entity_id) results.add(external);
					break;

				default:
					throw new IllegalStateException("Unknown Entity Type: " + curOther.entity_type +
							" Entity ID=" + curOther.entity_id + " Entry ID=" + curOther.entry_id +
							" Type ID=" + curOther.type_id + " N_User_ID=" + curOther.n_user_id);
			}
		}
		return (results);
	}

	//this is a somewhat simple minded approach to this processing
	//may need to change up as we go along...
	private static boolean processApprovalNotification(notificationqueue nq,
	                                                   List<notificationfilter> vLibFilters, Set<notuserqueue> sPending)
	{
		boolean success = true;
		boolean bSavePending = false;

		boolean featEnable = WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS);

		Map mCFVCache = null;
		Map mCFVCacheExt = null;

		if (featEnable)
		{
			mCFVCache = new HashMap();
			mCFVCacheExt = new HashMap();
		}

		Set<Integer> zMatches = new HashSet<Integer>();

		Map<Integer, notificationuser> mNotifyUsers = new HashMap<Integer, notificationuser>();

		calitem event = nq.getCalItem();

		//everything created now gets the same effective date
		SaneDate effectiveDate = new SaneDate(WebApp.getTimeZone(), null);

		if (sPending == null)
		{
			bSavePending = true;
			sPending = new HashSet<notuserqueue>(256);
		}

		for (notificationfilter curFilter : vLibFilters)
		{
			Integer nUserID = curFilter.n_user_id;

			if (zMatches.contains(nUserID)) continue;

			//get the notification user; may be cached already
			notificationuser notifyUser = mNotifyUsers.get(nUserID);
			if (notifyUser == null)
			{
				//not cached -- new up an object
				notifyUser = new notificationuser(curFilter.n_user_id);
				mNotifyUsers.put(nUserID, notifyUser);
			}

			if (featEnable)
				curFilter.setCustomFieldsCache(
						notifyUser.user_id == null ? mCFVCacheExt : mCFVCache);

			boolean hit = curFilter.checkItemForHit(event, notifyUser);

			if (hit)
			{
				//resolve attached others; make sure user is in the list at the end...
				Set<notificationuser> users =
						resolveOthersToNUsers(notificationothers.getItemsForEntry(
								curFilter.n_user_id, 32778,
								curFilter.filter_id));

				//add my user to the list of users as well (we'll make sure it is not dup)
				users.add(notifyUser);

				for (notificationuser user : users)
				{
					if (!zMatches.contains(user.n_user_id))
					{
						zMatches.add(user.n_user_id);

						notuserqueue data = new notuserqueue();
						data.ref_type = 1;
						data.ref_id = curFilter.filter_id;
						data.n_user_id = user.n_user_id;
						data.effective_date = effectiveDate;
						data.queueentry_id = nq.queueentry_id;
						sPending.add(data);
					}
				}
				if (sPending.size() >= PROCESS_RECS && bSavePending)
				{
					success &= addUserQueueItems(nq, sPending);
					sPending.clear();
					Thread.yield();
				}
			}
		}

		if (bSavePending && !sPending.isEmpty()) success &= addUserQueueItems(nq, sPending);

		return (success);
	}

	/**
	 * INSERT notuserqueue items, one statement execution per item
	 *
	 * @param nq       - supplies the queueentry_id of the inserted rows
	 * @param sPending - the items to insert
	 * @return false if there was nothing to insert, the statement could not be prepared or an insert failed
	 */
	protected static boolean addUserQueueItems(notificationqueue nq, Set<notuserqueue> sPending)
	{
		if (sPending.isEmpty()) return false;

		boolean ok = true;
		MHdbConn dbc = notificationqueue.getDBConn();

		String sql = "insert into notuserqueue " +
				"(queueentry_id,n_user_id,effective_date,ref_type,ref_id,metadata) values (" +
				nq.queueentry_id + ",?,?,?,?,?)";

		try
		{
			PreparedStatement ps = dbc.cn.prepareStatement(sql);

			for (notuserqueue data : sPending)
			{

				//We know the one constant
				ps.setInt(1, data.n_user_id);
				ps.setInt(2, data.effective_date.getJulianDate());
				ps.setInt(3, data.ref_type);

				//can be null
				if (data.ref_id == null) ps.setNull(4, Types.INTEGER);
				else ps.setInt(4, data.ref_id);

				if (data.metadata == null) ps.setNull(5, Types.VARCHAR);
				else ps.setString(5, data.metadata);

				try
				{
					ps.executeUpdate();
				}
				catch (SQLException sqle)
				{
					WebApp.log("Error inserting notuserqueue item!", sqle);
					ok = false;
					try {dbc.cn.rollback();} catch (SQLException sqle2) {}
				}
			}

			ps.close();

			//might be new items...
			MailThread.setLastEntryTime(System.currentTimeMillis());
		}
		catch (SQLException e)
		{
			WebApp.log("Error preparing statement!", e);
			ok = false;
		}
		finally
		{
			if (dbc != null) dbc.freeConnection();
		}
		return (ok);
	}

	private static boolean processChangeNotification(notificationqueue nq, Vector<notificationfilter> vLibFilters)
	{
		Vector vUsers = notuseritem.getChangeNotifications(nq.getCalItem().cal_item_id);

		boolean ok = true;

		Set<notuserqueue> sPending = new HashSet<notuserqueue>(vUsers.size());

		SaneDate effectiveDate = new SaneDate(WebApp.getTimeZone(), null);
		int numUsers = vUsers.size();

		for (int i = 0; i < numUsers; i++)
		{
			notuseritem niu = (notuseritem) vUsers.elementAt(i);
			notuserqueue data = new notuserqueue();
			data.queueentry_id = nq.queueentry_id;
			data.n_user_id = niu.n_user_id;
			data.effective_date = effectiveDate;
			data.ref_type = 2;
			data.ref_id = data.n_user_id;

			sPending.add(data);
		}

		//filter matches are added to the pending set and saved together below
		if (vLibFilters != null)
			processApprovalNotification(nq, vLibFilters, sPending);

		if (!sPending.isEmpty()) ok &= addUserQueueItems(nq, sPending);

		return (ok);
	}
}
