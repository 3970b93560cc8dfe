package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Link class between calitem and attachments objects.
 *
 */
public class calitemattachments extends WebBizObj implements Comparable<calitemattachments> {
    public int cal_item_id;
    public int attachment_id;
    public String file_name;
    public String description;

    private attachments attachment = null;
    private boolean deletedFlag = false;

    private static final boolean bKeyIsAutoIncrement = false;
    private static final String cRecSource = "calitemattachments";

    private static ResultSetMetaData rsmd = null;

    private static final String[] aKeys = { "cal_item_id", "attachment_id" };

    static {
        rsmd = WebBizObj.readMetaData(calitemattachments.class, cRecSource);
        ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();        // convert to lowercase to be cross-dbms compatible
    }


    /**
     * simple comparison of file name (using compareTo)
     * @param other
     * @return result of file_name compare when both names are set; 1 if other is null or only the other name is null,
     *         -1 if only this name is null, 0 if both names are null
     */
    public int compareTo(calitemattachments other) {
        if (other == null) return 1;
        if (file_name == null) {
            if (other.file_name == null) return 0;
            return -1;
        }
        if (other.file_name == null) return 1;
        return file_name.compareTo(other.file_name);
    }

    /**
     * do members attachment_id, cal_item_id, file_name,
     * and description match?
     *
     * @param obj
     * @return boolean result
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof calitemattachments)) return false;
        calitemattachments other = (calitemattachments)obj;
        return
                other.cal_item_id == this.cal_item_id &&
                other.attachment_id == this.attachment_id &&
                        StringUtil.compare(this.file_name,other.file_name) == 0 &&
                        StringUtil.compare(this.description,other.description) == 0;
    }

    /**
     * returns cal_item_id xor attachment_id
     * @return int result of xor function
     */
    public int hashCode() {
        return cal_item_id ^ attachment_id;
    }

    public calitemattachments() { }

    public calitemattachments(ResultSet rs) {
        super(rs);
    }

    /**
     * copy from an attachment
     * @param attach
     */
    public calitemattachments(attachments attach) {
        this.attachment_id = attach.attachment_id;
        this.file_name = attach.file_name;
        if (attach.def_description != null) description = attach.def_description;
    }


    /**
     * retrieve calitemattachments row from
     * attachment_id and cal_item_id
     *
     * @param cal_item_id
     * @param attachment_id
     */
    public calitemattachments(int cal_item_id, int attachment_id) {
        super(cRecSource, "attachment_id=" + Integer.toString(attachment_id) + " AND cal_item_id=" + Integer.toString(cal_item_id));
    }

    /**
     * set flag to delete this record if
     * update called
     * @param bVal
     */
    public void setDeletedFlag(boolean bVal) {
        deletedFlag = bVal;
    }

    /**
     * check to see if this record has
     * been marked for deletion
     * @return boolean - true if this record has been marked for deletion
     */
    public boolean getDeletedFlag() {
        return deletedFlag;
    }


    /**
     * get the details for the linked attachment record
     * only gets when called
     * @return attachments instance
     */
    public attachments getAttachment()  {
        if (attachment == null) {
            attachment = new attachments(attachment_id);
        }
        return attachment;
    }

    /**
     * set an attachment if already available
     * @param att ref to an attachments instance
     */
    protected void setAttachment(attachments att) {
        attachment = att;
    }



    /**
     * runs a query retrieving items for
     * the commaDelimList and stores
     * results in the list passed in
     *
     * @param commaDelimList - list of cal_item_ids in comma delimited format
     * @param items - collection that query results will be placed in
     */
    private static void processSet(String commaDelimList, java.util.List<calitemattachments> items) {
        StringBuilder sb = new StringBuilder(commaDelimList.length()+128);
        sb.append("cal_item_id in (").append(commaDelimList).append(')');

        Vector v = getForCriteria(calitemattachments.class,  cRecSource,sb.toString(), "cal_item_id,file_name",null );
        if (v != null && !v.isEmpty()) {
            items.addAll(v);
        }
    }

