package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.milator.cdaily.support.WebApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class UserMetaData extends WebBizObj
{
	// these are the meta data types that can be used	
	public static enum MetaDataType { UNUSED, PREFERENCE, TOUR };
	
	// standard fields
	public int user_id;
	public int meta_type;
	public String metakey;
	public java.sql.Timestamp last_update;
	public byte[] meta_content;

	// standard internal constants
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "usermetadata";
	private static ResultSetMetaData	rsmd	= null;

	private static final String[] aKeys =
	{ "user_id", "meta_type", "metakey" };


	static
	{
		rsmd = readMetaData(UserMetaData.class, cRecSource);
		// when you added columns to the database, they will be defined in upper case
		// in the databas metadata. This property in my base object forces the metadata
		// to have them lower case so they will match with the resultset.
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}

	public UserMetaData()
	{
	}

	public UserMetaData(java.sql.ResultSet rs)
	{
		super(rs);
	}
	  
	// get the list of preferences for the given user
	public static List<UserMetaData> getEntriesForUser(int user_id)
	{
		return getForCriteria(UserMetaData.class, cRecSource, "user_id=" + user_id, "meta_type,metakey", null);
	} 
	
	// populate the binary content with the object you pass in
	public void serializeContent(Serializable myObj) {
		if (myObj == null) {			
			meta_content = null;
		} else {
		    try {
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	ObjectOutputStream oos = new ObjectOutputStream(stream);
		    	oos.writeObject(myObj);
		    	oos.close();
		    	stream.flush();
		    	meta_content = stream.toByteArray();
		    } catch (IOException e) {
		      e.printStackTrace(System.err);
		      meta_content = null;
		    }
		}
	} // end serializeContent
	
	// retrieve the object passed in
	@SuppressWarnings("unchecked")
	public <T> T deserializeContent() {
		if (meta_content == null) {
			return null;
		}
		Object result = null;
	    try {
	    	ByteArrayInputStream bais = new ByteArrayInputStream(meta_content);
	    	ObjectInputStream oos = new ObjectInputStream(bais);	    		    	
	    	result = oos.readObject();
	    	oos.close();
	    	bais.close();
	    } catch (IOException e) {
	      e.printStackTrace(System.err);
	    } catch (ClassNotFoundException e) {
	    	e.printStackTrace(System.err);
	    }
	    return (T)result;
	} // end deserializeContent
	
	// for given user and MetaDataType and key, get the appropriate content object
	@SuppressWarnings("unchecked")
	public static <T> T getEntryContentObject(int user_id, MetaDataType type, String key)
	{
		UserMetaData theEntry = getEntry(user_id, type, key);
		Object result = null;
		if (theEntry.meta_content != null) {
			try {
				result = theEntry.deserializeContent();
			} catch (Exception e) {
				System.err.println(e.toString());
			}			
		}
		return (T)result;
	} // end getEntryContentObject
	
	public static void setEntryContent(int user_id, MetaDataType type, String key, Serializable myObj) {
		UserMetaData theEntry = getEntry(user_id, type, key);
		theEntry.serializeContent(myObj);
		try {
			theEntry.update();
		} catch (SQLException e) {
			WebApp.log("Serializing MetaData", e);
		}
	}
	
	public static UserMetaData getEntry(int user_id, MetaDataType type, String key) {
		List<UserMetaData> entries = getForCriteria(UserMetaData.class, cRecSource, "user_id=" + user_id + " AND meta_type=" + type.ordinal() + " AND metakey=?", null, new Object[]{key});
		UserMetaData result;		
		if (entries.isEmpty()) {
			result = new UserMetaData();
			result.user_id = user_id;
			result.meta_type = type.ordinal();
			result.metakey = key;
		} else {
			result = entries.get(0);
		}
		return result;
	}

	@Override
	public boolean update() throws SQLException
	{
		last_update = new java.sql.Timestamp(System.currentTimeMillis());
		super.update();
		return true;
	}

	public String getRecSource()
	{
		return cRecSource;
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	}

	@Override
	public String[] getKeys()
	{
		return aKeys;
	}

	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
