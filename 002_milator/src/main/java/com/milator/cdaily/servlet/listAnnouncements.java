/*
 * Renders the announcement list page and handles its purge button. doGet checks for a logged-on
 * user, then writes an HTML page with one table row per announcement from announcement.getItems(),
 * an edit link on each row, forms to add a new announcement or purge old ones, and finally the
 * localized instructions and the user menu. doPost deletes announcements whose ending date has
 * passed when the purge button was pressed, then calls doGet so the refreshed list is the
 * response.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.announcement;
import com.milator.cdaily.support.Icons;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class listAnnouncements extends CalServlet {
    /**
     * Replaces the five HTML-sensitive characters with entities so a title cannot inject markup,
     * e.g. Q&A <new> becomes Q&amp;A &lt;new&gt;; every other character is copied unchanged.
     */
    private static String escapeHtml(String s) {
	StringBuilder sb = new StringBuilder(s.length() + 16);
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

  @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws IOException  {
	// Get the logged on user
	User user = getUser(request, response);
	// A null user ends the request here, before any page output is written.
	if (user == null)
	    return;

	Locale locCurrentLocale = getNegotiatedLocale(request);
	ResourceBundle rb = getResourceBundle(locCurrentLocale);

	// Set up the writer
	PrintWriter out = getPrintWriter(request, response);

	setContentType(response);      // Set Content Type
	setNoCache(response);

	out.println(getHtmlTag(Locale.getDefault().getLanguage()) +
		      getHeadBlock("List Announcement Categories", getDijitCSS()) +
		      getBodyTag("plain") + getDijitScriptAMD(locCurrentLocale) +
		      "<BR><BR>");

	// get the items
	Enumeration<announcement> e = announcement.getItems().elements();

	// add heading
	out.println("<H2>List Announcements</H2>");

	// print results
	out.println("<TABLE CellPadding=4>");
	out.println("<TR><TH COLSPAN=2>Title</TH><TH>Date Added</TH>" +
				"<TH>Start Date</TH><TH>End Date</TH></TR>");


	while (e.hasMoreElements()) {
	    announcement item = e.nextElement();

	    // The edit link passes the row's announcement_id to the edit page, which the add form
	    // below reuses with the value -1.
	    out.println("<TR><TD><A Class=IconLink HREF=\"editAnnouncement.html?announcement_id=" +
		    item.announcement_id + "\">" +
	            Icons.getImageTag("edit", 1, "Edit Announcement") +
	            "</A></TD>");
	    // String.valueOf turns a null title into the text null, so escapeHtml never receives null.
	    out.println("<TD>" + escapeHtml(String.valueOf(item.title)) + "</TD>");
	    out.println("<TD>" + item.create_date + "</TD>");
	    out.println("<TD>" + item.starting_date + "</TD>");
	    out.println("<TD>" + item.ending_date + "</TD>");
	}

	// now add an add entry
	out.println("<TR><TD Align=Center COLSPAN=5>" +
		"<FORM style=\"display: inline;\" Name=frmAddAnnouncement Method=POST Action=\"editAnnouncement.html\">" +
		"<INPUT TYPE=HIDDEN Name=\"announcement_id\" value=\"-1\">" +
	    "<INPUT TYPE=SUBMIT Name=btnSubmit Value=\"Add New Announcement\"></FORM>");

	// Posting this form reaches doPost with btnSubmit set to Purge Records, the exact value doPost
	// checks before deleting anything.
	out.println("<FORM STYLE=\"display: inline;\" METHOD=POST Action=listAnnouncements.html><INPUT TYPE=Submit Name=\"btnSubmit\" Value=\"Purge Records\">");


	out.println("</TD></TR>");
	out.println("</TABLE>");

	// add footer:
	out.println("<BR><BR><HR><H2>Instructions</H2>");
	out.println(getInstructions("listAnnouncements", locCurrentLocale,
		rb));
	out.println(UserMenu.getMenuJS(request.getSession(), rb, user));

	// end the HTML
	out.println("</BODY></HTML>");

	// close the print writer
	out.close();
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws IOException  {

	// only a logged on user may purge records
	if (getUser(request, response) == null)
	    return;

	// Only the purge button's exact value triggers deletion; any other POST to this servlet just
	// redisplays the list.
	if ("Purge Records".equals(request.getParameter("btnSubmit"))) {
	    SaneDate dtNow = new SaneDate(TimeZone.getDefault(), Locale.getDefault());

	    // get the items
	    Enumeration<announcement> e = announcement.getItems().elements();

	    while (e.hasMoreElements()) {
		announcement item = e.nextElement();

		// if the ending date is before our date... go delete it.
		if (item.ending_date.before(dtNow)) {
		    // A failed delete is logged and the loop moves on, so one bad record does not stop the
		    // rest of the purge.
		    try {
			announcement.delete(item.announcement_id);
		    } catch (SQLException e1) {
			getServletContext().log("Error deleting announcement!", e1);
		    }
		}

	    }
	}

	// The page after a purge is the normal list, produced by doGet once the deletions have run.
	doGet(request, response);
    }
}
