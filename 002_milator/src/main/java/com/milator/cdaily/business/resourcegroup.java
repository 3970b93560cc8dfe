package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/*
	purpose: This is the class that is the interface to the ResourceGroups table.
	
	This class is a table class what I call a Biz Knowladge Class, or BizKnow
	It simply provides a data dictionary and knowlage to access/update the db
	
	FYI - Typicly this class is designed to be extened to provide provide the
		Business Logic
 */
public class resourcegroup extends WebBizObj implements IntegerKeyObject
{
	public int resourcegroup_id;
	public String group_name;
	private HashMap hmResources;

	//constants for this class
	private static final boolean bKeyIsAutoIncrement=true;
	private static final String cRecSource = "resourcegroup";

	//the two fields below are static and shared in this clas
	private static java.sql.ResultSetMetaData rsmd=null;
	private final static String[] aKeys={"resourcegroup_id"};
	//the following is where all of the static interfaces reside
	static {
		//			this next line gets our data definition from the database.
		rsmd = readMetaData(resourcegroup.class,cRecSource);
		// make column names lower case so they are consistent across DBs
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
		}
	/*
		Default constructor.
	*/
	public resourcegroup()	{ }

	/*
		This constructor is called internal to this object, mostly after a query to the DB.
	*/
	public resourcegroup(java.sql.ResultSet rs) { super(rs); }

	public resourcegroup(int iItemID) { super(cRecSource,"resourcegroup_id = " + iItemID); }


	public int getKey(){ return this.resourcegroup_id; }

	public String toString()
	{ return group_name; }

	public HashMap getResources()
	{
		if(hmResources==null)
		{
			hmResources = new HashMap();
			try
			{
				MHdbConn conn = WebBizObj.getDBConn();
				Statement s = conn.cn.createStatement();
				
				ResultSet rs = s.executeQuery("select resource_id from resourcegroupresource where resourcegroup_id=" + this.resourcegroup_id);
				while(rs.next()){ Integer I = rs.getInt(1); hmResources.put(I,I);}
				
				rs.close();
				s.close();
				conn.freeConnection();
			}
			catch(SQLException ex)
			{
				WebApp.log("getting Resources!",ex);
			}
		}
		return hmResources;
		}
	public boolean containsResource(int iResourceID)
	{
		return getResources().containsKey(iResourceID);
	}
	/**
	 * Update the Resources this Resource Group manages.
	 * @param aINResourceGroupIDs Bulk list
	 */
	public void setResources(int[] aINResourceGroupIDs)
	{
		int[] aSORTEDResourceGroupIDs = new int[aINResourceGroupIDs.length];
		System.arraycopy(aINResourceGroupIDs,0,aSORTEDResourceGroupIDs,0,aINResourceGroupIDs.length);
		Arrays.sort(aSORTEDResourceGroupIDs);
		Map hmCurrentResources = getResources();
		MHdbConn conn = null;
		hmResources=null; // forces getResources to reload the current values for the group on its next call
		try
		{
			conn = getDBConn();
			Statement s = conn.cn.createStatement();
			// ids of 0 or lower are skipped
			for(int i : aSORTEDResourceGroupIDs)
				if(i>0)
					if(!hmCurrentResources.containsKey(i))
						s.executeUpdate("insert into resourcegroupresource (ResourceGroup_ID,Resource_ID) values (" + this.resourcegroup_id + "," + i + ")");
			for(Object o : hmCurrentResources.keySet())
			{
				int i = ((Integer)o).intValue();
				if(Arrays.binarySearch(aSORTEDResourceGroupIDs,i)<0)
					s.executeUpdate("delete from resourcegroupresource where resourcegroup_id=" + this.resourcegroup_id + " AND resource_id=" + i);
			}
			s.close();
		}
		catch(SQLException ex)
		{
			WebApp.log("Setting resources!",ex);
		}
		finally
		{
			if( conn != null ) conn.freeConnection();
		}
	}
	public void addResource(int iRID)
	{
		//Get ResourceGroups list in a Map
		Integer I = iRID;
		if(!getResources().containsKey(I))
		{ //Is not on the list, lets add it
			MHdbConn conn = null;
			try
			{
				conn = getDBConn();
				Statement s = conn.cn.createStatement();
				if(s.executeUpdate("insert into ResourceGroupResource (ResourceGroup_ID,Resource_ID) values (" + this.resourcegroup_id + "," + iRID + ")")==1) { getResources().put(I,I); }
				s.close();
				conn.freeConnection();
			}
			catch(SQLException ex)
			{
				try{conn.cn.rollback();} catch(SQLException eex){WebApp.log("Rolling back resources",eex);}
				WebApp.log("Adding Resources to ResourceGroup!",ex);
			}
		}
	}
	public void deleteResource(int iRID)
	{
		//Get ResourceGroups list in a Map
		Integer I = iRID;
		if(getResources().containsKey(I))
		{ //On the list, lets remove it
			MHdbConn conn = null;
			try
			{
				conn = getDBConn();
				Statement s = conn.cn.createStatement();
				if(s.executeUpdate("Delete from resourcegroupresource where ResourceGroup_ID=" + this.resourcegroup_id + " and resource_id=" + iRID)==1) { getResources().remove(I);}
				s.close();
				conn.freeConnection();
			}
			catch(SQLException ex)
			{
				try{conn.cn.rollback();} catch(SQLException eex){WebApp.log("Rolling back error",eex);}
				WebApp.log("Deleting Resources from ResourceGroup!",ex);
			}
		}
	}
	/*
		This method retreives the items users can use.
   */
	public static Vector<resourcegroup> getItemsUserCanUse(int iUserID)
		{ return getItemsUserHasTokenFor(iUserID,"tok_Use");}
	public static Vector<resourcegroup> getItemsUserCanEdit(int iUserID)
		{ return getItemsUserHasTokenFor(iUserID,"tok_Edit");}
	public static Vector<resourcegroup> getItemsUserHasTokenFor(int iUserID, String iToken) {
		// 32776 is the resource group object type
		return getForCriteria(resourcegroup.class,cRecSource,
						"resourcegroup_id" +
						" in (select secured_obj_id from vObjectUsers where user_id=" + iUserID + " AND secured_obj_type=" + 32776 + " AND Token=?)",
						"group_name",
						new Object[]{iToken});
		}
	public static Vector getItems() {
		Vector vItems = getForCriteria(resourcegroup.class,cRecSource,null,"group_name",null);
		return vItems;
		}
	/*
		This static method will delete the value specified
		and remove its security references.
	 */
	public static int delete(int nID) throws SQLException
	{
		int iRet = deleteForCriteria(resourcegroup.class,cRecSource,"resourcegroup_id = " + nID,null);
		if( iRet ==1 ) objectsecurity.deleteObjectReferences(32776,nID);
		return 1;
		}
	/////////////////////////////////////////////////////////////
	// these may be optimized somewhere else but most all will followe the below
	/////////////////////////////////////////////////////////////
	public String getRecSource(){ return cRecSource; }
	public ResultSetMetaData getMetaData(){ return rsmd; }
	public String[] getKeys(){return aKeys;}
	public boolean isKeyAutoIncrement(){ return bKeyIsAutoIncrement; }
}
