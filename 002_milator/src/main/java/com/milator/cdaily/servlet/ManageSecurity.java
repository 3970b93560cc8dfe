package com.milator.cdaily.servlet;

import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.WebBizObj;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles the management of the security settings for an object.
 * It allows control over an object to be extended to other users and groups.
 */
public class ManageSecurity extends CalServlet {

	/**
	 * Generate the list of permission options. These could be a group of
	 * checkboxes, or an indented group allowing for a feature/dependent
	 * permission model like the one used for calendars.
	 *
	 * @param objecttypes_id
	 *            the object type to display
	 * @param object_id
	 *            the object id to display
	 * @param tokens
	 *            the list of tokens that exist for this object type
	 * @param userOrGroup
	 *            the user or group whose permissions are shown
	 * @param outBuf
	 *            the output buffer
	 * @param locPrefix
	 *            the type-specific suffix appended to the resource key
	 * @param resource
	 *            the resource bundle
	 */
	static void getPermissionOptions(int objecttypes_id, int object_id,
			Vector tokens, IntegerKeyObject userOrGroup, StringBuffer outBuf,
			String locPrefix, ResourceBundle resource) {
		boolean isGroup = (userOrGroup instanceof groups);

		// if the object is a calendar, then we will use the indented logic
		if (objecttypes_id == 32768) {
			String sectionTitle = null;
			String tokenList[][] = {
				/*
				 * Symbolic name for the section/fieldset, dependency flag, Token name
				 */
					{ "Viewing", "0", "tok_View" },
					{ "AddingEvents", "0", "tok_Use" },
					{ "AddingEvents", "0", "tok_AssignItemStyle" },
					{ "Approvers", "0", "tok_Approve" },
					{ "Approvers", "1", "tok_OwnApproved" },
					{ "NonApprovers", "0", "tok_DefaultApproved" },
					{ "NonApprovers", "0", "tok_RevokeOnEdit" },
					{ "NonApprovers", "0", "tok_MailOnAdd" },
					{ "NonApprovers", "0", "tok_MailOnEdit" },
					{ "EditingEvents", "0", "tok_EditOthersItems" },
					{ "ManagingThisCalendar", "0", "tok_Include" },
					{ "ManagingThisCalendar", "0", "tok_Edit" },
					{ "ManagingThisCalendar", "0", "tok_ManageSecurity" },
					{ "ManagingThisCalendar", "0", "tok_Delete" }
			};

			outBuf.append("<DL>\n");
			for (String[] token : tokenList) {
				if ((sectionTitle == null) || (!sectionTitle.equals(token[0]))) {
					if (sectionTitle != null) {
						outBuf.append("</TABLE>");
					}
					sectionTitle = token[0];
					outBuf
							.append(
									"\n<DT STYLE=\"padding-top: 15px; font-weight: bold;\">")
							.append(resource.getString(token[0]))
							.append("\n<DD>")
							.append("<TABLE>");
				}
				boolean indent = "1".equals(token[1]);
				String CSSid = "chk" + (isGroup ? 'G' : 'U')
						+ userOrGroup.getKey() + '-' + token[2];
				outBuf.append("<TR><TD>");
				if (indent) {
					outBuf.append("&nbsp;</TD><TD>");
				}
				outBuf.append("<INPUT TYPE=CheckBox Name=\"").append(CSSid)
						.append("\" ID=\"id").append(CSSid);
				if (indent) {
					outBuf.append("\" STYLE=\"margin-left: 20px;");
				}
				outBuf
						.append("\" Value=\"")
						.append(token[2])
						.append('"')
						.append(
								(isGroup ? ((groups) userOrGroup)
										.isTokenSet(objecttypes_id, object_id,
												token[2]) : ((User) userOrGroup)
										.isTokenSet(objecttypes_id, object_id,
												token[2])) ? " CHECKED" : "")
						.append("></TD><TD");
				if (!indent) {
					outBuf.append(" COLSPAN=2");
				}

				outBuf.append("><LABEL FOR=id").append(CSSid).append('>');

				// add the object-type specific version
				try {
					outBuf.append(resource.getString(token[2] + locPrefix));
				} catch (MissingResourceException nmr) {
					// it does not exist, so use the generic version
					outBuf.append(resource.getString(token[2]));
				}

				outBuf.append("</LABEL></TD></TR>");
			}
			outBuf.append("</TABLE>").append("</DL>");
		} else {
			candidatetokens thisToken;
			for (Enumeration tokEnum = tokens.elements(); tokEnum
					.hasMoreElements();) {
				thisToken = (candidatetokens) tokEnum.nextElement();
				String CSSid = "chk" + (isGroup ? 'G' : 'U')
						+ userOrGroup.getKey() + '-' + thisToken.token;
				outBuf
						.append("<BR><INPUT TYPE=CheckBox Name=\"")
						.append(CSSid)
						.append("\" ID=\"id")
						.append(CSSid)
						.append("\" Value=\"")
						.append(thisToken.token)
						.append('"')
						.append(
								(isGroup ? ((groups) userOrGroup)
										.isTokenSet(objecttypes_id, object_id,
												thisToken.token) : ((User) userOrGroup)
										.isTokenSet(objecttypes_id, object_id,
												thisToken.token)) ? " CHECKED"
										: "").append(
								">&nbsp;<LABEL FOR=id").append(CSSid).append(
								'>');

				// add the object-type specific version
				try {
					outBuf.append(resource.getString(thisToken.token + locPrefix));
				} catch (MissingResourceException nmr) {
					// it does not exist, so use the generic version
					outBuf.append(resource.getString(thisToken.token));
				}

				outBuf.append("</LABEL>");
			}

		}
	}

