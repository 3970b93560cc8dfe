/*
 * Stores one social-media account row from the mediaacct table and sends posting, credential
 * checks and deletion to the Facebook or Twitter API classes, chosen by account_type. Credentials
 * are kept as a string in auth_data. For Facebook types it is JSON with the keys user, page and
 * token; for Twitter it is the string form of a TwitterToken. makePost marks a MediaAccountPost in
 * process and saves it, passes it to the platform API, then marks it complete, stamps
 * actually_posted and saves it again. update clears the credentials when the account type changes
 * between layouts, and the static finders build SQL criteria that leave out given types or join on
 * user tokens.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.util.Exceptions;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.facebook.FacebookAPI;
import com.milator.facebook.FacebookException;
import com.milator.facebook.FacebookPage;
import com.milator.facebook.FacebookToken;
import com.milator.facebook.FacebookUser;
import com.milator.twitter.TwitterAPI;
import com.milator.twitter.TwitterToken;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MediaAccount extends WebBizObj implements IntegerKeyObject
	{
	/**
	 * Auto-increment primary key, the single column named in aKeys; getKey returns it.
	 */
	public int account_id;
	public int account_type;
	public String account_name;
	public boolean authenticated;
	/**
	 * Parsed again on every call by the getFacebook* and getTwitterToken accessors, so each one
	 * sees the latest serialize or set call.
	 */
	public String auth_data;
	public java.sql.Timestamp last_update;

	public static final String TUTORIAL="http://www.vendor.example/tutorials/SocialNetworkIntegration/";

	public MediaAccount() {}
	public MediaAccount(ResultSet rs)
		{
		super(rs);
		}

	@Override
	public int getKey()
		{
		return account_id;
		}

	/**
	 * Loads the row whose first key column equals id, by building the criteria string from aKeys.
	 */
	public MediaAccount(int id)
		{
		super(cRecSource,aKeys[0]+ "="+id);
		}

	@Override
	public String toString()
		{
		return this.account_name;
		}


	/**
	 * Returns null unless the account is authenticated, has auth_data, and the JSON holds a user
	 * key.
	 */
	public FacebookUser getFacebookUser()
		{
		FacebookUser rval=null;
		if (this.authenticated && this.auth_data!=null)
		{
			JSONObject obj = new JSONObject (this.auth_data);
			if (obj.has("user"))
				rval=new FacebookUser(obj.getJSONObject("user"));
		}
		return rval;
		}

	/**
	 * Returns null for an unauthenticated account or when setFacebookPage has not yet stored a
	 * page key.
	 */
	public FacebookPage getFacebookPage()
		{
		FacebookPage rval=null;
		if (this.authenticated && this.auth_data!=null)
			{
			JSONObject obj = new JSONObject (this.auth_data);
			if (obj.has("page"))
				{
				JSONObject pageObj=obj.getJSONObject("page");
				if (pageObj!=null)
					{
					rval=new FacebookPage(pageObj);
					}
				}
			}

		return rval;
		}

	/**
	 * A user account takes the top-level token. Any other type prefers the token inside the stored
	 * page and falls back to the top-level token when no page is stored yet.
	 */
	public FacebookToken getFacebookToken()
		{
		FacebookToken rval=null;
		if (this.authenticated && this.auth_data!=null)
			{
			JSONObject obj = new JSONObject (this.auth_data);
			if (this.account_type==MediaAccountType.ACCOUNT_FACEBOOK_USER)
				{
				rval=new FacebookToken(obj.getJSONObject("token"));
				}
			else
				{
				FacebookPage pg=this.getFacebookPage();
				if (pg==null)
					rval=new FacebookToken(obj.getJSONObject("token"));
				else
					{
					rval=pg.getToken();
					}
				}
			}
		return rval;
		}

	/**
	 * Replaces auth_data as a whole, so any Facebook JSON held there is discarded.
	 */
	public void serializeTwitterToken(TwitterToken tok)
		{
		this.auth_data=tok.toString();
		}

	public TwitterToken getTwitterToken()
		{
		return new TwitterToken(this.auth_data);
		}

	/**
	 * Reads the ID from the stored user for user accounts and from the stored page for every other
	 * type.
	 */
	public String getFacebookID()
		{
		String rval=null;
		if(this.account_type==MediaAccountType.ACCOUNT_FACEBOOK_USER)
			rval=getFacebookUser().getID();
		else
			rval=getFacebookPage().getID();
		return rval;
		}

	public void serializeFacebookToken(FacebookToken tok)
		{
		this.serializeFacebook(null, tok);
		}

	public void serializeFacebookUser(FacebookUser us)
		{
		this.serializeFacebook(us, null);
		}

	/**
	 * Merges the page into the existing JSON and keeps any user and token keys, so it can run
	 * before or after the serialize methods.
	 */
	public void setFacebookPage(FacebookPage p)
		{
		JSONObject obj=null;
		if (this.auth_data==null)
			obj=new JSONObject();
		else
			obj=new JSONObject(this.auth_data);
		obj.put("page",p.getAsJSONObject());
		this.auth_data=obj.toString();
		}


	/**
	 * Writes only the non-null arguments into the current JSON, so each single-purpose serializer
	 * updates one key and keeps the rest. A FacebookException from getData leaves any earlier
	 * token value in place.
	 */
	public void serializeFacebook(FacebookUser user, FacebookToken tok)
		{
		JSONObject obj=null;
		if (this.auth_data==null)
			obj=new JSONObject();
		else
			obj=new JSONObject(this.auth_data);

		if (user!=null)
			obj.put("user", user.getData());

		if (tok!=null)
			{
			try
				{
				obj.put("token", tok.getData());
				}
				catch (FacebookException e)
					{
					}
			}

		// finalize
		this.auth_data=obj.toString();
		}

	public MediaAccountPostTypes getPostTypes()
		{
		return MediaAccountPostTypes.getSocialMediaPostTypesData(this.account_type);
		}

	/**
	 * Asks the platform API whether the stored credentials still work. It throws rather than
	 * returning false when the account lacks authentication or data, and for a type with no case,
	 * such as ticketing.
	 */
	public boolean testAuthentication() throws Exception
		{
		boolean rval=true;
		if (this.authenticated && this.auth_data!=null)
			{
			switch (this.account_type)
				{
				case MediaAccountType.ACCOUNT_FACEBOOK_USER:
				case MediaAccountType.ACCOUNT_FACEBOOK_PAGE:
					rval=FacebookAPI.testFacebookAccount(this);
					break;
				case MediaAccountType.ACCOUNT_TWITTER:
					rval=TwitterAPI.testAccount(this);
					break;
				default:
					throw new IllegalStateException("Unhandled account type for testAuthentication() - Type=" + this.account_type);

				}
			}
		else
			throw new IllegalStateException("!authenticated");
		return rval;
		}

	/**
	 * Errors are logged and then rethrown. If the API call fails, the post is left marked in
	 * process, and getItemsToPost, which selects only process_flags=0, does not return it again.
	 */
	public void makePost(MediaAccountPost postArg,Logger logger,ResourceBundle bun) throws Exception
		{
		Exception err=null;
		// Names the database step in progress, for the SQLException log line.
		String sState=null;
		// Looked up before the try so that the catch block can name the post type in its log
		// lines.
		MediaAccountPostTypes.PostType mpt=this.getPostTypes().getPostType(postArg.post_type);
		try
			{
			// Some sanity
			if (!this.authenticated || this.auth_data==null)
				throw new IllegalStateException("MediaAccount ("+this.toString()+" ID: "+this.account_id+") is not Authenticated!");

			// This is  specific to each type
			if (!(postArg.process_flags==MediaAccountPost.PROCESS_INPROCESS))
				{
				// Saving the in-process flag before calling the API is what takes the post out of
				// the pending set.
				sState="Marking post in process.";
				postArg.process_flags=MediaAccountPost.PROCESS_INPROCESS;
				postArg.update();
				}

			// An unknown type only prints a message, and the steps below still mark the post
			// complete.
			switch (this.account_type)
				{
				case MediaAccountType.ACCOUNT_FACEBOOK_PAGE:
				case MediaAccountType.ACCOUNT_FACEBOOK_USER:
					FacebookAPI.makePost(this, postArg,logger,bun);
					break;
				case MediaAccountType.ACCOUNT_TWITTER:
					TwitterAPI.makePost(this,postArg,logger,bun);
					break;
				default:
					System.out.println("Call to unimplemented MakePost!!!!!!!!");
				}

			sState="Marking post complete.";
			postArg.process_flags=MediaAccountPost.PROCESS_COMPLETE;
			postArg.actually_posted=new java.sql.Timestamp(System.currentTimeMillis());
			postArg.update(); // update the database


			logger.logObjectMessage(32780, postArg.cal_item_id, bun.getString("MediaAcct")+": "+this.toString()+" "+postArg.toString()); // Media Acct
			}
		catch (SQLException e)
			{
			// SQLExceptions are logged locally only, not against the calendar item.
			logger.logLocal("Making Post for MediaAccount: "+this.toString()+", State="+sState+" SQLException: "+e.toString());
			err=e;
			}
		catch (Exception e)
			{
			err=e;
			logger.logObjectMessage(this,"Exception: "+e.toString()+ bun.getString("PostType")+ ": "+mpt+ " "+bun.getString("ID")+ ": "+postArg.mediapost_id+ " "+bun.getString("Event")+": "+postArg.cal_item_id);

			logger.logObjectMessage(32780, postArg.cal_item_id, "Exception: "+e.toString()+" "+bun.getString("MediaAcct")+": "+this.toString() + " "+bun.getString("PostType")+ ": "+mpt+ " "+bun.getString("ID")+ ": "+postArg.mediapost_id); // Media Acct

			logger.logBoth("Making Post -"+bun.getString("MediaAcct")+": "+this.toString() + " "+bun.getString("PostType")+ ": "+mpt+ " "+bun.getString("ID")+ ": "+postArg.mediapost_id+ " "+bun.getString("Event")+": "+postArg.cal_item_id,e);
			}

		// Both catch paths store the exception here, so it is thrown only after all logging is
		// done.
		if (err!=null)
			throw err;

		}

	/**
	 * Only Facebook types do any work. A FacebookException is logged with a trace filtered to
	 * frames matching .*milator.*, and the post is left as it was.
	 */
	public void updatePostStatus(MediaAccountPost postArg)
		{
		switch (this.account_type)
			{
			case MediaAccountType.ACCOUNT_FACEBOOK_PAGE:
			case MediaAccountType.ACCOUNT_FACEBOOK_USER:
				try
					{
					FacebookAPI.updatePostStatus(this, postArg);
					}
					catch (FacebookException e)
						{
						String log=Exceptions.getAbbreviatedStackTrace(e,".*milator.*");
						WebApp.log("Updating Post Status: "+postArg.toString()+"\n"+log);
						// Not updating the post allows us to try again next time - hence no rethrow
						}
				break;
			case MediaAccountType.ACCOUNT_TWITTER:
				System.out.println("MediaAccount.updatePostStatus() called for a twitter entry, but this doesn't look implemented yet.");
				break;
			default:
				throw new IllegalStateException("UpdatePostStatus called for unknown account type="+this.account_type);
			}
		}

	/**
	 * A successful delete clears post_metadata and actually_posted, which marks the post for
	 * republication. Facebook codes 100 and 803 count as already deleted and leave the fields
	 * unchanged. This method does not call postArg.update() itself.
	 */
	public void deletePost(MediaAccountPost postArg,Logger log,ResourceBundle resBun) throws Exception
		{
		if (this.account_type==MediaAccountType.ACCOUNT_FACEBOOK_PAGE || this.account_type==MediaAccountType.ACCOUNT_FACEBOOK_USER)
			{
			try
				{
				boolean bWasDeleted=FacebookAPI.deletePost(this, postArg,log,resBun);
				if (bWasDeleted)
					{
					postArg.post_metadata=null;
					postArg.actually_posted=null;
					}
				}
				catch (FacebookException fbE)
					{
					if (fbE.getCode()==100) // invalid parameter this means the paramter might be the object id, which means it is already deleted.
						{
						// do nothing
						}
					else
						if (fbE.getCode()==803) // resource doesn't exist, do nothing - already deleted
							{
							// do nothing
							}
					else
						{
						throw fbE;
						}
					}
			}
		else
			if (this.account_type==MediaAccountType.ACCOUNT_TWITTER)
				{
				TwitterAPI.deletePost(this, postArg);
				postArg.post_metadata=null;
				postArg.actually_posted=null;		// THis marks this post for republication.
				}
			else
				System.out.println("Call to unimplemented deletePost!!!!!!!!");
		}

	/**
	 * When an existing row changes type, the credentials are kept only if both the old and new
	 * types are Facebook types. For example, user(1) to page(2) keeps them, but page(2) to
	 * Twitter(3) clears them, because only the Facebook types share one auth_data layout. It
	 * returns true whenever super.update() returns.
	 */
	@Override
	public boolean update() throws SQLException
		{
		// Special cases
		try
			{
			// account_id>0 limits this to rows that are already saved.
			if (this.account_id>0 && this.isFieldModified("account_type"))
				{
				Integer prevVal=(Integer)this.getPreviousValue("account_type");
				if ((prevVal.intValue()!=MediaAccountType.ACCOUNT_FACEBOOK_USER && prevVal.intValue()!=MediaAccountType.ACCOUNT_FACEBOOK_PAGE) || (this.account_type!=MediaAccountType.ACCOUNT_FACEBOOK_USER && this.account_type!=MediaAccountType.ACCOUNT_FACEBOOK_PAGE))
					{
					this.authenticated=false;
					this.auth_data=null;
					}
				}
			}
		catch (NoSuchFieldException e)
			{System.out.println(e);}
		catch (IllegalAccessException e)
			{System.out.println(e);}

		super.update();
		return true;
		}

	/**
	 * Lists accounts whose type is not in iNotTypes. No arguments lists all accounts, one uses <>,
	 * and more builds NOT IN; for example, (3,4) gives account_type NOT IN (3,4). Only the case
	 * with several types orders by account_name.
	 */
	public static List<MediaAccount> getItems(int... iNotTypes)
		{
		List<MediaAccount> rval=null;
		if (iNotTypes.length==0)
			rval=listForCriteria(MediaAccount.class,MediaAccount.cRecSource,null,null,null);
		else if (iNotTypes.length==1)
			rval=listForCriteria(MediaAccount.class,MediaAccount.cRecSource,"account_type<>"+iNotTypes[0],null,null);
		else
			{
			StringBuilder sb=new StringBuilder(128);
			sb.append("account_type NOT IN (");
			for (int i:iNotTypes)
				sb.append(i).append(',');
			// Each appended type ends with a comma, and this step drops the last one.
			sb.setLength(sb.length()-1); // remove last comma
			sb.append(')');
			rval=listForCriteria(MediaAccount.class,MediaAccount.cRecSource,sb.toString(),"account_name",null);
			}
		return rval;
		}

	/**
	 * Loads every non-ticketing account and counts the authenticated ones in Java, not in SQL.
	 */
	public static int getAuthenticatedMediaAccountsCount()
		{
		int iRval=0;
		List<MediaAccount> recs=getItems(MediaAccountType.ACCOUNT_TICKETING);
		for (MediaAccount ma:recs)
			{
			if (ma.authenticated)
				iRval++;
			}
		return iRval;
		}

	/**
	 * Same join as getItemsUserHasTokenFor, with the token fixed to tok_Use and only authenticated
	 * accounts kept. The token is bound as a parameter; userid is concatenated into the SQL.
	 */
	public static List<MediaAccount> getAuthenticatedAccountsUserCanUse(int userid)
		{
		return listForCriteria(MediaAccount.class,MediaAccount.cRecSource,"account_type<>"+MediaAccountType.ACCOUNT_TICKETING+" AND authenticated="+WebApp.getDBObject().getBooleanLiteral(true)+" AND account_id in (select secured_obj_id from vObjectUsers where user_id="+userid+" AND secured_obj_type="+32783+" AND Token=?)","account_name",new Object[]{"tok_Use"});
		}

	/**
	 * Returns the non-ticketing accounts for which vObjectUsers links user_id with sToken, ordered
	 * by account_name.
	 */
	public static Vector<MediaAccount> getItemsUserHasTokenFor(int user_id,String sToken)
		{
		return getForCriteria(MediaAccount.class,MediaAccount.cRecSource,"account_type<>"+MediaAccountType.ACCOUNT_TICKETING+" AND account_id IN (SELECT secured_obj_id FROM vObjectUsers WHERE user_id = "+user_id+" AND secured_obj_type="+32783+" AND Token=?)","account_name",new Object[]{sToken});
		}

	public static int delete (int pKey) throws SQLException
		{
		// Returns whatever deleteForCriteria returns for the key match.
		return deleteForCriteria(MediaAccount.class, cRecSource, aKeys[0] + " = " + pKey, null);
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
    private static final String  cRecSource 		  = "mediaacct";
    /**
     * Filled once by the static initializer below and shared by every instance through
     * getMetaData. Column names are forced to lower case, the case the public fields use.
     */
    private static       ResultSetMetaData rsmd       = null;
    private static final String[] aKeys = new String[]{"account_id"};

    static { rsmd = readMetaData(MediaAccount.class, cRecSource);
    		 ((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
           }
	}
