/*
 * Renders a pop-up that searches stored attachments by file type, calendar and name prefix, and
 * links the checked ones to the calendar item held in the session under "currCalItem". The same
 * doGet serves both GET and POST, and a POST runs one of two branches chosen by the label on the
 * shared btnSubmit button. A "Search" post lists matching files as checkboxes under a second
 * submit button labelled "AddFiles". Posting that button attaches each checked ID and writes a
 * script that refreshes the opener window and shows a count message.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.mimetypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Add an existing file to a calendar item.
 * 
 * 
 */
@SuppressWarnings("serial")
public class AddExistingFile extends CalServlet {

	/** Escapes a value for use inside HTML text or a quoted attribute. */
	private static String escapeHtml(String s)
	{
		// Returns null for null input, which string concatenation prints as "null"; otherwise each
		// of the five special characters becomes an entity, e.g. a<"b" becomes a&lt;&quot;b&quot;.
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		User user = getUser(req, res);
		if (user == null)
			return;
		ParameterParser parms = new ParameterParser(req, "UTF-8");

		calitem currCalItem = null;
		HttpSession session = req.getSession();
		// The session object is the lock, so the read of the calendar item does not overlap other
		// synchronized access to the session.
		synchronized (session)
		{
			currCalItem = (calitem) session.getAttribute("currCalItem");
		}
		Locale locale = getNegotiatedLocale(req);
		ResourceBundle messages = getResourceBundle(locale);

		PrintWriter out = getPrintWriter(req, res);

		StringBuffer saveres = null;
		setContentType(res);

		setNoCache(res);
		out.println(getHtml5Tag(messages.getLocale().getLanguage()) + getHeadBlock(messages.getString("AddExistingFile")) + getBodyTag("MHDialog"));
		
		// Without a calendar item there is nothing to attach to, so the page only emits a script
		// that closes its own window.
		if (currCalItem == null) {
			out.println("<SCRIPT TYPE=text/javascript>");
			out.println("window.close();");
			out.println("</SCRIPT>");
			out.println("</BODY>");
			out.println("</HTML>");
			out.close();
			return;
		}
		
		out.println("<SCRIPT TYPE=text/javascript>");
		out.println("function handleClose() {");
		out.println("window.close();");
		out.println("}");
		out.println("</SCRIPT>");
		out.println("<FORM METHOD=POST ACTION=AddExistingFile.html>");

		// The incoming item ID is carried through as a hidden field so it survives each post back
		// to this page.
		out.println("<INPUT TYPE=HIDDEN NAME=cal_item_id VALUE=\"" + escapeHtml(req.getParameter("cal_item_id")) + "\">");
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + messages.getString("AddExistingFile") + "<DIV Class=IconContainer>" +
				getCssHelpLink("AddExistingFile.htm",CSSIcons.ICONSIZE_NORMAL,messages,null) +
				"</DIV></TH></TR><TR><TD>");

		out.println("<TABLE Class=WrappedForm>");
		out.println("<TR><TH><LABEL FOR=idFileType>" + messages.getString("FileType") +
		"</LABEL></TH><TD><SELECT ID=idFileType NAME=cbFileType>");
		// This value only decides which option is marked SELECTED; the search itself reads
		// cbFileType again from the raw request.
		String currentFileType = parms.getStringParameter("cbFileType", "~");
		out.println("<OPTION VALUE=\"\">" + messages.getString("Any"));
		// Each type's display label is first set to its localized name, and only then is the list
		// sorted and written out as options.
		Vector types = mimetypes.getItems();

