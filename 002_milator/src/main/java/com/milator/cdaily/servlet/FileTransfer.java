/*
 * Lets a user with the file transfer right browse the folders of the deployed web application and
 * upload a file into one of them. GET and POST both pass getUser and checkAccess first, then send
 * the requested folder through getFolder, answering 403 when it returns null. POST writes and
 * virus-scans the upload, then renders the same page as GET through the private doGet with a
 * status message.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.av.VirusScanner;
import com.MilaTor.servlet.FileUploadParser;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/** Transfers files into the folders of the web site (custom headers, style
 * sheets, images) and lists what is there.
 * 
 * ParmDoc:
 * newPath - the folder of the web site, e.g. /custom/en; the site's root if not given
 * file_name - (POST) the file to upload into the folder
 */
@SuppressWarnings("serial")
public class FileTransfer extends CalServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Both entry points stop here when getUser returns null or checkAccess has already
		// answered the request.
		User user = getUser(req, res);
		if (user == null || !checkAccess(user, req, res))
			return;

		doGet(req, res, user, new ParameterParser(req, "UTF-8").getParameter("newPath"), null);
	}

	/**
	 * Checks that the feature is available and the user may transfer files;
	 * otherwise the answer is sent.
	 */
	private boolean checkAccess(User user, HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// The checks run in order and the first failure sends the whole answer: a missing licensed
		// feature forwards to the ComponentLicensedFeature page, a missing tok_FileTransfer right
		// gives 403, and a WAR deployment redirects.
		if (WebApp.isComponentLicensing() && !WebApp.isFeatureAvailable(Feature.TRANSFER_FILES))
		{
			try
			{
				RequestDispatcher rd = getServletContext().getNamedDispatcher("ComponentLicensedFeature");
				req.setAttribute("feature", Feature.TRANSFER_FILES);
				rd.forward(req, res);
			} catch (ServletException e)
			{
				// A failed forward is only logged; the method still returns false, so the caller
				// does nothing more.
				WebApp.log("FileTransfer.checkAccess()", e);
			}
			return false;
		}
		if (!user.checkSystemSecurity("tok_FileTransfer"))
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}
		if (WebApp.isWarFile())
		{
			res.sendRedirect("FeatureNotSupportedInWar.html");
			return false;
		}
		return true;
	}

	/**
	 * The web site's root folder.
	 */
	private Path getRoot()
	{
		return Paths.get(getServletContext().getRealPath("/")).toAbsolutePath().normalize();
	}

	/**
	 * The folder of the web site a path names, or null if the path leads out of
	 * the site or into WEB-INF or META-INF.
	 */
	private Path getFolder(String path)
	{
		Path root = getRoot();
		// Leading slashes and backslashes are stripped so the path resolves under the root instead
		// of replacing it; for example /custom/../WEB-INF becomes root/WEB-INF, and ../x
		// normalizes to a path outside the root.
		Path folder = root.resolve(path == null ? "" : path.replaceFirst("^[/\\\\]+", "")).normalize();
		if (!folder.startsWith(root))
			return null;
		// Only the first name under the root is checked, case-insensitively, so root/web-inf/x is
		// refused while root/custom/WEB-INF is allowed.
		if (folder.getNameCount() > root.getNameCount())
		{
			String top = folder.getName(root.getNameCount()).toString();
			if (top.equalsIgnoreCase("WEB-INF") || top.equalsIgnoreCase("META-INF"))
				return null;
		}
		return folder;
	}

	/**
	 * The path of a folder of the web site as the site names it: / for the root.
	 */
	private String getWebPath(Path folder)
	{
		// The root relativizes to an empty path, giving /; root/custom/en gives /custom/en, with
		// Windows separators turned into slashes.
		return "/" + getRoot().relativize(folder).toString().replace(File.separatorChar, '/');
	}

	/**
	 * Renders the form and the folder listing; status, when not null, is shown in the message
	 * dialog as HTML, which is why doPost encodes what it puts there.
	 */
	private void doGet(HttpServletRequest req, HttpServletResponse res, User user, String path, String status) throws IOException
	{
		Locale locale = getNegotiatedLocale(req);
		ResourceBundle messages = getResourceBundle(locale);

		Path folder = getFolder(path);
		if (folder == null)
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String webPath = getWebPath(folder);

		PrintWriter out = getPrintWriter(req, res);
		setContentType(res);
		setNoCache(res);

		out.println(getHtml5Tag(messages.getLocale().getLanguage()) + getHeadBlock(messages.getString("TransferFiles"), getDijitCSS()) + getBodyTag("plain"));
		out.println(getDijitScriptAMD(locale, "dijit/Dialog"));
		out.println(getInternalHeader(locale, messages));
		out.println(getMessageDialog(status, messages.getString("Notice")));
		out.println("<BR><BR>");

		out.println("<FORM ENCTYPE=\"multipart/form-data\" NAME=frmFileTransfer METHOD=POST ACTION=\"FileTransfer.html\">");
		// The hidden newPath makes the POST upload into the folder being shown.
		out.println("<INPUT TYPE=HIDDEN NAME=newPath VALUE=\"" + htmlEncode(webPath) + "\">");
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + messages.getString("TransferFiles") + "</TH></TR><TR><TD>");

		out.println("<TABLE STYLE=\"margin-top: 0.5em;\" CLASS=WrappedForm>");
		out.println("<TR><TH>" + messages.getString("Folder") + "</TH><TD>" + htmlEncode(webPath) + "</TD></TR>");
		out.println("<TR><TH><LABEL FOR=idFileName>" + messages.getString("FileName") +
			"</LABEL></TH><TD><INPUT Class=WideInput ID=idFileName TYPE=FILE NAME=file_name></TD></TR>");
		out.println("</TABLE>");

		// what is in the folder: its sub-folders, then its files
		out.println("<TABLE STYLE=\"margin-top: 0.5em;\" CLASS=WrappedForm>");
		out.println("<TR><TH SCOPE=COL>" + messages.getString("Name") + "</TH><TH SCOPE=COL>" + messages.getString("FileSize") +
			"</TH><TH SCOPE=COL>" + messages.getString("LastUpdated") + "</TH></TR>");
		// listFiles gives null when the folder does not exist yet or cannot be read, which leaves
		// the table with only its header.
		File[] files = folder.toFile().listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			NumberFormat nf = NumberFormat.getIntegerInstance(locale);
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
			String base = webPath.endsWith("/") ? webPath : webPath + "/";
			// Pass 0 lists the sub-folders and pass 1 the files, each in the order of the sort
			// above; entries that getFolder refuses, such as WEB-INF at the root, are left out.
			for (int pass = 0; pass < 2; pass++)
			{
				for (File f : files)
				{
					if (f.isDirectory() != (pass == 0) || getFolder(base + f.getName()) == null)
						continue;
					// Folders link back to this servlet with their path; files link with a
					// relative URL made from the web path without its leading slash.
					if (f.isDirectory())
						out.println("<TR><TD><A HREF=\"FileTransfer.html?newPath=" + StringUtil.encodeURLComponent(base + f.getName()) +
							"\">" + htmlEncode(f.getName()) + "/</A></TD><TD>&nbsp;</TD>");
					else
						out.println("<TR><TD><A HREF=\"" + htmlEncode(base.substring(1) + f.getName()) + "\">" + htmlEncode(f.getName()) +
							"</A></TD><TD STYLE=\"text-align: right;\">" + nf.format(f.length()) + "</TD>");
					out.println("<TD>" + df.format(new Date(f.lastModified())) + "</TD></TR>");
				}
			}
		}
		out.println("</TABLE>");

		out.println("</TD></TR>");
		out.println("<TR><TH Class=Controls><INPUT TYPE=Submit NAME=btnSubmit VALUE=\"" + messages.getString("Submit") + "\"></TH></TR>");

		String helpStr = getSiteHelp(req, locale);
		if (helpStr != null && helpStr.length() > 0)
		{
			out.println("<TR><TD>" + helpStr + "</TD></TR>");
		}

		out.println("</TABLE>");
		out.println("</FORM>");
		out.println(UserMenu.getMenuJS(req.getSession(), messages, user));
		out.println("</BODY></HTML>");
		out.close();
	}

	/**
	 * Ends like GET, with the outcome of the upload as the status.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		User user = getUser(req, res);
		if (user == null || !checkAccess(user, req, res))
			return;

		Locale locale = getNegotiatedLocale(req);
		ResourceBundle messages = getResourceBundle(locale);
		Logger log = new Logger(user, messages, req);

		FileUploadParser parms = new FileUploadParser(req, "UTF-8");
		String path = parms.getParameter("newPath");
		Path folder = getFolder(path);
		if (folder == null)
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		StringBuffer status = new StringBuffer(256);
		FileItem file = parms.getFileItem("file_name");
		String name = (file == null) ? null : valueOrNull(file.getName());
		if (name != null)
		{
			// only the name of the file, without the folders of the client
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		}
		// After stripping, C:\docs\logo.png leaves logo.png; an empty name, . or .. is not
		// written, and the page is shown with no status.
		if (name != null && name.length() > 0 && !name.equals("..") && !name.equals("."))
		{
			File target = folder.resolve(name).toFile();
			try
			{
				// Creates the folder and any missing parents before writing, since newPath may
				// name a folder that does not exist yet.
				folder.toFile().mkdirs();
				file.write(target);
				VirusScanner avScanner = WebApp.getVirusScanner();
				// The file is scanned once it is on disk; a true result deletes it and shows and
				// logs the scanner report instead of the added message.
				if (avScanner.scan(target.getAbsolutePath()))
				{
					target.delete();
					status.append("<PRE>").append(htmlEncode(avScanner.getScannerReport())).append("</PRE>");
					log.logBoth("FileTransfer: " + target.getAbsolutePath() + " " + avScanner.getScannerReport());
				} else
				{
					// MessageFormat appends straight into a StringBuffer, which is why status is a
					// StringBuffer rather than a StringBuilder.
					new MessageFormat(messages.getString("FileAdded")).format(new Object[] { htmlEncode(getWebPath(target.toPath())) }, status, null);
					log.logLocal("FileTransfer: " + target.getAbsolutePath());
				}
			} catch (Exception e)
			{
				// Any exception during mkdirs, write or scan is shown to the user, HTML-encoded,
				// and logged.
				status.append("<PRE>").append(htmlEncode(e.toString())).append("</PRE>");
				log.logBoth("FileTransfer", e);
			}
		}
		doGet(req, res, user, path, status.toString());
	}
}
