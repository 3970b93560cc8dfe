package com.milator.cdaily.business;

import com.MilaTor.DescribedObject;
import com.MilaTor.annotation.BitmaskProperty;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.SpamSafetyChecker;
import com.milator.cdaily.support.TourHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.security.AuthProviderBCrypt;
import com.milator.cdaily.support.security.AuthProviderDefault;
import com.milator.cdaily.support.security.AuthProviderMD5;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.concurrent.Mutex;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;

public class User extends WebBizObj implements IntegerKeyObject,
		DescribedObject {
	private static final String cRecSource = "users";

	public int user_id;
	public int enabled; // 0=disabled, 1=enabled
	public String user_name;
	public String password;
	public String full_name;
	public String email_address;
	public Timestamp last_signin;
	public String last_ip_address;
	public String last_browser;

	/**
	 * This preference flag is used to control user preferences.
	 */
	@BitmaskProperty
	public int prefs_flag;
	public Integer default_calendar;
	public int grlogrem; // Grace Logins Remaining
	public String tz_string; // Time Zone String
	public String locales;
	/**
	 * (Bad) Login count.
	 * 
	 * <p>
	 * The number of incorrect passwords that have been tried by the end user.
	 * </p>
	 */

	public int blogincount;

	/**
	 * The date/time the last bad login occurred.
	 */
	public Timestamp lastblogin;

	/**
	 * The date that the password was last changed.
	 */
	public Timestamp pwchangedate;

	/**
	 * A list of previous used password strings separated by '\n' characters.
	 */
	public String pwhistory;

	/**
	 * A place to store user preference information that is marshaled into a
	 * string form using
	 * {@link PropertiesUtil#getAsString(java.util.Properties, String)}.
	 */
	public String user_prefs; // this is one big string of preferences.

	/**
	 * User preference for planner start time (HHMM) (null = not set)
	 */
	public String plannerstart;
	public String plannerend;
	public String sms_number;

	private Object[] previousIPAndTime;
	private Properties propPrefs;

	private Vector vAppSecurity;
	private Vector vInstanceSecurity;

	private static final boolean bKeyIsAutoIncrement = true;

	private static ResultSetMetaData rsmd = null;

	private final static String[] aKeys = { "user_id" };

	private final static Mutex<Integer> mutex = new Mutex<Integer>();

	public static final int ACCT_DISABLED = 0;
	public static final int ACCT_ENABLED = 1;

	/**
	 * Unused Bit
	 */
	public static final int PREF_UNUSED = 0x0001;

	/**
	 * Save Verbose Messages after a save is performed in the calendar.
	 */
	public static final int PREF_VERBOSE_SAVE_MSGS = 0x0002;
	public static final int PREF_SHOW_LASTLOGIN = 0x0004;
	public static final int PREF_SUPPRESS_EMPTY_APPROVALS = 0x0010;
	public static final int PREF_SUPPRESS_APPROVAL_REQUESTS = 0x0020;
	public static final int PREF_SHOWSTOP_ON = 0x0040;
	public static final int PREF_SHOWRESOURCES_ON = 0x0080;
	public static final int PREF_SHOWCAL = 0x0100;
	public static final int PREF_SHOWWEEK = 0x0200;
	public static final int PREF_SHOWDAY = 0x0400;
	public static final int PREF_SHOWLIST = 0x0800;
	public static final int PREF_SHOWYEAR = 0x1000;
	public static final int PREF_SHOWMOBILE = PREF_SHOWCAL | 0x1000;
	public static final int PREF_SHOWPLANNER = 0x1200;
	public static final int PREF_SHOWMASK = PREF_SHOWCAL | PREF_SHOWWEEK
			| PREF_SHOWDAY | PREF_SHOWLIST | PREF_SHOWPLANNER | PREF_SHOWMOBILE | PREF_SHOWYEAR;
	
	public static final int PREF_508MENU = 0x2000;

	/**
	 * Enable Smart Return Button
	 */
	public static final int PREF_SMARTRETURN = 0x4000;

	/**
	 * A bitmask indicating the next section of flags are used to control
	 * in-line expansion settings.
	 */
	public static final int PREF_VIEWITEM_IL = 0x8000;
	public static final int PREF_VIEWWEEK_IL = 0x10000;
	public static final int PREF_SEARCHRESCAL = 0x20000;

	public static final int PREF_SAVECOMMENTS = 0x40000;
	public static final int PREF_SHOWTYPEFILTER = 0x80000;

	/**
	 * A list of all the bits in the prefs_flag field that are used to show
	 * different views in the calendar application.
	 */
	public static final int[] PREF_SHOWBITS = { PREF_SHOWCAL, PREF_SHOWWEEK,
			PREF_SHOWDAY, PREF_SHOWPLANNER, PREF_SHOWMOBILE, PREF_SHOWYEAR, PREF_SHOWLIST };

	/**
	 * The Labels associated with the various Setting bits. The order that this
	 * array is in matches the order of flags in the PREF_SHOWBITS array.
	 */
	public static final String[] SHOW_LABELS = { "MonthView", "WeekView",
			"DayView", "PlannerView", "MobileViewer", "YearView",
			"ListEvents" };

	/**
	 * The default preference flag settings.
	 */

	public static final int PREF_DEFAULTS = PREF_VERBOSE_SAVE_MSGS
			| PREF_SHOW_LASTLOGIN | PREF_SUPPRESS_EMPTY_APPROVALS
			| PREF_SUPPRESS_APPROVAL_REQUESTS | PREF_SHOWCAL | PREF_SMARTRETURN;

	/**
	 * The mask of bits that are defined in the prefs_flags that are used
	 * specifically for storing User Interface preferences.
	 */
	public static final int PREF_MASK = 0xFFFFF;

	/**
	 * An array that contains all the Preferences bits. Used to loop over
	 * various settings.
	 * 
	 * Note: this array is intimately tied to the PreferenceLabels array.
	 */

	public final static int[] PreferenceFlags = { PREF_VERBOSE_SAVE_MSGS,
			PREF_SAVECOMMENTS, PREF_SMARTRETURN,
			PREF_VIEWWEEK_IL, PREF_SEARCHRESCAL, PREF_SHOW_LASTLOGIN,
			PREF_SUPPRESS_EMPTY_APPROVALS, PREF_SUPPRESS_APPROVAL_REQUESTS,
			PREF_SHOWSTOP_ON, PREF_SHOWRESOURCES_ON, PREF_SHOWTYPEFILTER,
			PREF_508MENU };

	/**
	 * A list the same length as the PreferenceFlags array, defining the
	 * labels of the description that go with the Flags.
	 */
	public final static String[] PreferenceLabels = { "VerboseSave",
			"EnableSaveComments", "SmartReturn", "ViewWeekListInLine",
			"SearchResInCal", "ShowLastLogin", "SuppressEmptyApprMsgs",
			"SuppressApprRequests", "ShowStop", "ShowResources",
			"ShowTypesFilter", "Section508Menu"

	};

	public User() {
	};

	public User(ResultSet rs) {
		super(rs);

	}

	public User(int id) {
		super(cRecSource, "user_id = " + id);
	}

	public void saveLastSignin() {
		if (last_signin == null || previousIPAndTime != null)
			return;

		Timestamp tsCopy = new Timestamp(last_signin.getTime());
		previousIPAndTime = new Object[] { tsCopy, last_ip_address };

	}

	/**
	 * Setup the last browser/IP. In addition this method will update the
	 * last_signin timestamp with the current time. When changes are made to the
	 * User record, the previous IP/Traversal time will always be returned (if
	 * it is known) using the *getPreviousSignin()* method call. If the last
	 * traversal time is null, the IP and Traveral time returned by the method
	 * call will be null.
	 * <P>
	 * After signing in, this method should be called in order to keep the DB
	 * record as up to date as possible.
	 * 
	 * @param browser
	 *            The one value to store. If the size of this value exceeds the
	 *            database limit, the data is truncated. Ignored if null is sent
	 *            as the value
	 * @param ip
	 *            The one value to store. If the size of this value exceeds the
	 *            database limit, the data is truncated.
	 * @throws SQLException
	 */
	public boolean setLastBrowserAndIP(String browser, String ip)
			throws SQLException {
		// log the signin information.

		ResourceBundle rb = ResourceBundle
				.getBundle("captions", Locale.getDefault());

		MessageFormat mf = new MessageFormat(rb.getString("LoginFrom"));

		Logger logger = new Logger(this, rb);
		logger.logObjectMessage(this,
				mf.format(new Object[] { ip, browser }, new StringBuffer(),
						null).toString());

		long oldSignin = last_signin == null ? 0 : last_signin.getTime();

		saveLastSignin();

		if (ip != null && ip.length() > this.getColumnDisplaySize("last_ip_address")) {
			ip = ip.substring(0, this.getColumnDisplaySize("last_ip_address"));
		}
		this.last_ip_address = ip;
		if (browser != null) {
			if (browser.length() > this.getColumnDisplaySize("last_browser")) {
				browser = browser.substring(0,
						this.getColumnDisplaySize("last_browser"));
			}
			this.last_browser = browser;
		}
		this.last_signin = new Timestamp(System.currentTimeMillis());
		// reset the tour hints after 180 days without a signin
		if ((last_signin.getTime() - oldSignin > (86400000L * 180))) {
			TourHelper.resetHints(this.user_id);
		}
		return update();
	}
	
	public UserMetaData getMetaData(UserMetaData.MetaDataType mdt, String value){
		return UserMetaData.getEntry(this.user_id, mdt, value);
	}

	/**
	 * Set the locales from an enumeration of locales (like is returned from an
	 * HttpServletRequest object). This produces a single space separated
	 * string of the Locale.toString() values.
	 * 
	 * @param e
	 *            The Enumeration returned from
	 *            {@link javax.servlet.ServletRequest#getLocales() } or
	 *            {@link javax.servlet.http.HttpServletRequest#getLocales() }
	 * 
	 */
	public void setLocales(Enumeration e) {
		StringBuffer sb = new StringBuffer(128);
		while (e.hasMoreElements()) {
			Locale l = (Locale) e.nextElement();
			sb.append(l).append(' ');
		}
		locales = sb.toString().trim();
	}

	public Locale getLocale() {
		Locale l = null;
		if (StringUtil.isEmpty(locales)) {
			l = WebApp.getDefaultLocale(null);
		} else {
			String test = locales.split(
					(locales.indexOf(',') >= 0) ? "," : " ")[0].trim();
			String lang = null;
			String country = null;
			lang = test.substring(0, 2);
			if (test.length() == 5) {
				country = test.substring(3);
			}
			if (country == null) {
				l = new Locale(lang);
			} else {
				l = new Locale(lang, country);
			}
		}
		return l;
	}

	/**
	 * Return an array where element 0 is a Timestamp containing the last login
	 * time and element 1 is a String containing the IP address of where the
	 * previous where logged in from. The elements are null if last_signin is
	 * null. To preserve this value, use saveLastSignin().
	 * 
	 * @return
	 */
	public Object[] getPreviousSignin() {
		Object[] result = previousIPAndTime;
		if (result == null) {
			result = new Object[2];
			result[0] = last_signin;
			result[1] = last_ip_address;
		}
		return result;
	}

	public Vector getAppLevelSecurity() {
		if (vAppSecurity == null) {
			vAppSecurity = objectsecurity.getAppLevelByUser(user_id);
		}
		return vAppSecurity; // this vector could be empty if the user has no
								// permissions
	}

	public boolean isEnabled() {
		return enabled == ACCT_ENABLED;
	}

	public Vector getInstanceSecurity() {
		if (vInstanceSecurity == null) {
			vInstanceSecurity = objectsecurity.getInstanceByUser(user_id);
		}
		return vInstanceSecurity; // this vector could be empty if the user has
									// no permissions
	}

	public boolean isAppTokenSet(int secured_obj_type, String token) {
		boolean result = false;
		Enumeration e = getAppLevelSecurity().elements();
		while (e.hasMoreElements()) {
			objectsecurity sec = (objectsecurity) e.nextElement();
			if (sec.secured_obj_type == secured_obj_type
					&& sec.token.equals(token)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Two User objects are equals() iff there user_id properties are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof User))
			return false;
		User temp = (User) o;
		return user_id == temp.user_id;
	}

	/**
	 * The hashcode for this object is and will always be it's id.
	 */
	public int hashCode() {
		return user_id;
	}

	public boolean isTokenSet(int secured_obj_type, int secured_obj_id,
			String token) {
		boolean result = false;
		Enumeration e = getInstanceSecurity().elements();
		while (e.hasMoreElements()) {
			objectsecurity sec = (objectsecurity) e.nextElement();
			if (sec.secured_obj_type == secured_obj_type
					&& sec.secured_obj_id == secured_obj_id
					&& sec.token.equals(token)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void addAppLevelToken(int secured_obj_type, String token)
			throws SQLException {
		if (objectsecurity.getAppToken(user_id, 2,
				secured_obj_type, token) == null) {
			objectsecurity sec = new objectsecurity();
			sec.entity_id = user_id;
			sec.entity_type = 2;
			sec.secured_obj_type = secured_obj_type;
			sec.secured_obj_id = -1;
			sec.token = token;
			sec.update();
			vAppSecurity = null; // re-read for the next call
		}

	}

	public void addInstanceLevelToken(int secured_obj_type, int secured_obj_id,
			String token) throws SQLException {
		SQLException se = null;
		try {
			if (objectsecurity.getToken(user_id, 2,
					secured_obj_id, secured_obj_type, token) == null) {
				objectsecurity sec = new objectsecurity();
				sec.entity_id = user_id;
				sec.entity_type = 2;
				sec.secured_obj_type = secured_obj_type;
				sec.secured_obj_id = secured_obj_id;
				sec.token = token;
				sec.update();
				vInstanceSecurity = null; // re-read for the next call
			}
		} catch (SQLException e) {
			WebApp.log("User.addInstanceLevelToken()!", e);
			se = e;
		}
		if (se != null) {
			throw se;
		}
	}

	public boolean validate(ResourceBundle rb) throws SQLException {
		boolean r = true;
		if (rb == null)
			rb = CalServlet.getResourceBundle(Locale.getDefault());

		try {
			if ((user_id == 0 || isFieldModified("user_name"))
					&& getUserByName(user_name) != null) {
				MessageFormat mf = new MessageFormat(
						rb.getString("Security.UserNotUnique"));
				throw new SQLException(mf.format(new Object[] { user_name },
						new StringBuffer(), null).toString());
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// not a problem.
		}

		try {
			if (email_address != null && isFieldModified("email_address")) {

				if (!MHMail.validateSMTPAddress(email_address)
						|| !MHMail.validateAddressDomain(email_address)) {
					throw new SQLException(
							rb.getString("InvalidEmailAddress"));
				}
				WebApp.getSpamChecker().checkEmailAddressAcceptable(
						email_address);

			}
		} catch (IllegalAccessException | NoSuchFieldException e) {
			/*
			 * not a problem. If this happens, it is because the email_address
			 * field is a select fields AND/OR has not been modified (ie: this
			 * object is not from rs)
			 */
		} catch (SpamSafetyChecker.UnacceptableEmailAddressException e) {
			throw new SQLException(rb.getString("UnacceptableEmailAddress")
					+ " - " + e.toString(), e);
		}

		return r;
	}

	/**
	 * Normalizes the e-mail address and the planner times, validates the
	 * record and saves it. If there is no e-mail address, the user's
	 * notification entries are removed.
	 */
	public boolean update() throws SQLException {

		if (pwchangedate == null) {
			pwchangedate = new Timestamp(System.currentTimeMillis());
		}

		if (email_address == null) {
			// remove any messages that may be in their notification queue.
			notificationuser.deleteUser(user_id);
		} else if (!email_address.equalsIgnoreCase((String) getPreviousValue("email_address"))) {
			// make the e-mail address all lower case.
			email_address = email_address.toLowerCase();
		}

		boolean resetstartend = false;
		// check to see if the planner times are related and if not reset them.
		try {
			Locale loc = getLocale();
			int startTime = TimeUtils.parseTime(plannerstart, loc);
			int endTime = TimeUtils.parseTime(plannerend, loc);
			if (startTime == 2400
					|| (startTime >= endTime)
					|| ((endTime - startTime) / 100 < 4) /* less than 4 hours? */) {
				resetstartend = true; // use the defaults.
			}
		} catch (Exception e) {
			resetstartend = true;
		}

		if (resetstartend) {
			plannerstart = "0800";
			plannerend = "2200";
		}

		return validate(null) && super.update();
	}

	public void removeAppLevelToken(int secured_obj_type, String token)
			throws SQLException {
		objectsecurity sec = objectsecurity.getAppToken(user_id,
				2, secured_obj_type, token);
		if (sec != null) {
			sec.delete();
			vAppSecurity = null;
		}
	}

	public void removeInstanceLevelToken(int secured_obj_type,
			int secured_obj_id, String token) throws SQLException {
		objectsecurity sec = objectsecurity.getToken(user_id,
				2, secured_obj_id, secured_obj_type, token);
		if (sec != null) {
			sec.delete();
			vInstanceSecurity = null;
		}
	}

	/**
	 * Check to see if the user has the specified token for the secured object
	 * type. If secured_obj_id is -1 then the object type level security is
	 * checked. Otherwise, this call checks the specified instance of the
	 * object type for the token value.
	 */
	public boolean checkSecurity(int secured_obj_type, int secured_obj_id,
			String token) {
		return vobjectusers.checkPermission(user_id, secured_obj_type,
				secured_obj_id, token);
	}

	/**
	 * Checks to see if the user is allowed to perform system operations .
	 * 
	 * @param targetToken
	 *            The single token that we are checking for
	 * @return
	 */
	public boolean checkSystemSecurity(String targetToken) {
		return checkSecurity(32775,
				-1, targetToken);
	}

	public boolean getCanAddUsers() {
		return checkSecurity(32773,
				-1, "tok_Add");
	}

	public boolean getCanDeleteUsers() {
		return checkSecurity(32773,
				-1, "tok_Delete");
	}

	public boolean getCanEditUsers() {
		return checkSecurity(32773,
				-1, "tok_Edit");
	}

	public boolean getCanAddCalendars() {
		return checkSecurity(32768,
				-1, "tok_Add");
	}

	/**
	 * Determines if the user account is allowed to modify the system
	 * configuration.
	 * 
	 * @return
	 */
	public boolean getCanEditSysconfig() {
		return checkSystemSecurity("tok_EditConfig");
	}

	public boolean getCanUserPurgeDB() {
		return checkSystemSecurity("tok_PurgeDB");
	}

	/**
	 * Checks to see if the user has permission to Edit the specified calendar.
	 * 
	 * @param calendarId
	 *            The database id of the calendar to check
	 * @return true if the permission tok_Edit is set for the user.
	 */
	public boolean getCanEditCalendar(int calendarId) {
		return checkSecurity(32768, calendarId,
				"tok_Edit");
	}

	public boolean getCanUseCalendar(int calendarId) {
		return checkSecurity(32768, calendarId,
				"tok_Use");
	}

	public boolean getCanEditCalendars() {
		return vobjectusers.checkTokenForAnyInstance(user_id,
				"Calendar", "tok_Edit")
				|| checkSecurity(32768,
						-1, "tok_Add");
	}

	/**
	 * Returns a list of calendars the user should be able to put an item into.
	 * If the calendar_id passed in is non-zero this is where the items will go
	 * by default.
	 * <p>
	 * To determine if this user can add a calendar or user calendars, use
	 * getCanAddCalendars().
	 * </p>
	 * 
	 * @param calendar_id
	 *            The id of a calendar which while the user may in the future
	 *            lose authority to use the calendar, it is currently acceptable
	 *            in the context where this method is being used, that this
	 *            method return the specified calendar. It doesn't have to
	 *            though.
	 * @return A Vector containing calendar objects of calendars that score at
	 *         least tok_use
	 */
	public Vector getCalendarsUserCouldHave(int calendar_id) {
		return calendar.getCalendarsUserCouldHave(calendar_id, user_id);
	}

	/**
	 * Retrives the Users that should be allowed to approve changes to a
	 * calendar.
	 * 
	 * @param calendar_id
	 * @return
	 */
	static Vector getUsersWhoAreCalendarApprovers(int calendar_id) {
		// scarry SQL.
		String where = "user_id in (select user_id from "
				+ "vObjectUsers" + " where secured_obj_id="
				+ calendar_id + " AND secured_obj_type="
				+ 32768 + " and token=?)";

		return getForCriteria(User.class, cRecSource, where, "user_name",
				new Object[] { "tok_Approve" });

	}

	/**
	 * Retrieves all the calendars that this user is assigned to be an approver
	 * for (TOK_APPROVE).
	 * 
	 * @return
	 */
	public Vector getCalendarsApprovesFor() {
		return calendar.getItemsApprovedByUser(user_id);
	}

	/**
	 * Gets items left over on calendar items the user owns that have an
	 * approver and where the item itself is flagged as pending.
	 */
	public Vector getCalItemsPendingApproval() {
		return calitem.getUserItemsPendingApproval(user_id);
	}

	public Vector getUserResourcesPendingApproval() {
		return calitemresource.getItemsPendingApproval(user_id);
	}

	public Vector getUserResourceRequestsPendingApproval() {
		return calitemresource.getItemsRequestedPendingApproval(user_id);
	}

	/**
	 * Gets all the resources this user able to approve reses for and place them
	 * in a Vector. If the user has no rights to any reses, this method returns
	 * an empty Vector.
	 * 
	 */
	public Vector getResourcesUserCanApprove() {
		return resource.getResourceUserApproves(user_id);
	}

	/**
	 * Get all the groups the user is a member of in a Vector. If the user is
	 * not a member of any groups then this vector is empty.
	 * 
	 * @return
	 */
	public Vector<groupusers> getUserGroups() {
		return groupusers.getByUser(user_id);
	}

	/**
	 * Returns the users that are listed as additional recipients (entity type
	 * users) of the specified notification entry.
	 * 
	 * @param user_id
	 *            The user who owns the notification entry.
	 * @param entry_type
	 *            The type of the notification entry.
	 * @param entry_id
	 *            The id of the notification entry.
	 * @return
	 */
	public static Vector getUsersForNotificationEntry(int user_id,
			int entry_type, int entry_id) {
		return getForCriteria(
				User.class,
				cRecSource,
				"user_id in (select entity_id from "
						+ "notification_others" + " where n_user_id="
						+ user_id + " AND type_id=" + entry_type
						+ " AND entry_id=" + entry_id + " and entity_type="
						+ 32773 + ")", "user_name", null);
	}

	/**
	 * Gets all the users who do not have the current calendar in their
	 * user-calendar table.
	 * 
	 * @param calendar_id
	 * @return
	 */
	public static Vector getUsersWhoDontHaveCalendar(int calendar_id) {
		return getForCriteria(User.class, cRecSource,
				"user_id not in (select user_id from caluser where calendar_id="
						+ calendar_id + ")", "user_name", null);
	}

	/**
	 * Creates a drop down box (inside of select tags) containing all the users
	 * that have been configured in the DataSpace.
	 * 
	 * @param selected
	 *            The User ID of the selected item in the onscreen menu (if
	 *            none, pass zero)
	 * @param fieldName
	 *            A name for the select tag used in the drop down (use same
	 *            control name as user_id field should have)
	 * @return a String presenting the drop down box.
	 */
	public static String getUserDropDown(int selected, String fieldName) {
		Vector users = getItems();
		Enumeration e = users.elements();
		StringBuffer returnValue = new StringBuffer(2048);

		returnValue.append("<SELECT NAME=\"").append(fieldName.trim())
				.append("\" ID=\"").append(fieldName.trim()).append("\">\n");

		while (e.hasMoreElements()) {
			User temp = (User) e.nextElement();
			returnValue.append("<OPTION VALUE=\"").append(temp.user_id)
					.append('"');
			if (temp.user_id == selected) {
				returnValue.append(" SELECTED");
			}
			returnValue.append('>').append(CalHelper.htmlEncode(temp.toString())).append('\n');
		}

		returnValue.append("</SELECT>\n");
		return returnValue.toString();
	}

	/**
	 * Returns a List of the enabled user objects that correspond to the user
	 * records with the specified e-mail address.
	 * 
	 * @param address
	 *            The e-mail address to search for.
	 * @return
	 */
	public static List<User> getUsersByEMailAddress(String address) {
		return getForCriteria(User.class, cRecSource,
				"email_address=? and enabled=" + ACCT_ENABLED, null,
				new Object[] { address });
	}

	/**
	 * Returns a user object that corresponds to the user record with the
	 * specified e-mail address. If no user or more than one user is found with
	 * the e-mail address, this method returns null.
	 * 
	 * @param address
	 *            The e-mail address to search for.
	 * @return a User object, null if not exactly one user has the address.
	 */
	public static User getByEMailAddress(String address) {
		Vector v = getForCriteria(
				User.class,
				cRecSource,
				"email_address=?",
				null, new Object[] { address });

		User result = null;
		if (v.size() == 1) {
			result = (User) v.elementAt(0);
		}
		return result;
	}

	/**
	 * Returns a user module if the user_name and pw match a user record for ID
	 * in the database. Returns null if the values do not match any records. If
	 * more than one record is found for this condition, null is returned and a
	 * message is logged.
	 * 
	 * @param userName
	 *            if this is null then null is immediately returned
	 * @param pw
	 * @return
	 */
	public static User checkPassword(String userName, String pw) {

		if (userName == null) {
			return null;
		}
		Vector v = getForCriteria(User.class, cRecSource, "user_name=? and "
				+ "password=?", null,
				new Object[] { userName, pw });

		User result = null;
		if (v.size() == 1) {
			result = (User) v.elementAt(0);
		} else if (!v.isEmpty()) {
			WebApp.log("More than one record returned from checkPassword!");
		}
		return result;
	}

	/**
	 * Retrieve a single user from the database by comparing the value with the
	 * lower case user name. If no record or more than one record is returned,
	 * this method returns null. If the cde is empty this method returns null.
	 * 
	 * @param cde
	 *            a lower case string value containing the user name
	 * @return
	 */
	public static User getUserByNameCI(String cde) {
		DBAdapter dba = WebApp.getDBObject();
		if (StringUtil.isEmpty(cde))
			return null;
		Vector v = getForCriteria(User.class, cRecSource, dba
				.getLowerFunctionName()
				+ "(user_name)=?", null, new Object[] { cde });

		User result = null;
		if (v.size() == 1) {
			result = (User) v.elementAt(0);
		}
		return result;
	}

	/**
	 * Retrieve a single user from the database based on the user name The
	 * parameters passed to this method are CASE <b>SENSITIVE</b>. If no record
	 * or more than one record is returned, this method returns null. If the cde
	 * is empty this method returns null.
	 * 
	 * @param cde
	 * @return
	 */
	public static User getUserByName(String cde) {
		if (StringUtil.isEmpty(cde))
			return null;
		Vector v = getForCriteria(User.class, cRecSource, "user_name=?", null,
				new Object[] { cde });

		User result = null;
		if (v.size() == 1) {
			result = (User) v.elementAt(0);
		}
		return result;
	}

	/**
	 * Retrieve a single user by user name using a case insensitive (ilike)
	 * comparison. If no record or more than one record is returned, this
	 * method returns null.
	 * 
	 * @param cde
	 * @return
	 */
	public static User getUserByNameCaseInsensitive(String cde) {
		if (StringUtil.isEmpty(cde))
			return null;
		// ilike is PostgreSQL's; the lower() of the database compares alike everywhere
		String lower = WebApp.getDBObject().getLowerFunctionName();
		Vector v = getForCriteria(User.class, cRecSource,
				lower + "(user_name)=?", null, new Object[] { cde.toLowerCase(Locale.ENGLISH) });

		User result = null;
		if (v.size() == 1) {
			result = (User) v.elementAt(0);
		}
		return result;
	}

	public static Vector searchByName(String target, String additionalCriteria) {
		target = "%" + target + "%";
		return getForCriteria(User.class, cRecSource, "(user_name LIKE ? OR "
				+ "full_name LIKE ?)"
				+ (additionalCriteria == null ? ""
						: (" AND " + additionalCriteria)), "user_name",
				new Object[] { target, target });
	}

	static Vector getApproversForResource(int resource_id) {

		String where = "user_id in (select user_id from "
				+ "vObjectUsers" + " where secured_obj_id="
				+ resource_id + " AND Secured_Obj_Type="
				+ 32771 + " AND Token=?)";

		return getForCriteria(User.class, cRecSource, where, "full_name",
				new Object[] { "tok_Approve" });
	}

	public static Vector getCandidateApproversForResource(int resource_id) {
		String where = "user_id not in (select user_id from "
				+ "vObjectUsers" + " where secured_obj_id="
				+ resource_id + " AND Secured_Obj_Type="
				+ 32771 + " AND Token=?)";

		return getForCriteria(User.class, cRecSource, where, "full_name",
				new Object[] { "tok_Approve" });
	}

	/**
	 * Return the email address formatted for use in a mail header. This is the
	 * user's display name in quotes followed by the user's email address in
	 * angle brackets.
	 * <p>
	 * If the there is no e-mail record set on the user object then this method
	 * returns null.
	 * </p>
	 * 
	 * @return
	 */
	public String getFormattedEmailAddress() {
		if (email_address == null)
			return null;

		StringBuffer sb = new StringBuffer(128);
		sb.append('"').append(this.toString()).append("\"<")
				.append(email_address).append('>');
		return sb.toString();

	}

	public int getKey() {
		return user_id;
	}

	public String toString() {
		return full_name == null ? user_name : full_name;
	}

	public boolean isPrefSet(int flag) {
		return ((prefs_flag & PREF_MASK) & flag) == flag;
	}

	public static Vector getItems() {
		return getForCriteria(User.class, cRecSource, null, "user_name", null);
	}

	public static List<User> getDisabledAccounts() {
		return getForCriteria(User.class, cRecSource, "enabled=" + ACCT_DISABLED,
				"user_name", null);
	}

	public static List<User> getEnabledAccounts() {
		return getForCriteria(User.class, cRecSource,
				"enabled=" + ACCT_ENABLED, "user_name", null);
	}

	public static Vector getItems(String criteria) {
		return getForCriteria(User.class, cRecSource, criteria, "user_name",
				null);
	}

	public static Vector getItems(String criteria, String orderBy) {
		return getForCriteria(User.class, cRecSource, criteria, orderBy, null);
	}

	/**
	 * Retrieves a list of users that the specified user has the specified token
	 * permission to object instance.
	 * 
	 * @param user_id
	 * @param token
	 */
	public static Vector getItemsUserHasTokenFor(int user_id, String token) {
		return getForCriteria(User.class, cRecSource,
				"user_id in (select secured_obj_id from "
						+ "vObjectUsers" + " where user_id="
						+ user_id + " AND secured_obj_type="
						+ 32773 + " AND Token=?)",
				"user_name", new Object[] { token });
	}

	/**
	 * Deletes a user from the system.
	 * 
	 * @param user_id_1
	 *            The user being deleted - can't match user_id_2
	 * @param user_id_2
	 *            The user who the calendars and item ownerships are to be
	 *            transferred to. Does not have to be a user who has rights to
	 *            the default calendar.
	 * @return 1
	 * @throws SQLException
	 */
	public static int delete(int user_id_1, int user_id_2) throws SQLException {
		SQLException se = null;

		MHdbConn conn = WebApp.getConnection();
		Statement stmt = null;
		try {
			conn.cn.setAutoCommit(false);
			stmt = conn.cn.createStatement();
			// first go through the calendars and set the owner for all the
			// items of user_id_1 in the calendar to another user. If user_id_2
			// is an approver of the calendar, or there are no other approvers,
			// use it, otherwise use another approver of the calendar.
			Vector v = calendar.getItems();
			for (int i = 0; i < v.size(); i++) {
				int user_id = user_id_2; // start by trying id 2 to see if it has
											// access.
				boolean found = false;
				calendar temp = (calendar) v.elementAt(i);
				Vector calApprovers = temp.getApprovers();
				if (!calApprovers.isEmpty()) {
					for (int j = 0; j < calApprovers.size(); j++) {
						int test = ((User) calApprovers.elementAt(j)).user_id;
						if (test == user_id_2) { // it does, use user_id_2.
							user_id = user_id_2;
							found = true;
							break; // never mind, go on to the next calendar.
						} else if (test == user_id_1) {
							// skip the user being deleted.
						} else {
							// This is someone who is not user 1 or user 2. Use
							// the first one found.
							if (!found) {
								user_id = test;
								found = true;
								// continue looping, if a later approver is
								// user_id_2, we will stop there instead and
								// use user id 2.
							}
						}
					}
				}
				stmt.executeUpdate("update " + "calitem"
						+ " set owner=" + user_id + " where owner=" + user_id_1
						+ " and calendar_id=" + temp.calendar_id);
			}

			stmt.executeUpdate("update " + "notificationqueue"
					+ " set operator_id=" + user_id_2 + " where operator_id="
					+ user_id_1);

			stmt.executeUpdate("delete from " + "notification_others"
					+ " where entity_type=" + 32773
					+ " and entity_id=" + user_id_1);

			stmt.executeUpdate("delete from " + "objectsecurity"
					+ " where entity_id=" + user_id_1 + " and entity_type="
					+ 2);

			stmt.executeUpdate("delete from " + "notificationuser"
					+ " where user_id=" + user_id_1);

			stmt.executeUpdate("delete from " + cRecSource + " where user_id="
					+ user_id_1);
			stmt.close();

			conn.cn.commit();
		} catch (SQLException e) {
			se = e;
			try {
				if (stmt != null)
					stmt.close();
				try {
					conn.cn.rollback();
				} catch (SQLException roe) {
					// ignore rollback errors at this point
				}
			} catch (SQLException ce) {
				// ignore close errors at this point.
			}
			WebApp.log("Deleting a user", e);
		} finally {
			conn.freeConnection();
		}
		if (se != null)
			throw se;
		return 1;
	}

	public String getRecSource() {
		return cRecSource;
	}

	public void saveUserPreferences() {
		saveUserPreferences(false);
	}

	/**
	 * If this user is not enabled (and force is false) this method discards
	 * the cached preferences without saving them. This method does nothing if
	 * the preferences {@link #getUserPreferences()} method hasn't been
	 * accessed. Otherwise the preferences will be marshaled into the
	 * user_prefs field and then the user record updated.
	 * 
	 * @param force
	 *            Used to force the preferences to be saved even if the account
	 *            is disabled.
	 * 
	 */
	public void saveUserPreferences(boolean force) {
		if (propPrefs != null) {
			try {
				if (enabled == ACCT_DISABLED && !force) {
					propPrefs = null;
				} else {
					if (propPrefs.isEmpty()) {
						user_prefs = null;
					} else {
						user_prefs = PropertiesUtil.getAsString(propPrefs,
								this.getClass().getName()
										+ ".saveUserPreferences()");
					}
					update();
				}
			} catch (SQLException e) {
				WebApp.log("Serializing preferences!", e);
			}
		}
	}

	/**
	 * Retrieves all of the user's preferences into a Properties object. The
	 * changes are only stored when one of the saveUserPreferences() methods is
	 * called.
	 * 
	 * @return
	 */
	public Properties getUserPreferences() {
		if (propPrefs == null)
			propPrefs = PropertiesUtil.createFromString(user_prefs);
		return propPrefs;
	}

	public void setUserPreference(String key, String value) {
		setUserPreference(key, value, false);
	}

	public void setUserPreference(String key, String value, boolean ignoreStatus) {
		// if there is no value we clear the value, we do not store empty values
		if (StringUtil.isEmpty(value) || (enabled == ACCT_DISABLED && !ignoreStatus)) {
			getUserPreferences().remove(key);
		} else {
			getUserPreferences().setProperty(key, value.trim());
		}
	}

	public String getUserPreference(String key, String def) {
		return getUserPreferences().getProperty(key, def);
	}

	public ResultSetMetaData getMetaData() {
		return rsmd;
	}

	static {
		rsmd = readMetaData(User.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

	public String[] getKeys() {
		return aKeys;
	}

	public boolean isKeyAutoIncrement() {
		return bKeyIsAutoIncrement;
	}

	public String getObjectDescription() {
		return user_name
				+ (email_address == null ? "" : (" (" + email_address + ")"));
	}

	/**
	 * Creates a new user object based on a template and saves it in the
	 * database. The user preferences, preference flags, default calendar,
	 * planner times, time zone, groups and user security tokens are copied
	 * from the template user. In addition the password of the new user is
	 * always set to disabled.
	 * <p>
	 * If an existing user has the new user name, this method throws an
	 * {@link IllegalStateException}. The newUserName field must not be empty,
	 * and if the template user is <b>not</b> found, the method will also throw
	 * the {@link IllegalStateException} exception.
	 * </p>
	 * <p>
	 * If the creation failed, the error is logged and the user object that
	 * caused the error is returned. Callers should test the ID field to see if
	 * the returned object had an error or not.
	 * </p>
	 * 
	 * @param newUserName
	 *            The full new user name to create
	 * @param templateUserName
	 *            The user name that identifies the account with the permissions
	 *            and user settings to clone.
	 * @return the new user object (or an incomplete user if an error occurred).
	 * 
	 * @throws IllegalStateException
	 */
	public static User createUserFromTemplate(String newUserName,
			String templateUserName) {
		User template = User.getUserByName(templateUserName);
		if (template == null) {
			throw new IllegalStateException(
					"Template User not found. Check Security configuration for Template User.");
		}
		if (StringUtil.isEmpty(newUserName)) {
			throw new IllegalStateException(
					"Empty User Name sent to createUserFromTemplate()!");
		}

		if (User.getUserByName(newUserName) != null) {
			throw new IllegalStateException("User " + newUserName
					+ " already exists!");
		}
		User newUser = new User();

		newUser.user_name = newUserName.trim().toLowerCase(Locale.getDefault());
		newUser.user_prefs = template.user_prefs;
		newUser.prefs_flag = template.prefs_flag;
		newUser.password = "DISABLED"; // the account can't be used with a
										// password until one is set
		newUser.enabled = ACCT_ENABLED;
		newUser.default_calendar = template.default_calendar;
		newUser.plannerstart = template.plannerstart;
		newUser.plannerend = template.plannerend;
		newUser.getUserPreferences().putAll(template.getUserPreferences());
		newUser.tz_string = template.tz_string;
		try {
			newUser.update();
			Iterator<groupusers> groupusersIterator = template.getUserGroups()
					.iterator();
			while (groupusersIterator.hasNext()) {
				groupusers origGroupuser = (groupusers) groupusersIterator
						.next();
				groupusers gu = new groupusers();
				gu.user_id = newUser.user_id;
				gu.group_id = origGroupuser.group_id;
				gu.update();
			}
			Enumeration e = template.getInstanceSecurity().elements();

			while (e.hasMoreElements()) {
				objectsecurity temp = (objectsecurity) e.nextElement();
				if (temp.entity_type == 2) {
					newUser.addInstanceLevelToken(temp.secured_obj_type,
							temp.secured_obj_id, temp.token);
				}
			}
			e = template.getAppLevelSecurity().elements();
			while (e.hasMoreElements()) {
				objectsecurity temp = (objectsecurity) e.nextElement();
				if (temp.entity_type == 2) {
					newUser.addAppLevelToken(temp.secured_obj_type, temp.token);
				}
			}

		} catch (SQLException e) {
			WebApp.log("Auto-Creating User " + newUserName + " Template="
					+ templateUserName, e);
		}

		return newUser;
	}

	/**
	 * Returns the user's export token. If the user doesn't have one yet, a
	 * random token is created and saved in the user preferences. The token
	 * never expires.
	 * 
	 * <p>
	 * If the mutex can't be acquired, null is returned. If there is an
	 * InterruptedException thrown it is logged and the method returns null.
	 * </p>
	 * 
	 * @return the export token as a lower case hex string.
	 */
	public String getExportToken() {
		String returnValue = null;
		boolean bAcquired = false;
		try {
			if (mutex.getMutex(this.user_id, 5000L)) {
				bAcquired = true;
				User temp = new User(this.user_id);
				returnValue = temp.getUserPreference("ExportToken", null);
				if (returnValue == null) {
					byte[] bytes = WebApp.getRandomBytes(new byte[16]);
					returnValue = util.toHexString(bytes).toLowerCase(
							Locale.ENGLISH);
					setUserPreference("ExportToken", returnValue);
					saveUserPreferences();
				} else {
					setUserPreference("ExportToken", returnValue);
				}
			}
		} catch (InterruptedException e) {
			WebApp.log("Waiting for mutex.", e);
			returnValue = null;
		} finally {
			if (bAcquired) {
				mutex.releaseMutex(user_id);
			}
		}
		return returnValue;
	}

	/**
	 * Sets any user accounts that are enabled and neither the user_id of the
	 * current user, nor the support user to be disabled.
	 * 
	 * @param current_user_id
	 */
	public static void disableUsersNot(int current_user_id) {
		MHdbConn conn = WebApp.getConnection();
		Statement stmt = null;
		try {
			stmt = conn.cn.createStatement();
			stmt.executeUpdate("UPDATE " + cRecSource + " SET " + "enabled="
					+ ACCT_DISABLED + " WHERE enabled=" + ACCT_ENABLED
					+ " AND user_id<>" + current_user_id
					+ " AND user_name<>'_SUPPORT'");
		} catch (SQLException e) {
			WebApp.log("Disabling User Accounts.");
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
					// ignore
				}
			conn.freeConnection();
		}
	}

	public List<String> changePassword(String password, boolean ignoreRules,
			ResourceBundle rb, Locale l) {
		List<String> rv = new ArrayList<String>();

		if (StringUtil.isEmpty(password)) {
			rv.add(rb.getString("InvalidPassword"));
			return rv;
		}
		String pw = password.trim();

		DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.SHORT, l);
		String test1 = this.user_name.toLowerCase(l);
		String check = password.toLowerCase(l);

		if (check.indexOf(test1) >= 0 || test1.indexOf(check) >= 0) {
			rv.add(rb.getString("PWCannotContainUserName"));
		}
		if (this.full_name != null) {
			String[] existingName = this.full_name.split("\\s");
			for (int i = 0; i < existingName.length; i++) {
				String temp = existingName[i].trim().toLowerCase(l);
				if (temp.length() >= 4) {
					if (check.indexOf(temp) >= 0 || temp.indexOf(check) >= 0) {
						rv.add(rb.getString("PWCannotContainUserName"));
						break;
					}
				}
			}
		}

		long minAge = WebApp.getIntProperty("Security.MinimumPasswordAge",
				Integer.MIN_VALUE);
		if (this.pwchangedate != null && minAge > 0 && !ignoreRules) {
			Timestamp newAge = new Timestamp(this.pwchangedate.getTime()
					+ (86400000L * minAge));
			if (newAge.getTime() > System.currentTimeMillis()) {
				MessageFormat mf = new MessageFormat(
						rb.getString("Security.CantChangePWUntil"));
				rv.add(mf.format(
						new Object[] { this.user_name,
								df.format(newAge) }, new StringBuffer(), null)
						.toString());
			}
		}

		int minpwlen = WebApp.getIntProperty("Security.MinPWLength", 1);
		if (pw.length() < minpwlen && !ignoreRules) {
			MessageFormat mf = new MessageFormat(
					rb.getString("Security.PWNotLongEnough"));
			rv.add(mf.format(new Object[] { Integer.toString(minpwlen) }, new StringBuffer(),
					null).toString());
		}

		if (WebApp.getBooleanProperty("Security.RequireComplexPW")
				&& !ignoreRules) {
			boolean bSymbol = false;
			boolean bAlpha = false;
			boolean bNumeric = false;
			for (int i = 0; i < pw.length(); i++) {
				char c = pw.charAt(i);

				if ((c >= '0' && c <= '9')) {
					bNumeric = true;
					continue;
				}
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
					bAlpha = true;
					continue;
				}
				bSymbol = true;
			}
			if (!(bSymbol && bAlpha && bNumeric)) {
				rv.add(rb.getString("Security.PWNotComplex"));
			}
		}

		String[] pir = new String[64];
		int oldEntries = util.crackLine(this.pwhistory, '\n', pir);
		int testPWHistory = WebApp.getIntProperty("Security.PasswordHistory",
				Integer.MIN_VALUE);
		if (testPWHistory > 0 && !ignoreRules) {
			ServletContext servletContext = WebApp.getServletContext();
			AuthenticationProvider[] allPrividers = {
					new AuthProviderBCrypt(servletContext),
					new AuthProviderMD5(servletContext),
					new AuthProviderDefault(servletContext) };
			for (int i = 0; i < oldEntries; i++) {
				AuthenticationProvider ap = null;
				for (AuthenticationProvider test : allPrividers) {
					if (test.transformedMatchesThisProvider(pir[i])) {
						ap = test;
						break;
					}
				}
				if (ap != null && ap.verifyPassword(pw, pir[i])) {
					rv.add(rb.getString("Security.PWReuse"));
				}
			}
		}
		if (rv.isEmpty()) {
			/*
			 * tested and there weren't any errors.
			 */
			AuthenticationProvider ap = WebApp.getAuthenticationProvider();
			this.password = ap.transformPassword(pw);

			if (testPWHistory > 0 && !ignoreRules) {
				StringBuffer sb = new StringBuffer(testPWHistory * 64);
				sb.append(this.password).append('\n');
				for (int j = 1; j < testPWHistory; j++) {
					String temp = pir[j - 1];
					if (temp == null || "null".equals(temp))
						continue;
					sb.append(temp).append('\n');
				}
				this.pwhistory = sb.toString();
			}
			this.pwchangedate = new Timestamp(System.currentTimeMillis());

			/*
			 * reset the grace logins now that they have specified a good
			 * password.
			 */
			this.grlogrem = WebApp.getIntProperty("Security.GraceLoginsRemaining", 3);

			/*
			 * reset the count of the number times the user has entered a bad
			 * password.
			 */
			this.blogincount = 0;
			try {
				update();
			} catch (SQLException e) {
				WebApp.log("Changing Password", e);
				WebApp.log(this.dumpObject());
				rv.add(e.toString());
			}
		}

		return rv;
	}

	public boolean isUserApprover() {
		return vobjectusers.checkTokenForAnyInstance(user_id,
				"Calendar", "tok_Approve")
				|| vobjectusers.checkTokenForAnyInstance(user_id,
						"Resources", "tok_Approve");
	}

	/**
	 * Creates a Nonce that is stored for the user that is sent the "Change
	 * Password" link.
	 * 
	 */
	public String createPWNonce() {
		byte[] bytes = WebApp.getRandomBytes(new byte[16]);
		String hex = util.toHexString(bytes);
		String temp = getUserPreference("pwnonce", null);
		if (temp == null) {
			setUserPreference("pwnonce", hex);
		} else {
			setUserPreference("pwnonce", temp + "," + hex);
		}
		this.saveUserPreferences();
		return hex;
	}
}