    /**
     * method called when all calitemattachments are retrieved via a configurable
     * number of separate SQL-calls.  Once all lists are in, this method assigns
     * the attachment objects to the appropriate calitem references
     * @param items          Collection of calitem objects that are having references set
     * @param calatts  List of all calitemattachments retrieved
     */
    private static void assignItems(Collection<calitem> items, java.util.List<calitemattachments> calatts) {

        Vector emptyVector = new Vector();
        if (calatts.isEmpty()) {
            for(calitem ci : items) {
                ci.setAttachments(emptyVector);
            }
        } else {
            // create a hashmap of vectors for optimal access
            Map<Integer, Vector> attachHM = new HashMap<Integer,Vector>(items.size()*16);
            Integer cal_item_id;
            Vector currVector = null;
            int currItemId = Integer.MIN_VALUE;

            // populate the hashmap of vectors
            Set<Integer> attIds = new TreeSet<Integer>();
            for(int n=0; n<calatts.size(); n++) {
                calitemattachments ca = calatts.get(n);
                if (ca.cal_item_id != currItemId) {
                    currItemId = ca.cal_item_id;
                    cal_item_id = Integer.valueOf(currItemId);
                    if (attachHM.containsKey(cal_item_id)) {
                        currVector = attachHM.get(cal_item_id);
                    } else {
                        currVector = new Vector<calitemattachments>();
                        attachHM.put(cal_item_id,currVector);
                    }
                }
                currVector.add(ca);
                // save away all attachment ID's
                attIds.add(ca.attachment_id);
            }

            // bulk-load the attachments metadata
            Map<Integer,attachments> attsByAttID = attachments.getItemsInSet(attIds);
            attIds.clear();

            // take each item and assign collection and also set reference in each calattach to an attachment
            for(calitem ci : items) {
                cal_item_id = Integer.valueOf(ci.cal_item_id);
                if (attachHM.containsKey(cal_item_id)) {
                    Vector calAttArr = attachHM.get(cal_item_id);
                    for(calitemattachments ca : (Vector<calitemattachments>)calAttArr) {
                        // set reference to actual Attachment object
                        ca.setAttachment(attsByAttID.get(ca.attachment_id));
                    }
                    ci.setAttachments(calAttArr);
                } else {
                    ci.setAttachments(emptyVector);
                }
            }
            // tidy up
            attachHM.clear();
        }
    }

    /**
     * Run one or more select statements (depending on number of
     * calitems) and group all attachments into a Vector
     * per calitem instance.
     *
     * When all items are retrieved, go through and set
     * the collection in each calitem object in the collection passed in.
     *
     * @param items
     */
    public static void bulkLoadAttachments(Collection<calitem> items) {
        if (items == null || items.isEmpty()) return;

        if (!WebApp.getBooleanProperty("EnableAttachments",true)) {
            assignItems(items,Collections.<calitemattachments>emptyList());
            return;
        }

        List<calitemattachments> al = new ArrayList<calitemattachments>(items.size()*4);       // initial capacity estimate
        int maxStatementLength = WebApp.getDBObject().getMaximumStatementLength();
        StringBuilder sb = new StringBuilder();

        for(calitem ci : items) {
            sb.append(ci.cal_item_id).append(',');
            if (sb.length() >= maxStatementLength) {
                // won't be able to add another ID, so time to make the call
                sb.setLength(sb.length()-1);            // eliminate ending comma
                processSet(sb.toString(),al);
                sb.setLength(0);                        // reset string back to zero length
            }
        }
        // if there's still something left, process it
        if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
            processSet(sb.toString(),al);
        }
        // finally, assign items to appropriate collections/vectors for each calitem
        assignItems(items, al);

