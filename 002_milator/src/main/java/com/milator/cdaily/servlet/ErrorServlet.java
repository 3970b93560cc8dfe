/*
 * Renders the container's error page as HTML and logs the request and any exception attached to
 * it. doGet reads the standard javax.servlet.error.* request attributes and writes a table of
 * status code, message and exception type. For internal users it also writes stack traces, the
 * internal header, scripts and menu. Other visitors get the configured header and footer files
 * when those are set. doPost runs doGet only when getUser returns a user.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.MHBase;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.security.ReportedSecurityException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet generates standard error HTML and does some basic logging.
 */
public class ErrorServlet extends CalServlet
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.milator.cdaily.servlet.CalServlet#doGet(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		User user = getUser(request, response, true);
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(locale);
		Logger logger = new Logger(user, rb, request);
		logger.logBoth(dumpRequest(request));
		PrintWriter out = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);

		String headerFile = WebApp.getProperty("DefaultHeaderFile");
		// False when there is no user or the user is the public user. This flag chooses the
		// header, the stack traces, the menu and the closing DIV.
		boolean isInternalUser = user != null && user.user_id != WebApp.getPublicUserID(request);
		// Internal users always get this plain block. For example, with DefaultHeaderFile set and
		// a public visitor, the else branch renders the configured header instead.
		if (headerFile == null || isInternalUser == true)
		{
			out.println(getHtml5Tag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("ApplicationError"),
					"<meta name=\"robots\" content=\"noindex, nofollow\">\n" + getDijitCSS()) + getBodyTag("plain"));
			if (isInternalUser == true)
			{
				out.println(getInternalHeader(locale, rb));
				out.println(getDijitScriptAMD(locale));
				// This DIV is closed near the end under the same isInternalUser test, which keeps
				// the markup balanced.
				out.println("<DIV ID=CDContent>");
			}
			out.println("<BR><BR>");
		}
		else
		{
			out.println(addRobotsMetaForView(getHeader(request, headerFile, locale, rb), null));
			// The generator meta is wrapped in an HTML comment, so it sits in the page source
			// without being rendered.
			out.println("<!--");
			out.println(getGeneratorMeta());
			out.println("-->");
		}
		out.println("<TABLE>");
		out.println("<CAPTION>" + rb.getString("ApplicationError") + "</CAPTION>");
		Object statusCode = request.getAttribute("javax.servlet.error.status_code");
		if (statusCode != null)
		{
			out.println("<TR><TH ALIGN=LEFT>Code</TH><TD>" + statusCode.toString() + "</TD></TR>");
		}
		Object statusMsg = request.getAttribute("javax.servlet.error.message");
		if (statusMsg != null)
		{
			// The message is HTML-encoded before being written into the cell.
			out.println("<TR><TH ALIGN=LEFT VALIGN=TOP>" + rb.getString("Error") + "</TH><TD>"
					+ htmlEncode(statusMsg.toString()) + "</TD></TR>");
		}

		Object statusExceptType = request.getAttribute("javax.servlet.error.exception_type");
		if (statusExceptType != null)
		{
			out.println("<TR><TH ALIGN=LEFT VALIGN=TOP>Exception Type</TH><TD>" + statusExceptType.toString()
					+ "</TD></TR>");
		}

		Object statusExcept = request.getAttribute("javax.servlet.error.exception");
		if (statusExcept != null)
		{
			// Precondition: the exception attribute must be an Exception. Any other Throwable
			// makes this cast throw ClassCastException.
			Exception statusException = (Exception) statusExcept;
			if (statusException instanceof ReportedSecurityException)
			{
				ReportedSecurityException reportedSecurityException = (ReportedSecurityException) statusException;
				if (user != null)
				{
					// The user name is attached before notifySecurityException, so the
					// notification carries it.
					reportedSecurityException.addDetail("User Name", user.user_name);
				}
				WebApp.notifySecurityException(reportedSecurityException);
			}

			logger.logBoth("Error Servlet ->", statusException);
			Throwable cause = statusException.getCause();
			if (cause != null)
			{
				// The cause is wrapped in a new Exception so that logBoth receives an Exception
				// whose cause chain holds the original.
				logger.logBoth("Error Servlet Cause ->", new Exception("Cause", cause));
			}

			// Stack traces, including the wrapped cause, go to internal users only. Everyone else
			// sees just the table rows above.
			if (isInternalUser == true)
			{
				out.println("<TR><TH ALIGN=LEFT VALIGN=TOP>Stack Trace</TH><TD><PRE>");
				out.println(htmlEncode(MHBase.exceptionToStackTrace(statusException)));
				if (cause != null)
				{
					out.println("\n\nCause:"
							+ htmlEncode(MHBase.exceptionToStackTrace(new Exception("From Error Servlet: ", cause))));
				}
				out.println("</PRE></TD></TR>");
			}
		}
		out.println("</TABLE>");

		if (isInternalUser == true)
		{
			out.println(UserMenu.getMenuJS(request.getSession(), rb, user));
		}
		else
		{
			// Non-internal users get a footer only when DefaultFooterFile is configured. A null
			// property means no footer.
			String footerFile = WebApp.getProperty("DefaultFooterFile");
			if (footerFile != null)
			{
				out.println(getFooter(footerFile, locale, rb));
			}
		}
		if (isInternalUser == true)
		{
			out.println("</DIV>");
		}
		out.println("</BODY></HTML>");
		out.close();
	}

	/**
	 * doPost requires a user. Send them to login if they do not exist, otherwise handle the request as a GET.
	 * 
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest rRequest, HttpServletResponse rResponse) throws IOException
	{
		// Unlike the three-argument getUser call in doGet, a null result here ends the request
		// without writing any page.
		User user = getUser(rRequest, rResponse);
		if (user == null)
		{
			return;
		}
		doGet(rRequest, rResponse);
	}
}
