/*
 * Shows and handles a form for adding, editing and deleting one resource group. GET checks Add or
 * Edit permission depending on whether the id is positive, then writes an HTML page with the name
 * field, a two-list mover of resources grouped by type, the latest audit entry, and buttons shown
 * only when the user has the matching permission. POST reads the id and the clicked button's
 * label, checks permission again, then either deletes and redirects, or saves the fields, sets
 * default permissions on a new record and stores the chosen resources. Every POST outcome except a
 * successful delete or a 403 ends by calling the four-argument doGet with any error message and
 * the working record. The action is chosen by comparing the button label with the same resource
 * bundle strings used to render it.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class EditResourceGroup
 */
public class EditResourceGroup extends CalServlet {

    /**
     * Passes no error and no record, so the record is loaded from the resourcegroup_id request
     * parameter.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

	doGet(request, response, null, null);
    }

    /**
     * this versions handles creating new record cases. You should always do
     * security checks prior to using this. Null can be passed in with no ill
     * effect to mean to generate a new one.
     * 
     * @param request
     * @param response
     * @param errorMsg
     * @param recordToUse
     * @throws IOException
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response, String errorMsg, resourcegroup recordToUse) throws IOException {

	User user;
	user = this.getUser(request, response);

	// A null user ends the request without writing anything here.
	if (user == null) {
	    return;
	}

	ParameterParser pp = new ParameterParser(request, "UTF-8");

	if (recordToUse == null) {
	    recordToUse = new resourcegroup(pp.getIntParameter("resourcegroup_id"));
	}

	// An id of zero or less means a new record, so Add permission is checked against id -1;
	// otherwise Edit is checked on that id, and a denial sends 403.
	if (recordToUse.resourcegroup_id <= 0) {
	    // trying to add a resource group
	    if (!user.checkSecurity(32776, -1, "tok_Add")) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }
	} else {
	    if (!user.checkSecurity(32776, recordToUse.resourcegroup_id, "tok_Edit")) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }
	}

	Locale l = getNegotiatedLocale(request);
	ResourceBundle res = getResourceBundle(l);
	PrintWriter out = getPrintWriter(request, response);

	setContentType(response);
	setNoCache(response);

	// Argument 0 of this localized pattern gets the HTML-escaped group name for the edit title.
	MessageFormat mf = new MessageFormat(res.getString("EditResourceGroup"));

	String title;

	if (recordToUse.resourcegroup_id <= 0) {
	    title = res.getString("AddResourceGroup");
	} else {
	    title = mf.format(new Object[] { escapeHtml(recordToUse.group_name) }, new StringBuffer(), null).toString();
	}

	// Security and delete rights apply only to saved records; both flags drive the header icons
	// and the bottom buttons, so they are computed once.
	boolean tokManSec = (recordToUse.resourcegroup_id > 0)
		&& user.checkSecurity(32776, recordToUse.resourcegroup_id, "tok_ManageSecurity");

	boolean tokDel = (recordToUse.resourcegroup_id > 0)
		&& user.checkSecurity(32776, recordToUse.resourcegroup_id, "tok_Delete");

	out.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(title, getDijitCSS()));

	out.println(getBodyTag("plain", "onload=\"registerChangeHandler(document.frmEResourceGroup,'" + res.getString("FormNavWarning") + "');\""));
	
	out.println(getDijitScriptAMD(l, "dijit/Dialog"));

	out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
	out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
	out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
	out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");

	out.println(getInternalHeader(l, res));

	out.println("<BR><BR><BR>");
	out.println("<FORM Name=frmEResourceGroup Method=Post ACTION=\"EditResourceGroup.html\">");

	// Posts the id back so doPost can tell add from edit; a new record posts its non-positive id.
	out.println("<INPUT TYPE=Hidden name=\"resourcegroup_id\" Value=\"" + recordToUse.resourcegroup_id + "\">"); // NOI18N
	out.println(getMessageDialog(errorMsg, res.getString("Notice")));

	out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + title + "<DIV Class=IconContainer>"); //NOI18N

	out.println(CSSIcons.getLinkIcon("folder.up", "ListResourceGroups.html", res.getString("ReturnResourceGroups"))); // NOI18N
	// Header icons click the real buttons by ID, so they submit the same btnSubmit value as the
	// buttons themselves.
	out.println(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", res.getString("Save"))); // NOI18N

	if (tokManSec) {
	    out.println(CSSIcons.getIcon("lock", "document.getElementById('IDbtnManageSecurity').click();", res.getString("ManageSecurity"))); // NOI18N
	}

	if (tokDel) {
	    out.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", res.getString("Delete"))); // NOI18N
	}

	out.println(com.milator.cdaily.support.misc.TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, res));
	out.println(getCssHelpLink("EditResourceGroup.htm", CSSIcons.ICONSIZE_NORMAL, res)); // NOI18N

	out.println("</DIV></TH></TR><TR><TD>");
	out.println("<TABLE CLASS=WrappedForm>");

	if (recordToUse.resourcegroup_id > 0) {
	    out.println("<TR><TH SCOPE=ROW>" + res.getString("ID") + "</TH><TD>" + recordToUse.resourcegroup_id + "</TD></TR>");
	}

	// NOI18N
	out.println("<TR><TH><LABEL FOR=txtResourceGroup_Name>" + res.getString("Name") + "</LABEL></TH><TD><Input ID=txtResourceGroup_Name Name=group_name type=Text Size=60 Value=\"" + escapeHtml(MHUtil.NVL(recordToUse.group_name))
		+ "\" MAXLENGTH=\"" + recordToUse.getColumnDisplaySize("group_name", 64) + "\" AUTOFOCUS REQUIRED></TD></TR>"); // NOI18N

	// The mover's name is the parameter doPost reads with getIds to get the selected resource ids.
	AdaptiveMover mover = new AdaptiveMover();

	mover.setName("selected_resources"); //nOI18N
	mover.setUserAgent(request.getHeader("User-Agent"));
	mover.setAvailableItemsLabel(res.getString("AvailableResources")); // NOI18N
	mover.setSelectedItemsLabel(res.getString("SelectedResources")); // NOI18N
	mover.setSize(12);

	Vector resourcetype_items = resourcetype.getItemsUserCanUse(user.user_id);
	Vector select_items = resource.getItemsUserCanUse(user.user_id);

	// For each usable resource type, a group label is set and every usable resource of that type
	// goes to the selected list if the group contains it, else to the available list. With 3 types
	// and 20 resources that is 60 comparisons, and a resource whose type is not in the type list
	// is not shown.
	for (int i = 0; i < resourcetype_items.size(); i++) {
	    resourcetype rt = (resourcetype) resourcetype_items.get(i);

	    mover.setGroupLabel(rt.type_description);

	    for (int j = 0; j < select_items.size(); j++) {
		resource r = (resource) select_items.get(j);

		if (r.resource_type_id == rt.resource_type_id) {

		    if (recordToUse.containsResource(r.resource_id)) {
			mover.addSelectedItem(r);
		    } else {
			mover.addAvailableItem(r);
		    }
		}
	    }
	}

	out.println("<TR><TH>" + res.getString("Resources") + "</TH><TD>" + mover.toString() + "</TD></TR>"); //NOI18N

	if (recordToUse.resourcegroup_id > 0) {
	    // Only saved records have a log; the first returned entry is shown under the Last Updated
	    // label with a link to the full audit trail.
	    List logEntries = LogEntry.getEntriesForObject(32776, recordToUse.resourcegroup_id);

	    if (!logEntries.isEmpty()) {
		java.text.DateFormat dtf = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.LONG, l);
		// Times are formatted in the user's display time zone rather than the server's.
		dtf.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, user)));
		LogEntry entry = (LogEntry) logEntries.get(0);

		out.println("<TR>" //NOI18N
			+ "<TH SCOPE=\"row\">" // NOI18N
			+ res.getString("LastUpdated") + "</TH>" // NOI18N
			+ "<TD>" // NOI18N
			+ dtf.format(entry.twhen) + " - " // NOI18N 
			+ "<A STYLE=\"text-decoration: underline;\" " // NOI18N
			+ "HREF=\"javascript:popObjectLogEntries(" // NOI18N
			+ 32776 + "," + recordToUse.resourcegroup_id + ");\">" // NOI18N
			+ res.getString("AuditTrail") // NOI18N
			+ "</A>" // NOI18N
			+ "</TD>" // NOI18N
			+ "</TR>" // NOI18N
		);
	    }
	}

	out.println("</TABLE>");

	out.println("</TD></TR><TR><TH Class=Controls>");
	// This VALUE is the SaveChanges string doPost compares the action against.
	out.println("<INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" + res.getString("SaveAccessKey") + "\" VALUE=\"" + res.getString("SaveChanges") + "\">");

	if (tokManSec) {
	    out.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" + Integer.toString(32776) + "," + Integer.toString(recordToUse.resourcegroup_id)
		    + ");\" VALUE=\"" + res.getString("ManageSecurity") + "\">");
	}

	if (tokDel) {
	    // formnovalidate lets a delete go through even when the required name field is empty; the
	    // confirm dialog can cancel the submit.
	    out.println("<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" + res.getString("Delete") + "\" onClick=\"return confirm('" + res.getString("DeleteConfirmMsg") + "');\">");
	}

	out.println("</TH></TR>");

	String sh = getSiteHelp(request, l);

	// The site help row is written only for a non-null, non-empty string.
	if ((sh != null) && (sh.length() > 0)) {
	    out.println("<TR><TD>" + sh + "</TD></TR>");
	}

	out.println("</TABLE>");
	out.println("</FORM>"); //$NON-NLS-1$
	out.println(UserMenu.getMenuJS(request.getSession(), res, user));
	out.println(getSaveMsg(request));
	out.println("</BODY></HTML>"); //$NON-NLS-1$
	out.close();
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

	User user = this.getUser(request, response);

	// no session, go back to app flow
	if (user == null) {
	    return;
	}

	ParameterParser pp = new ParameterParser(request, "UTF-8");

	String errorMsg = null;
	resourcegroup crg = null;
	// A missing id defaults to -1, and any id below 1 is treated as an add.
	int resourcegroup_id = pp.getIntParameter("resourcegroup_id", -1);
	ResourceBundle res = getResourceBundle(getNegotiatedLocale(request));
	Logger logger = new Logger(user, res);

	String action = pp.getParameter("btnSubmit");

	boolean isAdd = false;

	if (resourcegroup_id < 1) {
	    isAdd = true;
	}

	if (isAdd) {
	    // adding a new record
	    if (!user.checkSecurity(32776, -1, "tok_Add")) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }
	}

	// A null action or the Add label only renders a blank new-record form; nothing is saved. This
	// runs before the Edit check, so an existing id with no action also shows a blank form.
	if ((action == null) || action.equals(res.getString("AddResourceGroup"))) {
	    // user clicked Add Dialog button on list, or pressed enter on new
	    // record.
	    this.doGet(request, response, null, new resourcegroup());
	    return;
	}

	if (!isAdd) {
	    if (!user.checkSecurity(32776, resourcegroup_id, "tok_Edit")) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }
	}

	// Loads the record by id; for an add this is built from the non-positive id.
	crg = new resourcegroup(resourcegroup_id);
	// this is a modify or delete operation.

	if ((res.getString("Delete").equals(action)) && (user.checkSecurity(32776, resourcegroup_id, "tok_Delete"))) {
	    // Reached only when the button label is Delete and the user has Delete permission;
	    // otherwise control falls through, and since the action is not SaveChanges the form is
	    // simply re-rendered.
	    try {
		crg.delete(resourcegroup_id);
		logger.logDelete(crg);
		// Returns after the redirect so no form is written into the redirected response.
		response.sendRedirect("ListResourceGroups.html");
		return;
	    } catch (java.sql.SQLException e) {
		// A failed delete keeps the record and shows a message that includes the resource-specific
		// text, then re-renders.
		errorMsg = sqlExceptionToMessage(e, res.getString("SQLErrRIResource"), res);
	    }
	}

	if (res.getString("SaveChanges").equals(action)) {
	    // Copies the posted fields into the record before the safety check and save.
	    setObjectFieldsFromRequest(request, crg, pp);

	    try {
		// When checkSafety returns false nothing is saved and errorMsg stays null, so the form
		// re-renders with no message.
		if (WebApp.checkSafety(crg, user)) {
		    boolean logCreate = false;

		    // The id is tested before update to decide create versus edit; an edit is logged
		    // before update, while creation permissions and the create log use the id as it stands
		    // after update.
		    if (crg.resourcegroup_id <= 0) {
			logCreate = true;
		    }

		    if (!(logCreate)) {
			logger.logEdit(crg);
		    }

		    crg.update();

		    if (logCreate) {
			objectsecurity.setCreatorDefaultPermissions(32776, crg.resourcegroup_id, user);
			objectsecurity.setGroupDefaultPermissions(32776, crg.resourcegroup_id, user.user_id);

			// In minimal security mode with a positive public user id, that user is given entity
			// permissions on the new group with the literal arguments 2 and false.
			if (WebApp.getBooleanProperty("MinimalSecurityMode") && (WebApp.getPublicUserID(request) > 0)) {
			    objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(request), 32776, crg.resourcegroup_id, false);

			}

			logger.logCreate(crg, null);
		    }

		    // The resource list is replaced from the mover on both add and edit, always after
		    // update.
		    crg.setResources(pp.getIds("selected_resources"));

		    // With user preference 2 set, a save status attribute is put on the request before the
		    // form is re-rendered in this same request.
		    if (user.isPrefSet(2)) {
			request.setAttribute("SAVE_STATUS", "OK");
		    }

		}
	    } catch (java.sql.SQLException e) {
		// Save errors are converted without extra resource-specific text, unlike the delete path.
		errorMsg = sqlExceptionToMessage(e, null, res);
	    }
	}

	// Re-renders with the working record, so the posted values and any error message are shown.
	doGet(request, response, errorMsg, crg);

    }

    /**
     * Returns null for null input; otherwise replaces the five HTML-special characters with
     * entities, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The builder starts at the input
     * length and grows as entities lengthen the text.
     */
    private static String escapeHtml(String s) {
	if (s == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&':
		sb.append("&amp;");
		break;
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    case '\'':
		sb.append("&#39;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

}
