/*
 * Stores one user's reminder and change-notification settings for one calendar item, read through
 * a view and written to a table keyed by user and item. Alarm offsets live as JSON in day_list,
 * are parsed lazily into NotifyInstance objects, and get concrete firing times computed from the
 * item's single start or its recurrence instances. The usual flow is getAlarmInstances or
 * setAlarmInstances, then update, which sorts, dedupes, recomputes times, serializes and picks
 * next_alarm. A class-wide cache holds the earliest pending alarm across all rows, guarded by the
 * class lock.
 */
package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class notuseritem extends WebBizObj
{
    public int n_user_id;
    public int cal_item_id;
    public String description;
    /**
     * Bit set built from the NOTIFY_ constants; update sets or clears NOTIFY_OFFSET_BEFORE
     * depending on whether any alarm offsets exist.
     */
    public int notificationflags;
    public int days_offset;
    public String day_list;
    public Timestamp date_added;
    public Timestamp next_alarm; //used for Reminders only; time of
        //next alarm

    private List<NotifyInstance> lstAlarms;
    public static final int
        NOTIFY_ON_CHANGE = 0x01,
        NOTIFY_ON_DELETE = 0x02,
        NOTIFY_CHANGE_MASK  = NOTIFY_ON_CHANGE | NOTIFY_ON_DELETE,
        NOTIFY_OFFSET_BEFORE = 0x04;

    /**
     * Cached earliest next_alarm across the table; Long.MIN_VALUE means not loaded yet,
     * Long.MAX_VALUE means no pending alarm was found.
     */
    private static long nextReminderTime = Long.MIN_VALUE;

    private static final boolean
        bKeyIsAutoIncrement = false;

    /**
     * Reads and criteria queries go to this view, while inserts, updates and deletes go to
     * cInsertDest.
     */
    private static final String cRecSource = "vNotUserItem";
    private static final String cInsertDest = "notuseritem";
    private static ResultSetMetaData rsmd = null;
    /**
     * Column metadata is read once at class load and forced to lower case so lookups match the
     * lower-case field names.
     */
    static
    {
        rsmd = readMetaData(notuseritem.class, cRecSource);
        ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
    }

    private static final String[] aKeys =
        {"n_user_id", "cal_item_id"};

    public notuseritem()
    {
    }

    public notuseritem(ResultSet rs)
    {
        super(rs);
    }

    /**
     * Loads the single row matching the composite key (n_user_id, cal_item_id).
     */
    public notuseritem(int nUserID, int itemID)
    {
        super(cRecSource, "n_user_id=" + nUserID
            + " AND cal_item_id=" + itemID);
    }

    public static long getNextReminderTime()
    {
        return getNextReminderTime(false);
    }

    /**
     * Reloads from the database on first use or when forced; otherwise returns the cached value
     * without a query.
     */
    public static long getNextReminderTime(boolean forceRefresh)
    {
        long rc;
        synchronized(notuseritem.class)
        {
            if(nextReminderTime == Long.MIN_VALUE || forceRefresh)
                nextReminderTime = initNextReminderTime();
            rc = nextReminderTime;
        }
        return rc;
    }

    /**
     * Returns Long.MAX_VALUE when the table has no rows, all next_alarm values are null, or the
     * query throws, so callers see no pending alarm in each of those cases.
     */
    private static long initNextReminderTime()
    {
        long rc = Long.MAX_VALUE;

        MHdbConn dbc = getDBConn();
        try
        {
            Statement s = dbc.cn.createStatement();
            ResultSet rs =
                s.executeQuery("select min(next_alarm) from "
                 + cInsertDest);
            if( rs.next() )
            {
                Timestamp t = rs.getTimestamp(1);
                if(!rs.wasNull())
                    rc = t.getTime();
            }
        }
        catch(SQLException sx)
        {
            System.err.println("notuseritem.initNextReminderTime(): " + sx);
        }
        finally
        {
            // The connection is returned to the pool even when the query fails.
            try { dbc.freeConnection(); } catch(Exception x) {}
        }
        return rc;
    }

    /**
     * Only ever lowers the cache, so a later alarm cannot hide an earlier one: with the cache at
     * 5000, passing 3000 stores 3000, while passing 7000 leaves 5000. Passing Long.MIN_VALUE
     * forces a reload from the table.
     */
    public static long setNextReminderTime(long newtime)
    {
        long rc;
        synchronized(notuseritem.class)
        {
            if(newtime == Long.MIN_VALUE)
                nextReminderTime = initNextReminderTime();
            else if(newtime < nextReminderTime
            || nextReminderTime == Long.MIN_VALUE) //pick up any reminder
                //that is sooner than the last time; or, if for some reason
                //it was never set, set it
                nextReminderTime = newtime;

            rc = nextReminderTime;
        }
        return rc;
    }

    /**
     * Reports true to the base class, and getInsertDestination names the table that receives the
     * writes.
     */
    public boolean updateOnInsDestination()
    {
        return true;
    }
    public String getInsertDestination()
    {
        return cInsertDest;
    };

    /**
     * One alarm offset with its delivery flags, optional message and the sorted millisecond times
     * at which it fires.
     */
    public static class NotifyInstance implements Comparable<NotifyInstance>
    {
        /**this is set to be negative: the number of seconds before the event
         */
        public int seconds_offset;
        public int alarm_flags; //bit flags for various processing options
        public String message;
            //allows for a custom message

        public long[] times;
        public static final int
            ALARMFLAG_SENDEMAIL = 0x01,
            ALARMFLAG_SENDSMS = 0x02,
            ALARMFLAG_SENDBOTH = ALARMFLAG_SENDEMAIL | ALARMFLAG_SENDSMS;

        public NotifyInstance(int offset, int flags, String msg)
        {
            seconds_offset = offset; alarm_flags = flags; message = msg;
            times = new long[0];
        }

        /**
         * Leaves times null when the JSON has no "times" key, which is why readers of times check
         * for null.
         */
        public NotifyInstance(JSONObject o)
        {
            seconds_offset = o.getInt("seconds_offset");
            alarm_flags = o.getInt("alarm_flags");
            message = o.optString("message");
            if(o.has("times"))
            {
                JSONArray ac = o.getJSONArray("times");
                times = new long[ac.length()];
                for(int i = 0; i < ac.length(); i++)
                    times[i] = ac.getLong(i);
            }
        }

        /** orders by descending seconds_offset
        */
        public int compareTo(NotifyInstance ni)
        {
            int rc;
            if(seconds_offset == ni.seconds_offset)
                rc = 0;
            else if(seconds_offset < ni.seconds_offset)
                rc = 1;
            else
                rc = -1;
            return rc;
        }

        public boolean equals(NotifyInstance ni)
        {
            return seconds_offset == ni.seconds_offset;
        }

        public int hashCode()
        {
            return seconds_offset;
        }

        /**
         * Splits the positive offset into days, hours and minutes, dropping leftover seconds:
         * -90061 gives 90061 seconds, then 1 day, 3661 left, 1 hour, 61 left, 1 minute.
         */
        public int[] getTimeComponents()
        {
            int[] rc = new int[3];
            int seconds = this.seconds_offset * -1;
            rc[0] = (seconds / 86400);
            seconds -= (rc[0] * 86400);
            rc[1] = (seconds / 3600);
            seconds -= (rc[1] * 3600);
            rc[2] = seconds / 60; //ignore seconds!
            return rc;
        }

        /**
         * Builds a localized label from bundle keys: the delivery channels joined by '+', a comma,
         * each non-zero time part with its unit name, then the "BeforeEvent" text.
         */
        public String toString(ResourceBundle rb)
        {
            StringBuilder sb = new StringBuilder(128);
            String[] anTimeNames =
                {"DaysMaybePlural", "HoursPlural", "MinutePlural"};
            if( sendEMail() )
                sb.append(rb.getString("Email"));
            if( sendSMS() )
            {
                if(sb.length() > 0)
                    sb.append('+');
                sb.append(rb.getString("SMSMessage"));
            }
            sb.append(", ");

            int[] anParts = getTimeComponents();
            for(int i = 0; i < anParts.length; i++)
            {
                if(anParts[i] > 0)
                {
                    sb.append(anParts[i]).append(' ').append(
                        rb.getString(anTimeNames[i])).append(' ');
                }
            }
            sb.append(' ').append(rb.getString("BeforeEvent"));
            return sb.toString();
        }

        /**
         * Sorts times in place before writing them, so stored JSON always lists times in ascending
         * order; message and times keys appear only when present.
         */
        public JSONObject toJSON()
        {
            StringBuilder sb = new StringBuilder(80);
            sb.append("{ \"seconds_offset\": ")
                .append(seconds_offset)
                .append(", \"alarm_flags\": ")
                .append(alarm_flags)
                .append('}');
            JSONObject rc = new JSONObject(sb.toString());
            if(message != null)
                rc.put("message", message);
            if(times != null && times.length > 0)
            {
                Arrays.sort(times);
                JSONArray ac = new JSONArray();
                for(int i = 0; i < times.length; i++)
                    ac.put(times[i]);
                rc.put("times", ac);
            }
            return rc;
        }

        public boolean sendEMail()
        {
            return (alarm_flags & ALARMFLAG_SENDEMAIL) == ALARMFLAG_SENDEMAIL;
        }

        public boolean sendSMS()
        {
            return (alarm_flags & ALARMFLAG_SENDSMS) == ALARMFLAG_SENDSMS;
        }

        /**
         * Returns the earliest time only because times is kept in ascending order; null when there
         * are none.
         */
        public Long getFirstTime()
        {
            Long rc = null;
            if(times != null && times.length > 0)
                rc = times[0];
            return rc;
        }

        /**
         * Keeps times sorted and free of duplicates, since binarySearch depends on ascending
         * order: with {100,300}, adding 200 appends then sorts to {100,200,300}, and adding 300
         * again is found and ignored.
         */
        public void addTime(long time)
        {
            if(times == null || times.length == 0)
                times = new long[] {time};
            else
            {
                int i = Arrays.binarySearch(times, time);
                if(i < 0)
                {
                    times = Arrays.copyOf(times, times.length + 1);
                    times[times.length - 1] = time;
                    Arrays.sort(times);
                }
            }

        }
    }

    /**
     * Rebuilds every alarm time from the item as it is now and returns true if any time was
     * cleared or added. One-time items use their start directly; others expand recurrences and
     * also each child item, then next_alarm is chosen.
     */
    public boolean addAlarmTimes()
    {
        final long aFewSecondsInPast = 0L;
        // The subtracted margin is zero, so only times after the current moment are kept.
        long lTime = System.currentTimeMillis() - aFewSecondsInPast;
        calitem ci = new calitem(cal_item_id);
        boolean rc = clearAlarmTimes();
        if(ci.getType() == 3) //one-time event
        {
            rc = rc | addAlarmTimes(ci, lTime);
            advanceToNextAlarm();
        }
        else
        {
            notificationuser nu = new notificationuser(n_user_id);
            // Recurrences are expanded in the item's own time zone when it has one, else the
            // application default, using the notifying user's locale.
            TimeZone tz = (ci.tz_string == null) ?
                WebApp.getTimeZone() : TimeZone.getTimeZone(ci.tz_string);
            Locale loc = nu.getLocale();
            SaneDate sdNow = new SaneDate(tz, loc);
            SaneDate sdEndUntil = new SaneDate(tz, loc);
            //look ahead a year for item types 1 and 2, a month otherwise
            sdEndUntil.add((ci.getType() == 1
                    || ci.getType() == 2)
                    ? 365 : 31);
            RecurrenceInstances ri =  new RecurrenceInstances(
                ci, loc, tz, sdNow, sdEndUntil);
            rc = rc | addAlarmTimes(ri, lTime);

            // Child items of type 3 are taken from their single start; other children are expanded
            // over the same window as the parent.
            for(calitem cNext : ci.getChildItems()) //add all possible individual
                //event types
            {
                //this handles items within a collection.
                if( cNext.getType() == 3 )
                    rc = rc | addAlarmTimes(cNext, lTime);
                else
                {
                    ri = new RecurrenceInstances(
                        cNext, loc, tz, sdNow, sdEndUntil);
                    rc = rc | addAlarmTimes(ri, lTime);
                }
            }
            advanceToNextAlarm();
        }
        return rc;
    }

    /** Advances to the next alarm (or null) based on this instance's alarms
        and their pending alerts.

        @return the next alarm date or null if no more alarms
    */
    public Timestamp advanceToNextAlarm()
    {
        long lastCurrentAlert =
            next_alarm == null ? Long.MIN_VALUE : next_alarm.getTime();
        long rc = Long.MAX_VALUE;
        for(NotifyInstance ni : lstAlarms)
        {
            if(ni.times != null)
            {
                for(long time : ni.times)
                {
                    if(time > lastCurrentAlert && time < rc)
                        rc = time;
                }
            }
        }
        if(rc == Long.MAX_VALUE)
            next_alarm = null;
        else
            next_alarm = new Timestamp(rc);
        return next_alarm;
    }

    /**
     * Returns the alarms that have at least one time at or before next_alarm, each listed once,
     * i.e. the ones due at the current alert; empty when next_alarm is null.
     */
    public List<NotifyInstance> getCurrentAlarmInstances()
    {
        List<NotifyInstance> rc;
        if(next_alarm == null)
            rc = Collections.emptyList();
        else
        {
            rc = new ArrayList<NotifyInstance>();
            long lastCurrentAlert = next_alarm.getTime();
            for(NotifyInstance ni : getAlarmInstances())
            {
                for(int i = 0; ni.times != null && i < ni.times.length; i++)
                {
                    if(ni.times[i] <= lastCurrentAlert)
                    {
                        rc.add(ni);
                        break;
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Instance times are in seconds, so the offset is added before scaling: an instance at 10000 s
     * with offset -600 gives 9400000 ms. Only times strictly after the reference (the first extra
     * argument, else now) are added.
     */
    public boolean addAlarmTimes(RecurrenceInstances ri, long... arTimes)
    {
        boolean rc = false;
        if(ri.getCount() > 0)
        {
            long lReferenceTime =
                arTimes == null || arTimes.length == 0 ?
                System.currentTimeMillis() : arTimes[0];

            for(NotifyInstance ni : getAlarmInstances())
            {
                for(int i = 0; i < ri.getCount(); i++)
                {
                    long newtime = (ri.getTimes(i)[0] + ni.seconds_offset) * 1000l;
                    if(newtime > lReferenceTime)
                    {
                        rc = rc | true;
                        ni.addTime(newtime);
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Start time is treated as milliseconds here, so the offset is scaled by 1000; times equal to
     * the reference are still kept. Non-one-time items are rejected with an exception.
     */
    public boolean addAlarmTimes(calitem ci, long referenceTime)
    {
        boolean rc = false;
        TimeZone tz = null;
        long startTime = ci.getStartTimeGMT(ci.starting_date);
        if(ci.getType() == 3) //one-time event
        {
            for(NotifyInstance ni : getAlarmInstances())
            {
                long newtime = startTime + ni.seconds_offset * 1000L;
                if(newtime >= referenceTime)
                {
                    rc = rc | true;
                    ni.addTime(newtime);
                }
            }
        }
        else
        {
            throw new IllegalStateException(
                "ci must be a one-time event! CalItemID="
                + ci.cal_item_id);
        }
        return rc;
    }

    /**
     * Also nulls next_alarm so advanceToNextAlarm later restarts from the earliest time; returns
     * true only if some alarm actually had times.
     */
    public boolean clearAlarmTimes()
    {
        this.next_alarm = null;
        boolean rc = false;
        // One shared empty array is safe because addTime replaces the array instead of writing
        // into it.
        long[] empty = new long[0];
        for(NotifyInstance ni : getAlarmInstances())
        {
            if(ni.times != null && ni.times.length > 0)
            {
                ni.times = empty; rc = rc | true;
            }
        }
        return rc;
    }

    /**
     * Recomputes alarms for every reminder on the item and saves them; a child linked with
     * link_type 1 first refreshes its parent the same way, recursively up the chain.
     */
    public static void updateReminderAlarms(calitem ci) throws SQLException
    {
        if(ci.parent_item > 0 && ci.link_type == 1)
        {
            calitem parent = new calitem(ci.parent_item);
            updateReminderAlarms(parent);
        }

        List<notuseritem> rmds = getRemindersByItem(ci.cal_item_id);
        if(rmds.isEmpty())
            return;

        final long aFewSecondsInPast = 0L;
        long lTime = System.currentTimeMillis() - aFewSecondsInPast;

        if(ci.getType() == 3) //one-time event
        {
            for(notuseritem nual : rmds)
            {
                nual.clearAlarmTimes();
                nual.addAlarmTimes(ci, lTime);
                nual.advanceToNextAlarm();
                nual.update(true);
            }
        }
        else
        {
            Vector vEvents = ci.getChildItems();
            /* if nothing in vEvents, then just this one event is enough */

            List<RecurrenceInstances> lstRIs =
                new ArrayList<RecurrenceInstances>();
            // The first reminder's user locale is used for expanding recurrences for all reminders
            // on the item.
            Locale loc = new notificationuser(rmds.get(0).n_user_id).getLocale();
            TimeZone tz = (ci.tz_string == null) ?
                WebApp.getTimeZone() : TimeZone.getTimeZone(ci.tz_string);
            SaneDate sdNow = new SaneDate(tz, loc);
            SaneDate sdEndUntil = new SaneDate(tz, loc);

            //look ahead a year for item types 1 and 2, a month otherwise
            sdEndUntil.add((ci.getType() == 1
                    || ci.getType() == 2)
                    ? 365 : 31);

            RecurrenceInstances ri =  new RecurrenceInstances(
                ci, loc, tz, sdNow, sdEndUntil);
            lstRIs.add(ri);

            // Each child gets its own recurrence expansion, kept only when it produced at least
            // one instance.
            for(Object oCal : vEvents)
            {
                calitem cNext = (calitem)oCal;
                if(ci.getType() != 3)
                {
                    ri = new RecurrenceInstances(cNext, loc, tz, sdNow, sdEndUntil);
                    if(ri.getCount() > 0)
                        lstRIs.add(ri);
                }
            }

            // For each reminder the times are rebuilt from all collected expansions plus one-time
            // children, then saved with update(true) so update does not recompute them again.
            for(notuseritem nual : rmds)
            {
                nual.clearAlarmTimes();
                for(RecurrenceInstances ric : lstRIs)
                    nual.addAlarmTimes(ric, lTime);
                for(Object oCal : vEvents)
                {
                    calitem cNext = (calitem)oCal;
                    if(cNext.getType() == 3)
                    {
                        nual.addAlarmTimes(cNext, lTime);
                    }
                }

                nual.advanceToNextAlarm();
                nual.update(true);
            }
        }
    }

    public boolean update()  throws SQLException
    {
        return update(false);
    }
    /**
     * With no alarms, day_list and next_alarm are nulled and only the change and delete bits
     * survive (0x07 becomes 0x03). Otherwise alarms are sorted, deduped, optionally recomputed,
     * written as {"alarms":[...]} and the offset bit is set.
     */
    public boolean update(boolean alarmsAdded)  throws SQLException
    {
        //default date_added to "now" when it has not been set
        if(this.date_added == null)
            date_added = new Timestamp(System.currentTimeMillis());
        List<NotifyInstance> lstni = getAlarmInstances();
        if(lstni == null || lstni.isEmpty())
        {
            this.day_list = null;
            this.notificationflags = notificationflags
                & NOTIFY_CHANGE_MASK;
            next_alarm = null;
        }
        else
        {
            // Sorting lstni sorts lstAlarms itself, since getAlarmInstances returns that list;
            // removeDuplicateAlarms needs this order to see equal offsets next to each other.
            Collections.sort(lstni);
            removeDuplicateAlarms();
            if(!alarmsAdded)
                addAlarmTimes();
            JSONArray ja = new JSONArray();
            for(NotifyInstance ni : lstAlarms)
                ja.put(ni.toJSON());
            JSONObject o = new JSONObject();
            o.put("alarms", ja);
            this.day_list = o.toString();

            this.notificationflags = notificationflags | NOTIFY_OFFSET_BEFORE;

            // Feeds the new alarm into the shared cache, which keeps it only if it is earlier than
            // the cached one.
            if(this.next_alarm != null)
                notuseritem.setNextReminderTime(next_alarm.getTime());
        }

        return super.update();
    }

    /**removes duplicate alarms; the same offset should not be represented
        by more than one alarm instance
    */
    private void removeDuplicateAlarms()
    {
        List<NotifyInstance> lst = new ArrayList<NotifyInstance>();
        NotifyInstance niLast = new NotifyInstance(Integer.MIN_VALUE, 0, null);
        for(NotifyInstance ni : lstAlarms)
        {
            if(niLast.seconds_offset != ni.seconds_offset) //assuming sorted!
                lst.add(ni);
            niLast = ni;
        }
        lstAlarms = lst;
    }

    /**
     * Parses day_list once; later edits to the returned list are what update serializes back.
     */
    public List<NotifyInstance> getAlarmInstances()
    {
        if(lstAlarms == null)
        {
            lstAlarms = new ArrayList<NotifyInstance>();
            if(this.day_list != null)
            {
                JSONObject o = new JSONObject(day_list);
                JSONArray ja = o.getJSONArray("alarms");
                for(int i = 0; i < ja.length(); i++)
                {
                    JSONObject oa = ja.getJSONObject(i);
                    lstAlarms.add(new NotifyInstance(oa));
                }
            }
        }
        return lstAlarms;
    }

    /**
     * Copies the given alarms into a fresh list; nothing is persisted until update is called.
     */
    public void setAlarmInstances(List<NotifyInstance> lst)
    {
        lstAlarms = new ArrayList<NotifyInstance>();
        if(lst != null && !lst.isEmpty())
            lstAlarms.addAll(lst);
    }

    public static Vector getItems()
    {
        return getForCriteria(notuseritem.class, cRecSource,
            null, null, null);
    }

    public static Vector getRemindersByNUser(int n_user_id)
    {
        return getForCriteria(notuseritem.class, cRecSource,
             "n_user_id=" + n_user_id, "description", null);
    }

    /**
     * Gathers reminders linked through notification_others to this user directly, to the user's
     * user_id when one exists, and to groups that user belongs to. The three result sets are
     * merged into a set, then returned as a list.
     */
    public static List<notuseritem> getRemindersReferencingNUser(int n_user_id)
    {
        Set<notuseritem> lstReturn = new HashSet<notuseritem>();
        StringBuffer sbClause = new StringBuffer(512);
        sbClause.append("exists (select * from notification_others WHERE ")
            .append("n_user_id=")
            .append(cRecSource).append(".n_user_id AND ")
            .append("type_id=")
            .append(32777)
            .append(" AND ")
            .append("entry_id=")
            .append(cRecSource).append(".cal_item_id AND ")
            .append("entity_type=")
            .append(32779)
            .append(" AND ")
            .append("entity_id=")
            .append(n_user_id).append(')');
        lstReturn.addAll(listForCriteria(notuseritem.class, cRecSource,
            sbClause.toString(), null, null));

        notificationuser nu = new notificationuser(n_user_id);
        if(nu.user_id != null)
        {
            sbClause.setLength(0);
            sbClause.append("exists (select * from notification_others WHERE ")
            .append("n_user_id=")
            .append(cRecSource).append(".n_user_id AND ")
            .append("type_id=")
            .append(32777)
            .append(" AND ")
            .append("entry_id=")
            .append(cRecSource).append(".cal_item_id AND ")
            .append("entity_type=")
            .append(32773)
            .append(" AND ")
            .append("entity_id=")
            .append(nu.user_id.intValue())
            .append(')');
            lstReturn.addAll(listForCriteria(notuseritem.class, cRecSource,
                            sbClause.toString(), null, null));

            sbClause.setLength(0);
            sbClause.append("exists (select * from notification_others WHERE ")
            .append("n_user_id=")
            .append(cRecSource).append(".n_user_id AND ")
            .append("type_id=")
            .append(32777)
            .append(" AND ")
            .append("entry_id=")
            .append(cRecSource).append(".cal_item_id AND ")
            .append("entity_type=")
            .append(32774)
            .append(" AND ")
            .append("entity_id in (select group_id from groupusers where user_id=")
            .append(nu.user_id.intValue())
            .append("))");
            lstReturn.addAll(listForCriteria(notuseritem.class, cRecSource,
                            sbClause.toString(), null, null));
        }
        return new ArrayList(lstReturn);
    }

    /**
     * The SQL comparison only narrows the rows; the loop then keeps rows whose flags actually
     * contain the offset bit, so flags of 0x08 alone would pass the query but be removed.
     */
    public static Vector<notuseritem> getRemindersByItem(int calitem_id)
    {
        Vector<notuseritem> v = getForCriteria(notuseritem.class,
            cRecSource,
            "cal_item_id=" + calitem_id
            + " and notificationflags>="
            + NOTIFY_OFFSET_BEFORE,
            "n_user_id", null);
        for(int i = v.size() - 1; i >= 0; i--)
        {
            if((v.elementAt(i).notificationflags & NOTIFY_OFFSET_BEFORE)
            != NOTIFY_OFFSET_BEFORE)
                v.removeElementAt(i);
        }
        return v;
    }

    /**
     * Returns reminders whose next_alarm is at or before the given millisecond time, passed as a
     * bound parameter.
     */
    public static List<notuseritem> getRemindersToProcess(long l)
    {
        Timestamp t = new Timestamp(l);
        return listForCriteria(notuseritem.class,
            cRecSource, "next_alarm <= ? ",
            "n_user_id", new Object[] {t});
    }

    /**
     * Keeps only rows with the change or delete bit set, walking backward so removals do not shift
     * unvisited elements.
     */
    public static Vector<notuseritem> getChangeNotifications(int calitem_id)
    {
        Vector<notuseritem> v = getForCriteria(notuseritem.class,
            cRecSource, "cal_item_id=" + calitem_id,
            "n_user_id", null);
        for(int i = v.size() - 1; i >= 0; i--)
        {
            if((v.elementAt(i).notificationflags & NOTIFY_CHANGE_MASK)
            == 0)
                v.removeElementAt(i);
        }
        return v;
    }

    /**
     * Clears the related notification_others rows before deleting this table's rows for the item;
     * returns the delete count.
     */
    public static int deleteForCalItem(int cal_item_id) throws SQLException
    {
        notificationothers.deleteCalItem(cal_item_id);
        return deleteForCriteria(notuseritem.class, cInsertDest,
            "cal_item_id=" + cal_item_id, null);
    }

    /**
     * Removes the linked notification_others entry, then the single row for this user and item.
     */
    public static int delete(int n_user_id, int cal_item_id)
        throws SQLException
    {
        notificationothers.deleteSpecificReminder(n_user_id, cal_item_id);
        return deleteForCriteria(notuseritem.class, cInsertDest,
            "n_user_id=" + n_user_id + " AND cal_item_id=" + cal_item_id,
            null);
    }

    public String getRecSource()
    {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData()
    {
        return rsmd;
    }

    /**
     * Returns a copy so callers cannot alter the shared key list.
     */
    public String[] getKeys()
    {
        //for base interface
        return Arrays.copyOf(aKeys, aKeys.length);
    }

    public boolean isKeyAutoIncrement()
    {
        return bKeyIsAutoIncrement;
    }
}
