/*
 * Shows and processes the edit form for a single location. doGet checks that the user may edit the
 * location and works out which of delete, add and manage-security to offer. It then writes the
 * page: a jump list of editable locations, the field table, the action buttons and, when deletion
 * is allowed, a delete dialog that can merge references into another location. doPost checks
 * permissions, then acts on the localized caption in btnSubmit. Delete merges or removes the
 * location and redirects. Save or Add copies the request into the location and updates it. Every
 * other outcome ends in doGet with the error text and that location object.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditLocation extends CalServlet 
{

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		// With no error text and no location, the location is loaded from the location_id request
		// parameter.
		doGet(request,response,null,null);
	}
	/**
	 * errStr feeds the message dialog. A non-null l lets doPost redisplay the object it just
	 * saved, failed to save or reset, instead of reloading it from the request.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response,String errStr,location l) throws IOException 
	{
		User u = getUser(request, response);
		if (u == null)
		{
			return;
		}
		ParameterParser pp = new ParameterParser(request,"UTF-8");
		Locale locale = getNegotiatedLocale(request);
    	ResourceBundle prs = getResourceBundle(locale);
		PrintWriter out = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);
		//Determine which location is being edited
		if (l == null)
		{
			// A missing location_id becomes -1, so the page builds a new location and skips the
			// tok_Edit check below.
			l = new location(pp.getIntParameter("location_id", -1));
		}
		// Only ids above zero are checked for tok_Edit; new locations reach the form without it.
		if (l.location_id > 0)
		{
			//Editing an existing location (32784 is the location object type)
			if (u.checkSecurity(32784, l.location_id, "tok_Edit"))
			{
			}
			else
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		//Set the basic page attributes (title etc) and build the content
		MessageFormat mf = new MessageFormat(prs.getString("EditLocation"));
		String pageTitle = mf.format(new Object[] {l.location_name},
				new StringBuffer(), null).toString();
		boolean delete = false, add = false, manageSec = false;
		// Delete and manage-security apply only to an existing location, while Add is checked
		// against id -1, not against this location.
		if (l.location_id > 0 && u.checkSecurity(32784, l.location_id, "tok_Delete"))
		{
			delete = true;
		}
		if (u.checkSecurity(32784, -1, "tok_Add"))
		{
			add = true;
		}
		if (l.location_id > 0 && u.checkSecurity(32784, l.location_id, "tok_ManageSecurity"))
		{
			manageSec = true;
		}

		//begin output generation
		out.println(getHtml5Tag(prs.getLocale().getLanguage()) + getHeadBlock(pageTitle, getDijitCSS()));
		// On load the form and the localized FormNavWarning text are passed to
		// registerChangeHandler.
		out.println(getBodyTag("plain",
				"onload=\"registerChangeHandler(document.frmELocation,'"
						+ prs.getString("FormNavWarning") + "');\""));
		out.println(getInternalHeader(locale,prs));
		out.println("<BR><BR><BR>");
		out.println(getDijitScriptAMD(locale,
			"dijit/registry"
			,"dijit/form/FilteringSelect"
			,"dijit/Dialog"));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");
		out.println("<script type=\"text/javascript\">");
		// changeLocation reloads the page for whichever location is picked. The select must end up
		// with the id IDSelectedLocation_ID, which this script and the label below both use.
		out.println("function changeLocation(){ var ele=dijit.registry.byId('IDSelectedLocation_ID'), id=ele.get('value');  window.location='EditLocation.html?location_id='+id;}");
		out.println("function popDeleteConfirm() { dijit.registry.byId('DeleteDialog').show(); return false; }");
		out.println("</script>");	
		out.println("<FORM Name=frmELocation Method=Post ACTION=\"EditLocation.html\">");
		// doPost reads this hidden id to decide between loading, creating or redisplaying a blank
		// form.
		out.println("<INPUT TYPE=Hidden name=\"location_id\" Value=\"" + l.location_id + "\">");
		
		DijitFilteringSelectAMD fs = new DijitFilteringSelectAMD();
		fs.setStyle("width: 55ex;");
		// With *${0}*, typed text can match anywhere in an option label.
		fs.setDojoProperty("queryExpr", "*${0}*");
		fs.addEvent("onchange", "changeLocation();");

		// One Vector feeds both lists. The select is filled before the edited location is removed,
		// so it still offers that location. The parent dropdown, and later the merge dropdown, are
		// filled after the removal.
		Vector lUserHasItems = location.getItemsUserHasTokenFor(u.user_id, "tok_Edit");
		fs.addAll(lUserHasItems);
		fs.setName("SelectedLocation_ID");
		
		DropdownMaker maker= new DropdownMaker();
		maker.setName("parent_location");
		// An empty value stands for no parent.
		maker.addOption("", prs.getString("NoneParen"));

		if (l.location_id > 0)
		{
			fs.setCurrentValue(l.location_id);
			lUserHasItems.remove(l);
		}
		else
		{
			// A new location has nothing to preselect, so the select shows the SelectValue prompt.
			fs.setAttribute("value", prs.getString("SelectValue"));
			fs.setAttribute("placeHolder", prs.getString("SelectValue"));
		}
		maker.addAll(lUserHasItems);
		// A null parent_location leaves the blank "none" option selected.
		if(l.parent_location != null) {
			maker.setCurrentValue(l.parent_location.intValue());
		}
		// errStr is null unless doPost hit an error.
		out.println(getMessageDialog(errStr, prs.getString("Notice")));
	
		out.println("<TABLE BORDER=1 Class=FormWrapper><TR><TH><LABEL FOR=IDSelectedLocation_ID>" + prs.getString("Location") + "</LABEL></TH><TD>" + fs.toString() + "</TD></TR>"
				+ "<TR><TD COLSPAN=2>&nbsp;</TD></TR><TR><TH Class=Title COLSPAN=2>" + pageTitle + "<DIV Class=IconContainer>");
		if (l.location_id > 0) //Offer to view the item's calendar if it is not new
		{
			MessageFormat calendarFormat=new MessageFormat(prs.getString("ViewCalendar"));
			String viewCalTitle = calendarFormat.format(new Object[] {l.location_name},
					new StringBuffer(), null).toString();
			// The calendar link is offered only for saved locations, since it needs a real
			// location_id.
			out.println(CSSIcons.getLinkIcon("monthcal","View.html?integral=1&amp;location_id=" + l.location_id, viewCalTitle));
		}
		// Each icon clicks a button by id (IDbtnSaveChanges, IDbtnManageSecurity, IDbtnDelete,
		// IDbtnAddLocation). Those ids must match the buttons written further down.
		out.println(CSSIcons.getIcon("save","document.getElementById('IDbtnSaveChanges').click();", prs.getString("Save")));
		if (manageSec) //Manage security icon
			out.println(CSSIcons.getIcon("lock","document.getElementById('IDbtnManageSecurity').click();", prs.getString("ManageSecurity")));
		if (delete) //delete icon
			out.println(CSSIcons.getIcon("delete_x","document.getElementById('IDbtnDelete').click();",prs.getString("Delete")));
		if (add)
			out.println(CSSIcons.getIcon("new","document.getElementById('IDbtnAddLocation').click();", prs.getString("AddLocation")));
		//help icon
		out.println(getCssHelpLink("EditLocation.htm", CSSIcons.ICONSIZE_NORMAL, prs));
		out.println("</DIV></TH></TR><TR><TD COLSPAN=2>"); 
		//Begin the location details
		out.println("<TABLE CLASS=WrappedForm>");
		if (l.location_id > 0)
		{
			out.println("<TR><TH SCOPE=row>" + prs.getString("ID") + "</TH><TD>" + Integer.toString(l.location_id) + "</TD></TR>");
		}
		// Stored text is passed through NVL and htmlEncode before it goes into the value
		// attribute. MAXLENGTH follows the column display size, with 64 as the fallback.
		out.println("<TR><TH><LABEL FOR=txtLocation_Name>" + prs.getString("Name") + "</LABEL></TH><TD><Input AUTOFOCUS REQUIRED Class=WideInput ID=txtLocation_Name Name=location_name type=Text Size=70 Value=\"" +
			htmlEncode(MHUtil.NVL(l.location_name)) + "\" MAXLENGTH=\"" + l.getColumnDisplaySize("location_name", 64) +"\"></TD></TR>");
		out.println("<TR><TH><LABEL FOR=txtLocation_Address>" + prs.getString("Address") + "</LABEL></TH><TD><Input Class=WideInput ID=txtLocation_Address Name=location_address type=Text Size=70 Value=\"" +
				htmlEncode(MHUtil.NVL(l.location_address)) + "\" MAXLENGTH=\"" + l.getColumnDisplaySize("location_address", 64) +
				"\"> <A style=\"text-decoration: underline;\" onclick=\"popMap(document.getElementById('txtLocation_Address').value,'" +
				WebApp.getProperty("MapURL", "http://maps.google.com/?q=") +"');\">" + 
				prs.getString("Map") + "</A></TD></TR>");
		// Locale.ENGLISH keeps a dot as the decimal separator, which a number input can parse. The
		// fraction digits fit the 0.000001 step. For example, 45.5 prints as 45.500 and 12.3456789
		// as 12.345679.
		NumberFormat lat_long_format = NumberFormat.getInstance(Locale.ENGLISH);
		lat_long_format.setMaximumFractionDigits(6);
		lat_long_format.setMinimumFractionDigits(3);
		out.println("<TR><TH><LABEL FOR=txtLatitude>" + prs.getString("Latitude") + "</LABEL></TH><TD><Input ID=txtLatitude Name=latitude type=Number step=\"0.000001\" placeholder=\"" + prs.getString("DecimalDegrees")+ "\" " + (l.latitude == null ? "" : ("Value=\"" + lat_long_format.format(l.latitude) + "\" ")) + "min=\"-180.00000\" max=\"180.000000\"></TD></TR>");
		out.println("<TR><TH><LABEL FOR=txtLongitude>" + prs.getString("Longitude") + "</LABEL></TH><TD><Input ID=txtLongitude Name=longitude type=Number step=\"0.000001\" placeholder=\"" + prs.getString("DecimalDegrees")+ "\" " + (l.longitude == null ? "" : ("Value=\"" +lat_long_format.format(l.longitude) + "\" ")) + "min=\"-180.0\" max=\"180.0\"> <A style=\"text-decoration: underline;\" onclick=\"popMapLatLong(document.getElementById('txtLatitude').value,document.getElementById('txtLongitude').value,'" +
				WebApp.getProperty("MapURL", "http://maps.google.com/?q=") +"');\">" + 
				prs.getString("Map") + "</A></TD></TR>");
		out.println("<TR><TH><LABEL FOR=IDparent_location>" + prs.getString("ParentLocation") + "</LABEL></TH><TD>" + maker.toString() +
				"</TD></TR>");
		out.println("<TR><TH><LABEL FOR=idComments>" + prs.getString("Comments") + "</LABEL></TH><TD><TEXTAREA autocapitalize=\"sentences\" spellcheck=\"true\" Class=WideInput NAME=location_comments ID=idComments ROWS=10 COLS=10>" + htmlEncode(MHUtil.NVL(l.location_comments)) + "</TEXTAREA></TD></TR>");
		out.println("<TR><TH>" + prs.getString("Options") + "</TH><TD>");
		// LOCATION_FLAGS and LOCATION_LABELS are read by the same index. All checkboxes share the
		// name "flags", so the request carries one value for each checked box.
		for(int i=0;i < location.LOCATION_FLAGS.length;i++) {
			int LOCATION_FLAG = location.LOCATION_FLAGS[i];
			final String LOCATION_LABEL = location.LOCATION_LABELS[i];		
			out.println("<span class=CheckboxGrouping><INPUT TYPE=CHECKBOX NAME=flags ID=\"IDFlag" +
				LOCATION_FLAG + "\" VALUE=\"" + LOCATION_FLAG + "\" " + (l.isFlagSet(LOCATION_FLAG) ? " CHECKED" : "") +
				"> <label for=IDFlag" + LOCATION_FLAG + ">" + prs.getString(LOCATION_LABEL) + "</label></span>");
		}
		out.println("</td></tr>");
		//last modification and audit trail link
		if (l.location_id > 0)
		{
			// With no log entries the last-updated row is left out. The time shown uses the user's
			// display time zone.
			List log_entries = LogEntry.getEntriesForObject(32784, l.location_id);
			if (!log_entries.isEmpty()) {
				DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG,DateFormat.LONG,locale);
				df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, u)));
				//Currently just showing most recent modification
				LogEntry le = (LogEntry) log_entries.get(0);
				out.println("<TR><TH SCOPE=\"row\">" + prs.getString("LastUpdated") + "</TH><TD>"
					+ df.format(le.twhen) + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" +
					Integer.toString(32784) + "," + Integer.toString(l.location_id) + 
					");\">" + prs.getString("AuditTrail") + "</A>" +
					                "</TD></TR>");
			}
		}
		out.println("</TABLE>");
		out.println("</TD></TR>");
		// The submit value is the localized SaveChanges text. doPost compares btnSubmit against
		// the same bundle key, so both sides must use the same keys.
		out.println("<TR><TH Class=Controls COLSPAN=2><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" + prs.getString("SaveAccessKey") + "\" VALUE=\"" + prs.getString("SaveChanges")+ "\">");
		if(manageSec) //button to manage location security.
		{
			out.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" + Integer.toString(32784) + "," + Integer.toString(l.location_id) + ");\" VALUE=\"" + prs.getString("ManageSecurity") + "\">");
		}
		//Delete button
		out.println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" 
				+ prs.getString("Delete") + "\" onClick=\"return popDeleteConfirm();\""
				+ (delete?"":" DISABLED") + ">");
		// Add is a plain button that navigates to location_id=-1 rather than submitting the form.
		out.println("&nbsp;<INPUT ID=IDbtnAddLocation onclick=\"window.location='EditLocation.html?location_id=-1';\" TYPE=\"button\" NAME=\"btnSubmit\" VALUE=\"" + 
			prs.getString("AddLocation") + "\"" + (add?"":" DISABLED") + ">");
		out.println("</TH></TR>");
		String html = getSiteHelp(request, locale);
		if (html != null && html.length() > 0)
		{
			out.println("<TR><TD>" + html + "</TD></TR>");
		}
		out.println("</TABLE>");
		//Write out JS for user menu
		out.println(UserMenu.getMenuJS(request.getSession(), prs, u));
		out.println("</FORM>");
		out.println(getSaveMsg(request));
		if (delete) //emit code for the deletion confirmation dialog box
		{
			out.println("<div id=DeleteDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 550px; height: 350px;\""
				+ "><form name=frmDelete method=POST action=\"EditLocation.html\">"
				+ "<input type=hidden name=\"location_id\" value=\"" + l.location_id + "\">"
				+ "<table style=\"margin-top:1em;\" class=FormWrapper><tr><th class=Title>" + prs.getString("Delete") 
				+ "<div class=IconContainer>" + getCssHelpLink("ItemDelConfirm.htm", CSSIcons.ICONSIZE_NORMAL, prs)
				+ "</div></th></tr><tr><td style=\"padding: 1em;\" >");
			// The dialog is built only when delete is true. If any of the three reference counts
			// is above zero, the message shows all three and a merge target list is offered.
			int[] counts = l.getReferenceCount();
			if (counts[0] > 0 || counts[1] > 0 || counts[2] > 0)
			{
				//Show the reference counts and offer a location to merge them into
			mf=new MessageFormat(prs.getString("DeleteUsedLocationMsg"));
			out.println(mf.format(new Object[] {Integer.valueOf(counts[0]),Integer.valueOf(counts[1]),Integer.valueOf(counts[2])},
					new StringBuffer(), null).toString());
			out.println("<br><br>");
			// The same maker is renamed after its first output, so the earlier parent dropdown is
			// unchanged. The merge list keeps the blank option and preselects the current parent.
			// For example, with parent 7 the merge target defaults to 7.
			maker.setName("MergeLocation");
			maker.setID("IDMergeLocation");
			out.println(maker.toString() + "<br><br>");
			}
			out.println(prs.getString("DeleteConfirmMsg"));
			// This submit sends the Delete caption together with the hidden location_id, which is
			// what doPost's delete branch matches.
			out.println("<br><br></td></tr><tr><th class=Controls><input type=submit name=btnSubmit value=\"" + prs.getString("Delete") + 
				"\"> <input onclick=\"dijit.registry.byId('DeleteDialog').hide();\" type=button name=btnCancel value=\"" + prs.getString("Cancel") +
				"\"></th></tr></table></form></div>\n");
		}
		out.println("</BODY></HTML>");
		// Finish up and release printwriter
		out.close();
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		User u = getUser(request, response);
		if (u == null)
		{
			return;
		}
		ParameterParser pp = new ParameterParser(request,"UTF-8");
		String errStr = null;
		location l = null;
		// A missing id defaults to -1, which the branches below treat differently from 0.
		int IDLocation = pp.getIntParameter("location_id", -1);
		ResourceBundle prs = getResourceBundle(getNegotiatedLocale(request));
		Logger logger = new Logger(u, prs);
		String submitValue = pp.getParameter("btnSubmit");
		//Check for security required for this page
		if (IDLocation < 1 && !u.checkSecurity(32784, -1, "tok_Add"))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		else if (submitValue != null && IDLocation != -1)
		{
			//Checking for existing location
			if (IDLocation > 0) //not required for new locations
			{
			    if (u.checkSecurity(32784, IDLocation, "tok_Edit"))
			    {
			    }
			    else
			    {
			    	response.sendError(HttpServletResponse.SC_FORBIDDEN);
			    	return;
			    }
		    }
		    //now process the location
			l = new location(IDLocation);
		} 
		else
		{
			doGet(request, response, null, new location());
			return;
		}

		// Delete is matched before Save, by its localized caption.
		if (prs.getString("Delete").equals(submitValue))
		{
			if (!u.checkSecurity(32784, IDLocation, "tok_Delete"))
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			try {
				Integer mergeID = null;
				if (pp.parameterHasValue("MergeLocation"))
				{
					// Integer.MIN_VALUE is treated as no merge target, so merge gets null.
					int id = pp.getIntParameter("MergeLocation");
					if (id != Integer.MIN_VALUE)
						mergeID = Integer.valueOf(id);
				}
				location.merge(IDLocation, mergeID);
				// l was loaded before the merge, so its toString and id still describe the removed
				// row for the log message.
				logger.logDelete(l).logLocal(prs.getString("ObjectDeleted"),
					new Object[] {candidatetokens.getTypeName(32784),
						l.toString(),Integer.valueOf(l.location_id)});
					//Redirect means that the success page will not be a reply to a post
				
				response.sendRedirect("EditLocation.html" + (mergeID == null ? "" : ("?location_id=" + mergeID.toString())));
				return;
			} catch (SQLException e) {
				// On failure errStr is set and control falls through. The save branch does not
				// match Delete, so the page is shown again with the error.
				String m = prs.getString("SQLErrRIGeneric");
				errStr = sqlExceptionToMessage(e, m, prs);				
			}
		}
		if (prs.getString("SaveChanges").equals(submitValue) ||
			prs.getString("AddLocation").equals(submitValue)
				) // Save button clicked or add button (which does the same thing as save)
		{
			//prepare field values
			setObjectFieldsFromRequest(request,l,pp);
			try {
				// If checkSafety returns false, nothing is saved and no error text is set, so the
				// form just reappears.
				if (WebApp.checkSafety(l, u))
				{
					//commit to db
					boolean create = (l.location_id <= 0);
					if (!create)
						logger.logEdit(l);
					l.update();
					if (create)
					{
						objectsecurity.setCreatorDefaultPermissions(32784, l.location_id, u);
						objectsecurity.setGroupDefaultPermissions(32784, l.location_id, u.user_id);
						// The public user gets permissions only in MinimalSecurityMode and only
						// when a public user id above zero is configured.
						if(WebApp.getBooleanProperty("MinimalSecurityMode") && WebApp.getPublicUserID(request) > 0)
						{
							objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(request),
								32784, l.location_id, false); //add standard permissions for public user to object
						}
						logger.logCreate(l, null);
					}
					//report modification status
					if (u.isPrefSet(2))
					{
						request.setAttribute("SAVE_STATUS", "OK");
					}
				}
			} catch (SQLException e) {
				// A cause of CircularReferenceException gets its own message; any other cause gets
				// the generic SQL message.
				Throwable t = e.getCause();
				if (t instanceof CircularReferenceException)
					errStr = sqlExceptionToMessage(e, prs.getString("SQLErrCircularReference"),
						prs);				
				else
					errStr = sqlExceptionToMessage(e, null, prs);
			}
			//If add requested, start over with a blank location
			if (prs.getString("AddLocation").equals(submitValue))
				l = new location();
		}
		//Flow down to bottom of doPost, then re-display page
		doGet(request, response,errStr, l);
	}
}