		Enumeration typeElements = types.elements();
		while (typeElements.hasMoreElements())
		{
			mimetypes nxt = (mimetypes) typeElements.nextElement();
			nxt.setLongName(CalHelper.getMimeTypeLabel(nxt.mime_type, messages));
		}
		Collections.sort(types);
		typeElements = types.elements();
		StringBuffer buffer = new StringBuffer(128);
		while (typeElements.hasMoreElements())
		{
			mimetypes nxt = (mimetypes) typeElements.nextElement();
			buffer.append("<OPTION VALUE=\"").append(nxt.mime_type).append('"');
			// Re-selects the type the user chose on the previous post; the blank "Any" option is
			// never marked, so the browser falls back to it when nothing matches.
			if (currentFileType.equals( nxt.mime_type))
				buffer.append(" SELECTED");
			buffer.append('>').append(nxt.getLongName());
		}
		out.println(buffer.toString());

		out.println("</SELECT>" + "</TD></TR>");

		out.println("<TR><TH><LABEL FOR=idCalendar>" + messages.getString("Calendar") +
		"</LABEL></TH><TD>");
		out.println("<SELECT ID=idCalendar NAME=calendar_id>");
		out.println("<OPTION VALUE=\"-1\">" + messages.getString("Any"));
		// Without a posted value the user's default calendar is preselected, and -1, matching the
		// "Any" option, is used when there is no default.
		int currentCal = parms.getIntParameter("calendar_id", (user.default_calendar == null ? -1 : user.default_calendar.intValue()));

		Vector cals = calendar.getItemsUserCanSee(user.user_id);
		for (int i = 0; i < cals.size(); i++)
		{
			calendar c = (calendar) cals.elementAt(i);
			out.println("<OPTION VALUE=\"" + c.calendar_id + "\"" + (c.calendar_id == currentCal ? " SELECTED" : "") + ">" +
				c.toString());
		}
		out.println("</SELECT>" + "</TD></TR>");

		out.println("<TR><TH><LABEL FOR=idFileName>" + messages.getString("NameStarts") +
		"</LABEL></TH><TD><INPUT ID=idFileName TYPE=TEXT NAME=txtFileName VALUE=\"" +
		 escapeHtml(parms.getStringParameter("txtFileName", "")) + "\"></TD></TR>");

		out.println("</TABLE>");

		out.println("<TR><TH Class=Controls><INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + messages.getString("Search") + "\">" +
			"<INPUT TYPE=BUTTON NAME=btnClose onclick=\"handleClose();\" VALUE=\"" + messages.getString("Close") + "\"></TH></TR>");

		// doPost delegates here, so the request method is what separates a plain display from a
		// search or an add.
		if (req.getMethod().equals("POST"))
		{
			// The search and add buttons share the name btnSubmit, so the localized label on the
			// button decides which branch runs.
			if (parms.parameterEquals("btnSubmit", messages.getString("Search")))
			{
				DateFormat df = WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
				df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(req, user)));
				NumberFormat nf = NumberFormat.getInstance(locale);
				String fileType = req.getParameter("cbFileType");
				fileType = valueOrNull(fileType);
				String fileNameStarts = req.getParameter("txtFileName");
				fileNameStarts = valueOrNull(fileNameStarts);
				// A trailing % is appended so the name acts as a prefix, e.g. "rep" is searched as
				// "rep%"; a null name is passed as null.
				if (fileNameStarts != null)
					fileNameStarts += "%";		//set up as a query

