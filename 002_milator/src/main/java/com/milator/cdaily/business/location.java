package com.milator.cdaily.business;

import com.MilaTor.annotation.BitmaskProperty;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.WebApp;
import com.milator.geo.GeoCodingOperationResult;
import com.milator.geo.GeoCodingProvider;
import com.milator.geo.GeoPoint;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class location extends WebBizObj implements Comparable<location>, IntegerKeyObject, GeoPoint {
	public int location_id;
	public Integer parent_location;
	public String location_name;
	public String location_address;
	public Double latitude;
	public Double longitude;
	/** Bitmask of the FLAG_ values
	 *  */
	@BitmaskProperty
	public int flags;
	public String location_comments;
	
	// Use the fields to identify/set/clear a flag
	public final static int FLAG_VERIFIED = 0x1;
	public final static int FLAG_VIEWCALENDAR = 0x2;
	public final static int FLAG_COMMENTSPUBLIC = 0x4;
	
	/** Same as the FLAG_XXX's, just in numeric array
	 * form so I can do them all in a for loop.
	 * @see location.FLAG_VERIFIED
	 * @see location.FLAG_VIEWCALENDAR
	 * @see location.FLAG_COMMENTSPUBLIC
	 * @see location.LOCATION_LABELS
	 */
	public final static int[] LOCATION_FLAGS = {
        FLAG_VERIFIED,
        FLAG_VIEWCALENDAR,
        FLAG_COMMENTSPUBLIC };
	
	/** Matches LOCATION_FLAGS array offsets and labels.
	 * Modify this array to change labels.
	 * @see location.LOCATION_FLAGS
	 */
	public final static String[] LOCATION_LABELS = {
			"Verified", // set once coordinates are present for the location
			"ViewCalendarByLocation", // should Users be able to view the calendar filtered by location
			"CommentsPublic"}; // should users be allowed to post comments public on this location
    
    private final static boolean bKeyIsAutoIncrement = true;
	private final static String cRecSource = "location";
	private static ResultSetMetaData rsmd = null;
	
	private final static String[] aKeys = {"location_id"};
	
	static
	{
		rsmd = readMetaData(location.class, cRecSource);
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
	
	/** the default constructor makes a new entry.
	 */
	public location() {
		super();
	}

	/** For that location that the User references.
	 * @param location_id the primary key of the location object to populate this object with
	 * @see BaseDBObject#BaseDBObject(String, String)
	 */
	public location(int location_id)
	{
		super(cRecSource, "location_id = "+location_id);
	}
	
	/** Construct based on a database query
	 * @see BaseDBObject#BaseDBObject(ResultSet)
	 * @param rs
	 */
	public location(ResultSet rs)
	{
		super(rs);
	}
	
	public double getLatitude() {
		if(latitude==null) throw new IllegalStateException("location.getLatitude() called for GeoPoint interface with no data present.");
		return latitude.doubleValue();
	}
	
	public double getLongitude() {
		if(longitude==null) throw new IllegalStateException("location.getLongitude() called for GeoPoint interface with no data present.");
		return longitude.doubleValue();
	}
	
	public double getElevation() {
		return 0;
	}
	
	public boolean isPointSafe() {
		return latitude!=null && longitude!=null;
	}
	
	public static int delete(int location_id) throws SQLException
	{
		int iRet = deleteForCriteria(location.class, cRecSource, "location_id = "+location_id, null);
		if (iRet==1){
			objectsecurity.deleteObjectReferences(32784,location_id);
		}
		return 1;
	}
	
	/** first location that is allowed to be viewed
	 * @return Minimum int if not found, otherwise the primary key
	 */
	public static int getFirstVisibleLocation()
	{
		Vector v = getForCriteria(location.class, cRecSource, "flags>1", "location_name", null);
		for (int i=0; i<v.size(); i++)
		{
			location l = (location)v.get(i);
			if (l.isFlagSet(FLAG_VIEWCALENDAR))
			{
				v.clear();
				return l.location_id;
			}
		}
		
		return Integer.MIN_VALUE;
	}
	
	/** Merge the source location of this record into another
	 * one.
	 * @param location_id
	 * @param merge_to
	 * @throws SQLException
	 */
	public final static int merge(int location_id, Integer merge_to) throws SQLException
	{

		String[] query;
		
		if (merge_to == null)
		{// this is a delete because the merge to flag is null
			query = new String[] {
					"update calitem set location_id=null, last_update=?,seq_value=seq_value+1 where location_id="+location_id
			};
		}
		else
		{// the move to has a value, so make it a merge
			if (merge_to == location_id)
				throw new IllegalStateException("You can't merge to the location you are deleting.");
			
			query = new String[] {
					"update calitem set location_id="+merge_to+", last_update=?,seq_value=seq_value+1 where location_id="+location_id
					, "update resources set location_id="+merge_to+" where location_id="+location_id
					, "update location set parent_location="+merge_to+" where parent_location="+location_id
			};
		}
		
		PreparedStatement stUpd = null;
		MHdbConn mhdb = getDBConn();
		try
		{
			for (int i=0; i<query.length; i++)
			{
				stUpd = mhdb.cn.prepareStatement(query[i]);
				if ( query[i].indexOf("calitem") > 0 )
					stUpd.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
				stUpd.executeUpdate();
				stUpd.close();
			}
			
		}
		catch (SQLException sqle)
		{
			WebApp.log("Merging location " + location_id + " to " + merge_to, sqle);
			throw sqle;
		}
		finally
		{
			if (stUpd !=null)
				try {stUpd.close();} catch(SQLException e){}
			mhdb.freeConnection();
		}
		
		return delete(location_id);
	}
	
	/** Delete the locations that are not used anywhere
	 * and flags=0
	 * @return number deleted
	 * @throws SQLException
	 */
	public static int purge(int... allow) throws SQLException
	{// if location_id IN list is specified, then only items in this list are considered for deletion.
		StringBuilder where = new StringBuilder(128);
		if(allow.length>0){
			where.append("location_id IN (");
			for(int id: allow) where.append(id).append(',');
			where.setLength(where.length()-1); // remove trailing comma
			where.append(") AND ");
		}
		where.append("flags=0 AND location_id NOT IN (")
		.append("SELECT DISTINCT location_id FROM calitem WHERE location_id IS NOT NULL UNION ")
		.append("SELECT location_id FROM resources WHERE location_id IS NOT NULL UNION ")
		.append("SELECT parent_location FROM location WHERE parent_location IS NOT NULL)");
		
		
		Vector v = getForCriteria(location.class, cRecSource, where.toString(), null, null);
		Enumeration e = v.elements();
		while (e.hasMoreElements())
			delete(((location)e.nextElement()).location_id);
		return v.size();

	}
	

	/** Get the number of references to this location
	 * @return int array where... [0] is calitem, [1] is resources
	 * and [2] is location lookups (they dont have to match)
	 */
	public int[] getReferenceCount()
	{
		MHdbConn mhdb = getDBConn();
		Statement st = null;
		ResultSet rsCount = null;
		
		String[] query = {
			"select count(*) from calitem where location_id="
			, "select count(*) from resources where location_id="
			, "select count(*) from location where parent_location="
		};
		
		int[] aRet = new int[query.length];
		
		try
		{
			st = mhdb.cn.createStatement();
			for (int i=0; i<query.length; i++)
			{
				rsCount = st.executeQuery(query[i]+ location_id);
				if (rsCount.next())
					aRet[i] = rsCount.getInt(1);
				rsCount.close();
				rsCount=null;
			}
		}
		catch (SQLException sqle)
		{
			WebApp.log("Getting reference count for location.", sqle);
		}
		finally
		{
			if (rsCount != null)
			{
				try {rsCount.close();} catch (SQLException sqle){}
				rsCount=null;
			}
			if(st!=null)
			{
				try {st.close();} catch (SQLException sqle){}
				st=null;
			}
			mhdb.freeConnection();
		}
		
		return aRet;
	}

	/** All the locations below this one: its children, their children and so on.
	 * @param maxDepth number of levels to go down
	 * @return the locations below this one (not this one itself)
	 * @throws SQLException
	 */
	public Set<location> explodeChildren(int maxDepth) throws SQLException
	{
		Set<location> children = new HashSet<location>();
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(location_id);
		List<Integer> parents = new ArrayList<Integer>();
		parents.add(location_id);
		MHdbConn mhdb = getDBConn();
		Statement st = null;
		try
		{
			st = mhdb.cn.createStatement();
			for (int depth = 0; depth < maxDepth && !parents.isEmpty(); depth++)
			{
				StringBuilder sb = new StringBuilder(128);
				sb.append("select * from ").append(cRecSource).append(" where parent_location in (");
				for (Integer id : parents)
					sb.append(id).append(',');
				sb.setLength(sb.length() - 1);
				sb.append(')');
				parents = new ArrayList<Integer>();
				ResultSet rs = st.executeQuery(sb.toString());
				while (rs.next())
				{
					location l = new location(rs);
					if (seen.add(l.location_id))
					{ // a location seen before would be a loop in the tree
						children.add(l);
						parents.add(l.location_id);
					}
				}
				rs.close();
			}
		}
		finally
		{
			if (st != null)
				try {st.close();} catch (SQLException sqle){}
			mhdb.freeConnection();
		}
		return children;
	}

    /** Is a property set or not?
     * @param field should be a location.FLAG_X field
     * @return true if the field/property is set, otherwise false
     * 
     * @see location.FLAG_COMMENTSPUBLIC
     * @see location.FLAG_VIEWCALENDAR
     * @see location.FLAG_VERIFIED
     */
    public boolean isFlagSet(int field)
    {
        return ((flags&field)==field);
    }
	
	public int compareTo(location l){
		if(l==null) return 1;
		return location_name.toLowerCase(Locale.ENGLISH).compareTo(l.location_name.toLowerCase(Locale.ENGLISH));
	}
	
	/** Return primary key for this object
	 * @return the primary key on the object
	 * @see IntegerKeyObject
	 */
	public int getKey()
	{
		return location_id;
	}
	
	public boolean equals(Object o)
	{
		if(!(o instanceof location)) return false;
		else return location_id==((location)o).location_id;
	}
	
	public int hashCode(){
		return location_id;
	}
	
	public String toString()
	{
		return location_name;
	}
	
	public String toJSON() {
		StringBuilder b = new StringBuilder(256);
		b.append(" { \"location_id\" : ").append(location_id).append(',');
		b.append(" \"parent_location\" : ").append(parent_location==null ? "null" : parent_location.toString()).append(',');
		b.append(" \"location_name\" : ").append(JSONUtil.escapeJSON(location_name, true)).append(',');
		b.append(" \"location_address\" : ").append(JSONUtil.escapeJSON(location_address, true)).append(',');
		b.append(" \"latitude\" : ").append(latitude==null ? "null" : latitude.toString()).append(',');
		b.append(" \"longitude\" : ").append(longitude==null ? "null" : longitude.toString()).append(',');
		b.append(" \"flags\" : ").append(flags).append(',');
		b.append(" \"verified\" : ").append(isFlagSet(FLAG_VERIFIED)).append(',');
		b.append(" \"location_comments\" : ").append(JSONUtil.escapeJSON(location_comments, true));
		b.append('}');
		return b.toString();
	}
	
	public String getCompleteLocationString(){
		StringBuilder sb = new StringBuilder(128);
		sb.append(location_name);
		if(location_address==null){
			if(latitude!=null && longitude!=null)
				sb.append(", lat: ").append(latitude).append(" long: ").append(longitude);
		} else {
			if(!this.location_name.equals(location_address)) sb.append(", ").append(location_address);
		}
		return sb.toString();
	}
	
	/** All locations
	 * @return Vector of location objects sorted by location_name
     * @see location.location_name
	 */
	public static Vector<location> getItems() {
		return getForCriteria(location.class, cRecSource, null, "location_name", null);
	}
	
	private static void processSet(String whereClause, List<location> dest){
		dest.addAll(getForCriteria(location.class, cRecSource, whereClause, null, null));
	}
	
	/**
	 * @param ids
	 * @return list of locations
	 */
	public static List<location> getItemsInSet(int[] ids, boolean... retrieveWithCoords){
		List<location> l = new ArrayList<location>(ids.length+1);
		if(ids.length==0) return l;
		
		int max = WebApp.getDBObject().getMaximumStatementLength();
		StringBuilder query = new StringBuilder();
		String coordconstraint = "";
		if(retrieveWithCoords.length==1 && retrieveWithCoords[0]){
			coordconstraint="latitude IS NOT NULL AND longitude IS NOT NULL AND ";
			query.append(coordconstraint);
		}
		query.append("location_id IN (");
		for(int i:ids){
			query.append(i).append(',');
			if(query.length()>=max){
				query.setLength(query.length()-1);
				processSet(query.append(')').toString(), l);
				query.setLength(0);
				query.append(coordconstraint);
				query.append("location_id IN (");
			}
		}
		// only run the last batch if it holds ids
		if(query.charAt(query.length()-1)==','){
			query.setLength(query.length()-1);
			processSet(query.append(')').toString(), l);
		}
		return l;
	}

	/** Return the object for the given location name.
	 * @param location_name that you are looking for, case insensitive
     * @return location that matches or null if none match
     * @see location.location_name
	 */
	public static location getByName(final String location_name, final Locale... locale)
	{
		location tmpRet = null;
		String resolved=null;
		if (location_name!=null){
			resolved = location_name.toLowerCase(locale.length==0 ? Locale.US : locale[0]);
		}
		Vector v = getForCriteria(location.class, cRecSource, WebApp.getDBObject().getLowerFunctionName() + "(location_name)=?",null,new Object[]{resolved});
		if (v.size() == 1)
		{
			tmpRet = (location)v.elementAt(0);
		}
		else
			if (v.size() > 1)
			{
				WebApp.log("Error: location.getByName(\"" + resolved + "\") returned " + v.size() + " rows. This should not happen because of a Unique constraint.");
				location lTmp;
				Enumeration e = v.elements();
				while (e.hasMoreElements())
				{
					lTmp = (location)e.nextElement();
					WebApp.log("Returned Row - ID: " + lTmp.location_id + " Name: [" + lTmp.location_name + "]");
				}
				lTmp = null;
				e = null;
			}
		v.clear();
		v=null;
		return tmpRet;
	}
	
	public static Vector<location> getItemsUserHasTokenFor(int user_id, String token)
	{
		return getForCriteria(location.class, cRecSource,
				"location_id in (select secured_obj_id from vObjectUsers where user_id="+user_id+" AND secured_obj_type=" + 32784 + " AND Token=?)", 
				"location_name", new Object[]{token});
	}
	
	/** All locations that have the view calendar flag set.
	 * @return Vector of location objects sorted by location_name
     * @see location.location_name
	 */
	public static Vector getItemsUserCanViewCalendarFor(int user_profile_id)
	{
		Vector v = getItems();
		Vector vRet = new Vector(v.size());
		location l;
		for (int i=0; i<v.size(); i++)
		{
			l = (location)v.get(i);
			if (l.isFlagSet(FLAG_VIEWCALENDAR))
				vRet.add(l);
		}
		return vRet;
	}
	
	/**
	 * @see WebBizObj.getRecSource()
	 */
	public String getRecSource()
	{
		return cRecSource;
	}
	/**
	 * @see WebBizObj.getMetaData()
	 */
	public ResultSetMetaData getMetaData()
	{	
		return rsmd;
	}
	
	@Override public boolean update() throws SQLException{
		if(parent_location!=null){
			if(parent_location==location_id){
				parent_location=null;
			} else { // check for cycles
				try{
					checkCircularReferences();
				} catch (CircularReferenceException cre){
					throw new SQLException("Circular Reference Detected. Referencing ID="+cre.getReferencingID(), cre);
				}
			}
		}
		updateGeoCodeData();
		return super.update();
	}
	
	public boolean updateGeoCodeData(GeoCodingProvider... coder){
		boolean checked=false;
		GeoCodingProvider g = null;
		if(coder.length==1) g=coder[0];
		if((latitude==null || longitude==null) && !isFlagSet(FLAG_VERIFIED) && location_address!=null){
			// try to find lat/long
			if(g==null){
				g = WebApp.getGeoCodingProvider();
				if(g==null) return false;
			}
			try {
				GeoCodingOperationResult results = g.geoCodeAddress(location_address);
				if(results.wasSuccess() && results.getResultCount()==1){
					GeoPoint p = results.getResult(0);
					latitude = new Double(p.getLatitude());
					longitude = new Double(p.getLongitude());
					flags |= FLAG_VERIFIED; // populated. will not check for coordinates again
				}
				checked=true;
			} catch (IOException e) {
				WebApp.log("Getting location geoCode data.", e);
			}
		}
		return checked;
	}
	
	/** What is the primary key?
	 * @see com.MilaTor.db.BaseDBObject#getKeys()
	 */
	public String[] getKeys()
	{
		return aKeys;
	}
	
	
	public String getSelfReferencingField(){
		return "parent_location";
	}
	
	/**
  	 * @see com.MilaTor.db.BaseDBObject#isKeyAutoIncrement()
	 */
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
	/**
	 * @see WebBizObj.updateOnInsDestination()
	 */
	public boolean updateOnInsDestination()
	{
		return true;
	}
}
