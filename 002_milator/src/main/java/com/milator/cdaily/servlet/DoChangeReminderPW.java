/*
 * Serves a password-change form for a notification user chosen by the n_user_id parameter and
 * applies the change on POST. The form carries the old password in a hidden field, and doPost
 * checks it against the stored password before saving the new one. The new password goes either on
 * the notification record itself or on a linked User account, in the form produced by the
 * authentication provider. On success doPost sets an n_user_id cookie and renders a confirmation
 * page. On any failure it calls doGet with a message, which redraws the form.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.security.AuthenticationProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoChangeReminderPW extends CalServlet {

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Passes a null message, so a plain GET draws the form with no notice text.
		doGet(request, response, null);
	}
	
	/**
	 * Renders the form page; doPost also calls this to redisplay the form with a failure message
	 * after a rejected submission.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response, String message)
			throws IOException {
		String n_user_id_string = request.getParameter("n_user_id");
		// Rejects the request with 400 before anything is written to the response, since every
		// later step needs the user id.
		if(n_user_id_string == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(locale);

		PrintWriter out = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);

		String headerFileName = WebApp.getProperty("DefaultHeaderFile");
		if (headerFileName == null) {
			out.println(getHtmlTag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("ChangePassword")) + getBodyTag() + 
					"<BR><BR>");
		} else {
			out.println(getHeader(request, headerFileName, locale, rb));
		}
		out.println(getDijitScriptAMD(locale, "dijit/Dialog"));
		
		notificationuser user = new notificationuser(Integer.parseInt(n_user_id_string));
		
		String oldPW = request.getParameter("oldpw");
		
		ParameterParser pp = new ParameterParser(request, "UTF-8");
		
		out.println("<H3>" + rb.getString("RemindersAndNots") + "</H3>");
		out.println("<H3>" + rb.getString("ChangePassword") + "</H3>");
		out.println(getMessageDialog(message, rb.getString("Notice")));

		out.println("<FORM NAME=frmChangeReminderPW METHOD=\"POST\" ACTION=\"DoChangeReminderPW.html\">");
		// Carries oldpw into the POST, where it is compared with the stored password again before
		// any change is saved.
		out.println("<INPUT TYPE=HIDDEN NAME=\"oldpw\" VALUE=\"" + escapeHtml(oldPW) + "\">");
		out.println("<INPUT TYPE=HIDDEN NAME=\"n_user_id\" VALUE=\"" + Integer.toString(user.n_user_id) + "\">");

		if (request.getParameter("RequestURI") != null) {
			out.println("<INPUT TYPE=HIDDEN NAME=\"RequestURI\" VALUE=\""
					+ escapeHtml(request.getParameter("RequestURI")) + "\">");
		}
		
		out.println("<TABLE STYLE=\"border-width:1px; border-style: solid;\">");
		out.println("<TR><TH>" + rb.getString("EmailAddress") + "</TH><TD>"
				+ (oldPW != null && oldPW.equals(user.password) ? user.getEMailAddress() : "") + "</TD></TR>");
		out.println("<TR><TH><LABEL FOR=\"idNewPW\">" + rb.getString("NewPassword") + "</LABEL></TH>");
		// Refills the password fields from the submitted values, so a redisplay after a failed
		// POST keeps what was typed.
		out.println("<TD><INPUT TYPE=PASSWORD NAME=NewPW ID=idNewPW VALUE=\"" + escapeHtml(pp.getStringParameter("NewPW","")) + "\"></TD></TR>");
		out.println("<TR><TH><LABEL FOR=\"idConfirmPW\">" + rb.getString("ConfirmPassword") + "</LABEL></TH>");
		out.println("<TD><INPUT TYPE=PASSWORD NAME=ConfirmPW ID=idConfirmPW VALUE=\"" + escapeHtml(pp.getStringParameter("ConfirmPW","")) + "\"></TD></TR>");
		out.println("<TR><TD COLSPAN=2 ALIGN=CENTER>");
		out.println("<INPUT TYPE=\"SUBMIT\" NAME=\"btnSubmit\" VALUE=\""
				+ rb.getString("SavePassword") + "\">");
		out.println("</TD></TR>");
		out.println("</TABLE>");
		out.println("</FORM>");

		out.println("<BR><HR><H2>" + rb.getString("Instructions") + "</H2>");
		out.println(getInstructions("DoChangeReminderPW", locale, rb));
		out.println(getSiteHelp(request, locale));
		
		String footerFileName = WebApp.getProperty("DefaultFooterFile");
		if (footerFileName != null) {
			out.println(getFooter(footerFileName, locale, rb));
		}
		out.println("</BODY></HTML>");
		out.close();
	}

	/**
	 * Validates the submission and saves the new password; any outcome without a recorded status
	 * counts as success.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws IOException {
		
		String status = null;

		Locale locale = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(locale);

		ParameterParser pp = new ParameterParser(request, "UTF-8");
		
		notificationuser user = new notificationuser(Integer.parseInt(request
				.getParameter("n_user_id")));

		String newPW = pp.getStringParameter("NewPW");
		String confirmPW = pp.getStringParameter("ConfirmPW");
		String oldPW = request.getParameter("oldpw");
		
		// Acts only when the submit button's value equals the localized SavePassword label; any
		// other post redraws the form with a null status.
		if(pp.parameterEquals("btnSubmit", rb.getString("SavePassword"))) {
			
			if (newPW != null && newPW.equals(confirmPW)) {

				// With no linked user_id, the password is kept on the notification record itself;
				// otherwise it is written to the linked User.
				if(user.user_id == null) {
					if (oldPW.equals(user.password)) {
						user.setPassword(newPW);
						try {
							user.update();
						} catch (SQLException e) {
							status = sqlExceptionToMessage(e, "Unknown", rb);
						}
					} else {
						status = rb.getString("PWOldDoesntMatch");
					}
					
				} else {
				
					AuthenticationProvider ap = WebApp.getAuthenticationProvider(); 
					
					User ouser = new User(user.user_id);
					
					if(oldPW.equals(user.password)) { // the password that ReminderLogin mailed the link for
						// Stores the provider-transformed form of the new password on the User
						// record, not the raw text.
						ouser.password = ap.transformPassword(pp.getParameter("NewPW"));
						try {
							ouser.update();
						} catch (SQLException e) {
							WebApp.log("Changing password", e);
							status = sqlExceptionToMessage(e, rb.getString("DatabaseFailure"), rb);
						}
					} else {
						status = rb.getString("PWOldDoesntMatch");
					}
				}
			} else {
				status = rb.getString("PWDontMatch");
			}
			
			// A null status means no mismatch or database error was recorded along either path.
			if (status == null) {
				Cookie cookie = new Cookie("n_user_id", Integer
						.toString(user.n_user_id));

				// Persistent cookies last 365*24*60*60 = 31,536,000 seconds; otherwise the max age
				// is negative, which the Servlet Cookie API treats as a browser-session cookie.
				cookie
						.setMaxAge(WebApp.getBooleanProperty("AnonCookiesPersistent", true) ? 365 * 24 * 60 * 60
								: Integer.MIN_VALUE);

				response.addCookie(cookie);
				doShowSuccessMessage(request, response, user, locale);
				return;
			}
		} 
		
		// Reached for failures and for posts without the expected button, redrawing the form with
		// status as the notice.
		doGet(request, response, status);
	}
	/**
	 * Renders the confirmation page with a link back to the requested page or the reminder list.
	 */
	private void doShowSuccessMessage(HttpServletRequest request,
			HttpServletResponse response, notificationuser user, Locale l) throws IOException {
		setContentType(response);
		setNoCache(response);

		ResourceBundle rb = getResourceBundle(l);

		PrintWriter out = getPrintWriter(request, response);
		String headerFileName = WebApp.getProperty("DefaultHeaderFile");
		if (headerFileName == null) {
			out.println(getHtmlTag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("ChangePassword")) + getBodyTag() + 
					"<BR><BR>");
		} else {
			out.println(getHeader(request, headerFileName, l, rb));
		}
		out.println(getInstructions("ChangeReminderPWDone", l, rb));
		out.println(getSiteHelp(request, l));

		String returnURL;
		// A RequestURI that isLocalURL rejects is replaced by the reminder list page.
		if (!isLocalURL(request.getParameter("RequestURI"))) {
			returnURL = "ListReminders.html";
		} else {
			returnURL = request.getParameter("RequestURI");
		}

		// Adds the id and hash only when "n_user_id" does not already appear past the start of the
		// URL. For example, with id 42, "ListReminders.html" has no '?', so it becomes
		// "ListReminders.html?n_user_id=42&hash=" followed by user.cookie.
		if (returnURL.indexOf("n_user_id") <= 0) {
			if (returnURL.indexOf('?') <= 0) {
				returnURL += "?";
			} else {
				returnURL += "&";
			}
			returnURL += "n_user_id=" + Integer.toString(user.n_user_id)
					+ "&hash=" + user.cookie;
		}

		// The escaped form is used for both the HREF attribute and the visible link text.
		String escapedURL = escapeHtml(returnURL);
		out.println("<BR><BR><A HREF=\"" + escapedURL + "\">" + escapedURL
				+ "</A>");

		String footerFileName = WebApp.getProperty("DefaultFooterFile");
		if (footerFileName != null) {
			out.println(getFooter(footerFileName, l, rb));
		}
		out.println("</BODY></HTML>");
		out.close();
	}

	/** Escapes text for HTML element content and double-quoted attribute values. */
	private static String escapeHtml(String text) {
		// Null passes through unchanged instead of becoming an empty string.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		// Each character is visited once, so an existing entity is escaped again. For example,
		// a<"b becomes a&lt;&quot;b, and &amp; becomes &amp;amp;.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
