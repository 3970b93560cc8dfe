package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Bidirectional link class between calitem and cal_calendar objects for
 * rollup calendars that aren't accessible directly.
 *
 */
public class calitemcalendar extends WebBizObj {
    public int calendar_id;
    public int cal_item_id;
    public int approved_state;          // 0 = unapproved;  1 = approved
    public Integer approver;
    public Timestamp approve_date;

    // approved state
    public static final int STATE_UNAPPROVED = 0;
    public static final int STATE_APPROVED = 1;

    private static final boolean bKeyIsAutoIncrement = false;
    private static final String cRecSource = "calitem_calendar";

    private static ResultSetMetaData rsmd = null;

    private static final String[] aKeys = { "calendar_id", "cal_item_id" };

    static {
        rsmd = WebBizObj.readMetaData(calitemcalendar.class, cRecSource);
        ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();        // convert to lowercase to be cross-dbms compatible
    }

    public calitemcalendar() { }

    public calitemcalendar(ResultSet rs) {
        super(rs);
    }


    /**
     * retrieve calitemcalendar row from
     * calendar_id and cal_item_id
     *
     * @param calendar_id
     * @param cal_item_id
     */
    public calitemcalendar(int calendar_id, int cal_item_id) {
        super(cRecSource, "calendar_id=" + calendar_id + " AND cal_item_id=" + cal_item_id);
    }


    public static Vector getItems() {
        Vector v = getForCriteria(calitemcalendar.class, cRecSource, null,null,null );
        return v;
    }

    public static Vector getItemsForEvent(int cal_item_id) {
        Vector v = getForCriteria(calitemcalendar.class, cRecSource, "cal_item_id="+cal_item_id,"calendar_id",null );
        return v;
    }

    public boolean delete() throws SQLException {
        return delete(this.calendar_id,this.cal_item_id)==1;
    }

    public static int delete(int calendar_id, int cal_item_id) throws SQLException {
        int i = deleteForCriteria(calitemcalendar.class,cRecSource,"calendar_id="+calendar_id + " AND cal_item_id="+ cal_item_id,null );
        return i;
    }

    public static int deleteForEvent(int cal_item_id) throws SQLException {
        return deleteForCriteria(calitemcalendar.class, cRecSource, "cal_item_id="+cal_item_id,null);
    }

    /**
     * deletes all rollup calendars for an event in which the rollup cal
     * isn't in the list of authorized calendars passed in as an argument
     * @param cal_item_id
     * @param sAuthorizedCalList  comma separated list of calendar IDs
     * @return count of calendars deleted
     * @throws SQLException 
     */
    public static int deleteRollupsForEventNotInList(int cal_item_id, String sAuthorizedCalList) throws SQLException {
        return deleteForCriteria(calitemcalendar.class,cRecSource,"cal_item_id="+cal_item_id + " AND calendar_id not in (" + sAuthorizedCalList + ")",null);
    }


    public String getRecSource() {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    public String[] getKeys() {
        return aKeys;
    }

    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }

    public boolean updateOnInsDestination() {
        return true;
    }

    /**
     * creates two arrays of calitemcalendar differences
     * one for instances in items1 not in items2 (removed items) and the other
     * for instances in items2 not in items1 (added items)
     *
     * @param items1 - values from a previous round, such as request attribute
     * @param items2 - values just entered or just queried
     * @return calitemcalendar[0][] = deletions; calitemcalendar[1][] = additions
     */
    public static calitemcalendar[][] getDifferences(java.util.List<calitemcalendar> items1, java.util.List<calitemcalendar> items2) {
        calitemcalendar[][] aRet = new calitemcalendar[2][0];          // return 2 arrays
        if (items1.isEmpty() && items2.isEmpty()) return aRet;                    // no differences if both are empty

        java.util.List<calitemcalendar> alAddns = new ArrayList<calitemcalendar>();
        java.util.List<calitemcalendar> alDeleted = new ArrayList<calitemcalendar>();

        // do items1 outer compare with items2 inner compare
        // for removals, then reverse for additions
        for(int iOut=0; iOut<2; iOut++) {
            java.util.List<calitemcalendar> alOuterLoop, alInnerLoop, alDiffs;
            if (iOut == 0) {
                alOuterLoop = items1;
                alInnerLoop = items2;
                alDiffs = alDeleted;
            } else {
                alOuterLoop = items2;
                alInnerLoop = items1;
                alDiffs = alAddns;
            }
            for(int iLoop=0; iLoop < alOuterLoop.size(); iLoop++) {
                int iTest = 0;
                calitemcalendar current = alOuterLoop.get(iLoop);
                for(int iInner=0; iInner<alInnerLoop.size(); iInner++) {
                    calitemcalendar testfrom = alInnerLoop.get(iInner);
                    if (current.calendar_id == testfrom.calendar_id) {
                        iTest = 1;         // match
                        break;
                    }
                }
                if (iTest == 0) {
                    // didn't get a match; add item
                    alDiffs.add(current);
                }
            }
        }

        aRet[0] = alDeleted.toArray(new calitemcalendar[alDeleted.size()]);
        aRet[1] = alAddns.toArray(new calitemcalendar[alAddns.size()]);
        return aRet;

    }

}
