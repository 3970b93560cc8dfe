/*
 * Renders and processes the form that creates, edits or deletes a user group, covering its name,
 * optional LDAP equivalents, description, member users and system-wide permission tokens. doGet
 * checks permissions for the edit or add case and writes the page. It uses
 * convertGUVectorToHashMap to decide which users appear as members in a two-list mover. doPost
 * checks licensing and permissions, then branches on the label of the pressed submit button to
 * delete or save the group. On save it reconciles membership and permission tokens against the
 * form, gathers one audit text, and most branches finish by redisplaying through doGet with an
 * optional message.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.security.AuthProviderLDAP;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves both GET and POST for EditUserGroups.html; the form it writes posts back to this same
 * servlet, so the field names written in doGet are the ones doPost reads.
 */
public class EditUserGroups extends CalServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No message and no preloaded group, so the group is loaded from the group_id request
        // parameter.
        doGet(request, response, null, null);
    }

    /**
     * Indexes membership rows by group id when columnToKeyOn is 1, and by user id for any other
     * value (both callers pass 2). A later row with the same key replaces an earlier one. Null or
     * empty input yields an empty map, so callers can use containsKey without a null check.
     * Example: rows (group 5, user 3) and (group 5, user 7) keyed with 2 give {3 -> first row, 7
     * -> second row}.
     */
    static HashMap<Integer, groupusers> convertGUVectorToHashMap(Vector guList, int columnToKeyOn) {
        if (guList == null || guList.isEmpty())
            return new HashMap<>();
        HashMap<Integer, groupusers> result = new HashMap<>(guList.size() << 16);
        for (int i = 0; i < guList.size(); i++) {
            // Every element must be a groupusers, otherwise the cast throws ClassCastException.
            groupusers gu = (groupusers) guList.elementAt(i);
            Integer key;
            if (columnToKeyOn == 1)
                key = gu.group_id;
            else
                key = gu.user_id;
            result.put(key, gu);
        }

        return result;
    }

	/**
	 * message is shown in the notice dialog when supplied. A non-null group is displayed as given
	 * instead of being reloaded, which lets doPost redisplay the object it just saved. A group_id
	 * of zero or less puts the page in add mode.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response, String message, groups group) throws IOException {
		User user;
		groups aGroup;
        String title;
        String subtitle = null;

        user = getUser(request, response);

        Locale loc = getNegotiatedLocale(request);
        ResourceBundle res = getResourceBundle(loc);
        ParameterParser pp = new ParameterParser(request, "UTF-8");

        // getUser is expected to have handled the response already when it returns null, so this
        // method writes nothing.
        if (user == null){
        	return;
        }

        if (group != null) aGroup = group;
        else aGroup = new groups(pp.getIntParameter("group_id"));

        // The -1 in place of a group id asks for the edit token across all groups of type 32774,
        // not for one specific group.
        boolean atLeastPermission = user.checkSecurity(32774, -1, "tok_Edit");

        // An existing group needs either the general edit token or manage-security on this
        // particular group. A new group needs the add token instead.
        if (aGroup.group_id > 0) {
            // if not edit group, or security manage group permission, access denied
            if (!atLeastPermission && !user.checkSecurity(32774, aGroup.group_id, "tok_ManageSecurity")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The group name fills the {0} slot of the localized EditUserGroup pattern.
            MessageFormat mF = new MessageFormat(res.getString("EditUserGroup"));
            title = mF.format(new Object[] { aGroup.group_name }, new StringBuffer(), null).toString();

        } else {
            // requires add group permission
            if (!user.checkSecurity(32774, -1, "tok_Add")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            title = res.getString("AddUserGroup");
        }

        PrintWriter out = getPrintWriter(request, response);

        setContentType(response);
        setNoCache(response);
        // The body onload registers a change handler on frmEUserGroup, passing the localized
        // FormNavWarning text to show if the user leaves with unsaved edits.
        out.println(super.getHtml5Tag(res.getLocale().getLanguage())
                + super.getHeadBlock(title, super.getDijitCSS())
                + (super.getBodyTag("plain", "onload=\"registerChangeHandler(document.frmEUserGroup,'" + res.getString("FormNavWarning") + "');\"")));
        out.println(getDijitScriptAMD(loc, "dijit/Dialog"));
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");

        out.println(getInternalHeader(loc, res)); // writes banner
        out.println("<BR><BR>");

        out.println(getMessageDialog(message, res.getString("Notice")));

        // The submit handler runs xferAllSelValues over the selSelected list before posting; a
        // false return from it stops the submission.
        out.println("<FORM NAME=\"frmEUserGroup\" METHOD=\"Post\" Action=\"EditUserGroups.html\" onsubmit='return xferAllSelValues(document.frmEUserGroup.selSelected);'>");
        // The hidden group_id is how doPost tells an edit from an add, where zero or less means
        // add.
        out.println("<INPUT TYPE=\"Hidden\" NAME=\"group_id\" VALUE=\"" + aGroup.group_id + "\">");

        // Delete and manage-security controls exist only for saved groups. showManageSecurity
        // repeats the access rule used at the top of this method.
        boolean allowDelete = aGroup.group_id > 0 && user.checkSecurity(32774, -1, "tok_Delete");
        boolean showManageSecurity = aGroup.group_id > 0 && (atLeastPermission || user.checkSecurity(32774, aGroup.group_id, "tok_ManageSecurity"));

        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + title + "<DIV Class=IconContainer>"
                + CSSIcons.getLinkIcon("folder.up", "ListUserGroups.html", res.getString("ReturnUserGroupList")));
        // The header icons only click the buttons written near the end by id. Each icon is guarded
        // by the same flag as its button, so the id it clicks is present on the page.
        out.println(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", res.getString("Save")));
        if (showManageSecurity) {
            out.println(CSSIcons.getIcon("lock", "document.getElementById('IDbtnManageSecurity').click();", res.getString("ManageSecurity")));
        }

        if (allowDelete)
            out.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", res.getString("Delete")));

        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS, res));

        out.println(getCssHelpLink("EditGroup.htm", CSSIcons.ICONSIZE_NORMAL, res) + "</DIV></TH></TR><TR><TD>");

        out.println("<TABLE Class=WrappedForm>" );

		// MAXLENGTH comes from the column's display size, falling back to 64, and a null name is
		// rendered through MHUtil.NVL.
		out.println("<TR><TH><LABEL FOR=group_name>" + res.getString("GroupName") + "</LABEL></TH><TD><Input style=\" width: 265px;\" ID=group_name Name=group_name "
                + "Type=Text Value=\"" + MHUtil.NVL(aGroup.group_name) + "\" MAXLENGTH=\"" + aGroup.getColumnDisplaySize("group_name", 64) + "\" REQUIRED></TD></TR>");

        // only display LDAP equivalency configuration if LDAP authentication profider enabled.
        if (WebApp.getAuthenticationProvider() instanceof AuthProviderLDAP) {
            // Only rendered for the LDAP provider; without this field the posted request carries
            // no ldap_equivs value.
            out.println("<TR><TH><LABEL FOR=\"IDldap_equivs\">" + res.getString("LDAPEquivs") + "</LABEL></TH><TD><TEXTAREA Rows=10 COLS=60 ID=\"IDldap_equivs\" Name=ldap_equivs>" + MHUtil.NVL(aGroup.ldap_equivs) + "</TEXTAREA></TD></TR>");
        }

        out.println("<TR><TH><LABEL FOR=\"descr\">" + res.getString("Description") + "</LABEL></TH><TD><TEXTAREA Rows=4 COLS=60 ID=\"descr\" Name=descr>" + MHUtil.NVL(aGroup.descr) + "</TEXTAREA></TD></TR>");

        out.println("<TR><TH SCOPE=ROW>" + res.getString("Users") + "</TH><TD>");
        // Current membership rows, used only to decide which users start on the selected side.
        Vector userList = aGroup.getUsers();
        AdaptiveMover mover = new AdaptiveMover();
        mover.setName("user_list");
        mover.setUserAgent(request.getHeader("User-Agent"));
        mover.setSelectedItemsLabel(res.getString("SelectedUsers"));
        mover.setAvailableItemsLabel(res.getString("AvailableUsers"));

        // construct master user list
        Vector allUserList = User.getItems();
        // The full user list is ordered with StringSortHelper.iSort for the negotiated locale
        // before being split into the two lists.
        StringSortHelper.iSort(allUserList, loc);

        // Keyed by user id (column 2) so the containsKey check below can match on usr.user_id.
        HashMap<Integer,groupusers> aGuMap = convertGUVectorToHashMap(userList, 2);

        // Each user lands in exactly one list: members on the selected side, everyone else on the
        // available side.
        for (int i = 0; i < allUserList.size(); i++) {
            User usr = (User) allUserList.elementAt(i);
            if (aGuMap.containsKey(usr.user_id))
                mover.addSelectedItem(usr, usr.getObjectDescription(), false);
            else
                mover.addAvailableItem(usr, usr.getObjectDescription(), false);
        }

        out.println(mover.toString());

        out.println("</TD></TR>");

        out.println("<TR><TH SCOPE=ROW>" + res.getString("Security") + " - " + TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS, res) + "</TH><TD>");

        // Application-level candidate tokens; a token with no entry in the resource bundle is
        // skipped and gets no checkbox.
        Vector cts = candidatetokens.getAppLevelCandidates();
        Enumeration ctEnum = cts.elements();
        ArrayList<String> cols = new ArrayList(cts.size());
        out.println("<BR><FIELDSET>");
        out.println("<LEGEND> " + res.getString("SystemWidePerms") + " </LEGEND>");
        out.println("<TABLE Class=WrappedForm>");
        candidatetokens aCT;

        // indicates we are adding a new group. So populate default permissions
        // (if enabled) else nothing.
        boolean bUseDefaultPerms = WebApp.getBooleanProperty("MinimalSecurityMode") && aGroup.group_id < 1;

        while (ctEnum.hasMoreElements()) {
            aCT = (candidatetokens) ctEnum.nextElement();
            if (!res.containsKey(aCT.token))
                continue;

            // For example, object_type_id 12 and token tok_View give "12-tok_View", producing the
            // checkbox name chkSecu12-tok_View. doPost rebuilds exactly this name to read the box
            // back.
            String szTokenID = Integer.toString(aCT.object_type_id) + "-" + aCT.token;
            // With default permissions on, a box is checked when its token is found by binary
            // search in EditUser.aDefaultPermissions, which assumes that array is sorted.
            // Otherwise the box reflects the tokens already stored on the group.
            cols.add("<TD STYLE=\"vertical-align:top;\"><LABEL FOR=idChkSecu" + szTokenID + ">"
                    + res.getString(aCT.type_name) + "</LABEL>:&nbsp;</TD><TD STYLE=\"vertical-align:top;\"><INPUT TYPE=CheckBox ID=idChkSecu" + szTokenID + " Name=chkSecu" + szTokenID + " Value=\"" + szTokenID + "\""
					+ (bUseDefaultPerms ? (Arrays.binarySearch(EditUser.aDefaultPermissions, aCT.token) >= 0 ? " CHECKED" : "") : (aGroup.isAppTokenSet(aCT.object_type_id, aCT.token) ? " CHECKED" : "")) + "></TD>"
                    + "<TD STYLE=\"vertical-align:top;\"><LABEL FOR=idChkSecu" + szTokenID + ">" + res.getString(aCT.token) + "</LABEL></TD><TD>&nbsp;&nbsp;</TD>");
        }
        // The collected cells are laid out by columnizeTableCells rather than one row per token.
        out.println(columnizeTableCells(cols, null, 2, 4, null).toString());
        out.println("</TABLE></FIELDSET><BR>");

        // Object-level permissions need a saved group id, so this collapsed section is written
        // only when editing.
        if (aGroup.group_id > 0) {
            // object level permissions
            MessageFormat mF = new MessageFormat(res.getString("ItemSecurities"));
            MessageFormat mFToggle = new MessageFormat(res.getString("ExpandCollapse"));
            String szObjLabel = mF.format(new Object[]{res.getString("Group")}, new StringBuffer(), null).toString();

            // The toggle link expands or collapses the hidden DivSecurityItems block written just
            // below.
            out.println(getToggleTag("DivSecurityItems", mFToggle.format(new Object[]{title}, new StringBuffer(), null).toString()));
            out.println(" " + szObjLabel);
            out.println("<DIV STYLE=\"display:none; margin-top: 1em; padding: 0.5em; border: 1px solid;\" ID=DivSecurityItems>");
            out.println(EditUser.getItemSecurities(user, aGroup.group_id, 1, res));
            out.println("</DIV>");
        }

        out.println("</TD></TR>");

        if (aGroup.group_id > 0) {
            // last modified
            List<LogEntry> logs = LogEntry.getEntriesForObject(32774, aGroup.group_id);
            if (!logs.isEmpty()) {
                DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.LONG, loc);
                // The timestamp is formatted in the display time zone chosen for this request and
                // user, not the server's zone.
                df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, user)));
                LogEntry entry = (LogEntry) logs.get(0);
                out.println("<TR><TH SCOPE=\"row\">" + res.getString("LastUpdated") + "</TH><TD>"

                        + df.format(entry.twhen)
                        + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" + 32774 + "," + aGroup.group_id + ");\">"
                        + res.getString("AuditTrail") + "</A></TD></TR>");
            }
        }

        out.println("</TABLE>");

        out.println("</TD></TR><TR><TH Class=Controls>");
        // Save and Delete share the name btnSubmit, and doPost tells them apart by comparing the
        // posted value with the localized labels. Both requests must therefore resolve to the same
        // resource bundle.
        out.println("<INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" + res.getString("SaveAccessKey") + "\" VALUE=\"" + res.getString("SaveChanges") + "\">");
        if (showManageSecurity)
            out.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" + Integer.toString(32774) + "," + Integer.toString(aGroup.group_id) + ");\" VALUE=\"" + res.getString("ManageSecurity") + "\">");

        // formnovalidate lets a delete through even when the REQUIRED name field is empty, and
        // returning false from confirm cancels the post.
        if (allowDelete)
            out.println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" + res.getString("Delete") + "\" onClick=\"return confirm('" + res.getString("DeleteConfirmMsg") + "');\">");
        out.println("</TH></TR>");

        // site help
        String szSiteHelp = getSiteHelp(request, loc);
        if (szSiteHelp != null && szSiteHelp.length() > 0)
            out.println("<TR><TD>" + szSiteHelp + "</TD></TR>");

        out.println("</TABLE>");
        out.println("</FORM>");
        out.println(UserMenu.getMenuJS(request.getSession(), res, user));
        out.println(getSaveMsg(request));

        // tour start
        Tour tour = getTour(request.getSession(), user, null);
        if (tour != null) {
            tour.setClassName(this.getClass().getName());
            ExtensibleResourceBundle erb = new ExtensibleResourceBundle(res);
            erb.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"))
                    .setString("ObjectTypeName", res.getString("Group"))
                    .setString("ObjectTypeNames", res.getString("Groups"));
            out.println(tour.toString(erb));
        }
        // tour end

        out.println("</BODY></HTML>");
        // Closing the writer ends the response, so nothing may be written after this.
        out.close();
    }
	

	/**
	 * Handles every submission of the form. Feature and permission checks come first, then a
	 * branch on the btnSubmit label, then the save that reconciles membership and permission
	 * tokens.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException {
        String szMessage = null;
        groups g = null;

        User user = getUser(request, response);
        ResourceBundle ResBundle;

        if (user == null)
            return;

        ResBundle = getResourceBundle(getNegotiatedLocale(request));

        // With component licensing on and the groups feature unavailable, the page is redisplayed
        // with a feature-required message instead of saving.
        if (WebApp.isComponentLicensing() && !WebApp.isFeatureAvailable(Feature.CONFIG_GROUPS)) {
            doGet(request, response, getFeatureRequiredMessage(ResBundle, Feature.BASIC_FEATURESET, user), null);
            return;
        }

		// Support users get past this check even when the feature is not enabled for them.
		if (!WebApp.isFeatureEnabled(Feature.CONFIG_GROUPS, user) && !WebApp.isSupport(user)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

        ParameterParser pp = new ParameterParser(request, "UTF-8");
        Logger objLogger = new Logger(user, ResBundle);

        // A missing group_id becomes -1, which counts as an add.
        int group_id = pp.getIntParameter("group_id", -1);
        String szBtnSubmit = pp.getParameter("btnSubmit");

		boolean bAddNew = group_id < 1;

		if (bAddNew && !user.checkSecurity(32774, -1, "tok_Add")) { // need add permission for adds
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // check for branches
        if (szBtnSubmit == null || szBtnSubmit.equals(ResBundle.getString("AddUserGroup"))) {
            doGet(request, response);
            return;
        } else if (ResBundle.getString("Delete").equals(szBtnSubmit) && user.checkSecurity(32774, -1, "tok_Delete")) {
            try {
                // The group is loaded before deletion so the audit entry still has its data.
                groups deletedGroup = new groups(group_id);
                groups.delete(group_id);
                objLogger.logDelete(deletedGroup);
                response.sendRedirect("ListUserGroups.html");
                UserMenu.forceMenuRefresh();
                return;
			} catch (SQLException exSQL) {
				szMessage = sqlExceptionToMessage(exSQL, null, ResBundle);
			}
            UserMenu.forceMenuRefresh();
            doGet(request, response, szMessage, g);
            return;

			/* If not submitted change button, edit selected, or add but not
			 * authorized to add, redisplay as add
			 */
		} else if (!ResBundle.getString("SaveChanges").equals(szBtnSubmit) || (!bAddNew && !user.checkSecurity(32774, -1, "tok_Edit")
                        && !user.checkSecurity(32774, group_id, "tok_ManageSecurity"))) {
            UserMenu.forceMenuRefresh();
            doGet(request, response, szMessage, g);
            return;
        }

			/* look up existing Group, or if add create a default
			 * instance */

        g = new groups(group_id);

			/* be sure to default group id in the case no group
			 * is passed, and it is a new add. */
        setObjectFieldsFromRequest(request, g, pp);

        try {
            // When checkSafety returns false nothing is written, but the form is still redisplayed
            // below with the posted values.
            if (WebApp.checkSafety(g, user)) {
                // Evaluated before update(), because update assigns the new id and the group would
                // no longer look new afterwards.
                boolean bAddFlag = g.group_id <= 0;
				/* Audit log creates after it verifies that the save
				 * was a success. */
				if (!bAddFlag) {
                    objLogger.logEdit(g);
                }
				g.update();

				/* Need to create entry here because we need the new
				 * table_key_id created by the update */
				if (bAddFlag) {
                    // Users without the general edit token get the creator's default permissions
                    // on the group they just made.
                    if (!user.checkSecurity(32774, -1, "tok_Edit")) {
                        objectsecurity.setCreatorDefaultPermissions(32774, g.group_id, user);
                    }

                    objectsecurity.setGroupDefaultPermissions(32774, g.group_id, user.user_id);
                    objLogger.logCreate(g, null);
                }

				// Manage user mapping
                Vector currUsers = g.getUsers();
                // Existing members keyed by user id, the baseline the posted list is compared
                // against.
                HashMap hm = convertGUVectorToHashMap(currUsers, 2);

                // The ids chosen in the user_list mover; an empty array means no user stays
                // selected.
                int[] usersPassed = pp.getIds("user_list");
                StringBuffer sbAuditMsg = new StringBuffer(1024);
                MessageFormat mF;
                String szMsg;

                // missing user_list parameter means remove the user if they are in the group
                groupusers oNewGU;
                // With nothing selected, every current member is removed. Each removal is logged
                // against that user under type 32773 and also added to the group's audit text.
                if (usersPassed.length == 0) {
                    for (Iterator iter = hm.keySet().iterator(); iter.hasNext(); ) {
						Integer aUser = (Integer) iter.next();
						groupusers.delete(g.group_id, aUser);

                        groupusers aGU = (groupusers) hm.get(aUser);
                        mF = new MessageFormat(ResBundle.getString("RemoveUserFrom"));
                        szMsg = mF.format(new Object[]{aGU.user_name, g.group_name}, new StringBuffer(), null).toString();
                        objLogger.logObjectMessage(32773, aGU.user_id, szMsg);
                        sbAuditMsg.append(szMsg).append('\n');
                    }
                } else {
                    // Only users not already members get a new membership row, so resubmitting the
                    // same list adds nothing.
                    for (int i = 0; i < usersPassed.length; i++) {
                        Integer aUser = usersPassed[i];
                        if (!hm.containsKey(aUser)) {
                            oNewGU = new groupusers();
                            oNewGU.group_id = g.group_id;
                            oNewGU.user_id = usersPassed[i];
                            oNewGU.update();
                            User anUser = new User(aUser); // lookup user for
														   // message

                            mF = new MessageFormat(ResBundle.getString("AddUserToGroup"));
							szMsg = mF.format(new Object[]{anUser.user_name, g.group_name},
									new StringBuffer(), null).toString();
							objLogger.logObjectMessage(32773, anUser.user_id, szMsg);
                            sbAuditMsg.append(szMsg).append('\n');
                        }
                    }

                    // Binary search assumes usersPassed is in ascending order. Example: members
                    // {3, 7} with posted [3, 9] add 9 in the loop above, remove 7 here and leave 3
                    // untouched.
                    for (Iterator iter = hm.keySet().iterator(); iter.hasNext(); ) {
                        Integer aUser = (Integer) iter.next();

                        MessageFormat mF1;
						mF1 = new MessageFormat(ResBundle.getString("RemoveUserFrom"));

                        // is this an unselected user, and if so remove it?
                        if (Arrays.binarySearch(usersPassed, aUser) < 0) {
                            oNewGU = (groupusers) hm.get(aUser);
                            szMsg = mF1.format(new Object[]{oNewGU.user_name, g.group_name}, new StringBuffer(), null).toString();
                            sbAuditMsg.append(szMsg).append('\n');
                            groupusers.delete(g.group_id, aUser);
                            objLogger.logObjectMessage(32773, oNewGU.user_id, szMsg);
                        }
                    }
                }

				//  Manage object permission mapping to object = group
				Enumeration ctEnum = candidatetokens.getAppLevelCandidates().elements();
				candidatetokens aCT;

                // Each token compares the posted checkbox with the stored value, and only a
                // difference changes the group. Checked and stored, or unchecked and not stored,
                // leaves it alone and adds no audit line.
                while (ctEnum.hasMoreElements()) {
                    aCT = (candidatetokens) ctEnum.nextElement();

                    mF = null;

                    // A checkbox that is not ticked is left out of the post entirely, so a null
                    // parameter means unchecked.
                    boolean bFormVal = pp.getParameter("chkSecu" + Integer.toString(aCT.object_type_id) + "-" + aCT.token) != null;
                    boolean bDbVal = g.isAppTokenSet(aCT.object_type_id, aCT.token);

                    if (!bFormVal && bDbVal) {
						mF = new MessageFormat(ResBundle.getString("PermissionsRemoved"));
                        g.removeAppLevelToken(aCT.object_type_id, aCT.token);
                    } else if (bFormVal && !bDbVal) {
						mF = new MessageFormat(ResBundle.getString("PermissionsAdded"));
                        g.addAppLevelToken(aCT.object_type_id, aCT.token);
                    }

					if (mF != null) {
						// The audit line names the object type and the token by their localized
						// labels, joined by " - ".
						szMsg = ResBundle
								.getString(candidatetokens.getTypeName(aCT.object_type_id)) + " - " + ResBundle.getString(aCT.token);
						sbAuditMsg.append(
								mF.format(new Object[]{g.group_name, szMsg}, new StringBuffer(), null)
										.toString())
								.append('\n');
					}
				}


				// audit messages are going to group entry in log
				if (sbAuditMsg.length() > 0) {
					objLogger.logObjectMessage(32774, g.group_id,
							sbAuditMsg.toString());
				}

                // SAVE_STATUS is placed on the request only for users with preference 2 set,
                // before the final doGet renders the page.
                if (user.isPrefSet(2))
                    request.setAttribute("SAVE_STATUS", "OK");
            }
        } catch (SQLException exSQL) {
            // Display message that required information not supplied.
            szMessage = sqlExceptionToMessage(exSQL, ResBundle.getString("ReqFldNotSupplied"), ResBundle);
        }

        // force a menu refresh
		UserMenu.forceMenuRefresh();

		// Redisplays the posted object. After an add g holds the id assigned by update, so the
		// form comes back in edit mode.
		doGet(request, response, szMessage, g);
	}

}
