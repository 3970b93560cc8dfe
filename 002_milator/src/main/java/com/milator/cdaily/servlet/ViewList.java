package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MapHelper;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

//==================================================================
//Display a list of calendar events, together with the controls
//to select the type of view as well as the starting/ending dates.
//==================================================================
public class ViewList extends CalDisplayServlet {

	private String cHeader;
	private String cFooter;

	/**
	 * Retrieve initialization parameter(s) to override default header/footer.
	 */
	public void init() {
		cHeader = getInitParameter("DefaultHeaderFile");
		cFooter = getInitParameter("DefaultFooterFile");
	}

	@Override
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		// check to see if user is logged in
		final User currentUser = getUser(request, response, !"1".equals(request
				.getParameter("integral")));

		// no user found -- return
		if (currentUser == null) {
			return;
		}

		// optional approval state filter, passed on to the other views
		Integer approvedFilter = null;

		// get the user's locale and timezone, if known. Otherwise use the
		// default locale and browser time zone.
		final Locale requestedLocale = getNegotiatedLocale(request);
		final ResourceBundle localeStrings = getResourceBundle(requestedLocale);

		// establish a new parameter parser
		final ParameterParser parmParser = new ParameterParser(request, "UTF-8");

		// turn on output buffering
		response.setBufferSize(16384);

		// set content type
		setContentType(response);

		// kill caching of these pages
		setNoCache(response);

		// HashMap of permission checks already done. This is local to this
		// request but reduces redundant security checks.
		final HashMap<String, Map<Integer, Boolean>> permissionCache = new HashMap<String, Map<Integer, Boolean>>();

		// see if we are displaying timezone
		final boolean enableTZ = WebApp
				.getBooleanProperty("EnableTZSupport");

		// see if the user has explicitly selected a view timezone
		// request
		// needs to have precedence over both user-specified and
		// auto-detected
		// TZ
		final String timeZoneID = getDisplayTZ(request, currentUser);
		final String TZTitle;
		final TimeZone tz = TimeZone.getTimeZone(timeZoneID);
		if (enableTZ) {
			final MessageFormat timeZoneFormat = new MessageFormat(
					localeStrings.getString("TZRelativeString"));
			final Object[] timezoneArg = new Object[] { timeZoneID };
			TZTitle = timeZoneFormat.format(timezoneArg,
					new StringBuffer(), null).toString();
		} else {
			TZTitle = localeStrings.getString("Preferences");
		}

		final PrintWriter out = getPrintWriter(request, response);

		// pre-declare some variables to be used in iterating through
		// items
		String timeLabel;
		StringBuffer linkTitle;

		if (request.getParameter("approved") != null) {
			approvedFilter = Integer.valueOf(request.getParameter("approved"));
		}

		final int span = getSpan(request, parmParser);

		// get starting date
		SaneDate startDate;
		if (parmParser.parameterPresent("txtStart")) {
			try {
				startDate = new SaneDate(request
						.getParameter("txtStart"),
						10);
			} catch (final InvalidDateException ex) {
				startDate = new SaneDate(tz, requestedLocale);
			} // endtry
		} else if (parmParser.parameterPresent("start")) {
			final int jStart = parmParser.getIntParameter("start", -1);

			// ignore start values below the lowest accepted Julian date
			if (jStart >= 2299529) {
				startDate = new SaneDate(jStart);
			} else {
				startDate = new SaneDate();
			} // endif
		} else {
			startDate = new SaneDate(tz, requestedLocale);

			if (span > 0) {
				switch (span) {
				case 7:

					// start week on user's selected day
					startDate.resetToStartDow();
					break;

				default:
					// do nothing
				} // endswitch
			} else {
				// otherwise, start the month on day 1
				startDate.setDay(1);
			} // endif
		} // endif

		// fall back to today for years past 3000
		if (startDate.getYear() > 3000) {
			startDate = new SaneDate(tz, requestedLocale);
		} // endif

		startDate.setLocale(requestedLocale);

		// get ending date
		SaneDate endDate;
		if (parmParser.parameterPresent("txtEnd")) {
			try {
				endDate = new SaneDate(
						request.getParameter("txtEnd"),
						10);
			} catch (final InvalidDateException ex) {
				endDate = new SaneDate(startDate.getJulianDate());
			} // endtry
		} else if (parmParser.parameterPresent("end")) {
			endDate = new SaneDate(parmParser.getIntParameter("end",
					SaneDate.EPOCH_START));
		} else {
			endDate = new SaneDate(startDate.getJulianDate());

			if (span > 0) {
				endDate.add(span - 1);
			} else {
				endDate.setDay(startDate.daysPerMonth());
			} // endif
		} // endif

		endDate.setLocale(requestedLocale);

		// if the end date is before the start date, swap them
		if (endDate.before(startDate)) {
			final SaneDate temp = startDate;
			startDate = endDate;
			endDate = temp;
		} // endif

		// If we are going to list more than 730 days (two years) of
		// events,
		// force the end date down to be only 60 days from start
		if (endDate.getJulianDate() - startDate.getJulianDate() > 730) {
			endDate = new SaneDate(startDate.getJulianDate() + 60);
			endDate.setLocale(requestedLocale);
		} // endif
		request.setAttribute("sdStart", startDate);
		request.setAttribute("sdEnd", endDate);

		// get the items and the display options. If search criteria
		// retrieved, the information will be stored in the request
		// object.
		final Vector itemVector = CalHelper.getItemVectorAndOptions(
				request, requestedLocale);

		// get the display options set by the call above
		final boolean dropdown = ((Boolean) request
				.getAttribute("Dropdown")).booleanValue();
		final boolean integratedFlag = ((Boolean) request
				.getAttribute("bIntegrated")).booleanValue();
		final Boolean bIntegrated = Boolean.valueOf(integratedFlag);

		final SaneDate nextStart = new SaneDate(endDate
				.getJulianDate() + 1);
		final SaneDate prevEnd = new SaneDate(startDate
				.getJulianDate() - 1);

