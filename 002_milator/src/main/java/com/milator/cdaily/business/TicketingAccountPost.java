package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 *  This is the class that represents posts to 'ticketing' (usually event registration sites)
 *  is intended to be used by ticketing integration functionality
 */
public class TicketingAccountPost extends WebBizObj {


    public int mediapost_id;    // Primary key to table
    public int mediaaccount_id; // The ticketing account this post applies to
    public int cal_item_id;  // The calendar item id we are posting
    public java.sql.Timestamp post_time;  // The earliest a post should be done
    public java.sql.Timestamp actually_posted; // The actual time that post was made live
    public  short process_flags;   // The current state of processing.
    public  int post_type;   // The type of post we are doing
    public String post_content;  // The actual data we are posting  may be null for types that don't require this.
    public String post_metadata; // Here is where the information about this 3rd party ticketing site is stored.

    /*************************** processing flags are stored in process_flags ***************************************************************************************************/

     public static final short PROCESS_PENDING=0, PROCESS_INPROCESS=1, PROCESS_COMPLETE=2;   // currently just 0,1,2 but could expand

    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"mediapost_id"};
    private static final boolean bKeyIsAutoIncrement = true;
    private static final String cRecSource = "mediapost";


    public TicketingAccountPost copy(){
        TicketingAccountPost post = new TicketingAccountPost();
        post.mediaaccount_id = this.mediaaccount_id;
        post.cal_item_id = this.cal_item_id;
        post.process_flags = TicketingAccountPost.PROCESS_PENDING;
        post.post_type = this.post_type;
        post.post_content = this.post_content;
        return post;
    }


    public TicketingAccountPost(){
    }

    public TicketingAccountPost(ResultSet rs) {
        super(rs);
    }

    public TicketingAccountPost(int nKey) {
        super(cRecSource, aKeys[0] + "=" + nKey);
    }

    public String toString(){
        StringBuilder sb  = new StringBuilder(128);
        sb.append("TicketingAccountPost");
        sb.append(" - ID: ").append(this.mediapost_id);
        sb.append(", MediaAccount: ").append(this.mediaaccount_id);
        sb.append(", CalItemID: ").append(this.cal_item_id);
        sb.append(", Post Type: ").append(this.post_type);
        sb.append(", Process Flags: ").append(this.process_flags);
        if(post_time!=null)
            sb.append(", Post Time:").append(this.post_time.toString());
        if(actually_posted!=null)
            sb.append(", Actually Posted: ").append(this.actually_posted.toString());

        sb.append(", Post MetaData: ");

        return sb.append(this.post_metadata ==null ? "(none)" : "(present)").toString();
    }

    public static List<TicketingAccountPost> getItems(){
        return listForCriteria(TicketingAccountPost.class, cRecSource, null, null, null); // should prob. add some search limitations to schema to improve performance
    }

    public static List<TicketingAccountPost> getItemsForEvent(int eventId){
        return listForCriteria(TicketingAccountPost.class, cRecSource, "cal_item_id="+eventId, "post_time,mediapost_id", null); // should prob. add some search limitations to schema to improve performance
    }

    /*
     * Returns a list of post objects to be done - sorted by time ascending
     * will only list items with a process order of 0 (PROCESS_PENDING   )
     * and only for media accounts that are currently authenticated
     */
    public static List<TicketingAccountPost> getItemsToPost(){
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis()); // get the time right now
        return listForCriteria(TicketingAccountPost.class, cRecSource, "process_flags=0 and post_time<=? and mediaaccount_id in (select account_id from mediaacct where authenticated="+WebApp.getDBObject().getBooleanLiteral(true)+")", "post_time", new Object[]{now});
    }

    public static int delete(int key) throws SQLException{
        return deleteForCriteria(TicketingAccountPost.class, cRecSource, aKeys[0] + " = " + key, null);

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

     static {
        rsmd = readMetaData(TicketingAccountPost.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    public boolean updateOnInsDestination(){
        return true;
    }

}
