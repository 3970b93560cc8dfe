package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public class CalImportLinks extends WebBizObj {

	//--------- Database Fields
    public int callink_id;
    public int calendar_id;
    public int refresh_interval;
	public int enabled;
	public Timestamp last_executed;
    public String settings;
	public String last_messages;

    //---------- Database Field Information

	/**
	 * The properties equivalent of the setting field. Since it is expected that the setting field will need to be checked in the business layer, this is how you should access the data.
	 */
	private Properties pSettings;
	/** if it's disabled, it can't be processed even if time has expired */
	public static final int LINK_DISABLED = 0;
	/** if it's enabled then it can be processed. */
	public static final int LINK_ENABLED = 1;
    /**
     * Default interval, in minutes, at which an enabled Link is run.
     */
    public static final int DEFAULT_REFRESH_INTERVAL = 60*24;
	
    private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "calimportlinks";
	private static ResultSetMetaData rsmd = null;
	private static final String [] aKeys = { "callink_id" };
	// static constructor
	static {
		rsmd = readMetaData(CalImportLinks.class, cRecSource);
		
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
	
	//------------- Constructors
	public CalImportLinks() {   // Blank object constructor
		super();
	}
	public CalImportLinks(ResultSet rs) {  // constructor to populate data from this ResultSet  // used by getForCriteria
		super(rs);
	}
	public CalImportLinks(int CALLINK_ID) {  // get data from CALLINK_ID
		super(cRecSource, "callink_id=" + CALLINK_ID);
	}
	
    /**
     * Retrieves a Property value from the 'Settings' field of the object.
     *
     * @param Name Name of the property to Retrieve.
     * @param Default Default value that is returned if Name does not exist.
     * @return Property associated with Name, or Default value if Name does not exist.
     */
    public String getSetting(String Name, String Default) {
        return getSettings().getProperty(Name, Default);
    }
    /**
     * Creates and parses a Properties object from the 'Settings' field. If one already
     * exists, it is returned. Do not try to do a CalImportLinks.settings.equals().
     *
     * @return Properties object parsed from the 'Settings' field.
     */
    public Properties getSettings() {
        if (pSettings != null)
            return pSettings;
        pSettings = PropertiesUtil.createFromString(settings);
        return pSettings;
    }
    /**
     * Replaces the cached settings with a copy of the given Properties. They are written
     * to the Settings field when the object is saved.
     *
     * @param p Properties object to get settings from.
     */
    public void setSettings(java.util.Properties p) {
        pSettings = new Properties();
        pSettings.putAll(p);
    }
    /**
     * Uses PropertiesUtil.getAsString() to convert the Properties() object to a string.
     */
    private void saveSettings() {
        this.settings = PropertiesUtil.getAsString(pSettings, this.getClass().getName()+".saveSettings()");
    }
    /**
     * Saves the settings field before calling WebBizObj.getObjectDifferences()
     * @param ignore  The list of fields to ignore.
     * @return list of differences.
     */
    public List<String> getObjectDifferences(Set<String> ignore) {
        saveSettings();
        return super.getObjectDifferences(ignore);
    }
    /**
     * Updates the object after making sure it meets required limits.
     * @return Always true.
     * @throws SQLException Database error.
     */
    public boolean update() throws SQLException {
        if (refresh_interval < 60) {
            throw new SQLException("Refresh Interval must not be less than 60 minutes.");
        }
        if (last_messages != null) {
            if (getColumnDisplaySize("last_messages") < last_messages.length()) {
                last_messages = last_messages.substring(0, getColumnDisplaySize("last_messages"));
            }
        }

        // re-enabling a link resets its failure count and last run time
        // so it is tried again.
        try {
            if (enabled == LINK_ENABLED && this.isFieldModified("enabled")) {
                if (pSettings != null && pSettings.containsKey("FailureCount"))
                    pSettings.remove("FailureCount");
                last_executed = new Timestamp(0);
            }
        } catch (ReflectiveOperationException ex) {}

        if (pSettings != null) {
            saveSettings();
        }

        super.update();
        return true;
    }

    /**
     * Gets the CalImportLink for the given calendar that matches the URL specified.
     *
     * @param calendar_id   Calendar containing the link.
     * @param url   The URL that is usually passed to CalImportRemote
     * @return An Object. If the URL doesn't have a entry in the Links object, a new one is created and returned.
     */
    public static CalImportLinks getItemForCalendarURL(int calendar_id, String url) {
        // check to see if it exists.
        Iterator<CalImportLinks> li = getItemsForCalendar(calendar_id).iterator();
        CalImportLinks link;
        String previousURL;
        while (li.hasNext()) {
            link = li.next();
            previousURL = link.getSetting("URL", null);
            if (url.equals(previousURL))
                return link;
        }
        
        // it doesn't exist, so create a new link
        link = new CalImportLinks();
        link.calendar_id = calendar_id;
        link.enabled = CalImportLinks.LINK_ENABLED;
        link.refresh_interval = CalImportLinks.DEFAULT_REFRESH_INTERVAL;

        return link;
    }

    /**
     * Creates an Import Link if one does not exist. If it does exist, the date stamp
     * is updated to now.
     *
     * @param calendarId
     * @param activityLog -- Optional string that is stored in the database for later viewing.
     * @param settings
     */
    public static void createImportLink(int calendarId, Properties settings, String activityLog) {

        CalImportLinks link = getItemForCalendarURL(calendarId, settings.getProperty("URL"));
        link.last_executed = new Timestamp(System.currentTimeMillis());

        if (activityLog != null && activityLog.length() > 1024)
            activityLog = activityLog.substring(0, 1024);

        link.last_messages = activityLog;
        link.setSettings(settings);
        // Just in case the link was sitting there with a disabled status
        link.enabled = CalImportLinks.LINK_ENABLED;

        try {
            link.update();
        } catch (SQLException ex) {
            WebApp.log("Creating CalImportLink", ex);
        }

        // when more than one link exists, ClearCalendarFirst is removed from all of them.

        List<CalImportLinks> lstLinks = getItemsForCalendar(calendarId);
        if (lstLinks.size() > 1) {
            new Logger().logObjectMessage(32768, calendarId, "Removing Clear Calendar First on Import Because Multiple Import Links Exist.");

            Iterator<CalImportLinks> lk = lstLinks.iterator();
            CalImportLinks cLink;
            Properties pLink;
            while (lk.hasNext()) {
                cLink = lk.next();
                pLink = cLink.getSettings();
                if (pLink.containsKey("ClearCalendarFirst")) {
                    pLink.remove("ClearCalendarFirst");
                    try {
                        cLink.update();
                    } catch (SQLException ex) {
                    }
                }
            }
        }
    }
    /**
     * Checks the given properties to make sure there is no reason we cannot use it for a Periodic Import Link.
     * 
     * @param p Property file to check. UserID, ImportType, calendar_id, item_type_id are required settings.
     * @param sb Errors will be written to this and must be initiated prior to calling this routine.
     * @param rb Resource bundle where strings comes from.
     * @throws IllegalArgumentException Missing Paramater or SB not empty.
     * @return TRUE if all is okay, else False if there are errors.
     */
    public static boolean checkPropertiesForUsability (java.util.Properties p, StringBuffer sb, ResourceBundle rb) {
        if (p == null || sb == null || rb == null)
            throw new IllegalArgumentException();
        if (sb.length() > 0)
            throw new IllegalArgumentException ("You can't have any data in the messages StringBuffer() for checkPropertiesForUsability()!");
        final String UId = p.getProperty("UserID");
        final String cId = p.getProperty("calendar_id");
        final String iType = p.getProperty("ImportType");
        final String tId = p.getProperty("item_type_id");
        final String itemguid = p.getProperty("itemguid");
        final String url = p.getProperty("URL");
        if (UId == null)
            sb.append(rb.getString("InvalidUserAccount")).append("\n\n");
        if (iType == null)
            sb.append("No Import Type was Specified! Check for coding error.").append("\n\n");
        if (cId == null)
            sb.append("No calendar was specified. Check for coding error!").append("\n\n");
        if (tId == null)
            sb.append("No Item Type was specified. Check for coding error!").append("\n\n");
        if (!"iCal".equals(iType) && p.getProperty("field_itemguid") == null && !"1".equals(p.getProperty("ClearCalendarFirst")) && itemguid == null)
            sb.append(rb.getString("PeriodicRequiresGUID")).append("\n\n");
        if (UId != null && cId != null)
            if (!new User(Integer.parseInt(UId)).checkSecurity(32768, Integer.parseInt(cId), "tok_Edit")) {
                sb.append(rb.getString("PeriodicRequiresCalendarEdit")).append("\n\n");
            }
        if (StringUtil.isEmpty(url)) {
            sb.append(rb.getString("PeriodicRequiresURL")).append("\n\n");
        }
        if (sb.length() != 0) {
          	sb.append(rb.getString("PeriodicNotCreated")).append("\n\n");
        }
        
        return (sb.length() == 0);
    }
    
	// the ordering ensures that at least one enabled will be returned first.
    // custom calls
    public static List<CalImportLinks> getItemsForCalendar(int calendar_id) {
        return getForCriteria(CalImportLinks.class, cRecSource, "calendar_id=" + calendar_id, "enabled desc,callink_id",null);
    }

    public static Vector getItems() {
        return getForCriteria(CalImportLinks.class, cRecSource, null, null,null);
    }


	// only links with enabled=1, least recently executed first.
	public static Vector getEnabledItems() {
		return getForCriteria(CalImportLinks.class, cRecSource, "enabled=1", "last_executed", null);
	}
	
	public static int delete(int CALLINK_ID) throws SQLException {
		
		return deleteForCriteria(CalImportLinks.class, cRecSource, "callink_id = " + CALLINK_ID, null);

	}
	
	//--------------- OVERRIDES OF STANDARD CALLS---------------
		
	public String getRecSource() { return this.cRecSource; }
	public ResultSetMetaData getMetaData() { return rsmd; }
	public String[] getKeys() { return aKeys; }
	public boolean isKeyAutoIncrement() { return bKeyIsAutoIncrement; }
	public boolean updateOnInsDestination() { return bKeyIsAutoIncrement; }

}