		final SaneDate nextEnd;
		final SaneDate prevStart;

		// if we are doing full months, effectively
		// month+-1, that is a special case.
		final boolean fullMonth = startDate.getDay() == 1
				&& startDate.getMonth() == endDate.getMonth()
				&& endDate.getDay() == endDate.daysPerMonth();

		if (fullMonth) {
			// nextEnd is the last day of the next month
			nextEnd = new SaneDate(nextStart.getJulianDate());
			nextEnd.setDay(nextEnd.daysPerMonth());

			// prevStart is the first day of the previous month
			prevStart = new SaneDate(prevEnd.getJulianDate());
			prevStart.setDay(1);
		} else {
			// if not doing full months (other increments) then we
			// need
			// to add/subtract the number of days.
			nextEnd = new SaneDate(nextStart.getJulianDate()
					+ (endDate.getJulianDate() - startDate
							.getJulianDate()));
			prevStart = new SaneDate(prevEnd.getJulianDate()
					- (endDate.getJulianDate() - startDate
							.getJulianDate()));
		} // endif

		// get search criteria or tab title if any
		final String Criteria = (String) request
				.getAttribute("Criteria");
		boolean fromSearch = false;

		String Title;
		if ("1".equals(request.getAttribute("FromSearch"))) {
			Title = localeStrings.getString("SearchResults");
			fromSearch = true;
		} else {
			Title = (String) request.getAttribute("Title");
		} // endif

		// set the return destination in case user would
		// like to bounce to some other spot...
		final HttpSession sess = request.getSession();
		final boolean userCanViewCal = CalDisplayServlet
				.canUserUseAnyCalendars(currentUser, sess);

		if (userCanViewCal) {
			final String returnDest = "ViewList.html?integral="
					+ (currentUser.isEnabled() ? "1" : "0") + "&start="
					+ startDate.getJulianDate() + "&" + Criteria;

			synchronized (sess) {
				sess.setAttribute("ReturnDestination", returnDest);
				sess.setAttribute("ReturnLabel", "ReturnItemList");
			}
		} // endif

		// get the style sheet name
		final String style_sheet = (String) request
				.getAttribute("StyleSheet");

		// only use the header if not in integrated mode
		String tempHeader = (String) request
				.getAttribute("cHeader");
		if (tempHeader == null) {
			tempHeader = cHeader;
		} // endif

		if (tempHeader != null && !bIntegrated.booleanValue()) {
			final String headerHTML = getHeader(request, tempHeader,
					requestedLocale, localeStrings);
			final String wkHeaderHTML = addRobotsMetaForView(
					headerHTML, startDate);
			out.println(addRSSLinkToHeader(wkHeaderHTML, request,
					localeStrings));
			out.println("<!--");
			out.println(getGeneratorMeta());
			out.println("-->");
		} else {
			out
					.println(getHtmlTag(localeStrings.getLocale()
							.getLanguage()));
			out.println("<head>");
			out
					.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
			out.println(getContentType());
			out.println(getGeneratorMeta());

			// style sheet
			out.println(getCSSBlock(style_sheet, null));
			out.println(getDijitCSS());

			if (Title != null) {
				out.println("<TITLE>" + Title + "</TITLE>");
			} // endif

			// add a link to our RSS feed
			if (bIntegrated
					|| WebApp
							.isFeatureEnabled(Feature.ANONYMOUS_DATA_EXPORT)) {
				out.println(getRSSLinkTag(request, localeStrings));
			} // endif

			if (!shouldRobotsIndex(startDate)) {
				out
						.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
			} // endif

			out.println(getDijitCSS());
			out.println("</HEAD>");
			out.println(getBodyTag("MHVL plain"));

			// if using integrated look, generate page header
			if (bIntegrated.booleanValue()) {
				out.println(getInternalHeader(requestedLocale,
						localeStrings));
				out.println("<DIV ID=CDContent>");
				out
						.println("<DIV Class=PrintInvisible><BR><BR></DIV>");
			} // endif
		} // endif

		String addlArgs = "&dropdown=" + (dropdown ? "1" : "0")
				+ "&integral=" + (bIntegrated.booleanValue() ? "1" : "0")
				+ (approvedFilter == null ? ""
						: "&approved="
								+ approvedFilter.toString())
				+ "&show_stop="
				+ (((Boolean) request.getAttribute("ShowStop"))
						.booleanValue() ? "1" : "0") + "&show_resources="
				+ (((Boolean) request.getAttribute("ShowResources"))
						.booleanValue() ? "1" : "0")
				+ (request.getAttribute("StyleSheetWasArg") == null ? ""
						: "&style_sheet="
								+ URI.strictEncodeURI(style_sheet));

		if (fromSearch) {
			addlArgs += "&from_search=1";
		} // endif

		final String nextPrevArgs = "&amp;" + Criteria
				+ htmlEncode(addlArgs);

		// add the popup window scripts
		out
				.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		out.println(getDijitDateScriptAMD(requestedLocale,
				"dijit/Dialog"));
		out.println("<SCRIPT TYPE=\"text/javascript\">");
		out.println("var style_sheet='" + htmlEncode(style_sheet)
				+ "';");
		out.println("</SCRIPT>");
		out
				.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");

		out
				.println("<FORM Name=frmListCal Action=\"ViewList.html\" Method=Post>");

		// Always pass timezone we are in
		out
				.println("<INPUT TYPE=HIDDEN NAME=\"tzID\" VALUE=\""
						+ timeZoneID + "\">");

		// use this to maintain criteria
		out.println("<INPUT TYPE=HIDDEN Name=\"xCriteria\" Value=\""
				+ htmlEncode(Criteria) + "\">");

		// pass the approval filter in hidden field
		if (approvedFilter != null) {
			out.println("<INPUT TYPE=HIDDEN NAME="
					+ "\"approved\" VALUE=\""
					+ approvedFilter.toString() + "\">");
		} // endif