	/**
	 * Handle dynamic GET request.
	 * 
	 * @param request
	 *            the http request
	 * @param response
	 *            the http response
	 * @exception IOException
	 *                in case of i/o error
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// User /////////////////////////////////////////////
		User user = getUser(request, response);
		Locale loc = getNegotiatedLocale(request);
		ResourceBundle resource = getResourceBundle(loc);
		// End User ////////////////////////////////////////
		ParameterParser mrequest;

		// Parse request parameters

		// parse parms here
		mrequest = new ParameterParser(request, "UTF-8");

		// Logger ///////////////////////////////////////////
		Logger logger;
		if (user == null) {
			return;
		}
		logger = new Logger(user, resource);

		// end Logger ////////////////////////////////////////

		PrintWriter out = getPrintWriter(request, response);

		setContentType(response);
		setNoCache(response);

		// handle the request
		boolean isGroup;
		candidatetokens thisToken;
		groups Group = null;
		User User = null;

		String ACL;
		int lastEntity_type = -1, lastEntity_id = -1;

		// the instance information needs to be passed in
		int object_type = mrequest.getIntParameter("oti", -1);
		int object_instance_id = mrequest.getIntParameter("oi", -1);

		int this_entity_type = -1;
		int this_entity_id = -1;

		// this information is just for returning people to the
		// security section with this entity shown
		int entityTypeToGoTo = mrequest.getIntParameter("eti", -1);
		int entityIdToGoTo = mrequest.getIntParameter("ei", -1);

		// For categories that are not calendar specific, edit rights
		// at the site level for the category type also grant access
		// to this page.
		boolean overrideGranted = false;
		switch (object_type)
		{
		case 32773:
			overrideGranted = vobjectusers.checkPermission(user.user_id,
					32773, -1,
					"tok_Edit");
			break;
		case 32774:
			overrideGranted = vobjectusers.checkPermission(user.user_id,
					32774, -1,
					"tok_Edit");
			break;
		}
		// otherwise the user must have manage security rights
		if (!(overrideGranted
				| vobjectusers.checkPermission(user.user_id, object_type,
						object_instance_id, "tok_ManageSecurity"))) {
			return;
		}

		// get candidate tokens now for this object type
		Vector candidateTokens = candidatetokens
				.getByObjTypeId(object_type);

		String obj_desc = objecttypes.getInstanceItemDescr(object_type,
				object_instance_id, true, resource);

		// just in case
		String sAdd = "Add", sUnknown = "unknown";
		try {
			// we will process request here

			// if this is a form post, then we must process the incoming
			// updated permissions
			if (request.getMethod().equals("POST")) {
				// we will be tracking changes, so set up messages and
				// stringbuffer
				StringBuffer outbuf = new StringBuffer(512);
				// start the message with the heading
				outbuf.append(resource.getString("SecurityModified")).append(
						'\n');

				// set up a message format
				MessageFormat mf = new MessageFormat(resource
						.getString("SecurityChangeOperation"));

				// get list of all current token assignments and check them
				Vector currentTokens = objectsecurity
						.getAllEntitiesWithAccess(object_type,
								object_instance_id);
				objectsecurity currentSecurityEntry;
				for (Enumeration ctEnum = currentTokens.elements(); ctEnum
						.hasMoreElements();) {
					currentSecurityEntry = (objectsecurity) ctEnum
							.nextElement();
					if (currentSecurityEntry.entity_type == 1) {
						if ((currentSecurityEntry.entity_type != lastEntity_type)
								| (currentSecurityEntry.entity_id != lastEntity_id)) {
							// this is a change of entity
							Group = new groups(currentSecurityEntry.entity_id);
							String theEntity = Group.toString();
							for (Enumeration tokEnum = candidateTokens
									.elements(); tokEnum.hasMoreElements();) {
								thisToken = (candidatetokens) tokEnum
										.nextElement();

								// this is a group, lets see what the
								// incoming form said
								String ACLname = "chkG"
										+ Integer.toString(Group.group_id)
										+ "-" + thisToken.token;
								ACL = mrequest.getParameter(ACLname);
								boolean newValue = (ACL != null);

								// see if security currently exists
								boolean currentlySet = Group
										.isTokenSet(object_type,
												object_instance_id,
												thisToken.token);
								String operation = null;

								if (!newValue && currentlySet) {
									operation = "Remove";
									// this is a group token, so lets remove
									// it
									Group.removeInstanceToken(object_type,
											object_instance_id,
											thisToken.token);
								} else if (newValue && !currentlySet) {
									// this is not set and we need it set
									operation = sAdd;
									Group.addInstanceToken(object_type,
											object_instance_id,
											thisToken.token);
								}

								if (operation != null) {
									mf.format(new Object[] {
											resource
													.getString("Group"),
											theEntity,
											resource.getString(operation),
											resource
													.getString(thisToken.token) },
											outbuf, null);
									outbuf.append('\n');
								}
							}
						}
					} else {
						if ((currentSecurityEntry.entity_type != lastEntity_type)
								| (currentSecurityEntry.entity_id != lastEntity_id)) {
							// this is a change of entity
							User = new User(currentSecurityEntry.entity_id);
							String theEntity = User.toString();
							for (Enumeration tokEnum = candidateTokens
									.elements(); tokEnum.hasMoreElements();) {
								thisToken = (candidatetokens) tokEnum
										.nextElement();
								// this is a user, lets see what the
								// incoming form said
								String ACLname = "chkU"
										+ Integer.toString(User.user_id)
										+ "-" + thisToken.token;
								ACL = mrequest.getParameter(ACLname);
								boolean newValue = (ACL != null);

								// see if security currently exists
								boolean currentlySet = User
										.isTokenSet(object_type,
												object_instance_id,
												thisToken.token);
								String operation = null;

								if (!newValue && currentlySet) {
									// this is a user token, so lets remove
									// it
									User.removeInstanceLevelToken(object_type,
											object_instance_id,
											thisToken.token);
									operation = "Remove";
								} else if (newValue && !currentlySet) {
									// this is not set and we need it set
									User.addInstanceLevelToken(object_type,
											object_instance_id,
											thisToken.token);
									operation = sAdd;
								}

								if (operation != null) {
									mf.format(new Object[] {
											resource
													.getString("User"),
											theEntity,
											resource.getString(operation),
											resource
													.getString(thisToken.token) },
											outbuf, null);
									outbuf.append('\n');
								}
							}
						}

					}
					lastEntity_type = currentSecurityEntry.entity_type;
					lastEntity_id = currentSecurityEntry.entity_id;
				}

				// make sure every entity that still has access also has
				// the VIEW token
				lastEntity_type = -1;
				lastEntity_id = -1;
				currentTokens = objectsecurity.getAllEntitiesWithAccess(
						object_type, object_instance_id);
				for (Enumeration ctEnum = currentTokens.elements(); ctEnum
						.hasMoreElements();) {
					currentSecurityEntry = (objectsecurity) ctEnum
							.nextElement();
					if (currentSecurityEntry.entity_type == 1) {
						if ((currentSecurityEntry.entity_type != lastEntity_type)
								| (currentSecurityEntry.entity_id != lastEntity_id)) {
							// this is a change of entity
							Group = new groups(currentSecurityEntry.entity_id);
						}
						// make sure the group has a VIEW token
						if (!Group.isTokenSet(object_type,
								object_instance_id, "tok_View")) {
							if (candidatetokens.doesTokenExistForType(
									object_type, "tok_View")) {
								mf.format(new Object[] {
										resource.getString("Group"),
										Group.group_name,
										resource.getString(sAdd),
										resource.getString("tok_View") },
										outbuf, null);
								outbuf.append('\n');
								// this is an update
								Group.addInstanceToken(object_type,
										object_instance_id, "tok_View");
							}
						}
					} else {
						if ((currentSecurityEntry.entity_type != lastEntity_type)
								| (currentSecurityEntry.entity_id != lastEntity_id)) {
							// this is a change of entity
							User = new User(currentSecurityEntry.entity_id);

						}
						// make sure the user has a VIEW token
						if (!User.isTokenSet(object_type,
								object_instance_id, "tok_View")) {
							if (candidatetokens.doesTokenExistForType(
									object_type, "tok_View")) {
								// this is an update
								mf.format(new Object[] {
										resource.getString("User"),
										User.toString(),
										resource.getString(sAdd),
										resource.getString("tok_View") },
										outbuf, null);
								outbuf.append('\n');
								User.addInstanceLevelToken(object_type,
										object_instance_id, "tok_View");
							}
						}

					}
					lastEntity_type = currentSecurityEntry.entity_type;
					lastEntity_id = currentSecurityEntry.entity_id;
				}

				// now, we should have handled all the updates except adding
				// new users/groups, so lets do that here by getting the
				// list of all
				// person/group hints to add
				String add_list = mrequest.getParameter("add_entities");
				if ((add_list != null) && (add_list.length() > 0)) {
					// there is something to add

					String addEntity[] = add_list.split(",");
					for (int ae = 0; ae < addEntity.length; ae++) {
						int entityId = Integer
								.parseInt(addEntity[ae].substring(2));
						int tokenEntity;
						WebBizObj entity = null;
						if (addEntity[ae].charAt(0) == 'G') {
							tokenEntity = 1;
							entity = new groups(entityId);
						} else {
							tokenEntity = 2;
							entity = new User(entityId);
						}
						// only add this entity if there is no VIEW token
						if (objectsecurity.getToken(entityId, tokenEntity,
								object_instance_id, object_type,
								"tok_View") == null) {
							// okay to add
							objectsecurity
									.setEntityPermissions(
											tokenEntity,
											entityId,
											object_type,
											object_instance_id,
											(object_type == 32774)
													|| (object_type == 32773));
							mf.format(new Object[] {
									resource
											.getString(tokenEntity == 1 ? "Group"
													: "User"),
									entity.toString(),
									resource.getString(sAdd),
									'(' + resource.getString("Default")
											+ ')' }, outbuf, null);
						}
					}
				}

				// log the security changes
				logger.logObjectMessage(object_type, object_instance_id,
						outbuf.toString());
			}

			// if we're here for a calendar, make sure the item type
			// security exists
			if (object_type == 32768) {

				// get the calendar object
				calendar theCalendar = new calendar(object_instance_id);
				objectsecurity.forceItemTypeSecurityForCalendar(theCalendar);
			}

			// repair the approval related flags
			objectsecurity.repairApprovalRelatedFlags
				(object_type, object_instance_id);

			if (user.isPrefSet(2)) {
				// mark it as done so it can be auto closed
				request.setAttribute("SAVE_STATUS", "OK");
			}

			// create page title
			String title = new MessageFormat(resource
					.getString("ManageSecurityPopup")).format(
					new Object[] { obj_desc }, new StringBuffer(), null)
					.toString();

			out.println(getHtml5Tag(resource.getLocale().getLanguage())
					+ getHeadBlock(title)
					+ getBodyTag(
							null,
							"onload=\"registerChangeHandler(document.frmMgSec,'"
									+ resource.getString("FormNavWarning")
									+ "');\""));

		} catch (SQLException se) {
			se.printStackTrace(out);
		}

		// send out client code for data entry.

		out.println(getDijitScriptAMD(loc));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/user-group-picker.js\"></SCRIPT>");

		// Removes a user or group permission for an instance via XMLHTTPRequest
		// and fades out its fieldset.
		out.println("<SCRIPT TYPE=\"text/javascript\">");
        out.println("function processEntityDelete(object_type,object_id,entity_type,entity_id,fldset_id) {");
        out.println("var fldset=document.getElementById(fldset_id);");
        out.println("fadeTarget = dojo.byId(fldset_id);");
        out.println("var fo=dojo.fadeOut({ \"node\": fadeTarget, \"duration\": 1000 });");
        out.println("fo.onEnd=function() { fldset.style.display='none'; }");
        out.println("dojo.xhrGet({url: \"json/RemoveEntityPermissions.html?request_number=MANAGESECURITY_REQUEST&object_type_id=\"+object_type+\"&object_id=\"+object_id+\"&entity_type_id=\"+entity_type+\"&entity_id=\"+entity_id} );");
        out.println("fo.play();");
        out.println("// fldset.style.display='none';");
        out.println("}");
		out
				.println("</SCRIPT>");
		out
				.println("<FORM METHOD=POST ACTION=ManageSecurity.html NAME=frmMgSec>");
		out
				.println("<INPUT TYPE=HIDDEN ID=IDadd_entities NAME=\"add_entities\" VALUE=\"\">");
		out
				.println("<INPUT TYPE=\"Hidden\" NAME=\"oti\" VALUE=\""
						+ object_type
						+ "\"><INPUT TYPE=\"Hidden\" NAME=\"oi\" VALUE=\""
						+ object_instance_id + "\">");

		out
				.println("<TABLE CLASS=FormWrapper STYLE=\"margin-top: 0.5em;\"><TR><TH Class=Title>"
						+ resource.getString("ManageSecurityFor") + " - " + htmlEncode(obj_desc)
						+ "<DIV Class=IconContainer>");
		out.println(TutorialHelper.getTutorialLink((object_type==32768 ?
				TutorialHelper.Tutorial.PERMISSION_SECURITY_PART1 : TutorialHelper.Tutorial.PERMISSION_SECURITY_PART2),
				resource));
		out
				.println(CSSIcons
						.getIcon(
								"plus",
								"document.getElementById('IDbtnAddUser').click();",
								resource.getString("AddUserOrGroup")));
		out.println(CSSIcons.getIcon("save",
				"document.getElementById('IDbtnSave').click();",
				resource.getString("Save")));
		out.println(getCssHelpLink("ManageSecurity.htm",
				CSSIcons.ICONSIZE_NORMAL, resource) + "</DIV></TH></TR><TR><TD>");

		out.println("<TABLE Class=\"WrappedForm CenteredForm\">");

		// for each user and group, we want to process the
		// security tokens available here.
		// get list of all current token assignments
		objectsecurity currentSecurityEntry;
		lastEntity_type = -1;
		lastEntity_id = -1;
		IntegerKeyObject TheEntity;
		Vector currentTokens = objectsecurity.getAllEntitiesWithAccess(
				object_type, object_instance_id);

		// we will have the users and groups sorted at the end of this
		// so lets build the sequence here
		Vector sortedUsersGroups = new Vector(32);
		String enchkboxlist;

		// type-specific suffix for the token labels
		String tokenSuffix = ManageSecurityWizard
				.getTypeSuffix(object_type);

		for (Enumeration ctEnum = currentTokens.elements(); ctEnum
				.hasMoreElements();) {
			currentSecurityEntry = (objectsecurity) ctEnum.nextElement();
			isGroup = (currentSecurityEntry.entity_type == 1);
			if ((currentSecurityEntry.entity_type != lastEntity_type)
					| (currentSecurityEntry.entity_id != lastEntity_id)) {
				// this is a change of entity, so generate the token tables
				StringBuffer fields = new StringBuffer(512);
				String fldSetId="idFldSet"+currentSecurityEntry.entity_type+'_'+
					currentSecurityEntry.entity_id;
				fields.append("<TR><TD>");
				fields.append("<FIELDSET ID=").append(fldSetId).append('>');
				String entityName, accNameDescr, entityId;
				if (isGroup) {
					Group = new groups(currentSecurityEntry.entity_id);
					entityId = Group.group_name;
					accNameDescr = resource
							.getString("GroupBraced");
					entityName = accNameDescr + " <b>" + htmlEncode(Group.group_name) + "</b>";
					enchkboxlist = "G-" + entityId;
					TheEntity = Group;
					if (Group.group_id != currentSecurityEntry.entity_id) {
						continue;
					}
				} else {
					User = new User(currentSecurityEntry.entity_id);
					if (User.user_id != currentSecurityEntry.entity_id) {
						continue;
					}
					// create the name of this entity
					accNameDescr = resource
							.getString("UserBraced");
					entityId = User.toString();
					entityName = accNameDescr + " <b>" + htmlEncode(User.toString()) + "</b>";
					enchkboxlist = "U-" + entityId;
					TheEntity = User;
				}

				fields.append("<LEGEND>");
				fields.append(CSSIcons.getIcon("delete_x",
						"processEntityDelete("+object_type+
						","+object_instance_id+
						","+ currentSecurityEntry.entity_type	+ "," +
						currentSecurityEntry.entity_id+","+
						"'"+fldSetId+"'"+
						");",
						resource.getString("Delete"), "CSSIconSmall"));
				if (
						(currentSecurityEntry.entity_id == entityIdToGoTo)
						&&
						(currentSecurityEntry.entity_type == entityTypeToGoTo)
						)
				{
					fields.append("<A NAME=\"ENTITY\">");
				}
				fields.append(entityName);
				if (
						(currentSecurityEntry.entity_id == entityIdToGoTo)
						&&
						(currentSecurityEntry.entity_type == entityTypeToGoTo)
						)
				{
					fields.append("</A>");
				}
				fields.append("</LEGEND>");

				// create the token section for this entity
				// for each possible place, create a check box
				getPermissionOptions(object_type, object_instance_id,
						candidateTokens, TheEntity, fields, tokenSuffix,
						resource);

				// end the fieldset
				fields.append("</FIELDSET></TD></TR>");

				// we're ready, so add it
				sortedUsersGroups.add(new StringSortHelper(enchkboxlist
						.toLowerCase(loc), fields.toString()));
			}
			lastEntity_type = currentSecurityEntry.entity_type;
			lastEntity_id = currentSecurityEntry.entity_id;
		}

		Collections.sort(sortedUsersGroups);
		for (int su = 0; su < sortedUsersGroups.size(); su++) {
			out
					.println(((StringSortHelper) sortedUsersGroups
							.elementAt(su)).getValue());
		}

		out.println("</TABLE></TD></TR>");
		out
				.println("<TR><TH Class=Controls><INPUT ID=IDbtnAddUser onclick=\"selectUser("
						+ object_type
						+ ","
						+ object_instance_id
						+ ");\" TYPE=\"Button\" NAME=\"btnAddUser\" VALUE=\""
						+ resource.getString("AddUserOrGroup")
						+ "\">"
						+ "<INPUT ID=IDbtnSave TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\""
						+ resource.getString("Save")
						+ "\">"
						+ "<INPUT ID=IDbtnClose TYPE=\"Button\" NAME=\"btnClose\"  VALUE=\""
						+ resource.getString("Cancel")
						+ "\" onClick=\"unsetChanged(); window.close();\">"
						+ "</TH></TR>");
		String sitehelp = getSiteHelp(request, loc);
		if ((sitehelp != null) && (sitehelp.length() > 0)) {
			out.println("<TR><TD>" + sitehelp + "</TD></TR>");
		}

		// close form
		out.println("</TABLE>");
		out.println("</FORM>");

		// compute if the tour button should show
		javax.servlet.http.HttpSession session = request.getSession();
		Tour thisTour = getTour(session,
				user, null);

		if (thisTour != null) {
			// create an extensible hash table
			ExtensibleResourceBundle tourResource = new ExtensibleResourceBundle(
					resource);

			// add the variable to the bundle
			tourResource.setString("ObjectType", obj_desc);

			// add the tour script
			out.println(thisTour.toString(tourResource));

		}

		out.println("</BODY>");
		out.println("</HTML>");
		out.close();
	}

	/**
	 * Handle dynamic POST request.
	 * 
	 * @param request
	 *            the http request
	 * @param response
	 *            the http response
	 * @exception IOException
	 *                in case of i/o error
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// POST is handled by the same code as GET
		doGet(request, response);
	}
}
