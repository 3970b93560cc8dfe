/*
 * Lists the calendar items that wait for the current user's approval and applies the approve, deny
 * or defer choices posted back for them. The GET side writes one row per pending item for each
 * calendar the user approves for, with radio buttons named "opg_<itemId>_<calendarId>" and a
 * textarea named "reason_<itemId>_<calendarId>". It then writes a second table of the user's own
 * items that still wait on other approvers. The POST side rebuilds the same field names, saves,
 * logs and notifies for each posted item, and renders the page again through doGet with any
 * collected messages. A map holding a "HasItems" flag goes to the tour, and CheckPreconditions
 * reads it to pick slides.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ApproveItems extends CalServlet {

	/**
	 * Radio button values written into the form and switched on in doPost; an unknown posted value
	 * makes doPost throw IllegalArgumentException.
	 */
	private static final int 
		OPTION_DEFER = 0,
		OPTION_APPROVE = 1,
		OPTION_DENY = 2;
		;
	
	
	public ApproveItems() {
		super();
	}

	/**
	 * Return the recurrence description or the starting date of a single item
	 * @param ci the item to describe
	 * @param loc the locale used for formatting dates
	 * @param rb the resource bundle for labels
	 * @return the description text
	 */
	protected static String getStartOrRecurrenceInfo(calitem ci, Locale loc, ResourceBundle rb){
		// Type 3 gives the start date plus an optional start time. Type 4 lists the exception
		// dates. Any other type uses the item's recurrence description.
		StringBuffer s = new StringBuffer();
		switch (ci.getType()) {
		case 3:
			s.append(ci.starting_date.toString(loc));
			if (ci.starting_time != null)
				s.append(' ').append(ci.starting_time);
			break;
		case 4:
			s.append(rb.getString("SpecificDates")).append(" (");
			for (Iterator iter = ci.getExceptions().iterator(); iter.hasNext();)
				s.append(((SaneDate)iter.next()).toString(loc)).append(", ");
			// Cuts the ", " left after the last date, so dates a and b give "SpecificDates (a,
			// b)".
			s.setLength(s.length()-2);
			s.append(')');
			break;
		default:
			s.append(ci.getRecurrenceDescription(loc, rb));
		}
		return s.toString();
	}
	/** {@inheritDoc} */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{
		// Plain GET requests render the page with no message dialog text.
		doGet(request, response, null);
	}
	
	/**
	 * Process the web request
	 * @param request The servlet request we are processing
	 * @param response The servlet response we are processing
	 * @param error a possible error message to display for the user
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response, 
			String error)
		throws IOException {
			
		User user = getUser(request, response);
		// Nothing is written when no user is resolved.
		if (user == null) return;

		Locale loc = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(loc);
		HttpSession session = request.getSession();
		// Records this page and its label key as the session's return target; the lock orders the
		// two writes against other requests in the same session.
		synchronized(session){
			session.setAttribute("ReturnDestination", "ApproveItems.html");
			session.setAttribute("ReturnLabel", "ReturnApprItems");
		}
		//get  a list of items for approval
		Vector calendars = user.getCalendarsApprovesFor();
		
		// Collects the rows for the items to approve. Its length later decides whether the form,
		// the save icon and the onload change handler are written at all.
		StringBuffer sbItemsPendingApproval = new StringBuffer(512);
		
		//do we set a warning if no resources?
		boolean bWarnNoResource = WebApp.getBooleanProperty("WarnNoResources");
		
		// Today's date in the application time zone, used for the past-due test.
		SaneDate sdToday = new SaneDate(WebApp.getTimeZone(), loc);
		//state handed to the tour preconditions
		Map<String, Object> req = new HashMap<>();
		for (Enumeration e = calendars.elements(); e.hasMoreElements();){
			calendar cal = (calendar)e.nextElement();
			Vector vItemsPendingApproval = cal.getCalItemsPendingApproval();
			Enumeration items = vItemsPendingApproval.elements();
			// A calendar's header rows are added only when it has pending items, so calendars with
			// none leave the buffer untouched.
			if (!vItemsPendingApproval.isEmpty())
				sbItemsPendingApproval.append("<tr><td colspan=2>&nbsp;</td></tr>")
				 .append("<tr><th colspan=2>")
					.append(htmlEncode(cal.toString(), new StringBuffer()))
					.append("</th></tr>")
				.append("<TR><TH>")
					.append(rb.getString("Event"))
					.append("</TH><TH>")
					.append(rb.getString("Action"))
					.append("</TH></TR>")
				;

			
			while (items.hasMoreElements()){
				calitem ci = (calitem) items.nextElement();
				req.put("HasItems", Boolean.TRUE);
				// Encoded once and reused as the link text and as the argument of every tooltip
				// pattern below.
				String sDesc = htmlEncode(ci.description, new StringBuffer()).toString();
		
				sbItemsPendingApproval
					.append("<TR>")
					.append("<TD style=\"vertical-align: top; padding-right: 2em;\">")
					.append("<A HREF=\"javascript:popItem(")
					.append(ci.cal_item_id)
					.append(",-1,true);\">")
					.append(sDesc)
					.append("</a><BR>");
				
				if (ci.contact_name != null || ci.contact_info != null)
					sbItemsPendingApproval
						.append(ci.getContactInfoHtml())
						.append("<br>");
				
				//location
				if (ci.location_id != null){
					location loc2 = new location(ci.location_id.intValue());
					sbItemsPendingApproval
						.append("<em>").append(rb.getString("Location")).append(": </em>")
						.append(loc2.getCompleteLocationString())
						.append("<br>");
				}
				
				
				sbItemsPendingApproval.append(getStartOrRecurrenceInfo(ci, loc, rb));
				
				// The warning shows only when the item has no resources and the WarnNoResources
				// property is on.
				if (ci.getResources().isEmpty() && bWarnNoResource)
					sbItemsPendingApproval
					.append("<SPAN CLASS=\"NoResourceWarning\">")
					.append(rb.getString("NoResourceWarning"))
					.append("</SPAN>");
				
				sbItemsPendingApproval.append("</TD><TD>");
				
				// validateObject may throw calitemValidateException, which replaces the action
				// cell with an edit link and the list of problems.
				try {
					//determine if past due
					boolean bPastDue = ci.ending_date != null && ci.ending_date.before(sdToday);
					boolean canApproveItem = ci.validateObject(loc);
					boolean areAllResourcesApproved = ci.areAllResourcesApproved();					
					boolean applyApproval = canApproveItem && areAllResourcesApproved;
					
					// Radio buttons appear when the item is valid or past due, and also either all
					// resources are approved or it is past due. A valid item with unapproved
					// resources shows ItemPendingResources. An item that is neither valid nor past
					// due gets an empty cell. A past-due item whose resources are not approved
					// still gets radios, but Approve is disabled.
					if (canApproveItem || bPastDue){
						if (areAllResourcesApproved || bPastDue){
							// Item 42 shown under calendar 7 gives "42_7", so its fields are
							// "opg_42_7" and "reason_42_7". Adding the calendar id keeps one item
							// separate when it is listed under several calendars.
							String id = ci.cal_item_id + "_" + cal.calendar_id;
							sbItemsPendingApproval
								.append("<div class=ApproveOptionGrouping>");
							
							MessageFormat mf = new MessageFormat(rb.getString("ApproveRequestFor"));
							sbItemsPendingApproval
								.append("<span class=CheckBoxGrouping>")
								.append("<INPUT ID=opgApprove_")
								.append(id)
								.append(" TYPE=RADIO NAME=\"opg_")
								.append(id)
								.append("\" VALUE=\"")
								.append(OPTION_APPROVE)
								.append('"');
							if (!applyApproval) sbItemsPendingApproval.append(" disabled");
							sbItemsPendingApproval
								.append(" title=\"")
								.append(mf.format(new Object[]{sDesc}, new StringBuffer(), null).toString())
								.append('"')
								.append("><LABEL FOR=opgApprove_")
								.append(id).append('>')
								.append(rb.getString("Approve"))
								.append("</LABEL></span> ");
							
							mf = new MessageFormat(rb.getString("DenyRequestFor"));
							sbItemsPendingApproval
								.append("<span class=CheckBoxGrouping><input id=opgDeny_")
								.append(id)
								.append(" type=radio name=\"opg_")
								.append(id)
								.append("\" VALUE=\"")
								.append(OPTION_DENY)
								.append("\" title=\"")
								.append(mf.format(new Object[]{sDesc}, new StringBuffer(), null).toString())
								.append('"');
							// Past-due items start with Deny selected; all others start with Defer
							// selected.
							if (bPastDue)
								sbItemsPendingApproval.append(" checked");
							sbItemsPendingApproval
								.append("><label for=opgDeny_")
								.append(id).append('>')
								.append(rb.getString("DenyReq"))
								.append("</label></span> ");
							
							mf = new MessageFormat(rb.getString("DeferRequestFor"));
							sbItemsPendingApproval
								.append("<span class=CheckBoxGrouping><INPUT ID=opgDefer_")
								.append(id)
								.append(' ')
								.append(" type=radio name=\"opg_")
								.append(id)
								.append("\" value=\"")
								.append(OPTION_DEFER)
								.append("\" title=\"")
								.append(mf.format(new Object[]{sDesc}, new StringBuffer(), null).toString())
								.append('"');
							if (!bPastDue)
								sbItemsPendingApproval.append(" checked");
							sbItemsPendingApproval
								.append("><label for=opgDefer_")
								.append(id).append('>')
								.append(rb.getString("DeferDecision"))
								.append("</label></span>")
								.append("</div>");
							
							sbItemsPendingApproval
								.append("<textarea placeholder=\"")
								.append(rb.getString("Comments"))
								.append("\" id=idComments")
								.append(id)
								.append(" rows=4 cols=40 name=\"reason_")
								.append(id).append("\">");
							// Pre-fills the comment with "_", which doPost takes as the signal to
							// skip the log entry and the notifications. Denying a past-due item
							// therefore stays silent unless the approver edits the comment.
							if (bPastDue)
								sbItemsPendingApproval.append("_");

							sbItemsPendingApproval.append("</TEXTAREA>");
						} else
							sbItemsPendingApproval.append(rb.getString("ItemPendingResources"));
					} 
				}catch (calitem.calitemValidateException icve) {
					// The tooltip pattern gets the raw description, unlike the encoded one used
					// for the approve, deny and defer tooltips.
					MessageFormat mf = new MessageFormat(rb.getString("EditItem"));
					String sTooltip = mf.format(new Object[]{ci.description}, new StringBuffer(), null).toString();

					sbItemsPendingApproval.append(CSSIcons.getLinkIcon("edit", 
						"EditItem.html?cal_item_id=" + ci.cal_item_id, 
						sTooltip, "CSSIconSmall"));
					sbItemsPendingApproval.append("<ul>");
					for (Iterator iter = icve.iterator(); iter.hasNext();){
						String key = (String)iter.next();
						sbItemsPendingApproval.append("<li>");
						// Validation keys that the bundle cannot resolve are shown as the key text
						// itself.
						try {
							sbItemsPendingApproval.append(rb.getString(key));
						} catch (Exception e2) {
							sbItemsPendingApproval.append(key);
						}
					}
					sbItemsPendingApproval.append("</ul>");
				}

				sbItemsPendingApproval.append("</TD></TR>\n");
			}
		}
		
		
		// Output begins only after every pending row has been built, since the header and body tag
		// depend on whether any rows exist.
		PrintWriter out = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);

		out.print(getHtml5Tag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("ApproveItems"), 
			null,
			getDijitCSSFiles()[0], getDijitCSSFiles()[1])
		);
		// The change handler warns with FormNavWarning on navigation only when the form is
		// present.
		out.println(getBodyTag("plain", 
			sbItemsPendingApproval.length() == 0 ? 
				null : 
				"onload=\"registerChangeHandler(document.frmApproveItems,'" + 
					rb.getString("FormNavWarning") + 
				"');\"" 
					));
		out.println(getDijitScriptAMD(loc, "dijit/Dialog"));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		
		out.println(getInternalHeader(loc, rb));
		out.println("<BR><BR>");
		
		//dlg
		out.println(getMessageDialog(error, rb.getString("Notice")));
		
		out.println( 
			"<TABLE Class=FormWrapper>"
			+ "<TR><TH Class=Title>"
			+ rb.getString("ApproveItems")
			+ "<DIV Class=IconContainer>" 
			);
			// The save icon clicks the submit button IDbtnSaveChanges further down, so it is
			// written only with the form.
			if (sbItemsPendingApproval.length() > 0)
				out.println(
				CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();",  rb.getString("Save"))
				);
			out.println(
			getCssHelpLink("ApproveItems.htm", CSSIcons.ICONSIZE_NORMAL, rb) +
			"</DIV></TH></TR><TR><TD>" 
			);
		if (sbItemsPendingApproval.length() > 0){
			out.println("<FORM Action=\"ApproveItems.html\" Name=frmApproveItems Method=POST>");
			out.println("<TABLE Class=WrappedForm>");
			out.println(
				"<TR><TH COLSPAN=2>" +
				rb.getString("ItemsPendingAppr") +
				"</TH></TR>"
			);
			
			out.println(sbItemsPendingApproval.toString());
			// doPost treats a missing btnSubmit parameter as a plain view request.
			out.println("<TR><TH Class=Controls COLSPAN=\"2\" ><INPUT ID=IDbtnSaveChanges TYPE=\"SUBMIT\" NAME=\"btnSubmit\" Value=\"" + rb.getString("SaveChanges") + "\"></TH></TR>");
			out.println("</TABLE>");
			out.println("</FORM>");
			sbItemsPendingApproval.setLength(0);
		}else
			out.println("<BR><BR>" + 
			"<TABLE Class=WrappedForm><TR><TH>" +
			rb.getString("NoItemsPendingAppr") +
			"</TH></TR></TABLE>" +
			"<BR><BR>" 
			);
		
		//items not approved by this person, but there is an approver.
		Vector vItemsPendingApproval = user.getCalItemsPendingApproval();
		out.println("<BR><BR><BR>");
		if (vItemsPendingApproval.isEmpty())
			out.println("<TABLE Class=WrappedForm><TR><TH>" +
				rb.getString("NoItemsPendingOthers") +
				"</TH></TR></TABLE>"
				);
		else{
			out.println("<TABLE Class=WrappedForm>");
			out.println("<TR><TH COLSPAN=5>" + rb.getString("ItemsPendingOthers") + "</TH></TR>");
			out.println("<TR><TH>" + 
				rb.getString("Calendar") + 
				"</TH><TH COLSPAN=2>" +
				rb.getString("Item") +
				"</TH><TH COLSPAN=2>" +
				rb.getString("Approver") +
				"</TH></TR>");
			
			// The second table lists items the user is waiting on, with the approvers of each
			// item's calendar.
			Enumeration items = vItemsPendingApproval.elements();
			calitem ci = null;
			calendar cal = null;
			// calCache holds calendars by id. approvers and emails are filled by getCachedCalendar
			// and keyed by the cached calendar object, so each calendar's approver list is built
			// only once.
			HashMap calCache = new HashMap();
			Map approvers = new HashMap();
			Map emails = new HashMap();
			String name = null;
			String email = null;
			while (items.hasMoreElements()){
				ci = (calitem)items.nextElement();
				cal = getCachedCalendar(ci.calendar_id, calCache, approvers, emails);
				// Either value is null when the calendar has no approvers, or none of them has an
				// email address.
				name = (String)approvers.get(cal);
				email = (String)emails.get(cal);
				// Each row has five cells: calendar, view icon, description, a mail link (only
				// when an address exists and ci.approved is not 1), and the approver names, or NA
				// once approved.
				out.println("<TR>");
				
				//calendar
				out.println("<TD>" + htmlEncode(cal.name, new StringBuffer()) + "</TD>");
				
				//view icon
				String sDesc = htmlEncode(ci.description, new StringBuffer()).toString();
				MessageFormat mf = new MessageFormat(rb.getString("ViewItem"));
				String sTooltip = mf.format(new Object[]{sDesc}, new StringBuffer(), null).toString();
				out.println(
					"<TD>" +
					CSSIcons.getIcon("list", "popItem(" + ci.cal_item_id + ",-1,true);", sTooltip,
					"CSSIconSmall") +
					"</TD>"
					);
				
				//item
				out.println("<TD>" + sDesc + "</TD>");
				
				//icon
			
				if ((email != null) && (ci.approved != 1))
						out.println(
							"<TD>" + 
							CSSIcons.getLinkIcon("mail", 
								"mailto:" + email + "?Subject=" +
								URLEncoder.encode(ci.description, "UTF-8"), rb.getString("EmailApprover"), "CSSIconSmall") +
							"</TD>"
					);
				else
					out.println("<TD>&nbsp;</TD>");
					
				//approver name (or N/A)
			
				out.println("<TD>" +	(ci.approved == 1 ? rb.getString("NA") : (name == null) ? "&nbsp;" : name) + "</TD>");
				out.println("</TR>");
				
				// With the rollup feature on, one more row is written for each rollup calendar of
				// the item whose approved_state is not 1, showing that calendar's approvers.
				if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)){
					for (Iterator iter = calitemcalendar.getItemsForEvent(ci.cal_item_id).iterator(); iter.hasNext();){
						calitemcalendar rollup = (calitemcalendar)iter.next();
						if (rollup.approved_state != 1){
			
							cal = getCachedCalendar(rollup.calendar_id, calCache, approvers, emails);
							name = (String)approvers.get(cal);
							email = (String)emails.get(cal);
							
							out.println("<TR>");
							
							//calendar
							out.println("<TD>" + htmlEncode(cal.name, new StringBuffer()) + "</TD>");
							
							//view icon
							mf = new MessageFormat(rb.getString("ViewItem"));
							sTooltip = mf.format(new Object[]{sDesc}, new StringBuffer(), null).toString();
							out.println(
								"<TD>" +
								CSSIcons.getIcon("list", "popItem(" + ci.cal_item_id + ",-1,true);", sTooltip,
								"CSSIconSmall") +
								"</TD>"
							);
							
							//item
							out.println("<TD>" + sDesc + "</TD>");
							
							//icon
							if (email == null)
								out.println("<TD>&nbsp;</TD>");
							else
								out.println(
									"<TD>" + 
									CSSIcons.getLinkIcon("mail", 
										"mailto:" + email + "?Subject=" +
										URLEncoder.encode(ci.description, "UTF-8"),
										rb.getString("EmailApprover"),
										"CSSIconSmall"
									) +
									"</TD>"
								);
								
							//approver name
							out.println("<TD>" +	name + "</TD>");
							out.println("</TR>");
			
						}
					}
				}
				
			}
			
			out.println("</TABLE>");

			
		}
		// Site help, when configured, becomes a last row of the outer FormWrapper table.
		String sHelp = getSiteHelp(request, loc);
		if (sHelp != null && sHelp.length() > 0)
			out.println("<TR><TD>" + sHelp + "</TD></TR>");
		out.println("</TABLE>");
		out.println(UserMenu.getMenuJS(request.getSession(), rb, user));
		
		// The tour is chosen using the HasItems flag collected above. Its text is filled from a
		// bundle extended with the branding product name and the Event and Events labels.
		Tour tour = getTour(request.getSession(),
				user, req);
		if (tour != null) {
			ExtensibleResourceBundle erb = new ExtensibleResourceBundle(rb);
			erb.setString("ProductName",
					WebApp.getBrandingProperties().getProperty("ProductName"))
					.setString("ObjectTypeName", rb.getString("Event"))
					.setString("ObjectTypeNames", rb.getString("Events"));
			out.println(tour.toString(erb));
		}
		
		out.println("</BODY></HTML>");

		out.close();
	}
	
	/**
	 * Builds the calendar once per id and stores it in calCache. On that first load it records the
	 * approver names joined by "<BR>" and their email addresses joined by commas, both keyed by
	 * the calendar. With approvers A (with an address) and B (without), approvers holds "A<BR>B"
	 * and emails holds only A's address. A calendar with no approvers gets no entry in either map.
	 */
	private static calendar getCachedCalendar(int calendarID, Map calCache, Map approvers, Map emails){
		Integer iCalendarID = Integer.valueOf(calendarID);
		calendar cal = (calendar)calCache.get(iCalendarID);
		if (cal == null){
			cal = new calendar(calendarID);
			calCache.put(iCalendarID, cal);
			Enumeration users = cal.getApprovers().elements();
			StringBuffer sbApprovers = new StringBuffer(512);
			StringBuffer sbEmailAddresses = new StringBuffer(512);
						
			while (users.hasMoreElements()){
				User user = (User)users.nextElement();
				sbApprovers.append(user.toString()).append("<BR>");
				if (user.email_address != null)
					sbEmailAddresses.append(user.email_address).append(',');
			}
			if (sbEmailAddresses.length() > 0){
				// Drops the trailing comma left after the last address.
				sbEmailAddresses.setLength(sbEmailAddresses.length() - 1);
				emails.put(cal, sbEmailAddresses.toString());
			}
			if (sbApprovers.length() > 0){
				//trim off trailing "<BR>"
				sbApprovers.setLength(sbApprovers.length() - 4);
				approvers.put(cal, sbApprovers.toString());
			}
		}
		return cal;
	}
	/** {@inheritDoc} */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException {

		// Handles the submitted approval form and then calls doGet with the collected error or
		// notification HTML, or null when there is none.
		Locale loc = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(loc);
		// Reads the posted values as UTF-8.
		ParameterParser pp = new ParameterParser(request, "UTF-8");
		String btnSubmit = pp.getParameter("btnSubmit");
		StringBuffer sbError = new StringBuffer(64);
		
		//make sure a user is logged in
		User user = getUser(request, response);
		if (user == null) return;
		
		// A request without the submit button is shown as the plain page.
		if (btnSubmit == null){ //form was not submitted
			doGet(request, response);
			return;
		}
		
		Logger logger = new Logger(user, rb);
		

		//these are the calendars this user can approve for
		Vector v = user.getCalendarsApprovesFor();
		int iCalItemID = 0;
		int iCalendarID = 0;
		calendar cal = null;
		Enumeration enumApprCals = v.elements();
		Enumeration enumCalItems;
		String sAttrName;
		String sAttrValue;
		calitem ci = null;
		notificationqueue nq = null;
		//login link passed along with the notifications
		String sLogin = WebApp.getURLBase() + "login.html";
		
		//does the site support multi-cal approvals?
		boolean bMultiCal = WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP);
		User owner = null;
		// Walks the same calendars and pending items that doGet listed. Only items whose radio
		// field is in this post are handled, so items that became pending after the form was
		// rendered are left alone.
		while (enumApprCals.hasMoreElements()){
			cal = (calendar)enumApprCals.nextElement();
			iCalendarID = cal.calendar_id;
			//may the approver take ownership of the items approved on this calendar?
			boolean bAutoOwnAppears = user.checkSecurity(32768, 
					iCalendarID, "tok_OwnApproved");
			enumCalItems = cal.getCalItemsPendingApproval().elements();
			while (enumCalItems.hasMoreElements()){
				ci = (calitem)enumCalItems.nextElement();
				iCalItemID = ci.cal_item_id;
				sAttrName = null;
				boolean bRollup = false; //the approval item is a rollup iCalendarID different than ci.calendar_id
				
				//need to fetch the action for this item in order to process it
				String sFieldName = iCalItemID + "_" + iCalendarID;
				// The raw value only tests whether the field was posted; the action itself is
				// parsed as an int just below.
				sAttrValue = request.getParameter("opg_" + sFieldName);
				if (sAttrValue == null) continue; //not in this post
				
				int iAction = pp.getIntParameter("opg_" + sFieldName);
				String sNote = pp.getParameter("reason_" + sFieldName);
				
				//check to see if it's a rollup
				calitemcalendar cic = null;
				// Treated as a rollup only when the calendar differs from the item's own calendar
				// and the rollup feature is on. A rollup without a calitemcalendar record for this
				// calendar is skipped.
				if (iCalendarID != ci.calendar_id && bMultiCal){
					cic = ci.getRollupItem(iCalendarID);
					bRollup = true;
					if (cic == null) continue;
				}
				/*
				 * A note consisting of "_" suppresses the log entry and the
				 * notifications for the item.
				 */
				try{
				// Defer changes no data. It is logged and notified only when a comment field was
				// posted, and a comment of "_" still blocks both.
				switch (iAction){
					case OPTION_DEFER:
						if (sNote != null)
							sAttrName = "ItemDeferred";
						break;
					// For a main event, approved is set to 1 before validation, so validateObject
					// sees the item as approved. Nothing is saved when validateObject returns
					// false, but ItemApproved is still logged and notified.
					case OPTION_APPROVE:
						if (!bRollup)
							ci.approved = 1;
						
						/* 
						 * Events owned by disabled users are taken over by the
						 * approving user.
						 */
						if (ci.validateObject(loc)){
							// The owner is loaded again only when its id differs from the previous
							// item's owner, so a run of items with one owner shares a single
							// lookup.
							if (owner == null || owner.user_id != ci.owner)
								owner = new User(ci.owner);
							if (!owner.isEnabled())
								ci.owner = user.user_id;
							
							// The notification queue entry records the approving user and the
							// comment before the item is saved.
							nq = ci.getNQEntry(true);
							nq.operator_id = user.user_id;
							nq.op_notes = sNote;
							ci.update();
							
							if (!bRollup){
								ci.approved = 1;
								ci.update();
							}else{
								// A rollup approval marks only this calendar's link as approved,
								// with the time and the approver; the main event's own state is
								// not touched.
								cic.approved_state = 1;
								cic.approve_date = new Timestamp(System.currentTimeMillis());
								cic.approver = user.user_id;
								cic.update();
							}
							
						}
						sAttrName = "ItemApproved";
						break;
					case OPTION_DENY:
						sAttrName = "ItemDenied";
						// Denying a main event deletes the item and purges its location.
						if (!bRollup){
							ci.approved = 0;
							ci.delete();
							if (ci.location_id != null)
								location.purge(ci.location_id);
						}
						else{
							//if a rollup exists, merely delete the rollup.
							cic.delete();
						}
						break;
					// This exception is not caught by the handlers below, so it ends the POST
					// without the redisplay.
					default: throw new IllegalArgumentException("Illegal value for iAction!"); 
				}
				
					
				// The subject pattern is "MsgSub" plus the action name, with the calendar name as
				// {0} and the description as {1}. A comment, when given, is appended after a blank
				// line. A denied main event is logged as a deletion, and every other case as an
				// object message.
				if (sAttrName != null && !("_".equals(sNote))){
					MessageFormat mf = new MessageFormat(rb.getString("MsgSub" + sAttrName));
					String sDesc = mf.format(new Object[]{cal.name, ci.description}, 
						new StringBuffer(128), null).toString();
					if (iAction == OPTION_DENY && !bRollup)
						logger.logDelete(ci, sDesc + (sNote == null ? "" : "\n\n" + sNote));
					else
						logger.logObjectMessage(32780, ci.cal_item_id,
							sDesc + (sNote == null ? "" : "\n\n" + sNote));
					
					// Whatever the notification call returns is added to the messages shown on the
					// redisplayed page.
					sbError.append( 
						EditItem.performApproverNotification(
								ci, cal, sLogin, loc, sAttrName, 
								sDesc, 
								sNote,  
								getServletContext(),  
								user,
								rb, 
								1));
				}
				
				//the approver takes ownership of the approved main event when permitted
				if (bAutoOwnAppears && !bRollup && iAction == OPTION_APPROVE && 
						ci.approved == 1 &&
						ci.owner != user.user_id){
							// The approval was already saved above, so the change of owner needs
							// its own update.
							ci.owner = user.user_id;
							ci.update();
				}
				
				//notify the approvers of the rollup calendars of the approved event
				if (iAction == OPTION_APPROVE && 
						(!bRollup) && ci.approved == 1 && 
						(!"_".equals(sNote))){
					// Each rollup calendar of the newly approved main event gets an ItemAdd notice
					// addressed to that calendar, with the event description and the calendar name
					// in the message.
					for (Iterator iter = ci.getRollups().iterator(); iter.hasNext();){
						StringBuffer sbMsg = new StringBuffer();
						calitemcalendar citmcal = (calitemcalendar)iter.next();
						calendar calRollup = new calendar(citmcal.calendar_id);
						MessageFormat mf = new MessageFormat(rb.getString("CalItemAdded"));
						mf.setLocale(loc);
						mf.format(new Object[]{ci.description, calRollup.name}, 
								sbMsg, null);
						sbError.append(
							EditItem.performApproverNotification(
								ci, calRollup, sLogin, loc,  
								"ItemAdd", sbMsg.toString(), null,  
								getServletContext(),  user,
								rb, 
								2));
					}

				}
				
			} catch (SQLException sqe) {
				// A database error on one item is turned into a message, and the loop goes on with
				// the next item.
				sbError.append(sqlExceptionToMessage(sqe, null, rb));
			}catch (calitem.calitemValidateException ive) {
				sbError
					.append("<BR><TABLE WIDTH=400><TR><TH>")
					.append(rb.getString("ValidationError"))
					.append("</TH></TR><TR><TD><UL>")
					;
				// Unlike doGet, keys are looked up here with no fallback to the raw key.
				for (Iterator iter = ive.iterator(); iter.hasNext();)
					sbError.append("<LI>").append(rb.getString((String)iter.next()));
				sbError.append("</UL></TD></TR></TABLE>");
			}
			}
		}//while enumApprCals.hasMoreElements
		
		//now display the form by doing a get function
		doGet(request, response, sbError.length() == 0 ? null : sbError.toString());
	}
	
	/* Tour preconditions */
	public static final class CheckPreconditions
	implements TourPrecondition {
		@Override
		public Boolean meetsPreconditions(String slideName, Map<String, Object>parms){
			// Slides other than the two named ones are always allowed. ApprovalsBasic shows only
			// when nothing is pending for this user, and ApprovalsDetailed only when something is.
			Boolean bool = Boolean.TRUE;

			switch (slideName) {
				case "ApprovalsBasic":
					bool = !parms.containsKey("HasItems");
					break;
				case "ApprovalsDetailed":
					bool = parms.containsKey("HasItems");
					break;
			}
			return bool;
		}
	}
}