		if (fromSearch) {
			// use the search display types for this list
			out.println("<INPUT TYPE=HIDDEN NAME=from_search VALUE="
					+ "\"1\">");
		} else if (currentUser.isPrefSet(524288)) {
			out.println(getItemTypesFilterBlock(itemVector, startDate,
					endDate, request, response, localeStrings));
		} // endif

		out.println("<INPUT TYPE=HIDDEN Name=\"offset\" Value=\"0\">");

		out.println("<INPUT TYPE=HIDDEN NAME=\"dropdown\" value="
				+ "\"" + (dropdown ? "1" : "0") + "\">");

		out.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value="
				+ "\""
				+ (((Boolean) request.getAttribute("ShowStop"))
						.booleanValue() ? "1" : "0") + "\">");

		out.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" "
				+ "Value=\""
				+ (((Boolean) request.getAttribute("ShowResources"))
						.booleanValue() ? "1" : "0") + "\">");

		out.println("<INPUT TYPE=HIDDEN Name=integral value=\""
				+ (bIntegrated.booleanValue() ? "1" : "0") + "\">");

		// do we need to pass the style sheet as argument?
		if (request.getAttribute("StyleSheetWasArg") != null) {
			out.println("<INPUT TYPE=HIDDEN Name=style_sheet value="
					+ "\"" + htmlEncode(style_sheet) + "\">");
		} // endif

		out.println("<TABLE summary=\"" + localeStrings.getString("TableLayout")
				+ "\" Class=MHVLOuter>");
		out.println("<TR><TD VALIGN=TOP>");

		out.println("<TABLE summary=\"" + localeStrings.getString("TableLayout") + "\" Class=MHVLInner>");

		if (Title != null) {
			out.println("<TR><TH Class=MHVLTitle><H1>" + Title
					+ "</H1></TH></TR>");
		} // endif

		// set up the table with the controls
		out.println("<TR><TD Class=MHVLControlCell>");

		out.println("<DIV Class=\"ControlCell\">");
		out.println("<TABLE Class=ControlCell summary=\"" + localeStrings.getString("TableLayout")
				+ "\" BORDER=\"0\" CELLSPACING=\"6\" WIDTH=\"100%\">");

		// first row - the date range controls
		out.print("<TR><TD><TABLE summary=\"" + localeStrings.getString("TableLayout") + "\"><TR>");

		out.println("<TH ALIGN=\"LEFT\"><LABEL FOR=IDtxtStart"
				+ ">" + localeStrings.getString("StartingDate")
				+ "</LABEL><TD>");

		final DijitDateTextBoxAMD startDTB = new DijitDateTextBoxAMD(
				startDate, requestedLocale);
		startDTB.setName("txtStart");
		out.println(startDTB.toString());

		out.println("</TD><TH ALIGN=LEFT>"
				+ "<LABEL FOR=IDtxtEnd>"
				+ localeStrings.getString("EndDate") + "</LABEL>"
				+ "</TH><TD>");

		final DijitDateTextBoxAMD endDTB = new DijitDateTextBoxAMD(
				endDate, requestedLocale);
		endDTB.setName("txtEnd");
		out.println(endDTB.toString());

		out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE="
				+ "\"" + localeStrings.getString("Go") + "\">");

		out.println("</TD></TR>");
		out.println("</TABLE>");
		out.println("</TD></TR>");

		// second row... print next / previous and other view choices
		out
				.println("<TR><TD CLASS=\"MHVLControlCell\" ALIGN=\"LEFT\""
						+ " VALIGN=\"Middle\">");
		out.println("<div class=NextPrevious>");

		String strTitle;
		strTitle = localeStrings.getString("Previous");
		out
				.println(CSSIcons.getLinkIcon(
						"previous",
						"ViewList.html?start="
								+ prevStart.getJulianDate()
								+ "&amp;end="
								+ prevEnd.getJulianDate()
								+ "&amp;offset=-1" + nextPrevArgs,
						strTitle, "CSSIconMedium").setAccelerator(
						localeStrings.getString("PreviousAccessKey")));

		strTitle = localeStrings.getString("Next");
		out.println(CSSIcons
				.getLinkIcon(
						"next",
						"ViewList.html?start="
								+ nextStart.getJulianDate()
								+ "&amp;end="
								+ nextEnd.getJulianDate()
								+ "&amp;offset=1" + nextPrevArgs,
						strTitle, "CSSIconMedium").setAccelerator(
						localeStrings.getString("NextAccessKey")));
		out.println("</div>");

		final DropDownMenuButtonAMD moreButton;
		moreButton = getMoreButton(currentUser, userCanViewCal,
				bIntegrated, Criteria, nextPrevArgs, TZTitle,
				localeStrings);

		if (!WebApp.getBooleanProperty("EnableSVDD", true)) {
			final CSSIcons.CSSIcon monthViewIcon;
			final CSSIcons.CSSIcon yearViewIcon;

			monthViewIcon = CSSIcons
					.getIcon("monthcal", null,
							localeStrings.getString("MonthView"),
							CSSIcons.ICONSIZE_NORMAL).setContent(
							localeStrings.getString("MonthView"));

			yearViewIcon = CSSIcons.getIcon("yearcal", null,
					localeStrings.getString("YearView"),
					CSSIcons.ICONSIZE_NORMAL).setContent(
					localeStrings.getString("YearView"));

			final String monthAction = "window.location="
					+ "'ViewCal.html?month=" + startDate.getMonth()
					+ "&year=" + startDate.getYear() + addlArgs
					+ "';";

			final String yearAction;
			yearAction = "window.location='ViewYear.html?week=1"
					+ "&year=" + startDate.getYear() + "&" + Criteria
					+ addlArgs + "';";

			if (moreButton.hasElement("IDAddEventSeparator")) {
				moreButton.insertOptionAfter("IDAddEventSeparator",
						yearViewIcon.toString(), null, yearAction);
				moreButton.insertOptionAfter("IDAddEventSeparator",
						monthViewIcon.toString(), null, monthAction);
			} else {
				moreButton.insertOption(0, yearViewIcon.toString(),
						null, yearAction);
				moreButton.insertOption(0, monthViewIcon.toString(),
						null, monthAction);
			} // endif
		} // endif

		out.println(moreButton.toString());

		// print out view type
		if (WebApp.getBooleanProperty("EnableSVDD", true)) {
			out.println(getViewTypeButton("SelectView", "List",
					"frmListCal.submit();", localeStrings));
		} // endif

		// show the criteria drop down if requested, otherwise keep
		// the criteria in a hidden field
		if (dropdown) {
			out.println(CalHelper.getCriteriaDropDown(Criteria,
					"frmListCal.submit();",
					currentUser == null ? -1 : currentUser.user_id));

			out
					.println("<LABEL Class=Invisible FOR=\"IDcriteria\">"
							+ localeStrings
									.getString("CalendarCriteria")
							+ "</LABEL>");
		} else {
			out
					.println("<INPUT TYPE=\"Hidden\" NAME=\"criteria\""
							+ " VALUE=\"" + htmlEncode(Criteria) + "\">");
		} // endif

		out.println("</TD></TR></TABLE>");

		out.println("</DIV>");
		out.println("</TD></TR>");

		// do one more filter based on the date range
		final Vector finalItemVector = CalHelper
				.doPassOneEliminations(itemVector, startDate, endDate);

		calitemresource.bulkLoadResources(finalItemVector,
				currentUser.user_id, "tok_View");

		calitemattachments.bulkLoadAttachments(finalItemVector);

		// after we have all this info, get a vector for each day
		final Vector[] dayVector = CalHelper
				.getDayVector(
						startDate,
						endDate,
						CalHelper
								.processAdditionalFilters(
										finalItemVector, request,
										currentUser.user_id), true,
						timeZoneID, requestedLocale);

		// get an instance of the formatter
		final CalendarItemFormatter formatter = (CalendarItemFormatter) request
				.getAttribute("Formatter");

		formatter.setTimeZone(tz);
		formatter.setResourceBundle(localeStrings);

		// add a <tr><td> for coding tidyness
		out.println("<TR><TD>");

		// iterate through each date in the period and display
		// information
		final SaneDate today = new SaneDate(startDate
				.getJulianDate());
		today.setLocale(requestedLocale);
		int counter = 0;

		// get the item styles
		final String[] styles = WebApp.getStylesArray();

		// show event details inline instead of as popups?
		final boolean inlineView;
		inlineView = currentUser.isPrefSet(65536);

		HashMap<Integer, List<caltabs>> previouslyCachedTabs = null;

		if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS)) {
			previouslyCachedTabs = new HashMap<Integer, List<caltabs>>();
		} // endif
		SocialNetworkHelper snHelper = null;
		if (WebApp.getBooleanProperty("EnableAddThis", false)) {
			snHelper = SocialNetworkHelper.getInstance(
					getServletContext(), requestedLocale);
		} // endif

		Map<Integer, resource> cmResourceList;

		if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
			cmResourceList = CollectionsUtil
					.collectionToMap(resource
							.getItemsUserCanView(currentUser.user_id));
		} else {
			cmResourceList = Collections.emptyMap();
		} // endif

		boolean displayResourcesForItem;

		displayResourcesForItem = formatter.getIncludeResources();

		if (displayResourcesForItem) {
			if (cmResourceList.isEmpty()) {

				/*
				 * if this is true then display resource references
				 * are turned on and there are no resources for
				 * this script to display...
				 */

				displayResourcesForItem = false;

				formatter.setIncludeResources(false);
			} // endif
		} // endif

		// we need to track what items have been posted in order
		// to display link vs. non-link
		final Set<calitem> dupeCheckSet;

		dupeCheckSet = new HashSet<calitem>(finalItemVector
				.size() << 4);

		do {

			int itemCount;
			String lastTimeLabel;
			StringBuffer dateRow;
			boolean itemsFound;

			// the last entry of the day vector is not displayed
			if (counter >= dayVector.length - 1) {
				break;
			} // endif

			// ok, only generate a date row if items are found
			final Vector dayItems = dayVector[counter];

			itemCount = 0;
			lastTimeLabel = "~~~~~~~~~~~~";

			if (dayItems.size() > 0) {
				dateRow = new StringBuffer(1024);
				itemsFound = false;

				dateRow.append("<TABLE Class=\"MHVLInner\">");
				dateRow
						.append("<THEAD><TR><TH CLASS=MHVLDate COLSPAN=2>")
						.append(
								today.toLongString(localeStrings
										.getString("LongDateFormat")))
						.append(
								"</TH></TR></THEAD><TFOOT><TR><TD"
										+ " COLSPAN=2>&nbsp;</TD></TR></"
										+ "TFOOT><TBODY>");

				final String fullParms;
				fullParms = "," + today.getJulianDate() + ","
						+ bIntegrated + "," + System.currentTimeMillis();

				// check the current day first
				for (itemCount = 0; itemCount < dayItems.size(); itemCount++) {

					// get this calendar item
					final calitem calItem = (calitem) dayItems.elementAt(itemCount);

					// now check to make sure this thing is displayed
					formatter.setItem(calItem);

					if (formatter.isDisplayed()) {
						if (inlineView) {
							if (displayResourcesForItem) {
								if (dupeCheckSet.contains(calItem)) {
									formatter.setIncludeResources(true);
								} else {
									formatter
											.setIncludeResources(false);
								} // endif
							} // endif
						} // endif

						itemsFound = true;

						// create a link title
						linkTitle = new StringBuffer();

						if (calItem.starting_time == null) {
							timeLabel = "&nbsp;";
						} else {
							timeLabel = formatter.getTimeLabel(today,
									3);

							if (timeLabel == null) {
								timeLabel = "&nbsp;";
							} // endif
						} // endif

						if (timeLabel.equals(lastTimeLabel)) {
							timeLabel = "&nbsp;";
						} else {
							lastTimeLabel = timeLabel;
						} // endif

						// print out the time label
						dateRow.append("<TR><TD Class=MHVLTimeCell>")
								.append(timeLabel).append(
										"</TD><TD Class=MHVLDataCell>");

						// display link??
						if (formatter.showLink()) {
							formatter.getLinkTitle(today, linkTitle);

							dateRow
									.append("<H3 Class=MHVLItemLink ><A "
											+ "Class=\"MHVLItemLink");

							if (calItem.approved != 1) {
								dateRow.append(" UnapprovedEvent");
							} // endif

							dateRow.append('"');

							CalDisplayServlet.getStyle(styles,
									calItem.style_id, dateRow);

							if (inlineView) {
								if (dupeCheckSet.contains(calItem)) {
									dateRow
											.append(" HREF=\"#CI_")
											.append(
													calItem.cal_item_id)
											.append("\" ");
								} else {
									dateRow
											.append(" NAME=\"CI_")
											.append(
													calItem.cal_item_id)
											.append("\" ");
								} // endif
							} else {
								dateRow
										.append(
												" HREF=\"JavaScript:popItem(")
										.append(calItem.cal_item_id)
										.append(fullParms).append(
												");\" ");
							} // endif

							if (linkTitle.length() > 0) {
								dateRow.append("TITLE=\"").append(
										linkTitle).append('"');
							} // endif
						} else {
							// no link to display...
							dateRow
									.append("<SPAN CLASS="
											+ "\"MHVLItemNoLink\"");

							// otherwise, display the style class of item
							CalDisplayServlet.getStyle(styles,
									calItem.style_id, dateRow);
						} // endif

						dateRow.append('>');

						formatter.getEventDescription(today, dateRow);

						if (formatter.showLink()) {
							dateRow.append("</A></H3>");

							if (inlineView) {
								getInlineEventDetail(request, today,
										dateRow, requestedLocale,
										localeStrings, bIntegrated
												.booleanValue(),
										dupeCheckSet, permissionCache,
										cmResourceList, calItem,
										currentUser, previouslyCachedTabs, snHelper);
							} // endif
						} else {
							dateRow.append("</SPAN>");
						} // endif

						// save this calendar item. in case we display
						// it twice...
						dupeCheckSet.add(calItem);

						dateRow.append("</TD></TR>");
					} // endif
				} // next itemCount

				dateRow.append("</TBODY></TABLE>");

				if (itemsFound) {
					out.println(dateRow.toString());
				} // endif
			} // endif

			// move on to the next day
			today.add(1);
			++counter;
		} while (true);

		// all done with output..
		out.println("</TD></TR></TABLE></TD></TR></TABLE></FORM>");

		// output any JS that we need
		if (snHelper != null) {
			out.println(snHelper.getSingleItemPageLevelCode());
		} // endif

		// display the auto legend if set
		if (WebApp.getBooleanProperty("AutoLegend", false)) {
			out.println(StyleHelper.generateAutoLegend(
					finalItemVector, localeStrings, null, startDate,
					endDate).toString());
		} // endif
		if (enableTZ) {
			if (checkCachedPermission(permissionCache, currentUser,"tok_EditPrefs",
					32775, -1)) {
				out.println("<A HREF=\""
						+ (bIntegrated.booleanValue() ? "ChangePwd.html"
								: "ChangeAnonPrefs.html")
						+ "\" TITLE=\""
						+ localeStrings.getString("Change") + "\">");
				out.println(TZTitle);
				out.println("</A><BR><BR>");
			} else {
				out.println(TZTitle + "<BR><BR>");
			} // endif
		} // endif

		// If allowed, print the form for adding an item
		if (userCanViewCal) {
			CalDisplayServlet.printAddItemForm(out, sess, null,
					Criteria, localeStrings);
		} // endif

		// We only need a footer if we are displaying a full page
		if (bIntegrated.booleanValue()) {
			out.println(UserMenu.getMenuJS(request.getSession(),
					localeStrings, currentUser));
		} else {

			// get footer file
			String tempFooter = (String) request
					.getAttribute("cFooter");
			if (tempFooter == null) {
				tempFooter = cFooter;
			} // endif

			if (tempFooter != null) {
				out.println(getFooter(tempFooter, requestedLocale,
						localeStrings));
			} // endif
		} // endif

		// if integrated, close container
		if (bIntegrated.booleanValue()) {
			out.println("</DIV>");
		} // endif
		out.println("</BODY></HTML>");
		out.close();
	} // end doGet

	
	private static List<caltabs> getCachedTabs(final int calendar_id,Map<Integer,List<caltabs>> previouslyCachedTabs) {

		final Integer calInt;
		calInt=Integer.valueOf(calendar_id);
		List<caltabs> readTabs;
		readTabs=previouslyCachedTabs.get(calInt);
		if (readTabs==null) {
			readTabs=caltabs.getItemsForCalendar(calendar_id);
			previouslyCachedTabs.put(calInt, readTabs);
		}//endif

		return(readTabs);
	}//getCachedTabs

	/**
	 * Append inline event detail
	 * 
	 * @param today
	 *            The date for which to display this event
	 * @param dateRow
	 *            buffer to append output to
	 * @param dupeCheckSet
	 *            Set of events that have already been displayed
	 * @param calItem
	 *            calItem object
	 */
	static void getInlineEventDetail(final HttpServletRequest request,
			final SaneDate today, final StringBuffer dateRow,
			final Locale locale, final ResourceBundle localeStrings,
			final boolean bIntegrated, final Set<calitem> dupeCheckSet,
			final Map<String, Map<Integer, Boolean>> permissionCache,
			final Map<Integer, resource> cmResourceList, final calitem calItem,
			final User user, final Map<Integer, List<caltabs>> previouslyCachedTabs,
			final SocialNetworkHelper snHelper
			) {

		if (dupeCheckSet.contains(calItem)) {
			dateRow.append("<HR Class=MHVLContentSeparator>\n");
			return;
		} // endif

		dateRow.append(getIconLinks(request, user, calItem, permissionCache,localeStrings, bIntegrated,
				1, today.getJulianDate(), null, snHelper));
		

		// get additional information to display
		if (calItem.add_info_url != null) {
			String addInfoUrl = calItem.add_info_url;

			// prepend the protocol
			if (addInfoUrl.startsWith("www.")) {
				addInfoUrl = "http://" + addInfoUrl;
			} // endif

			dateRow.append("<BR><A HREF=\"");
			htmlEncode(addInfoUrl, dateRow);
			dateRow.append("\" TARGET=_BLANK").append(
					System.currentTimeMillis()).append(">");

			if (calItem.add_info_url.length() > 60) {
				htmlEncode(calItem.add_info_url.substring(0, 60 - 1), dateRow);
				dateRow.append("...");
			} else {
				htmlEncode(calItem.add_info_url, dateRow);
			} // endif

			dateRow.append("</A>");
		} // endif

		// add contact information?
		if (calItem.contact_info != null || calItem.contact_name != null) {
			dateRow.append("<BR><EM>").append(localeStrings
					.getString("Contact")).append("</EM>&nbsp;&nbsp;").append(
					calItem.getContactInfoHtml());
		} // endif

		if (!cmResourceList.isEmpty()) {
			Vector resources;

			resources = calItem.getResources();

			if (!resources.isEmpty()) {
				String lastType = "~";
				StringBuilder response;

				response = new StringBuilder(1024);

				response.append("<table class=ResourceList>");

				for (final Object obj : resources) {
					final calitemresource cir;

					cir = (calitemresource) obj;

					if (cmResourceList.containsKey(cir.resource_id)) {
						if (!lastType.equals(cir.type_description)) {
							if (!lastType.equals("~")) {
								response.append("</td></tr>");
							} // endif

							lastType = cir.type_description;

							response
									.append("<tr><th style=\"vertical-align: "
											+ "top; text-align: left;\">")
									.append(lastType).append("</th><td>");
						} // endif

						response.append(cir.toString()).append("<br>");
					}
				}

				if (!lastType.equals("~")) {
					response.append("</td></tr></table>");

					dateRow.append(response.toString());
				} // endif
			} // endif
		} // endif

		// see if we should display address info
		if (calItem.location_id != null) {
			final location calItemLocation;

			calItemLocation = new location(calItem.location_id.intValue());

			dateRow.append("<br><em>").append(localeStrings
					.getString("Location")).append("</em>&nbsp;&nbsp;")
					.append(calItemLocation.getCompleteLocationString());

			if (MapHelper.isMappable(calItemLocation)) {
				dateRow.append(" - ").append(
						MapHelper.getMapLink(calItemLocation, localeStrings));
			} // endif
		} // endif

		// display image attachments inline, collect the others in a table
		calitemattachments currentAttachment;
		attachments theAttachment;
		StringBuffer fileDate = new StringBuffer();
		Vector attachmentList;
		String attachmentTypeIcon;

		attachmentList = calItem.getAttachments();
		for (int x = 0; x < attachmentList.size(); ++x) {
			currentAttachment = (calitemattachments) attachmentList.elementAt(x);
			theAttachment = currentAttachment.getAttachment();

			if (!theAttachment.isImage()) {
				if (fileDate.length() == 0) {
					fileDate
							.append("<TABLE Class=MHVIBordered>")
							.append("<TR><TH>")
							.append(localeStrings.getString("FileName"))
							.append("</TH><TH>")
							.append(localeStrings.getString("FileSize"))
							.append("</TH><TH>")
							.append(localeStrings.getString("FileType"))
							.append("</TH></TR>");
				} // endif

				fileDate.append("<TR><TD>");

				// OK, now we want to link this to a file directly...
				fileDate
						.append("<A style=\"text-decoration: underline;\""
								+ " HREF=\"");

				if ("text/url".equals(theAttachment.mime_type)) {
					htmlEncode(currentAttachment.file_name, fileDate);
				} else {
					fileDate.append("attachments/").append(
							theAttachment.attachment_id).append('/').append(
							calItem.cal_item_id).append('/').append(
							htmlEncode(theAttachment.file_name, new StringBuffer()));
				} // endif

				fileDate.append("\" TITLE=\"").append(
						localeStrings.getString("OpenFile")).append("\">");

				if (theAttachment.getThumbnailName() == null) {
					attachmentTypeIcon = CalHelper.getMimeTypeIcon(
							theAttachment.mime_type, localeStrings);

					if (attachmentTypeIcon != null) {
						fileDate
								.append(
										"<img class=\"AttachmentIcon\""
												+ " src=\"")
								.append(attachmentTypeIcon)
								.append(
										"\" style=\"height: 48px; width: "
												+ "48px; margin-right: 16px;\">");
					} // endif
				} else {
					fileDate.append("<img src=\"attachments/").append(
							theAttachment.attachment_id).append('/').append(
							calItem.cal_item_id).append('/').append(
							"thumbnail.jpg").append("\"><br>");
				} // endif

				fileDate
						.append(htmlEncode(currentAttachment.file_name, new StringBuffer()))
						.append("</a></td><td valign=top>");

				if (theAttachment.file_size == 0) {
					fileDate.append("&nbsp;");
				} else {
					fileDate.append(ViewItem.scaleFileSize(
							theAttachment.file_size, locale));
				} // endif

				fileDate
						.append("</TD><TD VALIGN=TOP>")
						.append(
								CalHelper.getMimeTypeLabel(
										theAttachment.mime_type, localeStrings))
						.append("</TD></TR>");
			} else {
				dateRow.append(
						"<IMG" + " CLASS=MHVLImg BORDER=0 SRC=\"");

				if ("text/url".equals(theAttachment.mime_type)) {
					htmlEncode(currentAttachment.file_name, dateRow);
				} else {
					dateRow.append(
							"attachments/").append(theAttachment.attachment_id)
							.append('/').append(calItem.cal_item_id).append('/')
							.append(htmlEncode(currentAttachment.file_name, new StringBuffer()));
				} // endif

				dateRow.append('"');

				if (currentAttachment.description != null) {
					dateRow.append(" ALT=\"");
					htmlEncode(currentAttachment.description, dateRow);
					dateRow.append('"');
				} // endif

				theAttachment.getHeightWidth(dateRow, 800);

				dateRow.append('>');
			} // endif
		} // next x

		if(calItem.xml_data!=null && previouslyCachedTabs!=null){
		
			final List<caltabs> currentTabs;
			currentTabs=getCachedTabs(calItem.calendar_id, previouslyCachedTabs);

			final Set<String> existingFields=new HashSet<String>();
			
			final Properties xmlTabData;
			xmlTabData=calItem.getXMLTabData();

			dateRow.append("<TABLE>");
	
			// let's go through all the plugin fields...
			for (int k=0;(xmlTabData!=null && currentTabs!=null && k<currentTabs.size());++k) {
				
				final caltabs currentTab;
				final XMLInputTab xmlTab;
				final boolean groupFields;
				
				currentTab=(caltabs)currentTabs.get(k);
	
				xmlTab=new XMLInputTab(currentTab.xml_doc);
					
				groupFields="yes".equals(XMLBase.getAttributeValue(xmlTab.getTabNode(),"GroupFields", "no"));
					
				List<Node> xmlFields;
				Node xmlFieldNode;
				String xmlFieldLabel;
				String xmlFieldName;
				String xmlFieldClass;
				String fieldType;
				String fieldValue;
				
				if (bIntegrated) {
					xmlFields=xmlTab.getFields(null);
				} else {
					xmlFields=xmlTab.getFields(Boolean.TRUE);
				}//endif
				

				if(groupFields){
					dateRow.append("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
					dateRow.append("<TR><TH Class=CustomTabHeading COLSPAN=2>");
					dateRow.append(xmlTab.getCaption());
					dateRow.append("</TH></TR>");
				}//endif 
				
				for (int l=0; l<xmlFields.size(); l++) {
		
					xmlFieldNode=xmlFields.get(l);
					xmlFieldLabel=XMLBase.getNodeText(XMLBase.getElementNode(xmlFieldNode, "Caption")); 
					xmlFieldName=XMLBase.getNodeText(XMLBase.getElementNode(xmlFieldNode, "Name"));
					xmlFieldClass=XMLBase.getNodeText(XMLBase.getElementNode(xmlFieldNode, "CSSDisplayClass"));
	
					fieldType=XMLBase.getAttributeValue(xmlFieldNode, "Datatype");
	
					fieldValue=xmlTabData.getProperty(xmlFieldName);
					
					if (fieldValue!=null) {
					
						if (!groupFields) {
							// if we have seen this field before don't display it
							if (existingFields.contains(xmlFieldName)) {
								continue;
							} else {
								existingFields.add(xmlFieldName);
							}//endif
						}//endif
						
						dateRow.append("<TR><TH SCOPE=\"ROW\" CLASS=MHVILabel ALIGN=LEFT");
						dateRow.append(" VALIGN=TOP>");
						dateRow.append(xmlFieldLabel);
						dateRow.append("</TH><TD>");
						
						if ("url".equals(fieldType) || "smtpaddress".equals(fieldType)) {
							dateRow.append("<A");
							if(xmlFieldClass!=null){
								dateRow.append(" CLASS=\"");
								dateRow.append(xmlFieldClass);
								dateRow.append('"');
							}//endif
					
							dateRow.append(" ID=\"");
							dateRow.append("IDCustom").append(xmlFieldName);
							dateRow.append("\" TARGET=\"_C").append(xmlFieldName).append(System.currentTimeMillis());
							dateRow.append("\"");
							dateRow.append(" HREF=\"");
	
							if ("smtpaddress".equals(fieldType)){
								dateRow.append("mailto:");
							} // endif
							
							if ("smtpaddress".equals(fieldType) || !isScriptURL(fieldValue)) {
								htmlEncode(fieldValue, dateRow);
							} // endif
							dateRow.append("\">");
							htmlEncode(fieldValue, dateRow);
							dateRow.append("</A>");
						} else {
							if(xmlFieldClass==null){
								htmlEncode(fieldValue, dateRow);
							}else{
								dateRow.append("<SPAN CLASS=\"");
								dateRow.append(xmlFieldClass);
								dateRow.append("\">");
								htmlEncode(fieldValue, dateRow);
								dateRow.append("</SPAN>");
							}//endif 
						} // endif
						
						dateRow.append("</TD></TR>");
					} // endif
				} // next l

				if(groupFields){
					dateRow.append("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
				}//endif 
				
			} // next k

			dateRow.append("</TABLE>");
		}//endif
		
		// display long description
		if (calItem.long_description != null) {
			dateRow.append("<BR>");

			final MHBuffer blurb;

			final String htmlEncoded = ViewItem
					.makeUrlsLinks(calItem.long_description);
			blurb = new MHBuffer(htmlEncoded);

			if (!WebApp.getBooleanProperty("Security.AllowJavascript")
					&& !WebApp.getBooleanProperty("EnableRichText")) {
				if (blurb.indexOf("<br") < 0 && blurb.indexOf("<BR") < 0) {
					blurb.replace("\n", "<BR>\n");
				} // endif
			} // endif

			dateRow.append(
					"<BR><DIV CLASS=LongText>").append(
					ViewItem.makeUrlsLinks(blurb.toString())).append("</DIV>");
		} // endif

		// now display any non-image attachments
		if (fileDate.length() > 0) {
			dateRow.append(fileDate).append("</TABLE>");
		} // endif

		dateRow.append("<HR Class=MHVLContentSeparator>\n");
	} 

	private static boolean checkCachedPermission(
			final Map<String, Map<Integer, Boolean>> permissionCache,
			final User user, final String token, final int checkField,
			final int itemCalendarId) {

		final String tokenPlusField;

		tokenPlusField = token + '_' + checkField;

		if (!permissionCache.containsKey(tokenPlusField)) {
			permissionCache.put(tokenPlusField, new HashMap<Integer, Boolean>());
		} // endif

		final Map<Integer, Boolean> hashtableForThisCheck;
		final Integer itemCalId;

		hashtableForThisCheck = permissionCache.get(tokenPlusField);
		itemCalId = Integer.valueOf(itemCalendarId);

		if (!hashtableForThisCheck.containsKey(itemCalId)) {
			final boolean result;

			result = user.checkSecurity(checkField, itemCalendarId, token);

			hashtableForThisCheck.put(itemCalId, result);
		} // endif

		return hashtableForThisCheck.get(itemCalId).booleanValue();
	} // end checkCachedPermission

	static String getIconLinks(final HttpServletRequest request,
			final User user, final calitem item,
			final Map<String, Map<Integer, Boolean>> permissionCache,
			final ResourceBundle localeStrings,
			final boolean bAllowEdit, final int nDisplayStyle,
			final int entryDate, final String ImgDir, final SocialNetworkHelper snHelper) {

		CSSIcons.CSSIcon currentIcon;
		final StringBuffer returnValue;
		boolean atLeastOneIcon;

		atLeastOneIcon = false;
		returnValue = new StringBuffer(512);

		returnValue.append("\n<SPAN CLASS=PrintInvisible style=\"margin-left: "
				+ "1em;\">");

		boolean userGetThere;

		if (bAllowEdit) {
			userGetThere = item.owner == user.user_id;

			if (!userGetThere) {
				userGetThere = checkCachedPermission(permissionCache, user,
						"tok_EditOthersItems", 32768,
						item.calendar_id);
			} // endif

			if (userGetThere) {
				atLeastOneIcon = true;

				final MessageFormat formatterObj;

				formatterObj = new MessageFormat(localeStrings
						.getString("EditItem"));

				final String strTitle;
				strTitle = formatterObj.format(new Object[] { item.description },
						new StringBuffer(), null).toString();

				final StringBuffer cgiArgs;

				cgiArgs = new StringBuffer("EditItem.html?cal_item_id=");
				cgiArgs.append(item.cal_item_id);

				if (item.getType()==3) {
					currentIcon = CSSIcons.getLinkIcon("edit", cgiArgs
							.toString(), strTitle);
				} else {
					currentIcon = CSSIcons
							.getIcon("edit", "popInstanceOrSeries("
									+ item.cal_item_id + "," + entryDate
									+ ");", strTitle);
				} // endif

				returnValue.append(
						currentIcon.setSize("CSSIconSmall").toString()).append(
						'\n');
			} // endif
		} // endif

		// The icon links to the iCal export of the item
		if (bAllowEdit || WebApp.getBooleanProperty("EnableICalExport")) {

			atLeastOneIcon = true;
			returnValue
					.append(
							CSSIcons.getLinkIcon(
									"ical",
									"iCal/" + item.cal_item_id + ".ics"
											+ "?dtwhen=" + entryDate,
									localeStrings.getString("iCalExport")))
					.append('\n');
		} // endif

		// check reminder permission and whether the feature is available...
		userGetThere = checkCachedPermission(permissionCache, user,
				"tok_CreateReminders", 32775, -1)
				&& WebApp.isFeatureAvailable(Feature.USER_REMINDERS);

		if (userGetThere) {
			atLeastOneIcon = true;
			returnValue.append(
					CSSIcons.getIcon("alarm", "popReminder("
							+ item.cal_item_id + "," + (bAllowEdit ? "1" : "0")
							+ ");", localeStrings
							.getString("CreateEditReminders"))).append('\n');
		} // endif

		// if we are social networking add this-a-link
		if(snHelper!=null){

			final String serverSideProtocolTag;
			final String serverSidePort;
			
			serverSideProtocolTag=request.getScheme();
			serverSidePort=(serverSideProtocolTag.equalsIgnoreCase("http")?(request.getServerPort()==80? "":":"+request.getServerPort()):(request.getServerPort()==443? "":":"+request.getServerPort()));

			String link=request.getScheme() + "://" + request.getServerName() + serverSidePort + request.getContextPath() + "/ViewItem.html?from_social=1&amp;cal_item_id=" + item.cal_item_id + "&amp;dtwhen="
					+ entryDate;
			
			returnValue.append(snHelper.getSingleItemLink(link, item.description));
			
			atLeastOneIcon=true;
		}//endif 
		
		if (atLeastOneIcon) {
			returnValue.append("</SPAN>");
			return (returnValue.toString());
		} else {
			return ("");
		} // endif
	} // end getIconLinks

	/**
	 * This method checks to see if a span parameter was specified. Pull it in
	 * whatever manner it was specified.
	 * 
	 * @param request
	 *            The servlet request
	 * @param parmParser
	 *            The parameter parser
	 * @return The span, if any or Integer.MIN_VALUE if no span was specified.
	 */
	private static final int getSpan(final HttpServletRequest request,
			final ParameterParser parmParser) {
		final int span;
		if (parmParser.parameterPresent("span")) {
			span = parmParser.getIntParameter("span");
		} else if (parmParser.parameterPresent("dayspan")) {
			span = parmParser.getIntParameter("dayspan");
		} else if (request.getAttribute("span") != null) {
			span = Integer.parseInt((String) request.getAttribute("span"));
		} else if (request.getAttribute("dayspan") != null) {
			span = Integer.parseInt((String) request.getAttribute("dayspan"));
		} else {
			span = Integer.MIN_VALUE;
		} // endif
		return span;
	} 
}
