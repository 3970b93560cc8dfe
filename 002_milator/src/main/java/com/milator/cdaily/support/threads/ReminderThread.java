package com.milator.cdaily.support.threads;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.notuserqueue;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.WebApp;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

public class ReminderThread
    implements Runnable, WorkerThread
{

  private static final boolean DEBUG = false;


  //recalculate all of the normal alarms every so many hours

  private static final long RECALC_ALARMS_INTERVAL = 1000L * 60 * 60 * 23;


  //an override for clustered environments;
  // default false so if you don't do anything nothing should happen
  private boolean cluster = false;


  private Thread th;

  //next recalc -- initialize with random value
  private long lNextRecalculate;

  //when to start processing initially
  private long initRun = Long.MIN_VALUE;

  public ReminderThread ()
  {
    lNextRecalculate = System.currentTimeMillis();
    lNextRecalculate += (1000L * 60 * 60) //1 hour before the first run
      + (long) (Math.random() * (1000L * 60 * 60)); //up to 1 additional hour

    if (WebApp.isHosted())   //delay the first run when hosted
    {
      initRun = System.currentTimeMillis()
        + (long) (Math.random() * (1000L * 60 * 12)) //random max 12 minutes
        + (1000 * 60 * 5);                     //from system start
    }
  }

  @Override
  public boolean shouldRun ()
  {
    if (initRun != Long.MIN_VALUE && System.currentTimeMillis() < initRun) return false;

    long nextAlarm = notuseritem.getNextReminderTime(cluster);

    return (!isRunning()
      && nextAlarm <= System.currentTimeMillis());
  }

  public void setCluster (boolean cluster)
  {
    this.cluster = cluster;
  }

  public boolean isRunning ()
  {
    synchronized (this)
    {
      return (th != null && th.isAlive());
    }
  }

  public void interrupt ()
  {
    synchronized (this)
    {
      if (th != null && th.isAlive()) th.interrupt();
    }
  }

  public void run ()
  {
    synchronized (this)
    {
      th = Thread.currentThread();
    }

    //first process reminders (build their notuserqueue entries)
    processReminders();

    //next if time for it: recalculate reminder alarms for upcoming events
    recalculateRecurringEventAlarms();

    synchronized (this)
    {
      th = null;
    }

  }

  /**
   * Build notuserqueue - must also build the reference to the notificationqueue that gets this - if it's not built
   *
   * @param item        - this object is expected to be from the notuser item table
   * @param nq          - parent notificationqueue; saved only when the first entries are built -
   *                    remaining items use the same
   * @param effectiveTZ - effective time zone
   * @return false if a database error occurred
   */
  private boolean processReminder (notuseritem item, notificationqueue nq, TimeZone effectiveTZ)
  {
    boolean ok = true;
    Set<notuserqueue> qs = new HashSet<notuserqueue>();

    //want to advance item BEFORE committing...
    try
    {
      Calendar calWRTTZ = Calendar.getInstance(effectiveTZ);

      List<notificationothers> rms = notificationothers
        .getItemsForEntry(item.n_user_id, 32777, item.cal_item_id);

      Set<notificationuser> users = NQThread.resolveOthersToNUsers(rms);
      //entries per user...
      users.add(new notificationuser(item.n_user_id));

      for (Iterator<notificationuser> iterator = users.iterator(); iterator.hasNext(); )
      {
        notificationuser user = iterator.next();

        for (notuseritem.NotifyInstance alarm : item.getCurrentAlarmInstances())
        {
          notuserqueue nuq = new notuserqueue();
          nuq.n_user_id = user.n_user_id;
          nuq.ref_type = 2;
          nuq.ref_id = item.n_user_id; //expecting operator to match target!
          nuq.queueentry_id = nq.queueentry_id;
          //effective date is the alarm time less the alarm's offset
          calWRTTZ.setTimeInMillis(item.next_alarm.getTime() - (alarm.seconds_offset * 1000));
          nuq.effective_date = new SaneDate(calWRTTZ.get(Calendar.YEAR),
            calWRTTZ.get(Calendar.MONTH) + 1, calWRTTZ.get(Calendar.DAY_OF_MONTH));
          //assign the metadata
          nuq.metadata = alarm.toJSON().toString();
          qs.add(nuq);
        }
      }

      //if advancing to the next alarm fails, the queue entries below are not saved
      item.advanceToNextAlarm();
      item.update(true);

      //so long as this does not throw an exception, we can save the entries built above
      if (!qs.isEmpty())
      {
        //now add the notuserqueue entries for it all
        //need this id in order to make our entries in notuserqueue
        if (nq.queueentry_id <= 0) nq.update();

        NQThread.addUserQueueItems(nq, qs);
      }
    }
    catch (SQLException e)
    {
      WebApp.log("Creating Reminders", e);
      ok = false;
    }

    return (ok);
  }

  //builds queue entries for all reminders that are due now
  private void processReminders ()
  {
    //list of user items that you have set for reminder, along with the next alarm time
    //this returns the user rows
    List<notuseritem> lItems = notuseritem.getRemindersToProcess(System.currentTimeMillis());

    //use these to group up the items (calitems are looked up,
    //queueentries are built and updated properly in the database
    Map<Integer, calitem> mCalItemCache = new HashMap<Integer, calitem>();
    Map<Integer, notificationqueue> mQueueEntryCache = new HashMap<Integer, notificationqueue>();

    try
    {
      for (notuseritem curItem : lItems)
      {
        calitem event = mCalItemCache.get(curItem.cal_item_id);

        if (event == null)
        {
          //create and add to caches
          event = new calitem(curItem.cal_item_id);
          mCalItemCache.put(curItem.cal_item_id, event);
          //attach a new queue entry -- do not save yet. We actually need to do all the work before hitting the
          //DB
          notificationqueue q = new notificationqueue();
          q.cal_item_id = event.cal_item_id;
          q.operator_id = event.owner;  //just describing what this was...
          q.description = event.description;   //for debugging...
          q.in_process = 1;  //must set up front or system will start processing it!
          q.entry_type = 3;

          mQueueEntryCache.put(curItem.cal_item_id, q);
        }

        //process the curItem; queueing items as appropriate in the cache
        processReminder(curItem, mQueueEntryCache.get(curItem.cal_item_id),
          //use the event's time zone, falling back on the default zone for the system if none is given
          event.tz_string == null ? WebApp.getTimeZone() : TimeZone.getTimeZone(event.tz_string));
      }

      //Now walk through the queue entries... and update as appropriate
      for (Map.Entry<Integer, notificationqueue> me : mQueueEntryCache.entrySet())
      {
        notificationqueue nq = me.getValue();

        //if no entries were created, the queue entry was never saved and has no queueentry_id
        if (nq.queueentry_id > 0)
        {
          nq.list_built = 1;
          nq.in_process = 0;
          nq.update();
        }
      }
      //reset next notify time

      notuseritem.setNextReminderTime(Long.MIN_VALUE);

      //make sure the mailer takes it up...
      MailThread.setLastEntryTime(System.currentTimeMillis());
    }


    catch (SQLException e)
    {
      WebApp.log("ReminderThread.processReminders()", e);
    }
  }

  private void recalculateRecurringEventAlarms ()
  {
    long lNow = System.currentTimeMillis();

    if (lNow < lNextRecalculate) return;

    SaneDate dtEnd = new SaneDate(WebApp.getTimeZone(), null);
    dtEnd.add(31);

    Vector<calitem> vItems =
      CalHelper.doPassOneEliminations(calitem.getCandidateReminderItems(),
        new SaneDate(WebApp.getTimeZone(), null),
        dtEnd);

    boolean bErrorLogged = false;

    for (calitem curItem : vItems)
    {
      if (curItem.getType() == 3) continue;

      try
      {
        notuseritem.updateReminderAlarms(curItem);
      }
      catch (SQLException e)
      {
        if (!bErrorLogged)
        {
          WebApp.log("reminderThread.recalculateRecurringEventAlarms() Exception: ", e);
          //stop logging to reduce server log
          bErrorLogged = true;
        }
      }
    }

    lNextRecalculate = lNow + RECALC_ALARMS_INTERVAL;
  }
}
