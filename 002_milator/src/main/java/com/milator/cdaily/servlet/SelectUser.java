/*
 * Renders an HTML picker that lets a logged-in user choose groups and users which have no
 * objectsecurity row yet for the secured object given by the oti and oi parameters. doGet reads
 * the parameters and checks the login, then writes the page head, scripts and form. It fills a
 * two-list mover with groups first (keys prefixed G_) and then users (prefixed U_), and ends with
 * Save and Cancel buttons. doPost sends every request through the same doGet path.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groups;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for selecting users and/or groups.
 *
 */
public class SelectUser extends CalServlet
{

	/* (non-Javadoc)
	 * @see com.milator.cdaily.servlet.CalServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
	{
		final ParameterParser oPP=new ParameterParser(req,"UTF-8");
		// Both ids fall back to -1 when the parameter is missing or not an integer. They are then
		// placed straight into the SQL subqueries below.
		final int oti=oPP.getIntParameter("oti",-1);
		final int oi=oPP.getIntParameter("oi",-1);
		
		// make sure the user is logged in.
		final User oUser=getUser(req,resp);
		final ResourceBundle rb=getResourceBundle(getNegotiatedLocale(req));
		// The page is left unwritten when no user is returned. The resource bundle is fetched
		// before this check, so it is loaded even on that early return.
		if (oUser==null) return;
		final PrintWriter pw=getPrintWriter(req,resp);
		
		setContentType(resp);
		setNoCache(resp);
		pw.println(getHtml5Tag(rb.getLocale().getLanguage())+getHeadBlock(rb.getString("UserPicker"))+getBodyTag());
		pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
		pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/user-group-picker.js\"></SCRIPT>");
		pw.println("<FORM METHOD=POST ACTION=SelectUser.html NAME=frmUserSearch>");
		// The hidden fields are written only for a positive oti, so the POST back here carries the
		// object ids. Otherwise the repost falls back to -1 again.
		if (oti>0)
		{
			pw.println("<INPUT TYPE=HIDDEN NAME=\"oti\" VALUE=\""+oti+"\">");
			pw.println("<INPUT TYPE=HIDDEN NAME=\"oi\" VALUE=\""+oi+"\">");
		}
		pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"+rb.getString("AddUserOrGroup")+"</TH></TR><TR><TD>");
		pw.println("<TABLE class=\"WrappedForm\">");
		pw.println("<TR><TD>");
		final AdaptiveMover oMover=new AdaptiveMover();
		oMover.setName("entity_list");
		oMover.setID("IDentity_list");
		oMover.setUserAgent(req.getHeader("User-Agent"));
		oMover.setAvailableItemsLabel(rb.getString("AvailableUsersOrGroups"));
		oMover.setSelectedItemsLabel(rb.getString("SelectedUsersOrGroups"));
		
		// get list of groups
		Vector vt=groups.getItems(" group_id NOT IN (SELECT DISTINCT entity_id FROM objectsecurity WHERE ENTITY_TYPE=1 AND SECURED_OBJ_ID="+oi+" AND SECURED_OBJ_TYPE="+oti+")");
		// The group label is set before any group items are added, so the groups appear under it.
		oMover.setGroupLabel(rb.getString("Groups"));
		oMover.addAvailableItems("G_",vt);
		
		// get list of users
		vt=User.getItems(" USER_ID NOT IN (SELECT DISTINCT ENTITY_ID FROM objectsecurity WHERE ENTITY_TYPE=2 AND SECURED_OBJ_ID="+oi+" AND SECURED_OBJ_TYPE="+oti+")","full_name,user_name");
		// The label switches to Users only if some groups were already added. With no available
		// groups, the users stay under the Groups label.
		if (oMover.availableItemCount()>0) oMover.setGroupLabel(rb.getString("Users"));
		oMover.addAvailableItems("U_",vt);
		pw.println(oMover.toString());
		pw.println("</TD></TR>");
		pw.println("</TABLE>");
		pw.println("</TD></TR><TR><TH Class=Controls>");
		// The id handed to userSelected() depends on the browser's multi-row support. It is
		// IDHentity_list when that support is reported and IDentity_list otherwise.
		pw.println("<INPUT TYPE=\"Button\" NAME=\"btnSubmit\" onclick=\"userSelected('"+((oMover.getBrowserCapabilities().supportsMultiRow())?"IDHentity_list":"IDentity_list")+"');\" VALUE=\""+rb.getString("SaveChanges")+"\">"+
								"<INPUT TYPE=\"Button\" NAME=\"btnCancel\" onclick=\"window.close();\" VALUE=\""+rb.getString("Cancel")+"\">");
		pw.println("</TH></TR>");
		pw.println("</TABLE>");
		pw.println("</FORM>");
		pw.println("</BODY>");
		pw.println("</HTML>");
		pw.close();
	} // doGet()

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
	{
		// A submitted form re-renders the picker through doGet, using the oti and oi values from
		// the hidden fields.
		doGet(req,resp);
	}

}
