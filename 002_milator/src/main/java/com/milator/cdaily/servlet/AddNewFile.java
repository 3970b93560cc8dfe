/*
 * Uploads a new attachment, either a file or a URL, and links it to the calendar item stored in
 * the session. doPost parses the multipart form, fills an attachments record, saves it through
 * checkSafety, update and writeFile, and collects HTML or script text in a status buffer. It then
 * calls the three-argument doGet, which redraws the empty form with that status under the title.
 * On success the status holds a script that refreshes the opener's attachment list and shows an
 * alert naming the file.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.av.VirusScanException;
import com.MilaTor.servlet.FileUploadParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.security.EventSeverity;
import com.milator.security.ReportedSecurityException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/** Add a new file to a calendar item.
 * 
 * 
 */
@SuppressWarnings("serial")
public class AddNewFile extends CalServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		doGet(req, res, null);	
	}
	
	/**
	 * Keeps only the part after the last backslash, e.g. "C:\docs\a.txt" becomes "a.txt"; null,
	 * one-character and backslash-free names pass through unchanged.
	 */
	private static String cleanPath(String path) {
		if (path != null) {
			if (path.length() > 1) {
				if (path.indexOf('\\') >= 0)
					path = path.substring(path.lastIndexOf('\\') + 1);
			}
		}
		return path;
	}
	
	/**
	 * status is raw HTML or script from doPost and is written unescaped just below the title; an
	 * empty or null status is skipped.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res, String status) throws IOException
	{
		boolean anon = WebApp.getBooleanProperty("AllowAnonymousAttachments", false);
		
		// The AllowAnonymousAttachments setting, false by default, is passed to getUser along with
		// the request.
		User user = getUser(req, res, anon);
		if (user == null)
				return;

		Locale locale = getNegotiatedLocale(req);
		ResourceBundle messages = getResourceBundle(locale);

		PrintWriter out = getPrintWriter(req, res);

		setContentType(res);
		
		setNoCache(res);

		out.println(getHtml5Tag(messages.getLocale().getLanguage()) + getHeadBlock(messages.getString("AddNewFile")) + getBodyTag("MHDialog"));
		
		out.println("<SCRIPT TYPE=text/javascript>");
		out.println("function handleClose() {");
		out.println("window.close();");
		out.println("}");
		out.println("</SCRIPT>");

		// The multipart encoding is required so the file input's content reaches FileUploadParser
		// in doPost.
		out.println("<FORM ENCTYPE=\"multipart/form-data\" NAME=frmAddNewFile METHOD=POST ACTION=\"AddNewFile.html\">");
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + messages.getString("AddNewFile") + "<DIV Class=IconContainer> " + 
				getCssHelpLink("AddNewFile.htm",CSSIcons.ICONSIZE_NORMAL,messages) +
				"</DIV></TH></TR><TR><TD>");
		if (status != null && status.length() > 0)
			out.println(status);

		out.println("<TABLE STYLE=\"margin-top: 0.5em;\" CLASS=WrappedForm>");
		out.println("<TR><TH><LABEL FOR=idFileName>" + messages.getString("FileName") +
			"</LABEL></TH><TD><INPUT Class=WideInput ID=idFileName TYPE=FILE NAME=file_name></TD></TR>");
			
		out.println("<TR><TH COLSPAN=2>" + messages.getString("Or") + "</TH></TR>");
		
		out.println("<TR><TH><LABEL FOR=idURL>" + messages.getString("URL") +
			"</LABEL></TH><TD><INPUT Class=WideInput ID=idURL TYPE=TEXT NAME=txtURL></TD></TR>");
			
		out.println("<TR><TH><LABEL FOR=idDescription>" + messages.getString("Description") + 
			"</LABEL></TH><TD><TEXTAREA ROWS=3 COLS=20 Class=WideInput ID=idDescription NAME=description></TEXTAREA></TD></TR>");
		out.println("</TABLE>");
		out.println("<TR><TH Class=Controls><INPUT TYPE=Submit NAME=btnSubmit VALUE=\"" + messages.getString("Submit") + 
			"\"> <INPUT TYPE=BUTTON NAME=btnClose onclick=\"handleClose();\" VALUE=\"" + messages.getString("Close") + "\"></TH></TR>");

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
		boolean anon = WebApp.getBooleanProperty("AllowAnonymousAttachments", false);
		User user = getUser(req, res, anon);
		if (user == null)
			return;

		HttpSession session = req.getSession();
		calitem currCalItem = null;
		synchronized (session)
		{
			currCalItem = (calitem) session.getAttribute("currCalItem");
		}
		if (currCalItem == null)
			return;		//don't know to what we can add the new item 

		Locale locale = getNegotiatedLocale(req);
		ResourceBundle messages = getResourceBundle(locale);

		Logger log = new Logger(user, messages, req);

		attachments a = null;

		boolean goodfile = false;
		StringBuffer status = new StringBuffer(512);
		FileUploadParser parms = new FileUploadParser(req, "UTF-8");
		a = new attachments();
		a.date_uploaded = new java.sql.Timestamp(System.currentTimeMillis());
		a.def_description = parms.getParameter("description");
		a.def_description = valueOrNull(a.def_description);

		FileItem file = parms.getFileItem("file_name");
		// An empty file part is treated as no file, so the URL field is used instead; a URL
		// rejected by isScriptURL leaves goodfile false and nothing is saved.
		if (file == null || file.getSize() == 0) {
			//may be a url
			String url = valueOrNull(parms.getParameter("txtURL"));
			if (url != null && !isScriptURL(url)) {
				goodfile = true;
				a.file_name = url;
				a.mime_type = "text/url";		//URL
			}
		} else {
			//a file
			goodfile = true;

			a.file_name = file.getName();		//can be null for ie6

			a.file_name = valueOrNull(a.file_name);
			a.file_name = cleanPath(a.file_name);

			a.mime_type = file.getContentType();
			// A missing content type, or one longer than the mime_type column can hold, is
			// replaced with application/octet-stream.
			if (a.mime_type == null || a.mime_type.length() > a.getColumnDisplaySize("mime_type"))
				a.mime_type = "application/octet-stream";

			try
			{
				// Only a record accepted by checkSafety is saved; the row is updated before the
				// file contents are written and updated again afterwards.
				if (WebApp.checkSafety(a, user))
				{
					a.update();
					a.writeFile(file.getInputStream());
					a.update();
				}
				else
					goodfile = false;
			}
			catch (attachments.DuplicateFileException e)
			{
				//already exists, use the existing file instead
				try
				{				
					// The new row is removed and a is switched to the stored duplicate, so
					// goodfile stays true and the existing attachment is linked below.
					a.delete();
					a = e.getDuplicate();
				} catch (SQLException e1)
				{
					log.logBoth("AddNewFile", e1);
				}
			}
			catch (SQLException e)
			{
				goodfile = false;
				status.append(sqlExceptionToMessage(e, null, messages));
				log.logBoth("Saving file attachment", e);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, since it is a subclass
				// and would otherwise be unreachable.
				status.append("<PRE>").append(e).append("</PRE>");
				log.logBoth("AddNewFile", e);
			}
			catch (IOException e)
			{
				goodfile = false;
				try
				{
					// Removes the partly saved record; failures here are ignored so that the
					// original error is still logged and reported.
					a.delete();
				} catch (SQLException e2)
				{	//minor error
				} catch (IOException ex)
				{	//minor error
				}
				
				log.logBoth("AddNewFile", e);
				status.append("<PRE>").append(e.toString()).append("</PRE>");

				Throwable cause = e.getCause();
				// A virus-scan cause is also reported as a WARN security event, rate-limited per
				// server name and cause text.
				if (cause instanceof VirusScanException)
				{
					ReportedSecurityException rse = new ReportedSecurityException(cause.toString(),req);
					rse.setEventSeverity(EventSeverity.WARN).setRateLimitKey(req.getServerName() + "-" + cause.toString());
					WebApp.notifySecurityException(rse);
				}


			}
			catch (NoSuchAlgorithmException e)
			{
				status.append("<PRE>").append(e.toString()).append("</PRE>");				log.logBoth("AddNewFile", e);
			}
		}

		if (goodfile)
		{
			try
			{
				a.update();	//if already exists no problem
				// The attachment is linked only after this update succeeds; an SQLException skips
				// the link and puts a message in the status instead.
				currCalItem.addAttachment(a);
				MessageFormat mf = new MessageFormat(messages.getString("FileAdded"));
				String filename = a.file_name;
				// The name is escaped for JavaScript because it is placed inside the single-quoted
				// alert('...') string.
				filename = CalDisplayServlet.escapeJavaScriptString(filename);
				status.append("<SCRIPT TYPE=text/javascript>\n");
				status.append("window.opener.refreshAttachments();\n");
				status.append("{");
				status.append("\nalert('");
				mf.format(new Object[] { filename }, status, null);
				status.append("');\n}");
				status.append("\n</SCRIPT>\n");
			} catch (SQLException e4)
			{
				status.append(sqlExceptionToMessage(e4, null, messages));
				log.logBoth("Saving Exceptions!", e4);
			}
		}

		// The form is always redrawn after a post, carrying either the success script or the
		// collected error text.
		doGet(req, res, status.toString());
	}
}
