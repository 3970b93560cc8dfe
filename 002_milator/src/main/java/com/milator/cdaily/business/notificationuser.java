/*
 * Maps rows of the notificationuser table to notification recipients, which are either linked to a
 * users row through user_id or standalone with their own address, password and settings.
 * getEMailAddress, getSMSNumber, getLocale and getTimeZoneID read the linked User first, fetched
 * lazily and cached by getUser, and fall back to this row's fields. Static finders look records up
 * by user, email address or address prefix. getByUser inserts a new row when none matches, and the
 * prefix listing uses it to add missing users first. Persistence goes through WebBizObj, using the
 * table name, key list and metadata held in static fields.
 */
package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.string.util;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.i18n.LocaleHelper;
import com.milator.cdaily.support.security.AuthProviderBCrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class notificationuser extends WebBizObj {

    /**
     * Primary key, filled by the database since bKeyIsAutoIncrement is true; hashCode and equals
     * use only this value.
     */
    public int n_user_id;
    /**
     * Null marks a standalone record, for which getUser returns the public user.
     */
    public Integer user_id; //point back to users to find the password.
    public String password; // if user_id is null, need a password to store, hashed of course.
    /**
     * New rows from getByUser get the hex form of an MD5 digest of 16 SecureRandom bytes.
     */
    public String cookie;
    public Timestamp last_accessdate;
    /**
     * getByUser sets 1 on new rows, and getReconfirmCandidates only selects rows where this is 1.
     */
    public int confirmed;
    public String email_address;
    public String sms_number;
    /**
     * New rows get the current date plus goMonth(120). It is compared as a Julian date in
     * getReconfirmCandidates.
     */
    public SaneDate reconfirmby;
    /**
     * Space-separated list written by setLocales; getLocale uses only the first entry.
     */
    public String locales;
    public String timezone;
    /**
     * Changed only in memory by incFailureCount and updateLastSuccess; the caller must call
     * update() to store it.
     */
    public int failurecount;
    public Timestamp lastfailure;
    public Timestamp lastsuccess;

    /**
     * Cache filled on the first getUser call and never reloaded afterwards.
     */
    private User u;

    /**
     * When getUser returns the public user, this row's own timezone wins over that user's
     * tz_string. Any other user always gives its tz_string. Example: a standalone row with null
     * timezone and a public user whose tz_string is null falls through to the application time
     * zone ID.
     */
    public String getTimeZoneID() {
        User u = getUser();
        String tz = null;
        if (u != null) {
            if (u.user_id == WebApp.getPublicUserID(null)) {//is public user
                if (timezone == null) {
                    tz = u.tz_string;
                } else {
                    tz = this.timezone;
                }
            } else {
                tz = u.tz_string;
            }
        }
        if (tz == null) {
            tz = WebApp.getTimeZone().getID();
        }
        return tz;
    }
    /**
     * optimizers for reading multiple records
     */
    private HashSet hsViewCalendars = null;
    private HashSet hsViewIncludedCalendars = null;

    /**
     * returns true if this notificationuser should be able to see this item
     * @param item calitem to check
     * @param includeIncluded true if you should test for included calendars
     * @return boolean TF
     */
    public boolean userCanSeeThis(calitem item, boolean includeIncluded) {

        // A private item (privacy_opts 3) is rejected for everyone but its owner before any
        // calendar lookup.
        if (item.privacy_opts == 3) {//private
            if (item.owner != this.getUser().user_id) {
                return false;
            }
        }
        User u = getUser();
        if (u == null) {
            return false;
        }

        if (item.owner == u.user_id) {
            return true;
        }

        // Lazy build: every calendar the user holds tok_View on goes into hsViewCalendars, and
        // each child_id linked to it through calcalendar goes into hsViewIncludedCalendars.
        if (hsViewCalendars == null) {
            Vector v = calendar.getCalendarsUserHasTokenFor(u.user_id, "tok_View");
            // Initial capacities are four and sixteen times the calendar count, sized for several
            // children per calendar.
            hsViewCalendars = new HashSet(v.size() << 2);
            hsViewIncludedCalendars = new HashSet(v.size() << 4);

            for (int i = 0, size = v.size(); i < size; i++) {
                calendar c = (calendar) v.elementAt(i);
                hsViewCalendars.add(c.calendar_id);
                Vector subv = calcalendar.getItemsForCalendar(c.calendar_id);

                for (int li = 0, lsize = subv.size();
                        li < lsize; li++) {
                    calcalendar c2 = (calcalendar) subv.elementAt(li);
                    Integer i2 = c2.child_id;
                    if (!hsViewIncludedCalendars.contains(i2)) {
                        hsViewIncludedCalendars.add(i2);
                    }
                }

            }
        }

        Integer icid = item.calendar_id;

        // A calendar reached only through inclusion counts only when the caller asks for it and
        // the item's privacy_opts is 0. Example: an item in an included calendar with privacy_opts
        // 1 gives false even with includeIncluded true.
        return ((hsViewCalendars.contains(icid)) ||
                (includeIncluded && hsViewIncludedCalendars.contains(icid) && item.privacy_opts == 0));
    }

    /**
     * Returned by getEMailAddress when neither the linked user nor this row has an address.
     */
    public static final String INVALID_EMAIL_ADDRESS = "no.email@address.assigned";

    public notificationuser() {
    } //default constructor

    /**
     * Column-to-field mapping is done by the WebBizObj constructor.
     */
    public notificationuser(ResultSet rs) {
        super(rs);
    }

    /**
     * Appends each Locale's toString plus a space, then trims the trailing space. Example: en_US
     * then fr gives "en_US fr"; an empty enumeration gives "".
     */
    public void setLocales(Enumeration e) {
        StringBuffer sb = new StringBuffer(128);
        for (; e.hasMoreElements(); ) {
            sb.append((Locale) e.nextElement());
            sb.append(' ');
        }
        this.locales = sb.toString().trim();
    }

    public notificationuser(int n_user_id) {
        // Loads the single row whose key matches.
        super(cRecSource, "n_user_id=" + n_user_id);
    }

    public void setPassword(String s) {
        // A null argument clears the stored value instead of transforming it.
        if (s == null) {
            password = null;
            return;
        }
        // Stores the transformed form produced by AuthProviderBCrypt, never the plain text.
        password = new AuthProviderBCrypt(null).transformPassword(s);
    }

    /**
     * returns a notificationuser based on a user_id.
     *
     * @param user_id int
     * @return notificationuser
     */
    public static notificationuser getByUser(int user_id) {
        // Zero matches, several matches and a null result all lead to a new record being built and
        // inserted for this user_id.
        Vector v = getForCriteria(notificationuser.class, cRecSource, "user_id=" + user_id, null, null);
        notificationuser nu;
        if (v == null || v.size() != 1) {
            nu = new notificationuser();
            nu.user_id = user_id;
            nu.last_accessdate = new Timestamp(System.currentTimeMillis());
            nu.confirmed = 1;
            nu.reconfirmby = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
            nu.reconfirmby.goMonth(120);
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] seed = new byte[16];
                new SecureRandom().nextBytes(seed);
                // The digest is of a fresh random seed, so each new row gets a different cookie.
                nu.cookie = util.toHexString(md.digest(seed));
                // update() also fills last_accessdate when null and writes the new row.
                nu.update();
            } catch (NoSuchAlgorithmException e4) {
                // If MD5 is unavailable, the record is returned without a cookie and without being
                // stored, because update() is skipped.
                WebApp.log("Hashing address", e4);
            } catch (SQLException e) {
                WebApp.log("Adding new NU! user_id=" + user_id, e);
                // On an insert failure the caller gets null, and getByEmail passes that null on.
                nu = null;
            }
        } else {
            nu = (notificationuser) v.elementAt(0);
        }

        return nu;
    }

    public String toString() {
        return "n_user_id=[" + this.n_user_id +
                "] EMail=[" + this.email_address + "]";
    }

    /**
     * counts records in the two places where email addresses lurk.
     *
     * @return int
     */
    public static int getEMailCount() {
        // UNION ALL returns one count row per table and the loop adds them, so an address present
        // in both tables counts twice. After an SQLException the sum so far is returned, usually
        // 0.
        int ret = 0;

        MHdbConn dbc = getDBConn();
        try {
            String statement = "select count(*) as emailcnt from users " +
                    "where email_address is not null " +
                    "union all " +
                    "select count(*) from notificationuser " +
                    "where email_address is not null";

            Statement stmt = dbc.cn.createStatement();
            ResultSet rs = stmt.executeQuery(statement);
            while (rs.next()) {
                ret += rs.getInt(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            WebApp.log("getting address count", e);
        } finally {
            // Runs on every path, returning the pooled connection even after a failed query.
            dbc.freeConnection();
            dbc = null;
        }

        return ret;
    }

    /**
     * little utility class to allow me to compare notificationuser objects to
     * sort lists
     */
    private static class NUEMailComparator implements Comparator<notificationuser> {

        /**
         * A null o1 sorts first. getEMailAddress never returns null, so records without an address
         * sort under INVALID_EMAIL_ADDRESS. String.compareTo is case-sensitive, so uppercase
         * addresses sort before lowercase ones.
         */
        public int compare(notificationuser o1, notificationuser o2) {
            int ret = 0;

            if (o1 == null) {
                ret = -1;
            } else {

                String s1 = o1.getEMailAddress();
                String s2 = o2.getEMailAddress();

                if (s1 == null && s2 == null) {
                    ret = 0;
                } else if (s1 == null) {
                    ret = -1;
                } else if (s2 == null) {
                    ret = 1;
                } else {

                    ret = s1.compareTo(s2);

                }
            }
            return ret;
        }

    }

    /**
     * forces a list of users into the notification user table if they are not
     * already there.
     *
     * @param prefix String a prefix to limit this to a particular letter.
     *               If null, will try to force everyone in there.
     */
    private static void forceUsersIntoNotificationUser(String prefix) {
        // The parameter array exists only when the matching LIKE fragment is added below, which
        // keeps placeholders and values in step.
        Object[] paras = null;
        if (prefix != null) {
            paras = new Object[1];
            paras[0] = prefix + '%';
        }

        try {
            // First removes linked rows whose user no longer has an address; a failure is logged
            // and the insert pass still runs.
            notificationuser.deleteForCriteria(notificationuser.class, notificationuser.cRecSource, "user_id is not null and user_id in (select user_id from users where email_address is null)", null);
        } catch (SQLException e1) {
            WebApp.log("deleting notificationusers with null Email addresses.", e1);
        }

        // Selects users with an address, narrowed by prefix when given, that have no linked row
        // yet. Each one gets a row through getByUser.
        Vector theUsers = User.getForCriteria(User.class, "users", "(email_address is not null) and " + (paras == null ? "" : "(email_address like ?) and ") + "user_id not in (select user_id from notificationuser where user_id is not null)", null, paras);

        for (int i = 0, size = theUsers.size(); i < size; i++) {
            User thisUser = (User) theUsers.elementAt(i);
            notificationuser.getByUser(thisUser.user_id);
        }

    }

    /**
     * returns the notification users whose email address starts with the
     * given prefix, sorted by email address.
     *
     * @param prefix String the prefix filter. CAUTION!!! the data table has
     *               semi-arbitrary capitalization! select prefixes carefully!
     * @return List
     */
    public static List<notificationuser> getAddressesForPrefix(String prefix) {
        String critera = null;
        Object[] paras = null;

        // Runs before the query so newly added users appear in this listing.
        forceUsersIntoNotificationUser(prefix);

        if (prefix != null) {
            // Both subqueries take the same pattern. Example: prefix "ma" binds "ma%" twice.
            paras = new Object[2];
            paras[0] = prefix + '%';
            paras[1] = paras[0];

            critera = "user_id in (select user_id from users where email_address like ?)"
                    + " OR n_user_id in (select n_user_id from notificationuser where email_address like ?)";
        }

        // With a null prefix the criteria stay null, so every row is listed.
        List nus = listForCriteria(notificationuser.class, cRecSource, critera, null, paras);
        if (!nus.isEmpty()) {
            Collections.sort(nus, new NUEMailComparator());
        }

        return nus;
    }

    /**
     * returns the first letters of the email addresses in the system, mapped
     * to the number of addresses starting with each.
     *
     * @return SortedMap
     */
    public static SortedMap<String, Integer> getEmailAddressPrefixes() {
        String getLeftPart;
        // The substring expression comes from the database object, so the SQL fits the database in
        // use; it yields the first character of the address.
        getLeftPart = WebApp.getDBObject().getSubstringFunction("email_address", 1, 1);

        String statement =
                "select " + getLeftPart +
                        " as prefixletter," +
                        "count(*) as addrcount from users " +
                        "where email_address is not null group by " + getLeftPart +
                        " UNION ALL " +
                        "select " + getLeftPart + "," +
                        "count(*) from notificationuser " +
                        "where email_address is not null group by " + getLeftPart;

        // A TreeMap keeps the letters sorted. Keys are as the database returns them, so "A" and
        // "a" are separate entries.
        SortedMap<String, Integer> sm = new TreeMap<String, Integer>();

        MHdbConn dbc = getDBConn();

        try {
            Statement stmt = dbc.cn.createStatement();
            ResultSet rs = stmt.executeQuery(statement);

            while (rs.next()) {
                String prefLetter = rs.getString(1);
                int prefCount = rs.getInt(2);

                // Each letter can arrive twice, once per table, and the counts are summed.
                // Example: "m" with 3 users and 2 standalone rows maps to 5.
                if (sm.containsKey(prefLetter)) {
                    int currValue = sm.get(prefLetter);
                    sm.put(prefLetter, currValue + prefCount);
                } else {
                    sm.put(prefLetter, prefCount);
                }
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            WebApp.log("Getting address prefixes, Statement=[" + statement +
                    "]", e);
        } finally {
            dbc.freeConnection();
            dbc = null;
        }

        return sm;
    }

    /**
     * gets a notification user by email address.
     *
     * @param email_address String
     * @return notificationuser
     */
    public static notificationuser getByEmail(String email_address) {

        notificationuser nu = null;
        // A matching users row wins, and getByUser may create the linked record on the way.
        User u = User.getByEMailAddress(email_address);
        if (u != null) {
            return notificationuser.getByUser(u.user_id);
        }

        Vector v = notificationuser.getForCriteria(notificationuser.class, cRecSource, "email_address=?", null, new Object[]{email_address});

        // Only a single standalone match is returned; several matches are logged and give null.
        switch (v.size()) {
            case 0:
                nu = null;
                break;
            case 1:
                nu = (notificationuser) v.elementAt(0);
                break;
            default:
                WebApp.log("notificationuser.getByEmail() returned multiple " +
                        "records for address [" + email_address + "]");
        }

        return nu;
    }

    /**
     * returns a vector of notificationusers that need to be confirmed
     *
     * @param cutoff SaneDate cutoff date
     * @return Vector
     */
    public static Vector getReconfirmCandidates(SaneDate cutoff) {
        // cutoff becomes a Julian day number, the form reconfirmby is compared in.
        return notificationuser.getForCriteria(notificationuser.class, cRecSource, "confirmed=1 and reconfirmby<" + cutoff.getJulianDate(), null, null);
    }

    /**
     * returns a vector of notuseritem objects.
     *
     * @return Vector
     */
    public Vector getReminderItems() {
        return notuseritem.getRemindersByNUser(n_user_id);
    }

    /**
     * returns a vector of notificationfilter objects
     *
     * @return Vector
     */
    public Vector getFilterItems() {
        return notificationfilter.getItemsByNUser(n_user_id);
    }

    /**
     * gets notification users for viewing a filter.
     *
     * @param type_id  filter type
     * @param entry_id filter entry
     * @return Vector
     */
    public Vector<notificationuser> getFilterNotificationUsers(int type_id, int entry_id) {

        // Picks the notification users listed in notification_others under this record for the
        // given filter type and entry.
        String critera =
                "n_user_id in (" +
                        "select entity_id from notification_others " +
                        "where n_user_id=" + n_user_id +
                        " and type_id=" + type_id +
                        " and entry_id=" + entry_id +
                        " and entity_type=" + 32779 + // entity type of a notification user
                        " )";
        return notificationuser.getForCriteria(notificationuser.class, cRecSource, critera, null, null);
    }

    /**
     * get this users user object
     */
    public User getUser() {
        // With no user_id, the public user stands in, so getUser returns non-null unless the
        // public user lookup yields null.
        if (this.u == null) {
            if (this.user_id == null) {
                u = WebApp.getPublicUser(null);
            } else {
                this.u = new User(this.user_id.intValue());
            }
        }

        return this.u;
    }


    /**
     * @return the password
     */
    public String getPassword() {

        // the stored password is already hashed; for a linked user the
        // MD5 of that user's password is returned instead.
        String s = this.password;

        // For a linked record, this row's own password is ignored and the hex MD5 of the User's
        // password bytes in the platform charset is returned. If MD5 is unavailable, this row's
        // own password is returned instead.
        if (user_id != null) {
            User u = getUser();
            if (u != null) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    s = util.toHexString(md.digest(u.password.getBytes()));
                } catch (NoSuchAlgorithmException e) {
                    WebApp.log("Getting MD5 Hasher!", e);
                }
            }
        }
        return s;
    }

    /**
     * @return the n_user_id
     */
    public int hashCode() {
        // Two records not yet inserted both have n_user_id 0, so they are equal and share a hash
        // code.
        return n_user_id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof notificationuser)) {
            return false;
        }
        notificationuser nu = (notificationuser) o;
        return (nu.n_user_id == this.n_user_id);
    }

    /**
     * Exact string match against getPassword, so the caller must pass the value in the same stored
     * or digested form. A null test value is always false.
     */
    public boolean comparePassword(String testPassword) {
        boolean ret = false;
        if (testPassword != null) {
            ret = (testPassword.equals(this.getPassword()));
        }
        return ret;
    }

    /**
     * Return the Email Address
     *
     * @return the Email Address
     */
    public String getEMailAddress() {
        String ret = null;
        // The linked user's address wins; this row's field is used only when that is null.
        if (user_id != null) ret = getUser().email_address;
        if (ret == null) {
            ret = this.email_address;
            if (ret == null) ret = INVALID_EMAIL_ADDRESS;
        }
        return ret;
    }

    public String getSMSNumber() {
        String ret = null;
        if (user_id != null) ret = getUser().sms_number;
        // Unlike getEMailAddress, this has no placeholder and can return null.
        if (ret == null)  ret = this.sms_number;
        return ret;
    }

    /**
     * update last_accessdate + parent's update.
     *
     * @return boolean
     * @throws SQLException
     */
    public boolean update() throws SQLException {
        // Only a missing timestamp is filled, so an existing last_accessdate is not refreshed by
        // saving.
        if (last_accessdate == null)
            last_accessdate = new Timestamp(System.currentTimeMillis());
        return super.update();
    }

    public void incFailureCount() {
        failurecount++;
        // Records the failure time alongside the count; nothing is written until update().
        lastfailure = new Timestamp(System.currentTimeMillis());
    }

    public void updateLastSuccess() {
        // A success resets the failure count to zero.
        failurecount = 0;
        lastsuccess = new Timestamp(System.currentTimeMillis());
    }

    public static Vector getItems() {
        // Null criteria load every row in the table.
        return getForCriteria(notificationuser.class, cRecSource, null, null, null);
    }

    public static void deleteUser(int user_id) {
        try {
            // Removes every row linked to the user. A failure is only logged, so callers cannot
            // tell it happened.
            deleteForCriteria(notificationuser.class, cRecSource, "user_id=" + user_id, null);
        } catch (SQLException e) {
            WebApp.log("Deleting an entry.", e);
        }
    }

    /**
     * deletes an item by key
     *
     * @param key int
     * @return int
     * @throws SQLException
     */
    public static int delete(int key) throws SQLException {
        // Returns the value from deleteForCriteria and, unlike deleteUser, passes failures to the
        // caller.
        return deleteForCriteria(notificationuser.class, cRecSource, "n_user_id=" + key, null);
    }

    private static final boolean bKeyIsAutoIncrement = true;
    private static final String cRecSource = "notificationuser";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"n_user_id"};

    static {
        // Runs once at class load. Column names are forced to lower case to match the lower-case
        // fields above.
        rsmd = readMetaData(notificationuser.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    public String getRecSource() {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    public Locale getLocale() {
        Locale default_locale = null;
        String theseLocales = this.locales;
        // An empty or missing own list falls back to the linked user's list, when there is a
        // linked user.
        if (theseLocales == null || theseLocales.length() == 0) {
            if (user_id != null) {
                theseLocales = getUser().locales;
            }
        }

        if (theseLocales != null) {
            // Only the text before the first space is used. Example: "fr_CA en" gives fr_CA. A
            // string that begins with a space has indexOf 0, so the whole string is passed.
            if (theseLocales.indexOf(' ') > 0) {
                default_locale = LocaleHelper.getLocale(theseLocales.substring(0, theseLocales.indexOf(' ')));
            } else {
                default_locale = LocaleHelper.getLocale(theseLocales);
            }
        }
        // An unknown or absent locale falls back to the JVM default.
        if (default_locale == null) {
            default_locale = Locale.getDefault();
        }

        return default_locale;
    }

    /**
     * The key list used by WebBizObj to build key conditions for this table.
     */
    public String[] getKeys() {
        return aKeys;
    }

    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }
}
