package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.HTMLMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.CalGuestMap;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetupPublicView extends CalServlet {
	// a string prepended to the log message for each item.
	private static final String SBPREFIX = "********************\n" +
			"Setup Public Calendar Viewing\n********************\n";

	// define the User Preferences for this page
	private static final String PREF_PREFIX = "SUP_VIEW";
	private static final String[] PreferenceLabels = { "ShowStop",
			"ShowResources", "ShowTypesFilter", "ViewWeekListInLine",
			"SearchResInCal" };

	// used to look up the instance level boolean flags for each of the above
	// preferences
	private static final int[] PreferenceFlags = { 64,
			128, 524288,
			65536, 131072 };

	// define the default system configurations
	private static final String[] ConfigOptions = { "Sync.EnableSync",
			"Sync.AllowAnonymousSync", "EnableICalExport",
			"AnonCookiesPersistent", "MonthViewType", "EnableAddThis",
			"EnableLocations" };
	// index of each of the configurations
	private static final int OPT_ENABLE_SYNC = 0;
	private static final int OPT_ANON_SYNC = 1;
	private static final int OPT_ICAL = 2;
	private static final int OPT_COOKIES = 3;
	private static final int OPT_MONTHVIEWTYPE = 4;
	private static final int OPT_ADDTHIS = 5;
	private static final int OPT_LOCATIONS = 6;

	/**
	 * Are we able to show the Public View?
	 * 
	 * @return true if we can, false otherwise
	 */
	private static boolean isPublicViewAllowed() {
		return WebApp.getPublicUser(null) != null;
	}

	// Security permissions for the dynamic public user.
	private static final String[] SecurityOptions = { "tok_EditPrefs",
			"tok_CreateReminders" };

	/**
	 * generate the HTML to move the calendars in and out of visible state
	 * 
	 * @param admin
	 *            the administrative user who has access to modify the settings
	 * @param resource
	 *            the resource bundle used to provide localized strings.
	 * @return the html generated
	 */
	private static String getCalendarMover(User admin, ResourceBundle resource) {
		// get the calendars the public user can currently see
		User pubUser = WebApp.getPublicUser(null);
		Vector selected = calendar.getItemsUserCanSee(pubUser.user_id);

		// find the available calendars - all except those viewable by the
		// public.
		Vector avail = calendar.getCalendarsUserHasTokenFor(admin.user_id,
				"tok_ManageSecurity");
		avail.removeAll(selected);

		// setup the mover.
		HTMLMover mover = new HTMLMover();
		mover.setName("VisibleCalendars");
		mover.setAvailableLabel(resource.getString("AvailableCalendars"));
		mover.setSelectedLabel(resource.getString("VisibleCalendars"));
		mover.getAvailable().addAll(avail);

		// sort selected calendars per user preference
		Vector sortedSelected = CalHelper.userSortCalendars(selected, pubUser);
		mover.getSelected().addAll(sortedSelected);

		// set the form name and turn on sort
		mover.setAttribute("FormName", "frmConfigHelper");
		mover.setSort(true);

		// put box as value to see if we need to process around it in
		// post.
		return mover.toString()
				+ "<INPUT TYPE=HIDDEN NAME=MoverPresent VALUE=\"1\">";
	}

	/**
	 * Get all of the user level preference options for the currently selected
	 * user
	 * 
	 * @param resource
	 *            for localization.
	 * @param user
	 *            the user we are operating on
	 * @return the HTML for the page.
	 */
	private static String getUserLevelPreferences(ResourceBundle resource,
			User user) {
		if (user == null)
			return "";
		StringBuffer out = new StringBuffer(1024);
		for (int i = 0; i < PreferenceLabels.length; i++) {
			out.append("<INPUT TYPE=CHECKBOX ID=IDchk")
					.append(PreferenceLabels[i]).append(" NAME=\"chk")
					.append(PreferenceLabels[i]).append("\" VALUE=\"")
					.append(PreferenceFlags[i]).append('"');
			if (user.isPrefSet(PreferenceFlags[i]))
				out.append(" CHECKED");
			out.append("> <LABEL FOR=IDchk")
					.append(PreferenceLabels[i]).append('>')
					.append(resource.getString(PreferenceLabels[i]))
					.append("</LABEL><BR>");
		}
		return out.toString();
	}

	/**
	 * generate the HTML for the system level preferences
	 * 
	 * @param resource
	 *            for localizing
	 * @return the html for the page
	 */
	private static String getSystemLevelConfigurations(ResourceBundle resource) {
		StringBuffer out = new StringBuffer(1024);
		// add location support
		out.append(
				"<INPUT TYPE=CHECKBOX VALUE=\"1\" ID=IDchkEnableLocations NAME=chkEnableLocations")
				.append(WebApp.getBooleanProperty(ConfigOptions[OPT_LOCATIONS]) ? " CHECKED"
						: "").append("> <LABEL FOR=IDchkEnableLocations>")
				.append(resource.getString(ConfigOptions[OPT_LOCATIONS])).append(
						"</LABEL><BR>");

		// add external synch support if applicable
		if (WebApp.getBooleanProperty(ConfigOptions[OPT_ENABLE_SYNC])) {
			out.append(
							"<INPUT TYPE=CHECKBOX NAME=chkAnonSync ID=IDchkAnonSync VALUE=\"1\"")
					.append(WebApp.getBooleanProperty(ConfigOptions[OPT_ANON_SYNC]) ? " CHECKED"
									: "").append("> <LABEL FOR=IDchkAnonSync>")
					.append(resource.getString(ConfigOptions[OPT_ANON_SYNC]))
					.append("</LABEL><BR>");
		}

		// add ICal support
		out.append(
				"<INPUT TYPE=CHECKBOX VALUE=\"1\" ID=IDchkEnableICal NAME=chkEnableICal")
				.append(WebApp.getBooleanProperty(ConfigOptions[OPT_ICAL], true) ? " CHECKED"
						: "").append("> <LABEL FOR=IDchkEnableICal>")
				.append(resource.getString(ConfigOptions[OPT_ICAL])).append(
						"</LABEL><BR>");
		// add cookies persistent configuration
		out.append(
				"<INPUT TYPE=CHECKBOX VALUE=\"1\" ID=IDchkAnonCookiesPersistent NAME=chkAnonCookiesPersistent")
				.append(WebApp.getBooleanProperty(ConfigOptions[OPT_COOKIES]) ? " CHECKED"	: "")
				.append("> <LABEL FOR=IDchkAnonCookiesPersistent>")
				.append(resource.getString(ConfigOptions[OPT_COOKIES]))
				.append("</LABEL><BR>");

		return out.toString();
	}

	/**
	 * generate the HTML for the system level security
	 * 
	 * @param resource
	 *            for localizing
	 * @return the html for the page
	 */
	private static String getUserPermissions(ResourceBundle resource, User user) {
		if (user == null)
			return "";
		StringBuffer out = new StringBuffer(1024);
		for (int i = 0; i < SecurityOptions.length; i++) {
			out.append("<INPUT TYPE=CHECKBOX NAME=chk")
					.append(SecurityOptions[i]).append(" ID=IDchk")
					.append(SecurityOptions[i])
					.append(" VALUE=\"1\"")
					.append(user.isAppTokenSet(32775,
							SecurityOptions[i]) ? " CHECKED" : "")
					.append("> <LABEL FOR=IDchk")
					.append(SecurityOptions[i]).append('>')
					.append(resource.getString(SecurityOptions[i]))
					.append("</LABEL><BR>");
		}
		return out.toString();
	}

	/**
	 * CalServlet method - do the HTTP work when the request comes in for the
	 * first time.
	 * 
	 * @param request
	 *            the HTTP Request from the client
	 * @param response
	 *            the HTTP response that will go to the client
	 * @throws IOException
	 *             in the case that something goes wrong like not being able to
	 *             write to the output stream
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// get the user making the request - this is the admin
		User admin = getUser(request, response);
		if (admin == null)
			return;
		if (!admin.checkSystemSecurity("tok_EditConfig")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		AbstractLicensingModel lic = WebApp.getLicensingModel();
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(locale);
		PrintWriter out = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);

		// 0 = no, 1 = yes
		DropdownMaker ddBool = new DropdownMaker();
		ddBool.addOption("1", rb.getString("Yes"));
		ddBool.addOption("0", rb.getString("No"));

		ddBool.setName("ddPublicView");
		// force to submit so we can update the fields
		ddBool.addEvent("onchange", "document.frmConfigHelper.submit();");
		boolean publicAdd = WebApp.isFeatureAvailable(Feature.PUBLIC_ADD);
		boolean publicView = isPublicViewAllowed();
		ddBool.setCurrentValue(publicView ? "1" : "0");

		out.println(getHtml5Tag(rb.getLocale().getLanguage())+
				getHeadBlock(rb.getString("SetupPublicView"),getDijitCSS()) +
				getBodyTag("plain","onload=\"registerChangeHandler(document.frmConfigHelper,'" + rb.getString("FormNavWarning") + "');\""));
		out.println(getDijitScriptAMD(locale));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		if (WebApp.isFeatureEnabled(Feature.VIRTUAL_HOST_MAPPING) && CalGuestMap.getItems().size() > 0) { // guest mapping enabled?
			out.println(getInstructions("NoSetupPublicWithVirtualHostMapping", locale, rb));
			out.println(UserMenu.getMenuJS(request.getSession(), rb, admin));			
			out.println("</body></html>");
			out.close();
			return;
		}
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\">");
		out.println("function publicAddDependents() {");
		out.println("document.frmConfigHelper.chkPublicAddReqAppr.checked=document.frmConfigHelper.chkPublicAdd.checked;");
		out.println("}");
		out.println("function publicAddLocationDependents() {");
		out.println("if (document.frmConfigHelper.chkPublicCreateLocations.checked) {");
		out.println("\tdocument.frmConfigHelper.chkEnableLocations.checked=true;");
		out.println("\t}");
		out.println("}");
		out.println("function publicAddReqApprDependents() {");
		out.println("if (document.frmConfigHelper.chkPublicAddReqAppr.checked) { document.frmConfigHelper.chkPublicAdd.checked=true;}");
		out.println("}");
		out.println("</SCRIPT>");
		out.println(getInternalHeader(locale, rb));
		out.println("<BR><BR>");
		out.println("<FORM NAME=frmConfigHelper ACTION=SetupPublicView.html METHOD=POST>");
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + rb.getString("SetupPublicView") + 
				"<DIV Class=IconContainer>" + 
				CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();",rb.getString("Save")) +
				getCssHelpLink("SetupPublicView.html",CSSIcons.ICONSIZE_NORMAL,rb) +
				"</DIV></TH></TR><TR><TD Class=Wizard>");
		out.println("<BR><TABLE Class=WrappedForm>");

		// generate the array of boolean drop downs
		// and see if we will need to check the mover's display selection.
		out.println("<TR><TD>" + rb.getString("CanPublicView") + " "
				+ ddBool.toString());
		out.println("</TD></TR>");
		// if we are currently viewable, let the admin adjust the tickboxes.
		if (publicView && WebApp.getLicensingModel().getMaxCalendars() > 1) {
			out.println("<TR><TD STYLE=\"padding: 30px;\">"
					+ getCalendarMover(admin, rb) + "</TD></TR>");
		}

		User pu = WebApp.getPublicUser(null);
		boolean bPublicAdd = publicAdd
				&& ((pu != null && objectsecurity
						.doesUserHaveTokenForAnyInstance(pu.user_id,
								32768, "tok_Use")) || checkFileExists("/publicAdd.jsp", getServletContext()));
		if (publicView) {
			boolean warFile = WebApp.isWarFile();
			boolean bLicPublicAdd = lic.isFeatureAvailable(Feature.PUBLIC_ADD);
			out.println("<TR><TD style=\"padding-left: 30px;\">");
			// add another checkbox for Public Add.
			out.println("<fieldset>");
			out.println("<INPUT onchange=\"publicAddDependents();\" TYPE=CHECKBOX NAME=chkPublicAdd ID=IDchkPublicAdd VALUE=\"1\" "
					+ (bPublicAdd ? " CHECKED" : "")
					+ ((warFile || !publicAdd) ? " DISABLED" : "")
					+ "> <LABEL FOR=IDchkPublicAdd>"
					+ rb.getString("CanPublicAdd") + "</LABEL><BR>");
			
			boolean bApproveEvents = "1".equals(admin.getUserPreference(PREF_PREFIX + "chkPublicAddReqAppr", null));
			// add another checkbox for public add approval required.
			out.println("<INPUT onchange=\"publicAddReqApprDependents();\" TYPE=CHECKBOX NAME=chkPublicAddReqAppr ID=IDchkPublicAddReqAppr VALUE=\"1\""
					+ (bApproveEvents ? " CHECKED" : "")
					+ (bLicPublicAdd ? "" : " disabled")
					+ "> <LABEL FOR=IDchkPublicAddReqAppr>"
					+ rb.getString("PublicAddReqAppr")	+ "</LABEL><BR>");

			// add another checkbox for public create locations
			boolean ticked = pu.checkSecurity(32784, -1, "tok_Add");
			out.println("<INPUT onchange=\"publicAddLocationDependents();\" TYPE=CHECKBOX NAME=chkPublicCreateLocations ID=IDchkPublicCreateLocations VALUE=\"1\"" 
					+ (ticked ? " CHECKED" : "")
					+ (bLicPublicAdd ? "" : " disabled")
					+ "> <LABEL FOR=IDchkPublicCreateLocations>"
					+ rb.getString("PublicAddLocations") + "</LABEL><BR>");
			
			if (!bLicPublicAdd) {
				out.println("<br><br><b>");
				out.println(rb.getString("FeatureNotAvailable") + "</b> - <a style=\"text-decoration: underline;\" href=\"ComponentLicensedFeature.html?feature=" + Feature.PUBLIC_ADD + "\">" + rb.getString("LearnMore"));
			}
			out.println("</fieldset>");
			// add another checkbox for iframe widgets
			out.println("<BR><BR>");
			boolean enableIframe = checkFileExists("/IFrameDemo.html", getServletContext());

			out.println("<INPUT TYPE=CHECKBOX NAME=chkEnableIFrameWidgets ID=IDchkEnableIFrameWidgets VALUE=\"1\""
					+ (enableIframe ? " CHECKED" : "")
					+ (warFile ? " DISABLED" : "")
					+ "> <LABEL FOR=IDchkEnableIFrameWidgets>"
					+ rb.getString("EnableIFrameWidgets")
					+ "</LABEL> "
					+ (enableIframe ? " - <A STYLE=\"text-decoration: underline;\" HREF=\"" + IFRAME_WIDGET_LIST[0]
							+ "\" TARGET=_IFRAMEDEMO>"
							+ rb.getString("Demonstration") + "</A>  "
							: "")
					+ getCssHelpLink("IFrameWidgets.html","CSSIconSmall",rb)
					+ "<BR>");

			// get the user interface defaults that can get adjusted.
			out.println(getUserLevelPreferences(rb, pu));
			out.println("<BR><BR>");
			// get the system level configs
			out.println(getSystemLevelConfigurations(rb));
			out.println("<BR><BR>");
			// get the system level security options
			out.println(getUserPermissions(rb, pu));

			// generate the drop down for calendar master display option
			DropdownMaker ddDef = new DropdownMaker();
			ddDef.setCurrentValue(pu.prefs_flag & 0x1f00);
			// the planner view is only offered if that feature is enabled
			for (int i = 0; i < User.PREF_SHOWBITS.length; i++) {
				if (User.PREF_SHOWBITS[i] != 4608
						|| WebApp
								.isFeatureEnabled(Feature.PLANNER_VIEW)) {
					ddDef.addOption(User.PREF_SHOWBITS[i],
							rb.getString(User.SHOW_LABELS[i]));
				}
			}
			ddDef.setName("DefCalendarView");
			ddDef.setID("idDefCalendarView");
			out.println("<BR><BR><TABLE><TR><TD>");
			out.println("<LABEL FOR=idDefCalendarView>" + rb.getString("DefaultCalendarView")
					+ "</LABEL></TD><TD>" + ddDef.toString() + "</TD></TR>");

			// generate a dropdown to allow the admin to set the view style for
			// month views (view and export)
			DropdownMaker ddViewStyle = new DropdownMaker();
			ddViewStyle.setName("MonthViewType");
			ddViewStyle.setID("idMonthViewType");

			ddViewStyle.addOptions(
					new String[][] {
							{ "ViewNonBannerMonth", rb.getString("MonthCalendarViewFormatWrapping") },
							{ "ViewMonth", rb.getString("MonthCalendarViewFormatBannerized") } },
					0, 1); // value in slot 0, and label in slot 1...
			ddViewStyle.setCurrentValue(WebApp.getProperty("MonthViewType",	"ViewNonBannerMonth"));
			out.println("<TR><TD><LABEL FOR=idMonthViewType>" + rb.getString("MonthViewType") + "</LABEL></TD><TD>"	+ ddViewStyle.toString() + "</TD></TR>");
			// generate a dropdown to allow the admin to set the config for Add
			// This
			DropdownMaker ddValYesNo = new DropdownMaker();
			ddValYesNo.setName(ConfigOptions[OPT_ADDTHIS]);
			ddValYesNo.setID("id" + ConfigOptions[OPT_ADDTHIS]);
			ddValYesNo.addOptions(
					new String[][] { { "yes", rb.getString("Yes") }, {"no", rb.getString("No")}},
					0, 1); // value in slot 0, and label in slot 1...  
			ddValYesNo.setCurrentValue(WebApp.getProperty("EnableAddThis",	"yes"));
			out.println("<TR><TD><LABEL FOR=idEnableAddThis>"
					+ rb.getString("EnableAddThis") + "</LABEL></TD><TD>"
					+ ddValYesNo.toString() + "</TD></TR>");

			// Allow Time Zone support if applicable
			if (WebApp.getBooleanProperty("EnableTZSupport")) {
				// use default time zone
				out.println("<TR><TD><LABEL FOR=IDtz_string>" + rb.getString("TimeZone") + "</LABEL></TD><TD>"
						+ CalHelper.getTZDropDown("tz_string", getDisplayTZ(request, pu, false)) + "</TD></TR>");
			}

			boolean twentyfourhour = "24".equals(WebApp.getProperty("TimeFormat"));

			// Planner Start Time
			DropdownMaker ddPlannerStart = TimeUtils.getTimeDropdown("plannerstart", "idPlannerStart",
					pu.plannerstart, 60, 4 | (twentyfourhour ? 1 : 0), locale);
			out.println("<TR><TD><LABEL FOR=idPlannerStart>" + rb.getString("PlannerStart") + "</LABEL></TD><TD>"
					+ ddPlannerStart.toString() + "</TD></TR>");
			// Planner End Time
			DropdownMaker ddPlannerEnd = TimeUtils.getTimeDropdown("plannerend", "idPlannerEnd",
					pu.plannerend, 60, 4 | (twentyfourhour ? 1 : 0), locale);
			out.println("<TR><TD><LABEL FOR=idPlannerEnd>" + rb.getString("PlannerEnd") + "</LABEL></TD><TD>"
					+ ddPlannerEnd.toString() + "</TD></TR></TABLE>");
		}

		out.println("</TABLE>");
		out.println("</TD></TR><TR><TH Class=Controls>");

		// throw out the end of the form
		out.println("<INPUT ID=IDbtnSaveChanges TYPE=SUBMIT NAME=btnSubmit VALUE=\""
				+ rb.getString("SaveChanges") + "\">");
		out.println("</TH></TR>");

		if (bPublicAdd) {
			out.println("<TR><TD><H2>" + rb.getString("Instructions") + "</H2>" + rb.getString("PublicAddNotice") + "</TD></TR>");
		}
		out.println("</TABLE>");
		out.println("</FORM>");
		out.println(UserMenu.getMenuJS(request.getSession(), rb, admin));
		out.println(getSaveMsg(request));

		out.println("</BODY></HTML>");
		out.close();
	}

	/**
	 * enable the public view - to do this we just have to assign a user and
	 * update the properities with the user name.
	 * 
	 * @param log
	 *            the log to work with
	 * @throws SQLException
	 */
	private static User enablePublicView(Logger log) throws SQLException {
		// ensure there is a public user
		User pu = WebApp.getPublicUser(null);
		if (pu == null)
			pu = User.getUserByName("GUEST");
		if (pu == null) {
			// we have to create one.
			// create user, set to disabled
			User tmp = new User();
			tmp.user_name = "GUEST";
			tmp.full_name = "Guest User for Public Calendars";
			tmp.password = "DISABLED";
			tmp.update();
			pu = new User(tmp.user_id);
			pu.enabled = 0;
			pu.update();
			log.logCreate(pu, "Created by Setup Public Calendar Viewing");
			log.logSystem("Setup Public Calendar Viewing, Create User GUEST");
		}

		// now we have a user - store it as the public user
		Properties p = WebApp.getProperties();
		log.logSystem("Setup Public Calendar Viewing: Set Public User to="
				+ pu.user_name);
		p.setProperty("PublicUserName", pu.user_name);
		WebApp.saveProperties(p);

		return pu;
	}

	/**
	 * The list of IFRAME widgets which should get copied to the server. the
	 * first element of the list must be a demo of the 3 widgets.
	 */
	private final static String[] IFRAME_WIDGET_LIST = { "IFrameDemo.html",
			"IFrameList.jsp", "IFrameDetailed.jsp", "MiniCalendar.jsp" };

	/**
	 * Copy a file from the archive subsystem to a location on the local file
	 * system - do any required transformations..
	 * 
	 * @param in
	 *            the input stream - the archive - so it can be closed
	 *            appropriately.
	 * @param out
	 *            the output stream for the widget file.
	 * 
	 * @throws IOException
	 */
	private static void copyIFrameFile(InputStream in, OutputStream out)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				Charset.forName("UTF-8")));
		String strLine = "";
		String base = WebApp.getProperty("URLBase"); // get the URL prefix from config.
		// get the stylesheet - default to the user stylesheet... get from configs.
		// this is to alow the IFRAMES to be styled to look consistent with the main app.
		String css = WebApp.getProperty("DefaultStyleSheet", "userStyle.css"); 
		PrintWriter writer = new PrintWriter(out);
		// read each line from the reader.
		int i;
		while ((strLine = reader.readLine()) != null) {
			if (strLine.indexOf("style.css") > 0) {
				strLine = strLine.replaceFirst("style\\.css", css);
			}
			else if (strLine.indexOf("IFRAME") > 0) {
				// find the widget that we have to replace.
				for (i = 0; i < IFRAME_WIDGET_LIST.length;i++) {
					if (strLine.indexOf(IFRAME_WIDGET_LIST[i]) > 0) {
						strLine = strLine.replaceFirst(IFRAME_WIDGET_LIST[i], base + IFRAME_WIDGET_LIST[i]);
					}
				}
			}			
			writer.println(strLine);
		}
		writer.flush();
		writer.close();
	}

	/**
	 * Delete the iframe widgets
	 */
	private static void deleteIFrameWidgets(ServletContext context) {
		// walk through the list of files.
		for (int i = 0; i < IFRAME_WIDGET_LIST.length; i++) {
			String scriptPath = context.getRealPath("/" + IFRAME_WIDGET_LIST[i]);
			if (scriptPath != null) { // in case something got unmounted?
				File exportFile = new File(scriptPath);
				if (exportFile.exists()) {
					exportFile.delete();
				}
			}
		}
	}

	/**
	 * copy the iframe files to the local server
	 * 
	 * @throws IOException
	 */
	static void copyIFrameWidgets(ServletContext context) throws IOException {
		// walk through the list of files.
		for (int i = 0; i < IFRAME_WIDGET_LIST.length; i++) {
			// get and open the file
			String myFile = IFRAME_WIDGET_LIST[i];
			String nowFile = context.getRealPath("/" + myFile);
			if (nowFile != null) { // in case something got unmounted?
				File exportFile = new File(nowFile);
				if (!exportFile.exists()) {
					// copy the file if its not here.
					InputStream istream = context.getResourceAsStream("/WEB-INF/misc/IFRAME/" + myFile);
					FileOutputStream outStream = new FileOutputStream(exportFile);
					copyIFrameFile(istream, outStream);
					istream.close(); // close the input file
					outStream.close();
				}
			}
		} // end for
	}

	/**
	 * delete the publicAdd.jsp file from the file system
	 * 
	 * @param context
	 * @param log
	 */
	private static void deletePublicAdd(ServletContext context, Logger log, User pu) {
		// get the name of the file to delete
		String scriptPath = context.getRealPath("/publicAdd.jsp");
		if (scriptPath != null) { // in case something got unmounted?
			File exportFile = new File(scriptPath);
			if (exportFile.exists()) {
				log.logSystem("Setup Public Calendar Viewing: Deleting File: "
						+ scriptPath);
				exportFile.delete();
			}
		}
		// next remove all permissions for the user from the various calendars!
		Vector v = vobjectusers.getInstancesUserHasTokenFor(pu.user_id,
				32768, "tok_Use");
		// accumualte all of the deletion permission messages together
		StringBuilder sb = new StringBuilder(SBPREFIX);
		sb.append("User Name: ").append(pu.user_name).append('\n');
		int len = sb.length();
		for (int i = 0; i < v.size(); i++) {
			vobjectusers vou = (vobjectusers) v.elementAt(i);
			try {
				// remove the permission and log it
				pu.removeInstanceLevelToken(32768, vou.secured_obj_id, "tok_Use");
				log.logObjectMessage(32768, vou.secured_obj_id, "Remove Token Use from user: "
						+ pu.user_name);
				calendar cal = new calendar(vou.secured_obj_id);
				sb.append("Remove Use Permission for Calendar: " + cal.name
						+ " from user.").append('\n');
			} catch (SQLException e) {
				WebApp.log("Deleting permissions", e);
			}
		} // end for
		if (sb.length() > len) {
			// we have somethign to put into the log
			log.logObjectMessage(pu, sb.toString());
		}

	}
	
	/**
	 * Disable the public view by removing public user from properties.
	 * 
	 * @param log
	 *            the logger.
	 */
	private static void disablePublicView(Logger log) {
		Properties p = WebApp.getProperties();
		// clear the property
		p.remove("PublicUserName");
		p.setProperty("EnableAddThis", "no");
		WebApp.saveProperties(p);
		WebApp.clearPublicUser();
		log.logSystem("Setup Public Calendar Viewing - Disabling Public View");
	}

	/**
	 * Set the visible calendar setting based on the passed parameters - do not
	 * enable viewing, that a seperate request to do that!
	 * 
	 * @param req
	 *            the parameter parser for the request.
	 * @param admin
	 *            the user making the request
	 * @param log
	 *            the log to put logging msgs on.
	 * @param pu
	 *            the public user - so no objects are loaded repeatedly
	 * @param bApprove
	 *            should all public add events be approved?
	 * @param bPublicAdd
	 *            is public add enabled?
	 * @return if we got the parameters and did the action
	 * @throws SQLException
	 */
	private static boolean setVisibleCalendars(ParameterParser req, User admin,
			Logger log, User pu, final boolean bApprove, final boolean bPublicAdd)
					throws SQLException {
		boolean processed = true; // did we get the user to do something or just
									// return?
		StringBuilder sbResultUser = new StringBuilder();
		StringBuilder sbResultAdmin = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		// add the header to the message
		sbResultAdmin.append(SBPREFIX).append("Operator Name: ")
				.append(admin.user_name).append('\n').append("User Name: ")
				.append(pu.user_name).append('\n');
		sbResultUser.append(sbResultAdmin.toString());
		int baseLen = sbResultAdmin.length();
		// append header to the object log entry message
		sb.append(SBPREFIX);
		Vector autoAttendList = null; // the list of authorized attendents if
										// applicable
		// in minimal security needed to put certain people on the list.
		if (WebApp.getBooleanProperty("MinimalSecurityMode") && bApprove)
			autoAttendList = objectsecurity.getEntitiesWithToken(
					32775, -1, "tok_EditConfig");

		// special case if there is only one calendar - automatically add it for
		// the user!
		if (WebApp.getLicensingModel().getMaxCalendars() == 1) {
			// force to use calendar #1 - and DO IT EVERY TIME!
			Vector vCal = calendar.getItems();
			if (!vCal.isEmpty()) {
				calendar cal = (calendar) vCal.firstElement();

				// remove all existing permissions of the public user for this calendar.
				objectsecurity.deleteEntityReferencesForObject(
						2, pu.user_id,
						32768, cal.calendar_id);

				// grant the acccess
				pu.addInstanceLevelToken(32768, cal.calendar_id,
						"tok_View");
				String msg = ("Grant " + pu.user_name
						+ " View Permissions to Calendar: " + cal.name);
				sb.append(msg).append('\n');
				sbResultAdmin.append(msg).append('\n');
				// now grant the calendar token if appropriate
				if (bPublicAdd) {
					// add the use token to the public user for the
					// calendar.
					pu.addInstanceLevelToken(32768, cal.calendar_id, "tok_Use");
					msg = "Grant " + pu.user_name + " Add Event Permissions to Calendar: " + cal.name;
					sb.append(msg).append('\n');
					sbResultAdmin.append(msg).append('\n');
					if (bApprove) // need to approve
					{
						pu.addInstanceLevelToken(32768,
								cal.calendar_id, "tok_RevokeOnEdit");
						// give permissions to the admin again..
						// this is how we actually revoke on edit.
						admin.addInstanceLevelToken(32768,
								cal.calendar_id, "tok_Approve");
						msg = "Grant " + admin.user_name + " Approve Event Permissions to Calendar: " + cal.name;
						sb.append(msg).append('\n').append(
								"Assign Revoke On Edit Permissions to User ")
								.append(pu.user_name).append('\n');
						sbResultUser.append(msg).append('\n');
						sbResultAdmin.append("Assign ").append(pu.user_name)
								.append(" Revoke on Edit Permissions for Calendar ")
								.append(cal.name).append('\n');
						// if minimal security insure all users who could have
						// default approve have approve.
						if (autoAttendList != null) {
							// loop through and find any groups with obviouisly
							// conflicting permissions
							for (int i = 0; i < autoAttendList.size(); i++) {
								objectsecurity os = (objectsecurity) autoAttendList
										.elementAt(i);
								if (os.entity_type == 1) {
									// this is a group - add alternate permission -
									// grant approve.
									groups g = new groups(os.entity_id);
									// if we find it and it does not have approve.
									if (g.group_id == os.entity_id
											&& vobjectusers
													.checkPermission(g,
															32768,
															cal.calendar_id,
															"tok_Use")
											&& !vobjectusers.checkPermission(g,
													32768,
													cal.calendar_id, "tok_Approve")) {
										// add the group specific permission.
										msg = "Grant Group "
												+ g.group_name
												+ " Approve Permission for Calendar "
												+ cal.name;
										sb.append(msg).append('\n');
										g.addInstanceToken(
												32768,
												cal.calendar_id, "tok_Approve");
										log.logObjectMessage(g, SBPREFIX + msg);
									}
								}
							}
						} // end security autoAttendList loop
					} // end bApprove
					else { // need tok_DefaultApprove
						// need to grant the defaultApproved token.
						pu.addInstanceLevelToken(32768,
								cal.calendar_id, "tok_DefaultApproved");
						msg = "Grant " + pu.user_name + " Default Approved Permissions to Calendar: " + cal.name;
						sb.append(msg).append('\n');
						sbResultAdmin.append(msg).append('\n');
					}
				}
				// log the changes
				log.logObjectMessage(cal, sb.toString());
				// now ensure that the new calendar has the right security settings
				// as appropriate.
				objectsecurity.forceItemTypeSecurityForCalendar(cal);
			}
		} // end special case of 1 calendar
		else {
			// we must be able to use the form - so lets get the todo list
			if (req.getIntParameter("MoverPresent", 0) == 0)
				return false;

			// get the list from it - its ordered - so its the order they were
			// selected in the Mover
			String sCalList = req.getParameter("VisibleCalendars");

			// remove the permissions from the public user on the calendars
			// it can currently see.
			for (calendar cal : (Vector<calendar>) calendar.getItemsUserCanSee(pu.user_id)) {
				// remove from public's security - in this case remove all.
				int cnt = objectsecurity.getTokensForEntityAndInstance(
						pu.user_id, 2,
						32768, cal.calendar_id).size();
				if (cnt != 0) {
					objectsecurity.deleteEntityReferencesForObject(
							2, pu.user_id,
							32768, cal.calendar_id);
					String msg = "Remove all permission for calendar "
							+ cal.name + " from user: "
							+ pu.user_name;
					log.logObjectMessage(cal,
							"Setup Public Calendar Viewing: " + msg);
					sbResultAdmin.append(msg).append('\n');
				}
			}

			if (sCalList == null) {
				disablePublicView(log);
				processed = false;
			} else
			// now we can add all the new calendars.
			for (int i : req.getOrderedIds("VisibleCalendars")) {
				calendar cal = new calendar(i);
				// add the tok_View for all of them
				StringBuilder sbCalLog = new StringBuilder(512);
				sbCalLog.append(SBPREFIX);
				String msg;
				pu.addInstanceLevelToken(32768, i, "tok_View");
				msg = ("Grant View Permissions for calendar " + cal.name
						+ " to user: " + pu.user_name);
				sbCalLog.append(msg).append('\n');
				sbResultAdmin.append(msg).append('\n');
				// public add affects the results processed in the code so we
				// must put it outside of the process
				if (bPublicAdd) {
					// add the use token to the public user for the
					// calendar.
					msg = "Grant Use Permissions for calendar " + cal.name + " to user: " + pu.user_name;
					pu.addInstanceLevelToken(32768, i, "tok_Use");
					sbCalLog.append(msg).append('\n');
					sbResultAdmin.append(msg).append('\n');
				}
				if (bApprove && admin.checkSecurity(32768, cal.calendar_id, "tok_ManageSecurity")) {
					// grant the admin the ability to approve because automatic
					// on add is set
					msg = "Grant Approve Permissions for calendar " + cal.name + " to user: " + admin.user_name;
					sbCalLog.append(msg).append('\n');
					sbResultUser.append(msg).append('\n');
					admin.addInstanceLevelToken(32768, cal.calendar_id, "tok_Approve");
				}
				if (bApprove) {
					if (bPublicAdd) { // need tok_RevokeOnEdit
						// only if public add enabled
						msg = "Assign Revoke On Edit Permission for calendar " + cal.name + " to user: " + pu.user_name;
						sbCalLog.append(msg).append('\n');
						sbResultAdmin.append(msg).append('\n');
						pu.addInstanceLevelToken(32768, i, "tok_RevokeOnEdit");
					}
				} else {
					if (bPublicAdd) { // if public add on, this goes to the user
						// need to grant the defaultApproved token.
						msg = "Grant Default Approved Permission for calendar " + cal.name + " to user: " + pu.user_name;
						sbCalLog.append(msg).append('\n');
						sbResultAdmin.append(msg).append('\n');
						pu.addInstanceLevelToken(32768, cal.calendar_id, "tok_DefaultApproved");
					}
				}
				if (autoAttendList != null) {
					// loop through and find any groups with obviously
					// conflicting permissions
					for (int j = 0; j < autoAttendList.size(); j++) {
						objectsecurity os = (objectsecurity) autoAttendList.elementAt(j);
						if (os.entity_type == 1) {
							// this is a group - add alternate permission -
							// grant approve.
							groups g = new groups(os.entity_id);
							// if we find it and it does not have approve.
							if (g.group_id == os.entity_id
									&& vobjectusers.checkPermission(g, 32768, cal.calendar_id, "tok_Use")
									&& !vobjectusers.checkPermission(g, 32768, cal.calendar_id, "tok_Approve")) {
								// add the group specific permission.
								msg = "Grant Group "+ g.group_name+ " Approve Permission for Calendar "	+ cal.name;
								sbCalLog.append(msg).append('\n');
								g.addInstanceToken(32768, cal.calendar_id, "tok_Approve");
								log.logObjectMessage(g, SBPREFIX + msg);
							}
						}
					}
				} // end security autoAttendList loop
				// now ensure we have forced security for the calendar
				objectsecurity.forceItemTypeSecurityForCalendar(cal);
				// log the changes
				if (sbCalLog.length() > SBPREFIX.length()) {
					// we have something more than prefix to log
					log.logObjectMessage(cal, sbCalLog.toString());
				}
			} // end for loop ids in order
		} // end else case for more than 1 calendar
		// log the messages about the admin's own permissions to the admin
		if (sbResultUser.length() > baseLen) {
			// we have something more than prefix to log
			log.logObjectMessage(admin, sbResultUser.toString());
		}
		// log the changes to the public user
		if (sbResultAdmin.length() > baseLen) {
			// we have something more than prefix to log
			log.logObjectMessage(pu, sbResultAdmin.toString());
		}
		return processed;
	}

	/**
	 * CalServlet method - do the HTTP work when the request comes in after the
	 * user submits (POST).
	 * 
	 * @param request
	 *            the HTTP Request from the client
	 * @param response
	 *            the HTTP response that will go to the client
	 * @throws IOException
	 *             in the case that something goes wrong like not being able to
	 *             write to the output stream
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// get the user making the request - this is the admin
		User admin = getUser(request, response);
		if (admin == null)
			return;

		// process the changes and re-show the page with the save status.
		ResourceBundle resource = getResourceBundle(getNegotiatedLocale(request));
		Logger log = new Logger(admin, resource);
		if (!admin.checkSystemSecurity("tok_EditConfig")) {
			log.logBoth("Unauthorized Attempt to access SetupPublicView!");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		if (WebApp.getBooleanProperty("DemoMode")) {
			request.setAttribute("SAVE_STATUS", "DEMO_MODE");
			doGet(request, response);
			return;
		}

		// set up occassional access classes
		ParameterParser req = new ParameterParser(request, "UTF-8");
		boolean currentlyPublicView = isPublicViewAllowed();
		boolean wantPublicView = req.getBooleanParameter("ddPublicView", false);
		// public add also needs the feature to be available.
		boolean wantPublicAdd = wantPublicView
				&& WebApp.isFeatureAvailable(Feature.PUBLIC_ADD)
				&& req.getBooleanParameter("chkPublicAdd", false);
		

		// remove the public user from all of its groups.
		User pu = WebApp.getPublicUser(null);
		try {
			if (pu != null) {
				// loop through groups to make sure the user gets removed from all of them.
				for (groupusers grp : pu.getUserGroups()) {
					// log it now before the membership gets deleted - so we have both items in the logs...
					MessageFormat msgFormat = new MessageFormat(resource.getString("RemoveUserFrom"));
					String msg = resource.getString("SetupPublicView") + ": " + msgFormat.format(new Object[] { pu.toString(),grp.group_name },
							new StringBuffer(), null).toString();
					log.logObjectMessage(32773, pu.user_id, msg);
					log.logObjectMessage(32774, grp.group_id, msg);
					groupusers.delete(grp.group_id, pu.user_id);
				}
			}

			// set the user preference options as appropriate
			admin.setUserPreference(PREF_PREFIX + "chkPublicAddReqAppr",
					req.getParameter("chkPublicAddReqAppr"));
			admin.setUserPreference(PREF_PREFIX + "chkEnableIFrameWidgets",
					req.getParameter("chkEnableIFrameWidgets"));
			admin.saveUserPreferences();
			boolean bApproveEvents = "1".equals(admin.getUserPreference(PREF_PREFIX + "chkPublicAddReqAppr", null));

			// handle enabling or diabling the view as appropriate.
			if (wantPublicView) {
				// create a public user
				if (!currentlyPublicView || pu == null)
					pu = enablePublicView(log);
				// now we have a user - grant/revoke public stuff as
				// appropriate
				wantPublicView &= setVisibleCalendars(req, admin, log, pu, bApproveEvents,
						wantPublicAdd);

			} else {
				if (pu != null) {
					log.logSystem("Disabling public calendar viewing!");
				}
				disablePublicView(log);
			}

			if (!WebApp.isWarFile() && wantPublicView) {
				if (!wantPublicAdd) {
					// delete the public add.jsp file and delete all
					// remaining Use permissions.
					deletePublicAdd(this.getServletContext(), log, pu);
				}

				// check to see if IFRAME widgets either need to be created or deleted
				if ("1".equals(admin.getUserPreference(PREF_PREFIX + "chkEnableIFrameWidgets", null))) {
					copyIFrameWidgets(this.getServletContext());
				} else {
					deleteIFrameWidgets(this.getServletContext());					
				}
			}

			// configure the public user and the related system settings
			if (wantPublicView) {

				// need to make a copy so we can log the difference from
				// before we save
				Properties props = WebApp.getProperties();
				Properties oldProps = PropertiesUtil.copyProperties(props);
				// handle the anon checkbox if sync is enabled!!
				if (WebApp.getBooleanProperty(ConfigOptions[OPT_ENABLE_SYNC])) {
					props.setProperty(ConfigOptions[OPT_ANON_SYNC], "1"
							.equals(request.getParameter("chkAnonSync")) ? "yes"
							: "no");
				}

				// always handle iCal
				props.setProperty(ConfigOptions[OPT_ICAL], "1".equals(request
						.getParameter("chkEnableICal")) ? "yes" : "no");
				// handle anon cookies persistent
				props.setProperty(ConfigOptions[OPT_COOKIES], "1".equals(request
						.getParameter("chkAnonCookiesPersistent")) ? "yes" : "no");
				// handle locations
				props.setProperty(ConfigOptions[OPT_LOCATIONS], "1".equals(request.getParameter("chkEnableLocations")) ? "yes" : "no");
				// month view type
				props.setProperty(ConfigOptions[OPT_MONTHVIEWTYPE], req.getStringParameter(ConfigOptions[OPT_MONTHVIEWTYPE], "ViewMonth"));
				// ADD This
				props.setProperty(ConfigOptions[OPT_ADDTHIS], req.getStringParameter(ConfigOptions[OPT_ADDTHIS], "yes"));
				WebApp.saveProperties(props);
				log.logObjectMessage(32775, -1, "System Configuration Changed:\n" + PropertiesUtil.diff(oldProps, props));

				// build the public user's preference flags from the
				// default view and the preference checkboxes
				int iFlag = req.getIntParameter("DefCalendarView", 0);

				int iMask = 7936;

				for (int i = 0; i < PreferenceFlags.length; i++) {
					// update iMask and put in the single value if true
					iMask |= PreferenceFlags[i];
					iFlag += req.getIntParameter("chk" + PreferenceLabels[i], 0);
				}
				// clear the ones that show up on the mask
				pu.prefs_flag &= ~iMask;
				pu.prefs_flag |= iFlag;

				pu.setUserPreference("CalendarSort", req.getParameter("VisibleCalendars"), true);
				// don't reset the default if we weren't given any calendars
				if (req.getParameter("VisibleCalendars") != null) {
					pu.default_calendar = Integer.valueOf(req.getParameter("VisibleCalendars").split(",")[0]);
				}

				// Update times
				pu.plannerstart = req.getParameter("plannerstart");
				pu.plannerend = req.getParameter("plannerend");

				// admin may change TZ for Public User!
				if (WebApp.getBooleanProperty("EnableTZSupport")) {
					pu.tz_string = req.getParameter("tz_string");
				}
				// handle the user check boxes
				for (int i = 0; i < SecurityOptions.length; i++) {
					if ("1".equals(req.getParameter("chk" + SecurityOptions[i])) ) {
						if (!pu.isAppTokenSet(32775, SecurityOptions[i]))
							pu.addAppLevelToken(32775,SecurityOptions[i]);
					}
					else {
						if (pu.isAppTokenSet(32775, SecurityOptions[i]))
							pu.removeAppLevelToken(32775, SecurityOptions[i]);
					}
				}
				// handle addLocations
				if ("1".equals(req.getParameter("chkPublicCreateLocations"))) {
					pu.addAppLevelToken(32784, "tok_Add");
				}
				else {
					pu.removeAppLevelToken(32784, "tok_Add");					
				}
				// save the public user's preferences
				pu.saveUserPreferences(true);
				// finally, trash the public user cache entry in
				// WebApp so we don't see stale data!
				WebApp.clearPublicUser();
			}
			request.setAttribute("SAVE_STATUS", "OK");
			log.logLocal("Public Calendar View Settings Modified.");
		} catch (SQLException e) {
			log.logBoth("AdminWizard", e);
			request.setAttribute("SAVE_STATUS", "FAIL");
		} catch (IOException e) {
			log.logBoth("AdminWizard", e);
			request.setAttribute("SAVE_STATUS", "FAIL");
		}
		// re-show the form
		doGet(request, response);
	}
}
