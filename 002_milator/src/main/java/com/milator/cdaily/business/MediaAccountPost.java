/*
 * Stores one scheduled social-media post from the mediapost table, linked to an account by
 * mediaaccount_id and to a calendar item by cal_item_id. process_flags moves from PROCESS_PENDING
 * through PROCESS_INPROCESS to PROCESS_COMPLETE. getItemsToPost picks pending posts whose
 * post_time has passed and whose account is authenticated. copy makes a new pending post with the
 * same content.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

@SuppressWarnings("unused")
public class MediaAccountPost extends WebBizObj
	{
	public int mediapost_id;
	public int mediaaccount_id;
	public int cal_item_id;
	public Timestamp post_time;
	/**
	 * Set when the post is made, and cleared after a delete to mark the post for republication.
	 */
	public Timestamp actually_posted;
	public short process_flags;
	public int post_type;
	public String post_content;		// This is the post content - the post data - the meat - just like a email message or A tweet. The parts that the user /admin has control over
	public String post_metadata; 	// this is the post id where applicable, or other proprietary stuff.

	/**
	 * getItemsToPost hard-codes process_flags=0 in its SQL, so PROCESS_PENDING must stay 0.
	 */
	public static final short PROCESS_PENDING=0;
	public static final short PROCESS_INPROCESS=1;
	public static final short PROCESS_COMPLETE=2;

	/**
	 * The copy has no mediapost_id, post_time, actually_posted or post_metadata. The caller must
	 * set post_time before getItemsToPost can select it, because a null post_time never satisfies
	 * post_time<=?.
	 */
	public MediaAccountPost copy()
		{
		MediaAccountPost cpy=new MediaAccountPost();
		cpy.mediaaccount_id=this.mediaaccount_id;
		cpy.cal_item_id=this.cal_item_id;
		cpy.process_flags=MediaAccountPost.PROCESS_PENDING;
		cpy.post_type=this.post_type;
		cpy.post_content=this.post_content;

		return cpy;
		}

	public MediaAccountPost() {}
	public MediaAccountPost(ResultSet rs)
		{
		super(rs);
		}

	public MediaAccountPost(int id)
		{
		super(cRecSource,"mediapost_id="+id);
		}

	/**
	 * Shows only whether post_metadata is present, never its value.
	 */
	@Override
	public String toString()
		{
		StringBuilder sb=new StringBuilder(128);
		sb.append("MediaAccountPost - ID: ").append(mediapost_id).append(", MediaAccount: ").append(this.mediaaccount_id).append(", CalItemID: ").append(this.cal_item_id).append(", Post Type: ").append(post_type).append(", Process Flags: ").append(process_flags);
		if(post_time!=null)
			sb.append(", Post Time:").append(post_time.toString());
		if (this.actually_posted!=null)
			sb.append(", Actually Posted: ").append(actually_posted.toString());
		sb.append(", Post MetaData: ").append(this.post_metadata==null?"(none)":"(present)");
		return sb.toString();
		}

	public static List<MediaAccountPost> getItems()
		{
		return listForCriteria(MediaAccountPost.class,MediaAccountPost.cRecSource,null,null,null);
		}

	/**
	 * By default, sorts by post_time and then mediapost_id. Only the first optional argument is
	 * used, as a raw ORDER BY string.
	 */
	public static List<MediaAccountPost> getItemsForEvent(int cal_item_id,String... optOrderBy)
		{
		String sOrderBy=null;
		if(optOrderBy.length==0)
			sOrderBy="post_time,mediapost_id";
		else
			sOrderBy=optOrderBy[0];

		return listForCriteria(MediaAccountPost.class,MediaAccountPost.cRecSource,"cal_item_id="+cal_item_id,sOrderBy,null);
		}

	/**
	 * The current time is bound as a parameter. The subquery holds back posts on unauthenticated
	 * accounts until the account is authenticated. Results come oldest post_time first.
	 */
	public static List<MediaAccountPost> getItemsToPost()
		{
		Timestamp ts=new Timestamp(System.currentTimeMillis());
		return listForCriteria(MediaAccountPost.class,MediaAccountPost.cRecSource,"process_flags=0 and post_time<=? and mediaaccount_id in (select account_id from mediaacct where authenticated="+WebApp.getDBObject().getBooleanLiteral(true)+")","post_time",new Object[]{ts});
		}

	public static int delete (int pKey) throws SQLException
		{
		return deleteForCriteria(MediaAccountPost.class, cRecSource, aKeys[0] + " = " + pKey, null);
		}

	public String getRecSource() {return cRecSource;}

	public ResultSetMetaData getMetaData() {return rsmd;}

	@Override
	public String[] getKeys() { return aKeys; }
	@Override
	public boolean isKeyAutoIncrement() { return bKeyIsAutoIncrement;}

	public boolean updateOnInsDestination() { return true; }

	/*
	 *                              *
	 * 			Static Fields here *
	 *                              *
	 */

	private static final boolean bKeyIsAutoIncrement = true;
    private static final String  cRecSource 		  = "mediapost";
    /**
     * Read once at class load by the static block below, with column names forced to lower case.
     */
    private static       ResultSetMetaData rsmd       = null;
    private static final String[] aKeys = new String[]{"mediapost_id"};

    static { rsmd = readMetaData(MediaAccountPost.class, cRecSource);
    		 ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
           }
	}
