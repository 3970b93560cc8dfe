/*
 * Maps a host expression (strexpr) to a guest user id, one row per mapentry_id, on top of the
 * shared WebBizObj load-and-query machinery. Reads go through the view vCalGuestMap, while inserts
 * and deletes target the calguestmap table. Column metadata for the view is loaded once when the
 * class loads and is shared by every instance.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class CalGuestMap extends com.milator.cdaily.business.WebBizObj {
    //--------- Database Fields
    public int mapentry_id;
    public String strexpr;
    public int guest_user;
    public String user_name;

    //---------- Database Field Information


    private static final boolean bKeyIsAutoIncrement = true;
    private static final String cRecSource = "vCalGuestMap";
    private static final String cInsertDest = "calguestmap";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"mapentry_id",};
    // static constructor
    static {
        // Runs once per class load, so every instance sees the same lowercase-named metadata
        // through getMetaData.
        rsmd = readMetaData(CalGuestMap.class, cRecSource);

        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    //------------- Constructors
    public CalGuestMap() {   // Blank object constructor
    }

    public CalGuestMap(ResultSet rs) { // constructor to populate data from this ResultSet  // used by getForCriteria
        super(rs);
    }

    public CalGuestMap(int MAPENTRY_ID) {  // get data from MAPENTRY_ID
        // The key is an int concatenated into the criteria, so it needs no quoting.
        super(cRecSource, "mapentry_id=" + MAPENTRY_ID);
    }


    // custom calls

    /**
     * Retrieves all guest map entries ordered by host expression.
     *
     * @return Vector()
     */
    public static Vector getItems() {
        return getForCriteria(CalGuestMap.class, cRecSource, null, "strexpr", null);
    }


    public static boolean isUserGuest(int user_id) {
        // True when at least one map row names this user as guest.
        List lst = getForCriteria(CalGuestMap.class, cRecSource, "guest_user=" + user_id, "guest_user", null);
        return !lst.isEmpty();
    }

    public static User getUserForHost(String expr) {
        // The expression is bound as a parameter. When several rows match, only the first in
        // guest_user order is used.
        List lst = getForCriteria(CalGuestMap.class, cRecSource, "strexpr=?", "guest_user", new Object[]{expr});
        if (!lst.isEmpty()) {
            User usr = new User(((CalGuestMap) lst.get(0)).guest_user);
            // Returns null unless the loaded User has a positive user_id.
            if (usr.user_id > 0)
                return usr;
            else return null;

        } else
            return null;
    }


    public static int delete(int MAPENTRY_ID) throws SQLException {

        // Deletes from the table, not the view used for reads.
        return deleteForCriteria(CalGuestMap.class, cInsertDest, "mapentry_id=" + MAPENTRY_ID, null);

    }

    //--------------- OVERRIDES OF STANDARD CALLS---------------

    public String getRecSource() {
        return this.cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    public String[] getKeys() {
        // Hands out a copy so callers cannot alter aKeys. Only index 0 is copied, which matches
        // the single key.
        String[] k = new String[aKeys.length];
        k[0] = aKeys[0];
        return k;
    }

    public String getInsertDestination() {
        return cInsertDest;
    }

    /**
     * Both this and isKeyAutoIncrement return the same flag.
     */
    public boolean updateOnInsDestination() {
        return bKeyIsAutoIncrement;
    }

    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }

} //--------------------------- END OF CLASS //---------------------------