				Vector files = attachments.searchForFiles(currentCal, fileType, fileNameStarts, user.user_id);
				if (files.size() > 0)
				{
					out.println("<BR><TABLE CELLPADDING=4><TR><TH>" + messages.getString("Add") + "</TH><TH>" + messages.getString("Name") + "</TH><TH>" + 
						messages.getString("FileSize") + "</TH><TH>" + messages.getString("DateUploaded") + "</TH><TH>" + 
						messages.getString("FileType") + "</TH></TR>");
					int cntfiles = files.size();
					for (int i = 0; i < cntfiles; i++)
					{
						attachments a = (attachments) files.elementAt(i);
						String nxtType = CalHelper.getMimeTypeLabel(a.mime_type, messages);
						// Each checkbox carries the attachment ID, and the "AddFiles" branch below
						// reads these values back on the next post.
						out.println("<TR><TD><INPUT TYPE=CHECKBOX NAME=attachments VALUE=\"" + Integer.toString(a.attachment_id) + "\"></TD>");

						// URL attachments link straight to the stored address, while uploaded
						// files link to the attachments/<id>/<name> path.
						if ("text/url".equals(a.mime_type))
						{
							out.println("<TD><A HREF=\"" + escapeHtml(a.file_name) + "\" TARGET=_BLANKATTACH>" + escapeHtml(a.file_name) + "</A></TD>");
						} else
						{
							out.println("<TD>" + escapeHtml(a.file_name));
							out.println("<BR><A HREF=\"attachments/" +
								Integer.toString(a.attachment_id) + "/" + escapeHtml(a.file_name) +
								"\"><FONT SIZE=-2>" + messages.getString("OpenFile") + "</FONT></A>");
							out.println("</TD>");
						}

						out.println("<TD STYLE=\"text-align: right;\">" + nf.format(a.file_size) + "</TD>");
						out.println("<TD>" + df.format(a.date_uploaded) + "</TD>");
						out.println("<TD>" + nxtType + "</TD></TR>");
						if (a.def_description != null)
							out.println("<TR><TD>&nbsp;</TD><TD><FONT SIZE=-2>" + messages.getString("Description") + "</FONT><BR>" + escapeHtml(a.def_description) +
								"</TD></TR>");

					}
					out.println("<TR><TD COLSPAN=5><BR><INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + messages.getString("AddFiles") + "\"></TD></TR>");
					out.println("</TABLE>");
				}
			}

			if (parms.parameterEquals("btnSubmit", messages.getString("AddFiles")))
			{
				// Every checked ID becomes one attachment on the current item; a value that is not
				// a number makes Integer.parseInt throw NumberFormatException out of doGet.
				String[] checko = req.getParameterValues("attachments");
				int cnt = 0;
				if (checko != null)
				{
					for (int i = 0; i < checko.length; i++)
					{
						cnt++;
						int attid = Integer.parseInt(checko[i]);
						attachments a = new attachments(attid);
						currCalItem.addAttachment(a);
					}
				}
				// The confirmation script is built only when at least one box was checked; with
				// none, saveres stays null and nothing is written.
				if (cnt > 0)
				{
					saveres = new StringBuffer();
					String title = currCalItem.description;
					if (title != null)
						title = CalDisplayServlet.escapeJavaScriptString(title);
					// The title goes inside alert('...'), so any single quote still present after
					// JavaScript escaping is backslash-escaped to keep the string literal closed.
					if (title != null && title.indexOf('\'') >= 0)
					{
						MHBuffer b = new MHBuffer(title);
						b.replace("'", "\\'");
						title = b.toString();
					}

					MessageFormat mf = new MessageFormat(messages.getString("FilesAdded"));
					saveres.append("<SCRIPT TYPE=text/javascript>\n");
					saveres.append("window.opener.refreshAttachments();\n");
					saveres.append("{");
					saveres.append("\nalert('");
					// The count and the title fill arguments 0 and 1 of the localized FilesAdded
					// pattern.
					mf.format(new Object[] { Integer.toString(cnt), title }, saveres, null);
					saveres.append("');\n}");
					saveres.append("\n</SCRIPT>\n");
				}
			}
		}

		// The confirmation script is emitted inside the form table, so it runs as the page loads,
		// refreshing the opener's attachment list before the alert appears.
		if (saveres != null)
		{
			out.println("<TR><TD>");
			out.println(saveres.toString());
			out.println("</TD></TR>");
		}

		String helpStr = getSiteHelp(req, locale);
		if (helpStr != null && helpStr.length() > 0)
		{
			out.println("<TR><TD>" + helpStr + "</TD></TR>");
		}
		out.println("</TABLE>");
		out.println("</FORM>");
		out.println("</BODY></HTML>");
		out.close();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Posts are served by doGet, which then checks the method itself.
		doGet(req, res);
	}
}
