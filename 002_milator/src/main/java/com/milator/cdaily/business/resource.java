package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/*
	purpose: This is the class that is the interface to the Resources table
			in a Resource Management system.

			This class is a table class what I call a Biz Knowladge Class, or BizKnow
			It simply provides a data dictionary and knowlage to access/update the db
	
			FYI - Typicly this class is designed to be extened to provide provide the
				Business Logic
 */
public class resource extends WebBizObj implements IntegerKeyObject, Comparable
{
	public int resource_id;
	public int resource_type_id;
	public int qty_oh; // quantity on hand
	public int resource_shared;
	public String resource_name;
	public String description;
	public int descrmode;
	// Following field is only available by using vResources.
	public String type_description;
	public int is_location;
	public String location_name;
	public boolean active;
	public Integer location_id;
	public String attributes; // textual escaped properties

	// non persistent data members
	public static final int RESOURCE_EXCLUSIVE = 0;
	private Vector vApprovers = null; // of users or null if no approvers for event
	private Properties attrProperties = null;

	//constants for this class
	private static final boolean bKeyIsAutoIncrement=true;
	private static final String cRecSource = "vResource";
	private static final String cInsertDest = "resources";

	//the two fields below are static and shared in this clas
	private static java.sql.ResultSetMetaData rsmd=null;
	private final static String[] aKeys={"resource_id"};
	//the following is where all of the static interfaces reside
	static {
		//			this next line gets our data definition from the database.
		rsmd = readMetaData(resource.class,cRecSource);
		// make column names lower case so they are consistent across DBs
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
		}
	/*
		Default constructor.
	 */
	public resource() {
		this.active = true;
		this.qty_oh = 1;
		}
	/*
		This constructor is called internal to this object, mostly after a query to the DB.
	*/
	public resource(java.sql.ResultSet rs) { super(rs); }

	/*
		This is a very quick constructor that allows for finding the resource from the resource ID.
	*/
	public resource(int iResourceID) { super(cRecSource,"resource_id = " + iResourceID); }
	

