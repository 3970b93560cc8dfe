/*
 * Maps rows of the vCandidateTokens view to objects and inserts or updates them in the
 * candidatetokens table, keyed by object type id plus token text. Static finders pass a filter, a
 * sort column and any bound values to getForCriteria to load lists of these rows. The class also
 * holds the token name constants and the numeric object type ids. Its lookups turn a type id into
 * a display name or a request key, and turn a request key or plural name into a type id using
 * sorted arrays and binary search. Column metadata is read once, when the class loads.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class candidatetokens extends WebBizObj
{
    public int object_type_id;
    public int instance;
    public String token;
    public int sort_order;
    public int type_sort_order;
    public int creator_default;
    public int is_default;
    public int token_sort_order;
    public String type_name;

    /**
     * Key values come from the caller and are never generated; object_type_id and token together
     * (aKeys) identify a row.
     */
    private static final boolean bKeyIsAutoIncrement = false;
    /**
     * Reads come from this view, while inserts go to cInsertDest through getInsertDestination.
     */
    private static final String cRecSource = "vCandidateTokens";
    private static final String cInsertDest = "candidatetokens";
    /**
     * Shared by every instance; the static block below fills it once, and getMetaData returns it.
     */
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = { "object_type_id", "token" };


    /**
     * Every token name below is this prefix plus a suffix, so TOKEN_ADD is "tok_Add" and
     * TOKEN_CUSTOM_FIELDS is "tok_CustomFieldDef".
     */
    private static final String TOKEN_PREFIX = "tok_";
    public static final String TOKEN_ADD = TOKEN_PREFIX + "Add";
    public static final String TOKEN_ADD_OTHERS_FILT = TOKEN_PREFIX + "AddOthersFilt";
    public static final String TOKEN_ADD_OTHERS_REM = TOKEN_PREFIX + "AddOthersRem";
    public static final String TOKEN_APPROVE = TOKEN_PREFIX + "Approve";
    public static final String TOKEN_ASSIGN_ITEM_STYLE = TOKEN_PREFIX + "AssignItemStyle";
    public static final String TOKEN_BULK_EXCEPTION = TOKEN_PREFIX + "BulkException";
    public static final String TOKEN_CREATE_REMINDERS = TOKEN_PREFIX + "CreateReminders";
    public static final String TOKEN_CUSTOM_FIELDS = TOKEN_PREFIX + "CustomFieldDef";
    public static final String TOKEN_DEFAULT_APPROVED = TOKEN_PREFIX + "DefaultApproved";
    public static final String TOKEN_DELETE = TOKEN_PREFIX + "Delete";
    public static final String TOKEN_EDIT = TOKEN_PREFIX + "Edit";
    public static final String TOKEN_EDIT_CONFIG = TOKEN_PREFIX + "EditConfig";
    public static final String TOKEN_EDIT_OTHERS_ITEMS = TOKEN_PREFIX + "EditOthersItems";
    public static final String TOKEN_EDIT_PREFS = TOKEN_PREFIX + "EditPrefs";
    public static final String TOKEN_FILE_TRANSFER = TOKEN_PREFIX + "FileTransfer";
    public static final String TOKEN_INCLUDE = TOKEN_PREFIX + "Include";
    public static final String TOKEN_MAIL_ON_ADD = TOKEN_PREFIX + "MailOnAdd";
    public static final String TOKEN_MAIL_ON_EDIT = TOKEN_PREFIX + "MailOnEdit";
    public static final String TOKEN_MANAGE_ITEM_STYLES = TOKEN_PREFIX + "ManageItemStyles";
    public static final String TOKEN_MANAGE_REMINDERS = TOKEN_PREFIX + "ManageReminders";
    public static final String TOKEN_MANAGE_SECURITY = TOKEN_PREFIX + "ManageSecurity";
    public static final String TOKEN_OWN_APPROVED = TOKEN_PREFIX + "OwnApproved";
    public static final String TOKEN_PERMISSION_FIXUP = TOKEN_PREFIX + "PermissionFixup";
    public static final String TOKEN_PURGE_DB = TOKEN_PREFIX + "PurgeDB";
    public static final String TOKEN_REVOKE_ON_EDIT = TOKEN_PREFIX + "RevokeOnEdit";
    public static final String TOKEN_USE = TOKEN_PREFIX + "Use";
    public static final String TOKEN_VIEW = TOKEN_PREFIX + "View";


    /**
     * Returned by the lookups below when a key or plural name is not recognised.
     */
    public static final int TYPE_ID_NA = -1;
    public static final String TYPE_CALENDAR = "Calendar";
    /**
     * Base id 32*1024 = 32768; the other type ids are fixed offsets from it, so
     * TYPE_ID_RESOURCETYPE is 32770 and TYPE_ID_ITEMSTYLE is 32786. The ids must stay distinct,
     * because getTypeName uses them as switch cases.
     */
    public static final int TYPE_ID_CALENDAR = 32*1024;
    public static final String TYPE_CALITEMTYPES = "CalItemTypes";
    public static final int TYPE_ID_CALITEMTYPES = TYPE_ID_CALENDAR + 4;
    public static final String TYPE_GROUPS = "Groups";
    public static final int TYPE_ID_GROUPS = TYPE_ID_CALENDAR + 6;
    public static final String TYPE_RESOURCES = "Resources";
    public static final int TYPE_ID_RESOURCES = TYPE_ID_CALENDAR + 3;
    public static final String TYPE_RESOURCETYPE = "ResourceType";
    public static final int TYPE_ID_RESOURCETYPE = TYPE_ID_CALENDAR + 2;
    public static final String TYPE_SYSTEM = "System";
    public static final int TYPE_ID_SYSTEM = TYPE_ID_CALENDAR + 7;
    public static final String TYPE_USERS = "Users";
    public static final int TYPE_ID_USERS = TYPE_ID_CALENDAR + 5;
    public static final int TYPE_ID_RESOURCEGROUP = TYPE_ID_CALENDAR + 8;
    public static final int TYPE_ID_NOTIFICATIONFILTER = TYPE_ID_CALENDAR + 10;
    public static final int TYPE_ID_NOTIFICATIONUSER = TYPE_ID_CALENDAR + 11;
    public static final int TYPE_ID_REMINDER = TYPE_ID_CALENDAR + 9;
    public static final int TYPE_ID_CALITEM = TYPE_ID_CALENDAR + 12;
    public static final int TYPE_ID_SMSMSG = TYPE_ID_CALENDAR + 13;
    public static final int TYPE_ID_EMAILMSG = TYPE_ID_CALENDAR + 14;
    public static final int TYPE_ID_MEDIAACCT = TYPE_ID_CALENDAR + 15;
    public static final int TYPE_ID_LOCATION = TYPE_ID_CALENDAR + 16;
    public static final int TYPE_ID_MEDIAPOST = TYPE_ID_CALENDAR + 17;
    public static final int TYPE_ID_ITEMSTYLE = TYPE_ID_CALENDAR + 18;

    public static final int OBJECT_ID_NA = -1;

    public static final int DEFAULT_OFF = 0;
    public static final int DEFAULT_ON = 1;

    public candidatetokens() {}

    public candidatetokens(ResultSet oRS) {
        super(oRS);
    }

    public String getRecSource() { return cRecSource; }

    // Methods

    public static Vector getByTypeName(String type_name) {
        // The type name is bound as a parameter rather than pasted into the filter, and rows come
        // back ordered by sort_order.
        String lAND = "type_name=?";
        return getForCriteria(candidatetokens.class, cRecSource, lAND, "sort_order", new Object[ ]{ type_name });
    }

    public static Vector getByObjTypeId(int object_type_id) {
        // The int is concatenated straight into the filter, and only rows with instance=1 match,
        // whereas getAppLevelCandidates takes instance=0.
        String lAND = "object_type_id=" + Integer.toString(object_type_id) + " AND instance=1";
        return getForCriteria(candidatetokens.class, cRecSource, lAND, "sort_order",
            null);
    }

    /**
     * Gives a singular display name that can differ from the TYPE_* string constants:
     * TYPE_ID_USERS gives "User" while TYPE_USERS is "Users". Ids with no case, such as
     * TYPE_ID_NA, TYPE_ID_SMSMSG and TYPE_ID_EMAILMSG, keep the default "Unknown".
     */
    public static String getTypeName(int object_typeid) {
        String type_name = "Unknown";
        switch (object_typeid) {
        
            case TYPE_ID_ITEMSTYLE:
                type_name = "EventStyle";
                break;
            case TYPE_ID_LOCATION:
                type_name = "Location";
                break;
            case TYPE_ID_MEDIAPOST:
                type_name = "SocialMediaPost";
                break;
            case TYPE_ID_CALENDAR:
                type_name = "Calendar";
                break;
            case TYPE_ID_CALITEM:
                type_name = "Event";
                break;
            case TYPE_ID_CALITEMTYPES:
                type_name = "ItemType";
                break;
            case TYPE_ID_MEDIAACCT:
                type_name = "SocialMediaAccount";
                break;
            case TYPE_ID_RESOURCETYPE:
                type_name = "ResourceType";
                break;
            case TYPE_ID_RESOURCES:
                type_name = "Resource";
                break;
            case TYPE_ID_USERS:
                type_name = "User";
                break;
            case TYPE_ID_GROUPS:
                type_name = "Group";
                break;
            case TYPE_ID_SYSTEM:
                type_name = "System";
                break;
            case TYPE_ID_REMINDER:
                type_name = "Reminder";
                break;
            case TYPE_ID_NOTIFICATIONUSER:
                type_name = "NotificationUser";
                break;
            case TYPE_ID_NOTIFICATIONFILTER:
                type_name = "NotificationFilter";
                break;
            case TYPE_ID_RESOURCEGROUP:
                type_name = "ResourceGroup";
                break;
        }
        return type_name;
    }
    

    /**
     * Maps a list parameter name to a type id; a null argument throws NullPointerException at
     * toLowerCase, unlike getTypeID.
     */
    public static int getTypeIDForPlural(String plural)
    {
    
        // must stay sorted for the binary search below
        String plurals[] = { "calendar_ids", "calendars", "item_type_ids", "item_types", "location_ids", "locations", "resource_ids", "resource_type_ids",
                "resource_types", "resources", "style_ids"
        };
        // Parallel to plurals: the id at each index belongs to the name at the same index, so the
        // two arrays must be edited together.
        int typecodes[] = { TYPE_ID_CALENDAR, TYPE_ID_CALENDAR, TYPE_ID_CALITEMTYPES, TYPE_ID_CALITEMTYPES, TYPE_ID_LOCATION, TYPE_ID_LOCATION, TYPE_ID_RESOURCES,
                TYPE_ID_RESOURCETYPE, TYPE_ID_RESOURCETYPE, TYPE_ID_RESOURCES, TYPE_ID_ITEMSTYLE
        };

        plural = plural.toLowerCase().trim();
        // Text from the first '=' onward is dropped, but only when '=' is not the first character.
        // For example, " Resources=5" becomes "resources", which is found at index 9 and gives
        // TYPE_ID_RESOURCES (32771).
        if (plural.indexOf('=') > 0)
            plural = plural.substring(0, plural.indexOf('='));
        // binarySearch returns a negative value on a miss, and that maps to TYPE_ID_NA.
        int idx = Arrays.binarySearch(plurals, plural);
        if (idx >= 0)
            return typecodes[idx];
        else
            return TYPE_ID_NA;
    }

    /**
     * Request key names, kept in ascending order for the binary search in getTypeID. _aTypeIDS
     * holds the matching id at the same index, and getTypeKeyFieldName reads the pair in reverse.
     */
    private static String[] _aTypes = { "account_id", "cal_item_id", "calendar_id", "filter_id", "group_id", "item_type_id", "location_id", "mediapost_id",
            "n_user_id", "resource_id", "resource_type_id", "resourcegroup_id", "style_id", "user_id"
    };
    private static int[] _aTypeIDS = { TYPE_ID_MEDIAACCT, TYPE_ID_CALITEM, TYPE_ID_CALENDAR, TYPE_ID_NOTIFICATIONFILTER, TYPE_ID_GROUPS, TYPE_ID_CALITEMTYPES,
            TYPE_ID_LOCATION, TYPE_ID_MEDIAPOST, TYPE_ID_NOTIFICATIONUSER, TYPE_ID_RESOURCES, TYPE_ID_RESOURCETYPE, TYPE_ID_RESOURCEGROUP, TYPE_ID_ITEMSTYLE,
            TYPE_ID_USERS
    };

    /**
     * Uses the same trimming and '=' cut as getTypeIDForPlural, but null returns TYPE_ID_NA. For
     * example, "Item_Type_ID=12" becomes "item_type_id", found at index 5, giving
     * TYPE_ID_CALITEMTYPES (32772).
     */
    static public int getTypeID(String sKey) {
        
        if (sKey == null)
            return TYPE_ID_NA;
        sKey = sKey.toLowerCase().trim();
        if (sKey.indexOf('=') > 0)
            sKey = sKey.substring(0, sKey.indexOf('='));

        int idx = Arrays.binarySearch(_aTypes, sKey);
        if (idx >= 0)
            return _aTypeIDS[idx];
        else
            return TYPE_ID_NA;
    }

    /**
     * Linear reverse lookup over the same two arrays; ids with no key name, such as
     * TYPE_ID_SYSTEM, return null.
     */
    public static String getTypeKeyFieldName(int typeid) {
        for (int i = 0; i < _aTypeIDS.length; i++) {
            if (_aTypeIDS[i] == typeid)
                return _aTypes[i];
        }
        return null;
    }

    public static boolean doesTokenExistForType(int iObjectTypeID, String targToken) {
    
        // Each call queries all instance=1 tokens for the type and compares them one by one with
        // equals, so the match is case-sensitive.
        Vector vData = candidatetokens.getByObjTypeId(iObjectTypeID);
        Iterator itr = vData.iterator();
        while (itr.hasNext()) {
            candidatetokens nextToken = (candidatetokens) itr.next();
            if (nextToken.token.equals(targToken))
                return true;
        }
        return false;
    }

    public static Vector getAppLevelCandidates() {
        // Application-level rows are those with instance=0, sorted by type order and then by token
        // order.
        String lAND = "instance=0";
        return getForCriteria(candidatetokens.class, cRecSource, lAND, "type_sort_order,sort_order",
            null);
    }

    public static Vector getItems() {
        // No filter, so every row of the view is returned, ordered by type_name.
        return getForCriteria(candidatetokens.class, cRecSource, null, "type_name", null);
    }

    // get/set

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    // customized
    
    public String[] getKeys() {
        return aKeys;
    }

    // static initialization

    static {
        // Runs once at class load, before any instance exists. The cast needs readMetaData to
        // return a BaseDBMetaData, or class loading fails.
        rsmd = readMetaData(candidatetokens.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    @Override
    public boolean updateOnInsDestination() {
        return true;
    }

    @Override
    public String getInsertDestination() {
        return cInsertDest;
    }

    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }

}
