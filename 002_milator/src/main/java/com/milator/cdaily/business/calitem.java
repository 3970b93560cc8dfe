package com.milator.cdaily.business;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.support.SQLServerDB;
import com.MilaTor.htmlparser.OfficeHtmlCleaner;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.ArrayUtils;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.CacheManager;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.GUID;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.SpamSafetyChecker;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.sorting.ResourceConflictComparator;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;

import org.w3c.dom.Node;

/**
 * Class to represent the record of a Calendar Item. Note that this may be
 * related to other calitem objects via parent_item, and may be linked to
 * calitem_calendar objects via the cal_item_id.
 */
public class calitem extends WebBizObj implements IntegerKeyObject {
    private static final boolean DEBUG_CONFLICT_CHK = false;

    public static final String[] aDayOptions = { "ERROR", "ERROR", "ERROR",
        "ERROR", "ERROR", "ERROR", "ERROR", "Day", "WeekDay", "WeekendDay" };

    public static final int LINK_NONE = 0;

    public static final int LINK_INSTANCE = 1;

    public static final int LINK_SETUP = 2;

    public static final int TYPE_WEEKLY = 0;

    public static final int TYPE_MONTHLY = 1;

    public static final int TYPE_ANNUAL = 2;

    public static final int TYPE_ONETIME = 3;

    public static final int TYPE_SPECIFIC = 4;

    public static final int TYPE_DAILY = 5;

    private static final int TYPE_MASK = 7;

    public static final String[] TYPE_STRINGS = { "OneTime", "Daily", "Weekly",
        "Monthly", "Annual", "SpecificDates" };

    public static final int[] TYPE_VALUES = { TYPE_ONETIME, TYPE_DAILY,
        TYPE_WEEKLY, TYPE_MONTHLY, TYPE_ANNUAL, TYPE_SPECIFIC };

    public static final String[] RECUR_LABELS = { "Doesn't", "On", "Every" };

    public static final int RECURS_DOESNT = 0;

    public static final int RECURS_ON = 1;

    public static final int RECURS_EVERY = 2;

    public static final int RECURS_MASK = 3;

    public static final String[] ARECUR_LABELS = { "1st", "2nd", "3rd", "4th",
        "Last", "EveryOther" };

    private static final int[] ARECURS_BITS = { 4, 8, 16, 32, 64, 128, 256 };

    private static final int ARECUR_BITMASK = 252;

    public static final int ORDINAL_FIRST = 1;

    public static final int ORDINAL_SECOND = 2;

    public static final int ORDINAL_THIRD = 3;

    public static final int ORDINAL_FOURTH = 4;

    public static final int ORDINAL_LAST = 5;

    public static final int ORDINAL_EVERYOTHER = 6;

    public static final int DAY_SUNDAY = 1;

    public static final int DAY_MONDAY = 2;

    public static final int DAY_TUESDAY = 3;

    public static final int DAY_WEDNESDAY = 4;

    public static final int DAY_THURSDAY = 5;

    public static final int DAY_FRIDAY = 6;

    public static final int DAY_SATURDAY = 7;

    public static final int STATUS_APPROVED = 1;

    public static final int STATUS_UNAPPROVED = 0;

    public static final int PRIVACY_OPTS_NONE = 0;

    public static final int PRIVACY_OPTS_NOROLLUP = 1;

    public static final int PRIVACY_OPTS_ROLLBUSY = 2;

    public static final int PRIVACY_OPTS_PRIVATE = 3;

    public static final int PRIVACY_OPTS_SHOWBUSY = 4;