	@Override
	public int compareTo(Object arg0)
	{
		int i = 0;
		if(arg0==null)
			i = 1;
		else
		{
			resource r = (resource)arg0;
			if(r.resource_type_id == this.resource_type_id)
				i = this.resource_name.toLowerCase().compareTo(r.resource_name.toLowerCase());
			else
				i = this.type_description.compareTo(r.type_description);
		}
		return i;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof resource)) return false;
		resource r = (resource)obj;
		return this.resource_id == r.resource_id;
	}
	
    public int hashCode()
    {
    	return resource_id;
    }
	
	public int getKey(){ return this.resource_id; }

	public Vector getApprovers() {
		if( this.vApprovers == null )
			this.vApprovers = User.getApproversForResource(this.resource_id);
		return this.vApprovers;
		}
	public Properties getAttributesAsProperties(){
		if(this.attrProperties == null){
			this.attrProperties = PropertiesUtil.createFromString(this.attributes);
			}
		return this.attrProperties;
		}
	public void setAttributeProperties(Properties inPropertes){
		this.attributes = PropertiesUtil.getAsString(inPropertes,"resource.setAttributeProperties()");
		this.attrProperties = null; // set this up to be recreated
		}
	/*
		This method retreives the active resources the user can approve.
 	*/
	static Vector getResourceUserApproves(int iUserID) {
		DBAdapter dba = WebApp.getDBObject();
		// 32771 is the resource object type
		Vector vItems = getForCriteria(resource.class,cRecSource,
						"active=" + dba.getBooleanLiteral(true) + " AND resource_id in (select secured_obj_id from vObjectUsers where user_id=" + iUserID + " AND secured_obj_type=" + 32771 + " AND Token=?)",
								"type_description,resource_name",
								new Object[]{"tok_Approve"}
								);
		return vItems;
		}
	/*
		Finds all resources of a resource type
	 */
	public static Vector getItemsByResourceType(int iTypeID){
		return getForCriteria(resource.class,cRecSource,"resource_type_id="+iTypeID,"resource_name",null);
	}

	/**
	 * Get resources by resource type for user and optionally token and active status
	 * @param iTypeID
	 * @param iUserID
	 * @param bUse	true if use, false is view
	 * @param bActive  set to true for active resources, false for inactive and null for all
	 * @return Vector of resources within a resource type
	 */
	public static Vector<resource> getItemsByResourceType(int iTypeID, int iUserID, boolean bUse, Boolean bActive){
		DBAdapter dba = WebApp.getDBObject();
		if(bUse && bActive == null)
			bActive = true;
		return getForCriteria(resource.class,cRecSource,
				(bActive==null?"":"active=" + dba.getBooleanLiteral(bActive) + " AND ") + "resource_type_id="+iTypeID + " and " +
						"resource_id in (select secured_obj_id from vObjectUsers where user_id=" + iUserID + " and secured_obj_type="+32771+" AND Token=?)",
				"resource_name",
				new Object[]{bUse?"tok_Use":"tok_View"});
	}
	
	public String toString()
	{ return resource_name; }
	/**
	 * Sees if you can pre-approve an event for this resource
	 * @param iUserID
	 * @return true if user cal approve without review
	 */
	public boolean isPreApproved(int iUserID)
	{
		boolean bPreApproved = false;
		Vector vApprovers = getApprovers();
		if(!vApprovers.isEmpty()) {
			for(int i=0; i < vApprovers.size(); i++) {
				if(((User)vApprovers.elementAt(i)).user_id == iUserID)
					{ bPreApproved = true; break;}
				}
			}
		// If there are no approvers, then it is approved by everyone
		else
			{ bPreApproved = true; }
		bPreApproved |= com.milator.cdaily.business.vobjectusers.checkPermission(iUserID,32771,this.resource_id,"tok_DefaultApproved");
		return bPreApproved;
		}

	public static Vector getItemsUserCanUse(int iUserID)
		{ return getItemsUserHasTokenFor(iUserID,"tok_Use",true);}
	public static Vector getItemsUserCanView(int iUserID)
		{return getItemsUserHasTokenFor(iUserID,"tok_View",true);}
	/***
	 * Returns vector of item user has given permission to
	 * This simply provides a direct KeyCol compare to vObjectUsers
	 * @param iUserID
	 * @param cToken
	 * @return
	 */
	public static Vector getItemsUserHasTokenFor(int iUserID, String cToken)
		{ return getItemsUserHasTokenFor(iUserID, cToken, null); }
	/***
	 * Returns vector of items user has given permission to, optionally filtered by active status
	 * This simply provides a direct KeyCol compare to vObjectUsers
	 * @param iUserID
	 * @param cToken
	 * @return Vector of resource
	 */
	public static Vector getItemsUserHasTokenFor(int iUserID, String cToken, Boolean bActive) {
		DBAdapter dba = WebApp.getDBObject();
		return getForCriteria(resource.class,cRecSource,
				(bActive==null?"":"active=" + dba.getBooleanLiteral(bActive) + " AND ") + "resource_id in (select secured_obj_id from vObjectUsers where user_id=" + iUserID + " AND secured_obj_type=" + 32771 + " AND Token=?)",
				"resource_name",
				new Object[]{cToken});
	}
	public static Vector getItemsUserCanUseSorted(int iUserID) {
		DBAdapter dba = WebApp.getDBObject();
		Vector vItems = getForCriteria(resource.class,cRecSource,
						"active=" + dba.getBooleanLiteral(true) + " AND resource_id in (select secured_obj_id from vObjectUsers where user_id=" + iUserID + " AND secured_obj_type=" + 32771 + " AND Token=?)",
								"type_description,resource_name",
								new Object[]{"tok_Use"}
								);
		return vItems;
		}
	public static int[] getIDsUserHasTokenFor(int iUserID, String iToken) {
		return objectsecurity.getIDsUserHasTokenFor(iUserID,32771,iToken);
	}
	public static int getActiveCount()
	{
		MHdbConn conn = getDBConn();
		int iActiveCnt = 0;
		try
		{
			Statement st = conn.cn.createStatement();
			ResultSet rs = st.executeQuery("select count(*) from resources where active=" + WebApp.getDBObject().getBooleanLiteral(true));
			if( rs.next()){ iActiveCnt = rs.getInt(1); }
			rs.close();
			st.close();
		}
		catch( SQLException e)
		{
			WebApp.log("getActiveCount()",e);
		}
		finally
		{
			conn.freeConnection();
		}
		return iActiveCnt;
	}
	/*
		This method retreives the name of a resource, or null if it is not found.
 	*/
	public static String getResourceName(int iResource_id) {
	Vector vItems = getForCriteria(resource.class,cRecSource,"resource_id=" + Integer.toString(iResource_id),null,null);
	if(vItems.size()==1)
	{
		resource r = (resource)vItems.elementAt(0);
		return r.resource_name;
	}
	return null;
	}
	/*
		This returns a list of all resources, sorted by type and name.
	  */

	public static Vector getItems() {
		Vector vItems = getForCriteria(resource.class,cRecSource,null,"type_description,resource_name",null);
		return vItems;
		}

	public String getInsertDestination(){
		return cInsertDest;
		}

	public boolean updateOnInsDestination(){ return true; }

	/******************************************************
		changeResource
		
		this method moves the event assignments of the old resource over to the new resource
		and removes the old resource from all events
		
		@param iOldRID.
		@param iNewRID.
		
		@return true if the change occured OK, otherwise false.
		@throws SQLException  All logic errors are thrown back to the client.
	******************************************************/
	static public boolean changeResource(int iOldRID, int iNewRID) throws SQLException {
		boolean bGood = false;
		MHdbConn conn = null;
		Statement stmt = null;
		SQLException sqle = null;
		try
		{
			StringBuilder sbStmt = new StringBuilder();
			conn = getDBConn();
			
			stmt = conn.cn.createStatement();
			if(iNewRID!=Integer.MIN_VALUE)
			{
				sbStmt
				.append("INSERT INTO calitemresource (cal_item_id,resource_id,approved) SELECT cal_item_id,")
				.append(iNewRID)
				.append(",approved FROM calitemresource cir ")
				.append("WHERE resource_id=").append(iOldRID).append(" AND NOT EXISTS (")
				.append("SELECT * FROM calitemresource cir2 WHERE cir2.cal_item_id=cir.cal_item_id ")
				.append("AND resource_id=").append(iNewRID).append(")");

				stmt.executeUpdate(sbStmt.toString());
				sbStmt.setLength(0);
			}
			
			sbStmt.append("delete from calitemresource where resource_id=").append(iOldRID);
			stmt.executeUpdate(sbStmt.toString());
			
			bGood = true;
		}
		catch ( SQLException sqle1)
		{
			sqle = sqle1;
		}
		finally
		{
			if( stmt != null )
			{
				try
				{
					stmt.close();
				}
				catch ( SQLException e ){}
			}
			
			if( conn != null ) conn.freeConnection();
		}
		if(sqle!=null)
		{
			throw sqle;
		}
		return bGood;
	}
	
	/******************************************************
		countEvents
		
		figures out how many times this resource is included in an calitems in the system.
		
		@param iRID.
		
		@return the count of occurances, or 0 if an database error occurs.
	******************************************************/
	public static int countEvents(int iRID)
	{
		MHdbConn conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int iCount = 0;
		try
		{
			StringBuilder sbStmt = new StringBuilder();
			conn = getDBConn();
			stmt = conn.cn.createStatement();
			sbStmt
			.append("SELECT COUNT(*) FROM calitemresource WHERE resource_id=")
			.append(iRID);
			rs = stmt.executeQuery(sbStmt.toString());
			sbStmt.setLength(0);
			
			if( rs.next() )
			{
				iCount = rs.getInt(1);
			}
		}
		catch ( SQLException sqle1)
		{
			WebApp.log("Counting events using resource!",sqle1);
		}
		finally
		{
			if( rs != null )
			{
				try
				{
					rs.close();
				}
				catch ( SQLException e ){}
			}
			
			if( stmt != null )
			{
				try
				{
					stmt.close();
				}
				catch ( SQLException e ){}
			}
			
			if( conn != null ) conn.freeConnection();
		}
		
		return iCount;
	}
	
	/*
		This static method will delete the value specified
		and remove its security references.
	 */
	public static int delete(int nResource_id) throws SQLException
	{
		int iRet = deleteForCriteria(resource.class,cInsertDest,"resource_id = " + nResource_id,null);
		if( iRet ==1 ) objectsecurity.deleteObjectReferences(32771,nResource_id);
		return 1;
		}
	// Get Resources by group
	public static Map<Integer,resource> getItemsInSet(int[] aItemIDs)
	{
		StringBuilder sb = new StringBuilder(32+6*aItemIDs.length);
		sb.append("resource_id in (");
		for(int i : aItemIDs)
			sb.append(i).append(',');
		sb.setLength(sb.length()-1);
		sb.append(')');
		Vector v = getForCriteria(resource.class,cRecSource,sb.toString(),"resource_id",null);
		Map<Integer,resource> hm = new HashMap<Integer,resource>(v.size()*5);
		for(int i=0;i<v.size();i++)
		{
			resource r = (resource)v.elementAt(i);
			hm.put(r.resource_id, r);
		}
		return hm;
	}


	/*
		This is a special implementation of update as we make the resource inactive when the qty hits 0.
	*/
	public boolean update() throws SQLException
	{
		if( qty_oh <= 0 )
		{
			qty_oh = 0;
			active = false;
		}

		return super.update();
	}
	/////////////////////////////////////////////////////////////
	// these may be optimized somewhere else but most all will followe the below
	/////////////////////////////////////////////////////////////
	public String getRecSource(){ return cRecSource; }
	public ResultSetMetaData getMetaData(){ return rsmd; }
	public String[] getKeys(){return aKeys;}
	public boolean isKeyAutoIncrement(){ return bKeyIsAutoIncrement; }
}
