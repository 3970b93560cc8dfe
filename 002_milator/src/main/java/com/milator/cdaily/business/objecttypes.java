package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.numeric.IntegerKeyObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

/*
	purpose: This is the class that is the interface to the table that defines Object Types.
			It also helps provide reference names for the different
			objects in the application.
 */
public class objecttypes extends WebBizObj implements IntegerKeyObject
{
public int object_type_id;
public String type_name;
public int sort_order;
public String table_name;
public String field_name;

//constants for this class
private static final boolean bKeyIsAutoIncrement=false;
private static final String cRecSource = "objecttypes";

//the two fields below are static and shared by all in this class
private static java.sql.ResultSetMetaData rsmd=null;
private final static String[] aKeys={"object_type_id"};
//the following is where all of the static interfaces reside
static {
	//			this next line gets our data definition from the database.
	rsmd = readMetaData(objecttypes.class,cRecSource);
	// make column names lower case so they are consistent across DBs
	((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
/*
	Default constructor.
*/
public objecttypes(){

	}
/*
	This constructor is called internal to this object, mostly after a query to the DB.
*/
public objecttypes(java.sql.ResultSet rs) {
	super(rs);
	}
/*
	This method returns the Key for this type of item in the DB.
 */
public int getKey() { return this.object_type_id; }
/*
	This method is called when we want a String representation
	of this class. It is used in select elements as the select values
 */
public String toString() 	{
	// We could return this.type_name, however that confuses people with the keys
	// so we call a static method instead
	return candidatetokens.getTypeName(this.object_type_id);
	}
/*
	Create a constructor that will call the super with what we need to get en existing record
 */
public objecttypes(int inObjectType_ID) {
	super(cRecSource,"object_type_id = " + inObjectType_ID);
	}
/*
	This returns the field name to retreive name type fields for the
	different data types in the database
  */
public static String getTypeNameField(int iType){
	// cases are object type ids
	String cTypeNameField=null;
	switch(iType) {
		case 32768:cTypeNameField="name";break;
		case 32770:cTypeNameField="type_description";break;
		case 32771:cTypeNameField="resource_name";break;
		case 32772:cTypeNameField="description";break;
		case 32778:cTypeNameField="filtername";break;
		case 32780:cTypeNameField="description";break;
		case 32777:cTypeNameField="description";break;
		case 32773:cTypeNameField="user_name";break;
		case 32774:cTypeNameField="group_name";break;
		case 32784:cTypeNameField="location_name";break;
	}
	return cTypeNameField;
	}
/*
	This method uses the Object_Type passed in and
	the instance_id to build a description of the object.
	For example, if Object_Type is Calendar (0x8000)
	and the instance_id is 2, then the name of calendar 2
	will be returned.
 */
private static String lookUpItemInstanceDescr(int iObjectType, int iInstance_ID, boolean bPrefixWithObjDesc, ResourceBundle rb){
	String cInstDesc = null;
	// TODO: convert each of the below objects DB queries to a where condition that we load directly in the object
	switch(iObjectType){
		// calendar
		case 32768:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("Calendar") + ": ":"") + (new calendar(iInstance_ID)).name;
			break;
		// resource type
		case 32770:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("ResourceType") + ": ":"") + (new resourcetype(iInstance_ID)).type_description;
			break;
		// resource
		case 32771:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("Resources") + ": ":"") + (new resource(iInstance_ID)).resource_name;
			break;
		// resource group
		case 32776:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("ResourceGroup") + ": ":"") + (new resourcegroup(iInstance_ID)).group_name;
			break;
		// event type
		case 32772:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("CalItemTypes") + ": ":"") + (new calitemtypes(iInstance_ID)).description;
			break;
		// user
		case 32773:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("Users") + ": ":"") + (new User(iInstance_ID)).user_name;
			break;
		// user group
		case 32774:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("UserGroups") + ": ":"") + (new groups(iInstance_ID)).group_name;
			break;
		// location
		case 32784:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("Location") + ": ":"") + (new location(iInstance_ID)).location_name;
			break;
		// social media account
		case 32783:
			cInstDesc = (bPrefixWithObjDesc?rb.getString("SocialMediaAccount") + ": ":"") + (new MediaAccount(iInstance_ID)).account_name;
			break;
		// notification user
		case 32779:
			notificationuser nu = new notificationuser(iInstance_ID);
			if(nu.user_id!=null){
				User user = new User(nu.user_id);
				cInstDesc = (bPrefixWithObjDesc?rb.getString("NotificationUser") + ": ":"") + user.toString();
			}
			else
				cInstDesc = (bPrefixWithObjDesc?rb.getString("NotificationUser") + ": ":"") + nu.email_address;
			break;
		}

	return cInstDesc;
	}

public static String getInstanceItemDescr(int iObjectType, int iInstance_ID)
	{ return lookUpItemInstanceDescr(iObjectType,iInstance_ID,false,null);}
public static String getInstanceItemDescr(int iObjectType, int iInstance_ID, boolean bPrefix, ResourceBundle wrb)
	{ return lookUpItemInstanceDescr(iObjectType,iInstance_ID,bPrefix,wrb);}

public static objecttypes getByTypeName(String inTypeName) {
	// WARNING: this could become a real issue if object names change along with DB upgrades
	Vector vObj = getForCriteria(objecttypes.class,cRecSource,"type_name=?",null,new Object[]{inTypeName});
	objecttypes oot = null;
	if(vObj.size() == 1)
		oot = (objecttypes)vObj.elementAt(0);
	return oot;
	}
public static objecttypes getByFieldName(String inFieldName) {
	// WARNING: this could become a real issue if object names change along with DB upgrades
	Vector vObj = getForCriteria(objecttypes.class,cRecSource,"field_name=?",null,new Object[]{inFieldName});
	objecttypes oot = null;
	if(vObj.size() == 1)
		oot = (objecttypes)vObj.elementAt(0);
	return oot;
	}

/* This method takes a Object Type ID and returns that objecttype.
	If no match is found, or error is found, a null is returnd.
 */
public static objecttypes getByTypeID(int iObjectType_ID) {
	Vector vObj = getForCriteria(objecttypes.class,cRecSource,"object_type_id=" + iObjectType_ID,null,null);
	if(vObj.size() == 1)
		return (objecttypes)vObj.elementAt(0);
	else {
		return null;
		}
	}
/*
	This returns a list of the objects requested. They are returned in sort order
	per their respective sort_order column.
  */
public static Vector getItems()
	{ return getForCriteria(objecttypes.class,cRecSource,null,"sort_order",null); }
/*
	This static method will delete the value specified.
	It will then return the number of items deleted.
 */
public static int delete(int inObject_Type_ID) throws SQLException
	{ return deleteForCriteria(objecttypes.class,cRecSource,"object_type_id = " + inObject_Type_ID,null); }
/////////////////////////////////////////////////////////////
// these may be optimized somewhere else but most all will followe the below
/////////////////////////////////////////////////////////////
public String getRecSource(){ return cRecSource; }
public ResultSetMetaData getMetaData(){ return rsmd; }
public String[] getKeys(){return aKeys;}
public boolean isKeyAutoIncrement(){ return bKeyIsAutoIncrement; }
}