    private static final int[] A2POWERS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20,
        0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000,
        0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000 };

    private static final int ALL_MONTHS = 0xfff;

    private static final int DOW_MASK = 127;

    private static final int TIME_MIDNIGHT = 2400;

    private static final int DAYS_YEAR = 365;

    private static final int MAX_DAYS_MONTH = 31;

    public static final int DOW_DAY = 8;

    private static final int DOW_DAY_BIT = 128;

    public static final int DOW_WEEKDAY = 9;

    private static final int DOW_WEEKDAY_BIT = 256;

    public static final int DOW_WEEKEND_DAY = 10;

    private static final int DOW_WEEKEND_DAY_BIT = 512;

    private static final int YEAR_VAL = 0;

    private static final int MONTH_VAL = 1;

    private static final int DAY_VAL = 2;

    private static final int HOUR_VAL = 3;

    private static final int MINUTE_VAL = 4;

    private static final int SECOND_VAL = 5;

    public int cal_item_id; // primary key, always autoincrement

    public int calendar_id; // foreign key to calendar, sql NULL=0

    public int item_type_id; // FK to calitemtypes, sql NULL=0

    public int month; // bitmap representing the months

    public int day; // day of month 1-31

    public int dow; // bitmap representing days of week

    public int recurs; // bitmap representing recurs on and every options

    public int rinterval; // used for repeat intervals

    public int duration; // days to span

    public int parent_item; // standard "self" referencing foreign key

    public int owner; // user_id of "owner"

    public int privacy_opts;

    public int approved; // approval code

    public boolean cancelled; // cancelled code

    public SaneDate starting_date; // range field, sql NULL=0

    public int style_id; // another foreign key

    public SaneDate ending_date; // range field, sql NULL=MAX

    public String starting_time; // formatted characters, sql null

    public String ending_time; // formatted characters, sql null

    public int rec_type; // one of the TYPE_ constants

    public int link_type; // one of the LINK_ options

    public String description; // the short description of the event sql not null

    public String contact_name; // the actual contact goes here

    public String contact_info; // phone, e-mail, URL merged

    public String tz_string; // time zone ID

    public String add_info_url; // additional information URL

    public Timestamp last_update; // Last updated timestamp

    public String exceptions; // newline separated list of exceptions

    public String long_description; // Long description of the event

    /** List of custom Fields associated with this event. */
    public String xml_data;

    /** Update User's User_ID or Name in DB */
    public String owner_name;

    /** GUID representing this db row to all CDaily dbs across servers */
    public String itemguid;

    /** Sequence number (starting at 0) to aid in Insert/Update Resolution */
    public int seq_value;

    /** Foreign Key to location table */
    public Integer location_id;

    /** Internal Notes which needs Approver Privileges to see */
    public String internal_notes;

    private Vector vResources;

    private Vector vExceptions;

    private Vector<calitemattachments> vAttachments;

    private List<calitemcalendar> lstRollups;

    private notificationqueue nqEntry;

    private Properties propData;

    private static long lastDelete = Long.MIN_VALUE;

    private static final boolean bKeyIsAutoIncrement = true;

    private static final String cRecSource = "vCalItem";

    private static final String cInsertDest = "calitem";

    private static ResultSetMetaData rsmd;

    private static final String[] aKeys = { "cal_item_id" };

    private static Boolean filterDates;

    private static String sFilterFunctionPrefix;

    private Map<Integer, Vector<calitem>> mChildren;

    /**
     * Exception class for the validation method
     * 
     */
    public static class calitemValidateException extends Exception {
        private Collection<String> lst = new ArrayList<String>();

        public int getItemCount() {
            return lst.size();
        }

        public void addElement(String tokenName) {
            lst.add(tokenName);
        }

        public void addElements(List<String> tokenNameList) {
            lst.addAll(tokenNameList);
        }

        public void removeElements(String... tokenNames) {
            for (String sKey : tokenNames) {
                lst.remove(sKey);
            }
        }

        public Iterator<String> iterator() {
            return lst.iterator();
        }
    }

    /**
     * No Parameter Constructor
     */
    public calitem() {
    }

    /**
     * Constructor to pre-load form items from database default values
     * 
     * @param c Calendar Object from which to initialize form elements
     */
    public calitem(final calendar c) {
        calendar_id = c.calendar_id;
        style_id = c.default_style;
        item_type_id = c.default_type;
        privacy_opts = c.def_privacy;
        approved = 0; // ensure that this is set depending on calendar defaults
        setType(calitem.TYPE_ONETIME);

        List<calendar> lst = calendar.getCalendarsIncludedIn(calendar_id);
        lstRollups = new ArrayList<calitemcalendar>(lst.size());

        for (int i = 0; i < lst.size(); i++) {
            calendar cRollup = lst.get(i);
            calitemcalendar icRec = new calitemcalendar();
            icRec.calendar_id = cRollup.calendar_id;
            icRec.approved_state = 0;
            lstRollups.add(icRec);
        }
    }

    /**
     * Constructor should only be used internally by select methods.
     * 
     * @param ors Active Database Cursor.
     */
    public calitem(final ResultSet ors) {
        super(ors);
    }

    /**
     * Constructor to be used to retrieve a particular calitem from the vCalItem
     * dataset in the database.
     * 
     * @param cal_item_id id of the calendar item to fetch from db.
     */
    public calitem(final int cal_item_id) {
        super(cRecSource, "cal_item_id=" + cal_item_id);
    }

    /**
     * retrieve key object (implemented per IntegerKeyObject).
     * 
     * @return cal_item_id.
     */
    public int getKey() {
        return cal_item_id;
    }

    /**
     * Return this object's hashcode.
     */
    @Override
    public int hashCode() {
        return cal_item_id;
    }

    /**
     * check if we are equal to another calitem (by checking cal_item_id).
     * 
     * @param obj object to compare to.
     * @return if obj is a calitem and has the same cal_item_id.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof calitem) {
            return ((calitem) obj).cal_item_id == cal_item_id;
        }
        return false;
    }

    /**
     * set the calitem type.
     * 
     * 1) Preserves exceptions when changing from SPECIFIC to others. 2)
     * Populates recurrence bits when changing from ONETIME to recurring items.
     * 
     * @param newType new type, one of the TYPE_ members.
     */
    public void setType(final int newType) {
        int oldType = rec_type & TYPE_MASK;
        rec_type = newType & TYPE_MASK;
        if (oldType == rec_type) {
            return;
        }
        // moving from one time?
        if (oldType == TYPE_ONETIME && starting_date != null) {
            switch (rec_type) {
                case TYPE_DAILY:
                    // occur every day unless specific day set
                    recurs = RECURS_EVERY;
                    setDOW(DOW_DAY);
                    break;
                case TYPE_WEEKLY:
                    recurs = RECURS_EVERY; // occur every day of the week
                    setDOW(starting_date.getDOW());
                    break;
                case TYPE_MONTHLY:
                    // check for last day of month ordinal day
                    if (starting_date.getDay() == SaneDate.daysPerMonth(
                        starting_date.getMonth(), starting_date.getYear())) {
                        setDOW(DOW_DAY);
                        setRecursOrdinal(ORDINAL_LAST);
                    } else {
                        setDOW(starting_date.getDOW());
                        setRecursOrdinal(((starting_date.getDay() + 6) / 7));
                    }
                    setRecursOn(RECURS_EVERY);
                    break;
                case TYPE_ANNUAL:
                    recurs = RECURS_ON;
                    setDay(starting_date.getDay());
                    setMonth(starting_date.getMonth());
                    break;
                case TYPE_SPECIFIC:
                    addException(starting_date);
                    starting_date = null;
                    ending_date = null;
                    rinterval = 1;
                    break;
            }
            // sanity check in case only one day starting/ending date was set.
            if (ending_date != null && ending_date.equals(starting_date)) {
                ending_date = null;
            }
        } else {
            // no starting date or starting came from old "specific".
            switch (rec_type) {
                case TYPE_WEEKLY:
                case TYPE_DAILY:
                    month = ALL_MONTHS; // all months set
                    duration = 0;
                    setDay(0);   // clear day value
                    break;
                case TYPE_MONTHLY:
                    recurs = RECURS_EVERY; // recur every month
                    month = ALL_MONTHS; // all months set
                    break;
                case TYPE_ANNUAL:
                    recurs = RECURS_EVERY;
                    rinterval = 1; // reset to annual (every 1 year)
                    break;
                case TYPE_ONETIME:
                    setRecursOn(RECURS_DOESNT);
                    break;
                case TYPE_SPECIFIC:
                    starting_date = null;
                    ending_date = null;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown value for rec_type!");
            }
            switch (oldType) {
                case TYPE_SPECIFIC:
                    clearExceptions();
                    break;
                default:
                    if (rec_type == TYPE_SPECIFIC) {
                        clearExceptions();
                    }
                    break;
            }
        }
    }

    /**
     * Set the Repeats On/Every/Never Combo of Flags
     * 
     * @param recurrence_setting one of the RECUR_ options
     */
    public void setRecursOn(final int recurrence_setting) {
        int rs = recurrence_setting & RECURS_MASK;
        switch (rs) {
            case RECURS_DOESNT:
                clearMonths();
                clearDOW();
                setDay(0);
                clearRecursOnOrdinal();
                rinterval = 1;
                duration = 0;
                break;
        }
        recurs &= (RECURS_MASK ^ 255);
        recurs |= rs;
    }

    /**
     * remove all ordinals
     */
    public void clearRecursOnOrdinal() {
        recurs &= (ARECUR_BITMASK ^ 255);
    }

    /**
     * set the ordinal day of month(ORDINAL_*)
     * 
     * @param ordinal_const one of the ORDINAL constants
     */
    public void setRecursOrdinal(final int ordinal_const) {
        if (ordinal_const == ORDINAL_EVERYOTHER) {
            clearRecursOnOrdinal();
        }
        recurs |= ARECURS_BITS[ordinal_const - 1];
    }

    /**
     * remove all months
     */
    public void clearMonths() {
        month = 0;
    }

    /**
     * set an individual month (SaneDate constant, 1 to 12)
     * 
     * @param month_number one of the SaneDate month number constants
     */
    public void setMonth(final int month_number) {
        month |= A2POWERS[month_number - 1];
    }

    /**
     * clear days of week.
     */
    public void clearDOW() {
        dow = 0;
    }

    /**
     * set day of week (SaneDate Constants, 1-7) (calitem constants represent
     * days of week, months or weekdays/weekend days 8 thru 10).
     * 
     * @param day_of_week_const DOW constant of things to set (SaneDate const or
     *        calitem const)
     */
    public void setDOW(final int day_of_week_const) {
        day = 0; // can't use day if days of week set
        if (day_of_week_const < DOW_DAY) {
            dow |= A2POWERS[day_of_week_const - 1];
            dow &= DOW_MASK; // override DOW_DAY bit if it was set prev.
        } else {
            dow = A2POWERS[day_of_week_const - 1];
        }
    }

    /**
     * set specific day of month.
     * 
     * @param day_of_month specific day of the month (SaneDate constant, 1 to
     *        31).
     */
    public void setDay(final int day_of_month) {
        if (day_of_month != 0) {
            clearDOW(); // can't use dow if day set
        }
        clearRecursOnOrdinal(); // nor can we use a recurs on ordinal
        day = day_of_month;
    }

    /**
     * Function to set time in 24 hour format; refer to TimeUtils.parseTime()
     * for formatting.
     * 
     * @param tThisTime time to set (see parseTime() in TimeUtils)
     */
    public void setTime(final int tThisTime) {
        starting_time = TimeUtils.parseTime(tThisTime);
    }

    /**
     * getType retrieves the record type (TYPE_ONETIME, TYPE_SPECIFIC,
     * TYPE_WEEKLY, TYPE_MONTHLY, TYPE_ANNUAL, TYPE_DAILY) for this object.
     * 
     * @return record type (see TYPE_ constants)
     */
    public int getType() {
        return rec_type;
    }

    /**
     * getRecursOn retrieves the setting of Recurs On (DOESNT, ON or EVERY).
     * 
     * @return one of the RECURS_ON constants (DOESNT, ON or EVERY).
     */
    public int getRecursOn() {
        return (recurs & RECURS_MASK);
    }

    /**
     * used to see which recurring ordinal is selected
     * 
     * @return recursion set
     */
    public int getRecursOnOrdinal() {
        return (recurs & ARECUR_BITMASK);
    }

    /**
     * Validate that a month is set or unset.
     * 
     * @param month_number month number (1-12) corresponding to SaneDate
     *        constants (JANUARY, FEBRUARY, etc)
     * @return whether the month is set or not
     */
    public boolean isMonthSet(final int month_number) {
        return ((month & A2POWERS[month_number - 1]) == A2POWERS[month_number - 1]);
    }

    /**
     * Is the recurring On ordinal Bit Set?
     * 
     * @param bit_position Locale-Independent Position of bit to check
     * @return Whether or not the bit is set
     */
    public boolean isRecurringOnOrdinalSet(final int bit_position) {
        int nBase = bit_position - 1;
        if (nBase < 0 || nBase >= ARECURS_BITS.length) {
            return false;
        }
        return ((recurs & ARECURS_BITS[nBase]) == ARECURS_BITS[nBase]);
    }

    /**
     * Retrieve Day of Month Value
     * 
     * @return day value
     */
    public int getDay() {
        return day;
    }

    /**
     * Validate whether a certain day of week is set (or not). Same as
     * isMonthSet...
     * 
     * @param day_number day of week number
     * @return Whether or not the day is set.
     */
    public boolean isDOWSet(final int day_number) {
        return ((dow & A2POWERS[day_number - 1]) == A2POWERS[day_number - 1]);
    }

    /**
     * Get the appropriate dow value for an ordinal occurrence <i>without</i>
     * using the locale-specific day-of-week values. To be used in place of
     * refferring to the dow member directly if locale-independence is required.
     * 
     * @return One of DOW_DAY_BIT, DOW_WEEKDAY_BIT, or the dow bitmap.
     */
    public int getDOWOrdinal() {
        if (isDOWSet(DOW_DAY)) {
            return DOW_DAY_BIT;
        }
        if (isDOWSet(DOW_WEEKDAY)) {
            return DOW_WEEKDAY_BIT;
        }
        return dow;
    }

    /**
     * Whether or not the user can edit the item.
     * 
     * @param user User to check against
     * @return Whether or not the user can edit the item.
     */
    public boolean canUserEditItem(final User user) {
        boolean b = false;
        if (owner == user.user_id || owner < 0 || cal_item_id <= 0) {
            // own items, unowned items and new items
            b = true;
        } else {
            if (user.checkSecurity(32768, calendar_id, "tok_EditOthersItems")) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Internal Low Level Routine to Determine whether or not a user can see
     * this because it has been rolled up into a calendar they have rights to
     * see.
     * 
     * @param user_id User who would like to see this item
     * @return whether or not the user can see this item because it has been
     *         rolled up to a calendar they can see.
     */
    private boolean canUserSeeBecauseRolledUp(final int user_id) {
        boolean bCanReallySee = false;

        if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
            String sSQL = "cal_item_id=" + cal_item_id
                + " AND EXISTS (select * from calitem_calendar cir"
                + " INNER JOIN vObjectUsers on CIR.calendar_id=vObjectUsers.secured_obj_id "
                + "where cir.cal_item_id=" + cal_item_id + " AND vObjectUsers.user_id="
                + user_id + " AND vObjectUsers.secured_obj_type=" + 32768
                + " AND token=?)";
            Vector vTemp = getForCriteria(calitem.class, cRecSource, sSQL, null,
                new Object[] { "tok_View" });
            bCanReallySee = (vTemp.size() == 1);
            vTemp.clear();
        } else {
            bCanReallySee = vobjectusers.canUserSeeThisCalendarsItems(user_id, calendar_id);
        }
        return bCanReallySee;
    }

    /**
     * convenience function to abstract whether or not an item can be seen.
     * 
     * @param user User who would like to see this item
     * @param use_rollup whether or not to check rollup items, too.
     * @return whether or not this item can be seen
     */
    public boolean canUserSeeThis(final User user, final boolean... use_rollup) {
        boolean fApprovedOrEnabled;
        fApprovedOrEnabled = (approved == STATUS_APPROVED) || user.isEnabled();
        if (!fApprovedOrEnabled) {
            return false;
        }
        boolean local_use_rollup = true;
        if (use_rollup.length == 1) {
            local_use_rollup = use_rollup[0];
        }

        return canUserSeeThis(user.user_id, local_use_rollup);
    }

    /**
     * Convenience function to determine if a user can see an item, including
     * rollups.
     * 
     * @param user_id ID of the User who would like to see this item.
     * @return whether or not this item can be seen
     */
    public boolean canUserSeeThis(final int user_id) {
        return canUserSeeThis(user_id, true);
    }

    /**
     * More Low Level convenience function to determine if a user can see an
     * item.
     * 
     * @param user_id ID of the User who would like to see this item.
     * @param use_rollup Whether or not to check rollup items, too.
     * @return whether or not this item can be seen
     * @see #canUserSeeThis(User,boolean...)
     */
    public boolean canUserSeeThis(final int user_id, final boolean use_rollup) {
        // check if calendar has been shared with the user.
        boolean fCanSee;
        fCanSee = vobjectusers.checkPermission(user_id, 32768, calendar_id, "tok_View");
        // not there? Check rollups if enabled
        if (!fCanSee && use_rollup) {
            fCanSee = canUserSeeBecauseRolledUp(user_id);
            // check privacy opts enforcement for above query
            if (fCanSee) {
                switch (privacy_opts) {
                    case PRIVACY_OPTS_PRIVATE:
                        fCanSee &= owner == user_id; // check if owner
                        break;
                    case PRIVACY_OPTS_NOROLLUP:
                    case PRIVACY_OPTS_ROLLBUSY:
                    case PRIVACY_OPTS_SHOWBUSY:
                        fCanSee = false;
                        break;
                }
            }
        }

        return fCanSee;
    }

    /**
     * Reset the the dependent values according to the recurrence type.
     * 
     * @throws IllegalStateException If record type is not weekly, monthly,
     *         annual or one time.
     */
    public void resetValues() {
        switch (rec_type) {
            case TYPE_WEEKLY:
                dow = 0;
                day = 0;
                duration = 0;
                month = ALL_MONTHS;
                break;
            case TYPE_MONTHLY:
                month = ALL_MONTHS;
                dow = 0;
                day = 0;
                duration = 0;
                break;
            case TYPE_ANNUAL:
                month = 0;
                duration = 0;
                dow = 0;
                day = 0;
                break;
            case TYPE_ONETIME:
                month = 0;
                dow = 0;
                day = 0;
                recurs = 0;
                break;
            default:
                throw new IllegalStateException("Unknown value for rec_type!");
        }

    }

    /**
     * Wrapper around getChildOccurringOn..
     * 
     * @param date the date to check for
     * @return if there is a child that occurs on the date
     * @see #getChildOccurringOn(SaneDate)
     */
    public boolean childOccursOn(final SaneDate date) {
        return getChildOccurringOn(date) != null;
    }

    /**
     * Searches through the set of child items to see if one of those occur on
     * the specified date.
     * 
     * @param date Date to check for
     * @return Item that occurs on the specified date.
     */
    public calitem getChildOccurringOn(final SaneDate date) {
        calitem ncc = null;
        if (date != null) {
            Vector l = getChildItems();
            int nc = l.size();
            for (int i = 0; i < nc; i++) {
                ncc = ((calitem) l.elementAt(i));
                if (ncc.occursOn(date)) {
                    return ncc;
                }
            }
            ncc = null;
        }
        return ncc;
    }

    /**
     * Function to determine if item occurs on a certain date.
     * 
     * @param sdThisDay date on which to check occurrence
     * @return Whether or not the item occurs on the specified day.
     */
    public boolean occursOn(final SaneDate sdThisDay) {
        boolean fDoesOccur = false;
        int jt = sdThisDay.getJulianDate();

        int nMaxDate = Integer.MIN_VALUE;
        int nMinDate = Integer.MAX_VALUE;

        if (starting_date == null) {
            nMaxDate = Integer.MIN_VALUE;
        } else {
            nMaxDate = starting_date.getJulianDate();
        }

        // if ending not set, then no ending be set ever
        if (ending_date == null) {
            nMinDate = Integer.MAX_VALUE;
        } else {
            nMinDate = ending_date.getJulianDate();
        }

        // first check the date range, then the recurrence pattern
        if (jt >= nMaxDate && jt <= nMinDate) {
            switch (rec_type) {
                case TYPE_WEEKLY:
                    fDoesOccur = occursOnWeekly(sdThisDay);
                    break;
                case TYPE_MONTHLY:
                    fDoesOccur = occursOnMonthly(sdThisDay, nMaxDate, nMinDate);
                    break;
                case TYPE_ANNUAL:
                    fDoesOccur = occursOnAnnual(sdThisDay, nMaxDate, nMinDate);
                    break;
                case TYPE_ONETIME:
                    fDoesOccur = true;
                    if (nMinDate == jt && ending_time != null) {
                        fDoesOccur = getEndTime24Hour_Int() > 0;
                    }
                    break;
                case TYPE_SPECIFIC:
                    fDoesOccur = occursOnSpecific(sdThisDay);
                    break;
                case TYPE_DAILY:
                    fDoesOccur = occursOnDaily(sdThisDay);
                    break;
                default:
                    throw new IllegalStateException("Unknown value for rec_type!");
            }
            // if it occurs, then check to see if there is an exception.
            if (fDoesOccur && rec_type != TYPE_SPECIFIC) {
                Vector vExceptions = getExceptions();
                int nSize = vExceptions.size();
                for (int i = 0; i < nSize; i++) {
                    if (((SaneDate) vExceptions.elementAt(i)).getJulianDate() == jt) {
                        fDoesOccur = false;
                    }
                }
            }
        }
        return fDoesOccur;
    }

    /**
     * low level function to determine if a daily item occurs
     * 
     * @param sdThisDay date we're checking
     * @return whether or not it occurs!
     */
    private boolean occursOnDaily(final SaneDate sdThisDay) {
        // every n days when set for "day", otherwise every weekday
        final int DAY_ONLY = 1;
        boolean rv = false; // assume no match
        if (isDOWSet(DOW_DAY)) {
            if (rinterval == DAY_ONLY) {
                // every day
                rv = true;
            } else {
                // check it against the interval
                int diff = sdThisDay.getJulianDate() - starting_date.getJulianDate();
                rv = (diff >= 0 && diff % rinterval == 0);
            }
        } else {
            // check for "WEEKDAY"
            int dow = sdThisDay.getDOW();
            rv = dow > DAY_SUNDAY && dow < DAY_SATURDAY;
        }

        return rv;
    }

    /**
     * low level method to detemine if a specific day occurs. The exceptions
     * hold the actual days of occurrence; the duration is used to reach
     * additional days.
     * 
     * @param sdWhen day which we'd like to determine if the event occurs on
     * @return Whether or not the event occurs on the day specified.
     */
    private boolean occursOnSpecific(final SaneDate sdWhen) {
        Vector vTemp = getExceptions();
        int j;

        int nDuration = duration;
        int nJulianDate = sdWhen.getJulianDate();

        if (nDuration <= 0) {
            nDuration = 1;
        }

        int mx = vTemp.size();

        for (int i = 0; i < mx; i++) {
            j = ((SaneDate) vTemp.elementAt(i)).getJulianDate();
            if (nJulianDate >= j && nJulianDate <= j + nDuration - 1) {
                return true;
            }

        }
        return false;
    }

    /**
     * low level method to determine if a monthly item occurs on a certain day
     * 
     * @param sdThisDay day to check on
     * @param nMinTime earliest Julian Time allowed
     * @param nMaxTime latest Julian Time allowed
     * @return whether or not the event occurs on a certain day
     */
    private boolean occursOnMonthly(final SaneDate sdThisDay, final int nMinTime,
        final int nMaxTime) {
        int nDuration = duration;

        if (nDuration <= 0) {
            nDuration = 1;
        }
        SaneDate sd = (SaneDate) sdThisDay.clone();
        for (int j = 0; j < nDuration; j++) {
            // check time limit (duration) and date ranges.
            if (nMinTime <= sd.getJulianDate() && sd.getJulianDate() <= nMaxTime) {
                if (occursOnMonthlyLowLevel(sd)) {
                    return true;
                }
            }
            sd.add(-1); // go backwards over the duration
        }

        return false;
    }

    /**
     * low level function to check if the user has 1+ of the weekend days set.
     * Checks user against all the weekend days of the month indicated (Saturday
     * & Sunday)
     * 
     * @param sdWhen date on which to check for
     * @return Whether or not the event occurs on a weekend day.
     */
    private boolean checkWeekendSet(final SaneDate sdWhen) {
        int iReturn = sdWhen.getJulianDate();
        int j = iReturn - (sdWhen.getDay() - 1); // Move to first of month.
        int jEnd = j + sdWhen.daysPerMonth();
        int iLast2 = 0;
        int iCurNum = 0;
        int wd = (j + 1) % 7 + DAY_SUNDAY; // + SUNDAY gives DOW;
        if (wd > DAY_SUNDAY && wd < DAY_SATURDAY) {
            j += DAY_SATURDAY - wd;
            wd = (j + 1) % 7 + DAY_SUNDAY; // + SUNDAY gives DOW;
        }
        while (j < jEnd) {
            iCurNum++;
            if (iReturn == j && iCurNum <= 4 && isRecurringOnOrdinalSet(iCurNum)) {
                return true;
            }
            iLast2 = j;
            if (wd == DAY_SUNDAY) {
                wd = DAY_SATURDAY;
                j += (DAY_SATURDAY - 1);
            } else {
                wd = DAY_SUNDAY;
                j++;
            }
        }
        return (iReturn == iLast2 && isRecurringOnOrdinalSet(ORDINAL_LAST));
    }

    /**
     * low level routine to check if an item occurs on a particular date
     * 
     * @param sdWhen day which we're checking against
     * @return Whether or not the event occurs on the day given.
     */
    private boolean occursOnMonthlyLowLevel(final SaneDate sdWhen) {
        boolean fReturn = false;
        if (getRecursOn() == RECURS_ON) { // Repeats on this specific day OF
            // MONTH
            fReturn = (day == sdWhen.getDay());
        } else { // Repeats Every This Day Of Week
            int wd = sdWhen.getDOW();
            // first, check for first, second, third, fourth, last
            int iCurNum = sdWhen.getDay();
            switch (getDOWOrdinal()) {
                case DOW_DAY_BIT:
                    if (isRecurringOnOrdinalSet(ORDINAL_EVERYOTHER)) {
                        // check every other day, based on the difference
                        fReturn =
                            sdWhen.getJulianDate() % 2 == starting_date.getJulianDate() % 2;
                    } else {
                        // check particular day of the month
                        fReturn = (iCurNum <= 4 && isRecurringOnOrdinalSet(iCurNum));
                        // check for last day of the month
                        if (isRecurringOnOrdinalSet(ORDINAL_LAST)) {
                            fReturn |= (iCurNum == sdWhen.daysPerMonth());
                        }
                    }
                    break;
                case DOW_WEEKDAY_BIT:
                    // check weekdays
                    if (wd < DAY_MONDAY || wd > DAY_FRIDAY) {
                        // definitely can't occur on the weekend
                        fReturn = false;
                    } else {
                        if (iCurNum <= 6) {
                            // find number of weekdays up to now, then check
                            // the appropriate occurrence
                            try {
                                SaneDate sd =
                                    new SaneDate(sdWhen.getYear(), sdWhen.getMonth(), 1);
                                int n = 0;
                                for (int i = 0; i < iCurNum; i++) {
                                    if (sd.getDOW() > DAY_SUNDAY
                                        && sd.getDOW() < DAY_SATURDAY) {
                                        n++;
                                    }
                                    sd.add(1);
                                }
                                fReturn = (n <= 4 && isRecurringOnOrdinalSet(n));
                            } catch (InvalidDateException e) {
                                fReturn = false;
                            }
                        }
                        if (!fReturn && isRecurringOnOrdinalSet(ORDINAL_LAST)) {
                            // check to see if it is last weekday of month
                            if (iCurNum == sdWhen.daysPerMonth()) {
                                fReturn = true;
                            } else if (wd == DAY_FRIDAY && iCurNum + 3 > sdWhen.daysPerMonth()) {
                                // check if friday is last weekday
                                fReturn = true;
                            }
                        }
                    }
                    break;
                case DOW_WEEKEND_DAY_BIT:
                    if (wd == DAY_SUNDAY || wd == DAY_SATURDAY) {
                        // Occurs on weekend
                        fReturn = checkWeekendSet(sdWhen);
                    }
                    break;
                default:
                    if (isRecurringOnOrdinalSet(ORDINAL_EVERYOTHER) && isDOWSet(wd)) {
                        // every other week check
                        fReturn = (sdWhen.getJulianDate() - starting_date.getJulianDate()) % 14 == 0;
                    } else if (isDOWSet(wd)) {
                        fReturn = isRecurringOnOrdinalSet((iCurNum + 6) / 7);
                        // check for last such day of month
                        if (isRecurringOnOrdinalSet(ORDINAL_LAST)
                            && (iCurNum + 7 > sdWhen.daysPerMonth())) {
                            fReturn |= true;
                        }
                    }
                    break;
            }
        }
        // now check for repeat intervals
        if (fReturn && rinterval > 1) {
            fReturn &= ((sdWhen.getYear() * 12 + sdWhen.getMonth()) - (starting_date.getYear() * 12 + starting_date
                .getMonth())) % rinterval == 0;
        }
        return fReturn;
    }

    /**
     * Low level method to determine if an event occurs on a given day (weekly)
     * 
     * @param sdWhen SaneDate to check
     * @return Whether the event occurs on the date specified.
     */
    private boolean occursOnWeekly(final SaneDate sdWhen) {
        boolean fDoesOccur;
        fDoesOccur = isDOWSet(sdWhen.getDOW());
        // check repeat interval
        if (rinterval > 1) {
            // check division by number of weeks spanned
            int iDiff = sdWhen.getJulianDate() - starting_date.getJulianDate();
            fDoesOccur &= ((iDiff >= 0) && ((iDiff % (rinterval * 7)) < 7));
        }
        return fDoesOccur;
    }

    /**
     * Low Level method to determine if something occurs on the specified day.
     * 
     * @param sdThisDay SaneDate to be checked
     * @param nMinTime Earliest Julian Time allowed
     * @param nMaxTime Latest Julian Time allowed
     * @return Whether or not the event occurs on the date given.
     */
    private boolean occursOnAnnual(final SaneDate sdThisDay, final int nMinTime, final int nMaxTime) {
        int iCount = 0;
        boolean fDOM = false;
        final int DOM_ADJUST = -1;
        SaneDate sd = (SaneDate) sdThisDay.clone();
        int nDuration = duration;

        if (nDuration <= 0) {
            nDuration = 1;
        }

        do { // always have to do this loop once
            // check time range
            if (nMinTime <= sd.getJulianDate() && sd.getJulianDate() <= nMaxTime
                && isMonthSet(sd.getMonth())) {
                if (getRecursOn() == RECURS_ON) {
                    // day of month occurrence
                    fDOM = getDay() == sd.getDay();
                } else {
                    // every occur occurrence
                    fDOM = occursOnMonthlyLowLevel(sd);
                }
            }
            sd.add(DOM_ADJUST);
            iCount++;
        } while (!fDOM && iCount < nDuration);
        return fDOM;
    }

    /**
     * Retrieve the list of resources the user can use that have not already
     * been applied to this calendar item.
     * 
     * @param nUser user for which to return resources
     * @return resources which have not been applied to this item ID.
     */
    public Vector getAvailableResources(final int nUser) {
        // first get list of available resources
        Vector vAvailable = resource.getItemsUserCanUse(nUser);
        Vector vTemp = getResources();
        calitemresource cir;
        int p;

        // now for each resource in use, remove from list of available resources
        for (int i = 0; i < vTemp.size(); i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            for (int j = 0; j < vAvailable.size(); j++) {
                p = ((resource) vAvailable.elementAt(j)).resource_id;
                if (p == cir.resource_id) {
                    vAvailable.removeElementAt(j);
                    break;
                }
            }
        }
        return vAvailable;
    }

    /**
     * Retrieve the Entire List of resources for use by the calendar item in
     * memory
     * 
     * @param fAlsoDeleted whether or not the list of resources should also
     *        contain those items that are marked as delete in memory
     * @return Resources for this calendar item
     */
    public Vector<calitemresource> getResources(final boolean fAlsoDeleted) {
        Vector vTemp = getResourcesLL();
        if (fAlsoDeleted) {
            return vTemp;
        } else {
            // create new Vector
            Vector vTemp2 = new Vector(vTemp.size() + 1);
            Enumeration e = vTemp.elements();
            while (e.hasMoreElements()) {
                calitemresource ncir = (calitemresource) e.nextElement();
                if (!ncir.getDeleteMark()) {
                    vTemp2.add(ncir);
                }
            }
            return vTemp2;
        }
    }

    /**
     * Retrieve the List of resources from memory that have not been marked as
     * deleted. Convenience function to getResources(false)
     * 
     * @see #getResources(boolean)
     * @return Resources for this calendar item
     */
    public Vector<calitemresource> getResources() {
        return getResources(false);
    }

    /**
     * Retrieve the member that resources are stored in. Loads the set if
     * necessary.
     * 
     * @return resources set at the save-set level
     */
    private Vector<calitemresource> getResourcesLL() {
        if (vResources == null) {
            vResources = calitemresource.getItemResources(cal_item_id);
        }
        return vResources;
    }

    /**
     * internal set resources routine
     * 
     * @param vNewResources Set of resources to use for the next collection
     */
    protected void setResourcesLL(final Vector<calitemresource> vNewResources) {
        vResources = vNewResources;
    }

    /**
     * Find the resource reservation for the given resource.
     * 
     * @param resource_id Resource to fetch from collection
     * @return resource requirement for that item
     */
    public calitemresource getSpecificResource(final int resource_id) {
        Vector vTemp = getResourcesLL();
        calitemresource cir;
        for (int i = 0; i < vTemp.size(); i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            if (cir.resource_id == resource_id) {
                return cir;
            }
        }
        return null; // resource not needed by item, return null
    }

    /**
     * Copy an item into a new item that is linked to it as a setup item.
     * 
     * @param original Item to copy
     * @return Linked Setup Item Instance
     */
    public static final calitem createLinkedSetupItem(final calitem original) {
        calitem c = new calitem();
        SQLException sqe = null;

        try {
            copyPublicFields(original, c, "cal_item_id", "itemguid", "last_update", "link_type", "owner_name");
            c.calendar_id = WebApp.getIntProperty("SetupTeardownCalendar", original.calendar_id);
            c.link_type = calitem.LINK_SETUP;
            c.parent_item = original.cal_item_id;
            copyResources(original, c, true, original.owner);
            copyAttachments(original, c);
            c.update(); // create the reference
        } catch (SQLException e) {
            sqe = e;
        }
        if (sqe != null) {
            WebApp.log("Creating Linked item", sqe);
        }
        return c;
    }

    /**
     * Write the internal collection of rollups to the database. Rollups to
     * the item's own calendar are deleted.
     * 
     * @throws SQLException
     */
    private boolean updateRollups() throws SQLException {
        calitemcalendar ncic;
        if (lstRollups != null) {
            if (lstRollups.isEmpty()) {
                // optimization when no calendars are included
                calitemcalendar.deleteForEvent(cal_item_id);
            } else {
                StringBuffer sb = new StringBuffer(128);

                for (int i = 0; i < lstRollups.size(); i++) {
                    ncic = lstRollups.get(i);
                    if (ncic.calendar_id == calendar_id) {
                        // this is the item's own calendar, no sense in having
                        // it added to the rollups
                        ncic.delete();
                    } else {
                        sb.append(ncic.calendar_id).append(',');

                        // ensure that this record is updated against
                        // the same item
                        if (ncic.cal_item_id != cal_item_id) {
                            ncic.cal_item_id = cal_item_id;
                        }
                        ncic.update();
                    }
                }

                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                    calitemcalendar.deleteRollupsForEventNotInList(cal_item_id, sb.toString());
                }

            }
        }
        lstRollups = null; // force a re-select to reflect DB state
        return true;
    }

    /**
     * Removes all items from the internal collection of rollup data.
     */
    public void clearRollups() {
        List<calitemcalendar> lst = getRollups();
        lst.clear();
    }

    /**
     * get the internal collection of calitemcalendar records.
     * 
     * @return collection of current rollups and relationships.
     */
    public List<calitemcalendar> getRollups() {
        if (lstRollups == null) {
            lstRollups = calitemcalendar.getItemsForEvent(cal_item_id);
        }
        return lstRollups;
    }

    /**
     * Add a new rollup object or update one already in existence.
     * 
     * @param new_cal_id Calendar to Roll-Up to
     * @param new_aprv_state Approval State of the Event in this calendar
     * @return New or Current Rollup Object
     */
    public calitemcalendar addRollup(final int new_cal_id, final int new_aprv_state) {
        List<calitemcalendar> lst = getRollups();
        boolean fFound = false;
        calitemcalendar ncicToSend = null;
        calitemcalendar ncic;

        // check if the rollup already exists
        for (calitemcalendar ncicExisting : lst) {
            ncic = ncicExisting;
            if (ncic.calendar_id == new_cal_id) {
                // set only if changed, skip otherwise
                if (ncic.approved_state != new_aprv_state) {
                    ncic.approved_state = new_aprv_state;
                    if (new_aprv_state == 1) {
                        ncic.approve_date = new Timestamp(System.currentTimeMillis());
                    } else {
                        ncic.approve_date = null;
                    }
                }
                ncicToSend = ncic;
                fFound = true;
                break;
            }
        }

        if (!fFound) {
            // create it
            ncic = new calitemcalendar();
            ncic.calendar_id = new_cal_id;
            ncic.cal_item_id = this.cal_item_id;
            ncic.approved_state = new_aprv_state;
            if (new_aprv_state == 1) {
                ncic.approve_date = new Timestamp(System.currentTimeMillis());
            }
            lst.add(ncic);
            ncicToSend = ncic;
        }
        return ncicToSend;
    }

    /**
     * Remove an item from the list of rollups in memory.
     * 
     * @param nCalendarID Calendar Items for this rollup will be removed.
     */
    public void removeRollup(final int nCalendarID) {
        List<calitemcalendar> lst = getRollups();
        for (int i = 0; i < lst.size(); i++) {
            if (lst.get(i).calendar_id == nCalendarID) {
                lst.remove(i);
                break;
            }
        }

    }

    /**
     * Returns if that calendar exists as a rollup, and if so, it's DB
     * table-related object (calitemcalendar), otherwise null.
     * 
     * @param nCalendarID Calendar of Rollup/Relationship Object to check for.
     * @return if that calendar exists as a rollup, and if so, it's DB
     *         table-related object (calitemcalendar), otherwise null.
     */
    public calitemcalendar getRollupItem(final int nCalendarID) {
        List<calitemcalendar> lst = getRollups();
        calitemcalendar ncic = null;
        for (int i = 0; i < lst.size(); i++) {
            ncic = lst.get(i);
            if (ncic.calendar_id == nCalendarID) {
                return ncic;
            }
        }
        return null;
    }

    /**
     * Low Level helper function designed to copy a given item's resource set
     * into another item.
     * 
     * @param from_event Event from which resources are copied from
     * @param to_event Event to which the resources are copied into
     * @param transfer_approval If approval codes should be copied.
     * @param new_user_id ID of user who will <i>own</i> the new resource
     *        reservation.
     */
    private static void copyResources(final calitem from_event, final calitem to_event,
        final boolean transfer_approval, final int new_user_id) {
        Vector vTemp = from_event.getResources();
        Vector vTemp2;
        int nMax = vTemp.size();
        calitemresource cir;
        calitemresource cir2;

        // copy each resource, preserving the quantity used
        for (int i = 0; i < nMax; i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            to_event.addResource(cir.resource_id, new_user_id, cir.qty_used);
        }

        if (!transfer_approval) {
            return;
        }

        vTemp2 = to_event.getResources();
        nMax = vTemp2.size();

        // copy the approval codes from the matching source resources
        for (int i = 0; i < nMax; i++) {
            cir = (calitemresource) vTemp2.elementAt(i);
            for (int j = 0; j < vTemp.size(); j++) {
                cir2 = (calitemresource) vTemp.elementAt(j);
                if (cir.resource_id == cir2.resource_id) {
                    cir.approved = cir2.approved;
                    break;
                }
            }
        }
    }

    /**
     * Helper function for coping attachment references between calendar events
     * 
     * @param from Item to copy attachments from
     * @param to Item to copy attachments to
     */
    private static void copyAttachments(final calitem from, final calitem to) {
        Vector fromAtt = from.getAttachments();
        int nMax = fromAtt.size();
        for (int k = 0; k < nMax; k++) {
            calitemattachments citemattSource = (calitemattachments) fromAtt.elementAt(k);
            to.addAttachment(citemattSource.getAttachment());
        }
    }

    /**
     * Low Level helper function to copy rollups
     * 
     * @param from Item to copy rollups from
     * @param to Item to copy rollups to
     */
    private static void copyRollups(final calitem from, final calitem to) {
        if (to.link_type != calitem.LINK_SETUP && WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
            calitemcalendar ncicNew;
            for (calitemcalendar ncicSource : from.getRollups()) {
                // only in memory; written when the target event is updated
                ncicNew =
                    to.addRollup(ncicSource.calendar_id,
                                ncicSource.approved_state);
                ncicNew.approver = ncicSource.approver;
            }
        }
    }

    /**
     * Low Level Helper Routine to copy Public non-static Fields from one object
     * to another, excluding the names listed (typically keys, or otherwise
     * unique items are excluded). SaneDate values are cloned, all other
     * references are copied as is.
     * 
     * @param source Object from which to copy details from
     * @param destination Object to copy details to
     * @param exclude sorted array of field names to exclude from copying
     * @return The new, copied, object. (the same destination param).
     */
    private static calitem copyPublicFields(final calitem source, final calitem destination,
        final String... exclude) {
        try {
            Field f[] = source.getClass().getFields();
            Field fTemp;
            int ndx;

            // we don't copy static fields
            for (int i = 0; i < f.length; i++) {
                fTemp = f[i];
                ndx = fTemp.getModifiers();
                if ((ndx & Modifier.STATIC) != Modifier.STATIC
                    && (ndx & Modifier.PUBLIC) == Modifier.PUBLIC) {
                    // one more check for the excluded fields
                    if (exclude != null) {
                        ndx = Arrays.binarySearch(exclude, fTemp.getName());
                        if (ndx >= 0) {
                            continue; // field should not be copied, on to the next
                        }
                    }
                    Object o = fTemp.get(source);
                    // clone dates only
                    if (o instanceof SaneDate) {
                        fTemp.set(destination, ((SaneDate) o).clone());
                    } else {
                        fTemp.set(destination, o);
                    }
                }
            }

        }
        // if any of this happens, something is really wrong, we'll output to
        // error stream
        catch (IllegalArgumentException e) {
            System.err.println("calitem.copyPublicFields() - " + e.toString());
        } catch (IllegalAccessException e) {
            System.err.println("calitem.copyPublicFields() - " + e.toString());
        }
        return destination;
    }

    /**
     * Returns an Item for overriding recurrence
     * 
     * @param template Complete and total parent event
     * @param sdBasis Date of the instance to override
     * @param nUser User ID for whom to create event (Used in Resource
     *        Allocations)
     * @return A non-recurring duplicate item for the date given, or null on
     *         error.
     */
    public static final calitem getSpecificEditInstance(final calitem template,
        final SaneDate sdBasis, final int nUser) {
        calitem c = null;
        SQLException sqe = null;

        if (template.getType() == calitem.TYPE_SPECIFIC) {
            template.deleteException(sdBasis);
        } else {
            template.addException(sdBasis);
        }
        try {
            c = new calitem();
            // Copy most things, excluding keys, calitem references, exceptions
            copyPublicFields(template, c, "cal_item_id", "ending_date", "exceptions", "itemguid",
                "last_update", "link_type", "owner_name", "parent_item", "starting_date");
            if (template.link_type == calitem.LINK_SETUP) {
                c.link_type = calitem.LINK_SETUP;
                c.parent_item = template.parent_item;
            } else {
                c.link_type = calitem.LINK_INSTANCE;
                c.parent_item = template.cal_item_id;
            }
            c.setType(calitem.TYPE_ONETIME);
            c.starting_date = (SaneDate) sdBasis.clone();
            c.ending_date = new SaneDate(sdBasis.getJulianDate() + c.duration);
            // copy resources
            copyResources(template, c, true, nUser);
            // copy attachments
            copyAttachments(template, c);
            // copy rollups
            copyRollups(template, c);

            template.update();
            c.update(); // create the reference

            // copy notification settings from earlier user settings
            // Database-Level "Copy"
            String sSQL = "insert into notuseritem (n_user_id,cal_item_id,notificationflags,days_offset)"
                + " select n_user_id," + c.cal_item_id
                + ",notificationflags,days_offset from notuseritem where cal_item_id="
                + template.cal_item_id;
            MHdbConn conn = getDBConn();
            Statement s = conn.cn.createStatement();
            s.executeUpdate(sSQL);
            s.close();
            conn.freeConnection();

            // if we have a setup item template, we should copy it too
            calitem calitemSetupTemplate;
            calitemSetupTemplate = template.getLinkedSetupItem();
            if (calitemSetupTemplate != null) {
                calitem calitemSetupInstance =
                    getSpecificEditInstance(calitemSetupTemplate, sdBasis, nUser);
                calitemSetupInstance.parent_item = c.cal_item_id;
                calitemSetupInstance.update();
            }

        } catch (SQLException e) {
            sqe = e;
        }
        if (sqe != null) {
            WebApp.log("getSpecificEditInstance!", sqe);
            c = null;
        }
        return c;
    }

    /**
     * Returns an Item for constructing a new series starting at a date newer
     * than the current one; stops old series at one day prior to start date.
     * 
     * @param template ActuaL item amongst series which we'd like to generate a
     *        new series from.
     * @param sdBasis Day the new series should start.
     * @param u user responsible for edits
     * @param rb resource bundle for logging
     * @return An item representing the next new series, or null if error
     */
    public static final calitem getNewSeriesStart(final calitem template, final SaneDate sdBasis,
        final User u, final ResourceBundle rb) {
        if (sdBasis.equals(template.starting_date)) {
            return template;
        }
        calitem c = null;
        Exception exSysException = null;

        c = template.copyEvent();
        c.approved = template.approved; // keep approved attribute instead of
        // default (set to unapproved)
        int nJulian = sdBasis.getJulianDate();

        // split the exceptions between the old and new series
        Vector vCopyExceptions = template.getExceptions();
        if (!vCopyExceptions.isEmpty()) {
            @SuppressWarnings("unchecked")
            Vector<SaneDate> vCopy = new Vector<SaneDate>(vCopyExceptions);
            SaneDate sd;
            for (int k = 0; k < vCopy.size(); k++) {
                sd = vCopy.get(k);
                if (sd.getJulianDate() < nJulian) {
                    // before this date belongs to the old series only
                    c.deleteException(sd);
                    continue;
                } else if (sd.getJulianDate() >= nJulian) {
                    template.deleteException(sd);
                }
            }
        }
        try {
            switch (template.getType()) {
                case TYPE_SPECIFIC:
                    break; // for a specific item, the exceptions set is used to
                    // find date range, can't modify the base date
                default:
                    template.ending_date = new SaneDate(nJulian - 1);
                    c.starting_date =
                        new SaneDate(nJulian);
                    break;
            }

            // perform updates
            template.update();
            c.update();

            // log this interesting fact
            Logger l = new Logger(u, rb);
            l.logEdit(template, "getNewSeriesStart(End=" + sdBasis.toString() + ", Created Event="
                + c.cal_item_id + ")");
            l.logCreate(c, "getNewSeriesStart(Start=" + sdBasis.toString() + ", Copied from Event ID="
                + template.cal_item_id + ")");

            // copy original item's notification settings
            // DB Level Copy
            String sSQL = "insert into notuseritem (n_user_id,cal_item_id,notificationflags,days_offset)"
                + " select n_user_id," + c.cal_item_id
                + ",notificationflags,days_offset from notuseritem where cal_item_id="
                + template.cal_item_id;
            MHdbConn conn = getDBConn();
            Statement s = conn.cn.createStatement();
            s.executeUpdate(sSQL);
            s.close();
            conn.freeConnection();

            calitem calitemSetupTemplate;
            calitemSetupTemplate = template.getLinkedSetupItem();
            if (calitemSetupTemplate != null) {
                calitem calitemSetupNewSeries =
                    calitem.getNewSeriesStart(calitemSetupTemplate, sdBasis, u, rb);
                calitemSetupNewSeries.parent_item = c.cal_item_id;
                calitemSetupNewSeries.update();
            }

        } catch (SQLException eOne) {
            exSysException = eOne;
        } catch (IllegalArgumentException e) {
            exSysException = e;
        }
        if (exSysException != null) {
            c = null;
            WebApp.log("getNewSeriesStart()!", exSysException);
        }
        return c;
    }

    /**
     * Return a copy of this item. Copies the event plus resources, attachments
     * and rollups.
     * 
     * @return Copy of this item
     */
    public calitem copyEvent() {
        calitem c =
            copyPublicFields(this, new calitem(), "approved", "cal_item_id", "itemguid",
                "last_update", "owner_name");
        // copy resources, with no approver id since approval starts over
        copyResources(this, c, false, Integer.MIN_VALUE);
        copyAttachments(this, c);
        copyRollups(this, c);
        return c;
    }

    /**
     * Notify those responsible for resources that they have been requested to
     * be used at the indicated time.
     * 
     * @param requestor User who is using these items for this time slot
     * @param useLocale Locale to use for formatting information in message
     * @param rb Resource Bundle With Text Info
     * @param servContext The servlet context -- can't send msgs w/o it.
     * @return Whether or not the resources were requested or not.
     * @throws MessagingException If any of the resource requests can't be sent.
     */
    public boolean sendResourceRequests(final User requestor, final Locale useLocale,
        final ResourceBundle rb, final ServletContext servContext) throws MessagingException {
        Vector vResources = getResources();
        Hashtable htRequests = new Hashtable();
        StringBuffer sbReqList = new StringBuffer(256);
        MessagingException sysException = null;

        calitemresource cir;
        User userRecipient;
        Vector vChain;

        // GET RECIPIENT LISTS
        User userOwner = new User(owner);
        CalendarItemFormatter cif = WebApp.getCalItemFormatter();
        cif.setUser(userOwner);
        cif.setTypeAndInstance(32771, -1);
        cif.setResourceBundle(rb);
        cif.setItem(this);

        for (int i = 0; i < vResources.size(); i++) {
            sbReqList.setLength(0);
            cir = (calitemresource) vResources.elementAt(i);
            if (cir.getIsNewFlag() && cir.approved == 0) {
                vChain = cir.getApprovers();
                if (!vChain.isEmpty()) {
                    for (int j = 0; j < vChain.size(); j++) {
                        userRecipient = (User) vChain.elementAt(j);
                        if (!userRecipient.isPrefSet(32)) {
                            sbReqList.append(userRecipient.user_id).append('-');
                        }
                    }
                    // add resource to the appropriate hashtable
                    vChain = (Vector) htRequests.get(sbReqList.toString());
                    if (vChain == null) {
                        vChain = new Vector();
                        htRequests.put(sbReqList.toString(), vChain);
                    }
                    vChain.add(cir);
                } // end if we have approval chain
            } // end if new resource
        } // end for all resources, build list

        // short cut return, no resources are being requested
        if (htRequests.isEmpty()) {
            return true;
        }

        // one message per set of approvers
        StringBuffer sbReqNames = new StringBuffer(256);
        Enumeration e = htRequests.keys();
        String sSubject;
        String sTemplate;
        sSubject = rb.getString("ResourceRequestSubject");
        MessageFormat mf = new MessageFormat(sSubject);
        sSubject = mf.format(new Object[] { requestor.toString() }, new StringBuffer(), null).toString();
        mf = null;
        sTemplate = CalHelper.getMailTemplate("ResourceRequested", useLocale, servContext, rb);
        while (e.hasMoreElements()) {
            MHMail m = WebApp.getMailer();
            m.setSubject(sSubject);
            if (requestor.email_address != null) {
                m.setReplyTo(requestor.email_address);
                m.addCCRecipient(requestor.getFormattedEmailAddress());
            }
            String s = null;

            if (userOwner.isEnabled()) {
                if (!requestor.equals(userOwner)) {
                    // add the owner of the event
                    if (userOwner.email_address != null) {
                        m.addRecipient(userOwner.getFormattedEmailAddress());
                    }
                }
            } else {
                List<String> replyAddresses = MHMail.extractAddresses(contact_info);

                if (!replyAddresses.isEmpty()) {
                    m.setReplyTo(replyAddresses.get(0));
                    for (String addr : replyAddresses) {
                        m.addCCRecipient(addr);
                    }
                }
            }
            s = (String) e.nextElement();
            sbReqNames.setLength(0); // empty for next resource
            vChain = (Vector) htRequests.get(s);
            Vector v = ((calitemresource) vChain.elementAt(0)).getApprovers();

            for (int i = 0; i < v.size(); i++) {
                userRecipient = (User) v.elementAt(i);
                if (userRecipient.email_address != null && !userRecipient.equals(requestor)
                    && !userRecipient.isPrefSet(32)) {
                    m.addRecipient(userRecipient.getFormattedEmailAddress());
                }
            }

            for (int i = 0; i < vChain.size(); i++) {
                sbReqNames.append(((calitemresource) vChain.elementAt(i)).resource_name)
                    .append('\n');
            }
            if (m.getRecipients().size() > 0) { // don't send message if no
                // recipients for it
                mf = new MessageFormat(sTemplate);

                String naText = rb.getString("NA");
                String sDur1;
                String sDur2;

                if (this.getType() != calitem.TYPE_ONETIME) {
                    sDur1 =
                        starting_time == null ? "" : starting_time;
                    sDur2 = ending_time == null ? "" : ending_time;
                    naText = getRecurrenceDescription(useLocale, rb);
                } else {
                    sDur1 = (starting_date == null ? rb.getString("NoneSpecified")
                            : starting_date.toString(useLocale));
                    sDur2 = (ending_date == null ? rb.getString("NoneSpecified")
                            : ending_date.toString(useLocale));
                    if (starting_time != null) {
                        sDur1 += " " + starting_time;
                    }
                    if (ending_time != null) {
                        sDur2 += " " + ending_time;
                    }
                }

                String sRequestor;
                if (!requestor.isEnabled() && (contact_name != null || contact_info != null)) {
                    sRequestor =
                        MHUtil.NVL(contact_name, "") + " (" + MHUtil.NVL(contact_info, "") + ")";
                } else {
                    sRequestor = requestor.toString();
                }

                m.setBody(mf.format(new Object[] {
                    sRequestor,
                    cif.getEventDescription(null, new StringBuilder(80)).toString(),
                    sbReqNames.toString(), sDur1, sDur2, WebApp.getURLBase()
                        + "ApproveResources.html", naText }, new StringBuffer(), null).toString());
                try {
                    m.sendSMTP();
                } catch (MessagingException eMSG) {
                    Logger lOne = new Logger(requestor, rb);
                    lOne.logBoth("sendResourceRequests()", eMSG);
                    lOne.logSystem(m.toString());
                    sysException = eMSG;
                }
            }
        }
        if (sysException != null) {
            throw sysException;
        }
        return true;
    }

    /**
     * Determine if all resources are approved.
     * 
     * @return All resources approved?
     */
    public boolean areAllResourcesApproved() {
        Vector vTemp = getResources();
        boolean fAllApproved = true;
        int i = 0;
        while (fAllApproved && i < vTemp.size()) {
            fAllApproved = (((calitemresource) vTemp.elementAt(i)).approved == 1);
            i++;
        }
        return fAllApproved;
    }

    /**
     * retrieve a helper set of resources for a particular approver, this set of
     * data is transient and is NOT associated with the master vector.
     * 
     * @param user_id user who is asking
     * @return collection of resource to be seen/approved by user
     */
    public Vector getResourcesUserCanSee(final int user_id) {
        return calitemresource.getUserItemResources(cal_item_id, user_id);
    }

    /**
     * Write the internal collection of resources to the database.
     * 
     * @throws SQLException
     * 
     */
    public boolean updateResources() throws SQLException {
        Vector vTemp = getResourcesLL(); // invokes the creation routine if the
        // vector was not previously initialized
        calitemresource cir;
        SQLException failure = null;

        int i;

        for (i = 0; i < vTemp.size(); i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            cir.cal_item_id = cal_item_id;
            try {
                cir.update();
            } catch (SQLException e) {
                failure = e;
            }
        }

        vResources = null; // empty the vector so that the resources get
        // re-loaded.
        if (failure != null) {
            throw failure;
        }
        return true;
    }

    /**
     * Low Level routine that adds a resource to the approval list in memory.
     * <i>WARNING</i>: DB update is NOT done!
     * 
     * @param resource_id Resource to add or update
     * @param user_id User for whom to add the resource (used for pre-approval
     *        checks)
     * @param quantity the quantity to use (defaults to 1 if not set)
     * @return whether or not the resource list was changed
     */
    public boolean addResource(final int resource_id, final int user_id, final int... quantity) {
        Vector vTemp = getResourcesLL();
        int qtyUsed = 1; // the default quantity
        if (quantity.length == 1) {
            qtyUsed = quantity[0];
        }

        calitemresource cir;
        calitemresource ncir;
        resource r = new resource(resource_id);

        // check for it already being there
        for (int i = 0; i < vTemp.size(); i++) {
            ncir = (calitemresource) vTemp.elementAt(i);
            if (ncir.resource_id == resource_id) {
                if (!ncir.getDeleteMark()) {
                    if (ncir.qty_used == qtyUsed) {
                        return false; // equal state of resource in list and
                    }
                    // requested, return false
                }
                // item has been undeleted or quantity changed.
                ncir.setDeleteMark(false);
                if ((qtyUsed > ncir.qty_used) && (!r.isPreApproved(user_id))) {
                    // unwind the approval here
                    ncir.approved = 0;
                }
                ncir.qty_used = qtyUsed;
                return true; // all updating has been done
            }
        }

        cir = new calitemresource();
        cir.cal_item_id = cal_item_id;
        cir.setDeleteMark(false);
        cir.setIsNewFlag(true);
        cir.resource_id = resource_id;

        // populate the resource name for mail generation
        cir.resource_type_id = r.resource_type_id;
        cir.type_description = r.type_description;
        cir.resource_name = r.resource_name;
        cir.qty_used = qtyUsed;

        // check if pre-approved
        if (r.isPreApproved(user_id)) {
            cir.approved = 1;
        }

        vTemp.add(cir);

        return true;
    }

    /**
     * low level version of calitem resource delete. It <i>does not</i> update
     * the DB
     * 
     * @param resource_id resource to be deleted internally from list
     * @return whether or not the resource was in use for this item
     */
    public boolean deleteResource(final int resource_id) {
        Vector vTemp = getResourcesLL();
        calitemresource cir;

        for (int i = 0; i < vTemp.size(); i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            if ((cir.resource_id == resource_id)) {
                cir.setDeleteMark(true);
                return true;
            }
        }
        return false; // couldn't find the resource in the set to delete
    }

    /**
     * Convenience function to mark all resources for deletion.
     */
    public void deleteAllResources() {
        Vector vTemp = getResourcesLL();
        calitemresource cir;

        for (int i = 0; i < vTemp.size(); i++) {
            cir = (calitemresource) vTemp.elementAt(i);
            cir.setDeleteMark(true);
        }
    }

    /**
     * Retrieve the built contact info including e-mail or URL link as
     * appropriate.
     * 
     * @return HTML that constructs the appropriate contact info.
     */
    public String getContactInfoHtml() {
        StringBuilder sb = new StringBuilder(128);

        if (contact_info == null) {
            if (contact_name != null) {
                sb.append(htmlText(contact_name));
            }
        } else {
            String sInfo = htmlText(contact_info);
            String sName = (contact_name == null ? null : htmlText(contact_name));
            if (contact_info.indexOf('@') > 0) {
                // probably an e mail address
                String sTemp;
                sTemp = description.replaceAll("<[^>]+>", ""); // strip HTML tags
                sTemp = BaseServlet.htmlEncode(sTemp, new StringBuffer()).toString();

                if (sTemp.indexOf('$') >= 0) {
                    // escape $ so replaceAll() doesn't read it as a group
                    // reference
                    sTemp = sTemp.replaceAll("\\$", "\\\\\\$");
                }

                if (sName != null) {
                    sb.append(sName).append("<BR>");
                }

                try {
                    sTemp = URLEncoder.encode(sTemp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }

                sb.append(sInfo
                    .replaceAll(
                        "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}",
                        "<A HREF=\"mailto:$0?Subject=" + sTemp + "\">$0</A>"));

            } else if (contact_info.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)")) {
                // likely this is a URL for contact info
                sb.append("<A Class=ContactInfoURL HREF=\"").append(sInfo).append("\" TARGET=\"_CI")
                    .append(System.currentTimeMillis()).append("\">");
                if (sName == null) {
                    sb.append(sInfo);
                } else {
                    sb.append(sName);
                }
                sb.append("</A>");
            } else if (contact_info.matches("(?i)(www\\.{1}\\S+)")) {
                // someone has entered an HTTP URL with no http://
                sb.append("<A Class=ContactInfoURL HREF=\"http://").append(sInfo).append("\" TARGET=\"_CI")
                    .append(System.currentTimeMillis()).append("\">");
                if (sName == null) {
                    sb.append(sInfo);
                } else {
                    sb.append(sName);
                }
                sb.append("</A>");
            } else {
                // no e-mail or http URI, just add contact name
                // and contact info straight out
                if (sName != null) {
                    sb.append(sName).append("<BR>");
                }
                sb.append(sInfo);
            }
        }
        return sb.toString();

    }

    /**
     * HTML-encode plain text for output in markup.
     * 
     * @param s text to encode
     * @return encoded text
     */
    private static String htmlText(final String s) {
        return BaseServlet.htmlEncode(s, new StringBuffer()).toString();
    }

    /**
     * Method searches collection of calitems to check for those that use the
     * given resource at the same time as this item.
     * 
     * @param nResourceID Resource for which we are checking for re-use
     * @param nBaseQty Qty of resource that we would like to reserve for this
     *        resource (shared quantities are checked against the quantity on
     *        hand)
     * @return list of collisions that would occur with this data
     */
    @SuppressWarnings("unchecked")
    public List<ResourceConflict> getResourceConflicts(final int nResourceID, final int nBaseQty) {
        resource thisResource = new resource(nResourceID);
        if (thisResource.resource_shared != 0) {
            return Collections.emptyList();
        }
        Vector<calitem> vCollisions;
        SaneDate sdTmp = new SaneDate(WebApp.getTimeZone(), Locale
            .getDefault());
        SaneDate sdBegin = null;
        SaneDate sdEnd = null;

        if (starting_date != null && !starting_date.before(sdTmp)) {
            sdBegin = (SaneDate) starting_date.clone();
        } else if (getType() == TYPE_SPECIFIC) {
            // item special dates
            Vector<SaneDate> vDates = getExceptions();
            if (vDates.isEmpty()) {
                return Collections.emptyList();
            }
            sdBegin = vDates.firstElement();
            // take the later of today and the first date
            if (sdBegin.before(sdTmp)) {
                sdBegin = new SaneDate(sdTmp.getJulianDate());
            }

            sdEnd = vDates.lastElement();
            if (duration > 1) {
                sdEnd = (SaneDate) sdEnd.clone();
                sdEnd.add(duration - 1);
            }
            if (sdEnd.before(sdTmp)) { // no exceptions near here.
                return Collections.emptyList();
            }
        } else {
            // started in the past, check from today
            sdBegin = sdTmp;
        }

        if (sdEnd == null) {
            if (ending_date == null) {
                sdEnd = (SaneDate) sdBegin.clone();
                sdEnd.goMonth(12); // a year from the start, should cover annuals
            } else {
                sdEnd =
                    (SaneDate) ending_date.clone();
            }
        }

        // get other calendar items for this resource in the date range
        vCollisions = getItemsForResource(nResourceID, sdBegin, sdEnd);

        int nLast = vCollisions.size() - 1;

        calitem ncCheck;
        for (int i = nLast; i >= 0; i--) {
            ncCheck = (calitem) vCollisions.elementAt(i);
            if (ncCheck.cal_item_id == cal_item_id) {
                // remove references to same items
                vCollisions.removeElementAt(i);
                // parent/child exclusions
            } else if (link_type == LINK_SETUP && this.parent_item == ncCheck.cal_item_id) {
                vCollisions.removeElementAt(i);
            } else if (ncCheck.link_type == LINK_SETUP && this.cal_item_id == ncCheck.parent_item) {
                vCollisions.removeElementAt(i);
            }
        }

        if (!vCollisions.isEmpty() && !sdEnd.before(sdBegin)) {
            int nSize = vCollisions.size();
            // load all resource data so quantities are available
            if (thisResource.qty_oh > 1) {
                calitemresource.bulkLoadResources(vCollisions, -1, null);
            }

            // convert all collisions into recurrence instances
            // NOTE: N^2 efficiency.
            TimeZone tcGMT = TimeZone.getTimeZone(WebApp.getTimeZone().getID());
            User useUser = new User(owner);
            Locale useLocale = useUser.getLocale();
            RecurrenceInstances riMe = new RecurrenceInstances(this, useLocale, tcGMT, sdBegin, sdEnd);
            Set setConflicts = new HashSet();

            for (int c = 0; c < nSize; c++) {
                RecurrenceInstances ri2 = new RecurrenceInstances((calitem) vCollisions.elementAt(c), useLocale, tcGMT, sdBegin, sdEnd);
                setConflicts.add(ri2);
            }

            // for each instance of this item, collect the conflicts and total
            // quantity used
            long [] times;
            int nLen = riMe.getCount();
            int nLen2;
            RecurrenceInstances ri2;
            calitem ncConflict;
            int[] totalqty = new int[nLen];
            ArrayList<ResourceConflict> al[] = new ArrayList[totalqty.length];
            calitemresource cir;

            for (int day = 0; day < nLen; day++) {
                al[day] = new ArrayList<ResourceConflict>();
                totalqty[day] = nBaseQty;
                times = riMe.getTimes(day);
                for (Iterator i = setConflicts.iterator(); i.hasNext();) {
                    ri2 = (RecurrenceInstances) i.next();
                    nLen2 = ri2.getCount();
                    for (int d2 = 0; d2 < nLen2; d2++) {
                        if (doesTimeConflict(times, ri2.getTimes(d2))) {
                            ncConflict = ri2.getItem();
                            al[day].add(
                                new ResourceConflict(new SaneDate(ri2.getDates(d2)[0]),
                                            ncConflict.description, ncConflict, thisResource));
                            if (thisResource.qty_oh > 1) {
                                cir = ncConflict.getSpecificResource(thisResource.resource_id);
                                totalqty[day] += cir.qty_used;
                            }
                        } // times overlap
                    }
                }
            }

            // instances within the quantity on hand are not conflicts
            if (thisResource.qty_oh > 1) {
                for (int i = 0; i < totalqty.length; i++) {
                    if (totalqty[i] <= thisResource.qty_oh) {
                        al[i].clear();
                    }
                }
            }

            List<ResourceConflict> lstConflicts = new ArrayList<ResourceConflict>(vCollisions.size());
            Set setUnique = new HashSet();
            calitem ncTemp;
            // one conflict per conflicting item
            for (ArrayList<ResourceConflict> arrayList : al) {
                for (ResourceConflict rc : arrayList) {
                    ncTemp = rc.getItem();
                    if (!setUnique.contains(ncTemp)) {
                        setUnique.add(ncTemp);
                        lstConflicts.add(rc);
                    } // add to return set
                }
            }

            if (!lstConflicts.isEmpty()) {
                Collections.sort(lstConflicts, new ResourceConflictComparator());
            }

            return lstConflicts;
        }

        return Collections.emptyList();
    }

    /**
     * Helper method to determine if two time ranges conflict. This is done in
     * GMT time, but since both should be in the same offset, it shouldn't
     * matter...
     * 
     * @param times1 Must be [0]=start,[1]=end of an event/recurrence instance
     * @param times2 Must be [0]=start,[1]=end of an event/recurrence instance
     * @return Whether or not the times conflict
     */
    private static boolean doesTimeConflict(long [] times1, long [] times2) {
        if (times1[0] == times2[0]) {
            return true; // perfect match!
        }
        if (times1[0] > times2[0]) {
            // for simplicity, set the earliest values in times1
            long [] temp = times1;
            times1 = times2;
            times2 = temp;
        }
        return times1[1] > times2[0];
    }

    /**
     * Returns potential conflicts in the specified calendar, e.g. Items that
     * simply share calendar in common.
     * 
     * @return List of potential conflicting items with this one in the
     *         specified calendar
     */
    public List<calitem> getConflictsForEvent() {
        List<calitem> lst = new ArrayList<calitem>();
        // still have to determine if times are allowed to conflict
        int nConflictFLags;
        calendar c = new calendar(calendar_id);
        nConflictFLags = c.prefs;

        // check to see if the item is General or ByTime Event
        if ((nConflictFLags & 2) != 2) {
            // not reviewing by time and no times set
            if (!(ending_time != null || starting_time != null)) {
                return lst;
            }
        }

        // grab the other events for this calendar
        Vector<calitem> vCollisions = getForCriteria(calitem.class,
            cRecSource, "calendar_id=" + calendar_id + " AND cal_item_id<>" + cal_item_id, null, null);

        SaneDate sdTmp = new SaneDate(WebApp.getTimeZone(), Locale
            .getDefault());
        SaneDate sdBegin = null;
        SaneDate sdEnd = null;

        if (starting_date != null && !starting_date.before(sdTmp)) {
            sdBegin = (SaneDate) starting_date.clone();
        } else if (getType() == TYPE_SPECIFIC) {
            // item special dates
            Vector<SaneDate> vDates = getExceptions();
            if (vDates.isEmpty()) {
                return lst;
            }
            sdBegin = vDates.firstElement();
            // take the later of today and the first date
            if (sdBegin.before(sdTmp)) {
                sdBegin = new SaneDate(sdTmp.getJulianDate());
            }

            sdEnd = vDates.lastElement();
            if (sdEnd.before(sdTmp)) { // no exceptions near here.
                return lst;
            }
        } else {
            // started in the past, check from today
            sdBegin = sdTmp;
        }

        if (sdEnd == null) {
            if (ending_date == null) {
                sdEnd = (SaneDate) sdBegin.clone();
                sdEnd.goMonth(12); // a year from the start, should cover annuals
            } else {
                sdEnd =
                    (SaneDate) ending_date.clone();
            }
        }

        // eliminate from consideration all items that have no time references
        // if the calendar's conflict flags indicate we only check conflicts
        // where both items have specific times.
        if ((nConflictFLags & 2) != 2) {
            calitem calitemCheck;
            for (int i = vCollisions.size() - 1; i >= 0; i--) {
                calitemCheck = vCollisions.elementAt(i);
                if (calitemCheck.starting_time == null && calitemCheck.ending_time == null) {
                    vCollisions.removeElementAt(i);
                }
            }
        }

        Vector<calitem> vCollisions2 =
            CalHelper.doPassOneEliminations(vCollisions, sdBegin, sdEnd);

        if (!vCollisions2.isEmpty() && !sdEnd.before(sdBegin)) {
            // convert all collisions into recurrence instances
            // NOTE: N^2 efficiency.
            TimeZone tcGMT = TimeZone.getTimeZone(WebApp.getTimeZone().getID());
            Locale useLocale =
                (new User(owner)).getLocale();
            RecurrenceInstances riMe = new RecurrenceInstances(this, useLocale, tcGMT, sdBegin, sdEnd);
            int nLen = vCollisions2.size();
            RecurrenceInstances ri2;
            calitem ncTemp;
            long [] times1;
            int nLen2;
            int nLen3;
            for (int c2 = 0; c2 < nLen; c2++) {
                ncTemp = vCollisions2.elementAt(c2);
                ri2 = new RecurrenceInstances(ncTemp, useLocale, tcGMT, sdBegin, sdEnd);
                nLen2 = riMe.getCount();
                instanceloop: for (int d1 = 0; d1 < nLen2; d1++) {
                    times1 = riMe.getTimes(d1);
                    nLen3 = ri2.getCount();
                    for (int d2 = 0; d2 < nLen3; d2++) {
                        if (doesTimeConflict(times1, ri2.getTimes(d2))) {
                            lst.add(ncTemp);
                            break instanceloop;
                        } // times overlap
                    }
                } // for each of the current items recurrence instances
            }
        }

        return lst;
    }

    /**
     * get simple description of item (short description)
     * 
     * @return short contents of description field
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Remove a date from the set of exceptions in memory
     * 
     * @param sdWhen Date to Remove from Exception Set
     * @return true if exception removed, false otherwise
     */
    public boolean deleteException(final SaneDate sdWhen) {
        Vector vTemp = getExceptions();
        int nSize = vTemp.size();
        for (int i = 0; i < nSize; i++) {
            if (sdWhen.equals((SaneDate) vTemp.elementAt(i))) {
                vTemp.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * will auto-create exceptions list from the character-based format (julian
     * dates separated by non-digit characters).
     * 
     * @return The vector of exception dates
     */
    @SuppressWarnings("unchecked")
    public Vector<SaneDate> getExceptions() {
        if (vExceptions == null) {
            int nSize = 16;
            int n, i;
            if (exceptions != null) {
                nSize = (exceptions.length() / 10) + 8;
            }
            vExceptions = new Vector<SaneDate>(nSize);
            if (exceptions != null) {
                char cT;
                n = 0;
                for (i = 0; i < exceptions.length(); i++) {
                    cT = exceptions.charAt(i);
                    if (Character.isDigit(cT)) {
                        n = n * 10 + (cT - 0x30);
                    } else {
                        // check number between delimiters
                        if (n > 0) {
                            vExceptions.add(new SaneDate(n));
                        }
                        n = 0;
                    } // check for digit
                }
                if (n > 0) {
                    vExceptions.add(new SaneDate(n));
                }
            }
        }

        return vExceptions;
    }

    /**
     * write the exceptions field from the internal exceptions vector
     * 
     * @return always true
     */
    private boolean updateExceptions() {
        if (vExceptions != null) {
            if (vExceptions.isEmpty()) {
                exceptions = null;
                vExceptions = null;
                if (rec_type == TYPE_SPECIFIC) {
                    starting_date = null;
                    ending_date = null;
                }
            } else {
                SaneDate sd;
                Collections.sort(vExceptions);
                StringBuilder sb = new StringBuilder(vExceptions.size() * 10);

                // skip dates already covered by the duration of a previous one
                int nLastAdded = Integer.MIN_VALUE;
                int nDurAdjust = (duration > 1) ? duration - 1 : 0;
                for (int i = 0; i < vExceptions.size(); i++) {
                    sd = (SaneDate) vExceptions.elementAt(i);
                    int nVal = sd.getJulianDate();
                    if (i <= 0 || nLastAdded + nDurAdjust < nVal) {
                        sb.append(nVal).append('\n');
                        nLastAdded = nVal;
                    }
                }

                // root startdate / enddate reference is different on exceptions
                if (rec_type == TYPE_SPECIFIC) {
                    starting_date =
                        new SaneDate(((SaneDate) vExceptions.firstElement())
                            .getJulianDate());
                    ending_date =
                        new SaneDate(((SaneDate) vExceptions.lastElement())
                            .getJulianDate()
                            + nDurAdjust);
                }

                exceptions = sb.toString();
            }
        } // if vector to write needs to be written

        return true;
    }

    /**
     * cancel outstanding notifications for this item
     */
    public void cancelNotifications() {
        try {
            notificationqueue.deleteByCalItem(cal_item_id);
            nqEntry = null;
        } catch (SQLException e) {
            WebApp.log("canceling notification!", e);
        }
    }

    /**
     * Retrieve the notification entry for this item from the database.
     * 
     * @return A notificationqueue object (or null if none is queued)
     */
    public notificationqueue getNQEntry() {
        return getNQEntry(false);
    }

    /**
     * Retrieve the notification entry for this item from the database.
     * 
     * @param fCreate whether or not to create one if it doesn't exist
     * @return A notificationqueue object (or null if none is queued)
     */
    public notificationqueue getNQEntry(final boolean fCreate) {
        if (nqEntry == null) {
            nqEntry = notificationqueue.getForCalItem(cal_item_id);
            if (nqEntry == null && fCreate) {
                nqEntry = new notificationqueue();
                nqEntry.cal_item_id = cal_item_id;
                nqEntry.operator_id = owner;
                nqEntry.description = description;
            }
        }
        return nqEntry;
    }

    /**
     * Internal routine, walks internal array of file attachments, and makes the
     * appropriate updates
     * 
     * @throws SQLException
     */
    private boolean updateAttachments() throws SQLException {
        if (vAttachments != null) {
            int nMax = vAttachments.size();
            calitemattachments cia;
            for (int i = 0; i < nMax; i++) {
                cia = vAttachments.elementAt(i);
                if (cia.cal_item_id != cal_item_id) {
                    cia.cal_item_id = cal_item_id;
                }
                cia.update();
            }
            vAttachments = null;
        }
        return true;
    }

    /**
     * update the event with default notification settings
     * 
     * @return whether or not the update happened
     * @throws SQLException thrown from super.update(void) if there was problem.
     * @see #update(boolean)
     */
    @Override
    public boolean update() throws SQLException {
        return update(false, false);
    }

    /**
     * Update the event in the database, and indicate if notifications should be
     * scheduled.
     * 
     * @param fSuppressNotifications Whether or not to suppress creating a new
     *        notification for this change.
     * @return whether or not the date was updated
     * @throws SQLException thrown from super.update(void) if there was problem.
     * @see #update()
     */
    public boolean update(final boolean fSuppressNotifications)
        throws SQLException {
        return update(fSuppressNotifications, false);
    }

    /**
     * Update the item along with its exceptions, resources, attachments,
     * rollups and notifications.
     * 
     * @param fSuppressNotifications Whether or not to suppress creating a new
     *        notification for this change.
     * @param fDoNotUpdateDate If the existing last_update value should be kept
     * @return whether or not the date was updated
     * @throws SQLException thrown from super.update(void) if there was problem.
     * @see #update()
     * @see #update(boolean)
     */
    public boolean update(final boolean fSuppressNotifications, final boolean fDoNotUpdateDate)
        throws SQLException {

        if (mChildren != null) {
            mChildren.clear();
        }

        if (itemguid == null) {
            itemguid = GUID.generateGUID();
        }

        if (WebApp.getBooleanProperty("TieItemStyleToItemType")) {
            style_id = item_type_id;
        }

        SQLException sqe = null;
        try {

            if (!fDoNotUpdateDate || last_update == null) {
                last_update = new Timestamp(System.currentTimeMillis());
            }
            seq_value++;

            // check for items that are being approved.
            boolean bPrevWasApproved = this.approved == STATUS_APPROVED && this.isFieldModified("approved");
            Integer iOldLocationID = null;
            if (isFieldModified("location_id")) {
                iOldLocationID = (Integer) this.getPreviousValue("location_id");
                if (iOldLocationID != null && iOldLocationID.equals(location_id)) {
                    iOldLocationID = null; // location didn't really change
                }
            }

            updateExceptions();
            boolean fCurrentlyApproved =
                (this.approved == STATUS_APPROVED) || this.isFieldModified("approved");
            super.update();

            updateResources();
            updateAttachments(); // also do any pending attachments
            updateRollups(); // update ref-data for rollup items.

            if (fCurrentlyApproved) {
                CacheManager.invalidateCache();
            }

            if (iOldLocationID != null) {
                location.purge(iOldLocationID);
            }

            if (privacy_opts != calitem.PRIVACY_OPTS_PRIVATE && approved != STATUS_UNAPPROVED) {
                notificationqueue nqTemp = getNQEntry();
                if (nqTemp == null && !fSuppressNotifications) {
                    nqTemp = new notificationqueue();
                    if (parent_item != 0 && link_type != calitem.LINK_INSTANCE) {
                        nqTemp.cal_item_id = parent_item;
                    } else {
                        nqTemp.cal_item_id = cal_item_id;
                    }
                    nqTemp.operator_id = owner;
                }
                if (nqTemp != null) {
                    nqTemp.description = description;
                    nqTemp.send_now |= checkIfItHappensSoon();
                    nqTemp.entry_time = new Timestamp(System.currentTimeMillis());
                    if (bPrevWasApproved) {
                        nqTemp.entry_type = 2;
                    }
                    nqTemp.update();
                    if (nqTemp.entry_type == 4) {
                        nqEntry = null;
                    }
                }
            } else {
                // private and unapproved items get no notification
                cancelNotifications();
            }
        } catch (SQLException eUpdate) {
            sqe = eUpdate;
        } catch (NoSuchFieldException e) {
            WebApp.log("nsfe", e);
        } catch (IllegalAccessException e) {
            WebApp.log("iae", e);
        }

        if (sqe != null) {
            throw sqe;
        }
        return true;
    }

    /**
     * Checks whether the item occurs within the next three days, to decide
     * whether or not notification should be sent right away.
     * 
     * @return 1 if the item occurs soon, 0 otherwise.
     */
    private int checkIfItHappensSoon() {
        SaneDate sdTemp = new SaneDate();
        for (int i = 0; i < 3; i++) {
            if (occursOn(sdTemp)) {
                return 1;
            }
            sdTemp.add(1);
        }
        return 0;
    }

    /**
     * return starting time in 24 hour truncated format
     * 
     * @return 4 digit starting time
     */
    public String getStartTime24Hour() {
        String sStart;
        if (starting_time == null) {
            return "0000";
        } else {
            String sTemp = Integer.toString(TimeUtils.parseTime(starting_time));
            if (sTemp.length() < 4) {
                do {
                    sTemp = "0" + sTemp;
                } while (sTemp.length() < 4);
            }
            sStart = sTemp;
        }
        return sStart;
    }

    /**
     * return starting time in 24 hour truncated INTEGER format
     * 
     * @return integer representation of starting time.
     */
    public int getStartTime24Hour_Int() {
        return (starting_time == null ? 0 : TimeUtils.parseTime(starting_time));
    }

    /**
     * Low Level conversion algorithm to convert a time to GMT.
     * 
     * @param julian_date Julian Date on which to base the conversion
     * @param military_time Military time (00 to 2400).
     * @return GMT time in milliseconds.
     */
    private long convertToGMT(int julian_date, final int military_time) {
        SaneDate sd;
        sd = new SaneDate(julian_date);

        long lBase = (julian_date - SaneDate.EPOCH_START); // days since 1970-01-01
        int nSeconds =
            (military_time / 100 * 3600) + ((military_time % 100) * 60);
        lBase *= 86400; // days to seconds
        lBase *= 1000; // to millis
        lBase += nSeconds * 1000;
        TimeZone tc;
        if (tz_string == null) {
            // local event (machine/WebApp Default)
            tc = WebApp.getTimeZone();
        } else {
            tc = TimeZone.getTimeZone(tz_string);
        }
        lBase -=
            tc.getOffset(GregorianCalendar.AD, sd.getYear(), sd.getMonth() - 1, sd.getDay(), sd
                .getDOW(), nSeconds * 1000);
        return lBase;
    }

    /**
     * Return the given instance start time for this item in GMT (atomic unit).
     * 
     * @param sdWhen The date on which you'd like to fetch for
     * @return Start Time in GMT Milliseconds
     */
    public long getStartTimeGMT(final SaneDate sdWhen) {
        int nJulian;
        if (getType() == TYPE_ONETIME) {
            nJulian = starting_date.getJulianDate();
        } else {
            nJulian = sdWhen.getJulianDate();
        }
        return convertToGMT(nJulian, getStartTime24Hour_Int());
    }

    /**
     * Return the given instance end time for this item in GMT.
     * 
     * @param sdWhen Date for which to fetch the end time
     * @return End Time in GMT Milliseconds
     */
    public long getEndTimeGMT(final SaneDate sdWhen) {
        int nJulian;
        if (getType() == TYPE_ONETIME) {
            nJulian = ending_date.getJulianDate();
        } else {
            nJulian = sdWhen.getJulianDate();
        }
        int nMilitaryTime = getEndTime24Hour_Int();
        if (nMilitaryTime == 0 && ending_time == null) {
            nJulian++;
        }
        return convertToGMT(nJulian, nMilitaryTime);
    }

    /**
     * return end time in 24 hour truncated format
     * 
     * @return four digit military time for end of event
     */
    public String getEndTime24Hour() {
        String sEnd;
        if (ending_time == null) {
            return "2400";
        } else {
            String sTemp;
            sTemp = Integer.toString(TimeUtils.parseTime(ending_time));
            if (sTemp.length() < 4) {
                do {
                    sTemp = "0" + sTemp;
                } while (sTemp.length() < 4);
            }
            sEnd = sTemp;
        }
        return sEnd;
    }

    /**
     * return ending time in 24 h INTEGER format
     * 
     * @return integer representation of ending time.
     */
    public int getEndTime24Hour_Int() {
        return (ending_time == null ? 0 : TimeUtils.parseTime(ending_time));
    }

    /**
     * Safe Way To Add An Exception to the calitem. Has the advantage of
     * enforcing uniqueness and also preserves order.
     * 
     * @param sd New Date to add to exceptions set.
     * @return whether or not the value was added (NOT ADDED if already
     *         exists.)
     */
    public boolean addException(final SaneDate sd) {
        final int jt = sd.getJulianDate();
        Vector v = getExceptions();
        for (int i = 0; i < v.size(); i++) {
            if (jt == ((SaneDate) v.elementAt(i)).getJulianDate()) {
                return false;
            }
        }
        SaneDate sdCopy = (SaneDate) sd.clone();
        v.add(sdCopy);
        if (v.size() > 1) {
            Collections.sort(v);
        }
        return true;
    }

    /**
     * Remove all exception dates. Use with caution.
     * 
     * @return always returns true so far.
     */
    public boolean clearExceptions() {
        exceptions = null; // blow out the DB exceptions
        if (vExceptions != null) {
            vExceptions.clear(); // clear the read in case followed by an
            // immediate write
        }
        return true;
    }

    /**
     * Retrieve attachments for this calendar item from the database.
     * 
     * @return collection of attachments for this event
     */
    public Vector<calitemattachments> getAttachments() {
        if (vAttachments == null) {
            vAttachments = calitemattachments.getAttachmentsForItem(cal_item_id);
        }
        return vAttachments;
    }

    /**
     * internal set attachments routine.
     * 
     * @param vNewAttachments New collection of attachments for the next
     *        collection
     */
    protected void setAttachments(final Vector<calitemattachments> vNewAttachments) {
        vAttachments = vNewAttachments;
    }

    /**
     * locate a attachment link from the current collection
     * 
     * @param attachment_id Attachment to fetch from attachment collection
     * @return attachment link (the join item) Null if attachment not found!
     */
    public calitemattachments getAttachment(final int attachment_id) {
        Vector v = getAttachments();
        int nmax = v.size();
        calitemattachments c;
        for (int i = 0; i < nmax; i++) {
            c = (calitemattachments) v.elementAt(i);
            if (c.attachment_id == attachment_id) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds a link to the given attachment. If the item already exists and was
     * marked deleted, the deleted mark will be cleared and the values from the
     * provided attachment will overwrite the existing values.
     * 
     * @param libItem Reference to the Attachment Library Item.
     * @return the calitemattachment (X-Ref) entry
     */
    public calitemattachments addAttachment(final attachments libItem) {
        calitemattachments result = null;

        result = getAttachment(libItem.attachment_id);
        if (result == null) {
            // only in memory, not yet written to the database. User must call
            // calitem.update() to perform that operation.
            result = new calitemattachments();
            result.attachment_id = libItem.attachment_id;
            result.file_name = libItem.file_name;
            result.description = libItem.def_description;
            vAttachments.add(result);
        } else {
            if (result.getDeletedFlag()) {
                result.setDeletedFlag(false);
                result.file_name = libItem.file_name;
                result.description = libItem.def_description;
            }
        }
        result.cal_item_id = cal_item_id;

        return result;
    }

    /**
     * Deletes the attachment link from the linked items list. The object will
     * remain in the database until update() of the calitem object is called.
     * This function just changes the internal state (memory).
     * 
     * @param nAttachmentID Attachment to remove the link to from the Cal_Item
     *        ID's Attachment List
     * @return success of failure. Real deletion happens on update()
     */
    public boolean deleteAttachment(final int nAttachmentID) {
        boolean fresult = false;
        // now find it, mark it as deleted and return success.
        calitemattachments citemat = getAttachment(nAttachmentID);
        if (citemat != null) {
            citemat.setDeletedFlag(true);
            fresult = true;
        }
        return fresult;
    }

    /**
     * Determine length of item in seconds.
     * 
     * @return Interval represented by the starting_date, ending_time.. etc.
     *         Memberwise
     */
    public long getDuration() {
        long lReturn = 0;

        switch (getType()) {
            case calitem.TYPE_ONETIME:
                lReturn = ending_date.getJulianDate() - starting_date.getJulianDate();
                lReturn *= (60 * 60 * 24); // get seconds equiv

                int nTemp = getEndTime24Hour_Int();
                if (nTemp == 0) {
                    nTemp = TIME_MIDNIGHT;
                }
                lReturn += (nTemp / 100 * 3600) + ((nTemp % 100) * 60);

                nTemp = getStartTime24Hour_Int();
                lReturn -= (nTemp / 100 * 3600) + ((nTemp % 100) * 60);
                break;
            default:
                lReturn = (duration * 86400L); // days
                if (duration <= 0 || ending_time != null || starting_time != null) {
                    nTemp = getEndTime24Hour_Int();
                    if (nTemp == 0) {
                        nTemp = TIME_MIDNIGHT;
                    }
                    lReturn += (nTemp / 100 * 3600) + ((nTemp % 100) * 60);

                    nTemp = getStartTime24Hour_Int();
                    lReturn -= (nTemp / 100 * 3600) + ((nTemp % 100) * 60);
                }
                break;
        }

        return lReturn;
    }

    /**
     * Prune routine that removes events and exceptions that ended before the
     * given date.
     * 
     * @param sd Last Date for which Events Should NOT exist.
     * @throws SQLException
     */
    public static void purgeDb(final SaneDate sd) throws SQLException {
        setLastDelete();
        calitem ncTemp;

        // DELETE SOCIAL MEDIA POSTS FIRST
        String sSQL =
            "cal_item_id in (select cal_item_id from calitem where (ending_date<"
                + sd.getJulianDate() + ") or (rec_type=" + TYPE_SPECIFIC + " and exceptions is null))";
        deleteForCriteria(MediaAccountPost.class, "mediapost", sSQL, null);

        // events that have ended
        sSQL = "ending_date < " + sd.getJulianDate();
        deleteForCriteria(calitem.class, cInsertDest, sSQL, null);

        // specific date events without any dates left
        sSQL = "rec_type=" + TYPE_SPECIFIC + " AND Exceptions is null";
        deleteForCriteria(calitem.class, cInsertDest, sSQL, null);

        // remove exceptions prior to targeted date
        sSQL = "exceptions is not null";
        Enumeration e = getForCriteria(calitem.class, cRecSource, sSQL, null, null).elements();
        final int nJulian = sd.getJulianDate();
        boolean fModified;
        Vector v;
        SaneDate sdTmp;
        while (e.hasMoreElements()) {
            ncTemp = (calitem) e.nextElement();
            fModified = false;
            v = ncTemp.getExceptions();
            for (int i = v.size() - 1; i >= 0; i--) {
                sdTmp = (SaneDate) v.elementAt(i);
                if (sdTmp.getJulianDate() <= nJulian) {
                    fModified = true;
                    v.removeElementAt(i);
                }
            }

            if (fModified) {
                try {
                    if (v.isEmpty() && ncTemp.rec_type == TYPE_SPECIFIC) {
                        // all dates of a specific date item are in the past
                        ncTemp.delete();
                    } else {
                        // update without notifications
                        ncTemp.update(true);
                    }
                } catch (SQLException eUpdate) {
                    WebApp.log("calitem.purgeDb()", eUpdate);
                }
            }
        }

        // remove child items whose parent items have been deleted
        sSQL =
            "parent_item>0 and parent_item not in (select cal_item_id from calitem)";

        Vector v2 = getForCriteria(calitem.class, cRecSource, sSQL, null, null);
        
        final int nMax = v2.size();
        for (int i = 0; i < nMax; i++) {
            calitem.delete(((calitem)v2.get(i)).cal_item_id);
        }
        
        // DELETE ALL ATTACHMENTS THAT ARE IN LIMBO
        attachments.purgeUnreferencedItems();

        // objectsecurity cleanup
        objectsecurity.cleanupAllReferences();
    }

    /**
     * Retrieve a list of items for a calendar, including included or rolled
     * up items.
     * 
     * @param nCalendar calendar to fetch items for.
     * @return List of calitem items for calendar.
     */
    public static Vector getItemsForCalendar(final int nCalendar) {
        return getItemsForCalendar(nCalendar, null, false, null, null);
    }

    public static Vector getItemsForCalendar(final int nCalendar, final Boolean approval_state,
        final boolean fOwnOnly) {
        return getItemsForCalendar(nCalendar, approval_state, fOwnOnly, null, null);
    }

    /**
     * Defaults to showing the calendar's own items plus included or rolled up
     * items.
     * 
     * @param nCalendar calendar to fetch items for.
     * @param approval_state optional approval state
     * @param fOwnOnly Only fetch items from the master calendar?
     * @param sdStart If selected, first day to start fetching events
     * @param sdEnd If selected, last day to start fetching events
     * @return List of calitem items for calendar.
     */
    public static Vector getItemsForCalendar(final int nCalendar, final Boolean approval_state,
        final boolean fOwnOnly, final SaneDate sdStart, final SaneDate sdEnd) {
        StringBuilder sB = new StringBuilder(256);

        if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
            sB.append("(calendar_id=").append(nCalendar);

            if (approval_state != null) {
                sB.append(" AND approved=");
                if (approval_state) {
                    sB.append('1');
                } else {
                    sB.append('0');
                }
            }
            sB.append(")");

            if (!fOwnOnly) {
                sB.append(" OR (cal_item_id in ").append("(").append(
                    "select cal_item_id from calitem_calendar where calendar_id=").append(
                    nCalendar);
                if (approval_state == null) {
                    sB.append("))");
                } else {
                    sB.append(" AND approved_state=");
                    if (approval_state) {
                        sB.append('1');
                    } else {
                        sB.append('0');
                    }
                    if (!approval_state) {
                        // UNAPPROVED VIEW SHOWS UNAPPROVED ROLLUPS OF APPROVED
                        // EVENTS
                        sB.append(") AND approved=1)");
                    } else {
                        sB.append("))");
                    }
                }
            }
        } else {
            sB.append("( calendar_id=").append(nCalendar);
            if (fOwnOnly) {
                sB.append(" )");
            } else {
                sB.append(" OR calendar_id" + " in (").append("select child_id").append(
                    " from calcalendar where calendar_id=").append(nCalendar).append("))");
            }

            // allow method to filter approved/unapproved calendar data.
            if (approval_state != null) {
                sB.append(" AND approved=");
                if (approval_state) {
                    sB.append('1');
                } else {
                    sB.append('0');
                }
            }
        }

        getDateFilterSQL(sB, sdStart, sdEnd);

        return getForCriteria(calitem.class, cRecSource, sB.toString(),
            "rec_type,description", null);
    }

    private static boolean canFilterDates() {
        if (filterDates == null) {
            synchronized (calitem.class) {
                if (filterDates == null) {
                    // test whether the passOneElimination function is installed
                    StringBuilder sb = new StringBuilder(256);

                    if (WebApp.getDBObject() instanceof SQLServerDB) {
                        sFilterFunctionPrefix = "dbo.";
                    }

                    sb.append("select * from calitem where ");
                    if (sFilterFunctionPrefix != null) {
                        sb.append(sFilterFunctionPrefix);
                    }
                    sb.append("passOneElimination(rec_type,starting_date,ending_date,")
                        .append(Integer.MIN_VALUE).append(',').append(Integer.MAX_VALUE).append(
                            ")=1 ").append(" AND calendar_id=").append(Integer.MIN_VALUE);
                    MHdbConn conn = WebApp.getConnection();
                    Statement s = null;
                    ResultSet r = null;
                    try {
                        s = conn.cn.createStatement();
                        r = s.executeQuery(sb.toString());
                        while (r.next()) { // never returns rows, the calendar id
                            // will never be found
                        }
                        filterDates = Boolean.TRUE;
                    } catch (SQLException e) {
                        filterDates = Boolean.FALSE;
                        conn.markSuspect();
                    } finally {
                        if (r != null) {
                            try {
                                r.close();
                            } catch (SQLException e) {
                            }
                        }
                        if (s != null) {
                            try {
                                s.close();
                            } catch (SQLException e) {
                            }
                        }
                        if (conn != null) {
                            conn.freeConnection();
                        }
                    }
                }
            }
        }

        return filterDates.booleanValue();
    }

    private static StringBuilder getDateFilterSQL(final StringBuilder sb, SaneDate sdStart,
        SaneDate sdEnd) {
        if ((sdStart == null && sdEnd == null) || !canFilterDates()) {
            return sb;
        }

        boolean tzAdj = WebApp.getBooleanProperty("EnableTZSupport");
        int nStart;
        int nEnd;

        if (sdStart == null) {
            nStart = Integer.MIN_VALUE;
        } else {
            nStart = sdStart.getJulianDate();
            if (tzAdj) {
                // widen the range by a day for time zone differences
                nStart -= 1;
            }
        }

        if (sdEnd == null) {
            nEnd = Integer.MAX_VALUE;
        } else {
            nEnd = sdEnd.getJulianDate();
            if (tzAdj) {
                nEnd += 1;
            }
        }

        if (sb.length() > 0) {
            sb.append(" AND ");
        }

        if (sFilterFunctionPrefix != null) {
            sb.append(sFilterFunctionPrefix);
        }
        sb.append("passOneElimination(rec_type,starting_date,ending_date,").append(nStart).append(
            ',').append(nEnd).append(")=1 ");
        return sb;
    }

    public static calitem getByGUID(final String guid) {
        Vector v = getForCriteria(calitem.class, cRecSource, "itemguid=?", null, new Object[] { guid });
        if (v.size() == 1) {
            return (calitem) v.elementAt(0);
        }
        return null;
    }

    public static Vector getItemsForCalendar(final int nCalendar, final Boolean approval_state) {
        return getItemsForCalendar(nCalendar, approval_state, false);
    }

    /**
     * Retrieve the potential candidates to send a reminder notification
     * 
     * @return list of calitem items to process
     */
    public static Vector<calitem> getCandidateReminderItems() {
        return getForCriteria(calitem.class, cRecSource,
            "cal_item_id in (select distinct cal_item_id from notuseritem where notificationflags>=4)",
            "rec_type", null);
    }

    /**
     * Returns the items that use the given resource within the date range.
     * 
     * @param resource_id Resource to look for
     * @param sdStart range to start looking for items
     * @param sdEnd last day to look for items
     * @return List of items using the resource
     */
    private static Vector<calitem> getItemsForResource(final int resource_id,
          final SaneDate sdStart, final SaneDate sdEnd) {
        StringBuilder sB = new StringBuilder(256);

        getDateFilterSQL(sB, sdStart, sdEnd);

        if (sB.length() > 0) {
            sB.append(" AND ");
        }
        sB.append("cal_item_id in (").append("select distinct cal_item_id").append(" from ").append(
            "calitemresource").append(" where ").append("resource_id").append('=').append(
            resource_id).append(")");
        return getForCriteria(calitem.class, cRecSource,
            sB.toString(), "rec_type,description", null);
    }

    /**
     * Generally returns the clause for any type.
     * 
     * @param nTypeID type of item (one of the secured object type constants)
     * @param nID ID of the object for which items are to be fetched
     * @param fApproved approved option
     * @param nUserID User ID for String Substitution when checking permissions
     * @return A String containing the criteria
     */
    public static String getItemsForTypeIDSQL(final int nTypeID, final int nID,
        final Boolean fApproved, final int nUserID, SaneDate sdStart, SaneDate sdEnd) {
        StringBuilder sbSQL = new StringBuilder(512);

        if (fApproved != null) {
            sbSQL.append("approved=").append(fApproved.booleanValue() ? "1" : "0").append(
            " AND ");
        }

        switch (nTypeID) {
            case 32771: // resource
                sbSQL.append("cal_item_id in (select distinct cal_item_id from ").append(
                        "calitemresource where resource_id=").append(nID).append(')');
                break;
            case 32768: // calendar
                if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
                    sbSQL.append("(calendar_id=").append(nID);
                    sbSQL
                        .append(" OR cal_item_id in (select cal_item_id from calitem_calendar where calendar_id=")
                        .append(nID);
                    if (fApproved != null) {
                        sbSQL.append(" and approved_state=").append(fApproved.booleanValue() ? 1 : 0);
                    }
                    sbSQL.append("))"); // extra close paren is for rollup subquery
                } else {
                    sbSQL.append("(calendar_id=").append(nID);
                    sbSQL.append(" OR calendar_id in (").append("select child_id").append(
                            " from ").append("calcalendar").append(" where ").append(
                            "calendar_id").append('=').append(nID).append("))");
                }
                break;
            case 32784: // location
                sbSQL.append('(');
                SQLException sqe = null;
                location l = new location(nID);
                Set setChildren;

                try {
                    if (l.location_id == 0) {
                        setChildren = new HashSet();
                    } else {
                        setChildren = l.explodeChildren(Integer.MAX_VALUE);
                    }
                } catch (SQLException e) {
                    sqe = e;
                    WebApp.log("Exploding children!", sqe);
                    setChildren = new HashSet();
                }
                if (setChildren.size() == 0) {
                    sbSQL.append("location_id=").append(nID);
                } else {
                    sbSQL.append("location_id in (").append(nID).append(',');
                    for (Iterator i = setChildren.iterator(); i.hasNext();) {
                        l = (location) i.next();
                        sbSQL.append(l.location_id).append(',');
                    }
                    sbSQL.setLength(sbSQL.length() - 1);
                    sbSQL.append(')');
                }
                // event is also applicable if a resource assigned to it is
                // at this location
                sbSQL.append(" OR (")
                    .append("cal_item_id in (select distinct cal_item_id from calitemresource cir inner join resources r on cir.resource_id=r.resource_id where location_id ");
                if (setChildren.size() == 0) {
                    sbSQL.append(" = ").append(nID);
                } else {
                    sbSQL.append(" in (").append(nID).append(',');
                    for (Iterator i = setChildren.iterator(); i.hasNext();) {
                        l = (location) i.next();
                        sbSQL.append(l.location_id).append(',');
                    }
                    sbSQL.setLength(sbSQL.length() - 1);
                    sbSQL.append(")");
                }
                sbSQL.append("))) "); // end OR and location clauses
                break;
            case 32772: // item type, restricted to calendars the user can view
                if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
                    sbSQL.append("item_type_id=").append(nID).append(" AND ");

                    sbSQL.append("(cal_item_id in ").append("(").append("select cal_item_id from ")
                        .append("calitem_calendar cic where calendar_id in (").append(
                            "select distinct secured_obj_id from ").append("vObjectUsers").append(
                            " where user_id=").append(nUserID).append(" AND secured_obj_type=")
                        .append(32768).append(" and token=?)").append(
                            "))");

                } else {
                    sbSQL.append("item_type_id=").append(nID).append(" AND ");
                    sbSQL.append("((calendar_id in (").append("select secured_obj_id from ").append(
                            "vObjectUsers").append(" where user_id=").append(nUserID).append(
                            " AND secured_obj_type=").append(32768).append(
                            " and token=?)").append(") or (calendar_id in (").append(
                            "select distinct child_id from ").append("vObjectUsers").append(
                            " INNER JOIN ").append("calcalendar CC").append(" ON CC.Calendar_id").append(
                            '=').append("vObjectUsers").append(".secured_obj_id where user_id=")
                        .append(nUserID).append(" AND secured_obj_type=").append(
                            32768)
                        .append(" and token=?)))");
                }
                break;
            case 32770: // resource type
                sbSQL.append("cal_item_id in (select distinct cal_item_id from ").append(
                        "vCalItemResource").append(" where ").append("resource_type_id").append(
                        '=').append(nID).append(')');
                break;
            default:
                throw new IllegalArgumentException("Unhandled Item Type! Value = " + nTypeID);
        }

        if (nTypeID != 32780) {
            getDateFilterSQL(sbSQL, sdStart, sdEnd);
        }

        return sbSQL.toString();
    }

    public static Vector getItemsForTypeID(final int nTypeID, final int nID,
        final Boolean fApproved, final int nUserID) {
        return getItemsForTypeID(nTypeID, nID, fApproved, nUserID, null, null);
    }

    public static Vector getItemsForTypeID(final int nTypeID, final int nID,
        final Boolean fApproved, final int nUserID,  SaneDate sdStart,SaneDate sdEnd) {
        Object[] oFiller = null;
        if (nTypeID == 32772) {
            // one token for the rollup query, two for the calendar hierarchy
            if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
                oFiller = new Object[] { "tok_View" }; // 1
            } else {
                oFiller = new Object[] { "tok_View", "tok_View" }; // 2
            }
        }
        String sql =
            getItemsForTypeIDSQL(nTypeID, nID, fApproved, nUserID, sdStart, sdEnd);
        Vector v = getForCriteria(calitem.class, cRecSource, sql,
            "rec_type,description", oFiller);

        return v;
    }

    /**
     * Returns the maximum last update for the given parameters, or the time of
     * the last delete if that is later.
     * 
     * @param nTypeID ID of the Selection Criteria
     * @param nID secure Object for which to use as top node
     * @param fApproved If to include approved, unapproved, or ignore both
     *        states.
     * @param nUserID ID of the user for whom summary should be made
     * @return The maximum recent update in <b>milliseconds</b> or
     *         Long.MIN_VALUE for no data
     * @throws IllegalArgumentException If the given type is not supported by
     *         the API
     */
    public static long getMaxLastUpdated(final int nTypeID, final int nID,
        final Boolean fApproved, final int nUserID) {
        MHdbConn conn = null;
        long laResult = Long.MIN_VALUE;
        String sql =
            "select max(last_update) from " + cInsertDest + " where " + 
            getItemsForTypeIDSQL(nTypeID, nID, fApproved, nUserID, null, null);
        try {
            conn = WebApp.getConnection();
            PreparedStatement ps = conn.cn.prepareStatement(sql);
            int i = 0;
            // every parameter in the criteria is the view token
            for (int j=0; j< sql.length(); j++) {
                if (sql.charAt(j)=='?') {
                    i++;
                    ps.setString(i, "tok_View");
                }
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Object o = rs.getObject(1);
                if (!rs.wasNull()) {
                    if (o instanceof Timestamp) {
                        laResult = (((Timestamp) o).getTime());
                    } else if (o instanceof Time) {
                        laResult = (((Time) o).getTime());
                    } else {
                        laResult = (rs.getTimestamp(1).getTime());
                    }
                }
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            WebApp.log("Getting max last_update", e);
            WebApp.log("Executing Statement: " + sql);
        } finally {
            if (conn != null) {
                conn.freeConnection();
            }
        }

        return (laResult > getLastDelete() ? laResult : getLastDelete());
    }

    /**
     * Consumes an array of integers and brings back all appropriate items.
     * 
     * @param nTypeId ID of the Selection Criteria
     * @param nIDs Array of secure Objects for which to use as top node
     * @param fApproved If to include approved, unapproved, or ignore both
     *        states.
     * @param nUserID ID of the user for whom summary should be made
     * @return Data Loaded From Database
     * @throws IllegalArgumentException If the given type is not supported by
     *         the API
     */
    public static Vector getItemsForSetID(final int nTypeId, final int[] nIDs,
        final Boolean fApproved, final int nUserID) {
        return getItemsForSetID(nTypeId, nIDs, fApproved, nUserID, null, null);
    }

    public static Vector getItemsForSetID(final int nTypeId, final int[] nIDs,
        final Boolean fApproved, final int nUserID, final SaneDate sdStart,  final SaneDate sdEnd) {
        StringBuilder sB = new StringBuilder(512);

        StringBuilder sBuilderList = new StringBuilder();

        // load nIDS into a comma separated list
        if (nIDs != null && nIDs.length > 0) {
            for (int i = 0; i < nIDs.length; i++) {
                sBuilderList.append(nIDs[i]).append(',');
            }
            sBuilderList.setLength(sBuilderList.length() - 1);
        }
        String sSetID = sBuilderList.toString();

        if (fApproved != null) {
            sB.append("approved=").append(fApproved.booleanValue() ? "1" : "0");
            sB.append(" AND ");
        }

        switch (nTypeId) {
            case -1: // SystemWide
                break;
            case 32768: // calendar
                sB.append("(calendar_id in (").append(sSetID).append(")");
                sB.append(" OR ").append("calendar_id");
                sB.append(" in (").append("select child_id").append(" from ");
                sB.append("calcalendar").append(" where calendar_id");
                sB.append(" in (").append(sSetID).append(")))");
                break;
            case 32770: // resource type
                sB.append("cal_item_id in ");
                sB.append("(");
                sB.append("select distinct cal_item_id");
                sB.append(" from ").append("vCalItemResource");
                sB.append(" where ");
                sB.append("resource_type_id");
                sB.append(" in (");
                sB.append(sSetID).append(")");
                sB.append(")");
                break;
            case 32771: // resource
                sB.append("cal_item_id in ");
                sB.append("(");
                sB.append("select distinct cal_item_id");
                sB.append(" from ").append("calitemresource");
                sB.append(" where ");
                sB.append("resource_id");
                sB.append(" in (");
                sB.append(sSetID).append(")");
                sB.append(")");
                break;
            case 32772: // item type
                sB.append("item_type_id");
                sB.append(" in (");
                sB.append(sSetID).append(")");
                break;
            case 32780: // events
                sB.append("cal_item_id in (").append(sSetID).append(")");
                break;
            default:
                throw new IllegalArgumentException("Unhandled Item Type! Value = " + nTypeId);
        }

        Object[] oFiller = null;
        if (nTypeId != 32768 && nTypeId != 32771 && nTypeId != 32770) {
            // restrict to calendars the user can view
            oFiller = new Object[] { "tok_View", "tok_View" };
            if (sB.length() > 0 && !sB.toString().endsWith(" AND ")) {
                sB.append(" AND ");
            }
            sB.append("((calendar_id in (").append("select secured_obj_id from vObjectUsers where user_id=")
                .append(nUserID).append(" AND secured_obj_type=").append(32768)
                .append(" and token=?)) or (calendar_id in (")
                .append("select distinct child_id from vObjectUsers INNER JOIN calcalendar CC ON CC.Calendar_id=vObjectUsers.secured_obj_id where user_id=")
                .append(nUserID).append(" AND secured_obj_type=").append(32768).append(" and token=?)))");
        }

        getDateFilterSQL(sB, sdStart, sdEnd);
        return getForCriteria(calitem.class, cRecSource, sB.toString(), "rec_type,description", oFiller);
    }

    /**
     * Retrieve a list of items a particular user has created that are still
     * pending approval.
     * 
     * @param nUser owner of the items.
     * @return List of calitem items pending approval.
     */
    public static Vector getUserItemsPendingApproval(final int nUser) {
        StringBuilder sqlCritera = new StringBuilder(256);

        if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
            // also include approved items with unapproved rollups
            sqlCritera.append("owner=").append(nUser).append(" and ((").append("approved=").append(
                calitem.STATUS_UNAPPROVED).append(") or (").append("approved=").append(
                calitem.STATUS_APPROVED).append(" AND exists (select * from calitem_calendar cir").append(
                " where cir.").append("cal_item_id").append('=').append(cRecSource).append('.').append(
                "cal_item_id").append(" and ").append("approved_state=").append(
                calitem.STATUS_UNAPPROVED).append(")))");
        } else {
            sqlCritera.append("owner=").append(nUser).append(" and ").append("approved").append(
                '=').append(calitem.STATUS_UNAPPROVED);
        }

        return getForCriteria(calitem.class, cRecSource, sqlCritera.toString(),
            "calendar_id,rec_type,description", null);
    }

    /**
     * Indicates whether the current item has child items or not
     * 
     * @return Does the current item have child typed items attached?
     */
    public boolean hasChildItems() {
        return !getChildItems().isEmpty();
    }

    public Vector<calitem> getChildItems(final int nLinkType) {
        return getChildItems(Integer.valueOf(nLinkType));
    }

    /**
     * Returns the instance child items (linked via parent_item). This
     * collection is CACHED.
     * 
     * @return A collection of the attached child items of the current item.
     */
    public Vector<calitem> getChildItems() {
        return getChildItems(Integer.valueOf(LINK_INSTANCE));
    }

    public Vector<calitem> getChildItems(final Integer nLinkType) {
        Vector<calitem> v = null;
        Integer idx;

        if (mChildren == null) {
            mChildren = new HashMap<Integer, Vector<calitem>>();
        }
        idx = nLinkType == null ? Integer.MIN_VALUE : nLinkType;
        v = mChildren.get(idx);

        if (v == null) {

            String sCritera  = "parent_item="+cal_item_id;
            if (idx.intValue() != Integer.MIN_VALUE) {
                sCritera += " AND link_type="+idx.toString();
            }
            v = getForCriteria(calitem.class, cRecSource, sCritera, "starting_date", null);
            mChildren.put(idx, v);
        }

        return v;
    }

    /**
     * Get the current item's future child items
     * 
     * @param nLinkType null for all
     * @param sdAfter date on which to search for
     * @return future child items
     */
    public Vector<calitem> getFutureChildItems(final Integer nLinkType, final SaneDate sdAfter) {
        Vector v = new Vector(getChildItems(nLinkType));
        calitem ncWorker;
        for (int i = v.size() - 1; i >= 0; i--) {
            ncWorker = (calitem) v.get(i);
            if (ncWorker.link_type == LINK_INSTANCE) {
                if (ncWorker.getType() == calitem.TYPE_ONETIME) {
                    if (sdAfter.after(ncWorker.starting_date)) {
                        v.removeElementAt(i);
                    }
                } else if (ncWorker.ending_date != null && ncWorker.ending_date.before(sdAfter)) {
                    // remove items that ended before the date
                    v.removeElementAt(i);
                }
            }
        }
        return v;
    }

    public calitem getLinkedSetupItem() {
        calitem c = null;
        Vector v =
            getChildItems(Integer.valueOf(LINK_SETUP));
        // should only be 1 entry in general
        if (v.size() == 1) {
            c = (calitem) v.elementAt(0);
        }
        return c;
    }

    /**
     * given Julian Date for this item, return the correct instance of the
     * currently-visible child link
     * 
     * @param sdWhen Date to get instance for
     * @return Instance of this item representing the set date.
     */
    public calitem getInstanceItem(final SaneDate sdWhen) {
        calitem c = null;
        calitem ncWorker;
        Vector l =
            getChildItems(Integer.valueOf(LINK_INSTANCE));
        int nc = l.size();
        int jt = sdWhen.getJulianDate();
        for (int i = 0; i < nc; i++) {
            ncWorker = (calitem) l.elementAt(i);
            if (jt >= ncWorker.starting_date.getJulianDate()
                && jt <= ncWorker.ending_date.getJulianDate()) {
                c = ncWorker;
                break;
            }
        }
        return c;
    }

    /**
     * Fetch all Items That are <i>Owned</i> by the user.
     * 
     * @param nOwner Owner of data to be fetched
     * @return calitem objects for owner
     */
    public static Vector getItemsOwnedByUser(final int nOwner) {
        return getForCriteria(calitem.class, cRecSource, "owner=" + nOwner, "calendar_id", null);
    }

    /**
     * This is kind of a simple thing to do, just grab all the items
     * 
     * @return The entire set of Calitem Data
     */
    public static Vector getItems() {
        return getForCriteria(calitem.class, cRecSource, null, null, null);
    }

    /**
     * validate the data object before update:<br/>
     * (All Phases:) Validation Rules:<br/> <li>A) Description cannot be
     * (null/empty)</li><br/>
     * 
     * @throws calitemValidateException
     * @return true if processing can continue, throws exception otherwise.
     */
    public boolean validateObject() throws calitemValidateException {
        return validateObject(Locale.getDefault());
    }

    private boolean validateDescriptionHTML() {
        int[] aMatches = new int[2];

        char [] aChars = description.toCharArray();

        for (int i = 0; i < aChars.length; i++) {
            if (aChars[i] == '<') {
                aMatches[0]++;
            } else if (aChars[i] == '>') {
                aMatches[1]++;
            }
        }

        if (aMatches[0] == aMatches[1]) {
            return true;
        } else if (aMatches[0] == 1 && aMatches[1] == 0) {
            // a single less than symbol is allowed and escaped
            description = description.replaceAll("<", "&lt;");
            return true;
        } else if (aMatches[0] == 0 && aMatches[1] == 1) {
            description = description.replaceAll(">", "&gt;");
            return true;
        }

        return false;
    }

    /**
     * Validate the data object before update.
     * 
     * @param useLocale Locale for validation of date/time and searching.
     * @param token_retrofit optional list of tokens to ignore
     * @throws calitemValidateException
     * @see #validateObject()
     * @return true if processing can continue, throws exception otherwise.
     */
    public boolean validateObject(final Locale useLocale, final String... token_retrofit)
        throws calitemValidateException {
        Locale l = useLocale;
        if (l == null) {
            l = Locale.getDefault();
        }

        calitemValidateException cve = new calitemValidateException();

        if (StringUtil.isEmpty(description)) {
            cve.addElement("ciValNoDescription");
        } else {
            if (!validateDescriptionHTML()) {
                cve.addElement("ciValDescInvalid");
            }
        }

        // check for nullables from schema
        if (StringUtil.isEmpty(long_description) && isNullable("long_description") == 0) {
            cve.addElement("ciValLongDescRequired");
        }

        if (item_type_id == 0) {
            cve.addElement("ciValInvalidItemType");
        }

        // private items must have an approver
        if (approved == calitem.STATUS_UNAPPROVED && privacy_opts == PRIVACY_OPTS_PRIVATE) {
            cve.addElement("ciValHiddenRequiresApprover");
        }

        if (starting_date != null && ending_date != null) {
            if (starting_date.getJulianDate() > ending_date.getJulianDate()) {
                cve.addElement("ciValStartAfterFinish");
            }
        }

        if (ending_time != null) {
            if (TimeUtils.parseTime(ending_time, l) >= TIME_MIDNIGHT) {
                cve.addElement("ciValInvalidEndTime");
            }
        }

        if (starting_time != null) {
            if (TimeUtils.parseTime(starting_time, l) >= TIME_MIDNIGHT) {
                cve.addElement("ciValInvalidStartTime");
            }
        }

        // strip office html from a modified long description
        try {
            if (long_description != null) {
                if (this.isFieldModified("long_description")
                    && OfficeHtmlCleaner.appearsToBeOfficeHtml(long_description)) {
                     long_description = OfficeHtmlCleaner.stripOfficeHtml(long_description);
                }
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }

        if (starting_time != null && ending_time != null) {
            if (TimeUtils.parseTime(starting_time, l) > TimeUtils.parseTime(ending_time, l)) {
                // check for one-day ranges
                boolean fProb = true;

                // a duration greater than one day can span midnight
                if (duration > 1) {
                    fProb = false;
                }
                if (fProb) {
                    if (rec_type == TYPE_ONETIME) {
                        if (starting_date != null && ending_date != null) {
                            fProb = starting_date.equals(ending_date);
                        } else {
                            fProb = false;
                        }
                    }
                }

                if (fProb) {
                    cve.addElement("ciValStTimeAfterFinish");
                }
            }
        }

        // the repeat interval defaults to 1 if not set
        if (rinterval < 1) {
            rinterval = 1;
        }

        if (rinterval > 1) {
            if (starting_date == null) {
                cve.addElement("ciValEORequiresStart");
            }
        }

        if (rec_type == TYPE_SPECIFIC) {
            Vector v = getExceptions();
            if (v.size() == 1) {
                SaneDate sd = (SaneDate) v.firstElement();
                int nDuration = duration;
                setType(TYPE_ONETIME);
                starting_date = sd;
                ending_date = new SaneDate(sd.getJulianDate() + (nDuration > 1 ? nDuration - 1 : 0));
            }
        }

        boolean fStrictCompatibilityFlaggedMode = WebApp
            .getBooleanProperty("StrictICalCompatibility", false);
        switch (rec_type) {
            case TYPE_ONETIME:
                if (starting_date == null) {
                    starting_date = new SaneDate(WebApp.getTimeZone(), l);
                }
                if (ending_date == null) {
                    if (TimeUtils.parseTime(starting_time, l) > TimeUtils.parseTime(
                        ending_time, l)) {
                        // spans midnight into the next day
                        ending_date = new SaneDate(starting_date.getJulianDate() + 1);

                        if (starting_time != null && ending_time == null) {
                            if ("24".equals(WebApp.getProperty("TimeFormat"))) {
                                ending_time = "0000"; // end at midnight
                            } else {
                                DateFormat df = DateFormat
                                    .getTimeInstance(DateFormat.SHORT, l);
                                java.sql.Date sqlDate = new java.sql.Date(0L);
                                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                ending_time = df.format(sqlDate);
                            }
                        }

                    } else {
                        // same day
                        ending_date = starting_date;
                    }
                }
                if (starting_date.equals(ending_date)) { // if same day
                    if (starting_time != null && ending_time != null) {
                        if (TimeUtils.parseTime(starting_time, l) == 0
                            && TimeUtils.parseTime(ending_time, l) == 0) {
                            cve.addElement("ciValStartEndMidnight");
                        }
                    }
                }
                // CLEAR EXCEPTIONS as they are pointless for simple date item
                clearExceptions();
                break;

            case TYPE_DAILY:
                if (isDOWSet(DOW_WEEKDAY)) {
                    // weekdays only recur with an interval of 1
                    rinterval = 1;
                }
                if (duration >= rinterval) {
                    duration = 0;
                } else if (duration < 0) {
                    cve.addElement("ciValDurInvalid");
                }
                break;

            case TYPE_WEEKLY:
                if (duration > 7) {
                    duration = 0;
                } else if (duration < 0) { // this is negative
                    cve.addElement("ciValDurInvalid");
                }

                if (dow == 0) { // no days selected
                    cve.addElement("ciValNoDaysSel");
                }
                if (starting_date != null && ending_date != null) {
                    if (starting_date.equals(ending_date)) {
                        cve.addElement("ciValOneDayRecurrence");
                    }
                } // one day range check
                break;

            case TYPE_SPECIFIC:
                Vector vTemp = getExceptions();
                if (vTemp.isEmpty()) {
                    cve.addElement("ciValNoSpecDates");
                }
                if (this.duration < 0) {
                    cve.addElement("ciValDurInvalid");
                }
                if (fStrictCompatibilityFlaggedMode) {
                    cve.addElement("ciValNotCompatible");
                }
                break;

            case TYPE_MONTHLY:
            case TYPE_ANNUAL:

                if (rec_type == TYPE_ANNUAL) {
                    if (this.duration < 0) {
                        cve.addElement("ciValDurInvalid");
                    }
                    // duration must be less than the length of a year
                    if (this.duration > 365) {
                        cve.addElement("ciValDurGrYr");
                    }
                    if (month == 0) {
                        cve.addElement("ciValNoMonthSel");
                    }
                    // check that the day exists in every selected month
                    int k;
                    if (getRecursOn() == RECURS_ON && day > 28) {
                        SaneDate sdTempPeriod = new SaneDate(2000, 1, 1); // leap year
                        for (k = 1; k < 12; k++) {
                            if (isMonthSet(k)) {
                                try {
                                    sdTempPeriod.setDate(2000, k, day);
                                } catch (InvalidDateException e) {
                                    cve.addElement("ciValInvalidDay");
                                    break;
                                }
                            } // is month set
                        }
                    }
                }

                if (starting_date != null && ending_date != null && starting_date.equals(ending_date)) {
                    cve.addElement("ciValOneDayRecurrence");
                }

                switch (getRecursOn()) {
                    case RECURS_ON:
                        if (day <= 0) {
                            cve.addElement("ciValNoDaySpec");
                        } else if (day > 31) {
                            cve.addElement("ciValInvalidDay");
                        }
                        break;

                    case RECURS_EVERY:
                        // only one ordinal allowed in strict iCal mode
                        if (fStrictCompatibilityFlaggedMode) {
                            int nCeil = 0;
                            for (int k = 0; k < ARECURS_BITS.length; k++) {
                                if ((recurs & ARECURS_BITS[k]) == ARECURS_BITS[k]) {
                                    nCeil++;
                                }
                            }
                            if (nCeil > 1) {
                                cve.addElement("ciValNotCompatible");
                            }
                        }

                        // every other weekend day is not supported; erase the
                        // every other
                        if (isDOWSet(DOW_WEEKEND_DAY) && isRecurringOnOrdinalSet(ORDINAL_EVERYOTHER)) {
                            recurs &= ~ARECURS_BITS[ORDINAL_EVERYOTHER - 1];
                        }

                        if (dow == 0) {
                            cve.addElement("ciValDOWNotSpec");
                        }
                        if (getRecursOnOrdinal() == 0) {
                            cve.addElement("ciValNoInstance");
                        }

                        if (isRecurringOnOrdinalSet(ORDINAL_EVERYOTHER)) {
                            if (starting_date == null) {
                                cve.addElement("ciValEORequiresStart");
                            } else if (getDOWOrdinal() == DOW_DAY_BIT) {
                                ; // every other day is allowed
                            } else if (getDOWOrdinal() == DOW_WEEKDAY_BIT) {
                                cve.addElement("ciValEOWDNotSupported");
                            } else {
                                if (!isDOWSet(starting_date.getDOW())) {
                                    // the starting date must fall on the
                                    // selected day of week
                                    cve.addElement("ciValEOWDWrong");
                                }

                                int dwCounter2 = 0;
                                for (int k = 1; k <= 7; k++) {
                                    if (isDOWSet(k)) {
                                        dwCounter2++;
                                    }
                                }
                                switch (dwCounter2) {
                                    case 0:
                                        cve.addElement("ciValEODayNotSpec");
                                        break;
                                    case 1:
                                        break; // default case
                                    default:
                                        cve.addElement("ciValEOOneDayOnly");
                                }
                            }
                        }
                        break;

                    default:
                        cve.addElement("ciValOnOrEvery");
                }

                if (rec_type == TYPE_MONTHLY) {
                    if (this.duration < 0) {
                        cve.addElement("ciValDurInvalid");
                    }
                    // duration must be less than the days of a month
                    if (this.duration > 31) {
                        cve.addElement("ciValDurGrMonth");
                    }
                }
                break;

            default:
                // un-recognized recurrence pattern
                break;
        }

        // CHECK FOR UNACCEPTABLE EMAIL ADDRESSES, AN INDICATION OF SPAM
        try {
            SpamSafetyChecker ssc = WebApp.getSpamChecker();
            String[] aFieldVals =
                { long_description, contact_info, add_info_url, contact_name };
            for (String sField : aFieldVals) {
                ssc.checkEmailAddressAcceptable(sField);
            }
        } catch (SpamSafetyChecker.UnacceptableEmailAddressException ue) {
            cve.addElement("UnacceptableEmailAddress");
        }

        cve.removeElements(token_retrofit);

        if (cve.getItemCount() > 0) {
            throw cve;
        }
        return true;
    }

    /**
     * Method to test if a date is an exception date
     * 
     * @param sdTest date in question
     * @return whether or not the sddate is a exception
     */
    public boolean isExceptionDate(final SaneDate sdTest) {
        int nTest = sdTest.getJulianDate();
        Iterator i = getExceptions().iterator();
        while (i.hasNext()) {
            if (nTest == ((SaneDate) i.next()).getJulianDate()) {
                return true;
            }
        }
        return false;
    }

    public String getRecurrenceDescription(final Locale loc, final ResourceBundle rb) {
        StringBuffer sb = new StringBuffer(256);

        DateFormatSymbols dfs = new DateFormatSymbols(loc);
        String[] aMonths = dfs.getMonths();

        sb.append(rb.getString(getTypeString())).append(rb.getString("ListSeparator")).append(' ');
        switch (getType()) {
            case TYPE_DAILY:
                if (isDOWSet(DOW_WEEKDAY)) {
                    sb.append(rb.getString("weekday"));
                } else {
                    if (rinterval > 1) {
                        sb.append(' ');
                        MessageFormat mf = new MessageFormat(rb.getString("EveryN"));
                        mf.format(new Object[] { Integer.toString(rinterval),
                            rb.getString("DaysMaybePlural") }, sb, null);
                    }
                }
                break;

            case TYPE_WEEKLY:
                sb.append(' ').append(rb.getString("On")).append(' ');
                appendDOWsToDesc(sb, dfs, rb);
                if (rinterval > 1) {
                    MessageFormat mf = new MessageFormat(rb.getString("EveryN"));
                    sb.append(" - ");
                    mf.format(new Object[] { Integer.toString(rinterval),
                        rb.getString("Week_s") }, sb, null);
                }
                break;

            case TYPE_MONTHLY:
            case TYPE_ANNUAL:
                if (getRecursOn() == RECURS_ON) {
                    sb.append(' ').append(rb.getString("Day")).append(' ').append(getDay());
                } else {
                    if (isRecurringOnOrdinalSet(ORDINAL_EVERYOTHER)) {
                        sb.append(' ');
                    } else {
                        sb.append(' ').append(rb.getString("Every")).append(' ');
                    }

                    int k;
                    int nCeil = 0;
                    String[] aOrdinals = new String[6];
                    for (k = 1; k <= 6; k++) {
                        if (isRecurringOnOrdinalSet(k)) {
                            aOrdinals[nCeil] =
                                rb.getString(ARECUR_LABELS[k - 1]);
                            nCeil++;
                        }
                    }
                    sb.append(listOfWords(aOrdinals, nCeil, rb));
                    sb.append(' ');

                    appendDOWsToDesc(sb, dfs, rb);
                }
                if (getType() == TYPE_MONTHLY) {
                    if (rinterval == 1) {
                        sb.append(' ').append(rb.getString("OfEachMonth")).append('.');
                    } else {
                        MessageFormat mf = new MessageFormat(rb.getString("EveryN"));
                        sb.append(" - ");
                        mf.format(new Object[] { Integer.toString(rinterval),
                            rb.getString("Month_s") }, sb, null);
                    }
                } else {
                    // annual, list the selected months
                    sb.append(' ').append(rb.getString("OfMonth")).append(" (");
                    for (int k = 1; k <= 12; k++) {
                        if (this.isMonthSet(k)) {
                            sb.append(aMonths[k - 1]).append(' ');
                        }
                    }
                    sb.append(')');
                }
                break;
        }
        String sLabel = sb.toString().trim();
        if (sLabel.endsWith(rb.getString("ListSeparator"))) {
            sLabel =
                sLabel.substring(0, sLabel.length()
                    - rb.getString("ListSeparator").length());
        }
        return sLabel;
    }

    public String getTypeString() {
        return getTypeStringForType(rec_type);
    }

    public static String getTypeStringForType(final int nType) {
        int nMax = TYPE_VALUES.length;
        for (int i = 0; i < nMax; i++) {
            if (TYPE_VALUES[i] == nType) {
                return TYPE_STRINGS[i];
            }
        }
        return null;
    }

    protected void appendDOWsToDesc(final StringBuffer sb, final DateFormatSymbols dfs,
        final ResourceBundle rb) {
        int[] aDowNums = { DAY_SUNDAY, DAY_MONDAY, DAY_TUESDAY, DAY_WEDNESDAY, DAY_THURSDAY,
            DAY_FRIDAY, DAY_SATURDAY };
        String[] aDows = dfs.getWeekdays();
        int nCeil = 0;
        String[] aOrdinals = new String[DOW_WEEKEND_DAY];
        for (int k = 1; k <= DOW_WEEKEND_DAY; k++) {
            if (isDOWSet(k)) {
                if (k <= DAY_SATURDAY) {
                    aOrdinals[nCeil] = aDows[aDowNums[k - 1]];
                } else {
                    aOrdinals[nCeil] = rb.getString(aDayOptions[k - 1]);
                }
                nCeil++;
            }
        }
        sb.append(listOfWords(aOrdinals, nCeil, rb));
    }

    protected static String listOfWords(final String[] aWords, final int nCeil,
        final ResourceBundle rb) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < nCeil; k++) {
            if (k > 0) {
                if (k == (nCeil - 1)) {
                    // final element, "and", etc
                    sb.append(' ').append(rb.getString("FinalListElSep")).append(' ');
                } else {
                    sb.append(rb.getString("ListSeparator")).append(' ');
                }
            }
            sb.append(aWords[k]);
        }
        return sb.toString();
    }

    /**
     * get the calendar item formatted for iCal.
     * 
     * @param sdThisDay if item represented by recurrence, use this date to
     *        retrieve; null to output the recurrence
     * @param rb Resource Bundle for Text Translation
     * @return iCal formatted string
     */
    public String getICalEntry(final SaneDate sdThisDay, final ResourceBundle rb) {
        iCalExporter ical = new iCalExporter();
        ical.setResourceBundle(rb);
        ical.setDefaultTimeZone(WebApp.getTimeZone().getID());
        if (sdThisDay == null) {
            ical.setIncludeRecurrence(true); // Output As Recurrence, not
            // instance
        } else {
            ical.setInstanceDate(sdThisDay);
        }
        ical.setCalItem(this);
        return ical.toString();
    }

    public String getItemTypeDescr() {
        if (item_type_id > 0) {
            return (new calitemtypes(item_type_id)).description;
        }
        return null;
    }

    public static String dateTimetoGMT(final SaneDate sdBend, final int nTimeBend) {
        return dateTimetoGMT(sdBend, nTimeBend, null);
    }

    public static String dateTimetoGMT(final SaneDate sdBend, final int nTimeBend,
        final TimeZone inputTZ) {
        String sResultSet;

        int [] naTemp = gmtConversion_Impl(sdBend, nTimeBend, inputTZ);
        StringBuffer sb = new StringBuffer(20);
        sb
            .append(Integer.toString(naTemp[0]))
            .append(naTemp[1] < 10 ? "0" : "")
            .append(Integer.toString(naTemp[1]))
            .append(naTemp[2] < 10 ? "0" : "")
            .append(Integer.toString(naTemp[2]))
            .append('T')
            .append(naTemp[3] < 10 ? "0" : "")
            .append(Integer.toString(naTemp[3]))
            .append(naTemp[4] < 10 ? "0" : "")
            .append(Integer.toString(naTemp[4]))
            .append(naTemp[5] < 10 ? "0" : "")
            .append(Integer.toString(naTemp[5]))
            .append('Z');
        sResultSet = sb.toString();

        return sResultSet;
    }

    public static String tsToGMT(Timestamp ts) {
        String sResultSet;
        Timestamp tstmp;
        if (ts == null) {
            tstmp = new Timestamp(System.currentTimeMillis());
        } else {
            tstmp = ts;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(tstmp);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        int nMo = c.get(Calendar.MONTH) + 1;
        int nDy = c.get(Calendar.DAY_OF_MONTH);
        int nHr = c.get(Calendar.HOUR_OF_DAY);
        int nMi = c.get(Calendar.MINUTE);
        int nSe = c.get(Calendar.SECOND);

        StringBuffer sbTStamp = new StringBuffer(16);
        sbTStamp
            .append(c.get(Calendar.YEAR))
            .append(nMo < 10 ? "0" : "")
            .append(nMo)
            .append(nDy < 10 ? "0" : "")
            .append(nDy)
            .append('T')
            .append(nHr < 10 ? "0" : "")
            .append(nHr)
            .append(nMi < 10 ? "0" : "")
            .append(nMi)
            .append(nSe < 10 ? "0" : "")
            .append(nSe)
            .append('Z');

        sResultSet = sbTStamp.toString();
        return sResultSet;
    }

    public static int[] convertDateTimetoGMT(final SaneDate sdBend, final int nTimeBend) {
        int [] sResultSet;
        int [] naTemp = gmtConversion_Impl(sdBend, nTimeBend, null);
        sResultSet = new int[2];
        sResultSet[0] =
            (SaneDate.stdToJulianConversion(naTemp[0], naTemp[1], naTemp[2]));
        sResultSet[1] = (naTemp[3] * 100 + naTemp[4]);
        return sResultSet;
    }

    private static int[] gmtConversion_Impl(SaneDate sdBend, final int nTimeBend,
        final TimeZone inputTZ) {
        int nHr;
        int nMi;
        TimeZone tzLocal = null;

        int nTime = nTimeBend;

        if (nTime == TIME_MIDNIGHT) {
            // roll over into the next day
            sdBend = new SaneDate(sdBend.getJulianDate() + 1);
            nTime = 0;
        }

        if (inputTZ == null) {
            tzLocal = WebApp.getTimeZone();
        } else {
            tzLocal = inputTZ;
        }

        nHr = nTime / 100;
        nMi = nTime % 100;

        Calendar c = Calendar.getInstance();
        c.setTimeZone(tzLocal);
        c.set(Calendar.YEAR, sdBend.getYear());
        c.set(Calendar.MONTH, sdBend.getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, sdBend.getDay());
        c.set(Calendar.HOUR_OF_DAY, nTime / 100);
        c.set(Calendar.MINUTE, nTime % 100);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // adjust the date by the zone offset
        long lBase = c.getTime().getTime();
        lBase -=
            c.getTimeZone().getOffset(GregorianCalendar.AD, sdBend.getYear(),
                sdBend.getMonth() - 1, sdBend.getDay(), sdBend.getDOW(),
                (nHr * 3600 + nMi * 60) * 1000);

        c.setTime(new Date(lBase));

        int [] aSetup = new int[6];
        aSetup[YEAR_VAL] = c.get(Calendar.YEAR);
        aSetup[MONTH_VAL] = c.get(Calendar.MONTH) + 1;
        aSetup[DAY_VAL] = c.get(Calendar.DAY_OF_MONTH);
        aSetup[HOUR_VAL] = c.get(Calendar.HOUR_OF_DAY);
        aSetup[MINUTE_VAL] = c.get(Calendar.MINUTE);
        aSetup[SECOND_VAL] = c.get(Calendar.SECOND);
        return aSetup;
    }

    public Properties getXMLTabData() {
        if (propData == null) {
            // build the property list from XML data
            propData = new Properties();
            if (xml_data != null) {
                Node xNode = XMLBase.parseXMLDocument(xml_data);
                if (xNode == null) {
                    WebApp.log("Null Field List Returned by XMLBase.parseXMLDocument() for non-null xml_data.\n"
                        + "[\n"
                        + xml_data
                        + "\n"
                        + "]");
                }
                Node[] aFieldList = XMLBase.getElementNodes(xNode, "Field");
                for (int i = 0; i < aFieldList.length; i++) {
                    propData.put(XMLBase.getElementText(aFieldList[i], "Name"),
                        XMLBase.getElementText(aFieldList[i], "Value"));
                }
            }
        }
        return propData;
    }

    private StringBuffer xmlEncode(final String sRaw, final StringBuffer sb) {
        char[] achVal = sRaw.toCharArray();
        char chCur;

        for (int k = 0; k < achVal.length; k++) {
            chCur = achVal[k];
            switch (chCur) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;

                default:
                    sb.append(chCur);
            }

        }
        return sb;
    }

    public void setXMLFromProperties(final Properties prop) {
        if (prop != null && !prop.isEmpty()) {
            StringBuffer sb = new StringBuffer(256);

            this.propData = prop;
            Iterator i = prop.keySet().iterator();
            String sCur;
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\r\n").append("<FieldList>")
                .append("\r\n");
            while (i.hasNext()) {
                sCur = (String) i.next();
                sb.append("\t<Field>").append("\r\n").append("\t\t<Name>").append(sCur).append(
                    "</Name>").append("\r\n").append("\t\t<Value>");
                xmlEncode(prop.getProperty(sCur), sb);
                sb.append("</Value>").append("\r\n").append("\t</Field>").append("\r\n");

            }
            sb.append("</FieldList>").append("\r\n");
            xml_data = sb.toString();
        } else {
            xml_data = null;
        }
    }

    public boolean delete() throws SQLException {
        return delete(null, false);
    }

    public boolean delete(final Integer operator, final boolean fNotification) throws SQLException {
        boolean fSuccess = delete(cal_item_id) == 1;
        if (fSuccess) {
            CacheManager.invalidateCache();
            notificationqueue nqTemp = getNQEntry(fNotification);
            if (nqTemp != null) {
                if (operator == null) {
                    nqTemp.operator_id = owner;
                } else {
                    nqTemp.operator_id = operator;
                }
                if (parent_item > 0) {
                    nqTemp.cal_item_id = parent_item;

                } else {
                    nqTemp.cal_item_id = cal_item_id;
                }
                nqTemp.description = description;
                nqTemp.entry_type = 1;
                nqTemp.entry_time = new Timestamp(System.currentTimeMillis());
                nqTemp.update();
            }
        }
        return fSuccess;
    }

    private static int[] explodeChildEvents(final int[] aID, final int[] aseenID) {
        int[] laTemp;
        List<Integer> lst = new ArrayList<Integer>();

        StringBuilder sb = new StringBuilder(512);
        sb.append("select cal_item_id from calitem where ");

        if (aID.length == 1) {
            sb.append("parent_item=").append(aID[0]);
        } else {
            StringBuilder sbID = new StringBuilder(aID.length * 8);
            for (int nID : aID) {
                sbID.append(nID).append(',');
            }
            sbID.setLength(sbID.length() - 1);
            sb.append("parent_item in (").append(sbID.toString()).append(')');
        }
        if (aseenID != null) {
            if (aseenID.length == 1) {
                sb.append(" AND cal_item_id<>").append(aseenID[0]);
            } else {
                sb.append(" AND cal_item_id not in (");
                for (int nID : aseenID) {
                    sb.append(nID).append(',');
                }
                sb.setLength(sb.length() - 1);
                sb.append(')');
            }
        }

        try {
            MHdbConn conn = getDBConn();
            Statement s = conn.cn.createStatement();
            ResultSet rs = s.executeQuery(sb.toString());
            while (rs.next()) {
                lst.add(Integer.valueOf(rs.getInt(1)));
            }
            rs.close();
            s.close();
            conn.freeConnection();
        } catch (SQLException e) {
            WebApp.log("Exception exploding Child Events: Statement=[" + sb.toString() + "]",
                e);
        }

        laTemp = ArrayUtils.toIntArray(lst);

        // recurse into the children, excluding the ids already seen
        if (laTemp.length > 0) {
            laTemp =
                ArrayUtils.concat(laTemp, new int[][] { explodeChildEvents(laTemp, aseenID == null
                    ? aID : ArrayUtils.concat(aID, new int[][] { aseenID })) });
        }
        if (aseenID == null) {
            laTemp = ArrayUtils.concat(aID, new int[][] { laTemp });
        }
        return laTemp;
    }

    /**
     * deletes social media posts in the Database for the parent events id and
     * all child events. Posts already made that are still scheduled in the
     * future are also removed from the social network.
     * 
     * @param nParentEventID Parent Event For Which to Delete Posts
     */
    @SuppressWarnings("unchecked")
    private static void deleteSocialMediaPostsForEvent(final int nParentEventID) {

        int[] anEventsToCheck = explodeChildEvents(new int[] { nParentEventID }, null);
        List<MediaAccountPost> lst;
        Map<Integer, MediaAccount> mapAcct = CollectionsUtil.collectionToMap(MediaAccount.getItems());
        MediaAccount ma;

        for (int nID : anEventsToCheck) {
            lst = MediaAccountPost.getItemsForEvent(nID);

            for (MediaAccountPost map : lst) {
                if (map.actually_posted != null
                    && map.post_time.getTime() > System.currentTimeMillis()) {
                    ma = mapAcct.get(map.mediaaccount_id);
                    try {
                        ma.deletePost(map, null, null);
                    } catch (Exception e) {
                        WebApp.log("Deleting MediaAccountPost from Social Network", e);
                    }
                }
                try {
                    MediaAccountPost.delete(map.mediapost_id);
                } catch (SQLException e) {
                    WebApp.log("Deleting MediaAccountPost From Database", e);
                }
            }
        }
    }

    // Used for deleting by Administrators
    public static int delete(final int nID) throws SQLException {
        int nDeleted;
        deleteSocialMediaPostsForEvent(nID);
        nDeleted =
            deleteForCriteria(calitem.class, cInsertDest, "cal_item_id = " + nID, null);

        if (nDeleted>0) {
            int[] aChildren = explodeChildEvents(new int[]{nID},null);
            final StringBuilder sSQL= new StringBuilder(512);
            sSQL.append("delete from calitem where parent_item in (");
            for (int nChild : aChildren) {
                sSQL.append(nChild).append(',');
            }
            sSQL.setLength(sSQL.length() - 1);
            sSQL.append(')');

            MHdbConn conn = getDBConn();
            Statement s = conn.cn.createStatement();
            s.executeUpdate(sSQL.toString());
            s.close();
            conn.freeConnection();

            setLastDelete();
        }
        
        return nDeleted;
    }

    // Delete Cache Methods
    private static void setLastDelete() {
        lastDelete = System.currentTimeMillis();
    }

    private static long getLastDelete() {
        return lastDelete;
    }

    // static initializer, loads the metadata for the record source
    static {
        rsmd = readMetaData(calitem.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    public String getRecSource() {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    @Override
    public String[] getKeys() {
        return aKeys;
    }

    @Override
    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }

    public boolean updateOnInsDestination() {
        return true;
    }

    public String getTimeStampField() {
        return "last_update";
    }

    public String getInsertDestination() {
        return cInsertDest;
    }

    public String dumpEvent() {
        return dumpObject();
    }

    /**
     * Best way to get the next plausible start date for an event (including
     * recurrence schedules, or special dates).
     * 
     * @param ci Item for which search is taking place
     * @param sdWhen Date on which to start the search
     * @param fSpecial If past specific dates can be returned too.
     * @return Plausible start date for an event on or after the sdWhen date
     */
    public static SaneDate getPlausibleStartDate(final calitem ci, final SaneDate sdWhen,
        final boolean fSpecial) {
        SaneDate sdBase;
        int nIncrementsToTest = 365 * 100; // brute force

        if (ci.starting_date == null) {
            if (sdWhen == null) {
                if (ci.last_update == null) {
                    sdBase =
                        new SaneDate(SaneDate.EPOCH_START);
                } else {
                    sdBase = new SaneDate(ci.last_update.getTime());
                }
            } else {
                sdBase = (SaneDate) sdWhen.clone();
            }
        } else {
            sdBase = (SaneDate) ci.starting_date.clone();
        }

        switch (ci.getType()) {
            case TYPE_SPECIFIC:
                Vector vEx = ci.getExceptions();
                if (!vEx.isEmpty()) {
                    int jSearchStart = Integer.MIN_VALUE;
                    if (!fSpecial) {
                        jSearchStart =
                            new SaneDate().getJulianDate();
                    }
                    int nMax = vEx.size();
                    SaneDate sd;
                    for (int i = 0; i < nMax; i++) {
                        sd = (SaneDate) vEx.elementAt(i);
                        if (sd.getJulianDate() >= jSearchStart) {
                            return sd;
                        }
                    }
                }
                return null;
            case TYPE_ANNUAL:
                if (!ci.isMonthSet(sdBase.getMonth())) {
                    for (int i = 0; !ci.isMonthSet(sdBase.getMonth()) && i < 12; i++) {
                        sdBase.goMonth(1);
                    }
                }
                // FALLS THROUGH
            case TYPE_MONTHLY:
                if (ci.getRecursOn() == RECURS_ON) {
                    try {
                        sdBase.setDay(ci.day);
                    } catch (IllegalArgumentException e) {
                        System.out.println("getPlausibleStartDate(ID: " + ci.cal_item_id
                            + " description: " + ci.description + " type=" + ci.getType()
                            + " ci.day=" + ci.day + ", sdWhen=" + sdWhen + ",firstSpecific="
                            + fSpecial);
                        System.out.println("sdBase=" + sdBase.toString(10));
                    }
                } else {
                    sdBase.setDay(1);
                } // day on/every selection
                break;
        }
        if (ci.ending_date != null) {
            // process date boundary
            if (sdBase.after(ci.ending_date)) {
                nIncrementsToTest = -1;
            } else {
                nIncrementsToTest =
                    ci.ending_date.getJulianDate() - sdBase.getJulianDate() + 1;
            }
        }

        // brute force search for the first occurrence
        for (int i = 0; i < nIncrementsToTest; i++, sdBase.add(1)) {
            if (ci.occursOn(sdBase)) {
                return sdBase;
            }
        }

        return null;
    }

    /**
     * Get changes made to the item over it's original. In addition to the
     * parent features, this object is able to take into account exceptions,
     * recurrence changes, custom fields, and child relationships (such as the
     * associated resource/attachment items).
     * 
     * @param fieldsToExclude not used; the recurrence related fields are
     *        always excluded from the field comparison
     * @param resources optional Resource Bundle to use for methods that perform
     *        string lookups
     * @return list of differences as Strings (will have number of entries equal
     *         to or greater than number of modified fields).
     */
    @Override
    public List<String> getObjectDifferences(final Set<String> fieldsToExclude,
        final ResourceBundle... resources) {
        ResourceBundle rb = (resources.length == 0 ? CalServlet.getResourceBundle(Locale.getDefault()) : resources[0]);
        Locale useLocale = rb.getLocale();
        List<String> lst = super.getObjectDifferences(CollectionsUtil.setOf(new String[] { "day", "dow", "duration",
            "exceptions", "month", "rec_type", "recurs", "rinterval", "xml_data" }), rb);

        // compare recurrence descriptions for recurring items
        calitem ciShadow = (calitem) this.getShadow();
        String sCurrentFormattedValue;
        String sOriginalFormattedValue;
        if (getType() != TYPE_ONETIME && ciShadow != null) {
            sOriginalFormattedValue = ciShadow.getRecurrenceDescription(useLocale, rb);
            sCurrentFormattedValue = this.getRecurrenceDescription(useLocale, rb);

            if (!sCurrentFormattedValue.equals(sOriginalFormattedValue)) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("- ").append(rb.getString("Recurrence")).append(": ").append(
                    sOriginalFormattedValue).append('\n').append("+ ").append(
                    rb.getString("Recurrence")).append(": ").append(sCurrentFormattedValue).append(
                    '\n');
                lst.add(sb.toString());
            }
        }

        Vector v = getExceptions();
        sCurrentFormattedValue = "";
        sOriginalFormattedValue = "";
        if (!v.isEmpty()) {
            Collections.sort(v);
            StringBuffer sb = new StringBuffer(v.size() * 12);
            for (int i = 0; i < v.size(); i++) {
                SaneDate sdCur = (SaneDate) v.elementAt(i);
                sdCur.setLocale(useLocale);
                sb.append(sdCur.toString()).append('\n');
            }
            sCurrentFormattedValue = sb.toString();
        }

        if (ciShadow != null) {
            v = ciShadow.getExceptions();
            if (v != null && !v.isEmpty()) {

                StringBuilder sb = new StringBuilder(v.size() * 12);
                for (int i = 0; i < v.size(); i++) {
                    SaneDate sdCur = (SaneDate) v.elementAt(i);
                    sdCur.setLocale(useLocale);
                    sb.append(sdCur.toString()).append('\n');
                }
                sOriginalFormattedValue = sb.toString();
            }
        }

        if (!sCurrentFormattedValue.equals(sOriginalFormattedValue)) {
            lst.add(getMultiLineValueDifferences(rb.getString(getType() == TYPE_SPECIFIC
                ? "SpecificDates"
                : "ExceptionDates"), sOriginalFormattedValue, sCurrentFormattedValue));
        }
        // now iterate over resources and attachments
        v = getResources(true); // include the ones marked deleted
        try {
            if (v != null && !v.isEmpty()) {
                for (int i = 0; i < v.size(); i++) {
                    MessageFormat mf = null;
                    calitemresource cir = (calitemresource) v.elementAt(i);
                    String sOldValue = "";
                    String sResName = cir.toString();
                    if (cir.isFieldModified("cal_item_id")) {
                        // assume newly attached resource
                        mf = new MessageFormat(rb.getString("ResourceAdded"));
                    } else if (cir.getDeleteMark()) {
                        mf = new MessageFormat(rb.getString("ResourceDeleted"));
                    } else if (cir.isFieldModified("qty_used")) {
                        mf = new MessageFormat(rb.getString("ResourceQtyChanged"));
                        sResName = cir.resource_name;
                        sOldValue = cir.getPreviousValue("qty_used").toString();
                    }
                    if (mf != null) {
                        lst.add(mf.format(new Object[] {
                            sResName,
                            sOldValue,
                            Integer.toString(cir.qty_used)
                        }, new StringBuffer(), null).append('\n').toString());
                    }
                }
            }

            v = getAttachments();
            if (v != null && !v.isEmpty()) {
                for (int i = 0; i < v.size(); i++) {
                    MessageFormat mf = null;
                    calitemattachments cia = (calitemattachments) v.elementAt(i);
                    if (cia.isFieldModified("cal_item_id")) {

                        mf = new MessageFormat(rb.getString("FileAdded"));
                    } else if (cia.getDeletedFlag()) {
                        mf = new MessageFormat(rb.getString("FileDeleted"));
                    }
                    if (mf != null) {
                        lst.add(mf.format(new Object[] { cia.file_name }, new StringBuffer(),
                            null).append('\n').toString());
                    }
                }
            }

        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore...
        }

        // now process the XML data (if there)
        processCustomFields(ciShadow, lst);
        return lst;
    }

    private String getFieldValue(final String fieldName, final Node xmlData) {
        Node[] aFieldList = XMLBase.getElementNodes(xmlData, "Field");
        for (int i = 0; i < aFieldList.length; i++) {
            if (fieldName.equals(
                    XMLBase.getElementText(aFieldList[i], "Name"))) {
                return XMLBase.getElementText(aFieldList[i], "Value");
            }
        }
        return "";
    }

    /**
     * Prepare the list of differences for the custom fields on the XML data.
     * 
     * @param ciShadow distinct instance of this object to compare to.
     * @param lst List to which differences are to be added to
     */
    private void processCustomFields(final calitem ciShadow, final List<String> lst) {
        final String sEmptyXML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FieldList></FieldList>";

        // get nvl shadow
        String sOldXML = nvl(ciShadow == null ? null : ciShadow.xml_data, sEmptyXML);
        // nvl self
        String sNewXML = nvl(this.xml_data, sEmptyXML);
        // bail if field data hasn't changed
        if (sNewXML.equals(sOldXML)) {
            return;
        }

        Node dom1 = XMLBase.parseXMLDocument(sOldXML);
        Node dom2 = XMLBase.parseXMLDocument(sNewXML);

        List<caltabs> lst2 = caltabs.getItemsForCalendar(calendar_id);
        XMLInputTab xit;

        String sLabel;
        StringBuilder sb = new StringBuilder(256);
        StringBuilder sb2 = new StringBuilder(256);

        for (caltabs caltabsTemp : lst2) {
            List<String> lstInternal = new ArrayList<String>();
            xit = new XMLInputTab(caltabsTemp.xml_doc);
            sLabel = xit.getCaption();
            List<Node> lstNodes = xit.getFields(null);

            // use buffers for consecutive single line fields
            sb.setLength(0);
            sb2.setLength(0);

            // loop through fields.
            for (Node nodeTemp : lstNodes) {
                String sCurFieldName =
                    XMLBase.getElementText(nodeTemp, "Name");
                String sCurFieldCaption =
                    XMLBase.getElementText(nodeTemp, "Caption");
                String sOldValue = getFieldValue(sCurFieldName, dom1);
                String sCurrentValue = getFieldValue(sCurFieldName, dom2);
                if (sCurrentValue.equals(sOldValue)) {
                    continue;
                }

                if (isMultiLine(sOldValue) || isMultiLine(sCurrentValue)) {
                    lstInternal.add(getMultiLineValueDifferences(sLabel + " - " + sCurFieldCaption,
                        sOldValue, sCurrentValue));
                } // for multiline values (add/mod/del)
                else {
                    sb.append(sCurFieldCaption).append(": ").append(sOldValue).append('\n');
                    sb2.append(sCurFieldCaption).append(": ").append(sCurrentValue).append('\n');
                } // build up buffer for single line values
            } // for all fields of the tab
            if (sb2.length() > 0) {
                lstInternal.add(0, getMultiLineValueDifferences(sLabel, sb.toString(), sb2
                    .toString()));
            }

            if (!lstInternal.isEmpty()) {
                lst.addAll(lstInternal);
            }
        } // for all XML tabs
    }

    public Map<Field, Object> getModifiedFields(final calitem ciOrig) {
        Map<Field, Object> map = new HashMap<Field, Object>();

        Class clObj = this.getClass();

        // compare only non-static public fields, excluding keys and
        // bookkeeping fields
        String[] exclude = new String[] { "cal_item_id", "itemguid", "last_update",
            "link_type", "parent_item", "seq_value" };
        try {
            for (Field f : clObj.getDeclaredFields()) {
                int nMods = f.getModifiers();
                if ((nMods & Modifier.STATIC) == Modifier.STATIC
                    || (nMods & Modifier.PUBLIC) != Modifier.PUBLIC
                    || Arrays.binarySearch(exclude, f.getName()) >= 0) {
                    continue;
                }
                Object valA = f.get(this);
                Object valB = f.get(ciOrig);
                if (valA != null && valB != null) {
                    if (!valA.equals(valB)) {
                        map.put(f, valA);
                    }
                } else {
                    if (valA != null || valB != null) {
                        map.put(f, valA);
                    }
                }
            }

            Field xmlField = clObj.getField("xml_data");
            if (map.containsKey(xmlField)) {
                // the XML text differs; compare the parsed properties to see
                // if the values really changed.
                if (getXMLTabData().equals(ciOrig.getXMLTabData())) {
                    map.remove(xmlField);
                }
            }
        } catch (IllegalAccessException e) {
            // shouldn't happen, they are public fields.
        } catch (NoSuchFieldException e) {
            e.printStackTrace(System.err);
        }

        return map;
    }

    public boolean isModifiedDeepCompare(final calitem ciOrig) {
        Map mapModDifs = getModifiedFields(ciOrig);

        if (!mapModDifs.isEmpty()) {
            return true;
        }

        calitemresource[][] aResourceChanges = null;
        calitemattachments[][] aAttachmentChanges = null;
        calitemcalendar[][] aRollupChanges = null;

        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            aResourceChanges = calitemresource.getDifferences(this.getResources(), ciOrig
                .getResources());
            for (int i = 0; i < aResourceChanges.length; i++) {
                if (aResourceChanges[i].length > 0) {
                    return true;
                }
            }
        }

        if (WebApp.isFeatureEnabled(Feature.ATTACHMENTS)) {
            aAttachmentChanges =
                calitemattachments.getDifferences(this.getAttachments(), ciOrig
                    .getAttachments());
            for (int i = 0; i < aAttachmentChanges.length; i++) {
                if (aAttachmentChanges[i].length > 0) {
                    return true;
                }
            }
        }

        if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)) {
            aRollupChanges =
                calitemcalendar.getDifferences(this.getRollups(), ciOrig.getRollups());
            for (int i = 0; i < aRollupChanges.length; i++) {
                if (aRollupChanges[i].length > 0) {
                    return true;
                }
            }
        }

        return false;
    }

}