        al.clear();


    }


    public boolean update() throws SQLException {
        // if deleted flag set, perform delete, else call super.update()
        boolean bRet = true;

        if (deletedFlag) {
            calitemattachments.delete(this.attachment_id,this.cal_item_id);
        } else {
            super.update();
        }

        return bRet;
    }

    /**
     * gets a Vector of calitemattachments associated with
     * an attachment_id
     *
     * @param attachment_id
     * @return Vector of calitemattachments objects
     */
    public static Vector getItemsForAttachment(int attachment_id) {
        Vector v = getForCriteria(calitemattachments.class, cRecSource, "attachment_id="+Integer.toString(attachment_id),"file_name",null );
        return v;
    }

    /**
     * creates three arrays of calitemattachments differences:
     * instances in items1 not in items2 (removed items), instances in both
     * whose fields differ (updated items, taken from items1) and
     * instances in items2 not in items1 (added items)
     *
     * @param items1 - values from a previous round, such as request attribute
     * @param items2 - values just entered or just queried
     * @return calitemattachments[0][] = deletions; calitemattachments[1][] = updates; calitemattachments[2][] = additions
     */
    public static calitemattachments[][] getDifferences(java.util.List<calitemattachments> items1, java.util.List<calitemattachments> items2) {
        calitemattachments[][] aRet = new calitemattachments[3][0];          // return 3 arrays
        if (items1.isEmpty() && items2.isEmpty()) return aRet;                    // no differences if both are empty

        java.util.List<calitemattachments> alUpdates = new ArrayList<calitemattachments>();
        java.util.List<calitemattachments> alAddns = new ArrayList<calitemattachments>();
        java.util.List<calitemattachments> alDeleted = new ArrayList<calitemattachments>();

        // do items1 outer compare with items2 inner compare
        // for removals and updates, then reverse for additions
        for(int iOut=0; iOut<2; iOut++) {
            java.util.List<calitemattachments> alOuterLoop, alInnerLoop, alDiffs;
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
                calitemattachments current = alOuterLoop.get(iLoop);
                for(int iInner=0; iInner<alInnerLoop.size(); iInner++) {
                    calitemattachments testfrom = alInnerLoop.get(iInner);
                    if (current.attachment_id == testfrom.attachment_id) {
                        iTest = 1;         // match
                        if (iOut == 0) {
                            // test to see if any fields have changed
                            if (!current.equals(testfrom)) {
                                alUpdates.add(current);
                            }
                        }
                        break;
                    }
                }
                if (iTest == 0) {
                    // didn't get a match; add item
                    alDiffs.add(current);
                }
            }
        }

        aRet[0] = alDeleted.toArray(new calitemattachments[alDeleted.size()]);
        aRet[1] = alUpdates.toArray(new calitemattachments[alUpdates.size()]);
        aRet[2] = alAddns.toArray(new calitemattachments[alAddns.size()]);
        return aRet;

    }

    /**
     * get a vector of all attachments for a given calitem
     * @param cal_item_id
     */
    public static Vector<calitemattachments> getAttachmentsForItem(int cal_item_id) {
        Vector<calitemattachments> v = getForCriteria(calitemattachments.class, cRecSource, "cal_item_id="+Integer.toString(cal_item_id),"file_name",null );
        return v;

    }

    public static Vector getItems() {
        Vector v = getForCriteria(calitemattachments.class, cRecSource, null,null,null );
        return v;
    }

    /**
     * deletes all attachment references for the attachment_id passed in
     * @param attachment_id
     * @return number of references deleted
     * @throws SQLException
     */
    public static int deleteReferences(int attachment_id) throws SQLException {
        int iRet = WebBizObj.deleteForCriteria(calitemattachments.class, cRecSource, "attachment_id="+Integer.toString(attachment_id),null );
        return iRet;
    }


    /**
     * delete from this join table a row
     * for the attachment_id and cal_item_id passed in
     *
     * @param attachment_id
     * @param cal_item_id
     * @throws SQLException
     */
    public static int delete(int attachment_id, int cal_item_id) throws SQLException {
        int i = deleteForCriteria(calitemattachments.class, cRecSource,"attachment_id="+Integer.toString(attachment_id) + " AND cal_item_id=" + Integer.toString(cal_item_id),null );

        // if successful, also purge attachment if no other linkages exist
        if (i>0) {
            // see if any other linkages exist
            Vector v = getItemsForAttachment(attachment_id);
            if (v == null || v.isEmpty()) {
                // no other links; purge/delete attachment
                try {
                    attachments.delete(attachment_id);
                } catch (SecurityException e) {
                    WebApp.log("deleting attachment",e);
                }
            }
        }

        return i;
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


}
