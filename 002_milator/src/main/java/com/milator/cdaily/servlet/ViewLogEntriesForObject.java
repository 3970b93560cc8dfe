/*
 * Writes a pop-up page listing the audit log of the single object named by the object_type_id and
 * object_id parameters. The page shell is always written. The entry table appears only when a
 * type-specific permission check passes, so a denied or invalid request gets an empty page instead
 * of an error. doPost checks the user and then hands over to doGet.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	This servlet displays log entries for an object as a pop-up window.
 *	<p>
 *		Display log entries for an object.  This pop-up is shown as a dialog.
 *	</p>
 */
public class ViewLogEntriesForObject extends CalServlet
{
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		User user = getUser( request, response );
		if ( user == null ) return;
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle translations = getResourceBundle(locale);
		PrintWriter out = getPrintWriter(request,response);
		setContentType(response);
		setNoCache(response);
		
		out.println(
			getHtmlTag(translations.getLocale().getLanguage()) +
			getHeadBlock( 
				translations.getString("AuditTrail"),
				"<STYLE TYPE=\"text/css\">TABLE.TabularData TD {vertical-align: top; padding-right: 6px;} </STYLE>"
			) +
			getBodyTag() + "<BR><BR>" );

        ParameterParser pp = new ParameterParser(request, "UTF-8" );
        // Both ids default to -1. A missing or non-positive type id skips the switch and leaves
        // view_allowed false.
        int object_type_id = pp.getIntParameter("object_type_id", -1);
        int object_id = pp.getIntParameter("object_id", -1);
        
        // permission to view depends on the object type
        boolean view_allowed = false;
        if ( object_type_id > 0 )
        {
	        switch (object_type_id)
	        {
	        	// For these two types, the user may view the log with edit permission on every
	        	// object of the type (instance id -1). Otherwise they need instance permissions at
	        	// level 2 on this particular object.
	        	case 32773:
	        	case 32774:
	        		// They have permission if they can edit any object of this type
	        		view_allowed = user.checkSecurity(object_type_id,-1,"tok_Edit");
	        		if ( view_allowed == false )
	        		{
				        Vector filter_al = vobjectusers.getInstancePermissions(user.user_id, 2, object_type_id, object_id);
				        // A null or empty permission vector denies access.
				        view_allowed = !((filter_al == null) || (filter_al.isEmpty()));
	        		} // if can't edit any of this type
	        		break;
	        	// The reminder is loaded by id. A matching filter_id confirms it was found, and
	        	// its notification user gives the owner.
	        	case 32778:		// see reminder's owner
	        		{
		        		int owner_id = -1;
		        		notificationfilter f = new notificationfilter(object_id);
		        		if ( f.filter_id == object_id )
		        		{
		        			notificationuser n = f.getNUser();
		        			if ( n.user_id != null )
		        				owner_id = n.user_id.intValue();
		        		} // if found filter
		        		// owner_id stays -1 when the filter is not found or has no user. In that
		        		// case only the tok_ManageReminders system permission can grant access.
		        		view_allowed = (owner_id == user.user_id) || (user.checkSystemSecurity("tok_ManageReminders"));
	        		}
	        		break;
	        	case 32780:		// see item's calendar
	        		{
		        		// Visibility is left to the calendar item's own check for this user.
		        		calitem c = new calitem(object_id);
			        	view_allowed = c.canUserSeeThis(user.user_id);
		        	}
		        	break;
	        	default:			// can see if they have instance permissions on this object
	        		{
		        		// Every other type needs instance permissions at level 2 on this object; a
		        		// null or empty result denies access.
		        		Vector filter_al = vobjectusers.getInstancePermissions(user.user_id, 2, object_type_id, object_id);
				        view_allowed = !((filter_al == null) || (filter_al.isEmpty()));
			        }
			        break;
	        } // switch on type id
	    } // if valid object provided

        if ( view_allowed )
        {
			// The raw Iterator yields Objects, which is why each one is cast to LogEntry below.
			Iterator LogEntries = LogEntry.getEntriesForObject(object_type_id, object_id).iterator();

			out.println("<TABLE Class=TabularData><CAPTION>" + translations.getString("AuditTrail") + "</CAPTION>" + 
						"<THEAD><TR><TH SCOPE=col>" + translations.getString("ID") + "</TH>" + 
						"<TH SCOPE=col>" + translations.getString("User") + "</TH>" + 
						"<TH SCOPE=col>" + translations.getString("Date") + "</TH>" + 
						"<TH SCOPE=col>" + translations.getString("ChangeComments") + "</TH></TR></THEAD>" +
						"<TBODY>");

			DateFormat dstfmt = WebApp.getDateTimeFormat(DateFormat.SHORT,DateFormat.SHORT,locale);
			// Timestamps are shown as short date and time in the user's display zone rather than
			// the server's default zone.
			dstfmt.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request,user)));
			while ( LogEntries.hasNext() )
			{
				LogEntry le = (LogEntry) LogEntries.next();
				// Null user names and dates become empty cells. Messages are encoded and their
				// newlines become <BR>, as on the search page.
				out.println("<TR><TD>" + le.entry_id + "</TD><TD>" + ((le.user_name==null)?"":htmlEncode(le.user_name)) + "</TD>" + 
					"<TD>" + ((le.twhen==null)?"":dstfmt.format(le.twhen)) + "</TD>" + 
					"<TD>" + htmlEncode(le.message).replaceAll("\n","\n<BR>") + "</TD></TR>");
			} // while more entries
			out.println("</TBODY></TABLE>");
		} // if view is allowed

		out.println("</BODY></HTML>");
		out.close();
	}	// doGet

	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		// The user lookup here lets an unauthenticated POST stop before doGet runs.
		User user = getUser( request, response );
		if ( user == null ) return;
		doGet(request,response);	
	} // doPost
}
